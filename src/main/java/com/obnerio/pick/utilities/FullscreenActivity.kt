package com.obnerio.pick.utilities

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import java.util.Timer
import java.util.TimerTask

/**
 * Base full-screen activity that keeps the action bar and the system UI
 * (status bar and navigation/system bar) hidden.
 */
abstract class FullscreenActivity : AppCompatActivity() {

    /**
     * Set in onCreate and cleared by hide(); toggle() only acts while it is still true.
     */
    private var isFullscreen: Boolean = false

    // Cancelled when the activity is destroyed.
    private val hideTimer = Timer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SettingManager.setLocale(this)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        isFullscreen = true

        // Re-hide the system UI every five seconds
        hideTimer.scheduleAtFixedRate(object : TimerTask() {
            // Fires at once (delay 0) and then every 5000 ms, so bars the user reveals are hidden
            // again within five seconds. hide() runs on the main thread.
            override fun run() {
                hideHandler.post(hideRunnable)
            }
        }, 0, 5000)
    }

    override fun onDestroy() {
        hideTimer.cancel()
        super.onDestroy()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // Trigger the initial hide() shortly after the activity has been
        // created.
        delayedHide(UI_ANIMATION_DELAY)
    }


    private fun toggle() {
        if (isFullscreen) {
            hide()
        }
    }

    /**
     * Hides in two stages: the action bar at once, then the system bars UI_ANIMATION_DELAY (100
     * ms) later through hidePart2Runnable.
     */
    private fun hide() {
        // Hide UI first
        supportActionBar?.hide()
        isFullscreen = false

        // Schedule a runnable to remove the status and navigation bar after a delay
        hideHandler.postDelayed(hidePart2Runnable, UI_ANIMATION_DELAY.toLong())
    }

    @SuppressLint("InlinedApi")
    private val hidePart2Runnable = object : Runnable {
        override fun run() {
            // OR is idempotent, so the repeated LAYOUT flags are harmless. IMMERSIVE_STICKY lets
            // swiped-in bars hide again by themselves.
            val flags =  (View.SYSTEM_UI_FLAG_LOW_PROFILE
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    // Hide the nav bar and status bar
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    // Lay out behind the hidden bars
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    // Hide navigation bar even when user tap on screen
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            window.decorView.systemUiVisibility = flags

            // Replaces any earlier listener with one that ignores visibility changes, so re-hiding
            // comes only from the timer and delayedHide.
            window.decorView.setOnSystemUiVisibilityChangeListener { }
        }
    }

    /**
     * Schedules a call to hide() in [delayMillis] milliseconds, canceling any
     * previously scheduled calls.
     */
    private fun delayedHide(delayMillis: Int) {
        // Removing first keeps at most one pending hideRunnable, so repeated touches push the hide
        // back instead of stacking calls.
        hideHandler.removeCallbacks(hideRunnable)
        hideHandler.postDelayed(hideRunnable, delayMillis.toLong())
    }

    /**
     * Built during construction, so it posts to the looper of the thread that constructs the
     * activity.
     */
    private val hideHandler = Handler()
    private val hideRunnable = object : Runnable {
        override fun run() {
            hide()
        }
    }

    private val delayHideTouchListener = object : View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
            // Returns false so the touch is not consumed. ACTION_DOWN restarts the 1000 ms
            // countdown.
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> if (AUTO_HIDE) {
                    delayedHide(AUTO_HIDE_DELAY_MILLIS)
                }
                MotionEvent.ACTION_UP -> view.performClick()
            }
            return false
        }
    }

    companion object {
        /**
         * Whether or not the system UI should be auto-hidden after
         * [AUTO_HIDE_DELAY_MILLIS] milliseconds.
         */
        private const val AUTO_HIDE = true

        /**
         * If [AUTO_HIDE] is set, the number of milliseconds to wait after
         * user interaction before hiding the system UI.
         */
        private const val AUTO_HIDE_DELAY_MILLIS = 1_000

        /**
         * Delay in milliseconds before the status and navigation bar are hidden.
         */
        private const val UI_ANIMATION_DELAY = 100
    }
}

/*
 * Enlarges a touched view to 1.25 times its size over 100 ms and shrinks it back on release or
 * cancel. When a RepeatListener is given, each press starts a background thread that waits 800 ms,
 * then calls onRepeated every 100 ms while the press lasts.
 */
package com.obnerio.pick.model

import android.view.MotionEvent
import android.view.View

class ScaleAnimationTouchListener @JvmOverloads constructor(
        private val repeatListener: RepeatListener? = null) : View.OnTouchListener {

    @Volatile
    private var isDown = false
    // Counts the presses; a repeat thread left from an earlier press stops.
    @Volatile
    private var pressCount = 0

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        when(event!!.action) {
            MotionEvent.ACTION_DOWN -> {
                isDown = true
                // Each thread keeps its own press number, so a newer press makes an older thread's
                // loop condition fail.
                val press = ++pressCount
                v!!.animate().scaleX(1.25f).scaleY(1.25f).setDuration(100).start()
                if (repeatListener != null) {
                    // Keep firing while the view stays pressed, after an initial delay
                    Thread(object : Runnable {
                        override fun run() {
                            Thread.sleep(800)
                            while (isDown && press == pressCount) {
                                // onRepeated runs on this background thread, not the main thread.
                                repeatListener.onRepeated()
                                Thread.sleep(100)
                            }
                        }
                    }).start()
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                isDown = false
                v!!.animate().scaleX(1f).scaleY(1f).setDuration(100).start()
            }
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false
    }

    interface RepeatListener {
        fun onRepeated()
    }
}

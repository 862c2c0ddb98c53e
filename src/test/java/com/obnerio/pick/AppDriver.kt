package com.obnerio.pick

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.obnerio.pick.utilities.ClassManager
import com.obnerio.pick.utilities.RequestCodeManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * Drives the app as a user would under Robolectric: starts MainActivity, answers the storage
 * permission dialog, taps views and lets the main looper and the clock run.
 */
object AppDriver {

    /** ClassManager keeps the database of the first context it saw; each test starts from its own. */
    fun freshApp() {
        ClassManager::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }.set(ClassManager, false)
    }

    /** The last started MainActivity's controller, to take it through pause and resume. */
    lateinit var mainController: ActivityController<MainActivity>

    fun startMain(): MainActivity {
        freshApp()
        mainController = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = mainController.get()
        val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        activity.onRequestPermissionsResult(RequestCodeManager.PERMISSION, permissions, intArrayOf(0, 0))
        idle()
        return activity
    }

    fun idle(millis: Long = 0) {
        if (millis > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lets worker threads (score loading, Glide, the pick animation) run until done() holds. */
    fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            idle()
        }
    }

    /** One tap; the clock moves on first so that no two taps fall within a double-tap window. */
    fun tap(view: View) {
        idle(1500)
        touch(view)
    }

    fun doubleTap(view: View) {
        tap(view)
        idle(100)
        touch(view)
    }

    private fun touch(view: View) {
        val down = SystemClock.uptimeMillis()
        val x = view.width / 2f
        val y = view.height / 2f
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0))
        idle()
    }

    fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    inline fun <reified T : View> children(group: ViewGroup): List<T> =
        (0 until group.childCount).map { group.getChildAt(it) }.filterIsInstance<T>()
}

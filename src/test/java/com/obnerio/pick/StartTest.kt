/*
 * Checks the first screen after AppDriver.startMain: the class chooser fragment under its class
 * name tag, no action bar, a visible add-class button and an empty class panel. It then checks
 * that destroying the activity stops one timer thread.
 */
package com.obnerio.pick

import android.view.View
import com.google.android.flexbox.FlexboxLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startShowsClassChooserAfterPermissionGrant() {
        val activity = AppDriver.startMain()
        val chooser = activity.supportFragmentManager.findFragmentByTag(SelectClassFragment::class.java.name)
        assertNotNull(chooser)
        assertNull(activity.supportActionBar)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.addClassButton).visibility)
        assertEquals(0, activity.findViewById<FlexboxLayout>(R.id.classPanel).childCount)
        // Leaving ends the timer that hides the bars.
        fun timers() = Thread.getAllStackTraces().keys.count { it.name.startsWith("Timer-") }
        // java.util.Timer names its unnamed threads Timer-N, so comparing counts before and after
        // destroy shows exactly one ended.
        val running = timers()
        AppDriver.mainController.pause().stop().destroy()
        AppDriver.waitUntil { timers() < running }
        assertEquals(running - 1, timers())
    }
}

/*
 * Robolectric tests of the pick flow, either from MainActivity's pickers and check boxes or by
 * setting PeopleManager's conditions through pick() and opening PickResultActivity directly. That
 * screen draws on a background thread, so checks follow a real Thread.sleep together with
 * AppDriver's idle or waitUntil. Helpers read the current page's ResultNumberView tiles from
 * contentPanel, the page index texts and view visibility, and last keeps the controller that
 * pick() opened most recently.
 */
package com.obnerio.pick

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.flexbox.FlexboxLayout
import com.obnerio.pick.AppDriver.children
import com.obnerio.pick.AppDriver.click
import com.obnerio.pick.AppDriver.idle
import com.obnerio.pick.model.Student
import com.obnerio.pick.utilities.ClassManager
import com.obnerio.pick.utilities.PeopleManager
import com.obnerio.pick.view.ClassView
import com.obnerio.pick.view.ResultNumberView
import com.obnerio.pick.view.SelectNumberView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class PickTest {
    /**
     * Student k gets the strings "uk", "Sk" and "k" and the index k, and its last flag is 1 when k
     * is in female, else 0. For example, students(2, setOf(2)) flags only student 2, whom the
     * photo test expects to get the female look.
     */
    private fun students(n: Int, female: Set<Int> = emptySet(), cls: String = "c") =
        (1..n).map { Student("u$it", it, "S$it", cls, "$it", if (it in female) 1 else 0) }.toTypedArray()

    /**
     * Only pick() sets this; the main-screen test builds its own controller, and the sound test
     * destroys this one to see the player released.
     */
    private lateinit var last: ActivityController<PickResultActivity>

    /** Stores the conditions as the start button does and opens the result screen. */
    private fun pick(all: Array<Student>, each: Int, count: Int, gender: Int = 3, mode: Int = 0): PickResultActivity {
        PeopleManager.switchClass(all, true)
        // Ids run from 1 to all.size; gender 3 lets both flags through, and mode 1 shows photos,
        // as the tests below use them.
        PeopleManager.setCondition(1, all.size, each, count, 0, gender, mode)
        // setup() creates, starts and resumes the screen, which begins its draw without a click,
        // so tiles read right afterwards are still blank.
        last = Robolectric.buildActivity(PickResultActivity::class.java).setup()
        return last.get()
    }

    private fun tiles(a: PickResultActivity) = children<ResultNumberView>(a.findViewById<FlexboxLayout>(R.id.contentPanel))

    /**
     * Only for number mode: photo tiles have no numberTextView, so this would throw on them.
     */
    private fun numbers(a: PickResultActivity) = tiles(a).map { it.findViewById<TextView>(R.id.numberTextView).text.toString() }

    private fun text(a: PickResultActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun shown(a: PickResultActivity, id: Int) = a.findViewById<View>(id).visibility

    /** Presses "show result"; the thread posts the first page after its current sleep. */
    private fun reveal(a: PickResultActivity) {
        // The real-time sleep waits for that thread, and idle then lets the main thread run what
        // it posted.
        click(a, R.id.showResultButton)
        Thread.sleep(900); idle()
    }

    /**
     * Each click steps the picker by one, so two adds take the lowest id from 1 to 3 and two
     * minuses take the highest from 12 to 10.
     */
    private fun press(main: MainActivity, picker: Int, button: Int, times: Int) =
        repeat(times) { main.findViewById<SelectNumberView>(picker).findViewById<View>(button).performClick() }

    @Test
    fun startPicksGroupsFromMainScreen() {
        AppDriver.freshApp()
        val app = RuntimeEnvironment.getApplication()
        val cls = ClassManager.newClass("7A", app)!!
        val all = students(12, setOf(5), cls.urid)
        ClassManager.saveStudents(cls, all, all, emptyArray(), emptyArray(), app)
        val main = AppDriver.startMain()
        // A double tap on the only class card chooses that class for the pickers.
        AppDriver.doubleTap(children<ClassView>(main.findViewById(R.id.classPanel))[0])
        // A press the screen takes back repeats nothing and leaves no scale.
        val plus = main.findViewById<SelectNumberView>(R.id.minIdPicker).findViewById<View>(R.id.addButton)
        val down = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL)) plus.dispatchTouchEvent(MotionEvent.obtain(down, down, action, 1f, 1f, 0))
        // Waiting 1.1 s of real time and then idling gives any repeat or scale animation its
        // chance to run before the check.
        Thread.sleep(1100); idle(200)
        assertEquals(1f to 1, plus.scaleX to main.findViewById<SelectNumberView>(R.id.minIdPicker).currentNumber)
        // ids 3..10, odd only, male only: 3, 7, 9 match; groups of 2, two groups
        press(main, R.id.minIdPicker, R.id.addButton, 2)
        press(main, R.id.maxIdPicker, R.id.minusButton, 2)
        // People per group and group count each rise by one, to the two and two that the page
        // count and tile count below expect.
        press(main, R.id.peopleCountPicker, R.id.addButton, 1)
        press(main, R.id.groupCountPicker, R.id.addButton, 1)
        click(main, R.id.pluralCheckBox)
        click(main, R.id.femaleCheckBox)
        click(main, R.id.startSelectButton)
        // Robolectric records the started intent instead of launching it, so the result screen is
        // built from that intent here.
        val pick = Robolectric.buildActivity(PickResultActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val match = setOf("3", "7", "9")
        assertEquals("1" to "2", text(pick, R.id.currentPageIndexText) to text(pick, R.id.totalPageIndexText))
        assertEquals(listOf("", ""), numbers(pick))
        // Partway through the draw the tiles already hold matching numbers while the show-result
        // button is still up, and the draw then ends by itself.
        Thread.sleep(1200); idle()
        assertTrue(numbers(pick).all { it in match })
        assertEquals(View.VISIBLE, shown(pick, R.id.showResultButton))
        AppDriver.waitUntil { shown(pick, R.id.showResultButton) == View.GONE }
        assertEquals(View.GONE, shown(pick, R.id.showResultButton))
        val first = numbers(pick)
        // Of 3, 7 and 9, four seats in two groups leave page 1 with two distinct numbers and page
        // 2 with the third.
        assertEquals(2, first.toSet().size)
        click(pick, R.id.nextPageButton)
        assertEquals("2", text(pick, R.id.currentPageIndexText))
        assertEquals(match, (first + numbers(pick)).toSet())
        click(pick, R.id.previousPageButton)
        // Going back shows the same numbers, so pages are kept and not drawn again.
        assertEquals("1" to first, text(pick, R.id.currentPageIndexText) to numbers(pick))
        click(pick, R.id.nextPageButton)
        // Picking again from page 2 returns to page 1 with blank tiles.
        click(pick, R.id.pickAgainButton)
        assertEquals(listOf("1", "", ""), listOf(text(pick, R.id.currentPageIndexText)) + numbers(pick))
        reveal(pick)
        assertTrue(match.containsAll(numbers(pick)))
        click(pick, R.id.returnHomeButton)
        assertTrue(pick.isFinishing)
    }

    @Test
    fun pagingStopsAtBothEndsAndWaitsForTheAnimation() {
        // 5 students, 2 per group, 3 groups: the pages hold 2, 2 and 1.
        val pick = pick(students(5), 2, 3)
        Thread.sleep(1000); idle()
        // One second into the draw, next is ignored and the page stays 1 of 3.
        click(pick, R.id.nextPageButton)
        assertEquals("1" to "3", text(pick, R.id.currentPageIndexText) to text(pick, R.id.totalPageIndexText))
        // picking again mid-animation: the first draw's animation must not end the second's
        click(pick, R.id.pickAgainButton)
        Thread.sleep(4150); idle()
        assertEquals(View.VISIBLE, shown(pick, R.id.showResultButton))
        reveal(pick)
        assertEquals(View.INVISIBLE to View.VISIBLE, shown(pick, R.id.previousPageButton) to shown(pick, R.id.nextPageButton))
        // Previous on page 1 does nothing.
        click(pick, R.id.previousPageButton)
        val seen = numbers(pick).toMutableList()
        assertEquals("1", text(pick, R.id.currentPageIndexText))
        click(pick, R.id.nextPageButton)
        assertEquals(View.VISIBLE to View.VISIBLE, shown(pick, R.id.previousPageButton) to shown(pick, R.id.nextPageButton))
        seen += numbers(pick)
        click(pick, R.id.nextPageButton)
        seen += numbers(pick)
        assertEquals(1, tiles(pick).size)
        assertEquals(View.INVISIBLE, shown(pick, R.id.nextPageButton))
        click(pick, R.id.nextPageButton)
        assertEquals("3", text(pick, R.id.currentPageIndexText))
        // Across the three pages each of 1..5 appears exactly once, so no student is drawn twice.
        assertEquals((1..5).map { "$it" }.toSet(), seen.toSet())
        assertEquals(5, seen.size)
        click(pick, R.id.previousPageButton)
        assertEquals("2" to 2, text(pick, R.id.currentPageIndexText) to tiles(pick).size)
        click(pick, R.id.closeButton)
        assertTrue(pick.isFinishing)
        // one group: no paging
        val single = pick(students(5), 5, 1)
        assertEquals(View.GONE, shown(single, R.id.pagingPanel))
        click(single, R.id.closeButton)
    }

    @Test
    fun noMatchShowsFailureAndHint() {
        // Every student has flag 0 and gender 1 admits none of them, so the screen reports failure
        // at once.
        val pick = pick(students(4), 1, 1, gender = 1)
        assertEquals(pick.getString(R.string.fail_choose_people), ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, shown(pick, R.id.noResultHintTextView))
        assertEquals(View.GONE, shown(pick, R.id.pagingPanel))
        // With nothing drawn, next and pick-again leave the empty result and its hint as they
        // were.
        click(pick, R.id.nextPageButton)
        click(pick, R.id.pickAgainButton)
        assertEquals(0, tiles(pick).size)
        assertEquals(View.VISIBLE, shown(pick, R.id.noResultHintTextView))
    }

    @Test
    fun photoModeShowsPhotoNameAndIndexWithGenderLook() {
        val all = students(2, setOf(2))
        // Only student 1 gets photo bytes, yet student 2 still ends up with a drawable, as the
        // loop checks.
        all[0].imageBytes = RuntimeEnvironment.getApplication().resources.openRawResource(R.drawable.user).readBytes()
        val pick = pick(all, 2, 1, mode = 1)
        reveal(pick)
        AppDriver.waitUntil { tiles(pick).all { it.findViewById<ImageView>(R.id.studentImageView).drawable != null } }
        for (tile in tiles(pick)) {
            // Tile order is not fixed, so each tile is matched to its student by the index it
            // shows; index 1 has flag 0 and takes the male backgrounds.
            val index = tile.findViewById<TextView>(R.id.studentIdTextView).text.toString().toInt()
            val male = index == 1
            assertEquals("S$index", tile.findViewById<TextView>(R.id.studentNameTextView).text.toString())
            assertNull(tile.findViewById<TextView>(R.id.numberTextView))
            assertNotNull(tile.findViewById<ImageView>(R.id.studentImageView).drawable)
            assertEquals(if (male) R.drawable.male_number_color else R.drawable.female_number_color,
                shadowOf(tile.findViewById<View>(R.id.outerBorder).background).createdFromResId)
            assertEquals(if (male) R.drawable.stu_name else R.drawable.stu_female_name,
                shadowOf(tile.findViewById<View>(R.id.studentNameTextView).background).createdFromResId)
        }
        click(pick, R.id.closeButton)
    }

    @Test
    fun tileSizeShrinksWithGroupSize() {
        val all = students(40)
        // Each n opens one group of n from the 40 students and reads the first tile's layout
        // width.
        val sizes = listOf(13, 14, 15, 17, 28, 32).map { n ->
            val pick = pick(all, n, 1)
            tiles(pick).let { it.size to it[0].layoutParams.width }.also { click(pick, R.id.closeButton) }
        }
        // The width drops by 25 from 250 at 13 to 175 at 17, and is 150 at both 28 and 32.
        assertEquals(listOf(13 to 250, 14 to 225, 15 to 200, 17 to 175, 28 to 150, 32 to 150), sizes)
    }

    @Test
    fun soundPlaysWhereTheDeviceHasAPlayer() {
        val app = RuntimeEnvironment.getApplication()
        // A duration of 1000 ms and no preparation delay for raw/select's uri let
        // ShadowMediaPlayer prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://${app.packageName}/${R.raw.select}"),
            ShadowMediaPlayer.MediaInfo(1000, 0))
        // elsewhere Robolectric has no player for raw/select, and the picks run without sound
        val pick = pick(students(3), 1, 1)
        AppDriver.waitUntil { shadowOf(pick.newMediaPlayer).state == ShadowMediaPlayer.State.STARTED }
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(pick.newMediaPlayer).state)
        reveal(pick)
        assertTrue(numbers(pick)[0] in setOf("1", "2", "3"))
        // After the reveal the player is IDLE, the state ShadowMediaPlayer reports for a player
        // that was reset or just created.
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(pick.newMediaPlayer).state)
        val player = pick.newMediaPlayer
        // Destroying the screen must release the player, which ShadowMediaPlayer shows as END.
        last.pause().stop().destroy()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }
}

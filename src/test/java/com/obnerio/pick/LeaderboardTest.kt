/*
 * Seeds a class and its scores through ClassManager, opens the leaderboard from the main screen
 * and reads each row's name, total and rank, waiting on ScoreManager's background load wherever
 * the board rebuilds. The tests cover the all-time and time-window rankings, editing scores on a
 * row, giving one score to several students in ControlScoreActivity, and exporting the board to a
 * workbook in a chosen folder. Ranks are dense: tied totals share a rank and the next total takes
 * the next number, with ranks 1 to 3 drawn as crowns instead of text. The last test writes score
 * rows straight into the database to check how VoteDatabaseHelper and StudentScore read them.
 */
package com.obnerio.pick

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import android.widget.TimePicker
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.obnerio.pick.model.Class
import com.obnerio.pick.model.ScoreData
import com.obnerio.pick.model.Student
import com.obnerio.pick.model.StudentScore
import com.obnerio.pick.utilities.ClassManager
import com.obnerio.pick.utilities.RequestCodeManager
import com.obnerio.pick.utilities.ScoreManager
import com.obnerio.pick.utilities.SettingManager
import com.obnerio.pick.utilities.VoteDatabaseHelper
import com.obnerio.pick.view.ClassView
import com.obnerio.pick.view.StudentLeaderBoardView
import com.obnerio.pick.view.StudentView
import org.apache.poi.ss.usermodel.DataFormatter
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.UUID

/**
 * The leaderboard as a user reaches it: class "3/A" with Ann 9 (add 9 at t0-1ms), Bob 9 (5 at t0,
 * 4 at t1), Cat 7 (minus 3 at t1, add 10 at t1+1ms), Dan 4 (at t0) and Eve with no scores.
 * Native graphics lets a crown be told by its colour (gold, silver, bronze).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LeaderboardTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Now rounded down to a whole minute, minus three hours, e.g. 10:37:42 gives 07:37:00; whole
     * minutes let pickTime hit t0 exactly, since its wheels have no seconds, and t1, two hours
     * later, is still in the past.
     */
    private val t0 = System.currentTimeMillis() / 60000 * 60000 - 3 * 3600000
    private val t1 = t0 + 2 * 3600000
    private lateinit var cls: Class
    private lateinit var main: MainActivity

    private fun awaitScores() {
        // Scores load on a worker thread; this waits for ScoreManager to finish, then idles so the
        // UI updates it posted can run.
        AppDriver.waitUntil { ScoreManager.isInitialized }
        AppDriver.idle()
    }

    private fun openBoard() {
        AppDriver.freshApp()
        cls = ClassManager.newClass("3/A", app)!!
        // Genders alternate by position, Ann 0, Bob 1, Cat 0, Dan 1, Eve 0, which the export shows
        // as Male and Female.
        val students = listOf("Ann", "Bob", "Cat", "Dan", "Eve").mapIndexed { i, n -> Student(UUID.randomUUID().toString(), i + 1, n, cls.urid, "${i + 1}", i % 2) }.toTypedArray()
        ClassManager.saveStudents(cls, students, students, emptyArray(), emptyArray(), app)
        fun s(i: Int, v: Int, t: Long, add: Boolean = true) = ScoreData(students[i].urid, cls.urid, v, t, add)
        // Scores sit on both edges of the window t0..t1: Ann's 9 lies one millisecond before t0
        // and Cat's 10 one millisecond after t1, while Cat's 3 is the only minus entry.
        ClassManager.saveScore(arrayOf(s(0, 9, t0 - 1), s(1, 5, t0), s(1, 4, t1), s(2, 10, t1 + 1), s(2, 3, t1, false), s(3, 4, t0)), app)
        main = AppDriver.startMain()
        AppDriver.doubleTap(AppDriver.children<ClassView>(main.findViewById(R.id.classPanel)).single())
        // Opening the class starts a load and opening the board starts another, so each is
        // awaited.
        awaitScores()
        AppDriver.click(main, R.id.leaderBoardButton)
        awaitScores()
    }

    private fun rowViews() = AppDriver.children<StudentLeaderBoardView>(main.findViewById(R.id.studentRankPanel))
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun row(name: String) = rowViews().single { it.text(R.id.studentNameTextView) == name }
    private fun text(id: Int) = main.window.decorView.text(id)

    /** "name total rank" per row, the rank as its number or c1/c2/c3 for a gold/silver/bronze crown. */
    private fun rows(): List<String> {
        // Reads the crown's colour from its centre pixel; null means the rank image holds no
        // bitmap yet.
        fun crown(v: View) = ((v.findViewById<ImageView>(R.id.rankImageView).drawable as? BitmapDrawable)?.bitmap)?.let { it.getPixel(it.width / 2, it.height / 2) }
        // Rows are ready once each one has either a rank number or a crown bitmap.
        AppDriver.waitUntil { rowViews().none { it.text(R.id.rankTextView).isEmpty() && crown(it) == null } }
        return rowViews().map {
            // An empty rank text means a crown: indexOf gives 0, 1 or 2 for gold, silver or
            // bronze, hence c1..c3, and c0 if the colour is none of them.
            val rank = it.text(R.id.rankTextView).ifEmpty { "c" + (listOf(0xFFFFD700, 0xFFC0C0C0, 0xFFCD7F32).map(Long::toInt).indexOf(crown(it)) + 1) }
            "${it.text(R.id.studentNameTextView)} ${it.text(R.id.studentTotalScoreTextView)} $rank"
        }
    }

    /**
     * Depth-first search returning the first view, the root included, that is of the given type.
     */
    private fun <T : View> View.find(type: java.lang.Class<T>): T? = if (type.isInstance(this)) type.cast(this)
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(type) } }

    /** Opens the time dialog from a from/to field, turns its wheels to [millis] and presses OK. */
    private fun pickTime(field: Int, millis: Long) {
        AppDriver.click(main, field)
        // The dialog fragment is found by the tag TimePicker, and both wheels sit inside its
        // window.
        val dialog = (main.supportFragmentManager.findFragmentByTag("TimePicker") as DialogFragment).dialog as AlertDialog
        val c = Calendar.getInstance().apply { timeInMillis = millis }
        dialog.window!!.decorView.find(DatePicker::class.java)!!.updateDate(c[Calendar.YEAR], c[Calendar.MONTH], c[Calendar.DAY_OF_MONTH])
        dialog.window!!.decorView.find(TimePicker::class.java)!!.apply { hour = c[Calendar.HOUR_OF_DAY]; minute = c[Calendar.MINUTE] }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppDriver.idle()
    }

    @Test
    fun leaderboardRanksAllTimeAndTimeWindow() {
        openBoard()
        assertEquals(View.GONE, main.findViewById<View>(R.id.progressbarPanel).visibility)
        assertTrue(main.findViewById<Switch>(R.id.allTimeSwitch).isChecked)
        assertEquals(View.GONE, main.findViewById<View>(R.id.selectTimePanel).visibility)
        // Ann and Bob tie on 9 and share the gold crown; Cat's 10 - 3 = 7 takes silver, Dan
        // bronze, and Eve, with no scores, rank 4.
        assertEquals(listOf("Ann 9 c1", "Bob 9 c1", "Cat 7 c2", "Dan 4 c3", "Eve 0 4"), rows())

        AppDriver.click(main, R.id.allTimeSwitch)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.selectTimePanel).visibility)
        pickTime(R.id.fromTextView, t0)
        pickTime(R.id.toTextView, t1)
        val format = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
        // The fields show the picked times to the second, so t0 and t1 were set exactly.
        assertEquals(listOf(format.format(t0), format.format(t1)), listOf(text(R.id.fromTextView), text(R.id.toTextView)))
        AppDriver.click(main, R.id.startSearchButton)
        // Both ends count: Bob's 5 at t0 and 4 at t1 make 9 and Dan's 4 at t0 is kept, while Ann's
        // entry at t0 - 1 and Cat's add at t1 + 1 fall outside, leaving Cat at -3. Ann and Eve tie
        // on 0 for bronze and Cat ranks 4.
        assertEquals(listOf("Bob 9 c1", "Dan 4 c2", "Ann 0 c3", "Eve 0 c3", "Cat -3 4"), rows())
        AppDriver.click(main, R.id.allTimeSwitch)
        // Switching back to all time restores the first ranking.
        assertEquals(listOf("Ann 9 c1", "Bob 9 c1", "Cat 7 c2", "Dan 4 c3", "Eve 0 4"), rows())

        AppDriver.click(main, R.id.returnHomeButton)
        assertNull(main.supportFragmentManager.findFragmentByTag(LeaderboardFragment::class.java.name))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.leaderBoardButton).visibility)

        // Two loads in a row, and a board left before they end, which nothing then rebuilds.
        val students = ClassManager.getStudents(cls, app)
        // Two switchClass calls start overlapping loads, and the board is opened and left by
        // direct clicks before they end.
        repeat(2) { ScoreManager.switchClass(students, cls.urid, app) }
        for (id in listOf(R.id.leaderBoardButton, R.id.returnHomeButton)) {
            main.findViewById<View>(id).performClick()
            main.supportFragmentManager.executePendingTransactions()
        }
        awaitScores()
        // Once the loads end, the totals are still the all-time ones, with no entry counted twice.
        assertEquals(listOf(9, 9, 7, 4, 0), ScoreManager.scoreList.map { it.getLeaderboardScore().total })
        // The test ends here, so it passes only if adding a score for an urid that belongs to no
        // student does not throw.
        ScoreManager.addScores(arrayOf(ScoreData("nobody", cls.urid, 1, t1, true)))
    }

    @Test
    fun editScoreOnBoardSavesAndMovesRow() {
        openBoard()
        AppDriver.click(main, R.id.editScoreSwitch)
        val eve = row("Eve")
        // With edit on, tapping a row shows its add, minus, save and restore controls.
        AppDriver.tap(eve)
        for (id in listOf(R.id.addScoreAddButton, R.id.minusScoreAddButton, R.id.saveScoreButton, R.id.restoreScoreButton)) assertEquals(View.VISIBLE, eve.findViewById<View>(id).visibility)
        fun shown() = listOf(R.id.studentAddScoreTextView, R.id.studentMinusScoreTextView, R.id.studentTotalScoreTextView).joinToString(" ") { eve.text(it) }
        repeat(3) { eve.findViewById<View>(R.id.addScoreAddButton).performClick() }
        // The fields read pending add, pending minus and total: three adds give 3 0 3, and restore
        // drops them.
        assertEquals("3 0 3", shown())
        eve.findViewById<View>(R.id.restoreScoreButton).performClick()
        assertEquals("0 0 0", shown())

        repeat(8) { eve.findViewById<View>(R.id.addScoreAddButton).performClick() }
        eve.findViewById<View>(R.id.minusScoreAddButton).performClick()
        // Eight adds and one minus give 8 1 7 before saving.
        assertEquals("8 1 7", shown())
        eve.findViewById<View>(R.id.saveScoreButton).performClick()
        AppDriver.idle()
        // Saving clears the pending counts and keeps the total at 7.
        assertEquals("0 0 7", shown())
        // Eve's 7 ties Cat's and shares silver, and the saved row is placed ahead of Cat.
        assertEquals(listOf("Ann 9 c1", "Bob 9 c1", "Eve 7 c2", "Cat 7 c2", "Dan 4 c3"), rows())
        val saved = ClassManager.getScore(cls.urid, app).filter { it.stuUrid == eve.getLeaderboardScore().student.urid }
        // One save stores two entries, 8 as an add and 1 as a minus, not a net 7.
        assertEquals(listOf("1 false", "8 true"), saved.map { "${it.score} ${it.isAdd}" }.sorted())
        // ScoreManager's list is updated as well as the row.
        assertEquals(7, ScoreManager.scoreList.single { it.student.name == "Eve" }.getLeaderboardScore().total)

        AppDriver.click(main, R.id.editScoreSwitch)
        for (id in listOf(R.id.addScoreAddButton, R.id.minusScoreAddButton, R.id.saveScoreButton, R.id.scoreControlPanel)) assertEquals(View.INVISIBLE, eve.findViewById<View>(id).visibility)
        // With edit off the controls hide and the fields show Eve's summed add, minus and total, 8
        // 1 7.
        assertEquals("8 1 7", shown())
    }

    /** Checks a row, presses + under add and minus the given times and saves. */
    private fun save(name: String, add: Int, minus: Int) {
        val row = row(name)
        AppDriver.tap(row)
        repeat(add) { row.findViewById<View>(R.id.addScoreAddButton).performClick() }
        repeat(minus) { row.findViewById<View>(R.id.minusScoreAddButton).performClick() }
        row.findViewById<View>(R.id.saveScoreButton).performClick()
    }

    @Test
    fun everySaveLeavesRowsInOrderWithDenseRanks() {
        openBoard()
        AppDriver.click(main, R.id.editScoreSwitch)
        save("Ann", 0, 3) // drops below Cat
        assertEquals(listOf("Bob 9 c1", "Cat 7 c2", "Ann 6 c3", "Dan 4 4", "Eve 0 5"), rows())
        save("Dan", 3, 0) // rises to tie the second row
        assertEquals(listOf("Bob 9 c1", "Dan 7 c2", "Cat 7 c2", "Ann 6 c3", "Eve 0 4"), rows())
        save("Dan", 1, 0) // breaks the tie in place
        assertEquals(listOf("Bob 9 c1", "Dan 8 c2", "Cat 7 c3", "Ann 6 4", "Eve 0 5"), rows())
        save("Eve", 10, 0) // last to first
        assertEquals(listOf("Eve 10 c1", "Bob 9 c2", "Dan 8 c3", "Cat 7 4", "Ann 6 5"), rows())
        save("Eve", 0, 20) // first to last
        assertEquals(listOf("Bob 9 c1", "Dan 8 c2", "Cat 7 c3", "Ann 6 4", "Eve -10 5"), rows())
    }

    /** Whether a card's name field ends its fade on the checked look. */
    private fun looksChecked(card: StudentView): Boolean {
        // Draws a drawable into a 1x1 bitmap and returns its single pixel.
        fun pixel(d: Drawable) = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).also { d.setBounds(0, 0, 1, 1); d.draw(Canvas(it)) }.getPixel(0, 0)
        val fade = card.findViewById<View>(R.id.studentNameTextView).background as TransitionDrawable
        // The first draw lets a started transition take its start time; after 200 ms of clock, the
        // next draw is compared with the checked layer.
        pixel(fade)
        AppDriver.idle(200)
        return pixel(fade) == pixel(fade.getDrawable(1))
    }

    @Test
    fun controlScoreGivesOneScoreToCheckedStudents() {
        openBoard()
        AppDriver.click(main, R.id.editScoreSwitch)
        fun openControl(): ControlScoreActivity {
            AppDriver.click(main, R.id.controlScoreButton)
            // Main is paused and stopped as when the control screen covers it; the restart further
            // down makes it reload.
            AppDriver.mainController.pause().stop()
            // The control screen is built from the intent main started.
            return Robolectric.buildActivity(ControlScoreActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        }
        var control = openControl()
        val cards = AppDriver.children<StudentView>(control.findViewById(R.id.studentPanel))
        assertEquals(listOf("Ann", "Bob", "Cat", "Dan", "Eve"), cards.map { it.student!!.name })
        fun checked() = cards.filter { it.isChecked }.map { it.student!!.name }
        AppDriver.tap(cards[0])
        assertEquals(listOf("Ann"), checked())
        AppDriver.tap(cards[0])
        AppDriver.tap(cards[1])
        AppDriver.click(control, R.id.restoreButton)
        // Restore unchecks every card and also runs each fade back, as looksChecked shows for all
        // five.
        assertEquals(listOf(false, false, false, false, false), cards.map { looksChecked(it) })
        AppDriver.click(control, R.id.selectAllButton)
        assertEquals(5, checked().size)
        AppDriver.click(control, R.id.restoreButton)
        assertEquals(emptyList<String>(), checked())
        AppDriver.tap(cards[2])
        AppDriver.tap(cards[3])
        // Saving with the score field empty fails with a toast and keeps the screen open.
        AppDriver.click(control, R.id.saveButton)
        assertEquals("Could not save the score.", ShadowToast.getTextOfLatestToast())
        assertFalse(control.isFinishing)
        control.findViewById<EditText>(R.id.scoreEditText).setText("3")
        ((control.findViewById<View>(R.id.addRadioButton).parent as ViewGroup).getChildAt(1) as RadioButton).performClick()
        AppDriver.click(control, R.id.saveButton)
        assertTrue(control.isFinishing)

        AppDriver.mainController.restart().start().resume()
        // Coming back reloads the scores, with the progress panel shown until the load ends.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.progressbarPanel).visibility)
        awaitScores()
        assertEquals(View.GONE, main.findViewById<View>(R.id.progressbarPanel).visibility)
        assertEquals(listOf("Ann 9 c1", "Bob 9 c1", "Cat 4 c2", "Dan 1 c3", "Eve 0 4"), rows())
        // Edit mode is still on after the reload, so tapping Eve still shows her controls.
        AppDriver.tap(row("Eve"))
        assertEquals(View.VISIBLE, row("Eve").findViewById<View>(R.id.addScoreAddButton).visibility)

        val count = ClassManager.getScore(cls.urid, app).size
        control = openControl()
        AppDriver.tap(AppDriver.children<StudentView>(control.findViewById(R.id.studentPanel))[4])
        control.findViewById<EditText>(R.id.scoreEditText).setText("5")
        // Cancel closes the screen without storing anything, so the score count stays the same.
        AppDriver.click(control, R.id.cancelButton)
        assertTrue(control.isFinishing)
        assertEquals(count, ClassManager.getScore(cls.urid, app).size)
    }

    @Test
    fun exportWritesBoardAsShownToChosenFolder() {
        openBoard()
        val root = SettingManager.getExternalRootPath(main)
        /** Presses export and picks the folder primary:[folder] in the chooser; returns where that maps to. */
        fun export(folder: String): File {
            AppDriver.click(main, R.id.exportExcelButton)
            val request = shadowOf(main).nextStartedActivityForResult
            // Export asks for a folder under the Choose_Directory code, through a chooser that
            // wraps an open-document-tree intent.
            assertEquals(RequestCodeManager.Choose_Directory, request.requestCode)
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
            shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary:$folder")))
            AppDriver.idle()
            // The tree URI maps to the root plus the folder name, the same mapping the chooser
            // test checks.
            return File(root + folder)
        }
        fun sheet(dir: File): List<String> {
            val file = dir.listFiles()!!.single()
            // The file name is the class name with / turned into _, followed by 14 digits and
            // .xlsx.
            assertTrue(file.name, Regex("3_A_\\d{14}\\.xlsx").matches(file.name))
            val book = XSSFWorkbook(file.inputStream())
            assertEquals("Scores", book.getSheetName(0))
            return book.getSheetAt(0).map { r -> r.joinToString(" ") { DataFormatter().formatCellValue(it) } }
        }

        // A folder that does not exist makes the export fail with a toast.
        export("Missing")
        assertEquals("Could not export.", ShadowToast.getTextOfLatestToast())
        File(root + "Documents").mkdirs()
        val documents = export("Documents")
        assertEquals("Exported.", ShadowToast.getTextOfLatestToast())
        // The sheet starts with the class name and a time line, then a header and one line per row
        // in board order, with gender written as Male or Female.
        assertEquals(listOf("3/A", "Time All time", "Name ID Gender Add Minus Total", "Ann 1 Male 9 0 9", "Bob 2 Female 9 0 9",
            "Cat 3 Male 10 3 7", "Dan 4 Female 4 0 4", "Eve 5 Male 0 0 0"), sheet(documents))

        // Only the from field is set; the sheet then carries From and To lines holding the fields'
        // text.
        AppDriver.click(main, R.id.allTimeSwitch)
        pickTime(R.id.fromTextView, t0)
        AppDriver.click(main, R.id.startSearchButton)
        File(root + "Download").mkdirs()
        val download = export("Download")
        // Rows follow the windowed board: Ann's entry before t0 drops out, so she ends at 0 beside
        // Eve.
        assertEquals(listOf("3/A", "From ${text(R.id.fromTextView)}", "To ${text(R.id.toTextView)}", "Name ID Gender Add Minus Total", "Bob 2 Female 9 0 9",
            "Cat 3 Male 10 3 7", "Dan 4 Female 4 0 4", "Ann 1 Male 0 0 0", "Eve 5 Male 0 0 0"), sheet(download))
    }

    @Test
    fun scoreRowsFallBackToSignAndNonPositiveEntriesAreDropped() {
        val helper = VoteDatabaseHelper(app)
        // The rows cover each score_action case, null, empty, minus and add, with positive, zero
        // and negative scores.
        listOf(6 to null, -2 to "", 3 to "minus", -4 to "add", 0 to "add", -5 to "minus").forEach { (v, a) ->
            helper.writableDatabase.execSQL("INSERT INTO tbl_score (stu_uuid, score, timestamp, class_uuid, score_action) VALUES (?, ?, ?, ?, ?)", arrayOf("s", v, t0, "c", a))
        }
        val data = helper.getAllScore("c")!!
        // A set action decides isAdd and the score keeps its sign, e.g. -4 with add is an add;
        // with a null or empty action the sign decides, so 6 is an add and -2 a minus.
        assertEquals(listOf("-2 false", "-4 true", "-5 false", "0 true", "3 false", "6 true"), data.map { "${it.score} ${it.isAdd}" }.sorted())
        val all = StudentScore(Student("s", 1, "S", "c", "1", 0), data).getLeaderboardScore()
        // Entries of zero or less are left out: adds sum to 6 (-4 and 0 dropped), minuses to 3 (-2
        // and -5 dropped), and the total is 6 - 3 = 3.
        assertEquals("6 3 3", "${all.add} ${all.minus} ${all.total}")
    }
}

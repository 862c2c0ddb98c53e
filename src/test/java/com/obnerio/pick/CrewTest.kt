/*
 * Runs the crew editor end to end: a class is made on the main screen, EditCrewActivity is built
 * from the intent MainActivity started, and students are added, edited, deleted, imported from
 * workbooks and saved. File choosers are answered by handing a file URI back through the shadow of
 * the activity that asked, and imports are awaited by watching the progress panel. After a save,
 * MainActivity is paused and resumed and the editor is opened again, so asserts on saved data read
 * it back from storage instead of from the open screen. ExcelHelper and ChooseHelper are also
 * called directly with built workbooks and document URIs.
 */
package com.obnerio.pick

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.TransitionDrawable
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.obnerio.pick.AppDriver.children
import com.obnerio.pick.AppDriver.click
import com.obnerio.pick.AppDriver.doubleTap
import com.obnerio.pick.AppDriver.idle
import com.obnerio.pick.AppDriver.tap
import com.obnerio.pick.utilities.ChooseHelper
import com.obnerio.pick.utilities.ExcelHelper
import com.obnerio.pick.utilities.RequestCodeManager
import com.obnerio.pick.utilities.SettingManager
import com.obnerio.pick.view.ClassView
import com.obnerio.pick.view.SelectNumberView
import com.obnerio.pick.view.StudentView
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CrewTest {
    /**
     * Each workbook and image is made in this folder and deleted after the test.
     */
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var main: MainActivity
    /**
     * Resource ids of the two card backgrounds: a student with gender 0 shows the first and gender
     * 1 the second, as look reports.
     */
    private val male = R.drawable.stu_background
    private val female = R.drawable.stu_female_background

    /** Main screen with a new class opened and its crew editor started from edit crew. */
    private fun openCrew(): EditCrewActivity {
        main = AppDriver.startMain()
        click(main, R.id.addClassButton)
        doubleTap(children<ClassView>(main.findViewById(R.id.classPanel)!!)[0])
        return editCrew()
    }

    private lateinit var crewController: ActivityController<EditCrewActivity>

    private fun editCrew(): EditCrewActivity {
        click(main, R.id.editCrewButton)
        // The editor is built from the intent MainActivity just started, so it gets the same
        // extras as in the app; the controller is kept for recreate.
        crewController = Robolectric.buildActivity(EditCrewActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        return crewController.get()
    }

    /** A crew editor reopened on Student 1..n, all saved. */
    private fun savedCrew(n: Int): EditCrewActivity {
        val crew = openCrew()
        repeat(n) { click(crew, R.id.addStudentButton) }
        click(crew, R.id.saveClassButton)
        // Saving, then pausing and resuming main and reopening, makes the returned editor load
        // Student 1..n from storage.
        backToMain()
        return editCrew()
    }

    private fun backToMain() {
        // Main goes through pause and resume as it does while the editor covers it; the counts and
        // pickers asserted afterwards are read only after this.
        AppDriver.mainController.pause().resume()
        idle()
    }

    private fun views(crew: Activity) = children<StudentView>(crew.findViewById(R.id.studentPanel)!!)

    /** Index, name, id and gender of each student shown. */
    private fun shown(crew: Activity) = views(crew).map { v ->
        v.student!!.let { listOf(text(v, R.id.studentIdTextView), text(v, R.id.studentNameTextView), it.id, it.gender) }
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id)!!.text.toString()

    private fun press(v: View, id: Int) { v.findViewById<View>(id)!!.performClick(); idle() }

    /**
     * Card backgrounds are TransitionDrawables; the resource of layer 0 tells which gender look
     * the card was given.
     */
    private fun look(v: StudentView) = shadowOf((v.findViewById<ImageView>(R.id.studentImageView)!!.background
        as TransitionDrawable).getDrawable(0)).createdFromResId

    /** Answers the file chooser the activity just started with the given file. */
    private fun pick(activity: Activity, file: File) {
        val started = shadowOf(activity).nextStartedActivityForResult
        // The activity must have asked through a chooser; the result carries the file's URI as its
        // data.
        assertEquals(Intent.ACTION_CHOOSER, started.intent.action)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
    }

    /** Presses import, picks the file and waits for the worker thread to post its result. */
    private fun import(crew: Activity, file: File) {
        click(crew, R.id.importCsvButton)
        pick(crew, file)
        val progress = crew.findViewById<View>(R.id.progressbarPanel)!!
        // waitUntil gives up after ten seconds, so the assert below is what fails if the import
        // never ends, and it also requires GONE rather than INVISIBLE.
        AppDriver.waitUntil { progress.visibility != View.VISIBLE }
        assertEquals(View.GONE, progress.visibility)
    }

    private fun xlsx(vararg rows: List<Any>) = tmp.newFile().also { f ->
        val book = XSSFWorkbook()
        val sheet = book.createSheet()
        rows.forEachIndexed { r, cells ->
            val row = sheet.createRow(r)
            // Numbers become numeric cells, so the reader has to turn them into text, e.g. 12 into
            // "12"; anything else becomes a string cell.
            cells.forEachIndexed { c, v -> if (v is Number) row.createCell(c).setCellValue(v.toDouble()) else row.createCell(c).setCellValue(v.toString()) }
        }
        f.outputStream().use { book.write(it) }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun crewEditorAddsChecksDeletesEditsAndSaves() {
        val crew = openCrew()
        repeat(3) { click(crew, R.id.addStudentButton) }
        var v = views(crew)
        assertEquals(listOf("Student 1", "Student 2", "Student 3"), v.map { text(it, R.id.studentNameTextView) })
        tap(v[2])
        tap(v[1])
        // Only one card is checked at a time: after v[2] and then v[1], only v[1] is checked, and
        // only a checked card shows its delete button.
        assertEquals(listOf(false, true, false), v.map { it.isChecked })
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE), v.map { it.findViewById<View>(R.id.deleteStudentButton)!!.visibility })
        press(v[1], R.id.deleteStudentButton)
        // Deleting Student 2 renumbers the shown index, so Student 3 now shows 2 while its id
        // stays 3.
        assertEquals(listOf(listOf("1", "Student 1", "1", 0), listOf("2", "Student 3", "3", 0)), shown(crew))

        doubleTap(views(crew)[0])
        val editor = crew.supportFragmentManager.findFragmentByTag(EditStudentFragment::class.java.name)!!.requireView()
        editor.findViewById<EditText>(R.id.editNameText)!!.setText("Ann")
        editor.findViewById<EditText>(R.id.editIdText)!!.setText("A7")
        editor.findViewById<Spinner>(R.id.genderDropDown)!!.setSelection(1)
        val png = tmp.newFile()
        // A 1000x400 PNG; after saving it comes back as a JPEG (starting FF D8) of 500x200, the
        // same 5:2 shape at half size.
        png.outputStream().use { Bitmap.createBitmap(1000, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        press(editor, R.id.editPictureButton)
        pick(crew, png)
        press(editor, R.id.finishEditButton)
        doubleTap(views(crew)[1])
        val canceled = crew.supportFragmentManager.findFragmentByTag(EditStudentFragment::class.java.name)!!.requireView()
        canceled.findViewById<Spinner>(R.id.genderDropDown)!!.setSelection(1)
        idle()
        // The gender is changed and then canceled, so the second card keeps the male look while
        // the first, saved with gender 1, shows the female one.
        press(canceled, R.id.cancelEditButton)
        assertEquals(listOf(female, male), views(crew).map { look(it) })
        click(crew, R.id.saveClassButton)
        assertTrue(crew.isFinishing)

        backToMain()
        // The main screen now counts two students and its max picker stops at 2.
        assertEquals("2", main.findViewById<TextView>(R.id.expectCountTextView)!!.text)
        assertEquals(2, main.findViewById<SelectNumberView>(R.id.maxIdPicker)!!.maxNumber)
        assertEquals(listOf(1, 2), listOf(R.id.minIdPicker, R.id.maxIdPicker).map { main.findViewById<SelectNumberView>(it)!!.currentNumber })
        val again = editCrew()
        assertEquals(listOf(listOf("1", "Ann", "A7", 1), listOf("2", "Student 3", "3", 0)), shown(again))
        val photo = views(again)[0].student!!.imageBytes!!
        val bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.size)
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte(), 500, 200), listOf(photo[0], photo[1], bitmap.width, bitmap.height))
        click(again, R.id.addStudentButton)
        // Restore drops the unsaved added student and shows the crew as last saved.
        click(again, R.id.restoreClassButton)
        assertEquals(listOf("Ann", "Student 3"), views(again).map { text(it, R.id.studentNameTextView) })
        // Rotating with the student editor open reopens the saved crew.
        doubleTap(views(again)[0])
        assertEquals(listOf("Ann", "Student 3"), views(crewController.recreate().get()).map { text(it, R.id.studentNameTextView) })
    }

    @Test
    fun editorWithoutKnownClassShowsFailureAndCloses() {
        main = AppDriver.startMain()
        for (intent in listOf(Intent(main, EditCrewActivity::class.java), Intent(main, EditCrewActivity::class.java).putExtra("ClassUrid", "gone"))) {
            // The toast log is reset each round, so the assert reads only the toast of this start.
            ShadowToast.reset()
            // One intent lacks ClassUrid and the other names an unknown urid; both end in the same
            // toast and a finishing activity.
            val crew = Robolectric.buildActivity(EditCrewActivity::class.java, intent).setup().get()
            assertEquals(main.getString(R.string.fail_edit_crew), ShadowToast.getTextOfLatestToast())
            assertTrue(crew.isFinishing)
        }
    }

    @Test
    fun importMergesWorkbookByNameAndSaves() {
        val crew = savedCrew(3)
        // Before the import, the crew holds Student 1, Student 2 and an unsaved Student 4, since
        // Student 3 is deleted.
        click(crew, R.id.addStudentButton)
        tap(views(crew)[2])
        press(views(crew)[2], R.id.deleteStudentButton)
        import(crew, xlsx(listOf("Id", "NAME", "gender"), listOf("21", "Student 2", "男"), listOf("22", "Dora", "female"),
            listOf("23", "Student 1", "Male"), listOf("24", "Dora", "male"), listOf("25", "Student 4", "male")))
        // Headers match in any letter case. The result follows the workbook's row order,
        // renumbered 1..5: names found in the crew, the unsaved Student 4 among them, take the
        // row's id and gender, and the two Dora rows become two students with genders 1 and 0.
        val merged = listOf(listOf("1", "Student 2", "21", 0), listOf("2", "Dora", "22", 1), listOf("3", "Student 1", "23", 0),
            listOf("4", "Dora", "24", 0), listOf("5", "Student 4", "25", 0))
        assertEquals(merged, shown(crew))
        // Each card's look follows the gender the import gave it.
        assertEquals(listOf(male, female, male, male, male), views(crew).map { look(it) })
        click(crew, R.id.saveClassButton)
        backToMain()
        assertEquals("5", main.findViewById<TextView>(R.id.expectCountTextView)!!.text)
        // Reopening after the save shows the same merge, so it was stored and not only shown.
        assertEquals(merged, shown(editCrew()))
    }

    @Test
    fun importRefusalsShowTheirMessageAndChangeNothing() {
        val crew = savedCrew(2)
        val before = shown(crew)
        // Plain text with comma-separated lines, refused as not a workbook.
        val notXlsx = tmp.newFile().apply { writeText("id,name,gender\n1,Ann,male\n") }
        // A header with a leading space, " Name", is refused as a bad format, so headers are
        // matched without trimming; a sheet holding only its header row is refused as empty.
        val files = mapOf(
            R.string.fail_not_excel to notXlsx,
            R.string.fail_bad_excel_format to xlsx(listOf("id", " Name", "gender"), listOf("1", "Ann", "male")),
            R.string.fail_no_excel_content to xlsx(listOf("id", "name", "gender")))
        for ((message, file) in files) {
            import(crew, file)
            assertEquals(crew.getString(message), ShadowToast.getTextOfLatestToast())
            // Each refusal leaves the shown crew unchanged.
            assertEquals(before, shown(crew))
        }
        click(crew, R.id.saveClassButton)
        backToMain()
        assertEquals(before, shown(editCrew()))
    }

    @Test
    fun importUpdatesMatchWhoseOnlyChangeIsGender() {
        val crew = savedCrew(2)
        import(crew, xlsx(listOf("id", "name", "gender"), listOf("1", "Student 1", "女"), listOf("2", "Student 2", "男")))
        click(crew, R.id.saveClassButton)
        backToMain()
        // The first row differs from the saved Student 1 only in its gender cell, and after the
        // save Student 1 is stored with gender 1.
        assertEquals(listOf(listOf("1", "Student 1", "1", 1), listOf("2", "Student 2", "2", 0)), shown(editCrew()))
    }

    @Test
    fun excelReaderTakesChineseTitlesAndNumericIds() {
        main = AppDriver.startMain()
        // The title columns come in a different order from the id, name, gender used elsewhere,
        // and the id 12 is a numeric cell.
        val file = xlsx(listOf("性別", "座號", "姓名"), listOf("男生", 12, "Ann"), listOf("MALE", "b7", "Bob"), listOf("?", "c8"))
        val result = ExcelHelper.readStudentExcelFile(file.inputStream(), main)
        // 12 is read back as "12", both gender spellings here give 0, and the third row, which has
        // no name cell, is left out.
        assertEquals(listOf(listOf("12", "Ann", 0), listOf("b7", "Bob", 0)), result.resultArray.map { listOf(it.id, it.name, it.gender) })
        val ids = ExcelHelper.readStudentExcelFile(xlsx(listOf("學號", "姓名", "性別"), listOf("1", "Cy", "f")).inputStream(), main)
        // In this title set the gender column is still found, and "f" gives 1.
        assertEquals(listOf(1), ids.resultArray.map { it.gender })
        // A row without a gender cell.
        val noGender = ExcelHelper.readStudentExcelFile(xlsx(listOf("id", "name", "gender"), listOf("d9", "Dee")).inputStream(), main)
        // A missing gender cell comes out as 1.
        assertEquals(listOf(listOf("d9", "Dee", 1)), noGender.resultArray.map { listOf(it.id, it.name, it.gender) })
    }

    @Test
    fun chooserResultMapsToPathsAndRefusesOthers() {
        main = AppDriver.startMain()
        // Paths on the primary volume are built on the app's external root path.
        val root = SettingManager.getExternalRootPath(main)
        fun path(code: Int, uri: String) = ChooseHelper.parseResult(main, code, Activity.RESULT_OK, Intent().setData(Uri.parse(uri)))
        val docs = "content://com.android.externalstorage.documents"
        // A document URI and a tree URI from the external storage provider both map to the root
        // plus the part after primary:, e.g. Download/a.xlsx.
        assertEquals(root + "Download/a.xlsx", path(RequestCodeManager.Choose_File, "$docs/document/primary%3ADownload%2Fa.xlsx"))
        assertEquals(root + "Pick/Out", path(RequestCodeManager.Choose_Directory, "$docs/tree/primary%3APick%2FOut"))
        val downloads = "content://com.android.providers.downloads.documents"
        // Downloads provider URIs with a raw: part map to that raw path as it stands, not onto the
        // root.
        assertEquals("/storage/emulated/0/Download/a.xlsx", path(RequestCodeManager.Choose_File, "$downloads/document/raw%3A%2Fstorage%2Femulated%2F0%2FDownload%2Fa.xlsx"))
        assertEquals("/storage/emulated/0/Download/Out", path(RequestCodeManager.Choose_Directory, "$downloads/tree/raw%3A%2Fstorage%2Femulated%2F0%2FDownload%2FOut"))

        val file = Intent().setData(Uri.fromFile(xlsx(listOf("id"))))
        // Both parsers return null for a canceled result, a missing URI, a null intent and a
        // request code such as PICK.
        for (parse in listOf(ChooseHelper::parseResult, ChooseHelper::parseResultInputStream)) {
            assertNull(parse(main, RequestCodeManager.Choose_File, Activity.RESULT_CANCELED, file))
            assertNull(parse(main, RequestCodeManager.Choose_Directory, Activity.RESULT_OK, Intent()))
            assertNull(parse(main, RequestCodeManager.Choose_File, Activity.RESULT_OK, null))
            assertNull(parse(main, RequestCodeManager.PICK, Activity.RESULT_OK, file))
        }
        // A file URI gives a stream, while a folder URI gives null.
        assertTrue(ChooseHelper.parseResultInputStream(main, RequestCodeManager.Choose_File, Activity.RESULT_OK, file) != null)
        assertNull(ChooseHelper.parseResultInputStream(main, RequestCodeManager.Choose_Directory, Activity.RESULT_OK, Intent().setData(Uri.fromFile(tmp.root))))
    }
}

/*
 * Drives the class chooser, the main picking screen, the absent editor and the contact panel with
 * AppDriver taps under Robolectric, and calls PeopleManager, SelectNumberView and ClassManager
 * directly. Classes are seeded straight into the database through ClassManager, and each seeding
 * or app start first clears ClassManager's initialized flag so the data is read back through the
 * running test's application. Screens are reached by double-tapping a ClassView, and fragments are
 * looked up with their class name as the tag. The asserts pin how picker bounds follow one
 * another, how absents narrow the range and how deleting a class removes its students and scores.
 */
package com.obnerio.pick

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import com.google.android.flexbox.FlexboxLayout
import com.obnerio.pick.AppDriver.children
import com.obnerio.pick.AppDriver.click
import com.obnerio.pick.AppDriver.doubleTap
import com.obnerio.pick.AppDriver.tap
import com.obnerio.pick.model.ScoreData
import com.obnerio.pick.model.Student
import com.obnerio.pick.utilities.ClassManager
import com.obnerio.pick.utilities.PeopleManager
import com.obnerio.pick.view.AbsentView
import com.obnerio.pick.view.ClassView
import com.obnerio.pick.view.SelectNumberView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ClassesTest {
    /**
     * A getter, so each use asks Robolectric for the running test's application instead of keeping
     * one from construction.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Saves a class whose students have the given indexes and genders, as the crew editor does. */
    private fun seedClass(name: String, vararg students: Pair<Int, Int>): com.obnerio.pick.model.Class {
        // Clears ClassManager's flag before newClass, so the class lands in this test's database;
        // seeding a second class clears it again, and the later asserts show both classes are
        // still found.
        AppDriver.freshApp()
        val classItem = ClassManager.newClass(name, app)!!
        // Each Pair gives index and gender; the urid joins class name and index and the id is the
        // index as text, e.g. 3 to 0 in class 7A gives urid "7A-3", name "S3", id "3", gender 0.
        val list = students.map { (index, gender) -> Student("$name-$index", index, "S$index", classItem.urid, "$index", gender) }.toTypedArray()
        // The same array is passed as the whole crew and as the added list, while the update and
        // delete lists stay empty.
        ClassManager.saveStudents(classItem, list, list, emptyArray(), emptyArray(), app)
        return classItem
    }

    private fun classViews(main: MainActivity) = children<ClassView>(main.findViewById(R.id.classPanel))

    private fun openClass(main: MainActivity, name: String) {
        // A double tap opens the class; first throws if no shown class has that name.
        doubleTap(classViews(main).first { it.classItem!!.name == name })
    }

    private fun picker(main: MainActivity, id: Int) = main.findViewById<SelectNumberView>(id)

    @Test
    fun classesAreAddedKeptRenamedDeletedAndOpened() {
        var main = AppDriver.startMain()
        click(main, R.id.addClassButton)
        click(main, R.id.addClassButton)
        // startMain clears the flag and builds a new MainActivity, so the two classes asserted
        // below must have come back from the database.
        main = AppDriver.startMain()
        val views = classViews(main)
        assertEquals(listOf("Class 1", "Class 2"), views.map { it.findViewById<TextView>(R.id.classNameTextView).text.toString() })
        assertEquals("0 students", views[0].findViewById<TextView>(R.id.studentCountTextView).text.toString())

        tap(views[0])
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.editClassButton).visibility)
        // Renames to Maths, then tries an empty name, which leaves the earlier name in place, as
        // the next assert shows.
        for (name in listOf("Maths", "")) {
            click(main, R.id.editClassButton)
            main.findViewById<EditText>(R.id.editNameText).setText(name)
            click(main, R.id.finishEditButton)
        }
        assertEquals("Maths", views[0].findViewById<TextView>(R.id.classNameTextView).text.toString())

        // Selection is single: tapping the second view clears the first one's isSelect.
        tap(views[1])
        assertFalse(views[0].isSelect)
        views[1].findViewById<ImageButton>(R.id.deleteClassButton).performClick()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.confirmDeletePanel).visibility)
        assertEquals("Class 2", main.findViewById<TextView>(R.id.deletingClassNameText).text.toString())
        click(main, R.id.confirmDeleteButton)
        assertEquals(1, classViews(main).size)
        assertEquals(listOf("Maths"), ClassManager.getAllClass(app).map { it.name })

        openClass(main, "Maths")
        assertEquals("Maths", main.findViewById<TextView>(R.id.classNameTextView).text.toString())
        assertNull(main.supportFragmentManager.findFragmentByTag(SelectClassFragment::class.java.name))
        click(main, R.id.switchClassButton)
        assertNotNull(main.supportFragmentManager.findFragmentByTag(SelectClassFragment::class.java.name))
        // Rotating with the class editor open starts again at the chooser.
        tap(classViews(main)[0])
        click(main, R.id.editClassButton)
        // The old activity is dropped; the views are looked up again on the recreated instance
        // once idle has run its fragment transactions.
        main = AppDriver.mainController.recreate().get()
        AppDriver.idle()
        assertEquals(listOf("Maths"), classViews(main).map { it.classItem!!.name })
        assertNull(main.supportFragmentManager.findFragmentByTag(EditClassItemFragment::class.java.name))
    }

    @Test
    fun mainScreenBoundsPickersAndKeepsBoxesChecked() {
        // Five students with indexes 1..5 and alternating genders, plus a class with none;
        // seedClass resets only the flag, so both classes stay in one database.
        seedClass("7A", 1 to 0, 2 to 1, 3 to 0, 4 to 1, 5 to 0)
        seedClass("Empty")
        val main = AppDriver.startMain()
        openClass(main, "7A")
        assertEquals("5", main.findViewById<TextView>(R.id.expectCountTextView).text.toString())
        assertEquals("0", main.findViewById<TextView>(R.id.absentCountTextView).text.toString())
        val min = picker(main, R.id.minIdPicker)
        val max = picker(main, R.id.maxIdPicker)
        val people = picker(main, R.id.peopleCountPicker)
        val groups = picker(main, R.id.groupCountPicker)
        // On opening, the range covers the whole class: min 1, max 5, and both the people and
        // group counts may go up to 5.
        assertEquals(listOf(1, 5, 5, 5), listOf(min.currentNumber, max.currentNumber, people.maxNumber, groups.maxNumber))

        // Two presses take min from 1 to 3; max's lower bound follows it to 3 and the people count
        // is capped at the ids left, 5 - 3 + 1 = 3.
        repeat(2) { min.findViewById<View>(R.id.addButton).performClick() }
        assertEquals(3, max.minNumber)
        assertEquals(3, people.maxNumber)
        // Max drops to 4, so min can rise no further than 4 and the people cap becomes 4 - 3 + 1 =
        // 2.
        max.findViewById<View>(R.id.minusButton).performClick()
        assertEquals(4, min.maxNumber)
        assertEquals(2, people.maxNumber)
        // Raising the people count by one changes the group picker's upper bound, which the assert
        // sets at 3.
        people.findViewById<View>(R.id.addButton).performClick()
        assertEquals(3, groups.maxNumber)

        // Each pair is clicked first box then second; the asserts pin the end state to the first
        // checked and the second not, whatever each started as.
        for ((a, b) in listOf(R.id.oddCheckbox to R.id.pluralCheckBox, R.id.maleCheckbox to R.id.femaleCheckBox)) {
            click(main, a)
            click(main, b)
            assertTrue(main.findViewById<CheckBox>(a).isChecked)
            assertFalse(main.findViewById<CheckBox>(b).isChecked)
        }
        // The two display radios exclude each other in both directions.
        for ((chosen, other) in listOf(R.id.showImageRadioButton to R.id.showNumRadioButton, R.id.showNumRadioButton to R.id.showImageRadioButton)) {
            click(main, chosen)
            assertTrue(main.findViewById<RadioButton>(chosen).isChecked)
            assertFalse(main.findViewById<RadioButton>(other).isChecked)
        }

        click(main, R.id.switchClassButton)
        openClass(main, "Empty")
        // A class with no students hides the picking content as INVISIBLE, not GONE, and shows the
        // hint to add students.
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.contentPanel).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.addStudentHintTextView).visibility)
    }

    @Test
    fun absentsAreToggledClearedAndDropOutOfThePickers() {
        // Indexes are seeded out of order, 3, 1, 4, 2, so the chip order asserted below shows the
        // absent panel sorting by id.
        seedClass("7B", 3 to 0, 1 to 1, 4 to 0, 2 to 1)
        val main = AppDriver.startMain()
        openClass(main, "7B")
        click(main, R.id.absentSettingButton)
        val chips = children<AbsentView>(main.findViewById<ViewGroup>(R.id.absentPanel))
        assertEquals(listOf(1, 2, 3, 4), chips.map { it.stuId })
        // Tapping toggles: chip 2 goes on, chip 3 goes on and then off again, leaving only id 2
        // absent.
        tap(chips[1])
        tap(chips[2])
        tap(chips[2])
        assertEquals(listOf(false, true, false, false), chips.map { it.isAbsent })
        click(main, R.id.noAbsentButton)
        assertEquals(listOf(false, false, false, false), chips.map { it.isAbsent })
        // Marks ids 1 and 4 absent, the two ends of the range.
        tap(chips[0])
        tap(chips[3])
        click(main, R.id.finishSetAbsentButton)

        assertNull(main.supportFragmentManager.findFragmentByTag(AbsentSettingFragment::class.java.name))
        assertEquals("2", main.findViewById<TextView>(R.id.absentCountTextView).text.toString())
        // With 1 and 4 absent, the pickers close in on the ids left, min 2 and max 3, and at most
        // 2 people can be picked.
        assertEquals(2, picker(main, R.id.minIdPicker).currentNumber)
        assertEquals(3, picker(main, R.id.maxIdPicker).currentNumber)
        assertEquals(2, picker(main, R.id.peopleCountPicker).maxNumber)
        click(main, R.id.absentSettingButton)
        // Reopening the panel shows the same two absents, so the marks outlive the fragment.
        assertEquals(listOf(true, false, false, true), children<AbsentView>(main.findViewById(R.id.absentPanel)).map { it.isAbsent })
    }

    private fun checkContactUs(root: View) {
        val panel = root.findViewById<View>(R.id.contactUsPanel)
        root.findViewById<View>(R.id.contactUsButton).performClick()
        assertEquals(View.VISIBLE, panel.visibility)
        // The logo is loaded off the main thread, so the check waits for its drawable instead of
        // asserting at once.
        AppDriver.waitUntil { panel.findViewById<ImageView>(R.id.logoImageView).drawable != null }
        assertNotNull(panel.findViewById<ImageView>(R.id.logoImageView).drawable)
        panel.findViewById<View>(R.id.closeContactButton).performClick()
        // Closing uses GONE, so the panel takes no space afterwards.
        assertEquals(View.GONE, panel.visibility)
    }

    @Test
    fun contactUsOpensAndClosesOnEveryScreen() {
        seedClass("7C", 1 to 0)
        val main = AppDriver.startMain()
        val fragments = main.supportFragmentManager
        checkContactUs(fragments.findFragmentByTag(SelectClassFragment::class.java.name)!!.requireView())
        tap(classViews(main)[0])
        click(main, R.id.editClassButton)
        checkContactUs(fragments.findFragmentByTag(EditClassItemFragment::class.java.name)!!.requireView())
        click(main, R.id.cancelEditButton)
        openClass(main, "7C")
        checkContactUs(main.window.decorView)
        for (button in listOf(R.id.absentSettingButton, R.id.leaderBoardButton)) {
            click(main, button)
            // The fragment just opened is the last in the manager's list, so its view is the one
            // searched.
            checkContactUs(fragments.fragments.last().requireView())
        }
        for (screen in listOf(EditCrewActivity::class.java, PickResultActivity::class.java, ControlScoreActivity::class.java)) {
            // Each of these activities is started directly with the ClassUrid extra, holding the
            // only class's urid, instead of through the main screen's buttons.
            val intent = android.content.Intent(main, screen).putExtra("ClassUrid", ClassManager.getAllClass(app)[0].urid)
            checkContactUs(Robolectric.buildActivity(screen, intent).setup().get().window.decorView)
        }
    }

    @Test
    fun peopleManagerFiltersAndGroups() {
        // Seven students with ids 1..7, gender 1 for odd ids and 0 for even ones.
        val students = (1..7).map { Student("u$it", it, "S$it", "c", "$it", it % 2) }.toTypedArray()
        PeopleManager.switchClass(students, true)
        // Marking 7 absent takes the range to 1..6 with 6 people.
        PeopleManager.resetAbsent(arrayOf(7))
        assertEquals(listOf(1, 6, 6), listOf(PeopleManager.minId, PeopleManager.maxId, PeopleManager.peopleCount))

        PeopleManager.setCondition(1, 6, 4, 3, 0, 3, 0)
        // Six students at 4 per group come out as groups of 4 and 2, each student once; fakeList
        // holds 14 lists of 4.
        val all = PeopleManager.selectGroups()!!
        assertEquals(listOf(4, 2), all.studentList.map { it.size })
        assertEquals((1..6).toList(), all.studentList.flatten().map { it.index }.sorted())
        assertEquals(14, all.fakeList.size)
        assertTrue(all.fakeList.all { it.size == 4 })

        // Only the range and the fifth and sixth arguments change in these calls; each expected
        // single group shows which of ids 1..6 are kept, e.g. range 2..6 with 1 and 3 keeps only 3
        // and 5.
        PeopleManager.setCondition(2, 6, 9, 1, 1, 3, 0)
        assertEquals(listOf(3, 5), PeopleManager.selectGroups()!!.studentList[0].map { it.index }.sorted())
        PeopleManager.setCondition(1, 6, 9, 1, 2, 0, 0)
        assertEquals(listOf(2, 4, 6), PeopleManager.selectGroups()!!.studentList[0].map { it.index }.sorted())
        PeopleManager.setCondition(1, 6, 9, 1, 0, 1, 0)
        assertEquals(listOf(1, 3, 5), PeopleManager.selectGroups()!!.studentList[0].map { it.index }.sorted())
        // A range of only id 1 under these arguments yields null rather than an empty grouping.
        PeopleManager.setCondition(1, 1, 9, 1, 2, 3, 0)
        assertNull(PeopleManager.selectGroups())

        // Switching to an empty class zeroes min, max and count instead of keeping the last
        // class's values.
        PeopleManager.switchClass(emptyArray(), true)
        assertEquals(listOf(0, 0, 0), listOf(PeopleManager.minId, PeopleManager.maxId, PeopleManager.peopleCount))
    }

    @Test
    fun selectNumberViewClampsAndStopsAtItsBounds() {
        val view = SelectNumberView(app, null)
        val changes = mutableListOf<Int>()
        view.setOnValueChangedListener(object : SelectNumberView.ValueChangedListener {
            override fun OnValueChanged(selectNumberView: SelectNumberView, newNumber: Int) {
                changes += newNumber
            }
        })
        view.minNumber = 2
        view.maxNumber = 4
        // Setting the fields alone does not clamp; update pulls 9 down to the max 4 and hides the
        // add button there.
        view.currentNumber = 9
        view.update()
        assertEquals(4, view.currentNumber)
        assertEquals(View.INVISIBLE, view.findViewById<View>(R.id.addButton).visibility)
        // The add press at the max and the third minus press at the min change nothing, so the
        // listener hears only 3 and 2.
        view.findViewById<View>(R.id.addButton).performClick()
        repeat(3) { view.findViewById<View>(R.id.minusButton).performClick() }
        assertEquals(listOf(3, 2), changes)
        assertEquals("2", view.findViewById<TextView>(R.id.numberTextView).text.toString())
        assertEquals(View.INVISIBLE, view.findViewById<View>(R.id.minusButton).visibility)
        view.maxNumber = 3
        // With the bounds crossed, max 3 below min 5, update settles on 5, so the min wins.
        view.minNumber = 5
        view.update()
        assertEquals(5, view.currentNumber)
    }

    @Test
    fun classDeleteCascadesAndStudentSaveAppliesAllLists() {
        // The kept class is seeded before startMain so it is in the database startMain reads; its
        // score below uses student urid "1", which matches none of its students.
        val kept = seedClass("Kept", 1 to 0)
        AppDriver.startMain()
        val gone = ClassManager.newClass("Gone", app)!!
        val a = Student("a", 1, "A", gone.urid, "1", 0)
        val b = Student("b", 2, "B", gone.urid, "2", 1)
        ClassManager.saveStudents(gone, arrayOf(a, b), arrayOf(a, b), emptyArray(), emptyArray(), app)
        ClassManager.saveScore(arrayOf(ScoreData("a", gone.urid, 3, 1L, true), ScoreData("1", kept.urid, 2, 1L, true)), app)

        val c = Student("c", 2, "C", gone.urid, "3", 1)
        a.name = "A2"
        // Whole crew a and c, with c added, a updated under its new name and b deleted; the stored
        // crew and the class's studentCount both follow all three lists.
        ClassManager.saveStudents(gone, arrayOf(a, c), arrayOf(c), arrayOf(a), arrayOf(b), app)
        assertEquals(listOf("A2", "C"), ClassManager.getStudents(gone, app).map { it.name }.sorted())
        assertEquals(2, ClassManager.getClass(gone.urid, app)!!.studentCount)

        assertTrue(ClassManager.deleteClass(gone, app))
        // Clearing the flag makes the reads below go back to the database.
        AppDriver.freshApp()
        assertEquals(listOf("Kept"), ClassManager.getAllClass(app).map { it.name })
        // Deleting the class also removes its students and scores, while the other class keeps its
        // single score.
        assertEquals(0, ClassManager.getStudents(gone.urid, app).size)
        assertEquals(0, ClassManager.getScore(gone.urid, app).size)
        assertEquals(1, ClassManager.getScore(kept.urid, app).size)
    }
}

/*
 * Main picking screen. It checks permissions, inflates a portrait or landscape layout, then shows
 * a class chooser fragment. Choosing a class loads its students into PeopleManager and
 * ScoreManager, and on the first choice wires the filter checkboxes and the linked number pickers.
 * The start button stores the chosen conditions in PeopleManager and opens PickResultActivity.
 * Chooser, absent and leaderboard panels are fragments that replace one another in a single
 * container, with lastFragment holding the shown one's tag. Each finish listener updates state and
 * then calls closeFragment, and initClass must run before init or resetPickers because the pickers
 * read PeopleManager's minId, maxId and peopleCount.
 */
package com.obnerio.pick

import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import com.obnerio.pick.model.Class
import com.obnerio.pick.utilities.ChooseHelper
import com.obnerio.pick.utilities.ClassManager
import com.obnerio.pick.utilities.FullscreenActivity
import com.obnerio.pick.utilities.PeopleManager
import com.obnerio.pick.utilities.PermissionManager
import com.obnerio.pick.utilities.ScoreManager
import com.obnerio.pick.utilities.SettingManager
import com.obnerio.pick.view.SelectNumberView

class MainActivity : FullscreenActivity() {

    /**
     * Runs when the activity object is constructed, before onCreate, so POI's relocated StAX
     * factory lookups resolve to the Aalto implementations for any POI work that follows.
     */
    init {
        System.setProperty(
            "org.apache.poi.javax.xml.stream.XMLInputFactory",
            "com.fasterxml.aalto.stax.InputFactoryImpl"
        );
        System.setProperty(
            "org.apache.poi.javax.xml.stream.XMLOutputFactory",
            "com.fasterxml.aalto.stax.OutputFactoryImpl"
        );
        System.setProperty(
            "org.apache.poi.javax.xml.stream.XMLEventFactory",
            "com.fasterxml.aalto.stax.EventFactoryImpl"
        );
    }

    // region Members
    private var editCrewButton: Button? = null
    private var absentSettingButton: Button? = null
    private var leaderboardButton: Button? = null
    private var switchClassButton: Button? = null
    private var classNameTextView: TextView? = null
    private var expectCountTextView: TextView? = null
    private var absentCountTextView: TextView? = null
    private var mainContentPanel: LinearLayout? = null
    private var addStudentHintTextView: TextView? = null

    private var oddCheckBox: CheckBox? = null
    private var pluralCheckBox: CheckBox? = null
    private var maleCheckBox: CheckBox? = null
    private var femaleCheckBox: CheckBox? = null
    private var showNumRadioButton: RadioButton? = null
    private var showImageRadioButton: RadioButton? = null

    private var minIdPicker: SelectNumberView? = null
    private var maxIdPicker: SelectNumberView? = null
    private var peopleCountPicker: SelectNumberView? = null
    private var groupCountPicker: SelectNumberView? = null
    private var startSelectButton: Button? = null

    /**
     * Tag of the overlay fragment on screen, or null. While it is non-empty the fragment container
     * swallows touches, and closeFragment uses it to find the fragment to remove.
     */
    private var lastFragment: String? = null
    private var currentClass: Class? = null
    /**
     * Set just before EditCrewActivity is launched and cleared in onResume, so picker ranges are
     * refreshed once on return.
     */
    private var isEditingCrew: Boolean = false
    /**
     * Makes init run only on the first class choice, so view listeners are bound once. Later
     * choices only reset the pickers.
     */
    private var isInitialized: Boolean = false
    // endregion

    // region dealResult and fragment
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A non-empty chooser result goes to the leaderboard fragment, which is looked up by the
        // tag it was added with, its class name.
        ChooseHelper.parseResult(this, requestCode, resultCode, data)?.let {
            if (it.isNotEmpty()) {
                val fragment =
                    getFragment(LeaderboardFragment::class.java.name) as LeaderboardFragment
                fragment.selectFolder(it)
            }
        }
    }

    private fun getFragment(tag: String?): Fragment? {
        return supportFragmentManager.findFragmentByTag(tag)
    }
    // endregion

    override fun onCreate(savedInstanceState: Bundle?) {
        // The fragments here take their class and listeners in their constructors, so none is
        // restored: a re-created screen starts again at the class chooser.
        super.onCreate(null)
        // The layout is inflated only inside startInit, after permissions pass, so a re-created
        // screen begins with no content until that check succeeds.
        startInit()
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs on return from PickResultActivity and EditCrewActivity. With the same
        // class, initClass rereads students but does not reset the absent list.
        if (currentClass != null) {
            initClass(currentClass!!)
            // After crew editing, the picker ranges are refreshed. Current picker values are kept,
            // unless the class had nobody before, which hides the content panel.
            if (isEditingCrew) {
                resetPickers(mainContentPanel?.visibility != View.VISIBLE)
                isEditingCrew = false
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Retries the whole setup after the permission dialog. If permissions are still missing,
        // startInit returns again and no layout is set.
        startInit()
    }

    private fun startInit() {
        // Returning here leaves the activity without content. onRequestPermissionsResult will call
        // back into this method.
        if (!PermissionManager.checkPermissions(this)) {
            return
        }

        // check whether screen shows landScape or portrait
        if (SettingManager.isPortrait) {
            setContentView(R.layout.activity_main_vertical)
        } else {
            setContentView(R.layout.activity_main)
        }

        classNameTextView = findViewById(R.id.classNameTextView)
        expectCountTextView = findViewById(R.id.expectCountTextView)
        absentCountTextView = findViewById(R.id.absentCountTextView)
        addStudentHintTextView = findViewById(R.id.addStudentHintTextView)
        mainContentPanel = findViewById(R.id.contentPanel)

        val fragmentContainerView = findViewById<FragmentContainerView>(R.id.fragmentContainerView)

        // The container lookup is null-checked because findViewById returns null when the inflated
        // layout lacks that id.
        if (fragmentContainerView != null) {
            // consume touches while a fragment is shown
            fragmentContainerView.setOnTouchListener { v: View, event: MotionEvent ->
                !lastFragment.isNullOrEmpty()
            }
        }

        // The rest of the UI is wired only after a class is picked, via SelectClassFinishListener.
        startSelectClass()
    }

    private fun initClass(classItem: Class) {
        // refresh the absent list only when switching to a different class
        var needUpdatePicker = true
        if (currentClass != null) {
            if (currentClass!!.urid == classItem.urid) {
                needUpdatePicker = false
            }
        }

        currentClass = classItem

        // The student list is fetched fresh on every call, so edits made in EditCrewActivity show
        // up on resume.
        val students = ClassManager.getStudents(currentClass!!, this)
        PeopleManager.switchClass(students, needUpdatePicker)
        // Scores are switched using the class urid together with the same student list.
        ScoreManager.switchClass(students, currentClass!!.urid, this)

        classNameTextView?.text = classItem.name

        // Expected and absent counts are read after switchClass, so they reflect the class just
        // loaded.
        expectCountTextView?.text = PeopleManager.studentList.size.toString()
        absentCountTextView?.text = PeopleManager.absentList.size.toString()
    }

    private fun init() {
        oddCheckBox = findViewById(R.id.oddCheckbox)
        // The odd/plural and male/female pairs keep at least one box checked. Starting with both
        // checked, unchecking odd changes nothing else; then unchecking plural re-checks odd,
        // leaving odd only.
        oddCheckBox?.setOnCheckedChangeListener { buttonView, isChecked ->
            if (!isChecked) {
                if (pluralCheckBox != null && !pluralCheckBox!!.isChecked) {
                    pluralCheckBox?.isChecked = true
                }
            }
        }
        // The odd listener above reads pluralCheckBox only when it fires, so assigning the field
        // afterwards is enough.
        pluralCheckBox = findViewById(R.id.pluralCheckBox)
        pluralCheckBox?.setOnCheckedChangeListener { buttonView, isChecked ->
            if (!isChecked) {
                if (oddCheckBox != null && !oddCheckBox!!.isChecked) {
                    oddCheckBox?.isChecked = true
                }
            }
        }

        maleCheckBox = findViewById(R.id.maleCheckbox)
        maleCheckBox?.setOnCheckedChangeListener { buttonView, isChecked ->
            if (!isChecked) {
                if (femaleCheckBox != null && !femaleCheckBox!!.isChecked) {
                    femaleCheckBox?.isChecked = true
                }
            }
        }
        femaleCheckBox = findViewById(R.id.femaleCheckBox)
        femaleCheckBox?.setOnCheckedChangeListener { buttonView, isChecked ->
            if (!isChecked) {
                if (maleCheckBox != null && !maleCheckBox!!.isChecked) {
                    maleCheckBox?.isChecked = true
                }
            }
        }

        showNumRadioButton = findViewById(R.id.showNumRadioButton)
        // These radio buttons sit outside a shared group, so each listener unchecks the other when
        // checked and re-checks it when unchecked, and one mode stays selected.
        showNumRadioButton?.setOnCheckedChangeListener { buttonView, isChecked ->
            if (!isChecked) {
                if (showImageRadioButton != null && !showImageRadioButton!!.isChecked) {
                    showImageRadioButton?.isChecked = true
                }
            } else showImageRadioButton?.isChecked = false
        }

        showImageRadioButton = findViewById(R.id.showImageRadioButton)
        showImageRadioButton?.setOnCheckedChangeListener { buttonView, isChecked ->
            if (!isChecked) {
                if (showNumRadioButton != null && !showNumRadioButton!!.isChecked) {
                    showNumRadioButton?.isChecked = true
                }
            } else showNumRadioButton?.isChecked = false
        }

        // Each picker's listener adjusts the others. Min bounds max from below, max bounds min
        // from above, both bound the people count, and the people count bounds the group count.
        minIdPicker = findViewById(R.id.minIdPicker)
        minIdPicker?.setOnValueChangedListener(NumberValueChangedListener("Min"))
        maxIdPicker = findViewById(R.id.maxIdPicker)
        maxIdPicker?.setOnValueChangedListener(NumberValueChangedListener("Max"))
        peopleCountPicker = findViewById(R.id.peopleCountPicker)
        peopleCountPicker?.setOnValueChangedListener(NumberValueChangedListener("People"))

        groupCountPicker = findViewById(R.id.groupCountPicker)

        startSelectButton = findViewById(R.id.startSelectButton)
        // The `!!` calls assume all four pickers exist in the inflated layout. The picker values
        // and the three condition codes are stored in PeopleManager before the result screen
        // starts.
        startSelectButton?.setOnClickListener {
            PeopleManager.setCondition(minIdPicker!!.currentNumber,
                maxIdPicker!!.currentNumber,
                peopleCountPicker!!.currentNumber,
                groupCountPicker!!.currentNumber,
                getOddConditionType(),
                getGenderType(),
                getShowMode())

            val intent = Intent(this, PickResultActivity::class.java)
            startActivity(intent)
        }

        // Sets the ranges and starting values from the class that initClass has just loaded.
        resetPickers(true)

        editCrewButton = findViewById(R.id.editCrewButton)
        editCrewButton?.setOnClickListener {
            // onResume picks this flag up after the crew editor closes.
            isEditingCrew = true

            val intent = Intent(this, EditCrewActivity::class.java)
            // The editor gets the class through its urid under the "ClassUrid" extra.
            intent.putExtra("ClassUrid", currentClass!!.urid)
            startActivity(intent)
        }

        absentSettingButton = findViewById(R.id.absentSettingButton)
        absentSettingButton?.setOnClickListener {
            // lastFragment is set before commit, so the container starts blocking touches as soon
            // as the panel is shown.
            val transaction = supportFragmentManager.beginTransaction()
            val fragment = AbsentSettingFragment()
            fragment.setOnFinishListener(AbsentFinishListener())
            lastFragment = AbsentSettingFragment::class.java.name
            transaction.setReorderingAllowed(true)
            transaction.replace(R.id.fragmentContainerView, fragment, lastFragment)
            transaction.commit()
        }

        leaderboardButton = findViewById(R.id.leaderBoardButton)
        leaderboardButton?.setOnClickListener {
            val transaction = supportFragmentManager.beginTransaction()
            // The leaderboard takes the current class name in its constructor. onActivityResult
            // later finds it by this class-name tag.
            val fragment = LeaderboardFragment(currentClass!!.name)
            fragment.setOnFinishListener(LeaderboardFinishListener())
            lastFragment = fragment.javaClass.name
            transaction.setReorderingAllowed(true)
            transaction.replace(R.id.fragmentContainerView, fragment, lastFragment)
            transaction.commit()
        }

        switchClassButton = findViewById(R.id.switchClassButton)
        switchClassButton?.setOnClickListener {
            // Reopens the chooser. Because isInitialized is already true, the finish listener will
            // only reset the pickers.
            startSelectClass()
        }

        initContactUsPanel()
    }

    /**
     * The contact panel is only shown or hidden. Both buttons no-op when the panel is absent from
     * the layout.
     */
    private fun initContactUsPanel(){
        val contactUsPanel = findViewById<FrameLayout>(R.id.contactUsPanel)
        val closeContactButton = findViewById<ImageButton>(R.id.closeContactButton)
        closeContactButton?.setOnClickListener {
            if (contactUsPanel != null) {
                contactUsPanel.visibility = View.GONE
            }
        }
        val contactUsButton = findViewById<Button>(R.id.contactUsButton)
        contactUsButton?.setOnClickListener {
            if (contactUsPanel != null) {
                contactUsPanel.visibility = View.VISIBLE
            }
        }
    }

    private inner class SelectClassFinishListener() : SelectClassFragment.FinishListener {

        override fun OnFinished(classItem: Class) {
            // This is worked out before initClass, because initClass overwrites currentClass.
            // Re-picking the class already shown gives false, which keeps the current picker
            // values.
            var needUpdatePicker = true
            if (currentClass != null) {
                if (currentClass!!.urid == classItem.urid) {
                    needUpdatePicker = false
                }
            }

            initClass(classItem)

            // The first choice binds all views and calls resetPickers(true) inside init. Later
            // choices reset picker values only for a different class.
            if (!isInitialized) {
                init()
                isInitialized = true
            } else {
                resetPickers(needUpdatePicker)
            }
            closeFragment()
        }
    }

    private inner class AbsentFinishListener() : AbsentSettingFragment.FinishListener {
        override fun onFinished(absentIds: Array<Int>) {
            // resetPickers(false) refreshes the ranges while keeping the selected picker values.
            PeopleManager.resetAbsent(absentIds)
            resetPickers(false)

            absentCountTextView?.text = PeopleManager.absentList.size.toString()

            closeFragment()
        }
    }

    private inner class LeaderboardFinishListener() : LeaderboardFragment.FinishListener {
        override fun onFinished() {
            closeFragment()
        }
    }

    /**
     * Show mode code: 1 for image, 0 for number.
     */
    private fun getShowMode(): Int {
        if (showImageRadioButton != null && showImageRadioButton!!.isChecked) {
            return 1
        } else {
            return 0
        }
    }

    /**
     * Gender code: both boxes give 3, male only gives 0, anything else gives 1. With the paired
     * listeners, that is female only.
     */
    private fun getGenderType(): Int {
        if (maleCheckBox != null && maleCheckBox!!.isChecked && femaleCheckBox != null && femaleCheckBox!!.isChecked) {
            return 3
        }
        if (maleCheckBox != null && maleCheckBox!!.isChecked) {
            return 0
        }
        return 1
    }

    /**
     * Odd condition code: both boxes give 0, odd only gives 1, anything else gives 2. With the
     * paired listeners, that is plural only.
     */
    private fun getOddConditionType(): Int {
        if (oddCheckBox != null && oddCheckBox!!.isChecked && pluralCheckBox != null && pluralCheckBox!!.isChecked) {
            return 0
        }
        if (oddCheckBox != null && oddCheckBox!!.isChecked) {
            return 1
        }
        return 2
    }

    private inner class NumberValueChangedListener(private val tag: String) :
        SelectNumberView.ValueChangedListener {
        override fun OnValueChanged(selectNumberView: SelectNumberView, newNumber: Int) {
            when (tag) {
                "Min" -> {
                    // The people cap is the size of the ID range. With min 3 and current max 10,
                    // it becomes 10 - 3 + 1 = 8.
                    maxIdPicker?.minNumber = newNumber
                    maxIdPicker?.update()

                    peopleCountPicker?.maxNumber = maxIdPicker!!.currentNumber - newNumber + 1
                    peopleCountPicker?.update()
                }

                "Max" -> {
                    minIdPicker?.maxNumber = newNumber
                    minIdPicker?.update()

                    peopleCountPicker?.maxNumber = newNumber - minIdPicker!!.currentNumber + 1
                    peopleCountPicker?.update()
                }

                "People" -> {
                    // The group cap uses the class's total peopleCount, not the ID range. With 25
                    // people and 4 per group, ceil(6.25) gives 7.
                    groupCountPicker?.maxNumber = Math.ceil(PeopleManager.peopleCount!!.toDouble() / newNumber).toInt()
                    groupCountPicker?.update()
                }
            }
        }
    }

    private fun resetPickers(needResetCurrent: Boolean) {
        // With no students, the pickers and start button are hidden and the add-student hint is
        // shown instead.
        if (PeopleManager.peopleCount!! <= 0) {
            startSelectButton?.visibility = View.INVISIBLE
            mainContentPanel?.visibility = View.INVISIBLE
            addStudentHintTextView?.visibility = View.VISIBLE
        } else {
            startSelectButton?.visibility = View.VISIBLE
            mainContentPanel?.visibility = View.VISIBLE
            addStudentHintTextView?.visibility = View.GONE
        }

        // Both ID pickers span the class's full ID range. Current values are overwritten only when
        // needResetCurrent is true, otherwise update() is left to fit them to the new bounds.
        minIdPicker?.minNumber = PeopleManager.minId!!
        minIdPicker?.maxNumber = PeopleManager.maxId!!
        if (needResetCurrent) {
            minIdPicker?.currentNumber = PeopleManager.minId!!
        }
        minIdPicker?.update()
        maxIdPicker?.minNumber = PeopleManager.minId!!
        maxIdPicker?.maxNumber = PeopleManager.maxId!!
        if (needResetCurrent) {
            maxIdPicker?.currentNumber = PeopleManager.maxId!!
        }
        maxIdPicker?.update()
        // People and group counts both range from 1 to peopleCount. The ID listeners narrow these
        // later.
        peopleCountPicker?.minNumber = 1
        peopleCountPicker?.maxNumber = PeopleManager.peopleCount!!
        if (needResetCurrent) {
            peopleCountPicker?.currentNumber = 1
        }
        peopleCountPicker?.update()
        groupCountPicker?.minNumber = 1
        groupCountPicker?.maxNumber = PeopleManager.peopleCount!!
        if (needResetCurrent) {
            groupCountPicker?.currentNumber = 1
        }
        groupCountPicker?.update()
    }

    /**
     * replace swaps out whatever overlay is currently in the container, and the new fragment's
     * class name becomes its tag.
     */
    private fun startSelectClass() {
        val transaction = supportFragmentManager.beginTransaction()
        val fragment = SelectClassFragment(SelectClassFinishListener())
        lastFragment = fragment.javaClass.name
        transaction.setReorderingAllowed(true)
        transaction.replace(R.id.fragmentContainerView, fragment, lastFragment)
        transaction.commit()
    }

    private fun closeFragment() {
        // The fragment is removed by its tag, and lastFragment is cleared so touches reach the
        // screen again. commitNow finishes the removal before the back stack pop below.
        lastFragment?.let {
            getFragment(it)?.let {
                val transaction = supportFragmentManager.beginTransaction()
                transaction.remove(it)
                lastFragment = null
                transaction.commitNow()
            }
        }

        supportFragmentManager.popBackStackImmediate()
    }
}

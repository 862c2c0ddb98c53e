/*
 * Applies one score value to a chosen group of students in the class named by
 * ScoreManager.currentClassUrid. onCreate picks a portrait or landscape layout and runs init,
 * which wires the buttons and resolves the class through ClassManager. If the class is missing,
 * init shows a failure toast and closes the screen. Otherwise the class's students are loaded,
 * sorted by index and shown as StudentViews. Saving builds a ScoreData for each checked view and
 * persists them. Only after that succeeds are they added to ScoreManager and the screen is closed.
 */
package com.obnerio.pick

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.Toast

import com.google.android.flexbox.FlexboxLayout
import com.obnerio.pick.model.ScoreData
import com.obnerio.pick.model.Student
import com.obnerio.pick.utilities.ClassManager
import com.obnerio.pick.utilities.FullscreenActivity
import com.obnerio.pick.utilities.ScoreManager
import com.obnerio.pick.utilities.SettingManager
import com.obnerio.pick.view.StudentView

class ControlScoreActivity : FullscreenActivity() {

    private var studentPanel:FlexboxLayout? = null

    private var currentClass: com.obnerio.pick.model.Class? = null
    /**
     * Replaced by resetStudents and emptied by release, so it tracks the views currently in
     * studentPanel.
     */
    private var currentStudentList: MutableList<Student> = mutableListOf()

    private var scoreEditText: EditText? = null
    private var addRadioButton:RadioButton? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if(SettingManager.isPortrait){
            setContentView(R.layout.activity_control_score_vertical)
        } else {
            setContentView(R.layout.activity_control_score)
        }

        init()
    }

    private fun init(){
        studentPanel = findViewById(R.id.studentPanel)
        // Select-all and restore force every StudentView's check state to true or false, and they
        // skip other child views.
        findViewById<Button>(R.id.selectAllButton)?.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                studentPanel?.apply {
                    for (index in 0 until childCount) {
                        val aView = getChildAt(index)
                        if (aView is StudentView) {
                            aView.changeCheck(true)
                        }
                    }
                }
            }
        })

        findViewById<Button>(R.id.restoreButton)?.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                studentPanel?.apply {
                    for (index in 0 until childCount) {
                        val aView = getChildAt(index)
                        if (aView is StudentView) {
                            aView.changeCheck(false)
                        }
                    }
                }
            }
        })

        findViewById<Button>(R.id.saveButton)?.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                saveAndExit()
            }
        })
        findViewById<Button>(R.id.cancelButton)?.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                release()
                finish()
            }
        })

        // On a missing class id or class, the activity finishes before the score field and student
        // views are set up.
        var classUrid = ScoreManager.currentClassUrid
        if(classUrid == null){
            Toast.makeText(this,R.string.fail_control_score, Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        currentClass = ClassManager.getClass(classUrid, this)
        if(currentClass == null){
            Toast.makeText(this,R.string.fail_control_score, Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        scoreEditText = findViewById<EditText>(R.id.scoreEditText)
        addRadioButton = findViewById(R.id.addRadioButton)

        initContactUsPanel()

        // Runs only after currentClass has passed the null check above, which is what makes the !!
        // in resetStudents hold.
        resetStudents()
    }

    private fun initContactUsPanel(){

        val contactUsPanel = findViewById<FrameLayout>(R.id.contactUsPanel)

        findViewById<ImageButton>(R.id.closeContactButton)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                contactUsPanel?.visibility = View.GONE
            }
        })
        findViewById<Button>(R.id.contactUsButton)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                contactUsPanel?.visibility = View.VISIBLE
            }
        })
    }

    private fun saveAndExit(){
        // The score field must hold an integer string. Blank or other text is refused with the
        // save failure message, and the screen stays open.
        val score = scoreEditText!!.editableText.toString().toIntOrNull()
        if (score == null) {
            Toast.makeText(this,R.string.fail_save_score, Toast.LENGTH_SHORT).show()
            return
        }
        val isAdd = addRadioButton?.isChecked ?: false
        // One timestamp is shared by every record from this save, e.g. three checked students give
        // three ScoreData entries with equal time.
        val time = System.currentTimeMillis()
        val scoreList = mutableListOf<ScoreData>()
        studentPanel?.apply {
            for(index in 0 until childCount){
                val theView = getChildAt(index)
                if(theView is StudentView && theView.isChecked){
                    val theStudent = theView.student!!
                    scoreList.add(ScoreData(theStudent.urid, theStudent.classUrid,score, time,isAdd))
                }
            }
        }
        // With nothing checked, no save is attempted and the screen just closes. If the save
        // fails, the toast shows and the selection stays on screen.
        if(scoreList.any()){
            if(!ClassManager.saveScore(scoreList.toTypedArray(),this)){
                Toast.makeText(this,R.string.fail_save_score, Toast.LENGTH_SHORT).show()
                return
            } else {
                ScoreManager.addScores(scoreList.toTypedArray())
            }
        }
        release()
        finish()
    }

    /**
     * Disposes each StudentView before removing it and then clears the list, and runs before a
     * reload and before each exit.
     */
    private fun release(){
        studentPanel?.apply {
            for (index in 0 until childCount) {
                val aView = getChildAt(index)
                if (aView is StudentView) {
                    aView.dispose()
                }
            }
            this.removeAllViews()
        }
        currentStudentList.clear()
    }

    private fun resetStudents(){
        release()
        currentStudentList = ClassManager.getStudents(currentClass!!, this).toMutableList()
        resetStudentViews()
    }

    private fun resetStudentViews(){
        studentPanel?.removeAllViews()
        // Sorting by index fixes the panel order, e.g. indexes 3, 1, 2 are shown as 1, 2, 3.
        currentStudentList.sortBy { it.index }
        for(curStu in currentStudentList){
            studentPanel?.addView(makeStudentView(curStu))
        }
    }

    private fun makeStudentView(student: Student):StudentView{
        return StudentView(this, student,true)
    }
}

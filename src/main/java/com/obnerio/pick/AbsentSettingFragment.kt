/*
 * Lets the user mark which students are absent and hands the chosen ids to a registered
 * FinishListener. onCreateView inflates a portrait or landscape layout based on
 * SettingManager.isPortrait. onViewCreated fills the flexbox panel with one AbsentView per student
 * from PeopleManager.studentList, pre-marked when the student's index is in
 * PeopleManager.absentList. The clear button unchecks every marked view, and the finish button
 * passes the stuId of each marked view to the listener.
 */
package com.obnerio.pick

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton

import androidx.fragment.app.Fragment

import com.google.android.flexbox.FlexboxLayout
import com.obnerio.pick.utilities.PeopleManager
import com.obnerio.pick.utilities.SettingManager
import com.obnerio.pick.view.AbsentView

class AbsentSettingFragment : Fragment() {

    private var noAbsentButton: Button? = null
    private var finishSetAbsentButton: Button? = null

    private var absentPanel: FlexboxLayout? = null

    private var finishListener: FinishListener? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return if (SettingManager.isPortrait) {
            inflater.inflate(R.layout.fragment_absent_setting_vertical, container, false)
        } else {
            inflater.inflate(R.layout.fragment_absent_setting, container, false)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        noAbsentButton = view.findViewById(R.id.noAbsentButton)
        // The handler reads absentPanel at click time, not when it is attached, so it sees the
        // panel assigned further down in this method.
        noAbsentButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                absentPanel?.apply {
                    for (i in 0 until childCount) {
                        val aView = getChildAt(i)
                        if (aView is AbsentView) {
                            if (aView.isAbsent) {
                                aView.uncheck()
                            }
                        }
                    }
                }
            }
        })

        finishSetAbsentButton = view.findViewById(R.id.finishSetAbsentButton)
        finishSetAbsentButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // An empty panel or a panel with no marked views gives an empty array, which is
                // still delivered to the listener.
                val absentStudentIdList = mutableListOf<Int>()
                absentPanel?.apply {
                    for (index in 0 until childCount) {
                        val aView = getChildAt(index)
                        if (aView is AbsentView && aView.isAbsent) {
                            absentStudentIdList.add(aView.stuId)
                        }
                    }
                }
                // While no listener has been set through setOnFinishListener, the collected list
                // is built and then dropped.
                finishListener?.onFinished(absentStudentIdList.toTypedArray())
            }
        })

        absentPanel = view.findViewById(R.id.absentPanel)

        // This sort only changes the panel order if studentList gives the same list on each
        // call, because the loop below fetches it again.
        PeopleManager.studentList.apply {
            if(size > 1){
                sortBy { it.index }
            }
        }
        for (student in PeopleManager.studentList) {
            absentPanel?.let {
                // Each view gets student.index and starts marked only if absentList already holds
                // that index.
                val absentView = AbsentView(
                    requireContext(), student.index, PeopleManager.absentList.contains(student.index)
                )
                it.addView(absentView)
            }
        }

        initContactUsPanel(view)
    }

    private fun initContactUsPanel(view: View){

        val contactUsPanel = view.findViewById<FrameLayout>(R.id.contactUsPanel)

        // These buttons only toggle the contact panel's visibility, and if the layout has no such
        // panel, both clicks do nothing.
        view.findViewById<ImageButton>(R.id.closeContactButton)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                contactUsPanel?.visibility = View.GONE
            }
        })
        view.findViewById<Button>(R.id.contactUsButton)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                contactUsPanel?.visibility = View.VISIBLE
            }
        })
    }

    internal fun setOnFinishListener(listener: FinishListener) {
        finishListener = listener
    }

    /**
     * Called once per finish-button press with the stuId values of the marked views, in panel
     * order.
     */
    internal interface FinishListener {
        fun onFinished(absentIds: Array<Int>)
    }
}

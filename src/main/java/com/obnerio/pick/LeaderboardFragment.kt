/*
 * Ranks a class's students by score total, either over all time or within a chosen begin–end
 * window, and lets rows be edited, reranked and exported. Scores flow from ScoreManager.scoreList
 * through getLeaderboardScore into lastScoreList, which is kept in the same order as the
 * StudentLeaderBoardView children of studentRankPanel. rerank depends on that index match between
 * list and panel. If ScoreManager is not ready, initRankList registers a one-shot listener, and
 * the list is rebuilt on the main looper once scores arrive. Rows report saves and checks back
 * through the shared RerankListener and CheckedListener.
 */
package com.obnerio.pick

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.get
import androidx.fragment.app.Fragment
import com.jzxiang.pickerview.TimePickerDialog
import com.jzxiang.pickerview.data.Type
import com.jzxiang.pickerview.listener.OnDateSetListener
import com.obnerio.pick.model.LeaderboardScore
import com.obnerio.pick.model.ScaleAnimationTouchListener
import com.obnerio.pick.utilities.ChooseHelper
import com.obnerio.pick.utilities.ExcelHelper
import com.obnerio.pick.utilities.ScoreManager
import com.obnerio.pick.utilities.SettingManager
import com.obnerio.pick.view.ProgressView
import com.obnerio.pick.view.StudentLeaderBoardView
import java.text.SimpleDateFormat

/**
 * className is not used to pick scores here; it is only passed to the Excel export.
 */
class LeaderboardFragment(private val className: String) : Fragment() {
    private var finishListener: FinishListener? = null

    /**
     * One instance of each listener is shared by every row the panel creates.
     */
    private val rerankListener = RerankListener()
    private val checkedListener = CheckedListener()

    private var studentRankPanel: LinearLayout? = null
    private var progressView: ProgressView? = null
    private var editScoreSwitch: Switch? = null
    private var selectTimePanel: LinearLayout? = null
    private var fromTextView: TextView? = null
    private var toTextView: TextView? = null
    private var searchButton: ImageButton? = null

    /**
     * Mirrors the panel's children index for index, and is filled only at the end of a completed
     * initRankList. While the board waits for ScoreManager it stays empty.
     */
    private val lastScoreList = ArrayList<LeaderboardScore>()

    /**
     * The switch starts in all-time mode. The two timestamps hold the custom window, which
     * resetDateTime seeds on view creation.
     */
    private var isAllTime = true
    private var lastBeginTimestamp = 0L
    private var lastEndTimestamp = 0L

    interface FinishListener {
        fun onFinished()
    }

    interface SelectFolderListener {
        fun onRequested()
    }

    /**
     * The portrait layout is used only when height strictly exceeds width. A square resolution
     * gets the landscape layout.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return if (SettingManager.resolutionHeight > SettingManager.resolutionWidth) {
            inflater.inflate(R.layout.fragment_leaderboard_vertical, container, false)
        } else {
            inflater.inflate(R.layout.fragment_leaderboard, container, false)
        }
    }

    // Exports the current leaderboard as an Excel file into the given folder
    internal fun selectFolder(folderPath: String) {
        // Both time strings are passed even in all-time mode. If a build is still pending, the
        // export receives an empty score array.
        val result = ExcelHelper.exportExcel(folderPath, className, isAllTime, getDateTimeString(lastBeginTimestamp), getDateTimeString(lastEndTimestamp), lastScoreList.toTypedArray(), requireContext())
        Toast.makeText(requireContext(), if (result) R.string.export_success else R.string.fail_export_excel, Toast.LENGTH_SHORT).show()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        studentRankPanel = view.findViewById(R.id.studentRankPanel)
        progressView = view.findViewById(R.id.progressbarPanel)
        val controlScoreButton = view.findViewById<Button>(R.id.controlScoreButton)
        controlScoreButton?.setOnClickListener {
            val intent = Intent(requireContext(), ControlScoreActivity::class.java)
            startActivity(intent)
        }
        val exportExcelButton = view.findViewById<Button>(R.id.exportExcelButton)
        exportExcelButton?.setOnClickListener {
            ChooseHelper.selectDirectory(requireActivity())
        }
        val returnHomeButton = view.findViewById<Button>(R.id.returnHomeButton)
        returnHomeButton?.setOnClickListener {
            // Rows are disposed before the finish callback, so nothing outlives the board once the
            // host reacts.
            release()
            finishListener?.onFinished()
        }

        selectTimePanel = view.findViewById(R.id.selectTimePanel)
        val allTimeSwitch = view.findViewById<Switch>(R.id.allTimeSwitch)
        // The list is rebuilt at once with the new flag.
        allTimeSwitch?.setOnCheckedChangeListener { _, isChecked ->
            isAllTime = isChecked
            initRankList()
            if (isChecked) {
                selectTimePanel?.visibility = View.GONE
            } else {
                selectTimePanel?.visibility = View.VISIBLE
            }
        }
        // apply returns the view, so the click handler and the field are set in one step. The
        // field stays null if the layout lacks the id.
        fromTextView = view.findViewById<TextView>(R.id.fromTextView)?.apply {
            setOnClickListener {
                showTimePickerDialog(true)
            }
        }
        toTextView = view.findViewById<TextView>(R.id.toTextView)?.apply {
            setOnClickListener {
                showTimePickerDialog(false)
            }
        }
        searchButton = view.findViewById<ImageButton>(R.id.startSearchButton)?.apply {
            setOnTouchListener(ScaleAnimationTouchListener())
        }
        searchButton?.setOnClickListener {
            initRankList()
        }

        editScoreSwitch = view.findViewById(R.id.editScoreSwitch)
        // Flipping the switch relocks or unlocks every row already on the panel. Rows built later
        // read the switch themselves in initRankList.
        editScoreSwitch?.setOnCheckedChangeListener { _, isChecked ->
            studentRankPanel?.apply {
                for (i in 0 until childCount) {
                    val child = getChildAt(i)
                    if (child is StudentLeaderBoardView) {
                        child.changeLock(!isChecked)
                    }
                }
            }
        }

        initContactUsPanel(view)

        // Must run after the text views are found so their labels get set, and before initRankList
        // so the window has values.
        resetDateTime()
        initRankList()
    }

    private fun initContactUsPanel(view: View) {
        val contactUsPanel = view.findViewById<FrameLayout>(R.id.contactUsPanel)
        val closeContact = view.findViewById<ImageButton>(R.id.closeContactButton)
        closeContact?.setOnClickListener {
            contactUsPanel?.visibility = View.GONE
        }
        val openContact = view.findViewById<Button>(R.id.contactUsButton)
        openContact?.setOnClickListener {
            contactUsPanel?.visibility = View.VISIBLE
        }
    }

    /**
     * The pickers keep the window ordered. The begin time may range from 0 up to the current end.
     * The end time may range from the current begin up to one day past now. Each picker opens at
     * the timestamp it edits.
     */
    private fun showTimePickerDialog(begin: Boolean) {
        TimePickerDialog.Builder()
                .setCallBack(this.DatePickedListener(begin))
                .setCancelStringId(getString(R.string.cancelSelectTime))
                .setSureStringId(getString(R.string.finishSelectTime))
                .setTitleStringId(getString(if (begin) R.string.selectBeginTime else R.string.selectEndTime))
                .setYearText(getString(R.string.year))
                .setMonthText(getString(R.string.month))
                .setDayText(getString(R.string.day))
                .setHourText(getString(R.string.hour))
                .setMinuteText(getString(R.string.minute))
                .setCyclic(false)
                .setMinMillseconds(if (begin) 0 else lastBeginTimestamp)
                .setMaxMillseconds(if (begin) lastEndTimestamp else System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS)
                .setCurrentMillseconds(when (begin) {
                    true -> lastBeginTimestamp
                    else -> lastEndTimestamp
                })
                .setThemeColor(resources.getColor(R.color.controlBackground))
                .setType(Type.ALL)
                .setWheelItemTextNormalColor(resources.getColor(R.color.normalText))
                .setWheelItemTextSelectorColor(resources.getColor(R.color.studentIdBorderChecked))
                .setWheelItemTextSize(20).build()
                .show(requireFragmentManager(), "TimePicker")
    }

    private inner class DatePickedListener(private val isBegin: Boolean): OnDateSetListener {
        override fun onDateSet(timePickerView: TimePickerDialog, millseconds: Long) {
            if (isBegin) {
                lastBeginTimestamp = millseconds
                fromTextView?.text = getDateTimeString(lastBeginTimestamp)
            } else {
                lastEndTimestamp = millseconds
                toTextView?.text = getDateTimeString(lastEndTimestamp)
            }
            // Search is enabled only when begin is strictly before end, so two equal times disable
            // it.
            searchButton?.isEnabled = lastBeginTimestamp < lastEndTimestamp
        }
    }

    private fun resetDateTime() {
        // currentTimeMillis is read twice, so the default window is one day, give or take the few
        // milliseconds between the calls.
        lastBeginTimestamp = System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS
        lastEndTimestamp = System.currentTimeMillis()
        fromTextView?.text = getDateTimeString(lastBeginTimestamp)
        toTextView?.text = getDateTimeString(lastEndTimestamp)
    }

    private fun getDateTimeString(timestamp: Long): String {
        // A new formatter is built on each call, using the default locale and time zone with a
        // 24-hour clock.
        val dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
        return dateFormat.format(timestamp)
    }

    internal fun setOnFinishListener(finishListener: FinishListener) {
        this.finishListener = finishListener
    }

    private fun release() {
        studentRankPanel?.let {
            for (i in 0 until it.childCount) {
                val child = it.getChildAt(i)
                if (child is StudentLeaderBoardView) {
                    child.dispose()
                }
            }
        }
    }

    internal inner class ScoreInitializedListener: ScoreManager.InitializedListener {
        override fun onInitialized() {
            // The listener unregisters itself so it fires once. The rebuild is posted to the main
            // looper because it changes views, and is dropped if the board was left meanwhile.
            ScoreManager.removeOnInitializedListener()

            Handler(Looper.getMainLooper()).post {
                if (isAdded) initRankList()
            }
        }
    }

    /**
     * The list is cleared and the progress view shown before the readiness check. While waiting,
     * the old rows stay on screen behind the progress view, and lastScoreList is empty.
     */
    internal fun initRankList() {
        lastScoreList.clear()
        progressView?.visibility = View.VISIBLE
        if (!ScoreManager.isInitialized) {
            ScoreManager.setOnInitializedListener(ScoreInitializedListener())
            return
        }

        studentRankPanel?.removeAllViews()

        val mappedScoreList = if (isAllTime) {
            ScoreManager.scoreList.map {
                it.getLeaderboardScore()
            }.toMutableList()
        } else {
            ScoreManager.scoreList.map {
                it.getLeaderboardScore(lastBeginTimestamp, lastEndTimestamp)
            }.toMutableList()
        }
        // The descending sort is stable, so tied totals keep their order from
        // ScoreManager.scoreList.
        if (mappedScoreList.size > 1) {
            mappedScoreList.sortByDescending {
                it.total
            }
        }

        // Ranking is dense: the rank grows only when the total drops below the previous one.
        // Totals 90, 90, 85 get ranks 1, 1, 2. A total equal to Int.MAX_VALUE would not be below
        // the start value and would get rank 0.
        var lastScore = Int.MAX_VALUE
        var currentRank = 0
        for (item in mappedScoreList) {
            if (item.total < lastScore) {
                currentRank++
            }
            studentRankPanel?.addView(StudentLeaderBoardView(requireContext(), item, currentRank, rerankListener, checkedListener).apply {
                // A row built while the edit switch is on is unlocked.
                if (editScoreSwitch?.isChecked == true) changeLock(false)
            })
            lastScore = item.total
        }
        lastScoreList.addAll(mappedScoreList)
        progressView?.visibility = View.GONE
    }

    /**
     * Moves an edited row in front of the first other row whose total is at most the new score, so
     * it goes ahead of equal totals. Then it renumbers every row. For totals [90, 80, 70], editing
     * index 2 to 85 finds index 1 and gives [90, 85, 80]. Editing index 0 to 75 finds index 2,
     * which is decremented to 1, giving [80, 75, 70].
     */
    private fun rerank(studentLeaderBoardView: StudentLeaderBoardView, currentIndex: Int) {
        val newScore = studentLeaderBoardView.getScore()
        val newStudent = studentLeaderBoardView.getLeaderboardScore().student
        var newIndex = lastScoreList.indexOfFirst {
            it.student != newStudent && it.total <= newScore
        }
        if (currentIndex != newIndex) {
            // When no other row is at or below the new score, the row goes last.
            if (newIndex == -1) {
                newIndex = lastScoreList.size - 1
            } else if (newIndex > currentIndex) {
                // Removing the row first shifts every slot below it up by one.
                newIndex--
            }
            studentRankPanel?.removeView(studentLeaderBoardView)
            studentRankPanel?.addView(studentLeaderBoardView, newIndex)
            lastScoreList.removeAt(currentIndex)
            // The old entry is replaced with the row's current score object, so later searches see
            // the edited total.
            lastScoreList.add(newIndex, studentLeaderBoardView.getLeaderboardScore())
        }

        // Same dense ranking as initRankList, now applied to the reordered list. The loop stops
        // early if the panel has fewer children than the list has entries.
        var lastScore = Int.MAX_VALUE
        var currentRank = 0
        for (i in lastScoreList.indices) {
            if (lastScoreList[i].total < lastScore) {
                currentRank++
            }
            if (studentRankPanel!!.childCount < i + 1) {
                break
            }
            // The cast relies on the panel holding only StudentLeaderBoardView rows, which is all
            // initRankList adds.
            val matchLeaderBoardView = studentRankPanel!![i] as StudentLeaderBoardView
            matchLeaderBoardView.updateRank(currentRank)
            lastScore = lastScoreList[i].total
        }
    }

    private inner class RerankListener: StudentLeaderBoardView.RerankListener {
        override fun onRerankRequested(studentLeaderBoardView: StudentLeaderBoardView) {
            // A full rerank runs after every save: a row that keeps its slot can still break a tie,
            // which changes the ranks below it.
            val currentIndex = studentRankPanel?.indexOfChild(studentLeaderBoardView)
            // currentIndex is null only when studentRankPanel is null.
            if (currentIndex != null) {
                rerank(studentLeaderBoardView, currentIndex)
            }
        }
    }

    private inner class CheckedListener: StudentLeaderBoardView.CheckedListener {
        /**
         * Keeps at most one row checked by clearing every other checked row when one reports a
         * check.
         */
        override fun onChecked(studentLeaderBoardView: StudentLeaderBoardView) {
            studentRankPanel?.let {
                for (i in 0 until it.childCount) {
                    val leaderboard = it.getChildAt(i)
                    if (leaderboard is StudentLeaderBoardView && leaderboard != studentLeaderBoardView) {
                        if (leaderboard.isChecked) {
                            leaderboard.clearCheck()
                        }
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // The board is rebuilt each time the fragment resumes, for example after
        // ControlScoreActivity closes. On first display it also builds once from onViewCreated.
        initRankList()
    }
}

/*
 * Shows the result of a random pick. onCreate chooses a layout by orientation, wires the buttons
 * and calls startChoose, which takes a PickResult from PeopleManager.selectGroups and sizes a
 * FlexboxLayout of ResultNumberView children to the first page. A background thread then shows ten
 * entries of fakeList with pauses between them, posting each to the main thread, and finally shows
 * the real first page. The isCancelled and isAnimating flags are shared between that thread and
 * the button handlers, and animationThread lets an older thread detect that a newer pick has
 * replaced it. Pages are one-based on screen but zero-based in switchPage.
 */
package com.obnerio.pick

import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.get
import com.google.android.flexbox.FlexboxLayout
import com.obnerio.pick.model.PickResult
import com.obnerio.pick.model.ScaleAnimationTouchListener
import com.obnerio.pick.model.Student
import com.obnerio.pick.utilities.FullscreenActivity
import com.obnerio.pick.utilities.PeopleManager
import com.obnerio.pick.utilities.SettingManager
import com.obnerio.pick.view.ResultNumberView
import kotlin.math.ceil

class PickResultActivity : FullscreenActivity() {
    private var contentPanel: FlexboxLayout? = null
    private var noResultHintTextView: TextView? = null
    private var returnHomeButton: Button? = null
    private var pickAgainButton: Button? = null
    private var currentPageIndexTextView: TextView? = null
    private var totalPageIndexTextView: TextView? = null
    private var nextPageButton: ImageView? = null
    private var previousPageButton: ImageView? = null
    private var closeButton: ImageButton? = null
    private var pagingPanel: FrameLayout? = null
    /**
     * One-based page number shown to the user; switchPage is always given currentPageIndex - 1.
     */
    private var currentPageIndex: Int = 1
    /**
     * Copied from PeopleManager.showMode on each pick and handed to every ResultNumberView created
     * afterwards; resetView puts it back to 0.
     */
    private var mode: Int = 0
    /**
     * Set by any button that ends or skips the animation; the animation thread checks it after
     * each step, and each posted update checks it again.
     */
    var isCancelled: Boolean = false
    /**
     * True from the start of an animation until it finishes or is skipped; the page buttons ignore
     * clicks while it is set.
     */
    var isAnimating: Boolean = false
    var showResultButton: Button? = null
    var newMediaPlayer: MediaPlayer? = null
    private var startMediaPlayer: MediaPlayer? = null
    var doneMediaPlayer: MediaPlayer? = null
    /**
     * Item size passed to new ResultNumberViews, recomputed from the first page's student count on
     * each pick.
     */
    private var optimizedSize = 250
    /**
     * Pages of students from the latest pick; null before a pick, after resetView, or when
     * selectGroups returned null.
     */
    private var lastResult: PickResult? = null
    // The latest animation thread; one left from an earlier pick stops posting.
    private var animationThread: Thread? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        when {
            SettingManager.isPortrait -> setContentView(R.layout.activity_pick_result_vertical)
            else -> setContentView(R.layout.activity_pick_result)
        }
        initControl()
        initContactUsPanel()
        // startChoose releases this player and creates a new one before the first animation
        // starts.
        newMediaPlayer = MediaPlayer.create(this, R.raw.select)
        startChoose()
    }

    override fun onDestroy() {
        // However the screen is left, the animation stops and the player is released.
        isCancelled = true
        newMediaPlayer?.release()
        newMediaPlayer = null
        super.onDestroy()
    }

    private fun initControl() {
        contentPanel = findViewById(R.id.contentPanel)
        noResultHintTextView = findViewById(R.id.noResultHintTextView)
        pagingPanel = findViewById(R.id.pagingPanel)
        pickAgainButton = findViewById(R.id.pickAgainButton)
        // The cancel flag stops a running animation thread; startChoose then clears the panel and
        // draws a new result.
        pickAgainButton?.setOnClickListener {
            isCancelled = true
            newMediaPlayer?.stop()
            newMediaPlayer?.reset()
            startChoose()
        }

        returnHomeButton = findViewById(R.id.returnHomeButton)
        returnHomeButton?.setOnClickListener {
            isCancelled = true
            resetView()
            newMediaPlayer?.stop()
            newMediaPlayer?.reset()
            finish()
        }

        showResultButton = findViewById(R.id.showResultButton)
        // Skip: once its current sleep ends, the animation thread sees isCancelled and posts
        // switchPage(0), so the real first page replaces the fake one.
        showResultButton?.setOnClickListener {
            isCancelled = true
            isAnimating = false
            newMediaPlayer?.stop()
            newMediaPlayer?.reset()
            showResultButton?.visibility = View.GONE
        }

        closeButton = findViewById(R.id.closeButton)
        closeButton?.setOnClickListener {
            isCancelled = true
            newMediaPlayer?.stop()
            newMediaPlayer?.reset()
            resetView()
            finish()
        }
        closeButton?.setOnTouchListener(ScaleAnimationTouchListener())

        currentPageIndexTextView = findViewById(R.id.currentPageIndexText)
        totalPageIndexTextView = findViewById(R.id.totalPageIndexText)

        previousPageButton = findViewById(R.id.previousPageButton)
        previousPageButton?.setOnClickListener {
            if (isAnimating) {
                return@setOnClickListener
            }
            // Page 1 is the first page, so a click there only hides the button.
            if (lastResult == null || currentPageIndex - 1 <= 0) {
                previousPageButton?.visibility = View.INVISIBLE
            } else {
                currentPageIndex--
                switchPage(currentPageIndex - 1)
                currentPageIndexTextView?.text = currentPageIndex.toString()
                checkPagingButton()
            }
        }
        previousPageButton?.setOnTouchListener(ScaleAnimationTouchListener())

        nextPageButton = findViewById(R.id.nextPageButton)
        nextPageButton?.setOnClickListener {
            if (isAnimating) {
                return@setOnClickListener
            }
            // studentList.size is the page count, so with 3 pages a click on page 3 only hides the
            // button.
            if (lastResult == null || currentPageIndex >= lastResult!!.studentList.size) {
                nextPageButton?.visibility = View.INVISIBLE
            } else {
                currentPageIndex++
                switchPage(currentPageIndex - 1)
                currentPageIndexTextView?.text = currentPageIndex.toString()
                checkPagingButton()
            }
        }
        nextPageButton?.setOnTouchListener(ScaleAnimationTouchListener())
    }

    private fun initContactUsPanel() {
        val contactUsPanel = findViewById<FrameLayout>(R.id.contactUsPanel)

        val closeContactButton = findViewById<ImageButton>(R.id.closeContactButton)
        closeContactButton?.setOnClickListener {
            contactUsPanel?.visibility = View.GONE
        }

        val contactUsButton = findViewById<Button>(R.id.contactUsButton)
        contactUsButton?.setOnClickListener {
            contactUsPanel?.visibility = View.VISIBLE
        }
    }

    /**
     * Shows previous only after page 1 and next only before the last page; with 3 pages, page 2
     * shows both. Requires lastResult to be non-null.
     */
    private fun checkPagingButton() {
        when {
            currentPageIndex > 1 -> previousPageButton?.visibility = View.VISIBLE
            else -> previousPageButton?.visibility = View.INVISIBLE
        }
        when {
            currentPageIndex < lastResult!!.studentList.size -> nextPageButton?.visibility = View.VISIBLE
            else -> nextPageButton?.visibility = View.INVISIBLE
        }
    }

    /**
     * resetView clears the old result and views before the new draw; on a null result, the toast
     * and hint appear and the paging panel stays hidden.
     */
    private fun startChoose() {
        resetView()
        mode = PeopleManager.showMode
        newMediaPlayer?.release()
        newMediaPlayer = MediaPlayer.create(this, R.raw.select)
        lastResult = PeopleManager.selectGroups()
        when {
            lastResult == null -> {
                Toast.makeText(this, R.string.fail_choose_people, Toast.LENGTH_SHORT).show()
                noResultHintTextView?.visibility = View.VISIBLE
                return
            }
            else -> updateView()
        }
    }

    private fun updateView() {
        // The paging panel is shown only for more than one page; resetView has already hidden it.
        if (lastResult!!.studentList.size > 1) {
            currentPageIndexTextView?.text = currentPageIndex.toString()
            totalPageIndexTextView?.text = lastResult!!.studentList.size.toString()
            checkPagingButton()
            pagingPanel?.visibility = View.VISIBLE
        }
        // The size is fitted to the first page only; later pages reuse it.
        optimizedSize = getOptimizedSize(lastResult!!.studentList[0].size)
        // isFirst only creates or removes views without filling them; the fake animation fills
        // them first.
        switchPage(0, true)
        // Cleared before the new thread starts, so a cancel from an earlier pick does not stop it.
        isCancelled = false
        isAnimating = true
        startAnimate()
    }

    // Cycles through the fake results before showing the real first page
    private fun startAnimate() {
        // Shows fakeList entries 0 to 9 after sleeps adding up to 4400 ms, then waits another 400
        // ms before the real page, so fakeList needs at least ten entries.
        Thread {
            newMediaPlayer?.start()
            animate(500, 0)
            if (isCancelled) {
                // On cancel, the real first page replaces whatever fake entry was last shown.
                Handler(Looper.getMainLooper()).post { switchPage(0) }; return@Thread
            }
            animate(500, 1)
            if (isCancelled) {
                Handler(Looper.getMainLooper()).post { switchPage(0) }; return@Thread
            }
            animate(500, 2)
            if (isCancelled) {
                Handler(Looper.getMainLooper()).post { switchPage(0) }; return@Thread
            }

            animate(400, 3)
            if (isCancelled) {
                Handler(Looper.getMainLooper()).post { switchPage(0) }; return@Thread
            }
            animate(500, 4)
            if (isCancelled) {
                Handler(Looper.getMainLooper()).post { switchPage(0) }; return@Thread
            }
            animate(400, 5)
            if (isCancelled) {
                Handler(Looper.getMainLooper()).post { switchPage(0) }; return@Thread
            }

            animate(400, 6)
            if (isCancelled) {
                Handler(Looper.getMainLooper()).post { switchPage(0) }; return@Thread
            }
            animate(400, 7)
            if (isCancelled) {
                Handler(Looper.getMainLooper()).post { switchPage(0) }; return@Thread
            }
            animate(400, 8)
            if (isCancelled) {
                Handler(Looper.getMainLooper()).post { switchPage(0) }; return@Thread
            }

            animate(400, 9)
            if (isCancelled) {
                Handler(Looper.getMainLooper()).post { switchPage(0) }; return@Thread
            }
            Thread.sleep(400)
            // A thread replaced by a newer pick posts nothing more.
            if (animationThread != Thread.currentThread()) return@Thread
            // On the main thread: hide the skip button, clear isAnimating so paging works, and
            // show page 0.
            Handler(Looper.getMainLooper()).post {
                doneMediaPlayer?.start()
                showResultButton?.visibility = View.GONE
                isAnimating = false
                switchPage(0)
            }
        }.also { animationThread = it }.start()
    }

    /**
     * Sleeps on the calling background thread, then posts one fake entry unless it has been
     * cancelled or replaced. The posted block checks again, because the state can change between
     * posting and running.
     */
    fun animate(interval: Long, index: Int) {
        Thread.sleep(interval)
        if (isCancelled || animationThread != Thread.currentThread()) {
            return
        }
        Handler(Looper.getMainLooper()).post {
            when {
                isCancelled || lastResult == null -> return@post
                else -> {
                    // Fills the first fakeList[index].size children, which assumes the panel
                    // already holds at least that many views from switchPage(0, true).
                    changeStudent(lastResult!!.fakeList[index])
                    startMediaPlayer?.start()
                }
            }
        }
        Log.d("PickResult", "Animating $index")
    }

    /**
     * Leaves isCancelled as it is; each caller sets it.
     */
    private fun resetView() {
        lastResult = null
        contentPanel?.removeAllViews()
        noResultHintTextView?.visibility = View.GONE
        pagingPanel?.visibility = View.GONE
        currentPageIndex = 1
        mode = 0
        showResultButton?.visibility = View.VISIBLE
        isAnimating = false
    }

    private fun switchPage(index: Int, isFirst: Boolean = false) {
        val studentNumber: Int
        when {
            // A missing result or an out-of-range index does nothing.
            lastResult == null || lastResult!!.studentList.size < index + 1 -> return
            else -> studentNumber = lastResult!!.studentList[index].size
        }
        // Reuses the existing children: with 5 views and a 3-student page, the last 2 are removed;
        // with a 7-student page, 2 are added using the current mode and optimizedSize.
        val difference = studentNumber - contentPanel!!.childCount
        if (difference > 0) {
            for (i in 0 until difference) {
                contentPanel!!.addView(ResultNumberView(this, mode, optimizedSize))
            }
        } else if (difference < 0) {
            for (i in 0 until difference * -1) {
                contentPanel!!.removeViewAt(contentPanel!!.childCount - 1)
            }
        }
        if (isFirst) {
            return
        }
        for (x in 0 until lastResult!!.studentList[index].size) {
            val view = contentPanel!!.get(x) as ResultNumberView
            view.update(lastResult!!.studentList[index][x])
        }
    }

    /**
     * Tries 250, 225, 200, 175 and 150 in turn and returns the first size that fits a fixed area
     * (900x1400 in portrait, 1700x600 otherwise); if none fits, it still returns 150.
     */
    private fun getOptimizedSize(itemCount: Int): Int {
        val minSize = 150
        var expectSize = 250
        when {
            SettingManager.isPortrait -> {
                val maxWidth = 900
                val maxHeight = 1400
                while (expectSize >= minSize) {
                    when {
                        isSuitable(maxWidth, maxHeight, expectSize, itemCount) -> return expectSize
                        else -> expectSize -= 25
                    }
                }
            }
            else -> {
                val maxWidth = 1700
                val maxHeight = 600
                while (expectSize >= minSize) {
                    when {
                        isSuitable(maxWidth, maxHeight, expectSize, itemCount) -> return expectSize
                        else -> expectSize -= 25
                    }
                }
            }
        }
        return minSize
    }

    /**
     * Rows are estimated by dividing the total width, not by packing whole items. Example in
     * landscape with 20 items: at 200, 210*20=4200, ceil(4200/1700)=3 rows, height 630 > 600, so
     * it fails; at 175, 185*20=3700, 3 rows, height 555, so it fits and 175 is used.
     */
    private fun isSuitable(maxWidth: Int, maxHeight: Int, expectSize: Int, itemCount: Int): Boolean {
        val bottomMargin = 10
        val leftMargin = 10
        val totalWidth = (expectSize + leftMargin) * itemCount
        val expectedRow = ceil(totalWidth / maxWidth.toDouble())
        val totalHeight = (expectSize + bottomMargin) * expectedRow
        return when {
            totalHeight > maxHeight -> false
            else -> true
        }
    }

    /**
     * Writes each student into the view at the same position; the panel must already hold at least
     * studentArray.size children.
     */
    private fun changeStudent(studentArray: Array<Student>) {
        for (x in studentArray.indices) {
            val view = contentPanel!!.get(x) as ResultNumberView
            view.update(studentArray[x])
        }
    }
}

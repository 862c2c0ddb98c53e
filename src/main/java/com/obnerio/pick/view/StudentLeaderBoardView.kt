/*
 * Shows one student's leaderboard row with id, name, photo, rank badge and add, minus and total
 * scores, and lets the user stage score changes and then commit them. A touch checks the row and
 * tells the CheckedListener, clearCheck unchecks it, and changeLock turns editing on or off for a
 * checked row. While editing, the plus and minus buttons change pending counts that live only in
 * the TextViews. Save turns any nonzero counts into ScoreData, passes them to
 * ClassManager.saveScore, and on success folds them into the LeaderboardScore and asks the
 * RerankListener to reorder. Only the full constructor sets currentLeaderboardScore, which every
 * accessor and init need, and dispose clears both Glide images.
 */
package com.obnerio.pick.view

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.TransitionDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.obnerio.pick.R
import com.obnerio.pick.model.LeaderboardScore
import com.obnerio.pick.model.ScoreData
import com.obnerio.pick.utilities.ClassManager
import com.obnerio.pick.utilities.ScoreManager
import com.obnerio.pick.utilities.SettingManager

class StudentLeaderBoardView : RelativeLayout {
    /**
     * Layer 0 is the unchecked background and layer 1 the checked one, and changeState animates
     * between them over 100 ms.
     */
    private val checkTransition: TransitionDrawable
    /**
     * Rows start locked, so a touch only highlights a row until changeLock(false) is called.
     */
    private var isLocked = true
    /**
     * Set to true by a touch and to false by clearCheck, and changeState reads it to choose the
     * direction of the transition.
     */
    var isChecked = false
    private var rerankListener: RerankListener? = null
    private var checkedListener: CheckedListener? = null
    /**
     * Set only by the full constructor, so the !! accessors throw NullPointerException on a view
     * built through the layout constructors alone.
     */
    private var currentLeaderboardScore: LeaderboardScore? = null
    private var rankImageView: ImageView? = null
    private var rankTextView: TextView? = null
    private var studentImageView: ImageView? = null
    private var addScoreButton: ImageButton? = null
    private var minusScoreButton: ImageButton? = null
    private var studentAddScoreTextView: TextView? = null
    private var studentMinusScoreTextView: TextView? = null
    private var studentTotalScoreTextView: TextView? = null
    private var addScoreAddButton: ImageButton? = null
    private var addScoreMinusButton: ImageButton? = null
    private var minusScoreAddButton: ImageButton? = null
    private var minusScoreMinusButton: ImageButton? = null
    private var saveScoreButton: ImageButton? = null
    private var restoreScoreButton: ImageButton? = null
    private var scoreControlPanel: LinearLayout? = null

    /**
     * Chains to this(context, null) first so that the layout is inflated before any findViewById
     * below, then fills the pending add and minus fields with the stored totals.
     */
    constructor(
        context: Context,
        leaderboardScore: LeaderboardScore,
        rank: Int,
        rerankListener: RerankListener,
        checkedListener: CheckedListener
    ) : this(context, null) {
        this.rerankListener = rerankListener
        this.checkedListener = checkedListener

        findViewById<TextView>(R.id.studentIdTextView)?.text = leaderboardScore.student.id
        findViewById<TextView>(R.id.studentNameTextView)?.text = leaderboardScore.student.name
        this.currentLeaderboardScore = leaderboardScore
        studentAddScoreTextView = findViewById(R.id.studentAddScoreTextView)
        studentAddScoreTextView?.text = leaderboardScore.add.toString()
        studentMinusScoreTextView = findViewById(R.id.studentMinusScoreTextView)
        studentMinusScoreTextView?.text = leaderboardScore.minus.toString()
        studentTotalScoreTextView = findViewById(R.id.studentTotalScoreTextView)
        studentTotalScoreTextView?.text = leaderboardScore.total.toString()
        addScoreAddButton = findViewById(R.id.addScoreAddButton)
        addScoreAddButton?.setOnClickListener {
            // Pending counts are read back from the TextViews, so their text must stay an integer
            // string; for example add "2" and total "15" become "3" and "16".
            val tempAdd = studentAddScoreTextView?.text.toString().toInt() + 1
            val tempTotal = studentTotalScoreTextView?.text.toString().toInt() + 1
            // Once the pending add is positive, the button that takes a point back is shown.
            if (tempAdd > 0) {
                addScoreMinusButton?.visibility = VISIBLE
            }
            studentAddScoreTextView?.text = tempAdd.toString()
            studentTotalScoreTextView?.text = tempTotal.toString()
        }
        addScoreMinusButton = findViewById(R.id.addScoreMinusButton)
        addScoreMinusButton?.setOnClickListener {
            // Both values are computed before the guard, but nothing is written if the result
            // would go below zero.
            val tempAdd = studentAddScoreTextView?.text.toString().toInt() - 1
            val tempTotal = studentTotalScoreTextView?.text.toString().toInt() - 1
            // Reaching zero hides this button; for example add "1" and total "11" become "0" and
            // "10".
            if (tempAdd == 0) {
                addScoreMinusButton?.visibility = INVISIBLE
            } else if (tempAdd < 0) {
                return@setOnClickListener
            }
            studentAddScoreTextView?.text = tempAdd.toString()
            studentTotalScoreTextView?.text = tempTotal.toString()
        }
        minusScoreAddButton = findViewById(R.id.minusScoreAddButton)
        minusScoreAddButton?.setOnClickListener {
            val tempMinus = studentMinusScoreTextView?.text.toString().toInt() + 1
            // A minus point lowers the total, so minus "0" and total "10" become "1" and "9".
            val tempTotal = studentTotalScoreTextView?.text.toString().toInt() - 1
            if (tempMinus > 0) {
                minusScoreMinusButton?.visibility = VISIBLE
            }
            studentMinusScoreTextView?.text = tempMinus.toString()
            studentTotalScoreTextView?.text = tempTotal.toString()
        }
        minusScoreMinusButton = findViewById(R.id.minusScoreMinusButton)
        minusScoreMinusButton?.setOnClickListener {
            // Mirrors the add-minus handler, but the total goes up by one because a minus point is
            // being taken back.
            val tempMinus = studentMinusScoreTextView?.text.toString().toInt() - 1
            if (tempMinus == 0) {
                minusScoreMinusButton?.visibility = INVISIBLE
            } else if (tempMinus < 0) {
                return@setOnClickListener
            }
            val tempTotal = studentTotalScoreTextView?.text.toString().toInt() + 1
            studentMinusScoreTextView?.text = tempMinus.toString()
            studentTotalScoreTextView?.text = tempTotal.toString()
        }
        saveScoreButton = findViewById(R.id.saveScoreButton)
        saveScoreButton?.setOnClickListener {
            // Builds up to two ScoreData records that share one timestamp, with the last flag true
            // for the add count and false for the minus count; zero counts are skipped.
            val scoreList = ArrayList<ScoreData>()
            val timestamp = System.currentTimeMillis()
            val tempAddScore = studentAddScoreTextView?.text.toString().toInt()
            if (tempAddScore != 0) {
                val addScoreData = ScoreData(
                        currentLeaderboardScore!!.student.urid,
                        currentLeaderboardScore!!.student.classUrid,
                        tempAddScore,
                        timestamp,
                        true
                )
                scoreList.add(addScoreData)
            }
            val tempMinusScore = studentMinusScoreTextView?.text.toString().toInt()
            if (tempMinusScore != 0) {
                val minusScoreData = ScoreData(
                        currentLeaderboardScore!!.student.urid,
                        currentLeaderboardScore!!.student.classUrid,
                        tempMinusScore,
                        timestamp,
                        false
                )
                scoreList.add(minusScoreData)
            }
            // With no pending changes nothing is saved and no listener fires.
            if (scoreList.any()) {
                // In-memory scores change only after saveScore reports success; on failure the
                // pending counts stay on screen and a toast is shown.
                if (ClassManager.saveScore(scoreList.toTypedArray(), context)) {
                    ScoreManager.addScores(scoreList.toTypedArray())
                    // This must run before resetTempScore, which rewrites the TextViews from the
                    // stored score, so the total is copied from the screen first; for example a
                    // stored total of 10 with +3 and -1 pending shows 12, which becomes the stored
                    // total.
                    currentLeaderboardScore!!.add += tempAddScore
                    currentLeaderboardScore!!.minus += tempMinusScore
                    currentLeaderboardScore!!.total =
                            studentTotalScoreTextView?.text.toString().toInt()
                    resetTempScore()
                    // Passes this view so the listener can reorder the rows and call updateRank.
                    rerankListener?.onRerankRequested(this)
                } else {
                    Toast.makeText(context, R.string.fail_save_score, Toast.LENGTH_SHORT).show()
                }
            }
        }
        restoreScoreButton = findViewById(R.id.restoreScoreButton)
        // Discards pending counts: add and minus go back to 0 and the total to its stored value.
        restoreScoreButton?.setOnClickListener { resetTempScore() }
        scoreControlPanel = findViewById(R.id.scoreControlPanel)

        rankImageView = findViewById(R.id.rankImageView)
        rankTextView = findViewById(R.id.rankTextView)
        setRank(rank)

        studentImageView = findViewById(R.id.studentImageView)
        init()
    }

    /**
     * Layout constructor; used on its own it leaves currentLeaderboardScore null.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        // The row fills the width, takes its height from its content, and has a 5 px bottom gap,
        // since margins are in pixels.
        val layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
        )
        layoutParams.bottomMargin = 5
        this.layoutParams = layoutParams
        checkTransition = TransitionDrawable(
            arrayOf(
                ContextCompat.getDrawable(getContext(), R.drawable.student_leaderboard_background),
                ContextCompat.getDrawable(
                    getContext(),
                    R.drawable.student_leaderboard_background_checked
                )
            )
        )
        background = checkTransition
        // The layout is chosen once at construction; both layouts must supply the ids that the
        // full constructor looks up.
        if (SettingManager.isPortrait) {
            inflate(getContext(), R.layout.student_leaderboard_view_vertical, this)
        } else {
            inflate(getContext(), R.layout.student_leaderboard_view, this)
        }
    }

    /**
     * Throws if the full constructor was not used.
     */
    internal fun getLeaderboardScore(): LeaderboardScore {
        return currentLeaderboardScore!!
    }

    /**
     * Returns the saved total, which ignores any pending counts still on screen.
     */
    internal fun getScore(): Int {
        return currentLeaderboardScore!!.total
    }

    /**
     * Called by the owner after reordering, and rebuilds the rank badge from scratch.
     */
    internal fun updateRank(rank: Int) {
        setRank(rank)
    }

    // The top three ranks show a crown image, the others show the rank number
    private fun setRank(rank: Int) {
        // Clears any earlier crown and number first, so a switch between a crown rank and a number
        // rank leaves only one of them shown.
        Glide.with(this).clear(rankImageView!!)
        rankTextView?.text = ""
        when (rank) {
            1 -> Glide.with(this)
                    .load(R.drawable.crown1)
                    .centerInside()
                    .into(rankImageView!!)
            2 -> Glide.with(this)
                    .load(R.drawable.crown2)
                    .centerInside()
                    .into(rankImageView!!)
            3 -> Glide.with(this)
                    .load(R.drawable.crown3)
                    .centerInside()
                    .into(rankImageView!!)
            else -> rankTextView?.text = rank.toString()
        }
    }

    /**
     * Loads the photo from student.imageBytes when present, and otherwise the default user
     * drawable. The bytes are decoded on the caller's thread before Glide receives the bitmap.
     */
    internal fun init() {
        Glide.with(this).clear(studentImageView!!)
        if (currentLeaderboardScore!!.student.imageBytes != null) {
            Glide.with(this)
                    .load(
                            BitmapFactory.decodeByteArray(
                                    currentLeaderboardScore!!.student.imageBytes,
                                    0,
                                    currentLeaderboardScore!!.student.imageBytes!!.size
                            )
                    )
                    .fitCenter()
                    .into(studentImageView!!)
        } else {
            Glide.with(this)
                    .load(R.drawable.user)
                    .fitCenter()
                    .into(studentImageView!!)
        }
    }

    /**
     * Releases both Glide targets; init reloads the photo, but the rank badge needs updateRank.
     */
    internal fun dispose() {
        Glide.with(this).clear(studentImageView!!)
        Glide.with(this).clear(rankImageView!!)
    }

    /**
     * Consumes every event so the row keeps receiving the gesture, but only ACTION_DOWN on an
     * unchecked row acts, so further touches on a checked row do not notify again.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            if (!isChecked) {
                isChecked = true
                // The listener runs before the visual change, so it can, for example, clearCheck
                // the other rows first.
                checkedListener?.onChecked(this)
                changeState()
            }
        }
        return true
    }

    /**
     * Used by the owner to uncheck a row; when the row is unlocked, this also ends editing and
     * restores the stored scores.
     */
    internal fun clearCheck() {
        isChecked = false
        changeState()
    }

    /**
     * Editing follows the lock only for the checked row, while unchecked rows just keep the flag
     * for their next check.
     */
    internal fun changeLock(isLocked: Boolean) {
        this.isLocked = isLocked
        if (isChecked) {
            if (isLocked) {
                endEditScore()
            } else {
                startEditScore()
            }
        }
    }

    /**
     * Editing starts when a row becomes checked while unlocked, and ends when it becomes unchecked
     * while unlocked.
     */
    private fun changeState() {
        if (isChecked) {
            checkTransition.startTransition(100)
            if (!isLocked) {
                startEditScore()
            }
        } else {
            checkTransition.reverseTransition(100)
            if (!isLocked) {
                endEditScore()
            }
        }
    }

    /**
     * resetScore shows the stored add, minus and total again, which discards any pending counts.
     */
    private fun endEditScore() {
        resetScore()
        addScoreButton?.visibility = INVISIBLE
        minusScoreButton?.visibility = INVISIBLE
        addScoreAddButton?.visibility = INVISIBLE
        addScoreMinusButton?.visibility = INVISIBLE
        minusScoreAddButton?.visibility = INVISIBLE
        minusScoreMinusButton?.visibility = INVISIBLE
        scoreControlPanel(false)
    }

    /**
     * Both minus buttons start hidden because the pending counts restart at 0.
     */
    private fun startEditScore() {
        addScoreButton?.visibility = VISIBLE
        minusScoreButton?.visibility = VISIBLE
        addScoreAddButton?.visibility = VISIBLE
        addScoreMinusButton?.visibility = INVISIBLE
        minusScoreAddButton?.visibility = VISIBLE
        minusScoreMinusButton?.visibility = INVISIBLE
        resetTempScore()
        scoreControlPanel(true)
    }

    /**
     * INVISIBLE rather than GONE keeps the layout space, so rows do not change size when editing
     * is toggled.
     */
    private fun scoreControlPanel(isShow: Boolean) {
        if (isShow) {
            saveScoreButton?.visibility = VISIBLE
            restoreScoreButton?.visibility = VISIBLE
            scoreControlPanel?.visibility = VISIBLE
        } else {
            saveScoreButton?.visibility = INVISIBLE
            restoreScoreButton?.visibility = INVISIBLE
            scoreControlPanel?.visibility = INVISIBLE
        }
    }

    /**
     * In pending mode, add and minus show only the unsaved change while the total shows the stored
     * total.
     */
    private fun resetTempScore() {
        studentAddScoreTextView?.text = 0.toString()
        studentMinusScoreTextView?.text = 0.toString()
        studentTotalScoreTextView?.text = currentLeaderboardScore?.total.toString()
    }

    /**
     * In display mode, add and minus show the saved cumulative values.
     */
    private fun resetScore() {
        studentAddScoreTextView?.text = currentLeaderboardScore?.add.toString()
        studentMinusScoreTextView?.text = currentLeaderboardScore?.minus.toString()
        studentTotalScoreTextView?.text = currentLeaderboardScore?.total.toString()
    }

    /**
     * Implemented by the owner of the rows and fired after each successful save.
     */
    interface RerankListener {
        fun onRerankRequested(studentLeaderBoardView: StudentLeaderBoardView)
    }

    /**
     * Fired when a touch checks this row.
     */
    interface CheckedListener {
        fun onChecked(studentLeaderBoardView: StudentLeaderBoardView)
    }
}

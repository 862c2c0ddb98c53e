/*
 * Renders one class as a selectable card in a Flexbox with its name and student count, and reports
 * selection, double taps and delete requests through three listener interfaces supplied by its
 * owner. The full constructor binds the text views, puts a plain-to-checked TransitionDrawable
 * behind the card, wires the delete button and stores the listeners. Touch lifts select the card
 * and notify the owner, while select() and unSelect() change the look from code. The delete button
 * is shown when the card turns checked and hidden when it turns unchecked, and update() redraws
 * the text after classItem changes.
 */
package com.obnerio.pick.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.TransitionDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.flexbox.FlexboxLayout
import com.obnerio.pick.R
import com.obnerio.pick.model.Class
import com.obnerio.pick.model.ScaleAnimationTouchListener

class ClassView : FrameLayout {
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {

        val params = FlexboxLayout.LayoutParams(
            FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            leftMargin = 5
            topMargin = 10
        }
        layoutParams = params

        idTransition = TransitionDrawable(
            arrayOf(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.class_item_background
                ), ContextCompat.getDrawable(
                    context,
                    R.drawable.class_item_background_checked
                )
            )
        )
        // Lets child views draw beyond this frame's bounds instead of being cut off at its edges.
        clipChildren = false
        View.inflate(context, R.layout.class_view, this)
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    private var classNameTextView: TextView? = null
    var classItem: Class? = null

    private var studentCountTextView: TextView? = null

    private var classItemBackground: FrameLayout? = null

    var isSelect = false
    private lateinit var idTransition: TransitionDrawable

    private var selectListener: SelectListener? = null
    private var doubleTapListener : DoubleTapListener? = null
    private var deleteListener : DeleteListener? = null

    private var lastDownTime : Long = 0
    /**
     * Largest gap in milliseconds between the down times of two taps for them to count as a double
     * tap.
     */
    private val doubleTapThreshold = 1000L

    private var deleteClassButton : ImageButton? = null

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

    }

    constructor(
        context: Context,
        classItem: Class,
        selectListener: SelectListener,
        doubleTapListener: DoubleTapListener,
        deleteListener: DeleteListener
    ) : this(
        context,
        null
    ) {
        this.classItem = classItem
        classNameTextView = findViewById<TextView>(R.id.classNameTextView)
        classNameTextView?.text = classItem.name

        studentCountTextView = findViewById<TextView>(R.id.studentCountTextView)
        // The count is followed by a unit string from resources, e.g. 30 then the unit text.
        studentCountTextView?.text = classItem.studentCount.toString() + context.getString(R.string.studentCountUnit)

        classItemBackground = findViewById<FrameLayout>(R.id.classItemBackground)
        classItemBackground?.background = idTransition

        deleteClassButton = findViewById<ImageButton>(R.id.deleteClassButton)
        deleteClassButton?.setOnTouchListener(ScaleAnimationTouchListener())

        // The button only hands this card to the delete listener; this view takes no other delete
        // action itself.
        deleteClassButton?.setOnClickListener { deleteListener.onDeleteRequested(this) }

        this.selectListener = selectListener
        this.doubleTapListener = doubleTapListener
        this.deleteListener = deleteListener

        init()
    }


    internal fun init() {
        if(isSelect == true) changeState()
    }


    override fun callOnClick(): Boolean {
        isSelect = !isSelect
        invalidate()
        return true
    }

    /**
     * Uses !!, so calling it before classItem is set throws a NullPointerException.
     */
    internal fun update() {
        classNameTextView?.text = classItem!!.name
        studentCountTextView?.text = classItem!!.studentCount.toString() + context.getString(R.string.studentCountUnit)
    }


    internal fun unSelect() {
        isSelect = false
        changeState()
    }

    /**
     * Passes needNotify false, so selecting from code never calls the select listener; only
     * touch-driven selection notifies.
     */
    internal fun select() {
        isSelect = true
        changeState(false)
    }

    /**
     * Animates to the look for isSelect, then calls onSelected only when the card is selected and
     * needNotify is true; unselecting never notifies.
     */
    private fun changeState(needNotify: Boolean = true) {
        if (isSelect) changeToChecked() else changeToUnchecked()
        if (isSelect && needNotify == true) selectListener?.onSelected(this)
    }

    private fun changeToChecked() {
        idTransition.startTransition(100)
        deleteClassButton?.visibility = View.VISIBLE
    }

    private fun changeToUnchecked() {
        idTransition.reverseTransition(100)
        deleteClassButton?.visibility = View.GONE
    }


    /**
     * An unselected card becomes selected and notifies on lift, while a selected one stays
     * selected, so a tap never unselects. The double-tap check then compares down times: with
     * lastDownTime 5000 and a new downTime 5800 the gap 800 is at most 1000, so onDoubleTapped
     * fires. Returning true keeps the whole gesture here.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            if(isSelect == false) {
                isSelect = true
                changeState()
            }
            // Two taps whose down times lie within the threshold count as a double tap
            if(event.downTime - lastDownTime <= doubleTapThreshold) doubleTapListener?.onDoubleTapped(this)
            lastDownTime = event.downTime
        }
        return true
    }


    interface SelectListener {
        fun onSelected(classView: ClassView)
    }

    interface DoubleTapListener {
        fun onDoubleTapped(classView: ClassView)
    }

    interface DeleteListener {
        fun onDeleteRequested(classView: ClassView)
    }
}

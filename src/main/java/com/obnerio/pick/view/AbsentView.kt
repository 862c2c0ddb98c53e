/*
 * Shows a student's number as a tappable chip in a Flexbox and cross-fades it between a plain and
 * a checked background to mark absence. The long constructor sets margins, builds the two-layer
 * transition and inflates the layout. The (context, id, isAbsent) constructor binds the text view,
 * gives it the transition and calls init to show the number. After that, each finger lift flips
 * isAbsent and animates the background to match.
 */
package com.obnerio.pick.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.TransitionDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.flexbox.FlexboxLayout
import com.obnerio.pick.R

class AbsentView : FrameLayout {


    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle){

        val params = FlexboxLayout.LayoutParams(
            FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            leftMargin = 15
            topMargin = 15
        }
        layoutParams = params

        // Layer 0 is the plain look and layer 1 the checked look; startTransition fades toward
        // layer 1 and reverseTransition fades back, each over 100 ms.
        idTransition = TransitionDrawable(
            arrayOf(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.absent_id
                ), ContextCompat.getDrawable(
                    context,
                    R.drawable.absent_id_checked
                )
            )
        )
        View.inflate(context, R.layout.absent_view, this)


    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    var stuId = 0
    var isAbsent = false

    private var absentIdTextView : TextView? = null
    private lateinit var idTransition: TransitionDrawable

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

    }

    constructor(context: Context, id: Int, isAbsent: Boolean) : this(context, null) {
        this.stuId = id
        this.isAbsent = isAbsent
        // The text view is looked up only here, so a view built through the XML constructors keeps
        // it null and never shows a number.
        absentIdTextView =  findViewById<TextView>(R.id.absentIdTextView)
        absentIdTextView?.background = idTransition
        init()
    }

    internal fun init() {
        absentIdTextView?.text = stuId.toString()
        if(isAbsent == true) changeState()
    }


    override fun callOnClick(): Boolean {
        isAbsent = !isAbsent
        invalidate()
        return true
    }


    /**
     * Flips isAbsent rather than clearing it, so the chip returns to unchecked only if it was
     * absent.
     */
    internal fun uncheck() {
        isAbsent = !isAbsent
        changeState()
    }

    private fun changeState() {
        if (isAbsent) changeToChecked() else changeToUnchecked()
    }

    private fun changeToChecked() {
        idTransition.startTransition(100)
    }

    private fun changeToUnchecked() {
        idTransition.reverseTransition(100)

    }


    /**
     * Acts on ACTION_UP only and returns true for every event so the whole gesture stays with this
     * view; each lift toggles, e.g. false becomes true and starts the checked fade.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            isAbsent =  !isAbsent
            changeState()
        }
        return true
    }


}

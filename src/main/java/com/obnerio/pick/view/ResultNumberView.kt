/*
 * Draws one picked result as a square Flexbox tile, either as a bare number or as a student card
 * with photo, name and number. The (context, mode, optimizedSize) constructor sizes the tile,
 * inflates the layout for the mode and calls init, which binds the child views and scales the text
 * to the tile size. update(student) then fills the tile according to the mode fixed at
 * construction. The XML constructors inflate no layout and never call init.
 */
package com.obnerio.pick.view

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.android.flexbox.FlexboxLayout
import com.obnerio.pick.R
import com.obnerio.pick.model.Student
import com.obnerio.pick.utilities.SettingManager

class ResultNumberView : FrameLayout {
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)


    private var numberTextView: TextView? = null
    private var studentImageView: ImageView? = null
    private var studentIdTextView: TextView? = null
    private var studentNameTextView: TextView? = null
    private var outerBorder : FrameLayout? = null

    /**
     * Tile side in pixels; init also uses it to pick the text-size tier.
     */
    private var optimizedSize : Int = 250
    /**
     * 0 inflates the number-only layout and any other value the student layout, but update fills
     * the student layout only for 1.
     */
    private var currentMode : Int = 0

    private fun init() {
        numberTextView = findViewById<TextView>(R.id.numberTextView)
        studentImageView = findViewById<ImageView>(R.id.studentImageView)
        studentIdTextView = findViewById<TextView>(R.id.studentIdTextView)
        studentNameTextView = findViewById<TextView>(R.id.studentNameTextView)
        outerBorder = findViewById<FrameLayout>(R.id.outerBorder)

        // Thresholds are strict: 250 gets 150 and 30, 200 falls to the 125 and 27 tier, and 150
        // drops to the smallest, 100 and 20.
        if(optimizedSize> 200) {
            numberTextView?.setTextSize(SettingManager.getDpValue(150))
            studentNameTextView?.setTextSize(SettingManager.getDpValue(30))
        } else if(optimizedSize> 175) {
            numberTextView?.setTextSize(SettingManager.getDpValue(125))
            studentNameTextView?.setTextSize(SettingManager.getDpValue(27))
        } else if(optimizedSize> 150) {
            numberTextView?.setTextSize(SettingManager.getDpValue(110))
            studentNameTextView?.setTextSize(SettingManager.getDpValue(25))
        } else {
            numberTextView?.setTextSize(SettingManager.getDpValue(100))
            studentNameTextView?.setTextSize(SettingManager.getDpValue(20))
        }


    }

    constructor(context: Context, mode : Int, optimizedSize : Int) : this(context, null) {
        this.optimizedSize = optimizedSize
        currentMode = mode
        // Width and height both equal optimizedSize, so the tile is square, with 10 px top and
        // left margins.
        val params = FlexboxLayout.LayoutParams(optimizedSize, optimizedSize).apply {
            topMargin =10
            leftMargin = 10
        }
        layoutParams = params

        // Inflating before init is required so its findViewById lookups find the children.
        if(mode== 0) View.inflate(context, R.layout.result_number_view, this)
        else View.inflate(context, R.layout.result_number_male_view, this)


        init()

    }

    internal fun update(student: Student) {
        when (currentMode) {
            0 -> {
                numberTextView?.text = student.index.toString()
                setBackground(ContextCompat.getDrawable(
                    context, R.drawable.select_number_color))
            }
            1 -> {
                studentNameTextView?.text = student.name
                studentIdTextView?.text = student.index.toString()

                // Clearing first cancels any earlier Glide load into this image view, so a
                // previous student's photo cannot arrive after the new one.
                Glide.with(this).clear(studentImageView!!)
                // With no image bytes the user placeholder drawable is loaded instead, and both
                // paths cross-fade in.
                if(student.imageBytes != null) {
                    Glide.with(this).load(student.imageBytes)
                        .centerInside()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(studentImageView!!)
                } else {
                    Glide.with(this).load(R.drawable.user).
                        centerInside().transition(DrawableTransitionOptions.withCrossFade()).into(studentImageView!!)
                }

                // gender 0 selects the default name, border and id drawables, and any other value
                // selects the female ones.
                studentNameTextView?.setBackground(ContextCompat.getDrawable(
                    context, if(student.gender == 0) R.drawable.stu_name else R.drawable.stu_female_name))

                outerBorder?.setBackground(ContextCompat.getDrawable(
                    context, if(student.gender == 0) R.drawable.male_number_color
                            else R.drawable.female_number_color))

                studentIdTextView?.setBackground(ContextCompat.getDrawable(
                    context, if(student.gender == 0) R.drawable.stu_id else R.drawable.stu_female_id))
            }


        }

        Log.d("ResultNumber", student.name + " updated,")

    }

    internal fun dispose() {

    }
}

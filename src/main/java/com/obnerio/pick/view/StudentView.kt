/*
 * Renders one student as a card with an index, a name and a picture, and handles selecting it by
 * touch. Each of the three backgrounds is a two-layer TransitionDrawable: the first layer depends
 * on whether gender is 0, and the second is the checked look. Checking crossfades forward in 100
 * ms and unchecking reverses it. The Student constructor inflates the layout through the attribute
 * constructor, finds the child views, then builds the drawables and content, so student must be
 * set before initBasic runs. Touches go through onTouchEvent, which drives isChecked through
 * changeState and reports checks and double taps to the listeners the owner registers.
 */
package com.obnerio.pick.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.google.android.flexbox.FlexboxLayout
import com.obnerio.pick.R
import com.obnerio.pick.model.ScaleAnimationTouchListener
import com.obnerio.pick.model.Student

class StudentView : FrameLayout
{
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

	// Milliseconds allowed between two ACTION_DOWN times for them to count as a double tap,
	// compared against MotionEvent.downTime.
	private val doubleTapThreshold = 1000L

	constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
	{
		// Margins are raw pixels, and the params assume the view is added to a FlexboxLayout.
		layoutParams = (FlexboxLayout.LayoutParams(FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT)).apply {
			leftMargin = 5
			topMargin = 5
		}
		inflate(context, R.layout.student_view, this)
	}

	// When isStatic is true, the delete button is removed from layout and a release toggles the
	// check instead of only setting it.
	constructor(context: Context, student : Student, isStatic: Boolean = false) : this(context, null) {
			this.student = student
			this.isStatic = isStatic

			this.studentIdTextView = this.findViewById(R.id.studentIdTextView)
			studentIdTextView?.background = idTransition
			this.studentNameTextView = this.findViewById(R.id.studentNameTextView)
			studentNameTextView?.background = nameTransition
			this.studentImageView = this.findViewById(R.id.studentImageView)
			studentImageView?.background = backgroundTransition

			this.initBasic()

			this.deleteStudentButton = this.findViewById(R.id.deleteStudentButton)
			if (isStatic) {
				deleteStudentButton?.visibility = View.GONE
			}
			else {
				deleteStudentButton?.setOnTouchListener(ScaleAnimationTouchListener())
				deleteStudentButton?.setOnClickListener {
					deleteListener?.onDeleteRequested(this)
				}
			}
		}

	private fun updateBackground() {
		// Fresh drawables start on their unchecked layer, so the flag is cleared to keep
		// changeToUnchecked from reversing them.
		isShownChecked = false
		backgroundTransition =
			TransitionDrawable(
				arrayOf<Drawable?>(
					ContextCompat.getDrawable(
						context,
						(
							if (student!!.gender == 0)
								R.drawable.stu_background
							else
								R.drawable.stu_female_background
							)
					),
					ContextCompat.getDrawable(
							context,
							R.drawable.stu_background_checked
					)
				)
			)
		idTransition =
			TransitionDrawable(
				arrayOf<Drawable?>(
					ContextCompat.getDrawable(
						context,
						(
							if (student!!.gender == 0)
								R.drawable.stu_id
							else
								R.drawable.stu_female_id)
					),
					ContextCompat.getDrawable(
							context,
							R.drawable.stu_id_checked
					)
				)
			)
		nameTransition =
			TransitionDrawable(
				arrayOf<Drawable?>(
					ContextCompat.getDrawable(
						context,
						(
							if (student!!.gender == 0)
								R.drawable.stu_name
							else
								R.drawable.stu_female_name
							)
					),
					ContextCompat.getDrawable(
							context,
							R.drawable.stu_name_checked
					)
				)
			)

		studentIdTextView?.background = idTransition
		studentNameTextView?.background = nameTransition
		studentImageView?.background = backgroundTransition
	}

	// Reloads the text, the picture and the unchecked backgrounds, for example after student
	// changes. With isChangeState, the current isChecked is then applied, which animates to the
	// checked look if it is set.
	internal fun init(isChangeState: Boolean = false) {
		this.initBasic()
		if (isChangeState)
			this.changeState()
	}

	private fun initBasic() {
		this.updateBackground()
		studentIdTextView?.text = student!!.index.toString()
		studentNameTextView?.text = student!!.name

		Glide.with(this)
			.clear(studentImageView!!)
		// Stored bytes are decoded to a Bitmap before Glide loads it; with no bytes the stock user
		// image is shown.
		if (student!!.imageBytes != null) {
			Glide.with(this)
				.load(BitmapFactory.decodeByteArray(student!!.imageBytes, 0,
					student!!.imageBytes!!.size))
				.fitCenter()
				.into(studentImageView!!)
		}
		else {
			Glide.with(this)
				.load(R.drawable.user )
				.fitCenter()
				.into(studentImageView!!)
		}
	}

	internal fun dispose() {
		Glide.with(this)
			.clear(studentImageView!!)
	}

	var student : Student? = null

	private var backgroundTransition : TransitionDrawable? = null
	private var idTransition : TransitionDrawable? = null
	private var nameTransition : TransitionDrawable? = null
	// Whether the drawables were last sent towards layer 1; only then is there a look to reverse.
	private var isShownChecked = false

	private var deleteListener : DeleteListener? = null
	private var checkListener : CheckListener? = null
	private var doubleTapListener : DoubleTapListener? = null

	var isChecked : Boolean = false

	private var studentImageView : ImageView? = null

	private var studentIdTextView : TextView? = null

	private var studentNameTextView : TextView? = null

	private var deleteStudentButton : ImageButton? = null

	private var isStatic = false

	private var lastDownTime : Long = 0

	internal fun setOnDeleteListener(listener : DeleteListener)
	{
		this.deleteListener = listener
	}

	internal fun setOnCheckedListener(listener: CheckListener)
	{
		this.checkListener = listener
	}

	internal fun setOnDoubleTapListener(listener: DoubleTapListener)
	{
		this.doubleTapListener = listener
	}

	internal interface DoubleTapListener
	{
		fun onDoubleTapped(studentView : StudentView)
	}

	internal interface CheckListener
	{
		fun onChecked(studentView : StudentView)
	}

	internal interface DeleteListener
	{
		fun onDeleteRequested(studentView :StudentView)
	}

	// Only flips the flag and redraws; the drawables, the delete button and the listeners are left
	// as they are.
	override fun callOnClick(): Boolean {
		this.isChecked = (!this.isChecked)
		this.invalidate()
		return true
	}

	internal fun changeCheck(isChecked : Boolean) {
		this.isChecked = (isChecked)
		this.changeState()
	}

	// Flips isChecked rather than clearing it, so on an unchecked view it checks and fires
	// onChecked.
	internal fun uncheck() {
		this.isChecked = (!this.isChecked)
		this.changeState()
	}

	private fun changeState() {
		if (this.isChecked)
			this.changeToChecked()
		else
			this.changeToUnchecked()
		// The check listener is told only about checks, never about unchecks.
		if (this.isChecked) {
			this.checkListener?.onChecked(this)
		}
	}

	private fun changeToChecked()
	{
		backgroundTransition?.startTransition(100)
		idTransition?.startTransition(100)
		nameTransition?.startTransition(100)
		isShownChecked = true

		if (!isStatic)
			deleteStudentButton?.visibility = View.VISIBLE
	}
	private fun changeToUnchecked()
	{
		if (isShownChecked) {
			backgroundTransition?.reverseTransition(100)
			idTransition?.reverseTransition(100)
			nameTransition?.reverseTransition(100)
		}
		isShownChecked = false

		if (!isStatic)
			deleteStudentButton?.visibility = View.GONE
	}

	@SuppressLint("ClickableViewAccessibility")
	override fun onTouchEvent(event: MotionEvent): Boolean {
		if (event.action == MotionEvent.ACTION_UP)
		{
			if (isStatic) {
				this.uncheck()
				return true
			}

			// A touch never unchecks a non-static view; a release on an already checked view
			// leaves it checked.
			if (!isChecked) {
				this.isChecked = true
				this.changeState()
			}
			// Compares press times, not release times. Presses at 5000 and 5800 ms differ by 800,
			// which is within 1000, so the double-tap listener fires on the second release.
			if (event.downTime - lastDownTime <= doubleTapThreshold)
				doubleTapListener?.onDoubleTapped(this)
			lastDownTime = event.downTime
		}
		// Consuming every event, ACTION_DOWN included, is what lets this view receive the later
		// ACTION_UP.
		return true
	}
}

/*
 * Shows a whole number between minNumber and maxNumber, with one button to step it down and one to
 * step it up. A tap calls performMinus or performAdd once. Holding a button makes
 * ScaleAnimationTouchListener call SelectRepeatListener, which posts the same step to the main
 * thread each time. Each step stops at the bounds, hides the button that would cross a bound,
 * redraws the text and reports the new value to the listener. The three public numbers can be set
 * freely, but nothing is redrawn until update() is called, and dispose() drops the listener and
 * clears both button images.
 */
package com.obnerio.pick.view

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import com.bumptech.glide.Glide
import com.obnerio.pick.R
import com.obnerio.pick.model.ScaleAnimationTouchListener

class SelectNumberView : FrameLayout
{

	// Repeats the button's action on the main thread while the button is held down.
	inner class SelectRepeatListener(val action : String) : ScaleAnimationTouchListener.RepeatListener {
		override fun onRepeated() {
			// Any action string other than "add" steps down.
			if (action == "add")
				Handler(Looper.getMainLooper()).post { performAdd() }
			else
				Handler(Looper.getMainLooper()).post { performMinus() }
		}
	}

	// Set these together and then call update(); assigning them does not clamp the value or redraw
	// the view.
	var currentNumber : Int = 0
	var maxNumber : Int = 0
	var minNumber : Int = 0

	private var numberTextView : TextView? = null
	private var addButton : ImageButton? = null
	private var minusButton : ImageButton? = null

	private var valueChangedListener : ValueChangedListener? = null

	constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

	constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
	{
		inflate(context, R.layout.select_number_view, this)
		init()
	}

	private fun init() {
		numberTextView = this.findViewById(R.id.numberTextView)
		numberTextView?.setText(currentNumber.toString())

		minusButton = this.findViewById(R.id.minusButton)
		minusButton?.setOnTouchListener(ScaleAnimationTouchListener(SelectRepeatListener("minus")))
		minusButton?.setOnClickListener { performMinus() }

		Glide
			.with(this)
			.load(R.drawable.arrow_down )
			.centerInside()
			.into(minusButton!!)

		addButton = this.findViewById(R.id.addButton)
		addButton?.setOnTouchListener(ScaleAnimationTouchListener(SelectRepeatListener("add")))
		addButton?.setOnClickListener { performAdd() }

		Glide
			.with(this)
			.load(R.drawable.arrow_down )
			.centerInside()
			.into(addButton!!)
	}

	// With minNumber 0 and maxNumber 3, a step from 2 gives 3, hides the add button and shows the
	// minus button. A further step returns at once, so the listener hears only real changes.
	private fun performAdd() {
		if (currentNumber >= maxNumber)
			return

		currentNumber++

		if (currentNumber >= maxNumber)
			addButton?.visibility = View.INVISIBLE
		if (currentNumber >= minNumber)
			minusButton?.visibility = View.VISIBLE

		numberTextView?.setText(currentNumber.toString())

		valueChangedListener?.OnValueChanged(this, currentNumber)
	}
	private fun performMinus() {
		if (currentNumber <= minNumber)
			return

		currentNumber--

		if (currentNumber <= minNumber)
			minusButton?.visibility = View.INVISIBLE
		if (currentNumber <= maxNumber)
			addButton?.visibility = View.VISIBLE

		numberTextView?.setText(currentNumber.toString())

		valueChangedListener?.OnValueChanged(this, currentNumber)
	}

	// Clamps currentNumber into range and sets both button visibilities from scratch, without
	// notifying the listener. If maxNumber is below minNumber, the second clamp wins and the value
	// ends at minNumber.
	internal fun update() {


		if (currentNumber >= maxNumber) {
			currentNumber = maxNumber
			addButton?.visibility = View.INVISIBLE
		}
		else
			addButton?.visibility = View.VISIBLE
		if (currentNumber <= minNumber) {
			currentNumber = minNumber
			minusButton?.visibility = View.INVISIBLE
		}
		else
			minusButton?.visibility = View.VISIBLE

		numberTextView?.setText(currentNumber.toString())
	}

	// Both button fields are dereferenced with !!, so this expects init to have found both
	// buttons.
	internal fun dispose() {
		valueChangedListener = null
		Glide.with(this)
			.clear(minusButton!!)
		Glide.with(this)
			.clear(addButton!!)
	}

	internal fun setOnValueChangedListener(listener: ValueChangedListener)
	{
		valueChangedListener = listener
	}

	internal interface ValueChangedListener
	{
		fun OnValueChanged(selectNumberView : SelectNumberView, newNumber : Int)
	}
}

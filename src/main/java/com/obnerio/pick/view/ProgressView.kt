/*
 * Inflates the progress layout. setHint writes the given text into the hint view and makes it
 * visible, and each step is skipped if the layout lacks that view.
 */
package com.obnerio.pick.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.obnerio.pick.R

class ProgressView : FrameLayout {
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        View.inflate(context, R.layout.progress_view, this)

    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    public fun setHint(hint: String) {
        findViewById<TextView>(R.id.progressHintText)?.text = hint
        findViewById<TextView>(R.id.progressHintText)?.visibility = View.VISIBLE

    }
}

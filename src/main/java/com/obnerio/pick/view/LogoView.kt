/*
 * Inflates the logo layout and sets its image view directly to a bitmap of the English or default
 * logo, chosen through SettingManager.isEnglish at construction.
 */
package com.obnerio.pick.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.obnerio.pick.R
import com.obnerio.pick.utilities.SettingManager

class LogoView : FrameLayout {
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        View.inflate(context, R.layout.logo_view, this)

        // English logo when the app language is English
        var logoBitmap = getBitmapFromResources(
            if(SettingManager.isEnglish) R.drawable.persona_logo_en else
                R.drawable.persona_logo
        )
        // The safe call skips the bitmap when the inflated layout has no logoImageView.
        findViewById<ImageView>(R.id.logoImageView)?.setImageBitmap(logoBitmap)


    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * Decodes with inSampleSize 1 and inScaled false, so the bitmap keeps the resource's own pixel
     * size in ARGB_8888 rather than being scaled for screen density; yields null if decoding
     * fails.
     */
    fun getBitmapFromResources(resImage: Int): Bitmap? {
        val bitmapOptions: BitmapFactory.Options = BitmapFactory.Options()
        bitmapOptions.inJustDecodeBounds = false
        bitmapOptions.inDither = false
        bitmapOptions.inSampleSize = 1
        bitmapOptions.inScaled = false
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888
        return BitmapFactory.decodeResource(this.resources, resImage, bitmapOptions)
    }
}

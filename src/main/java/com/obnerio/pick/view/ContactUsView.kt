/*
 * Inflates the contact-us layout and fills its logo image with the English or default logo, picked
 * through SettingManager.isEnglish when the view is built. The logo is decoded at full size by
 * getBitmapFromResources and passed to Glide, which fits it inside the image view with
 * centerInside.
 */
package com.obnerio.pick.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.obnerio.pick.R
import com.obnerio.pick.utilities.SettingManager

class ContactUsView : FrameLayout {
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        View.inflate(context, R.layout.contact_us_view, this)
        var logoBitmap = getBitmapFromResources(
            if(SettingManager.isEnglish) R.drawable.persona_logo_en else
                R.drawable.persona_logo
        )
        val logoImageView = findViewById<ImageView>(R.id.logoImageView)

        Glide.with(this).load(logoBitmap).centerInside().into(logoImageView)

    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * Decodes without density scaling or subsampling, so the bitmap keeps the file's pixel size in
     * ARGB_8888; returns null if the resource cannot be decoded.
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

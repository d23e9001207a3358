/*
 * Image view for close buttons. setDrawable picks the shadowed or plain close bitmap and wraps it
 * in a CloseButtonDrawable sized by closeButtonSize.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.syleza.qg.R

internal class CloseButton: AppCompatImageView {
    constructor(context: Context) : super(context, null, 0) {}
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs, 0) {}
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {}

    fun setDrawable(hasShadow: Boolean) {
        val dimension = InAppDimensions(context)
        val id = if (hasShadow) R.drawable.inapp_close_button else R.drawable.inapp_close_button_no_shadow
        val drawable = ContextCompat.getDrawable(context, id)
        // The cast needs both resources to be bitmap drawables; any other drawable type throws
        // ClassCastException.
        setImageDrawable(
            CloseButtonDrawable(context, (drawable as BitmapDrawable).bitmap, dimension.closeButtonSize.toInt(), hasShadow)
        )
    }
}

/*
 * An image view showing the delete drawable, sized from InAppDimensions and pinned to the bottom
 * centre of a RelativeLayout parent with a bottom margin. It starts GONE, so something else has to
 * reveal it.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.syleza.qg.R

class DeleteButton(context: Context, attributeSet: AttributeSet? = null) : AppCompatImageView(context, attributeSet) {
    init {
        val dimensions = InAppDimensions(context)
        val lp = RelativeLayout.LayoutParams(dimensions.deleteButtonSize.toInt(), dimensions.deleteButtonSize.toInt())
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL)
        lp.bottomMargin = dimensions.deleteButtonBottomMargin.toInt()

        setImageDrawable(ContextCompat.getDrawable(context, R.drawable.inapp_delete_button))
        layoutParams = lp
        visibility = GONE
    }
}

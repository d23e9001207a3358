/*
 * A 36 dp image view showing the close_button drawable that plays the modal_show or modal_hide
 * animation whenever its visibility actually changes.
 */
package com.minevel.aideal.view

import android.content.Context
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.minevel.aideal.R
import com.minevel.aideal.ext.dpToPx

class CloseButton(context: Context): AppCompatImageView(context) {
    init {
        this.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.close_button))
        val width = 36.dpToPx()
        // These FrameLayout params are replaced when CampaignLayout adds the button with its own
        // RelativeLayout params.
        layoutParams = FrameLayout.LayoutParams(width, width)
    }

    override fun setVisibility(visibility: Int) {
        // Returning early keeps repeated calls with the same visibility from replaying the
        // animation.
        if (visibility == getVisibility()) {
            return
        }
        when (visibility) {
            INVISIBLE, GONE -> startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.modal_hide))
            VISIBLE -> startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.modal_show))
        }
        super.setVisibility(visibility)
    }
}

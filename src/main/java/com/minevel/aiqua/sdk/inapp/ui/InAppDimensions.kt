/*
 * Reads the in-app sizes and margins from dimension resources when constructed, already in pixels
 * as getDimension returns them. Callers round with toInt where an int is needed, and each new
 * instance rereads the values from the given context's resources.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import com.syleza.qg.R

class InAppDimensions(context: Context) {
    val badgeSize: Float = context.resources.getDimension(R.dimen.badge_size)
    val badgeMargin: Float = context.resources.getDimension(R.dimen.badge_margin)
    val closeButtonSize: Float = context.resources.getDimension(R.dimen.close_button_size)
    val shadowSize: Float = context.resources.getDimension(R.dimen.shadow_size)
    val shadowShiftX: Float = context.resources.getDimension(R.dimen.shadow_shift_X)
    val shadowShiftY: Float = context.resources.getDimension(R.dimen.shadow_shift_Y)
    val deleteButtonSize: Float = context.resources.getDimension(R.dimen.delete_button_size)
    val deleteButtonBottomMargin: Float = context.resources.getDimension(R.dimen.delete_button_bottom_margin)
    val deleteDistance: Float = context.resources.getDimension(R.dimen.delete_distance)
    val messageStartMargin: Float = context.resources.getDimension(R.dimen.message_start_margin)
    val messageEndMargin: Float = context.resources.getDimension(R.dimen.message_end_margin)
}

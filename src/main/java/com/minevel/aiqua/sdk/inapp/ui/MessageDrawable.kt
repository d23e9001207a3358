/*
 * Draws a rounded speech bubble holding wrapped text, with a small triangular pointer on the side
 * given by direction. The constructor must run in order: the text paint is set up before
 * measuring, the width fixes the StaticLayout's wrap width, and the layout's height fixes the
 * drawable height. Both sizes are needed before the triangle path is built. draw paints the
 * bubble's shadow, the pointer, the bubble itself and finally the translated text into the bounds
 * kept from onBoundsChange.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

import androidx.core.content.ContextCompat

import com.syleza.qg.R

import kotlin.math.ceil
import kotlin.math.min

@Suppress("DEPRECATION")
class MessageDrawable(
    context: Context,
    private val text: String,
    maxWidth: Float,
    private val direction: BadgePosition
) : Drawable() {

    private val textPaint = TextPaint()
    private val strokePaint = Paint()
    private val trianglePath = Path()

    private val shadowPaint = Paint()
    private val bubblePaint = Paint()
    private val bounds = RectF()

    /**
     * Supplies the shadow size and shift, and the badgeSize used to place the pointer vertically.
     */
    private val shadowConfig = InAppDimensions(context)

    private val padding = context.resources.getDimension(R.dimen.message_padding)
    private val cornerRadius = context.resources.getDimension(R.dimen.message_corner_radius)
    private val triangleSize = context.resources.getDimension(R.dimen.message_box_triangle_size)
    private val triangleMargin = context.resources.getDimension(R.dimen.message_box_triangle_margin)

    private val textSize = context.resources.getDimension(R.dimen.message_text_size)
    private val textColor = ContextCompat.getColor(context, R.color.message_text)
    private val backgroundColor = ContextCompat.getColor(context, R.color.message_background)
    private val shadowColor = ContextCompat.getColor(context, R.color.inapp_shadow)

    private val width: Int
    private val textLayout: StaticLayout
    private val height: Int

    init {
        // Must come first because measureWidth measures the text with this paint's text size.
        createTextPaint()
        width = measureWidth(maxWidth)
        // The wrap width is what remains after the pointer margin and both paddings. Width 176,
        // margin 10 and padding 8 leave 150, so that text stays on one line.
        textLayout = StaticLayout(text, textPaint, width - triangleMargin.toInt() - (padding.toInt() * 2), Layout.Alignment.ALIGN_NORMAL, 1.0F, 0F, false)
        // Only vertical padding is added; the pointer takes no height.
        height = textLayout.height + (padding.toInt() * 2)

        createBubblePaint()
        createShadowPaint()
        createStrokePaint()
        buildTrianglePath()
    }

    /**
     * Single-line text width plus paddings and pointer margin, capped at maxWidth; rounded up to
     * Int so the wrap width is not below the text width. For example, text 150, padding 8 and
     * margin 10 give 176; with maxWidth 120 the result is 120 and the text wraps.
     */
    private fun measureWidth(maxWidth: Float): Int {
        val minWidth = textPaint.measureText(text) + (padding * 2) + triangleMargin
        return if (minWidth <= maxWidth) {
            ceil(minWidth).toInt()
        } else {
            maxWidth.toInt()
        }
    }

    /**
     * Builds the pointer with its tip at x 0 and its base triangleSize to the right, centered on
     * cornerY, the smaller of half the bubble height and half the badge size. For height 40,
     * badgeSize 60 and triangleSize 10, cornerY is 20 and the points are (0,20), (10,15) and
     * (10,25). For any direction other than LEFT, each x is mirrored as width minus x, so with
     * width 176 they become (176,20), (166,15) and (166,25).
     */
    private fun createTrianglePoints(): Array<Pair<Float, Float>> {
        val cornerY = min(height.toFloat() / 2, shadowConfig.badgeSize / 2)
        val pointA = Pair(0F, cornerY)
        val pointB = Pair(triangleSize, cornerY - (triangleSize / 2))
        val pointC = Pair(triangleSize, cornerY + (triangleSize / 2))

        val points = arrayOf(pointA, pointB, pointC)

        if (direction == BadgePosition.LEFT) return points

        val reversedPoints = ArrayList<Pair<Float, Float>>()
        for (i in 0..2) {
            val point = points[i]
            val revertedX = width - point.first
            reversedPoints.add(Pair(revertedX, point.second))
        }
        return reversedPoints.toTypedArray()
    }

    private fun createBubblePaint(): Paint {
        return bubblePaint.apply {
            isAntiAlias = true
            isDither = true
            color = backgroundColor
        }
    }

    private fun createShadowPaint(): Paint {
        return shadowPaint.apply {
            isAntiAlias = true
            isDither = true
            color = backgroundColor
            setShadowLayer(
                shadowConfig.shadowSize,
                shadowConfig.shadowShiftX,
                shadowConfig.shadowShiftY,
                shadowColor
            )
        }
    }

    private fun createTextPaint(): TextPaint {
        return textPaint.apply {
            isAntiAlias = true
            color = textColor
            textAlign = Paint.Align.LEFT
            textSize = this@MessageDrawable.textSize
        }
    }

    private fun createStrokePaint(): Paint {
        return strokePaint.apply {
            // With FILL_AND_STROKE the 4 px stroke widens the filled triangle by 2 px on each
            // side.
            strokeWidth = 4F
            color = backgroundColor
            style = Paint.Style.FILL_AND_STROKE
            isAntiAlias = true
            setShadowLayer(
                shadowConfig.shadowSize,
                shadowConfig.shadowShiftX,
                shadowConfig.shadowShiftY,
                shadowColor
            )
        }
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        this.bounds.set(bounds)
    }

    private fun buildTrianglePath() {
        val trianglePoints = createTrianglePoints()
        trianglePath.apply {
            fillType = Path.FillType.EVEN_ODD
            // Starting at point C and drawing lines through A, B and back to C traces the whole
            // triangle; close() then ends the contour.
            moveTo(trianglePoints[2].first, trianglePoints[2].second)
            for (i in 0..2) {
                lineTo(trianglePoints[i].first, trianglePoints[i].second)
            }
            close()
        }
    }

    override fun draw(canvas: Canvas) {
        // The rounded rectangle leaves triangleMargin free on the pointer's side so the triangle
        // sits outside it.
        val shadowBounds = when (direction) {
            BadgePosition.RIGHT -> RectF(bounds.left, bounds.top, bounds.right - triangleMargin, bounds.bottom)
            BadgePosition.LEFT -> RectF(bounds.left + triangleMargin, bounds.top, bounds.right, bounds.bottom)
        }
        canvas.drawRoundRect(shadowBounds, cornerRadius, cornerRadius, shadowPaint)
        canvas.drawPath(trianglePath, strokePaint)
        // The bubble is repainted after the pointer so it covers the pointer's shadow where that
        // shadow falls on the rectangle.
        canvas.drawRoundRect(shadowBounds, cornerRadius, cornerRadius, bubblePaint)
        canvas.apply {
            // save and restore keep the text translation from carrying over to later drawing on
            // the canvas.
            save()
            val textOffsetX = when (direction) {
                BadgePosition.LEFT -> triangleMargin + padding
                BadgePosition.RIGHT -> padding
            }
            translate(textOffsetX, padding)
            textLayout.draw(this)
            restore()
        }
    }

    override fun getIntrinsicHeight() = height

    override fun getIntrinsicWidth() = width

    override fun getOpacity() = PixelFormat.TRANSLUCENT

    override fun setAlpha(alpha: Int) {
        // Alpha, like the color filter, dither and bitmap filtering below, is applied to
        // shadowPaint only; the bubble, pointer and text paints keep their own settings.
        if (shadowPaint.alpha != alpha) {
            shadowPaint.alpha = alpha
            invalidateSelf()
        }
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        shadowPaint.colorFilter = colorFilter
    }

    override fun setDither(dither: Boolean) {
        shadowPaint.isDither = dither
        invalidateSelf()
    }

    override fun setFilterBitmap(filterBitmap: Boolean) {
        shadowPaint.isFilterBitmap = filterBitmap
        invalidateSelf()
    }
}

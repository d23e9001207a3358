/*
 * Draws a bitmap as a circle of a fixed diameter, optionally with a drop shadow under it. The
 * constructor crops the bitmap to its centered square, scales it to diameter, and wraps it in a
 * clamping BitmapShader on imagePaint. draw then fills ovals over the bounds copied in
 * onBoundsChange: first with shadowPaint when hasShadow is set, then with imagePaint. Alpha, color
 * filter, dither and bitmap filtering all apply to imagePaint alone.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

import androidx.core.content.ContextCompat

import com.syleza.qg.R

import kotlin.math.min

@Suppress("DEPRECATION")
class CloseButtonDrawable(context: Context, bitmap: Bitmap, private val diameter: Int,private val hasShadow: Boolean) : Drawable() {

    private val imagePaint = Paint()
    private val shadowPaint = Paint()
    private val bounds = RectF()
    /**
     * Supplies the shadow blur size and x/y shift used by shadowPaint.
     */
    private val shadowConfig = InAppDimensions(context)
    private val shadowColor = ContextCompat.getColor(context, R.color.inapp_shadow)

    init {
        val scaledBitmap = cropAndScale(bitmap)
        val imageShader = BitmapShader(scaledBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        createImagePaint(imageShader)
        if(hasShadow) {
            createShadowPaint()
        }
    }

    /**
     * Keeps the centered square of the source. A 200x100 bitmap gives smallSize 100, offsetX 50
     * and offsetY 0, and the 100x100 crop is then scaled with filtering to diameter x diameter.
     */
    private fun cropAndScale(bitmap: Bitmap): Bitmap {
        val smallSize = min(bitmap.width, bitmap.height)
        val offsetX = (bitmap.width - smallSize) / 2
        val offsetY = (bitmap.height - smallSize) / 2
        val croppedBitmap = Bitmap.createBitmap(bitmap, offsetX, offsetY, smallSize, smallSize)
        return Bitmap.createScaledBitmap(croppedBitmap, diameter, diameter, true)
    }

    private fun createShadowPaint(): Paint = shadowPaint.apply {
        color = Color.TRANSPARENT
        setShadowLayer(
            shadowConfig.shadowSize,
            shadowConfig.shadowShiftX,
            shadowConfig.shadowShiftY,
            shadowColor
        )
    }

    private fun createImagePaint(shader: BitmapShader): Paint = imagePaint.apply {
        isAntiAlias = true
        isDither = true
        setShader(shader)
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        // this.bounds is the private RectF copy that drawOval needs, not Drawable's own Rect.
        this.bounds.set(bounds)
    }

    override fun draw(canvas: Canvas) {
        if(hasShadow)
            // Drawn first so the shadow layer sits beneath the image oval.
            canvas.drawOval(this.bounds, shadowPaint)
        canvas.drawOval(this.bounds, imagePaint)
    }

    override fun getIntrinsicHeight(): Int = diameter

    override fun getIntrinsicWidth(): Int = diameter

    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun setAlpha(alpha: Int) {
        // Invalidates only when the alpha actually changes; setColorFilter below sets the filter
        // without invalidating.
        if (imagePaint.alpha != alpha) {
            imagePaint.alpha = alpha
            invalidateSelf()
        }
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        imagePaint.colorFilter = colorFilter
    }

    override fun setDither(dither: Boolean) {
        imagePaint.isDither = dither
        invalidateSelf()
    }

    override fun setFilterBitmap(filterBitmap: Boolean) {
        imagePaint.isFilterBitmap = filterBitmap
        invalidateSelf()
    }
}

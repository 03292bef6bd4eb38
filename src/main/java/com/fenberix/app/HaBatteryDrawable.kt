/*
 * Draws a battery outline with a terminal nub on the right and a fill bar in proportion to the
 * percentage. Everything uses one color, and each size comes from the bounds. setAlpha stores a
 * value that the next draw multiplies into the paint.
 */
package com.fenberix.app

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import kotlin.math.max

internal class HaBatteryDrawable(
    private val percent: Int?,
    private val color: Int,
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var alphaValue = 255
    override fun draw(canvas: Canvas) {
        val width = bounds.width().toFloat()
        val height = bounds.height().toFloat()
        val stroke = max(1f, height * .09f)
        val inset = height * .12f
        canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        paint.color = color
        // Setting the color just before this resets the alpha to the color's own, so the stored
        // alpha scales it on each draw instead of compounding.
        paint.alpha = paint.alpha * alphaValue / 255
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = stroke
        canvas.drawRoundRect(RectF(inset, inset, width * .88f, height - inset), inset, inset, paint)
        paint.style = Paint.Style.FILL
        canvas.drawRect(width * .93f, height * .35f, width, height * .65f, paint)
        // A null, zero or negative percent leaves the outline empty.
        val safe = percent?.takeIf { it > 0 }
        if (safe != null) {
            // The space runs from two insets to one inset inside the outline; for 26 by 16 bounds
            // the inset is 1.92, usable is 22.88 − 5.76 = 17.12, and 50% fills about 8.56.
            val usable = width * .88f - inset * 3
            val filled = RectF(inset * 2, inset * 2, inset * 2 + usable * safe / 100f, height - inset * 2)
            canvas.drawRoundRect(filled, height * .05f, height * .05f, paint)
        }
        canvas.restore()
    }
    override fun setAlpha(alpha: Int) { alphaValue = alpha; invalidateSelf() }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    @Deprecated("Deprecated in Android") override fun getOpacity() = PixelFormat.TRANSLUCENT
}

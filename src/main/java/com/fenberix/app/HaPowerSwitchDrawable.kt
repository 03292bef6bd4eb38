/*
 * Paints a switch whose colours depend only on the constructor flag: a pill-shaped track filling
 * the bounds, with the thumb at the right end when on and the left end when off.
 */
package com.fenberix.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/** Rounded on/off switch track with a round thumb. */
class HaPowerSwitchDrawable(private val on: Boolean) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val track = RectF()
    private var alphaValue = 255

    override fun draw(canvas: Canvas) {
        val width = bounds.width().toFloat()
        val height = bounds.height().toFloat()
        val radius = height / 2f
        track.set(bounds.left.toFloat(), bounds.top.toFloat(), bounds.right.toFloat(), bounds.bottom.toFloat())
        paint.color = if (on) Palette.accent else Palette.border
        // The colour is set first because assigning it resets alpha; the colour's own alpha is
        // then scaled, so 255 with setAlpha(128) gives 128.
        paint.alpha = paint.alpha * alphaValue / 255
        canvas.drawRoundRect(track, radius, radius, paint)
        paint.color = if (on) Color.WHITE else Palette.muted
        paint.alpha = paint.alpha * alphaValue / 255
        // With the intrinsic 38×22 bounds, radius is 11, so the thumb centre is at left+27 when on
        // and left+11 when off, drawn with radius 7.7.
        val thumbX = bounds.left + if (on) width - radius else radius
        canvas.drawCircle(thumbX, bounds.top + radius, radius * 0.7f, paint)
    }

    override fun setAlpha(alpha: Int) {
        alphaValue = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    override fun getIntrinsicWidth(): Int = 38
    override fun getIntrinsicHeight(): Int = 22
}

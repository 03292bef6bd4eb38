/*
 * Draws a rounded card in the card color with a thin accent band across its top edge. Colors are
 * read from Palette once, at construction, so a theme change needs a new instance.
 */
package com.fenberix.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/** Theme-aware rounded card with an accent stripe along the top edge. */
internal class HaWeatherBackdrop(density: Float) : Drawable() {
    private val card = Palette.card
    private val accent = Palette.accent
    /**
     * Both sizes scale with the density passed in: at 3.0 the radius is 42 px and the stripe is 9
     * px.
     */
    private val radius = 14f * density
    private val stripe = 3f * density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var paintAlpha = 255

    override fun draw(canvas: Canvas) {
        val rect = RectF(bounds)
        val edge = Path().apply { addRoundRect(rect, radius, radius, Path.Direction.CW) }
        paint.color = card
        paint.alpha = Color.alpha(card) * paintAlpha / 255
        canvas.drawPath(edge, paint)
        canvas.save()
        // Clipping to the rounded outline makes the stripe's ends follow the top corners. Save and
        // restore keep the clip from reaching later drawing.
        canvas.clipPath(edge)
        paint.color = accent
        paint.alpha = Color.alpha(accent) * paintAlpha / 255
        canvas.drawRect(rect.left, rect.top, rect.right, rect.top + stripe, paint)
        canvas.restore()
    }

    override fun setAlpha(alpha: Int) {
        paintAlpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    /**
     * Reported as translucent because the corners outside the rounded path stay unpainted.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}

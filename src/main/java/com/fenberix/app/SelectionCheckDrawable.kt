/*
 * Selection drawing is driven by two flags: onStateChange copies checked and enabled from the
 * drawable state of the view, and draw uses them to pick a filled circle with a tick or a dark
 * disc with a white ring. The paints and the tick path are kept as fields and reused on every
 * draw.
 */
package com.fenberix.app

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * The round check box of a selectable gallery card, sizePx square: a translucent ring while
 * unchecked, a filled circle of color with a white tick once checked. It follows the check box's
 * checked and enabled states.
 */
internal class SelectionCheckDrawable(private val sizePx: Int, private val color: Int) : Drawable() {
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val tick = Path()
    private var checked = false
    private var enabled = true

    override fun getIntrinsicWidth() = sizePx
    override fun getIntrinsicHeight() = sizePx
    override fun isStateful() = true

    override fun onStateChange(state: IntArray): Boolean {
        val nowChecked = android.R.attr.state_checked in state
        val nowEnabled = android.R.attr.state_enabled in state
        // Returning false tells the framework nothing changed, so no redraw follows. After
        // invalidateSelf, true asks for one.
        if (nowChecked == checked && nowEnabled == enabled) return false
        checked = nowChecked
        enabled = nowEnabled
        invalidateSelf()
        return true
    }

    override fun draw(canvas: Canvas) {
        val box = bounds
        // The circle takes half of the box, centred, so the touch target stays 48dp.
        val radius = minOf(box.width(), box.height()) * 0.25f
        val cx = box.exactCenterX()
        val cy = box.exactCenterY()
        // Disabled dims the drawing to 115 of 255, about 45% opacity.
        val alpha = if (enabled) 255 else 115
        // Example: a 48px box gives radius 12 and a stroke of 1.92px.
        stroke.strokeWidth = radius * 0.16f
        if (checked) {
            fill.color = color
            fill.alpha = alpha
            canvas.drawCircle(cx, cy, radius, fill)
            stroke.color = android.graphics.Color.WHITE
            stroke.alpha = alpha
            // The path is reused, so reset drops the previous tick before it is rebuilt.
            tick.reset()
            tick.moveTo(cx - radius * 0.45f, cy + radius * 0.02f)
            tick.lineTo(cx - radius * 0.12f, cy + radius * 0.35f)
            tick.lineTo(cx + radius * 0.48f, cy - radius * 0.32f)
            canvas.drawPath(tick, stroke)
        } else {
            // Setting this color also sets fill alpha to 0x66, so the disc looks the same whether
            // enabled or not; only the ring dims.
            fill.color = 0x66000000
            canvas.drawCircle(cx, cy, radius, fill)
            stroke.color = android.graphics.Color.WHITE
            stroke.alpha = alpha
            // Strokes are centred on the path, so shrinking by half the stroke keeps the ring's
            // outer edge on radius.
            canvas.drawCircle(cx, cy, radius - stroke.strokeWidth / 2, stroke)
        }
    }

    /**
     * Outside alpha and color filters are ignored; only enabled changes the alpha.
     */
    override fun setAlpha(alpha: Int) = Unit
    override fun setColorFilter(colorFilter: ColorFilter?) = Unit
    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}

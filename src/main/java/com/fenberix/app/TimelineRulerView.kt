/*
 * Draws the timeline ruler within the canvas clip only, walking backward in time from the top of
 * the clip to just below its bottom. Short minor ticks use the density's minor step, in seconds.
 * Ticks that fall on the label step become longer and get a formatted time label. Vertical
 * positions come from timelineY, so the ticks line up with the other timeline content.
 */
package com.fenberix.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import androidx.core.graphics.ColorUtils
import kotlin.math.floor

class TimelineRulerView(
    context: Context,
    private val anchorSec: Double,
    private val topPx: Int,
    private val pixelsPerMinute: Int,
    private val density: Int,
    private val formatTime: (Double) -> String
) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val dp = resources.displayMetrics.density

    override fun onDraw(canvas: Canvas) {
        val clip = canvas.clipBounds
        val minorStep = timelineMinorStep(density)
        val majorStep = timelineLabelStep(density) * 60L
        // Converts the clip top into a time and rounds it down to a minor step, so drawing begins
        // on a tick boundary at or below the visible top.
        val first = floor((anchorSec - (clip.top - topPx).coerceAtLeast(0).toDouble() / pixelsPerMinute * 60.0) / minorStep) * minorStep
        // Subtracting one extra minor step lets a tick that sits just below the clip bottom still
        // be drawn.
        val last = anchorSec - (clip.bottom - topPx).toDouble() / pixelsPerMinute * 60.0 - minorStep
        paint.strokeWidth = dp
        paint.textSize = 12 * resources.displayMetrics.scaledDensity
        var tick = first
        while (tick >= last) {
            val y = timelineY(anchorSec, tick, topPx, pixelsPerMinute).toFloat()
            // A tick is major when its whole seconds divide evenly by the label step in seconds;
            // for example, a label step of 2 min makes 240 s major and 270 s minor.
            val major = tick.toLong() % majorStep == 0L
            paint.color = if (major) Palette.tick else ColorUtils.blendARGB(Palette.backgroundAlt, Palette.tick, .70f)
            canvas.drawLine(4 * dp, y, (if (major) 26 else 12) * dp, y, paint)
            if (major) {
                paint.color = Palette.muted
                canvas.drawText(formatTime(tick), 28 * dp, y + 4 * dp, paint)
            }
            tick -= minorStep
        }
    }
}

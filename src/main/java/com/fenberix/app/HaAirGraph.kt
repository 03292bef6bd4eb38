/*
 * Draws one air metric's history as a line. Time is spread across the view's width, and values are
 * scaled between the filtered minimum and maximum plus a margin. Readings that are null or fail
 * the metric's validity check become gaps that lift the pen.
 */
package com.fenberix.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

class HaAirGraph(
    context: Context,
    private val history: HaAirHistory,
    private val metric: HaAirMetric,
    private val color: Int
) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    override fun onDraw(canvas: Canvas) {
        val points = history.points
            .map { point -> point.copy(value = point.value?.takeIf { haAirValidNumber(metric, it) }) }
        val values = points.mapNotNull(HaAirPoint::value)
        if (values.isEmpty() || width < 8 || height < 8) return
        val padding = 5f * resources.displayMetrics.density
        val low = values.minOrNull()!!
        val high = values.maxOrNull()!!
        val span = high - low
        // The vertical margin is at least 1, or a tenth of the range if larger, so a flat series
        // (span 0) maps to ratio (0 + 1) / (0 + 2) = 0.5, the middle of the plot.
        val extra = maxOf(1.0, span * 0.1)
        var pen = false
        path.reset()
        paint.color = color
        paint.strokeWidth = 1.8f * resources.displayMetrics.density
        paint.style = Paint.Style.STROKE
        for (point in points) {
            val value = point.value
            if (value == null) {
                pen = false
                continue
            }
            val x = padding + (width - padding * 2) * ((point.time - history.start).toDouble() /
                (history.end - history.start)).coerceIn(0.0, 1.0).toFloat()
            val ratio = (value - low + extra) / (span + extra * 2)
            val y = height - padding - (height - padding * 2) * ratio.toFloat()
            // The first point of each segment is also drawn as a dot, so a lone reading between
            // gaps stays visible.
            if (pen) path.lineTo(x, y) else {
                path.moveTo(x, y)
                canvas.drawPoint(x, y, paint)
            }
            pen = true
        }
        canvas.drawPath(path, paint)
        paint.style = Paint.Style.FILL
    }
}

/*
 * Draws the history as a line chart over four horizontal grid lines. Time maps to x between start
 * and end, and value maps to y between the smallest and largest value. Nothing is drawn when no
 * point has a value or the time span is empty.
 */
package com.fenberix.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

class HaSensorGraph(context: Context, private val history: HaAirHistory) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    override fun onDraw(canvas: Canvas) {
        val values = history.points.mapNotNull { it.value }
        if (values.isEmpty() || history.end <= history.start) return
        val padding = 10 * resources.displayMetrics.density
        // Range is at least 1.0, so a flat series does not divide by zero: all values 20 put every
        // point on the bottom edge.
        val min = values.minOrNull()!!; val max = values.maxOrNull()!!; val range = (max - min).coerceAtLeast(1.0)
        paint.color = Palette.border; paint.strokeWidth = resources.displayMetrics.density
        // The four lines sit at 0, 1/3, 2/3 and all of the inner height.
        repeat(4) { index -> val y = padding + (height - 2 * padding) * index / 3f; canvas.drawLine(padding, y, width - padding, y, paint) }
        val path = Path(); var started = false
        paint.color = Palette.accent; paint.strokeWidth = 2 * resources.displayMetrics.density; paint.style = Paint.Style.STROKE
        // A point without a value breaks the line; the next valued point starts a new segment.
        history.points.forEach { point ->
            val value = point.value ?: run { started = false; return@forEach }
            // Clamping pins out-of-window times to the edges: start 0, end 100, time 25 lands a
            // quarter across.
            val x = padding + (width - 2 * padding) * ((point.time - history.start).toDouble() / (history.end - history.start)).coerceIn(0.0, 1.0).toFloat()
            // The value is subtracted from the bottom because canvas y grows downward, which puts
            // the maximum at the top.
            val y = height - padding - (height - 2 * padding) * ((value - min) / range).coerceIn(0.0, 1.0).toFloat()
            // A dot marks each segment start, so a lone valued point stays visible.
            if (started) path.lineTo(x, y) else { path.moveTo(x, y); canvas.drawPoint(x, y, paint) }
            started = true
        }
        canvas.drawPath(path, paint); paint.style = Paint.Style.FILL
    }
}

/*
 * Draws a metric reading as a rounded track, colored zones and a ringed marker, all scaled by
 * screen density. Each pair of neighboring bounds from metric.min through the cuts to metric.max
 * becomes one zone. A reading with no level shows only the empty track.
 */
package com.fenberix.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/** A horizontal track of colored zones between the metric's cuts, with a marker at the reading. */
internal class HaAirGauge(
    context: Context,
    private val metric: HaAirMetric,
    private val reading: HaAirReading,
) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        val density = resources.displayMetrics.density
        val inset = 4 * density + 1f
        val left = inset
        val right = width - inset
        val center = height / 2f
        if (right <= left) return
        val track = RectF(left, center - 3 * density, right, center + 3 * density)
        paint.color = Palette.surface
        canvas.drawRoundRect(track, 3 * density, 3 * density, paint)
        if (reading.level == null) return
        val bounds = listOf(metric.min) + metric.cuts + metric.max
        // Zone indices run 2,1,0,1,2 for band metrics and 0,1,2 otherwise, so zones[index] needs
        // four cuts for a band metric and two otherwise.
        val zones = if (metric.band) listOf(2, 1, 0, 1, 2) else listOf(0, 1, 2)
        bounds.windowed(2).forEachIndexed { index, pair ->
            val start = ((pair[0] - metric.min) / (metric.max - metric.min)).toFloat()
                .coerceIn(0f, 1f)
            val stop = ((pair[1] - metric.min) / (metric.max - metric.min)).toFloat()
                .coerceIn(0f, 1f)
            paint.color = haAirColor(zones[index])
            canvas.drawRect(
                left + (right - left) * start, track.top,
                left + (right - left) * stop, track.bottom, paint,
            )
        }
        // A reading with a level must also carry a fraction, or requireNotNull throws here.
        val positionX = left + (right - left) * requireNotNull(reading.fraction)
        paint.color = Palette.card
        // Circles of radius 6, 5 and 4 density units give a card-colored outline, a white ring and
        // a level-colored dot.
        canvas.drawCircle(positionX, center, 6 * density, paint)
        paint.color = 0xFFFFFFFF.toInt()
        canvas.drawCircle(positionX, center, 5 * density, paint)
        paint.color = haAirColor(reading.level)
        canvas.drawCircle(positionX, center, 4 * density, paint)
    }
}

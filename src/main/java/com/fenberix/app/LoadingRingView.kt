/*
 * Draws a circular loading indicator: a faint full ring, plus a bright arc and a wider, softer
 * glow arc whose start angle follows progress, so changing progress over time makes the arcs turn.
 */
package com.fenberix.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

internal class LoadingRingView(context: Context) : View(context) {
    private val density = resources.displayMetrics.density
    private val bounds = RectF()
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeWidth = 2.2f * density
        color = Palette.divider
    }
    private val accentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeWidth = 3.2f * density
        color = Palette.accent
    }
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeWidth = 6.5f * density
        color = 0x25FF2D70
    }
    var progress = 0f
        set(value) {
            field = value
            invalidate()
        }
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val inset = 10f * density
        // The 10dp inset is larger than half of the widest stroke (6.5dp glow), so every stroke
        // stays inside the view's edges.
        bounds.set(inset, inset, width - inset, height - inset)
        canvas.drawOval(bounds, trackPaint)
        // A progress of 0 starts the arcs at the top (-90°), and each whole unit adds a full turn;
        // for example, 0.25 starts them at 0°, the right side.
        val start = -90f + progress * 360f
        canvas.drawArc(bounds, start, 112f, false, glowPaint)
        canvas.drawArc(bounds, start, 92f, false, accentPaint)
        // A short arc in the track colour, drawn 178° beyond the accent arc's start, on the far
        // side of the ring.
        canvas.drawArc(bounds, start + 178f, 34f, false, trackPaint)
    }
}

/*
 * Draws the thumbnail held by DigitalVideoZoomFrame and outlines on it the rectangle returned by
 * zoomState.viewport(). It keeps no image of its own: each onDraw reads frame.thumbnail and
 * zoomState, and draws nothing if the bitmap is missing or recycled.
 */
package com.fenberix.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

internal class DigitalVideoZoomOverview(context: Context, private val frame: DigitalVideoZoomFrame) : View(context) {
    private val imagePaint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    private val border = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = frame.dp(2).toFloat()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bitmap = frame.thumbnail?.takeUnless { it.isRecycled } ?: return
        val padding = frame.dp(2).toFloat()
        // Fits the bitmap inside a 2dp inset and keeps its ratio. A 256x144 bitmap in an 88x56
        // view at density 1 gets a scale of min(84/256, 52/144) = 0.328, so it is drawn at 84x47,
        // centered.
        val scale = minOf((width - padding * 2) / bitmap.width, (height - padding * 2) / bitmap.height)
        if (scale <= 0f) return
        val drawWidth = bitmap.width * scale
        val drawHeight = bitmap.height * scale
        val destination = RectF(
            (width - drawWidth) / 2f,
            (height - drawHeight) / 2f,
            (width + drawWidth) / 2f,
            (height + drawHeight) / 2f,
        )
        canvas.drawBitmap(bitmap, null, destination, imagePaint)
        border.color = Palette.accent
        // The viewport edges are multiplied by the drawn size, so they are read as fractions of
        // the image.
        val viewport = frame.zoomState.viewport()
        canvas.drawRect(
            RectF(
                destination.left + viewport.left * drawWidth,
                destination.top + viewport.top * drawHeight,
                destination.left + viewport.right * drawWidth,
                destination.top + viewport.bottom * drawHeight,
            ),
            border,
        )
    }
}

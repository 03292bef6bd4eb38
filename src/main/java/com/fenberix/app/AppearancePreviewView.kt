/*
 * Draws a static mock-up of the player screen. The feed area is filled with the thumbnail, or with
 * a placeholder label, and a text badge sits over it. Below it, a 40 dp timeline strip shows
 * ticks, a playhead and a handle. Palette colours, the text size, the icon switch and the timeline
 * colour are all read during each draw, so invalidate after a setting changes is enough to refresh
 * the view. showThumbnail swaps the image and invalidates.
 */
package com.fenberix.app

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import kotlin.math.max

/** Aperçu du rendu de la timeline selon les réglages d'apparence (icônes, échelle de texte). */
class AppearancePreviewView(context: Context, private var thumbnail: Bitmap?) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val prefs = context.getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE)
    private val density = resources.displayMetrics.density

    init {
        contentDescription = context.getString(R.string.appearance_preview)
    }

    fun showThumbnail(bitmap: Bitmap) { thumbnail = bitmap; invalidate() }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val w = width.toFloat()
        val timelineTop = height - 40f * density
        val feed = RectF(0f, 0f, w, timelineTop)
        // The clip keeps the image and the badge inside the feed area. restore comes before the
        // timeline, so the strip is drawn without clipping.
        canvas.save()
        canvas.clipRect(feed)
        paint.color = Palette.surface
        canvas.drawRect(feed, paint)
        val image = thumbnail
        // A recycled bitmap cannot be drawn, so it falls back to the placeholder text, as a null
        // one does.
        if (image != null && !image.isRecycled) {
            // Center-crop: the larger ratio makes the image cover the whole feed, and clipRect
            // cuts off the overflow. Example: a 1000×500 image in a 400×300 feed scales by
            // max(0.4, 0.6)=0.6 to 600×300 and is drawn from x=-100 to x=500.
            val scale = max(w / image.width, timelineTop / image.height)
            val dw = image.width * scale
            val dh = image.height * scale
            canvas.drawBitmap(image, null, RectF((w - dw) / 2f, (timelineTop - dh) / 2f, (dw + w) / 2f, (dh + timelineTop) / 2f), paint)
        } else {
            paint.color = Palette.muted
            paint.textSize = resources.displayMetrics.scaledDensity * 14f
            canvas.drawText(context.getString(R.string.appearance_preview), 14f * density, timelineTop / 2f, paint)
        }
        paint.color = 0x99000000.toInt()
        val badge = RectF(10f * density, timelineTop - 32f * density, 142f * density, timelineTop - 8f * density)
        canvas.drawRoundRect(badge, 6f * density, 6f * density, paint)
        paint.color = android.graphics.Color.WHITE
        // The badge text follows the textSize preference. For example, "large" gives 12 × 1.1 =
        // 13.2 scaled units.
        paint.textSize = resources.displayMetrics.scaledDensity * 12f * Appearance.textScale(prefs.getString("textSize", null))
        val showIcon = prefs.getBoolean("showCameraSourceIcons", true)
        if (showIcon) {
            context.getDrawable(R.drawable.ic_source_frigate)?.mutate()?.apply {
                setTint(android.graphics.Color.WHITE)
                setBounds((18 * density).toInt(), (timelineTop - 27 * density).toInt(), (32 * density).toInt(), (timelineTop - 13 * density).toInt())
                draw(canvas)
            }
        }
        // The label moves right to leave room for the icon when the icon is shown.
        canvas.drawText(context.getString(R.string.cameras), if (showIcon) 40f * density else 18f * density, timelineTop - 15f * density, paint)
        canvas.restore()
        paint.color = Palette.card
        canvas.drawRect(0f, timelineTop, w, height.toFloat(), paint)
        paint.color = Palette.tick
        paint.strokeWidth = density
        // 21 ticks sit at 20 equal steps between 12 dp margins. Every fifth tick (indices 0, 5,
        // 10, 15 and 20) is 5 dp longer.
        repeat(21) { index ->
            val x = 12f * density + (w - 24f * density) * index / 20f
            canvas.drawLine(x, 10f * density + timelineTop, x, timelineTop + (if (index % 5 == 0) 22f else 17f) * density, paint)
        }
        // The playhead and the handle share one colour, from the stored timelineColor choice
        // (default "accent") resolved against Palette.accent.
        paint.color = timelineColor(prefs.getString("timelineColor", "accent"), Palette.accent)
        paint.strokeWidth = density * 2f
        // The playhead at 42% and the handle from 60% to 90% of the width are fixed positions for
        // the preview.
        val playX = w * 0.42f
        canvas.drawLine(playX, timelineTop + 5f * density, playX, height - 4f * density, paint)
        val handle = RectF(w * 0.6f, 26f * density + timelineTop, 0.9f * w, timelineTop + 30f * density)
        canvas.drawRoundRect(handle, 2f * density, 2f * density, paint)
    }
}

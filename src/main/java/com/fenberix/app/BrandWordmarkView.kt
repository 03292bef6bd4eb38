/*
 * Draws a brand bitmap scaled to fit and centred, recoloured to the current accent. Landscape mode
 * decodes the dark and light wordmark resources; portrait mode paints the loading eye and a slogan
 * onto a blank bitmap sized like the vertical brand resource. Both variants are built once; onDraw
 * re-tints them through BrandPixels.withAccent whenever Palette.accent differs from the cached
 * value, then picks one by darkBackground or, when that is null, by Palette.dark. onMeasure and
 * onDraw both take the aspect ratio from crop.
 */
package com.fenberix.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.View

class BrandWordmarkView(
    context: Context,
    private val maxWidthDp: Int,
    /**
     * Pin the asset: true = the "dark" wordmark bitmap, false = the "light"
     * asset. Null follows `Palette.dark`.
     */
    private val darkBackground: Boolean? = null,
    private val portrait: Boolean = false
) : View(context) {
    /**
     * Decoded at half resolution like the wordmarks; its size defines crop and, in portrait, the
     * size of the composed canvas.
     */
    private val source = BitmapFactory.decodeResource(
        resources,
        if (portrait) R.drawable.fenberix_brand_vertical else R.drawable.fenberix_wordmark_dark,
        BitmapFactory.Options().apply { inSampleSize = 2 }
    )
    private val crop = Rect(0, 0, source.width, source.height)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * Index 0 is the light variant and index 1 the dark one; onDraw selects by that order.
     */
    private val artwork = listOf(false, true).map { dark ->
        if (!portrait) {
            BitmapFactory.decodeResource(
                resources,
                if (dark) R.drawable.fenberix_wordmark_dark else R.drawable.fenberix_wordmark_light,
                BitmapFactory.Options().apply { inSampleSize = 2 }
            )
        } else {
            Bitmap.createBitmap(crop.width(), crop.height(), Bitmap.Config.ARGB_8888).also { bitmap ->
                val canvas = Canvas(bitmap)
                // The eye is a square 22.5% of the width, centred horizontally, with its bottom at
                // 59% of the height; for example a 400x600 source gives size 90, left 155, bottom
                // 354.
                val eyeSize = (source.width * 0.225f).toInt()
                val eyeLeft = (source.width - eyeSize) / 2
                val eyeBottom = (source.height * 0.59f).toInt()
                context.getDrawable(R.drawable.fenberix_loading_eye)!!.mutate().apply {
                    setBounds(eyeLeft, eyeBottom - eyeSize, eyeLeft + eyeSize, eyeBottom)
                    draw(canvas)
                }
                val slogan = BitmapFactory.decodeResource(
                    resources,
                    if (dark) R.drawable.fenberix_slogan_dark else R.drawable.fenberix_slogan_light
                )
                // The slogan spans 90% of the width with its aspect ratio kept, and its top sits
                // at 70% of the height.
                val sloganWidth = source.width * 0.9f
                val sloganHeight = slogan.height * sloganWidth / slogan.width
                val sloganTop = source.height * 0.7f
                canvas.drawBitmap(
                    slogan,
                    null,
                    RectF(
                        (source.width - sloganWidth) / 2f,
                        sloganTop,
                        (source.width + sloganWidth) / 2f,
                        sloganHeight + sloganTop
                    ),
                    paint
                )
                slogan.recycle()
            }
        }
    }
    /**
     * Starts as the untinted list itself; the identity check in onDraw keeps those originals from
     * being recycled.
     */
    private var tintedArtwork = artwork
    private var cachedAccent: Int? = null

    init {
        contentDescription = if (portrait) "Fenberix · EVERY CAMERA. ONE PLACE." else "Fenberix"
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidth = (maxWidthDp * resources.displayMetrics.density).toInt()
        val width = resolveSize(maxWidth, widthMeasureSpec)
        // Height follows the crop aspect ratio at no more than maxWidth; for example crop 400x100,
        // maxWidth 300 px and width 500 give a height of 75.
        val height = minOf(width, maxWidth) * crop.height() / crop.width()
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        if (cachedAccent != Palette.accent) {
            if (tintedArtwork !== artwork) tintedArtwork.forEach { it.recycle() }
            tintedArtwork = artwork.map { bitmap ->
                val pixels = IntArray(bitmap.width * bitmap.height)
                bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
                for (index in pixels.indices)
                    pixels[index] = BrandPixels.withAccent(pixels[index], Palette.accent)
                Bitmap.createBitmap(pixels, bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            }
            cachedAccent = Palette.accent
        }
        val bitmap = tintedArtwork[if (darkBackground ?: Palette.dark) 1 else 0]
        // Contain fit: the smaller axis ratio keeps the whole bitmap visible, and the leftover
        // space is split evenly on both sides.
        val scale = minOf(width.toFloat() / crop.width(), height.toFloat() / crop.height())
        val drawnWidth = crop.width() * scale
        val drawnHeight = crop.height() * scale
        val left = (width - drawnWidth) / 2f
        val top = (height - drawnHeight) / 2f
        canvas.drawBitmap(
            bitmap,
            null,
            RectF(left, top, (width + drawnWidth) / 2f, (height + drawnHeight) / 2f),
            paint
        )
    }
}

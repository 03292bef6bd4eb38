package com.fenberix.app

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * Draws a stroked weather glyph for a weather condition on a 48x48 grid.
 * Unknown conditions get a muted warning mark.
 */
internal class HaWeatherSymbol(private val condition: String) : Drawable() {
    /**
     * Every glyph is drawn as outlines only, because the paint strokes and never fills. Round caps
     * and joins soften the line ends and corners.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2.2f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    /**
     * The accent colour is read once, when the drawable is built. Each branch resets paint.color
     * to this value before drawing.
     */
    private val ink = haWeatherAccent()
    /**
     * Holds the alpha given to setAlpha. 255 means fully opaque, and draw checks for it to pick
     * how to save the canvas.
     */
    private var drawAlpha = 255

    override fun draw(canvas: Canvas) {
        // At full alpha a plain save is enough. Otherwise an offscreen layer is composited at
        // drawAlpha, so overlapping strokes fade as one image. Either save is paired with the
        // restore at the end of draw.
        if (drawAlpha == 255) canvas.save() else canvas.saveLayerAlpha(null, drawAlpha)
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        // Maps the 48-unit grid onto the bounds. For example, 96x96 bounds give a scale of 2, so
        // grid point (24,24) lands 48px right of and below the top-left corner. Non-square bounds
        // stretch the glyph.
        canvas.scale(bounds.width() / 48f, bounds.height() / 48f)
        paint.color = ink
        // Conditions must match these strings exactly. Any other value falls through to the
        // warning mark.
        when (condition) {
            "clear-night" -> {
                val moon = Path().apply {
                    moveTo(31f, 7f)
                    cubicTo(9f, 6f, 3f, 35f, 27f, 40f)
                    cubicTo(36f, 42f, 43f, 35f, 43f, 28f)
                    cubicTo(25f, 34f, 17f, 18f, 31f, 7f)
                }
                canvas.drawPath(moon, paint)
            }
            "cloudy" -> drawCloud(canvas)
            "fog" -> {
                drawCloud(canvas)
                paint.color = ink
                polyline(canvas, 9f, 39f, 38f, 39f)
                polyline(canvas, 13f, 44f, 33f, 44f)
            }
            "hail", "snowy" -> {
                drawCloud(canvas)
                paint.color = ink
                // Draws three small X-shaped flakes under the cloud. For x=14 the strokes run from
                // (12,40) to (16,44) and from (16,40) to (12,44).
                listOf(14f, 25f, 36f).forEach { x ->
                    polyline(canvas, x - 2f, 40f, x + 2f, 44f)
                    polyline(canvas, x + 2f, 40f, x - 2f, 44f)
                }
            }
            "lightning", "lightning-rainy" -> {
                drawCloud(canvas)
                paint.color = ink
                // A zigzag bolt that starts inside the cloud and ends at y 47, below the cloud's
                // base at y 33.
                polyline(canvas, 26f, 31f, 20f, 39f, 27f, 39f, 22f, 47f)
                if (condition == "lightning-rainy") {
                    paint.color = ink
                    // A single extra rain streak, drawn only for the rainy variant.
                    polyline(canvas, 12f, 38f, 9f, 43f)
                }
            }
            "partlycloudy" -> {
                // A small sun in the upper left, with the cloud outline drawn over it. Since
                // nothing is filled, the sun stays visible behind the cloud.
                drawSun(canvas, 13f, 14f, 5f)
                drawCloud(canvas)
            }
            "pouring", "rainy" -> {
                drawCloud(canvas)
                drawRain(canvas)
            }
            "snowy-rainy" -> {
                drawCloud(canvas)
                paint.color = ink
                listOf(14f, 25f, 36f).forEach { x ->
                    polyline(canvas, x - 2f, 40f, x + 2f, 44f)
                    polyline(canvas, x + 2f, 40f, x - 2f, 44f)
                }
                drawRain(canvas)
            }
            "sunny" -> drawSun(canvas)
            "windy", "windy-variant" -> {
                paint.color = ink
                // Each pair is (y, end). The stroke runs flat from x 6 to end, then curls up. For
                // (13, 32) it finishes at (34, 3).
                listOf(Pair(13f, 32f), Pair(24f, 40f), Pair(35f, 28f)).forEach { run ->
                    val (y, end) = run
                    canvas.drawPath(Path().apply {
                        moveTo(6f, y)
                        lineTo(end, y)
                        cubicTo(end + 9f, y, end + 9f, y - 12f, end + 2f, y - 10f)
                    }, paint)
                }
            }
            else -> {
                // The fallback glyph is a circle with a bar and a dot, drawn in the muted colour.
                paint.color = Palette.muted
                canvas.drawCircle(24f, 24f, 15f, paint)
                polyline(canvas, 24f, 15f, 24f, 25f)
                canvas.drawPoint(24f, 32f, paint)
            }
        }
        canvas.restore()
    }

    /**
     * Takes x,y pairs, starting at the first pair. It needs an even count of at least two values,
     * or the indexing fails.
     */
    private fun polyline(canvas: Canvas, vararg values: Float) {
        val path = Path().apply {
            moveTo(values[0], values[1])
            for (index in 2 until values.size step 2) lineTo(values[index], values[index + 1])
        }
        canvas.drawPath(path, paint)
    }

    /**
     * The defaults give a full-size sun centred on the grid.
     */
    private fun drawSun(canvas: Canvas, x: Float = 24f, y: Float = 24f, radius: Float = 9f) {
        paint.color = ink
        canvas.drawCircle(x, y, radius, paint)
        repeat(8) { index ->
            val angle = index * kotlin.math.PI / 4
            val cos = kotlin.math.cos(angle).toFloat()
            val sin = kotlin.math.sin(angle).toFloat()
            canvas.drawLine(x + cos * (radius + 4f), y + sin * (radius + 4f), x + cos * (radius + 8f), y + sin * (radius + 8f), paint)
        }
    }

    private fun drawCloud(canvas: Canvas) {
        paint.color = ink
        val cloud = Path().apply {
            // Three curved lobes form the top. The outline closes with a flat base at y 33, which
            // leaves the rows below free for precipitation.
            moveTo(12f, 32f)
            cubicTo(2f, 32f, 3f, 18f, 13f, 18f)
            cubicTo(15f, 6f, 34f, 6f, 36f, 21f)
            cubicTo(46f, 20f, 48f, 33f, 37f, 33f)
            lineTo(12f, 33f)
        }
        canvas.drawPath(cloud, paint)
    }

    private fun drawRain(canvas: Canvas) {
        paint.color = ink
        // Three slanted streaks, each ending 3 units left of where it starts.
        listOf(15f, 24f, 33f).forEach { x -> canvas.drawLine(x, 38f, x - 3f, 44f, paint) }
    }

    /**
     * The alpha is applied through the layer in draw, not through the paint.
     */
    override fun setAlpha(alpha: Int) { drawAlpha = alpha; invalidateSelf() }
    /**
     * The filter goes on the shared paint, so it tints every glyph, including the fallback.
     */
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter; invalidateSelf() }
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    /**
     * Matches the 48-unit grid, so drawing at intrinsic size uses a scale of 1.
     */
    override fun getIntrinsicWidth(): Int = 48
    override fun getIntrinsicHeight(): Int = 48
}

/*
 * Per-pixel ARGB transforms for a brand image. They turn brightness on a dark background into
 * alpha and ink neutral lettering dark in light mode. They also shift reddish pixels toward an
 * accent colour.
 */
package com.fenberix.app

import android.graphics.Color

object BrandPixels {
    /**
     * Brightest channel acts as coverage: (128,64,0) gives alpha 116*255/243=121 and colour scaled
     * to full brightness, (255,127,0).
     */
    fun foreground(pixel: Int, dark: Boolean, lettering: Boolean): Int {
        val red = pixel shr 16 and 255
        val green = pixel shr 8 and 255
        val blue = pixel and 255
        val luminance = maxOf(red, green, blue)
        if (luminance <= 12) return Color.TRANSPARENT
        val alpha = (luminance - 12) * 255 / 243
        // In light mode, neutral lettering pixels are drawn in a dark ink colour.
        val neutral = luminance - minOf(red, green, blue) < luminance / 4
        val color = if (!dark && lettering && neutral) 0x202127
        else (red * 255 / luminance shl 16) or (green * 255 / luminance shl 8) or (blue * 255 / luminance)
        return (alpha shl 24) or color
    }

    // Keeps the pixel's own alpha; only neutral lettering in light mode is recoloured.
    fun transparentForeground(pixel: Int, dark: Boolean, lettering: Boolean): Int {
        // ushr avoids sign extension when extracting alpha.
        val alpha = pixel ushr 24
        if (alpha == 0) return Color.TRANSPARENT
        val red = pixel shr 16 and 255
        val green = pixel shr 8 and 255
        val blue = pixel and 255
        // Fixed spread threshold of 40, unlike the relative test in foreground.
        val neutral = maxOf(red, green, blue) - minOf(red, green, blue) < 40
        return if (!dark && lettering && neutral) alpha shl 24 or 0x202127 else pixel
    }

    fun withAccent(pixel: Int, accent: Int): Int {
        // Fully transparent pixels and the one accent value compared here are returned unchanged.
        if (pixel ushr 24 == 0 || accent == 0xFFE60023L.toInt()) return pixel
        val red = pixel shr 16 and 255
        val green = pixel shr 8 and 255
        val blue = pixel and 255
        // Only pixels whose red exceeds green and blue by more than 20 each are recoloured.
        if (red <= green + 20 || red <= blue + 20) return pixel
        // The grey floor stays and the red excess is spread across the accent's channels:
        // (200,50,40) with accent (0,128,255) becomes (40,120,200).
        val base = minOf(green, blue)
        val delta = red - base
        // At least 1 so a black accent cannot divide by zero.
        val maximum = maxOf(accent shr 16 and 255, accent shr 8 and 255, accent and 255).coerceAtLeast(1)
        return pixel and 0xFF000000.toInt() or
            ((base + delta * (accent shr 16 and 255) / maximum) shl 16) or
            ((base + delta * (accent shr 8 and 255) / maximum) shl 8) or
            (base + delta * (accent and 255) / maximum)
    }
}

/*
 * Picks an accent color that stays readable on the card and on a card tinted 13% toward the
 * accent.
 */
package com.fenberix.app

import androidx.core.graphics.ColorUtils

internal fun haWeatherAccent(): Int {
    val card = Palette.card
    val surface = ColorUtils.blendARGB(card, Palette.accent, 0.13f)
    val fallback = if (Palette.dark) 0xFFFFFFFF.toInt() else 0xFF000000.toInt()
    // Steps 1% at a time toward the fallback and returns the first opaque blend with 3:1 contrast
    // against both; if none qualifies, returns the fallback.
    for (percent in 0..100) {
        val candidate = ColorUtils.setAlphaComponent(
            ColorUtils.blendARGB(Palette.accent, fallback, percent / 100f),
            0xFF
        )
        if (ColorUtils.calculateContrast(candidate, card) >= 3.0 &&
            ColorUtils.calculateContrast(candidate, surface) >= 3.0
        ) return candidate
    }
    return fallback
}

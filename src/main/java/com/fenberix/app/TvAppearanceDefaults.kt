package com.fenberix.app

import android.content.SharedPreferences

/**
 * The appearance a TV starts with: the dark theme, OLED black and red accent that the older TV
 * appearance settings defaulted to. Stored values always win over these.
 */
internal object TvAppearanceDefaults {
    val values: Map<String, Any> = mapOf(
        "theme" to "dark",
        "oledBlack" to true,
        "accent" to "red",
    )

    /**
     * Writes only the values not stored yet, so choices already made are kept.
     */
    fun apply(preferences: SharedPreferences) = TransferAppearance.writeMissing(preferences, values)
}

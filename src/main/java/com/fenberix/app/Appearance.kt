/*
 * Loads appearance preferences into the shared Palette fields and maps stored strings to theme,
 * text scale and accent colour. Each mapping falls back to a default when the value is null or
 * unknown.
 */
package com.fenberix.app

import android.content.SharedPreferences

/** Préférences d'apparence appliquées à la `Palette` globale (thème, couleurs…). */
object Appearance {
    fun loadPalette(prefs: SharedPreferences, systemDark: Boolean) {
        // Migration : "pur noir" est devenu un interrupteur distinct au lieu d'une
        // valeur du réglage de fond. Les étapes sont idempotentes.
        if (prefs.getString("backgroundStyle", null) == "oled") {
            // A stored "oled" background becomes "automatic" plus oledBlack=true, unless oledBlack
            // was already set, in which case that choice is kept. apply writes to disk later, but
            // the new values are already visible to the reads just below.
            prefs.edit().apply {
                putString("backgroundStyle", "automatic")
                if (!prefs.contains("oledBlack")) putBoolean("oledBlack", true)
                apply()
            }
        }
        Palette.backgroundStyle = BackgroundStyle.fromPreference(prefs.getString("backgroundStyle", null))
        Palette.oledBlack = prefs.getBoolean("oledBlack", false)
        Palette.dark = isDark(prefs.getString("theme", "system"), systemDark)
        Palette.accent = accent(prefs.getString("accent", null))
    }

    fun isDark(theme: String?, systemDark: Boolean): Boolean = when (theme) {
        "dark" -> true
        "light" -> false
        else -> systemDark
    }

    fun textScale(value: String?): Float = when (value) {
        "small" -> 0.9f
        "large" -> 1.1f
        else -> 1f
    }

    fun accent(value: String?): Int = when (value) {
        "turquoise" -> 0xFF007E82.toInt()
        "green" -> 0xFF00856A.toInt()
        "ochre" -> 0xFFA77B21.toInt()
        "copper" -> 0xFFAB5D2C.toInt()
        "violet" -> 0xFF9162D4.toInt()
        "blue" -> 0xFF1976D2.toInt()
        else -> 0xFFE60023.toInt()
    }
}

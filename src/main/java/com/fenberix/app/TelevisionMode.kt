/*
 * On TV devices only, applies TV appearance defaults to the shared settings. The first call copies
 * the older TV appearance and mute values over once. The tabletTvReady flag marks that copy as
 * done, so later calls only reapply the defaults.
 */
package com.fenberix.app

import android.content.Context
import android.content.res.Configuration

object TelevisionMode {
    fun enabled(context: Context): Boolean =
        (context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION

    fun adoptAppearance(context: Context) {
        if (!enabled(context)) return
        val preferences = context.getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE)
        if (preferences.getBoolean("tabletTvReady", false)) {
            TvAppearanceDefaults.apply(preferences)
            return
        }
        // One-time migration of the older TV appearance settings into the shared settings.
        val legacy = context.getSharedPreferences("fenberix-tv-appearance", Context.MODE_PRIVATE)
        val editor = preferences.edit().putBoolean("tabletTvReady", true)
        // Each key is written only when absent, so choices already stored in the shared settings
        // survive the migration.
        if (!preferences.contains("theme")) editor.putString("theme", "dark")
        if (!preferences.contains("oledBlack")) editor.putBoolean("oledBlack", legacy.getBoolean("black", true))
        if (!preferences.contains("accent")) {
            // A legacy pink accent becomes red. Any other stored value, or red when none is
            // stored, is copied as it is.
            editor.putString("accent", when (val accent = legacy.getString("accent", "red")) {
                "pink" -> "red"
                else -> accent
            })
        }
        if (!preferences.contains("textSize")) {
            editor.putString("textSize", if (legacy.getBoolean("largeText", false)) "large" else "standard")
        }
        editor.apply()
        TvAppearanceDefaults.apply(preferences)
        val native = context.getSharedPreferences("fenberix-native", Context.MODE_PRIVATE)
        // Sound is the inverse of the legacy muted flag, which defaults to true, so sound stays
        // off unless the old settings had it unmuted.
        if (!native.contains("soundEnabled")) native.edit().putBoolean("soundEnabled", !legacy.getBoolean("muted", true)).apply()
    }
}

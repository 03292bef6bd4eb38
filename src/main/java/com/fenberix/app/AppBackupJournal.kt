/*
 * Helpers for rolling back appearance preferences: one checks a single key and value, with null
 * standing for that key's default, and one writes a batch of values to a SharedPreferences file in
 * one commit.
 */
package com.fenberix.app

import android.content.SharedPreferences

internal fun checkBackupAppearancePreference(key: String, value: Any?) {
    // Null becomes the key's default: true for the listed flags and for "cameraButton:" keys, or a
    // fixed string such as "system" for "theme". Any other key throws.
    val checked = value ?: when (key) {
        "oledBlack",
        "reducedMotion",
        "showCameraSourceIcons",
        "showHomeEvents",
        "showHomeCameraToolbar",
        "showHeaderChat",
        "showHeaderAlerts",
        "showHomeAssistantNavigation",
        "showNavigationLabels",
        "showCameraPickerSearch",
        "cameraLandscapeFullscreen",
        "showPreciseSeek" -> true
        "theme",
        "tvCameraLayout",
        "tabletCameraLayout",
        "homeCameraLayout",
        "timelineColor",
        "accent",
        "textSize",
        "backgroundStyle",
        "activityBriefingStyle",
        "alertsShortcutPlacement",
        "chatShortcutPlacement" -> when (key) {
            "theme" -> "system"
            "backgroundStyle" -> "automatic"
            "tvCameraLayout" -> "2x2"
            "tabletCameraLayout", "homeCameraLayout" -> "column"
            "timelineColor" -> "accent"
            "accent" -> "red"
            "textSize" -> "standard"
            "activityBriefingStyle" -> "floating"
            "alertsShortcutPlacement", "chatShortcutPlacement" -> "hidden"
            else -> error("Invalid rollback preference")
        }
        else -> if (key.startsWith("cameraButton:")) true else error("Invalid rollback preference")
    }
    // Defaults go through the same validation as explicit values.
    TransferAppearance.validate(mapOf(key to checked))
}

internal fun restoreBackupAppearancePreferences(prefs: SharedPreferences, values: Map<String, Any?>) {
    prefs.edit().apply {
        values.forEach { (key, value) ->
            when (value) {
                // Null removes the key; an unsupported type throws before commit, so nothing in
                // the batch is written.
                null -> remove(key)
                is String -> putString(key, value)
                is Boolean -> putBoolean(key, value)
                else -> error("Invalid rollback value")
            }
        }
    }.also { check(it.commit()) }
}

/*
 * Validates, reads and writes appearance preferences in the "fenberix-settings" store, using two
 * whitelists: string choices with their allowed values, and boolean toggles. Reads keep only
 * whitelisted entries and can layer defaults beneath them, then derive header shortcut placements
 * from the legacy header toggles. Every write path validates first, so a bad map throws before
 * anything is stored. The Context entry points synchronize on ConfigurationAccess.monitor and so
 * serialize with other code locking it.
 */
package com.fenberix.app

import android.content.Context
import android.content.SharedPreferences

internal object TransferAppearance {
    /**
     * Maps each shortcut placement key to the legacy boolean toggle it is derived from when no
     * placement is stored.
     */
    private val shortcutLegacyKeys = mapOf(
        "chatShortcutPlacement" to "showHeaderChat",
        "alertsShortcutPlacement" to "showHeaderAlerts"
    )

    /**
     * Allowed string values per key; each shortcut placement key accepts any
     * HeaderShortcutPlacement preference.
     */
    private val choices = mapOf(
        "theme" to setOf("system", "dark", "light"),
        "accent" to setOf("red", "pink", "blue", "green", "violet", "ochre", "turquoise", "copper"),
        "backgroundStyle" to BackgroundStyle.entries.map { it.preference }.toSet(),
        "textSize" to setOf("small", "standard", "large"),
        "homeCameraLayout" to HomeCameraLayout.entries.map { it.preference }.toSet(),
        "tabletCameraLayout" to HomeCameraLayout.entries.map { it.preference }.toSet(),
        "tvCameraLayout" to TvGridLayout.entries.map { it.preference }.toSet(),
        "activityBriefingStyle" to ActivityBriefingStyle.entries.map { it.preference }.toSet(),
        "timelineColor" to setOf("accent", "red", "blue", "green", "violet", "ochre")
    ) + shortcutLegacyKeys.keys.associateWith { HeaderShortcutPlacement.entries.map { it.preference }.toSet() }

    /**
     * Boolean keys, plus one "cameraButton:<preference>" key per CameraButton.
     */
    private val toggles = setOf(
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
        "showPreciseSeek"
    ) + CameraButton.entries.map { button -> "cameraButton:${button.preference}" }

    fun validate(values: Map<String, Any>): Map<String, Any> {
        // A map holds each key once, so more entries than known keys means at least one is
        // unknown.
        require(values.size <= choices.size + toggles.size)
        values.forEach { (key, value) ->
            require(
                if (key in toggles) {
                    value is Boolean
                } else {
                    // Unknown keys get an empty set from orEmpty and fail here, throwing
                    // IllegalArgumentException.
                    value is String && value in choices[key].orEmpty()
                }
            )
        }
        return values
    }

    fun read(context: Context, includeDefaults: Boolean = false): Map<String, Any> =
        synchronized(ConfigurationAccess.monitor) {
            val preferences = context.getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE)
            // Without defaults, television and tablet state are not needed.
            if (!includeDefaults) return read(preferences, false, false)
            val television = TelevisionMode.enabled(context)
            val tablet = context.resources.configuration.tabletLayoutPolicy().tablet
            read(preferences, true, television, tablet)
        }

    internal fun read(
        prefs: SharedPreferences,
        includeDefaults: Boolean,
        television: Boolean,
        tablet: Boolean = false
    ): Map<String, Any> {
        // Stored entries with an unknown key, wrong type or disallowed value are dropped silently
        // rather than failing the read.
        val values = prefs.all.filter { (key, value) ->
            when (value) {
                null -> false
                is Boolean -> key in toggles
                is String -> key in choices && value in choices.getValue(key)
                else -> false
            }
        }.mapValues { requireNotNull(it.value) }
        if (!includeDefaults) return validate(values)

        // Later maps win with +, so the television values override the base and toggle defaults.
        val defaults = mapOf(
            "theme" to "system",
            "accent" to "pink",
            "backgroundStyle" to "automatic",
            "textSize" to "standard",
            "homeCameraLayout" to "column",
            "tabletCameraLayout" to "two_columns",
            "tvCameraLayout" to "2x2",
            "activityBriefingStyle" to "floating",
            "timelineColor" to "accent"
        ) + toggles.associateWith { key ->
            when (key) {
                "oledBlack", "reducedMotion" -> false
                "showHomeCameraToolbar", "showHeaderChat", "showHeaderAlerts", "showHomeEvents" -> !television
                "showNavigationLabels" -> !television && tablet
                else -> true
            }
        } + if (television) TvAppearanceDefaults.values else emptyMap()

        // Stored values override defaults.
        val resolved = defaults + values
        // Placements fall back to the legacy header toggles when not stored explicitly
        val shortcuts = shortcutLegacyKeys.mapValues { (key, legacy) ->
            HeaderShortcutPlacement.fromPreference(
                values[key] as? String,
                resolved[legacy] as Boolean
            ).preference
        }
        // Each placement key is replaced by the derived placement, whether or not it was stored.
        return validate(resolved + shortcuts)
    }

    /**
     * Adds a placement key whose legacy toggle is in keys but which is not itself present;
     * {"showHeaderChat"} becomes {"showHeaderChat", "chatShortcutPlacement"}.
     */
    internal fun affectedKeys(keys: Set<String>): Set<String> =
        keys + shortcutLegacyKeys.filter { (key, legacy) -> legacy in keys && key !in keys }.keys

    fun write(context: Context, values: Map<String, Any>, replace: Boolean) =
        synchronized(ConfigurationAccess.monitor) {
            val preferences = context.getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE)
            write(preferences, values, replace)
        }

    /**
     * Stores only keys not yet present, so existing user choices are kept; the whole map is still
     * validated.
     */
    internal fun writeMissing(prefs: SharedPreferences, values: Map<String, Any>) =
        synchronized(ConfigurationAccess.monitor) {
            validate(values)
            write(prefs, values.filterKeys { !prefs.contains(it) }, replace = false, legacyImport = false)
        }

    /**
     * Public write path; enables clearing stale placements.
     */
    internal fun write(prefs: SharedPreferences, values: Map<String, Any>, replace: Boolean) {
        write(prefs, values, replace, legacyImport = true)
    }

    private fun write(
        prefs: SharedPreferences,
        values: Map<String, Any>,
        replace: Boolean,
        legacyImport: Boolean
    ) {
        validate(values)
        val editor = prefs.edit()
        // Replace queues removal of every known key; on the editor a later put for the same key
        // supersedes its queued removal.
        if (replace) {
            (choices.keys + toggles).forEach(editor::remove)
        } else if (legacyImport) {
            (affectedKeys(values.keys) - values.keys).forEach(editor::remove)
        }
        values.forEach { (key, value) ->
            if (value is Boolean) {
                editor.putBoolean(key, value)
            } else {
                editor.putString(key, value as String)
            }
        }
        // Throws IllegalStateException when the commit to disk fails.
        check(editor.commit())
    }
}

/*
 * Resolves where the chat and alerts shortcuts appear from stored preferences, falling back to
 * older boolean flags, and derives from that whether in-activity chat is on.
 */
package com.fenberix.app

import android.content.SharedPreferences
import androidx.annotation.StringRes

/**
 * Where an optional header shortcut is rendered. [preference] is the persisted value.
 */
enum class HeaderShortcutPlacement(val preference: String, @param:StringRes val titleRes: Int) {
    Hidden("hidden", R.string.shortcut_place_hidden),
    Header("header", R.string.shortcut_place_header),
    Toolbar("toolbar", R.string.shortcut_place_toolbar),
    Banner("banner", R.string.shortcut_place_banner),
    Floating("floating", R.string.shortcut_place_floating);

    companion object {
        const val CHAT_KEY = "chatShortcutPlacement"
        const val ALERTS_KEY = "alertsShortcutPlacement"

        /**
         * Unknown or missing values fall back to [Header] when [legacyVisible] is set,
         * otherwise to [Hidden].
         */
        fun fromPreference(value: String?, legacyVisible: Boolean) =
            values().firstOrNull { it.preference == value }
                ?: if (legacyVisible) Header else Hidden
    }
}

/**
 * Each read is wrapped in runCatching, so a value stored under the wrong type counts as missing.
 * The legacy flag defaults to the opposite of television, so a television with nothing stored
 * resolves to Hidden and other devices to Header.
 */
internal fun headerShortcutPlacement(
    prefs: SharedPreferences,
    chat: Boolean,
    television: Boolean,
): HeaderShortcutPlacement {
    val key = if (chat) HeaderShortcutPlacement.CHAT_KEY else HeaderShortcutPlacement.ALERTS_KEY
    val legacy = if (chat) "showHeaderChat" else "showHeaderAlerts"
    return HeaderShortcutPlacement.fromPreference(
        runCatching { prefs.getString(key, null) }.getOrNull(),
        runCatching { prefs.getBoolean(legacy, !television) }.getOrDefault(!television),
    )
}

/**
 * In-activity chat is on only while showActivityChat is true (default true) and the chat shortcut
 * placement resolves to Hidden.
 */
internal fun activityChatEnabled(prefs: SharedPreferences, television: Boolean): Boolean =
    runCatching { prefs.getBoolean("showActivityChat", true) }.getOrDefault(true) &&
        headerShortcutPlacement(prefs, chat = true, television) == HeaderShortcutPlacement.Hidden

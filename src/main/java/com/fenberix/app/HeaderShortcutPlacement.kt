package com.fenberix.app

import androidx.annotation.StringRes

/**
 * Where an optional header shortcut is rendered. [preference] is the persisted value.
 */
enum class HeaderShortcutPlacement(val preference: String, @param:StringRes val titleRes: Int) {
    /**
     * These strings are stored in preferences; a renamed value no longer matches saved settings
     * and falls back in fromPreference.
     */
    Hidden("hidden", R.string.shortcut_place_hidden),
    Header("header", R.string.shortcut_place_header),
    Toolbar("toolbar", R.string.shortcut_place_toolbar),
    Banner("banner", R.string.shortcut_place_banner),
    Floating("floating", R.string.shortcut_place_floating);

    companion object {
        /**
         * Preference keys for the chat and alerts shortcut placements.
         */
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

package com.fenberix.app

import android.content.SharedPreferences

/**
 * A stored value of the wrong type reads as null; the legacy flag defaults to true except on
 * television.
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
 * Activity chat is on only when its own switch is on and the chat header shortcut is hidden.
 */
internal fun activityChatEnabled(prefs: SharedPreferences, television: Boolean): Boolean =
    runCatching { prefs.getBoolean("showActivityChat", true) }.getOrDefault(true) &&
        headerShortcutPlacement(prefs, chat = true, television) == HeaderShortcutPlacement.Hidden

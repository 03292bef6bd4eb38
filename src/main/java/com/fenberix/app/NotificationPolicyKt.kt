/*
 * Minute-of-day window test and label-to-category mapping used by the notification policy.
 */
@file:JvmName("NotificationPolicyKt")

package com.fenberix.app

fun minuteInWindow(minute: Int, start: Int, end: Int): Boolean {
    return when {
        // Equal bounds count as all day; start 1320 and end 420 wraps, so minute 30 matches but
        // 600 does not.
        start == end -> true
        start < end -> minute in start until end
        // Window wraps past midnight
        else -> minute >= start || minute < end
    }
}

/**
 * Matching ignores case, and unlisted labels fall to other.
 */
fun notificationCategory(label: String): String = when (label.lowercase()) {
    "person" -> "person"
    "animal", "cat", "dog", "bird", "horse", "deer", "bear", "cow", "sheep" -> "animal"
    "vehicle", "car", "truck", "bus", "motorcycle", "bicycle" -> "vehicle"
    else -> "other"
}

@file:JvmName("NotificationPresentationKt")

package com.fenberix.app

fun notificationMatchesKind(event: NativeEvent, kind: EventKind): Boolean {
    // Null labels match every event; otherwise the lowercased label must equal one comma-separated
    // entry exactly, spaces included.
    val labels = kind.labels ?: return true
    return labels.split(',').contains(event.objectLabel.lowercase())
}

fun recentNotifications(
    events: List<NativeEvent>,
    visibleCameras: Set<String>,
    now: Double,
): List<NativeEvent> = events
    // Events without a start time are kept; others must be from the last 24 hours
    .filter { it.camera in visibleCameras && (it.startTime?.let { start -> start >= now - 86_400.0 } ?: true) }
    .sortedByDescending { it.startTime ?: 0.0 }
    .take(100)

package com.fenberix.app

/**
 * The camera's recording in page that is playing at the event's start; where several are, the
 * one that runs longest past it. Null when none covers the start.
 */
fun eventReviewRecording(event: NativeEvent, camera: String, page: ProviderHistoryPage): ProviderHistoryItem? {
    val start = event.startTime ?: return null
    return page.recordings
        .filter { it.recording && it.camera == camera && it.start <= start && start < it.end }
        .maxByOrNull { it.end }
}

/**
 * Reads the camera's history over the event's span through read, at most one day from its start,
 * and returns the recording playing at the event's start, or null.
 */
fun findEventReviewRecording(
    event: NativeEvent,
    camera: String,
    read: (start: Double, end: Double) -> ProviderHistoryPage,
): ProviderHistoryItem? {
    val start = event.startTime?.takeIf { it.isFinite() && it >= 0.0 } ?: return null
    // A zero-length event still asks for a one-second window, since the window must not be empty.
    val end = (event.endTime?.takeIf { it.isFinite() && it > start } ?: (start + 1.0)).coerceAtMost(start + 86_400.0)
    return eventReviewRecording(event, camera, read(start, end))
}

package com.fenberix.app

import java.util.Calendar
import java.util.TimeZone

internal fun providerTimelineDay(
    dayMillis: Long,
    zone: TimeZone = TimeZone.getDefault(),
): ProviderTimelineDay {
    // The start is local midnight in the given zone.
    val calendar = Calendar.getInstance(zone).apply { timeInMillis = dayMillis }
    calendar.set(Calendar.HOUR_OF_DAY, 0)
    calendar.set(Calendar.MINUTE, 0)
    calendar.set(Calendar.SECOND, 0)
    calendar.set(Calendar.MILLISECOND, 0)
    val start = calendar.timeInMillis / 1_000.0
    // This adds a calendar day rather than 86,400 seconds, so daylight-saving days span 23 or 25
    // hours.
    calendar.add(Calendar.DAY_OF_MONTH, 1)
    return ProviderTimelineDay(start, calendar.timeInMillis / 1_000.0)
}

/**
 * The recording covering [seconds] that starts last. Only a recording may be opened for playback.
 */
internal fun providerTimelineClipAt(
    items: List<ProviderHistoryItem>,
    seconds: Double,
): ProviderHistoryItem? = items.filter { it.recording && seconds in it.start..<it.end }
    .maxByOrNull { it.start }

/** Prefers the selected recording when present; otherwise the recording at [seconds]. */
internal fun providerGroupClipAt(
    items: List<ProviderHistoryItem>,
    seconds: Double,
    selectedId: String?,
): ProviderHistoryItem? {
    val selected = selectedId?.let { id -> items.firstOrNull { it.recording && it.id == id } }
    return if (selected != null) {
        // A selected recording that does not cover the time gives null. There is no fallback to
        // other recordings.
        selected.takeIf { seconds in it.start..<it.end }
    } else {
        providerTimelineClipAt(items, seconds)
    }
}

/*
 * Filters activity items to the visible cameras' events within a time window, then counts them by
 * category and by camera to build a summary.
 */
package com.fenberix.app

/**
 * The default start is one day of seconds (86,400) before now. Because items are sorted newest
 * first before distinctBy, duplicates with the same camera and id keep only the newest. The
 * optional target then narrows the result to one category or one camera.
 */
fun localSummaryEvents(items: List<ActivityItem>, visibleCameras: Set<String>, now: Double, start: Double = now - 24 * 60 * 60, target: LocalEventSummaryTarget? = null): List<ActivityItem> {
    // Non-finite, non-positive or reversed bounds return no events instead of failing.
    if (!now.isFinite() || now <= 0 || !start.isFinite() || start > now) return emptyList()
    return items.asSequence()
        .filter { it.id.isNotBlank() && it.camera in visibleCameras && it.startTime.isFinite() && it.startTime > 0 && it.startTime in start..now }
        .sortedByDescending { it.startTime }
        .distinctBy { it.camera to it.id }
        .filter { when (target) {
            null -> true
            is LocalEventSummaryTarget.Category -> LocalEventCategory.fromLabel(it.facts.label) == target.category
            is LocalEventSummaryTarget.Camera -> it.camera == target.camera
        } }
        .toList()
}

fun summarizeLocalEvents(items: List<ActivityItem>, visibleCameras: Set<String>, now: Double, start: Double = now - 24 * 60 * 60): LocalEventSummary {
    val filtered = localSummaryEvents(items, visibleCameras, now, start)
    // Categories with no events are missing from the map rather than mapped to zero.
    val counts = filtered.groupingBy { LocalEventCategory.fromLabel(it.facts.label) }.eachCount()
    val cameras = filtered.groupingBy { it.camera }.eachCount()
        .map { (camera, count) -> LocalCameraCount(camera, count) }
        .sortedWith(compareByDescending<LocalCameraCount> { it.count }.thenBy { it.camera })
    return LocalEventSummary(counts, cameras)
}

data class LocalEventSummary(
    val counts: Map<LocalEventCategory, Int>,
    val cameras: List<LocalCameraCount>
) {
    /**
     * Each event falls into exactly one category, so this equals the number of filtered events.
     */
    val total: Int get() = counts.values.sum()
}

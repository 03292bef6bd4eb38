package com.fenberix.app

import java.util.Locale

internal fun groupDetections(
    events: List<NativeEvent>,
    source: (NativeEvent) -> String,
): List<DetectionGroup> {
    // Entries without a finite, non-negative start time go last, each in its own group.
    val entries = events.mapIndexed { index, event -> DetectionGroupEntry(index, event, source(event)) }
    val (timed, untimed) =
        entries.partition { it.event.startTime?.let { time -> time.isFinite() && time >= 0.0 } == true }
    val ordered =
        timed.sortedWith(compareByDescending<DetectionGroupEntry> { it.event.startTime!! }.thenBy { it.index })
    val current = LinkedHashMap<Triple<String, String?, String>, MutableList<NativeEvent>>()
    val output = mutableListOf<Pair<String, MutableList<NativeEvent>>>()

    // Detections with the same provider, camera and label that are close together
    // collapse into one group without discarding any event.
    for (entry in ordered) {
        val event = entry.event
        val label =
            event.objectLabel.trim().ifEmpty { event.label.trim() }.lowercase(Locale.ROOT)
        val key = Triple(entry.source, event.camera, label)
        val existing = current[key]
        if (
            existing != null &&
                existing.first().startTime!! - event.startTime!! <= 60.0
        ) {
            existing += event
        } else {
            val replacement = mutableListOf(event)
            // The earlier group stays in output; only later matches join the new one.
            current[key] = replacement
            output += entry.source to replacement
        }
    }
    return output.map { (source, events) -> DetectionGroup(source, events.toList()) } +
        untimed.map { DetectionGroup(it.source, listOf(it.event)) }
}

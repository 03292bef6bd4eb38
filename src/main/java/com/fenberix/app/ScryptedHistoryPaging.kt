/*
 * Fetches provider history by recursive splitting: the range is cut into slices no longer than
 * 24*60*60, and a slice whose page reaches 100 events or 100 recordings is halved and fetched
 * again. All fetches write into the same id-keyed maps and share one budget, and running out of
 * budget marks the result truncated.
 */
package com.fenberix.app

import java.util.concurrent.TimeUnit
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Provider History pagination without Android classes: ranges longer than a day are split by day,
 * and full pages are halved until the request, item or time budget runs out.
 */
internal fun scryptedHistory(
    start: Double,
    end: Double,
    fetch: (Double, Double) -> ProviderHistoryPage
): ProviderHistoryPage {
    val events = LinkedHashMap<String, ProviderHistoryItem>()
    val recordings = LinkedHashMap<String, ProviderHistoryItem>()
    var unavailable = false
    var truncated = false
    var requests = 0
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(25)

    fun read(itemStart: Double, itemEnd: Double) {
        // Checked before every fetch, so at most 127 fetches happen; the item limit counts events
        // and recordings together.
        if (requests >= 127 ||
            events.size + recordings.size >= 10_000 ||
            System.nanoTime() >= deadline
        ) {
            truncated = true
            return
        }
        // Cuts off the first full day and recurses on the rest, so 0..200000 becomes 0..86400,
        // 86400..172800 and 172800..200000.
        if (itemEnd - itemStart > 24 * 60 * 60) {
            val middle = itemStart + 24 * 60 * 60
            read(itemStart, middle)
            read(middle, itemEnd)
            return
        }
        requests++
        val page = fetch(itemStart, itemEnd)
        unavailable = unavailable || page.recordingsUnavailable
        page.events.forEach { events[it.id] = it }
        page.recordings.forEach { recordings[it.id] = it }
        // A page under 100 in both lists is taken as complete; items fetched again replace earlier
        // ones with the same id.
        if (page.events.size < 100 && page.recordings.size < 100) return
        if (itemEnd - itemStart <= 1) {
            truncated = true
            return
        }
        // Halves at a whole value, e.g. 0..101 into 50..101 and 0..50, and fetches the later half
        // first.
        val middle = floor((itemStart + itemEnd) / 2)
        read(middle, itemEnd)
        read(itemStart, middle)
    }

    // The range is widened to whole values here; selectedItems later trims the results back to
    // [start, end), newest first.
    read(floor(start), ceil(end))
    return ProviderHistoryPage(
        events.values.selectedItems(start, end),
        recordings.values.selectedItems(start, end),
        unavailable,
        truncated
    )
}

private fun Iterable<ProviderHistoryItem>.selectedItems(start: Double, end: Double) =
    filter { it.start >= start && it.start < end }
        .sortedByDescending { it.start }
        .take(10_000)

/*
 * Turns one entity's history rows into time-keyed points inside a window. Numeric states are kept
 * only when their unit matches, and the rest are marked as gaps. More than 128 points are thinned
 * into evenly sized buckets. haAirTimestamp parses ISO-8601 timestamps with a Z or ±hh:mm offset
 * to epoch milliseconds, and haAirIso formats them back in UTC.
 */
@file:JvmName("HaAirHistoryKt")

package com.fenberix.app

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import org.json.JSONArray

fun parseHaAirHistory(
    rows: JSONArray,
    id: String,
    unit: String,
    start: Long,
    end: Long
): HaAirHistory {
    require(rows.length() <= 1 && end > start)
    if (rows.length() == 0) return HaAirHistory(start, end, emptyList())
    val entityRows = rows.getJSONArray(0)
    require(entityRows.length() <= 10_000)
    val values = LinkedHashMap<Long, HaAirPoint>()
    for (index in 0 until entityRows.length()) {
        val row = entityRows.getJSONObject(index)
        require(row.getString("entity_id") == id)
        val timestamp = requireNotNull(haAirTimestamp(row.optString("last_changed", row.optString("last_updated"))))
        // A first row earlier than start is moved to start instead of being dropped by the range
        // check below.
        val adjusted = if (index == 0 && timestamp < start) start else timestamp
        if (adjusted !in start..end) continue
        val metadataUnit = row.optJSONObject("attributes")?.optString("unit_of_measurement") ?: ""
        val compatible = haAirUnit(metadataUnit) == haAirUnit(unit)
        val value = row.optString("state").toDoubleOrNull()
            ?.takeIf { abs(it) <= Double.MAX_VALUE && abs(it) <= 1e9 }
            ?.takeIf { compatible }
        val previous = values[adjusted]
        // Rows sharing a timestamp overwrite each other, but once a slot holds a gap (null value)
        // it stays a gap.
        values[adjusted] = HaAirPoint(adjusted, if (previous == null || previous.value != null) value else null)
    }
    var sorted = values.values.sortedBy(HaAirPoint::time)
    if (sorted.size <= 128) return HaAirHistory(start, end, sorted)
    // Downsample to at most 128 points; a bucket containing a gap becomes a gap.
    val bucketSize = (sorted.size + 127) / 128
    sorted = sorted.chunked(bucketSize) { bucket ->
        val middle = bucket[bucket.size / 2]
        if (bucket.any { it.value == null }) middle.copy(value = null) else middle
    }
    return HaAirHistory(start, end, sorted)
}

fun haAirTimestamp(raw: String): Long? = runCatching {
    val match = Regex(
        """^(\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2})(?:\.(\d{1,9}))?(Z|[+-]\d{2}:\d{2})$"""
    ).matchEntire(raw) ?: return null
    // Fractional seconds are padded or cut to three digits because the pattern's SSS reads
    // milliseconds, so "05" becomes "050" and "123456" becomes "123".
    val prepared = "${match.groupValues[1]}." +
        match.groupValues[2].padEnd(3, '0').take(3) +
        match.groupValues[3]
    val position = ParsePosition(0)
    val parsed = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).apply {
        isLenient = false
        timeZone = TimeZone.getTimeZone("UTC")
    }.parse(prepared, position)
    // A parse that stops before the end of the string yields null.
    parsed?.takeIf { position.index == prepared.length }?.time
}.getOrNull()

fun haAirIso(time: Long): String = SimpleDateFormat(
    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
    Locale.US
).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(time))

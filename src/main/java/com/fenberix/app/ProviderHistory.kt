/*
 * Builds stable camera ids and turns provider responses into ProviderHistoryPage data, with
 * Shinobi timestamps converted to epoch seconds. providerDayHistory splits a window of up to 26
 * hours into day-long slices and calls a fetcher once per slice. It then merges the pages,
 * removing repeated ids and sorting newest first. The parsers throw through require on any
 * malformed or out-of-scope row instead of skipping it.
 */
package com.fenberix.app

import java.io.InterruptedIOException
import java.security.MessageDigest
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * Encoding [endpoint, group] as a JSON array keeps endpoint "a:b" with group "c" apart from "a"
 * with "b:c". Any provider outside the four listed throws.
 */
fun providerCameraId(provider: String, endpoint: String, group: String, camera: String): String {
    require(provider in setOf("shinobi", "scrypted", "reolink", "dahua"))
    // First 16 bytes of the SHA-256 of [endpoint, group], hex encoded
    val scopeHash = MessageDigest.getInstance("SHA-256")
        .digest(JSONArray(listOf(endpoint, group)).toString().toByteArray())
        .take(16).joinToString("") { "%02x".format(it) }
    return "provider:$provider:$scopeHash:$camera"
}

fun providerDayHistory(
    start: Double,
    end: Double,
    fetch: (Double, Double) -> ProviderHistoryPage,
): ProviderHistoryPage {
    // An empty, reversed, negative, non-finite or over-26-hour window throws before any fetch.
    require(start.isFinite() && end.isFinite() && end > start && start >= 0 &&
        end - start <= 26 * 3_600.0)
    val pages = mutableListOf<ProviderHistoryPage>()
    var current = start
    // Example: start 0 and end 93600 fetch [0, 86400] and then [86400, 93600]. Neighbouring slices
    // share a boundary, so an item can appear twice and is removed by id below.
    while (current < end) {
        // The interrupt is checked before each slice, so a cancelled thread stops between fetches
        // and discards the pages already fetched.
        if (Thread.currentThread().isInterrupted) throw InterruptedIOException()
        val next = minOf(end, current + 86_400.0)
        pages += fetch(current, next)
        current = next
    }
    // For a repeated id, distinctBy keeps the copy from the earlier slice. recordingsUnavailable
    // is true only when every page lacked recordings.
    return ProviderHistoryPage(
        events = pages.flatMap { it.events }.distinctBy { it.id }.sortedByDescending { it.start },
        recordings = pages.flatMap { it.recordings }.distinctBy { it.id }
            .sortedByDescending { it.start },
        recordingsUnavailable = pages.all { it.recordingsUnavailable },
        // Partial result: some page was cut short, or lacked recordings while another had them
        truncated = pages.any { it.truncated } ||
            (pages.any { it.recordingsUnavailable } && pages.any { !it.recordingsUnavailable }),
    )
}

fun providerDayHistory(
    repository: ProviderRepository,
    camera: ProviderCamera,
    start: Double,
    end: Double,
) = providerDayHistory(start, end) { rangeStart, rangeEnd -> repository.history(camera, rangeStart, rangeEnd) }

/**
 * Only version 2 is accepted. Each row needs a 64-hex id, the given camera and a start in [start,
 * end). A bad row, a repeated id or more than 100 rows in an array throws.
 */
fun parseScryptedHistory(root: JSONObject, camera: String, start: Double, end: Double): ProviderHistoryPage {
    require(root.getInt("version") == 2)
    fun rows(key: String, recording: Boolean): List<ProviderHistoryItem> {
        val array = root.getJSONArray(key)
        require(array.length() <= 100)
        return (0 until array.length()).map { index ->
            val value = array.getJSONObject(index)
            val id = value.getString("id")
            require(id.matches(Regex("[a-f0-9]{64}")) &&
                value.getString("camera") == camera &&
                value.getDouble("start").let { it >= start && it < end })
            // A row without an end uses its start as the end.
            ProviderHistoryItem(id, camera, value.getDouble("start"),
                value.optDouble("end", value.getDouble("start")),
                value.getString("label"), recording)
        }.also { require(it.map(ProviderHistoryItem::id).distinct().size == it.size) }
    }
    return ProviderHistoryPage(
        events = rows("events", false),
        recordings = rows("recordings", true),
        recordingsUnavailable = root.optBoolean("recordingsUnavailable"),
    )
}

/**
 * Tries the patterns in order under strict UTC parsing and keeps the first that matches. The
 * offset-less pattern is read as UTC.
 */
fun providerTimestamp(value: String): Double {
    require(value.length in 19..35)
    for (pattern in listOf("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX",
        "yyyy-MM-dd HH:mm:ss")) {
        val format = SimpleDateFormat(pattern, Locale.US).apply {
            isLenient = false; timeZone = TimeZone.getTimeZone("UTC")
        }
        val position = ParsePosition(0)
        val date = format.parse(value, position)
        // Comparing position.index rejects inputs with trailing text after a matching prefix.
        if (date != null && position.index == value.length) return date.time / 1_000.0
    }
    error("Invalid provider timestamp")
}

/**
 * Formats in UTC to whole seconds, without millis or an offset.
 */
fun providerDate(seconds: Double) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
    .apply { timeZone = TimeZone.getTimeZone("UTC") }
    .format(Date((seconds * 1000).toLong()))

/**
 * A recording's id is its file name. A blank or missing filename is rebuilt from the start date
 * and time, with colons turned into dashes. Any name not matching the pattern throws.
 */
fun parseShinobiRecordings(root: JSONObject, camera: String): List<ProviderHistoryItem> {
    require(root.optBoolean("ok", true))
    val array = root.getJSONArray("videos")
    require(array.length() <= 500)
    return (0 until array.length()).map { i ->
        val value = array.getJSONObject(i)
        require(value.getString("mid") == camera)
        val start = providerTimestamp(value.getString("time"))
        val end = providerTimestamp(value.getString("end"))
        val extension = value.optString("ext", "mp4").also { require(it in setOf("mp4", "webm")) }
        val generatedName = providerDate(start).replace(':', '-').substringAfter('T') +
            ".$extension"
        val name = value.optString("filename").takeIf { it.isNotBlank() }
            ?: "${providerDate(start).substringBefore('T')}T${generatedName}"
        require(name.matches(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}-[0-9]{2}-[0-9]{2}\\.(mp4|webm)")))
        ProviderHistoryItem(name, camera, start, end, "recording", true)
    }
}

/**
 * Events carry no id, so the id is a SHA-256 hex of camera, raw time and details. Identical events
 * therefore get the same id and collapse when merged.
 */
fun parseShinobiEvents(root: JSONObject, camera: String): List<ProviderHistoryItem> {
    require(root.optBoolean("ok", true))
    val array = root.getJSONArray("events")
    require(array.length() <= 500)
    return (0 until array.length()).map { i ->
        val value = array.getJSONObject(i)
        require(value.getString("mid") == camera)
        val time = providerTimestamp(value.getString("time"))
        // details may be an object or a JSON string. When it is missing, it parses as an empty
        // object.
        val details = value.optJSONObject("details") ?: JSONObject(value.optString("details", "{}"))
        // The first matrix tag is used if it has 1–64 letters, spaces, underscores or dashes.
        // Otherwise the label is "motion".
        val tag = details.optJSONArray("matrices")?.optJSONObject(0)
            ?.optString("tag")?.takeIf { it.matches(Regex("[A-Za-z _-]{1,64}")) } ?: "motion"
        val id = MessageDigest.getInstance("SHA-256").digest(
            JSONArray(listOf(camera, value.getString("time"), details)).toString().toByteArray())
            .joinToString("") { "%02x".format(it) }
        ProviderHistoryItem(id, camera, time, time, tag.lowercase(Locale.ROOT), false)
    }
}

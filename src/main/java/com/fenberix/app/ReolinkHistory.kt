/*
 * Turns Reolink camera JSON replies into provider data: channel capabilities, a java.util.TimeZone
 * built from time and DST settings, and pages of recording items. parseReolinkRecordings converts
 * each file's date objects to Unix seconds through that zone. reolinkHistoryPages drives a
 * caller-supplied fetch over a time range, splitting windows and merging items by their hashed id.
 * reolinkMediaAccess inspects an OkHttp response, by status or a peeked JSON error body, to report
 * login or permission failures.
 */
package com.fenberix.app

import java.security.MessageDigest
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlin.math.ceil
import kotlin.math.floor
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Accepts only names of 1 to 512 characters ending in .mp4 in any case, with no "..", no control
 * character and none of backslash, colon, question mark, ampersand, hash or percent; anything else
 * throws IllegalArgumentException.
 */
fun validateReolinkFile(name: String) = require(
    name.length in 1..512 && name.endsWith(".mp4", true) && ".." !in name && name.none {
        it.isISOControl() || it in "\\:?&#%"
    }
)

fun reolinkCapabilities(root: JSONObject, channel: Int): ProviderCapabilities {
    require(channel in 0..199)
    val ability = root.getJSONObject("Ability")
    val abilities = ability.optJSONArray("abilityChn")
    val values = (0 until (abilities?.length() ?: 0)).map { requireNotNull(abilities).getJSONObject(it) }
    // Prefers the entry whose channel field equals the requested channel.
    val channelAbility = values.firstOrNull { it.optInt("channel", -1) == channel }
        // An entry indexed by channel is used only when it carries no channel field of its own.
        ?: abilities?.optJSONObject(channel)?.takeIf { !it.has("channel") }
    // A missing channel entry or ptzType reads as version 0, which grants no pan, tilt or zoom.
    val ptzType = channelAbility?.optJSONObject("ptzType")?.optInt("ver", 0) ?: 0
    // Replay support falls back to the top-level recReplay block when the channel has none; any
    // version above 0 counts as recordings being available.
    val replay = channelAbility?.optJSONObject("recReplay") ?: ability.optJSONObject("recReplay")
    return ProviderCapabilities(
        events = false,
        recordings = (replay?.optInt("ver", 0) ?: 0) > 0,
        pan = ptzType in setOf(2, 3, 5, 6, 7),
        tilt = ptzType in setOf(2, 3, 5, 6),
        zoom = ptzType in setOf(1, 2, 5)
    )
}

fun reolinkTimeZone(root: JSONObject): TimeZone {
    val time = root.getJSONObject("Time")
    val offset = time.getInt("timeZone")
    require(offset in -14 * 3600..12 * 3600)

    val dst = root.optJSONObject("Dst")
    if (dst == null || dst.optInt("enable", 0) != 1) {
        // The stored offset has the opposite sign to Java's raw offset: a timeZone of -3600 gives
        // +3,600,000 ms, so the range check admits UTC+14 through UTC-12.
        return SimpleTimeZone(-offset * 1_000, "Reolink")
    }

    val savings = dst.getInt("offset")
    require(savings in 1..2)
    // Turns the 1-based month into Calendar's zero-based month.
    fun month(prefix: String) = dst.getInt("${prefix}Mon").also {
        require(it in 1..12)
    } - 1
    // Week 5 becomes -1, which SimpleTimeZone reads as the last such weekday in the month.
    fun week(prefix: String) = dst.getInt("${prefix}Week").also {
        require(it in 1..5)
    }.let { if (it == 5) -1 else it }
    // Shifts 0..6 onto Calendar's 1..7 day-of-week constants.
    fun weekday(prefix: String) = dst.getInt("${prefix}Weekday").also {
        require(it in 0..6)
    } + 1
    fun at(prefix: String): Int {
        val hour = dst.getInt("${prefix}Hour").also { require(it in 0..23) }
        val minute = dst.optInt("${prefix}Min", 0).also { require(it in 0..59) }
        val second = dst.optInt("${prefix}Sec", 0).also { require(it in 0..59) }
        // Milliseconds after local midnight, e.g. 2:30:00 gives 9,000,000.
        return ((hour * 60 + minute) * 60 + second) * 1_000
    }
    return SimpleTimeZone(
        -offset * 1_000,
        "Reolink",
        month("start"),
        week("start"),
        weekday("start"),
        at("start"),
        month("end"),
        week("end"),
        weekday("end"),
        at("end"),
        savings * 3_600_000
    )
}

// Converts a Reolink date object in the camera's zone to Unix seconds.
fun reolinkTimestamp(value: JSONObject, zone: TimeZone): Double {
    val calendar = Calendar.getInstance(zone)
    // With leniency off, an impossible date such as April 31 throws when timeInMillis is read
    // instead of rolling over.
    calendar.isLenient = false
    // Clearing first keeps the current time's milliseconds out of the result.
    calendar.clear()
    val year = value.getInt("year").also { require(it in 1970..2100) }
    // Calendar months are zero-based.
    calendar.set(
        year,
        value.getInt("mon") - 1,
        value.getInt("day"),
        value.getInt("hour"),
        value.getInt("min"),
        value.getInt("sec")
    )
    return calendar.timeInMillis / 1_000.0
}

fun reolinkTime(seconds: Double, zone: TimeZone): JSONObject {
    require(seconds.isFinite() && seconds >= 0)
    val calendar = Calendar.getInstance(zone)
    // Fractions of a millisecond are dropped; the fields are then read back in the camera's zone.
    calendar.timeInMillis = (seconds * 1_000).toLong()
    return JSONObject()
        .put("year", calendar.get(Calendar.YEAR)).put("mon", calendar.get(Calendar.MONTH) + 1)
        .put("day", calendar.get(Calendar.DAY_OF_MONTH)).put("hour", calendar.get(Calendar.HOUR_OF_DAY))
        .put("min", calendar.get(Calendar.MINUTE)).put("sec", calendar.get(Calendar.SECOND))
}

fun parseReolinkRecordings(
    root: JSONObject,
    camera: String,
    zone: TimeZone,
    start: Double,
    end: Double,
    stream: String = "main"
): ProviderHistoryPage {
    // Windows must be positive and no longer than 86,400 seconds.
    require(start.isFinite() && end.isFinite() && start >= 0 && end > start && end - start <= 86_400)
    val result = root.getJSONObject("SearchResult")
    // A reply without a File array means no recordings in the window.
    if (!result.has("File")) return ProviderHistoryPage(emptyList(), emptyList())
    val files = result.getJSONArray("File")
    require(files.length() <= 2_000)
    val recordings = buildList {
        repeat(files.length()) { index ->
            val file = files.getJSONObject(index)
            val startTime = file.getJSONObject("StartTime")
            val endTime = file.getJSONObject("EndTime")
            val itemStart = reolinkTimestamp(startTime, zone)
            val itemEnd = reolinkTimestamp(endTime, zone)
            // Every file is validated before the overlap test, so one malformed entry fails the
            // whole page even if it lies outside the window.
            require(itemEnd > itemStart && itemEnd - itemStart <= 86_400)
            val name = file.optString("name").ifBlank { null }?.also { validateReolinkFile(it) }
            // Keeps files that overlap the window at all, including ones starting before it or
            // ending after it.
            if (itemEnd <= start || itemStart >= end) return@repeat
            // The id hashes camera, times, name and stream, so the same file seen in overlapping
            // windows gets the same id and is merged by distinctBy here and by the map in
            // reolinkHistoryPages.
            val id = MessageDigest.getInstance("SHA-256")
                .digest(JSONArray(listOf(camera, itemStart, itemEnd, name, stream)).toString().toByteArray())
                .joinToString("") { "%02x".format(it) }
            add(
                ProviderHistoryItem(
                    id,
                    camera,
                    itemStart,
                    itemEnd,
                    "recording",
                    true,
                    ReolinkClip(startTime, endTime, name, stream)
                )
            )
        }
    }.distinctBy { it.id }.sortedByDescending { it.start }
    return ProviderHistoryPage(
        events = emptyList(),
        recordings = recordings,
        // A full page means the camera may hold more files in this range.
        truncated = files.length() >= 100
    )
}

fun reolinkHistoryPages(
    start: Double,
    end: Double,
    fetch: (Double, Double) -> ProviderHistoryPage
): ProviderHistoryPage {
    // Insertion-ordered map keyed by item id; later pages overwrite earlier copies of the same
    // recording.
    val collected = LinkedHashMap<String, ProviderHistoryItem>()
    val requestCount = Ref.IntRef()
    val truncated = Ref.BooleanRef()
    // Budgets shared by all recursive reads: 127 fetches, 10,000 collected items and 25 seconds;
    // hitting any one marks the result truncated rather than failing.
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(25)

    fun read(startSeconds: Double, endSeconds: Double) {
        if (requestCount.element >= 127 || collected.size >= 10_000 || System.nanoTime() >= deadline) {
            truncated.element = true
            return
        }
        // Long ranges are cut into one-day windows from the start, e.g. 0..200,000 becomes
        // 0..86,400, 86,400..172,800 and 172,800..200,000.
        if (endSeconds - startSeconds > 86_400) {
            val midpoint = startSeconds + 86_400
            read(startSeconds, midpoint)
            read(midpoint, endSeconds)
            return
        }
        requestCount.element++
        val page = fetch(startSeconds, endSeconds)
        page.recordings.forEach { collected[it.id] = it }
        if (page.truncated) {
            // A full page over a window of one second or less cannot be split further, so the
            // result is marked truncated.
            if (endSeconds - startSeconds <= 1) {
                truncated.element = true
                return
            }
            // Split a full window in half, reading the later half first.
            val midpoint = floor((startSeconds + endSeconds) / 2)
            // Reading the later half first spends the remaining budget on newer recordings,
            // matching the newest-first order of the result.
            read(midpoint, endSeconds)
            read(startSeconds, midpoint)
        }
    }

    // Rounding out to whole seconds can widen the range, so the final filter reapplies the exact
    // start and end.
    read(floor(start), ceil(end))
    return ProviderHistoryPage(
        events = emptyList(),
        recordings = collected.values
            .filter { it.end > start && it.start < end }.sortedByDescending { it.start }
            .take(10_000),
        truncated = truncated.element
    )
}

fun reolinkMediaAccess(response: Response): ReolinkAccessException? {
    // 401 is reported as an expired session, 403 as refused access.
    if (response.code in setOf(401, 403)) {
        return ReolinkAccessException(response.code, expired = response.code == 401)
    }
    // Login errors can also arrive as a JSON error body rather than an HTTP status.
    val prefix = response.peekBody(4_096).string()
    if (!prefix.trimStart().startsWith("[")) return null
    val error = runCatching { JSONArray(prefix).getJSONObject(0).optJSONObject("error") }
        .getOrNull() ?: return null
    // Only rspCode -6 and -7 count as access errors; the session is treated as expired when the
    // detail contains "please login first", ignoring case.
    if (error.optInt("rspCode") !in setOf(-6, -7)) return null
    val detail = error.optString("detail")
    return ReolinkAccessException(401, detail.contains("please login first", true))
}

package com.fenberix.app

import java.security.MessageDigest
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.LinkedHashMap
import java.util.Locale
import java.util.SimpleTimeZone
import java.util.TimeZone

import org.json.JSONArray

/**
 * Accepts only an absolute path of 6 to 259 printable ASCII characters, free of backslash, colon,
 * query, fragment and percent characters, with no "..", no empty or "." segments (so no "//" or
 * trailing slash), and ending in .dav or .mp4 in any case; the shortest passing value is "/a.dav".
 */
fun validateDahuaFile(value: String) {
    require(value.length in 6..259)
    require(value.startsWith('/'))
    require(".." !in value)
    require(value.all { it.code in 0x20..0x7E && it !in "\\:?&#%" })
    require(value.substring(1).split('/').all { it.isNotEmpty() && it != "." })
    require(value.endsWith(".dav", true) || value.endsWith(".mp4", true))
}

/**
 * Parses key=value lines into an insertion-ordered map, throwing IllegalArgumentException on
 * oversize input, more than 10000 lines, a line without a key before "=", or a repeated key.
 */
fun dahuaFields(text: String): Map<String, String> {
    require(text.length <= 1_048_576)
    val fields = LinkedHashMap<String, String>()
    var line = 0
    for (raw in text.lineSequence()) {
        require(++line <= 10000)
        val content = raw.trimEnd('\r')
        if (content.isBlank()) continue
        val split = content.indexOf('=')
        require(split > 0)
        // Only the key is trimmed; the value keeps its spaces and any further "=" characters.
        val key = content.substring(0, split).trim()
        val value = content.substring(split + 1)
        require(key.length in 1..160 && key.none(Char::isISOControl))
        // Duplicate keys are rejected
        require(fields.put(key, value) == null)
    }
    return fields
}

/**
 * Returns null instead of throwing whenever the settings are missing, malformed or inconsistent,
 * so a caller only gets a zone it can fully trust to convert camera times.
 */
fun dahuaTimeZone(ntp: Map<String, String>, locales: Map<String, String>, dstSavingsMinutes: Int? = null, year: Int? = null): TimeZone? {
    val enabled = locales["table.Locales.DSTEnable"]?.trim()
    // The flag must read exactly "false" or "true" after trimming; anything else, including
    // absence, yields null.
    if (enabled !in setOf("false", "true")) return null
    val index = ntp["table.NTP.TimeZone"]?.trim()?.toIntOrNull() ?: return null
    // The index selects a minute offset; for example index 2 gives 120 minutes, a raw offset of
    // 7,200,000 ms.
    val offset = intArrayOf(0, 60, 120, 180, 210, 240, 270, 300, 330, 345, 360, 390, 420, 480, 540, 570, 600, 660, 720,
        780, -60, -120, -180, -210, -240, -300, -360, -420, -480, -540, -600, -660, -720)
        .getOrNull(index) ?: return null
    val description = ntp["table.NTP.TimeZoneDesc"]?.trim()
    if (!description.isNullOrEmpty()) {
        // For 120 the description must equal "GMT+02:00"; for zero offset "GMT" or "UTC" are also
        // accepted.
        val expected = ("GMT${if (offset < 0) "-" else "+"}" + "%02d:%02d").format(Locale.US, kotlin.math.abs(offset) / 60, kotlin.math.abs(offset) % 60)
        if (description != expected && !(offset == 0 && description in setOf("GMT", "UTC"))) return null
    }
    val zone = SimpleTimeZone(offset * 60_000, "Dahua")
    if (enabled == "false") return zone
    // With DST enabled, a savings amount of 1 to 180 minutes must be supplied, otherwise null.
    val step = dstSavingsMinutes?.takeIf { it in 1..180 } ?: return null
    // Every failed require and any rejection by the SimpleTimeZone rule setters surfaces as
    // IllegalArgumentException and becomes null.
    return try {
        zone.setDSTSavings(step * 60_000)
        listOf("DSTStart", "DSTEnd").forEach { prefix ->
            fun value(name: String) = locales["table.Locales.$prefix.$name"]?.trim()?.toIntOrNull()
                ?: throw IllegalArgumentException()
            val month = value("Month")
            require(month in 1..12)
            val week = value("Week")
            require(week in setOf(-1, 0, 1, 2, 3, 4))
            val day = value("Day")
            val minutes = value("Hour") * 60 + value("Minute")
            require(value("Hour") in 0..23 && value("Minute") in 0..59)
            val millis = minutes * 60_000
            // Week 0 means a fixed calendar date, which is only accepted for the requested year
            if (week == 0) {
                require(day in 1..31)
                val ruleYear = value("Year")
                require(ruleYear in 2000..2038)
                require(ruleYear == year)
                val calendar = Calendar.getInstance(SimpleTimeZone(0, "UTC")).apply { isLenient = false; clear(); set(ruleYear, month - 1, day) }
                // Reading the time forces the non-lenient calendar to validate the date, so a day
                // such as 31 in a 30-day month throws here.
                calendar.timeInMillis
                if (prefix == "DSTStart") zone.setStartRule(month - 1, day, millis) else zone.setEndRule(month - 1, day, millis)
            } else {
                require(day in 0..6)
                // Week -1 selects the last such weekday of the month, and day 0 to 6 is shifted to
                // Calendar's 1-based weekday numbering.
                if (prefix == "DSTStart") zone.setStartRule(month - 1, week, day + 1, millis) else zone.setEndRule(month - 1, week, day + 1, millis)
            }
        }
        zone
    } catch (e: IllegalArgumentException) { null }
}

/**
 * A new formatter is built per call, so no formatter state is shared between callers.
 */
internal fun dahuaDateFormat(zone: TimeZone): SimpleDateFormat =
    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { isLenient = false; timeZone = zone }

fun dahuaTimestamp(value: String, zone: TimeZone): Double {
    require(value.matches(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}")))
    val position = ParsePosition(0)
    val parsed = dahuaDateFormat(zone).parse(value, position) ?: throw IllegalArgumentException()
    require(position.index == value.length && parsed.time in 0..4_133_980_800_000L)
    // The same wall-clock text read as UTC gives the local reading in milliseconds, against which
    // each candidate instant is checked.
    val mark = requireNotNull(dahuaDateFormat(SimpleTimeZone(0, "UTC")).parse(value)).time
    // Collect every offset the zone may use around this local time and keep only an unambiguous match
    val offsets = mutableSetOf(zone.rawOffset, zone.rawOffset + zone.dstSavings)
    for (hour in -48..48 step 6) offsets.add(zone.getOffset(mark + hour * 3_600_000L))
    // An instant t is kept only if t plus the zone's offset at t reproduces the local reading; a
    // time skipped by a DST jump yields none and a repeated hour yields two, so both fail the next
    // check.
    val candidates = offsets.map { mark - it }.filter { it + zone.getOffset(it) == mark }.distinct()
    require(candidates.size == 1)
    return candidates.single() / 1_000.0
}

/**
 * Throws on a malformed row or one for another channel, and returns null only for a valid
 * recording outside the requested range.
 */
internal fun dahuaRecording(camera: IpCamera, row: Map<String, String>, tz: TimeZone, requestStart: Double, requestEnd: Double): ProviderHistoryItem? {
    val dahua = requireNotNull(camera.dahua)
    val channel = row["Channel"]?.trim()?.toIntOrNull()
    require(channel == dahua.channel)
    val type = requireNotNull(row["Type"]).trim().lowercase(Locale.ROOT)
    require(type in setOf("dav", "mp4"))
    val start = dahuaTimestamp(requireNotNull(row["StartTime"]).trim(), tz)
    val end = dahuaTimestamp(requireNotNull(row["EndTime"]).trim(), tz)
    val clip = DahuaClip(dahua.endpoint, dahua.channel, requireNotNull(row["FilePath"]), type, start, end)
    row["Length"]?.let { length ->
        val parsedLength = length.trim().toLongOrNull()
        // A Length field, when present, must be a non-negative integer or the whole row is
        // rejected.
        require(parsedLength != null && parsedLength >= 0)
    }
    // Touching endpoints do not count as overlap.
    if (end <= requestStart || start >= requestEnd) return null
    val identity = JSONArray(listOf(camera.id, dahua.endpoint, dahua.channel, clip.filePath, start, end, type)).toString()
    // Hashing the JSON array of identifying fields gives the same 64-hex-character id each time
    // the same clip is listed.
    val digest = MessageDigest.getInstance("SHA-256").digest(identity.toByteArray())
    return ProviderHistoryItem(digest.joinToString("") { "%02x".format(it) }, camera.id, start, end, "recording", true, dahuaClip = clip)
}

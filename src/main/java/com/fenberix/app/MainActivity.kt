package com.fenberix.app

import java.net.URI
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private const val TIMELINE_RECORDING_BUCKET_SECONDS = 20L

private const val TIMELINE_RECORDING_WINDOW_SECONDS = 45L

private const val TIMELINE_RECORDING_PREROLL_SECONDS = 8L

private const val TIMELINE_PLAYHEAD_FRACTION = 0.25f

internal const val LOADING_STAGE_COUNT = 3

internal const val LOADING_MIN_VISIBLE_MS = 4_000L

private const val LOADING_SLOW_ACTIONS_DELAY_MS = 6_000L

internal fun sameMomentCameraNames(cameraNames: List<String>, displayedCameraName: String, visibleCameraNames: Set<String> = cameraNames.toSet()): List<String> =
    cameraNames.filter { it != displayedCameraName && it in visibleCameraNames }

internal fun loadingStageMessage(index: Int): String = when (((index % LOADING_STAGE_COUNT) + LOADING_STAGE_COUNT) % LOADING_STAGE_COUNT) {
    0 -> "Recherche de vos caméras…"
    1 -> "Chargement des cameras..."
    else -> "Preparation du live..."
}

internal fun extractVersion(input: String): String =
    input.trim()
        .removePrefix("v")
        .removePrefix("V")
        .substringBefore("-")
        .takeIf { Regex("[0-9]+(\\.[0-9]+)*").matches(it) }
        .orEmpty()

internal fun compareVersions(left: String, right: String): Int {
    val a = extractVersion(left).split(".").filter(String::isNotBlank).map(String::toInt)
    val b = extractVersion(right).split(".").filter(String::isNotBlank).map(String::toInt)
    repeat(maxOf(a.size, b.size)) { index ->
        val av = a.getOrElse(index) { 0 }
        val bv = b.getOrElse(index) { 0 }
        if (av != bv) return av.compareTo(bv)
    }
    return 0
}

internal fun timelinePlayheadOffset(containerHeightPx: Int): Int =
    (containerHeightPx.coerceAtLeast(0) * TIMELINE_PLAYHEAD_FRACTION).toInt()

internal fun timelineRecordingWindow(focusSec: Double): TimelineRecordingWindow {
    val safeFocus = focusSec.coerceAtLeast(0.0)
    val start = ((safeFocus.toLong() - TIMELINE_RECORDING_PREROLL_SECONDS)
        .coerceAtLeast(0L) / TIMELINE_RECORDING_BUCKET_SECONDS * TIMELINE_RECORDING_BUCKET_SECONDS)
        .coerceAtLeast(0L)
    val playbackStart = ((safeFocus - start) * 1_000.0)
        .coerceIn(0.0, TIMELINE_RECORDING_WINDOW_SECONDS * 1_000.0)
        .toLong()
    return TimelineRecordingWindow(start, start + TIMELINE_RECORDING_WINDOW_SECONDS, playbackStart)
}

internal fun cameraPickerPopupWidth(screenWidthPx: Int, screenHeightPx: Int, floatingMaxWidthPx: Int, floatingHorizontalMarginPx: Int): Int {
    val full = screenWidthPx.coerceAtLeast(0)
    if (screenHeightPx >= full) return full
    return minOf(full - floatingHorizontalMarginPx, floatingMaxWidthPx).coerceAtLeast(0)
}

private const val SETTINGS_MENU_ROW_HEIGHT_DP = 68

private const val SETTINGS_MENU_TITLE_SP = 15

private const val SETTINGS_MENU_DETAIL_SP = 12

private const val SETTINGS_MENU_RADIUS_DP = 8

internal fun settingsMenuRowHeightDp(): Int = SETTINGS_MENU_ROW_HEIGHT_DP

internal fun settingsMenuCornerRadiusDp(): Int = SETTINGS_MENU_RADIUS_DP

internal fun settingsMenuTextEndPaddingDp(showChevron: Boolean): Int = if (showChevron) 44 else 18

internal fun cameraSetFeaturePath(cameraName: String, feature: String, legacy: Boolean = false): String {
    val basePath = if (legacy) "/api/${cameraName.urlPathSegment()}" else "/api/camera/${cameraName.urlPathSegment()}"
    val encodedFeature = feature.urlPathSegment()
    return "$basePath/set/$encodedFeature"
}

internal fun recordingVodPath(cameraName: String, startSec: Long, endSec: Long, stream: String? = null): String {
    val cleanStream = stream?.takeIf(String::isNotBlank)?.let { "/${it.urlPathSegment()}" }.orEmpty()
    return "/vod/${cameraName.urlPathSegment()}$cleanStream/start/$startSec/end/$endSec/master.m3u8"
}

internal fun liaChatUrl(baseUrl: String): String = "${normalizeBaseUrl(baseUrl)}/chat"

internal fun isSameOriginUrl(baseUrl: String, targetUrl: String): Boolean {
    return try {
        val normalized = URI(normalizeBaseUrl(baseUrl))
        val candidate = URI(targetUrl)
        // URI reports -1 when no explicit port is given
        fun URI.effectivePort(): Int = port.takeIf { it != -1 } ?: defaultPort(scheme)
        normalized.scheme.equals(candidate.scheme, ignoreCase = true) &&
            normalized.host.equals(candidate.host, ignoreCase = true) &&
            normalized.effectivePort() == candidate.effectivePort()
    } catch (_: Exception) {
        false
    }
}

private fun defaultPort(scheme: String?): Int = when (scheme?.lowercase(Locale.ROOT)) {
    "http" -> 80
    "https" -> 443
    else -> -1
}

private fun String.urlPathSegment(): String =
    URLEncoder.encode(this, "UTF-8").replace("+", "%20")

internal fun normalizeBaseUrl(value: String): String {
    var clean = value.trim().trimEnd('/')
    if (clean.isBlank()) return ""
    if (!clean.startsWith("http://") && !clean.startsWith("https://")) clean = "http://$clean"
    listOf("/api/login", "/login", "/api").forEach { suffix ->
        if (clean.endsWith(suffix, ignoreCase = true)) clean = clean.dropLast(suffix.length).trimEnd('/')
    }
    return clean
}

internal fun titleFromName(name: String) = name
    .split(*charArrayOf('_', '-'))
    .filter { it.isNotBlank() }
    .joinToString(" ") { part -> part.replaceFirstChar { it.titlecase(Locale.FRANCE) } }

internal fun formatTime(epochSeconds: Double?): String {
    if (epochSeconds == null || epochSeconds <= 0.0) return "--:--"
    val formatter = SimpleDateFormat("HH:mm", Locale.FRANCE)
    return formatter.format(Date((epochSeconds * 1000.0).toLong()))
}

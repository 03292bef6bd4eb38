/*
 * Pure helpers that turn times into timeline pixels and back, where the anchor time sits at the
 * top and earlier times lie further down. They also choose tick spacing for each zoom density,
 * time how long a return scroll takes, and group preview times. The ruler view and the scroll
 * logic call these helpers so that both use the same geometry.
 */
package com.fenberix.app

import kotlin.math.abs
import kotlin.math.floor

val timelineZoomDensities = intArrayOf(4, 8, 12, 18, 34, 62, 100)

/**
 * The scroll offset is the playback time's distance below the anchor, converted to pixels and
 * clamped to [0, maxScroll], with a negative maxScroll treated as 0; for example, anchor 600,
 * playback 480 and 12 px/min give 120 × 12 / 60 = 24.
 */
fun timelinePlaybackScroll(anchorSec: Double, playbackSec: Double, pixelsPerMinute: Int, maxScroll: Int) =
    ((anchorSec - playbackSec) * pixelsPerMinute / 60.0).coerceIn(0.0, maxScroll.coerceAtLeast(0).toDouble()).toFloat()

fun timelineReturnDuration(distancePx: Int, viewportPx: Int) =
    (distancePx.coerceAtLeast(0).toDouble() / viewportPx.coerceAtLeast(1) * 220.0 + 700.0).toLong().coerceIn(700, 4500)

fun timelineZoomIndex(density: Int?, legacyIndex: Int): Int {
    // Without a stored density, the legacy index (clamped to 0..3) picks a density, and minBy then
    // returns the closest entry, taking the first one on a tie; for example, a density of 20 maps
    // to index 3 (18).
    val target = density ?: intArrayOf(18, 34, 62, 100)[legacyIndex.coerceIn(0, 3)]
    return timelineZoomDensities.indices.minBy { abs(timelineZoomDensities[it] - target) }
}

fun timelineLabelStep(density: Int) = when {
    density <= 4 -> 15
    density <= 8 -> 10
    density <= 12 -> 5
    density <= 34 -> 2
    else -> 1
}

fun timelineMinorStep(density: Int) = when {
    density <= 4 -> 180
    density <= 8 -> 60
    density <= 18 -> 30
    density <= 34 -> 15
    density <= 62 -> 10
    else -> 5
}

fun timelineY(anchorSec: Double, timeSec: Double, topPx: Int, pixelsPerMinute: Int): Int =
    topPx + ((anchorSec - timeSec).coerceAtLeast(0.0) / 60.0 * pixelsPerMinute).toInt()

fun timelineFirstTick(anchorSec: Double, stepMinutes: Int): Double {
    val stepSeconds = stepMinutes.coerceAtLeast(1) * 60.0
    return floor(anchorSec / stepSeconds) * stepSeconds
}

/**
 * Each group starts at an index and takes every later time that is less than minimumGapSeconds
 * below that group's first time; for example, times 100, 90, 40 with a gap of 30 give [[0,1],[2]].
 */
fun timelinePreviewGroups(timesDescending: List<Double>, minimumGapSeconds: Double): List<List<Int>> {
    val groups = mutableListOf<MutableList<Int>>()
    timesDescending.forEachIndexed { index, time ->
        if (groups.isEmpty() || timesDescending[groups.last().first()] - time >= minimumGapSeconds)
            groups += mutableListOf(index)
        else
            groups.last() += index
    }
    return groups
}

fun timelineColor(legacyMode: String?, accent: Int) = accent

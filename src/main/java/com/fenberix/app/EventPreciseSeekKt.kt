package com.fenberix.app

internal const val PRECISE_SEEK_MS = 100L

/** Returns the position one tenth of a second before or after [positionMs],
 *  kept within the track, or null for invalid input. */
internal fun preciseSeekTarget(positionMs: Long, durationMs: Long, direction: Int): Long? {
    if (positionMs < 0 || durationMs <= 0 || (direction != -1 && direction != 1)) return null
    val last = durationMs - 1
    // Positions past the end are clamped first. For example, with duration 5000 and position 4950,
    // forward returns 4999 instead of 5050.
    val current = positionMs.coerceAtMost(last)
    return if (direction < 0)
        (current - PRECISE_SEEK_MS).coerceAtLeast(0)
    else if (last - current < PRECISE_SEEK_MS)
        last
    else
        current + PRECISE_SEEK_MS
}

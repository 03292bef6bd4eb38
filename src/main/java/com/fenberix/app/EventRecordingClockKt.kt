@file:JvmName("EventRecordingClockKt")

package com.fenberix.app

/**
 * The recording's wall-clock in whole milliseconds, from its epoch-seconds origin — or null when
 * the origin is unknown. NaN, ±Infinity, values too large for a Long, and non-positive values all
 * collapse to null rather than to a wrong date.
 */
fun recordingOriginMs(seconds: Double?): Long? {
    val finiteSeconds = seconds?.takeIf { it.isFinite() && it > 0.0 } ?: return null
    val millis = finiteSeconds * 1000.0
    // For example, 1e16 seconds gives 1e19 ms, which is past Long.MAX_VALUE (about 9.22e18), so
    // the result is null.
    if (!millis.isFinite() || millis >= Long.MAX_VALUE.toDouble()) return null
    val ms = millis.toLong()
    // A positive value below one millisecond, such as 0.0004 s, truncates to 0 and is rejected.
    return ms.takeIf { it > 0L }
}

/**
 * The wall-clock instant of a position inside the recording — or null when the origin is missing
 * or non-positive, the position is negative, the duration is unknown, or the sum would overflow.
 * The position is clamped to the duration.
 */
fun recordingInstantMs(originMs: Long?, positionMs: Long, durationMs: Long): Long? {
    if (originMs == null || originMs <= 0L) return null
    if (positionMs < 0L || durationMs <= 0L) return null
    // For example, position 12_500 with duration 10_000 gives 10_000.
    val clamped = positionMs.coerceAtMost(durationMs)
    // Avoid overflowing past Long.MAX_VALUE.
    if (clamped > Long.MAX_VALUE - originMs) return null
    return originMs + clamped
}

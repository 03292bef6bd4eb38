package com.fenberix.app

import kotlin.math.floor

/**
 * Chooses an earlier position to retry a recorded seek preview near the end of a clip, one or two
 * frames back; null when no retry applies.
 */
internal fun seekPreviewTailRetryPosition(
    target: Long,
    duration: Long,
    frameRate: Float,
    attempt: Int,
): Long? {
    if (duration <= 0L || target !in 0L..duration || attempt !in 0..1) return null
    val frameMs =
        if (!frameRate.isFinite() || frameRate !in 0.01f..1_000f) DEFAULT_FRAME_MS.coerceAtMost(duration)
        else floor(1_000.0 / frameRate).toLong().plus(1L).coerceAtMost(duration)
    val window = (2L * frameMs).coerceAtMost(duration)
    // Only positions within the final window get a retry.
    if (target < duration - window) return null
    val next = (target - (attempt + 1).toLong() * frameMs).coerceAtLeast(0L)
    // Near zero both attempts clamp to the same spot. For example, target 20 with 34 ms frames
    // gives 0 twice, so the second attempt returns null.
    val duplicate = attempt == 1 && next == (target - frameMs).coerceAtLeast(0L)
    return next.takeIf { it < target && !duplicate }
}

private const val DEFAULT_FRAME_MS = 100L

/*
 * Immutable start and end selection in milliseconds, capped at 24 hours, whose move methods clamp
 * a dragged edge so the selection stays at least one second long, or the whole media when that is
 * shorter.
 */
package com.fenberix.app

data class EventExcerptRange(val startMs: Long, val endMs: Long) {
  init { require(startMs >= 0L && endMs > startMs && endMs <= MAX_DURATION_MS) }
  val durationMs get() = endMs - startMs
  fun validFor(durationMs: Long) =
    durationMs in 250L..MAX_DURATION_MS &&
      endMs <= durationMs &&
      this.durationMs >= minOf(1_000L, durationMs)
  fun moveStart(position: Long, durationMs: Long): EventExcerptRange {
    require(validFor(durationMs))
    return copy(startMs = position.coerceIn(0L, endMs - minOf(1_000L, durationMs)))
  }
  fun moveEnd(position: Long, durationMs: Long): EventExcerptRange {
    require(validFor(durationMs))
    return copy(endMs = position.coerceIn(startMs + minOf(1_000L, durationMs), durationMs))
  }

  companion object {
    const val MAX_DURATION_MS = 24L * 60L * 60L * 1_000L

    fun initial(durationMs: Long, positionMs: Long): EventExcerptRange {
      require(durationMs in 250L..MAX_DURATION_MS)
      val length = minOf(12_000L, durationMs)
      // Example: duration 60_000 and position 3_000 give length 12_000 and a start clamped from
      // -3_000 to 0; position 58_000 gives 52_000, clamped to 48_000.
      val start = (positionMs.coerceIn(0L, durationMs) - 6_000L).coerceIn(0L, durationMs - length)
      return EventExcerptRange(start, start + length)
    }
  }
}

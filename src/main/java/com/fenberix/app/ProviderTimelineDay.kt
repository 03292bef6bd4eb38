package com.fenberix.app

/** A calendar day on the shared provider timeline, expressed as Unix seconds. */
internal data class ProviderTimelineDay(val start: Double, val end: Double) {
    /**
     * The anchor stays 1 ms before the end, because the day's end belongs to the next day.
     */
    fun anchor(now: Double) = now.coerceIn(start, end - 0.001)

    fun timeAtScroll(anchor: Double, scrollY: Int, pixelsPerMinute: Int): Double {
        // For example, scrollY 120 at 2 pixels per minute goes back 3,600 seconds. A non-positive
        // scale counts as 1.
        val seconds = scrollY.coerceAtLeast(0) * 60.0 / pixelsPerMinute.coerceAtLeast(1)
        // The result stays between the day's start and the anchor.
        return (anchor - seconds).coerceIn(start, anchor)
    }
}

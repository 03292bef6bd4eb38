/*
 * Writes an excerpt's start and end milliseconds into an Intent as Long extras and reads them
 * back, checking both ways that 0 <= start < end <= duration. identity turns a range, or null,
 * into a string key.
 */
package com.fenberix.app

import android.content.Intent

object VideoExcerptExport {
    const val START = "fenberix.excerpt.startMs"
    const val END = "fenberix.excerpt.endMs"

    fun put(intent: Intent, range: EventExcerptRange): Intent {
        // The duration isn't known here, so Long.MAX_VALUE leaves only the start and order checks.
        validate(range.startMs, range.endMs, Long.MAX_VALUE)
        return intent.putExtra(START, range.startMs).putExtra(END, range.endMs)
    }

    fun read(intent: Intent, durationMs: Long): EventExcerptRange? {
        // If neither extra is present, there is no excerpt. If only one is present, or a value
        // isn't a Long, the method throws.
        if (!intent.hasExtra(START) && !intent.hasExtra(END)) return null
        val start = intent.extras?.get(START) as? Long
            ?: throw IllegalArgumentException("Invalid excerpt")
        val end = intent.extras?.get(END) as? Long
            ?: throw IllegalArgumentException("Invalid excerpt")
        validate(start, end, durationMs)
        return EventExcerptRange(start, end)
    }

    fun validate(startMs: Long, endMs: Long, durationMs: Long) {
        require(durationMs > 0 && startMs >= 0 && endMs > startMs && endMs <= durationMs) {
            "Invalid excerpt"
        }
    }

    fun identity(range: EventExcerptRange?): String = range
        ?.let { "excerpt-v1:${it.startMs}:${it.endMs}" }
        ?: "original"
}

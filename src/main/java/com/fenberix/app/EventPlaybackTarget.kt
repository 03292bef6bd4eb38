/*
 * Carries an event resume point, a 64-character hex key with start and optional end seconds,
 * through intent extras. `from` derives it from an event, `put` writes it and `read` rebuilds it;
 * both factories return null when any check fails.
 */
package com.fenberix.app

import android.content.Intent
import org.json.JSONArray

/** Resume descriptor for event playback, carried through intent extras. */
internal data class EventPlaybackTarget(
    val key: String,
    val startSec: Double,
    val endSec: Double?,
) {
    init {
        // The key must be exactly 64 lowercase hex characters, and an end may equal the start but
        // never precede it.
        require(key.matches(Regex("[0-9a-f]{64}")))
        require(startSec.isFinite() && startSec >= 0 && startSec <= 1_000_000_000_000.0)
        require(endSec == null || (endSec.isFinite() && endSec >= startSec && endSec <= 1_000_000_000_000.0))
    }

    fun put(intent: Intent) {
        intent.putExtra("eventResumeKey", key)
            .putExtra("eventResumeStart", startSec)
        endSec?.let { intent.putExtra("eventResumeEnd", it) }
    }

    companion object {
        fun from(source: String, event: NativeEvent): EventPlaybackTarget? = runCatching {
            require(source.matches(Regex("[0-9a-f]{64}")))
            require(event.id.isNotEmpty() && event.id.length <= 4096 && event.camera.isNotEmpty() && event.camera.length <= 4096)
            val start = requireNotNull(event.startTime)
            // A JSON array keeps the field boundaries unambiguous before the key is derived; a
            // null start time throws, so the result is null.
            val document = JSONArray(listOf(source, event.camera, event.id, start.toString())).toString()
            EventPlaybackTarget(
                eventReviewSourceKey(document),
                start,
                event.endTime,
            )
        }.getOrNull()

        fun read(intent: Intent): EventPlaybackTarget? = runCatching {
            EventPlaybackTarget(
                requireNotNull(intent.getStringExtra("eventResumeKey")),
                intent.getDoubleExtra("eventResumeStart", Double.NaN),
                if (intent.hasExtra("eventResumeEnd"))
                    intent.getDoubleExtra("eventResumeEnd", Double.NaN) else null,
            )
        }.getOrNull()
    }
}

/*
 * Keeps an immutable, size-capped list of resume points, one per key, and round-trips it through
 * JSON. Changes go through record or remove, which return new copies, and the init block checks
 * every instance against the same bounds that record applies, so decoded data must meet them too.
 * encode writes version 1 with exactly the fields decode insists on.
 */
package com.fenberix.app

import org.json.JSONArray
import org.json.JSONObject

data class PlaybackResumePositions(
    val entries: List<PlaybackResumeEntry> = emptyList()
) {
    init {
        require(entries.size <= MAX_ENTRIES)
        require(entries.map { it.key }.distinct().size == entries.size)
        require(entries.all {
            KEY.matches(it.key) && it.updated >= 0L &&
                it.durationMs in MIN_RESUME_DURATION..MAX_DURATION &&
                it.positionMs >= RESUME_EDGE &&
                it.positionMs < it.durationMs - RESUME_EDGE
        })
    }

    /**
     * Yields 0 when no entry has the key.
     */
    fun position(key: String): Long = entries.firstOrNull { it.key == key }?.positionMs ?: 0L
    fun remove(key: String) = copy(entries = entries.filterNot { it.key == key })

    fun record(key: String, positionMs: Long, durationMs: Long, finished: Boolean, now: Long): PlaybackResumePositions {
        require(KEY.matches(key) && now >= 0L)
        if (finished) return remove(key)
        // Out-of-range durations and negative positions leave the list untouched, so any earlier
        // entry for the key stays.
        if (durationMs !in MIN_RESUME_DURATION..MAX_DURATION) return this
        if (positionMs < 0L) return this
        // Near either edge the entry is dropped. With durationMs 10000, positions 1000 to 8999 are
        // stored, and 500 or 9000 remove it. A duration of 2001 is the shortest that leaves any
        // valid position, which is exactly 1000.
        if (positionMs < RESUME_EDGE || positionMs >= durationMs - RESUME_EDGE) return remove(key)
        // Replaces any entry for the key, then keeps the MAX_ENTRIES most recently updated
        // entries.
        val updated = (entries.filterNot { it.key == key }
            + PlaybackResumeEntry(key, positionMs, durationMs, now))
            .sortedByDescending { it.updated }.take(MAX_ENTRIES)
        return copy(entries = updated)
    }

    fun encode() = JSONObject().put("version", 1).put("entries", JSONArray(entries.map {
        JSONObject().put("key", it.key).put("position", it.positionMs)
            .put("duration", it.durationMs).put("updated", it.updated)
    })).toString()

    companion object {
        const val MAX_ENTRIES = 200
        const val MAX_DURATION = 24L * 60 * 60 * 1000
        private const val MIN_RESUME_DURATION = 2001L
        // Positions this close to the start or end are not worth resuming.
        private const val RESUME_EDGE = 1000L
        private val KEY = Regex("[0-9a-f]{64}")
        fun decode(value: String): PlaybackResumePositions {
            require(value.length <= 65_536)
            val root = JSONObject(value)
            // Only version 1 with exactly these two keys is accepted; bad input throws instead of
            // returning a partial list.
            require(root.keys().asSequence().toSet() == setOf("version", "entries") && root.get("version") == 1)
            val array = root.getJSONArray("entries")
            require(array.length() <= MAX_ENTRIES)
            fun number(obj: JSONObject, name: String): Long {
                val number = obj.get(name)
                // Rejects fractional and string values, so only whole numbers reach the entry.
                require(number is Long || number is Int)
                return number.toLong()
            }
            return PlaybackResumePositions((0 until array.length()).map {
                val item = array.getJSONObject(it)
                require(item.keys().asSequence().toSet()
                    == setOf("key", "position", "duration", "updated"))
                PlaybackResumeEntry(
                    item.get("key") as String,
                    number(item, "position"),
                    number(item, "duration"),
                    number(item, "updated")
                )
            })
        }
    }
}

/*
 * Keeps a list of review notes on events, each filed under a hashed source key, and converts it to
 * and from a versioned JSON byte form. Every constructor call runs the init checks, so put, remove
 * and both decode paths throw IllegalArgumentException on any list that breaks the caps or
 * character rules. put replaces the entry that shares a key and keeps the list sorted by start,
 * newest first. matching filters in memory using the same EventSearch fields that the server query
 * uses. encode and decode share field names, the version number and the byte cap.
 */
package com.fenberix.app

import org.json.JSONArray
import okio.ByteString.Companion.encodeUtf8
import org.json.JSONObject

/** The source key that review notes are filed under: the SHA-256 of a camera key, in lowercase hex. */
fun eventReviewSourceKey(value: String): String = value.encodeUtf8().sha256().hex()

/** Notes attached to NVR events, stored as versioned JSON. */
data class EventReviews(val entries: List<EventReviewEntry> = emptyList()) {
    init {
        // There can be at most 1,000 entries, and no two entries may share a key.
        require(entries.size <= 1_000 && entries.map { it.key }.distinct().size == entries.size)
        entries.forEach { entry ->
            require(Regex("[0-9a-f]{64}").matches(entry.source))
            // Times must be finite, non-negative and end no earlier than start.
            require(entry.start.isFinite() && entry.start >= 0.0 && entry.start <= 9.223372036854776E15)
            val end = entry.end
            // A null end is allowed and skips the range check.
            require(end == null || (end.isFinite() && end >= entry.start && end <= 9.223372036854776E15))
            require(entry.updated >= 0L)
            // Each text field has a length cap and may only contain newlines as control characters.
            listOf(
                entry.eventId to 4096,
                entry.camera to 4096,
                entry.cameraName to 256,
                entry.label to 128,
                entry.objectLabel to 128,
                entry.subLabel.orEmpty() to 256,
                entry.note to 200
            ).forEach { (text, limit) ->
                require(text.length <= limit && text.none { (it < ' ' && it != '\n') || it == '\u007f' })
            }
            // eventId and camera must also be non-empty, while the other text fields, including
            // note, may be empty.
            require(entry.eventId.isNotEmpty() && entry.camera.isNotEmpty())
        }
    }

    // Matching compares source, camera, event id and the exact start value rather than key.
    fun find(source: String, event: NativeEvent): EventReviewEntry? = entries
        .find { it.source == source && it.camera == event.camera && it.eventId == event.id && it.start == event.startTime }

    fun put(
        source: String,
        event: NativeEvent,
        cameraName: String,
        note: String? = null,
        now: Long
    ): EventReviews {
        // The existing entry is looked up only so that its note survives when note is null.
        val current = find(source, event)
        // start throws if the event has no start time. If note is null and the stored note is
        // "gate", the new entry keeps "gate", while passing "" clears it.
        val next = EventReviewEntry(
            source = source,
            eventId = event.id,
            camera = event.camera,
            cameraName = cameraName,
            label = event.label,
            objectLabel = event.objectLabel,
            subLabel = event.subLabel,
            start = requireNotNull(event.startTime),
            end = event.endTime,
            note = note ?: current?.note.orEmpty(),
            updated = now
        )
        // Any entry with the same key is dropped before the new one is appended, so saving again
        // replaces it. The constructor then rechecks the cap, so adding a 1,001st distinct entry
        // throws.
        val out = (entries.filterNot { it.key == next.key } + next).sortedByDescending { it.start }
        return EventReviews(out)
    }

    // An unknown key returns an equal list.
    fun remove(key: String): EventReviews = EventReviews(entries.filterNot { it.key == key })

    // A null filter is skipped. For labels, "person,car" matches an objectLabel of "car". With now
    // 10000 and hours 2, entries need a start of at least 2800.
    fun matching(search: EventSearch, now: Double): List<EventReviewEntry> = entries.filter {
        (search.camera == null || it.camera == search.camera) &&
            (search.name == null || it.subLabel == search.name) &&
            (search.kind.labels == null || search.kind.labels.split(',').contains(it.objectLabel)) &&
            (search.hours == null || it.start >= now - search.hours * 3600.0)
    }.sortedByDescending { it.start }

    fun encode(): ByteArray {
        val root = JSONObject()
            .put("version", VERSION)
            .put("entries", JSONArray(entries.map {
                JSONObject()
                    .put("source", it.source)
                    .put("id", it.eventId)
                    .put("camera", it.camera)
                    .put("name", it.cameraName)
                    .put("label", it.label)
                    .put("object", it.objectLabel)
                    .put("sub", it.subLabel ?: JSONObject.NULL)
                    .put("start", it.start)
                    .put("end", it.end ?: JSONObject.NULL)
                    .put("note", it.note)
                    .put("updated", it.updated)
            }))
        // The size is checked after serializing, so an oversized list fails here and not at
        // construction.
        return root.toString().toByteArray(Charsets.UTF_8).also { require(it.size <= MAX_BYTES) }
    }

    companion object {
        const val MAX_BYTES = 1_048_576
        private const val VERSION = 1

        fun decode(bytes: ByteArray): EventReviews {
            require(bytes.size <= MAX_BYTES)
            // Malformed JSON throws from the JSONObject constructor.
            return decode(JSONObject(String(bytes, Charsets.UTF_8)))
        }

        fun decode(root: JSONObject): EventReviews {
            // The object is re-serialized so that callers passing a JSONObject directly face the
            // same byte cap.
            require(root.toString().toByteArray(Charsets.UTF_8).size <= MAX_BYTES)
            // The key set must match exactly, so a missing or extra key is rejected.
            require(root.keys().asSequence().toSet() == setOf("version", "entries"))
            require(root["version"] == VERSION)
            val array = root.getJSONArray("entries")
            require(array.length() <= 1_000)
            val entries = (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                require(item.keys().asSequence().toSet() == setOf(
                    "source", "id", "camera", "name", "label", "object", "sub", "start", "end", "note", "updated"
                ))
                // updated must be an integral JSON number, so a value such as 5.5 is rejected.
                require(item["updated"] is Int || item["updated"] is Long)
                EventReviewEntry(
                    source = item.text("source"),
                    eventId = item.text("id"),
                    camera = item.text("camera"),
                    cameraName = item.text("name"),
                    label = item.text("label"),
                    objectLabel = item.text("object"),
                    subLabel = if (item.isNull("sub")) null else item.text("sub"),
                    start = item.number("start"),
                    end = if (item.isNull("end")) null else item.number("end"),
                    note = item.text("note"),
                    updated = (item["updated"] as Number).toLong()
                )
            }
            return EventReviews(entries)
        }

        /**
         * A field of the wrong type throws IllegalStateException.
         */
        private fun JSONObject.text(key: String) = get(key) as? String ?: error("Invalid review")
        private fun JSONObject.number(key: String) = (get(key) as? Number)?.toDouble() ?: error("Invalid review")
    }
}

/*
 * Holds a detection group plus a selected index into its events sorted by start time, and turns
 * that pair into a compact JSON string and back. Encoding validates first and drops output over
 * 256 KiB. Decoding checks size and nesting before parsing, demands exact key sets and value
 * types, matches the caller's source and camera, then runs the same validation. Both directions
 * return null on any failure instead of throwing.
 */
package com.fenberix.app

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

data class DetectionGroupPlayback(val group: DetectionGroup, val selected: Int) {
    /**
     * Sorted once at construction; selected and event count in this order, not in group.events
     * order.
     */
    val orderedEvents: List<NativeEvent> = group.events.sortedBy(NativeEvent::startTime)
    val event: NativeEvent get() = orderedEvents[selected]

    fun select(index: Int): DetectionGroupPlayback? =
        if (index !in orderedEvents.indices) null else copy(selected = index)

    /**
     * Events are written in group order while selected counts in sorted order; the size cap
     * measures UTF-8 bytes.
     */
    fun encode(): String? = runCatching {
        if (!valid()) return null
        JSONObject()
            .put("version", 1).put("source", group.source).put("selected", selected)
            .put("events", JSONArray().apply { group.events.forEach { put(JSONObject()
                .put("id", it.id).put("camera", it.camera).put("label", it.label)
                .put("object", it.objectLabel)
                .put("sub", it.subLabel ?: JSONObject.NULL).put("time", it.time)
                .put("start", it.startTime).put("end", it.endTime ?: JSONObject.NULL)) } }).toString()
            .takeIf { it.toByteArray().size <= MAX_BYTES }
    }.getOrNull()

    private fun valid(): Boolean {
        // The source must be exactly 64 lowercase hex characters, and the group must hold 1 to
        // 1000 events.
        if (!SOURCE.matches(group.source) || group.events.size !in 1..MAX_EVENTS ||
            selected !in orderedEvents.indices) return false
        val first = orderedEvents.first()
        // Every event must share the first event's camera and type, and a blank type fails the
        // whole group.
        val type = type(first)
        if (type.isEmpty()) return false
        // Starts must be present and in range, and ends are optional but not before their start.
        // The trailing check caps the spread of starts at 60, so starts of 100.0 and 161.0 fail.
        return group.events.all {
            val start = it.startTime
            val end = it.endTime
            it.camera == first.camera && type(it) == type && start != null && validTime(start) &&
                (end == null || validTime(end) && end >= start) &&
                text(it.id, 4096, true) && text(it.camera, 4096, true) && text(it.label, 128) &&
                text(it.objectLabel, 128) &&
                text(it.time, 256) && (it.subLabel == null || text(it.subLabel, 256))
        } && orderedEvents.last().startTime!! - first.startTime!! <= 60
    }

    companion object {
        private const val MAX_EVENTS = 1000
        private const val MAX_BYTES = 256 * 1024
        private val SOURCE = Regex("[0-9a-f]{64}")
        /**
         * Prefers the object label and falls back to label when it is blank: object " " with label
         * " Person " gives "person".
         */
        private fun type(event: NativeEvent) =
            event.objectLabel.trim().ifEmpty { event.label.trim() }.lowercase()
        /**
         * Length counts UTF-16 chars. Any char below space, or DEL, fails, and required also
         * rejects an empty value.
         */
        private fun text(value: String, max: Int, required: Boolean = false) =
            value.length <= max && (!required || value.isNotEmpty()) && value.all { it >= ' ' && it != '\u007f' }
        // Rejects JSON nested deeper than three levels, unbalanced brackets, comments and single quotes.
        private fun boundedNesting(value: String): Boolean {
            var depth = 0
            var string: Char? = null
            var escaped = false
            // The encoded layout of root object, events array and event object reaches depth 3,
            // the most allowed.
            for (character in value) {
                // Inside a string, raw control chars fail and a backslash shields the next char,
                // so an escaped quote does not close the string.
                if (string != null) when {
                    character < ' ' -> return false
                    escaped -> escaped = false
                    character == '\\' -> escaped = true
                    character == string -> string = null
                } else when (character) {
                    '"' -> string = character
                    '{', '[' -> if (++depth > 3) return false
                    '}', ']' -> if (--depth < 0) return false
                    '/', '#', '\'' -> return false
                    else -> if (character < ' ' && character !in "\n\r\t") return false
                }
            }
            return depth == 0 && string == null
        }
        private fun validTime(value: Double) =
            value.isFinite() && value >= 0 && value <= 9.223372036854776E15
        /**
         * Only boxed Int or Long values pass, so 1.0 or "1" fail, as do Longs outside Int range.
         * Each require throws into decode's runCatching.
         */
        private fun integer(value: Any): Int {
            require(value is Int || value is Long)
            val number = (value as Number).toLong()
            require(number >= Int.MIN_VALUE.toLong() && number <= Int.MAX_VALUE.toLong())
            return number.toInt()
        }
        /**
         * JSONObject.NULL or a number is not a String, so the error ends decode with null.
         */
        private fun stringField(value: JSONObject, name: String) =
            value.get(name) as? String ?: error("Invalid identity")
        private fun numberField(value: JSONObject, name: String) =
            (value.get(name) as? Number ?: error("Invalid time")).toDouble()

        fun decode(value: String?, expectedCamera: String, expectedSource: String): DetectionGroupPlayback? = runCatching {
            // A String's char count never exceeds its UTF-8 byte count, so the cheap length test
            // rejects oversized input before any encoding.
            if (value == null || value.length > MAX_BYTES || value.toByteArray().size > MAX_BYTES ||
                !SOURCE.matches(expectedSource) || !boundedNesting(value)) return null
            val parser = JSONTokener(value)
            val root = parser.nextValue() as? JSONObject ?: error("Invalid playback")
            // Nothing but whitespace may follow the root. boundedNesting already refused a literal
            // zero char, so a zero here means end of input.
            require(parser.nextClean() == 0.toChar())
            require(root.keys().asSequence().toSet() == setOf("version", "source", "selected", "events"))
            require(integer(root.get("version")) == 1)
            val source = root.get("source") as? String ?: error("Invalid source")
            require(source == expectedSource)
            val selected = integer(root.get("selected"))
            val rawEvents = root.getJSONArray("events")
            require(rawEvents.length() in 1..MAX_EVENTS && selected in 0 until rawEvents.length())
            val eventKeys = setOf("id", "camera", "label", "object", "sub", "time", "start", "end")
            val events = buildList {
                for (index in 0 until rawEvents.length()) {
                    val item = rawEvents.getJSONObject(index)
                    require(item.keys().asSequence().toSet() == eventKeys)
                    add(NativeEvent(
                        stringField(item, "id"), stringField(item, "camera"), stringField(item, "label"),
                        stringField(item, "object"),
                        if (item.isNull("sub")) null else stringField(item, "sub"),
                        stringField(item, "time"), numberField(item, "start"),
                        if (item.isNull("end")) null else numberField(item, "end"), null))
                }
            }
            // The camera must match the caller's before valid re-applies the type, time, text and
            // span rules.
            require(events.all { it.camera == expectedCamera })
            DetectionGroupPlayback(DetectionGroup(source, events), selected).takeIf { it.valid() }
        }.getOrNull()
    }
}

/*
 * Collects up to six event ids that the latest chat turn refers to, taken from tool message
 * contents and from links in assistant text. Tool contents are walked recursively through JSON
 * objects, arrays and strings that hold JSON, with a shared budget of 4096 values and a depth
 * limit. Each string is screened by chatBoundedJson before it is parsed. Ids keep first-seen order
 * in a LinkedHashSet, and every addition passes through addEventId, which applies the id pattern
 * and the cap.
 */
package com.fenberix.app

import org.json.JSONArray
import org.json.JSONObject

private const val CHAT_MAX_JSON_CHARS = 65_536
private const val CHAT_MAX_REFERENCES = 6

/**
 * An id is 1 to 200 letters, digits, underscores, dots or hyphens.
 */
private val chatEventId = "[a-zA-Z0-9_.-]{1,200}".toRegex()

// Cheap structural check before parsing: bounded length, balanced brackets
// outside of string literals, and nesting no deeper than 16.
private fun chatBoundedJson(raw: String): Boolean {
    if (raw.length > CHAT_MAX_JSON_CHARS) return false
    var depth = 0
    var inString = false
    var escaped = false
    // escaped skips the char after a backslash, so an escaped quote does not end the string.
    for (c in raw) {
        if (inString) {
            if (escaped) {
                escaped = false
            } else if (c == '\\') {
                escaped = true
            } else if (c == '"') {
                inString = false
            }
        } else {
            when (c) {
                '"' -> inString = true
                '[', '{' -> if (++depth > 16) return false
                ']', '}' -> if (--depth < 0) return false
            }
        }
    }
    // Unclosed brackets or an unterminated string fail the check.
    return depth == 0 && !inString
}

private fun addEventId(set: LinkedHashSet<String>, value: Any?) {
    // Once six ids are held, later ids are dropped. A repeated id adds nothing.
    if (value is String && chatEventId.matches(value) && set.size < CHAT_MAX_REFERENCES) {
        set.add(value)
    }
}

private fun referenceRows(
    budget: IntArray,
    set: LinkedHashSet<String>,
    value: Any?,
    depth: Int,
    standalone: Boolean = false,
) {
    // The budget is a one-element array, so the decrement is shared by every recursive call. Each
    // call past the depth check costs one unit.
    if (depth > 6 || budget[0]-- <= 0 || set.size >= CHAT_MAX_REFERENCES) return
    when (value) {
        is String -> {
            if (!chatBoundedJson(value)) return
            val text = value.trim()
            val nested = runCatching {
                when {
                    text.startsWith("{") -> JSONObject(text)
                    text.startsWith("[") -> JSONArray(text)
                    else -> null
                }
            }.getOrNull()
            // A string that parses to JSON keeps the caller's standalone flag.
            referenceRows(budget, set, nested, depth + 1, standalone)
        }
        is JSONArray -> {
            // Array elements past index 511 are not visited.
            for (index in 0 until minOf(value.length(), 512)) {
                referenceRows(budget, set, value.opt(index), depth + 1, standalone)
            }
        }
        is JSONObject -> {
            // "id" counts only for objects that look like event rows (camera plus label or a start
            // time) or that sit under an events or event key. "event_id" is taken from any object.
            val item = standalone || (
                value.has("camera") && (
                    value.has("label") ||
                        value.has("start_time") ||
                        value.has("start_time_local")
                    )
                )
            addEventId(set, value.opt("event_id"))
            if (item) addEventId(set, value.opt("id"))
            // Only these four keys are descended. standalone resets to false under results and
            // data.
            for (key in listOf("events", "event", "results", "data")) {
                referenceRows(
                    budget,
                    set,
                    value.opt(key),
                    depth + 1,
                    standalone = key == "events" || key == "event",
                )
            }
        }
    }
}

/**
 * Extract event ids referenced in the current turn: only rows from
 * [latest user, final assistant] plus event/review links in the assistant
 * answers of that turn.
 */
fun nativeChatReferencedEventIds(messages: JSONArray, answer: String): List<String> {
    val ids = LinkedHashSet<String>()
    var start = -1
    for (index in messages.length() - 1 downTo 0) {
        if (messages.optJSONObject(index)?.optString("role") == "user") {
            start = index
            break
        }
    }
    // A conversation with no user message yields no ids.
    if (start < 0) return emptyList()
    val budget = intArrayOf(4096)
    // Scans at most 1024 messages after the latest user message.
    for (index in start + 1 until minOf(messages.length(), start + 1025)) {
        val item = messages.optJSONObject(index) ?: continue
        when (item.optString("role")) {
            "tool" -> referenceRows(budget, ids, item.opt("content"), 0)
            "assistant" -> (item.opt("content") as? String)?.let { assistantRefs(ids, it) }
        }
    }
    // The final answer is scanned last, so its ids only fill slots that are still free.
    assistantRefs(ids, answer)
    return ids.toList()
}

private fun assistantRefs(ids: LinkedHashSet<String>, text: String) {
    // For example, "see (/events/abc.1)" matches "(/events/abc.1", and trimming the "(" leaves the
    // id "abc.1".
    for (match in "(?:^|[\\s(\\[<\"'])/(?:events/[^\\s)\\]>\"'#?]+|review\\?[^\\s)\\]>\"'#]+)"
        .toRegex()
        .findAll(text.take(CHAT_MAX_JSON_CHARS))
    ) {
        val target = match.value.trimStart(*charArrayOf(' ', '\t', '\n', '\r', '(', '[', '<', '"', '\''))
        if (target.startsWith("/events/")) {
            addEventId(ids, target.removePrefix("/events/"))
        } else {
            // For example, "review?x=1&id=abc" yields "abc". An "id" with an empty value fails the
            // pattern.
            target.substringAfter('?').split('&').forEach { pair ->
                if (pair.substringBefore('=') == "id") addEventId(ids, pair.substringAfter('=', ""))
            }
        }
    }
}

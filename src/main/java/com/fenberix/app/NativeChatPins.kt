/*
 * Keeps a bounded list of pinned assistant answers as one JSON array string, read and written
 * through the caller's load and save functions. Every read parses and checks the whole string
 * again. Any malformed, oversized or duplicate entry makes read return an empty list. toggle and
 * remove read the current list, change it and pass the re-encoded array to save, while clear saves
 * null. A pin's id joins its history index to a SHA-256 hex digest of its text, and read rejects
 * entries whose id no longer matches. questionFor finds the user question that precedes an answer.
 */
package com.fenberix.app

import java.security.MessageDigest

import org.json.JSONArray
import org.json.JSONObject

/**
 * Bounded storage for pinned assistant answers.
 *
 * Identity includes both the chat-local assistant position and a hash of the
 * answer contents so duplicate text can be pinned independently.
 */
class NativeChatPins(
    private val load: () -> String?,
    private val save: (String?) -> Unit,
) {
    companion object {
        const val MAX_PINS = 100
        const val MAX_ANSWER_CHARS = 131_072
        const val MAX_QUESTION_CHARS = 12_000
        /**
         * The cap applies to the encoded JSON string and is checked against both its char count
         * and its UTF-8 byte count.
         */
        const val MAX_STORAGE_BYTES = 512 * 1024

        /**
         * For example, index 3 gives "3:" followed by 64 lowercase hex digits, so the same text at
         * two positions yields two distinct ids.
         */
        internal fun identity(historyIndex: Int, text: String): String {
            val digest = MessageDigest
                .getInstance("SHA-256")
                .digest(text.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
            return "$historyIndex:$digest"
        }

        /**
         * Resolve the user request nearest before the assistant answer at
         * [index], provided that element still holds exactly [answer].
         */
        internal fun questionFor(messages: JSONArray, index: Int, answer: String): String? {
            // An index out of range returns null instead of throwing.
            if (index !in 0 until messages.length()) return null
            val assistant = messages.optJSONObject(index) ?: return null
            // The element must still be an assistant message holding exactly this answer, so a
            // history that changed under the index yields null.
            if (assistant.opt("role") != "assistant" ||
                assistant.opt("content") !is String ||
                assistant.opt("content") != answer
            ) {
                return null
            }
            // A non-object element ends the search with null. The nearest user message decides the
            // result even when its content is invalid.
            for (j in index - 1 downTo 0) {
                val msg = messages.optJSONObject(j) ?: return null
                if (msg.opt("role") == "user") {
                    return validQuestion(msg.opt("content") as? String)
                }
            }
            return null
        }

        private fun validText(text: String) =
            text.isNotBlank() &&
                text.length <= MAX_ANSWER_CHARS

        private fun validQuestion(question: String?) =
            question?.takeIf { it.isNotBlank() && it.length <= MAX_QUESTION_CHARS }

        /**
         * Each char takes at least one UTF-8 byte, so the cheap length check rejects long strings
         * before they are encoded.
         */
        private fun fitsStorage(raw: String): Boolean =
            raw.length <= MAX_STORAGE_BYTES &&
                raw.toByteArray(Charsets.UTF_8).size <= MAX_STORAGE_BYTES
    }

    enum class Change { Added, Removed, Limit, Invalid }

    // Storage is parsed on demand instead of cached in fields.
    internal fun read(): List<NativeChatPin> {
        // A failing or null load is treated as no pins.
        val raw = runCatching(load).getOrNull() ?: return emptyList()
        if (!fitsStorage(raw)) return emptyList()
        // Any failed require or parse error inside this block discards every pin, not only the bad
        // entry.
        return runCatching {
            val array = JSONArray(raw)
            require(array.length() <= MAX_PINS)
            val seen = LinkedHashSet<String>()
            (0 until array.length()).map { index ->
                val obj = array.getJSONObject(index)
                // The index is accepted only as a JSON integer. Doubles or strings are rejected.
                val historyIndex = when (val value = obj.opt("index")) {
                    is Int -> value.toLong()
                    is Long -> value
                    else -> throw IllegalArgumentException()
                }
                require(historyIndex in 0..Int.MAX_VALUE)
                val text = obj.opt("text")
                val stored = obj.opt("id")
                require(text is String && stored is String)
                val historyIndexInt = historyIndex.toInt()
                // seen.add returns false for a repeated id, so one duplicate invalidates the whole
                // stored list.
                require(
                    validText(text) &&
                        stored == identity(historyIndexInt, text) &&
                        seen.add(stored)
                )
                // Questions remain independently optional: invalid or missing
                // user context must never invalidate an otherwise valid answer.
                NativeChatPin(
                    id = stored,
                    historyIndex = historyIndexInt,
                    text = text,
                    question = validQuestion(obj.opt("question") as? String),
                )
            }
        }.getOrDefault(emptyList())
    }

    internal fun contains(historyIndex: Int, text: String): Boolean {
        val id = identity(historyIndex, text)
        return read().any { it.id == id }
    }

    /**
     * Also compares index and text, so a pin whose id is reused with other fields does not match.
     */
    internal fun contains(pin: NativeChatPin): Boolean =
        read().any {
            it.id == pin.id &&
                it.historyIndex == pin.historyIndex &&
                it.text == pin.text
        }

    internal fun toggle(historyIndex: Int, text: String, question: String? = null): Change {
        if (historyIndex < 0 || !validText(text)) return Change.Invalid
        val id = identity(historyIndex, text)
        val current = read()
        // An existing pin is removed even when the list is full.
        if (current.any { it.id == id }) {
            write(current.filterNot { it.id == id })
            return Change.Removed
        }
        // The limit is reached when 100 pins are already stored.
        if (current.size >= MAX_PINS) return Change.Limit
        val next = NativeChatPin(
            id = id,
            historyIndex = historyIndex,
            text = text,
            question = validQuestion(question),
        )
        // The new pin goes first, so the list runs newest to oldest. If the encoding exceeds the
        // storage cap, nothing is saved.
        val encoded = encode(listOf(next) + current)
        if (!fitsStorage(encoded)) return Change.Limit
        save(encoded)
        return Change.Added
    }

    internal fun remove(id: String): Boolean {
        val current = read()
        val next = current.filterNot { it.id == id }
        // An equal size means no pin had this id.
        if (next.size == current.size) return false
        write(next)
        return true
    }

    internal fun clear() = save(null)

    private fun write(pins: List<NativeChatPin>) {
        // An empty list is stored as null rather than as "[]".
        save(if (pins.isEmpty()) null else encode(pins))
    }

    private fun encode(pins: List<NativeChatPin>): String {
        val array = JSONArray()
        pins.forEach { pin ->
            array.put(JSONObject().apply {
                put("id", pin.id)
                put("index", pin.historyIndex)
                put("text", pin.text)
                // An invalid question is left out of the entry rather than failing the write.
                validQuestion(pin.question)?.let { put("question", it) }
            })
        }
        return array.toString()
    }
}

fun nativeChatPinsKey(historyKey: String): String {
    // The key must be exactly 64 lowercase hex chars, or require throws IllegalArgumentException.
    require(historyKey.matches("[0-9a-f]{64}".toRegex()))
    return "pins:v1:$historyKey"
}

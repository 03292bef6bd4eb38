/*
 * Folds a chat string once and maps each folded char back to the original code point it came from.
 * Queries can then search with indexOf and still report ranges in original offsets. starts and
 * ends run parallel to folded, with one entry per folded char.
 */
package com.fenberix.app

class ChatTextSearchIndex(private val original: String) {
    private val folded: String
    private val starts = ArrayList<Int>()
    private val ends = ArrayList<Int>()

    init {
        val builder = StringBuilder()
        var offset = 0
        while (offset < original.length) {
            val codepoint = original.codePointAt(offset)
            val next = offset + Character.charCount(codepoint)
            val folded = foldChatSearchPoint(codepoint)
            if (folded.isEmpty()) {
                // Code points that fold to nothing extend the preceding match end
                for (index in ends.indices.reversed()) {
                    // Only entries ending exactly here are extended: 'e' at 0 followed by a
                    // combining accent at 1 moves ends[0] from 1 to 2, so a match on "e" covers
                    // the accent too.
                    if (ends[index] != offset) break
                    ends[index] = next
                }
                offset = next
                continue
            }
            builder.append(folded)
            // Every folded char from one code point maps to that code point's whole original
            // range.
            repeat(folded.length) {
                starts.add(offset)
                ends.add(next)
            }
            offset = next
        }
        folded = builder.toString()
    }

    fun matches(query: String, limit: Int = CHAT_SEARCH_MAX_MATCHES): List<ChatTextRange> {
        val boundedQuery = boundedChatSearchQuery(query)
        if (boundedQuery.isBlank() || limit <= 0) return emptyList()
        val normalizedQuery = buildString {
            var offset = 0
            while (offset < boundedQuery.length) {
                val codepoint = boundedQuery.codePointAt(offset)
                append(foldChatSearchPoint(codepoint))
                offset += Character.charCount(codepoint)
            }
        }
        if (normalizedQuery.isEmpty()) return emptyList()

        val result = arrayListOf<ChatTextRange>()
        var from = 0
        // limit is also capped at CHAT_SEARCH_MAX_MATCHES.
        while (result.size < limit.coerceAtMost(CHAT_SEARCH_MAX_MATCHES)) {
            val foldedStart = folded.indexOf(normalizedQuery, from)
            if (foldedStart < 0) break
            val currentRange = ChatTextRange(
                starts[foldedStart],
                ends[foldedStart + normalizedQuery.length - 1],
            )
            val previous = result.lastOrNull()
            // from already moves past each match, so this only drops a match whose original range
            // overlaps the one kept before it through shared code points.
            if (previous == null || currentRange.start >= previous.end) result.add(currentRange)
            from = foldedStart + normalizedQuery.length
        }
        return result
    }
}

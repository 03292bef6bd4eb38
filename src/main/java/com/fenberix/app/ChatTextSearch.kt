/*
 * Holds the shared pieces of chat search: the query length cap, the match cap and per-code-point
 * folding. Both the text index and the query use the same folding, so accents and case differences
 * are ignored.
 */
package com.fenberix.app

import java.text.Normalizer

const val CHAT_SEARCH_MAX_QUERY = 128
const val CHAT_SEARCH_MAX_MATCHES = 500

fun boundedChatSearchQuery(query: String): String {
    val bounded = query.take(CHAT_SEARCH_MAX_QUERY)
    // Cutting at 128 chars can leave a lone high surrogate; if an emoji sits at chars 127 and 128,
    // it is dropped entirely.
    return if (bounded.lastOrNull()?.isHighSurrogate() == true)
        bounded.dropLast(1) else bounded
}

fun chatTextSearch(
    text: String,
    query: String,
    limit: Int = CHAT_SEARCH_MAX_MATCHES
): List<ChatTextRange> = ChatTextSearchIndex(text).matches(query, limit)

internal fun foldChatSearchPoint(point: Int): String {
    // NFD splits a letter from its accents, and the loop then discards the accents as marks.
    val decomposed = Normalizer.normalize(
        String(Character.toChars(point)),
        Normalizer.Form.NFD,
    )
    return buildString {
        var offset = 0
        while (offset < decomposed.length) {
            val codepoint = decomposed.codePointAt(offset)
            val type = Character.getType(codepoint)
            if (type != Character.NON_SPACING_MARK.toInt() &&
                type != Character.COMBINING_SPACING_MARK.toInt() &&
                type != Character.ENCLOSING_MARK.toInt()
            ) {
                // Upper then lower case, so letters with several case forms fold to one.
                appendCodePoint(
                    Character.toLowerCase(
                        Character.toUpperCase(codepoint)
                    )
                )
            }
            offset += Character.charCount(codepoint)
        }
    }
}

/*
 * Immutable record pairing an id and history index with text and an optional question.
 */
package com.fenberix.app

internal data class NativeChatPin(
    val id: String,
    val historyIndex: Int,
    val text: String,
    val question: String? = null,
)

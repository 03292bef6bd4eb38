/*
 * Span of original chat text found by a search, with an exclusive end offset.
 */
package com.fenberix.app

data class ChatTextRange(val start: Int, val end: Int)

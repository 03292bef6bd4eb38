/*
 * Carries a reply's status code, content type, raw bytes and optional content range.
 */
package com.fenberix.app

data class BridgeReply(
    val status: Int,
    val type: String,
    val body: ByteArray,
    val contentRange: String? = null
)

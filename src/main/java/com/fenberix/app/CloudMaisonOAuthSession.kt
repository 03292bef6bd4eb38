/*
 * Keeps a checked OAuth session with its verifier; it is valid from createdAt up to, but not
 * including, expiresAt.
 */
package com.fenberix.app

class CloudMaisonOAuthSession internal constructor(
    val provider: String,
    val sessionId: String,
    val authorizationUrl: String,
    val verifier: String,
    private val createdAt: Long,
    val expiresAt: Long
) {
    fun validAt(now: Long): Boolean = now in createdAt until expiresAt
    override fun toString(): String = "CloudMaisonOAuthSession(provider=$provider, redacted)"
}

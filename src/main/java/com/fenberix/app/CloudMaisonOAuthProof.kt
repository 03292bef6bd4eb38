/*
 * Holds a one-time PKCE verifier for one provider and checks the session a backend returns against
 * it. `create` draws the verifier, and `challenge` is its SHA-256 hash. `accept` then checks the
 * time window, the session id and the authorization URL before it builds a
 * `CloudMaisonOAuthSession` that carries the verifier. Times use the caller's unit; the controller
 * passes seconds, so `MAX_AGE` is ten minutes there.
 */
package com.fenberix.app

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okio.ByteString.Companion.toByteString
import java.security.MessageDigest
import java.security.SecureRandom

class CloudMaisonOAuthProof private constructor(
    val provider: String,
    val verifier: String,
    val createdAt: Long,
) {
    fun accept(
        sessionId: String,
        authorizationUrl: String,
        expiresAt: Long,
        now: Long,
    ): CloudMaisonOAuthSession {
        // The proof is usable only within [createdAt, createdAt + MAX_AGE). With createdAt 1000,
        // now may be anything from 1000 through 1599.
        require(now in createdAt..<(createdAt + MAX_AGE))
        // The backend's expiry must lie after now and at most MAX_AGE ahead; the `minOf` below
        // still clips the session to the proof's own deadline.
        require(expiresAt in (now + 1)..(now + MAX_AGE))
        require(sessionId.matches(Regex("[A-Za-z0-9_-]{43}")))
        validateAuthorization(provider, authorizationUrl, challenge)
        return CloudMaisonOAuthSession(
            provider,
            sessionId,
            authorizationUrl,
            verifier,
            createdAt,
            minOf(expiresAt, createdAt + MAX_AGE),
        )
    }

    override fun toString(): String = "CloudMaisonOAuthProof(provider=$provider, redacted)"

    companion object {
        const val MAX_AGE = 10L * 60L

        private val providers = setOf("legrand", "netatmo", "home-connect")

        fun create(provider: String, now: Long): CloudMaisonOAuthProof {
            // The upper bound on now keeps createdAt + MAX_AGE from overflowing in accept.
            require(provider in providers && now in 0..(Long.MAX_VALUE - MAX_AGE))
            // 32 random bytes give 43 base64url characters once the '=' padding is trimmed, which
            // is the length the session id must also have.
            return CloudMaisonOAuthProof(
                provider,
                ByteArray(32).also(SecureRandom()::nextBytes).toByteString().base64Url().trimEnd('='),
                now,
            )
        }

        private fun validateAuthorization(provider: String, raw: String, challenge: String) {
            require(raw.length <= 8192)
            val url = requireNotNull(raw.toHttpUrlOrNull()) { "Invalid authorization endpoint" }
            // Every provider other than home-connect, legrand included, must point at the
            // api.netatmo.com endpoint.
            val host = if (provider == "home-connect") "api.home-connect.com" else "api.netatmo.com"
            val path = if (provider == "home-connect") "/security/oauth/authorize" else "/oauth2/authorize"
            require(url.scheme == "https" && url.host == host && url.port == 443 && url.encodedPath == path)
            require(url.username.isEmpty() && url.password.isEmpty() && url.fragment == null)
            val keys = url.queryParameterNames
            // Each query key must come from this list and appear exactly once, so a repeated key
            // fails.
            require(keys.all {
                it in setOf(
                    "client_id",
                    "response_type",
                    "state",
                    "redirect_uri",
                    "scope",
                    "code_challenge",
                    "code_challenge_method",
                    "prompt",
                    "lang",
                ) && url.queryParameterValues(it).size == 1
            })
            require(
                url.queryParameter("client_id")?.isNotBlank() == true &&
                    url.queryParameter("response_type") == "code",
            )
            val state = url.queryParameter("state")
            require(state != null && state.isNotBlank() && state.length <= 512 && state.none(Char::isISOControl))
            // Splitting on single spaces turns a doubled space into a blank scope, which fails.
            // The set must equal the provider's read scopes exactly.
            val scopes = url.queryParameter("scope")?.split(' ').orEmpty()
            require(
                scopes.isNotEmpty() &&
                    scopes.none(String::isBlank) &&
                    scopes.size == scopes.toSet().size &&
                    scopes.toSet() == CloudMaisonProvider.fromKey(provider).readScopes,
            )
            // Home Connect always needs PKCE. For the other providers it is optional, but if
            // either parameter appears, both must match this proof.
            if (provider == "home-connect" || "code_challenge" in keys || "code_challenge_method" in keys) {
                require(
                    url.queryParameter("code_challenge") == challenge &&
                        url.queryParameter("code_challenge_method") == "S256",
                )
            }
            require(
                url.queryParameter("redirect_uri") ==
                    CloudMaisonBrokerEndpoint.callback(CloudMaisonProvider.fromKey(provider)),
            )
        }
    }

    val challenge =
        MessageDigest.getInstance("SHA-256")
            .digest(verifier.toByteArray(Charsets.US_ASCII))
            .toByteString()
            .base64Url()
            .trimEnd('=')
}

/*
 * Checks a user-entered internal URL, external URL and token, then builds a
 * HomeAssistantConnection from them. validate requires at least one URL, an internal host that
 * LocalServerRoute.automaticHaHost accepts, an HTTPS external URL and a printable token.
 * connection prefers the external URL as the base and, when both URLs are set, attaches a local
 * route for the internal one.
 */
package com.fenberix.app

import okhttp3.HttpUrl.Companion.toHttpUrl

class HomeAssistantConnectionDraft(
    val internalUrl: String,
    val externalUrl: String,
    val token: String,
) {
    fun validate(): HomeAssistantConnectionDraft {
        require(internalUrl.isNotEmpty() || externalUrl.isNotEmpty())
        if (internalUrl.isNotEmpty()) {
            // Surrounding whitespace or control characters are rejected, not trimmed.
            require(internalUrl == internalUrl.trim() && internalUrl.all { !it.isISOControl() })
            val url = homeAssistantBaseUrl(internalUrl).toHttpUrl()
            require(LocalServerRoute.automaticHaHost(url.host))
        }
        if (externalUrl.isNotEmpty()) {
            require(externalUrl == externalUrl.trim() && externalUrl.all { !it.isISOControl() })
            require(homeAssistantBaseUrl(externalUrl).toHttpUrl().isHttps)
        }
        // The token must be 1 to 8192 printable ASCII characters, codes 33 to 126, so spaces fail.
        require(token.length in 1..8192 && token.all { it.code in 33..126 })
        return this
    }

    fun connection(
        cameras: List<HomeAssistantCamera>,
        previousRoute: LocalServerRoute? = null,
    ): HomeAssistantConnection {
        // A connection with only an internal URL checks the token alone and
        // carries no separate local route.
        if (externalUrl.isEmpty() && internalUrl.isNotEmpty()) {
            require(token.length in 1..8192 && token.all { it.code in 33..126 })
            return HomeAssistantConnection(homeAssistantBaseUrl(internalUrl), token, cameras)
        }
        validate()
        val baseUrl = homeAssistantBaseUrl(externalUrl.ifEmpty { internalUrl })
        val route = if (externalUrl.isNotEmpty() && internalUrl.isNotEmpty()) {
            val localUrl = homeAssistantBaseUrl(internalUrl)
            // A previous route whose normalised local URL differs is dropped, so a fresh auto-ha
            // route is built for the new internal URL.
            val keptRoute = if (previousRoute != null &&
                homeAssistantBaseUrl(previousRoute.localUrl) != localUrl
            ) {
                null
            } else {
                previousRoute
            }
            keptRoute ?: LocalServerRoute(localUrl, "auto-ha").validate()
        } else {
            null
        }
        return HomeAssistantConnection(baseUrl, token, cameras, route)
    }

    override fun toString(): String = "HomeAssistantConnectionDraft([redacted])"
}

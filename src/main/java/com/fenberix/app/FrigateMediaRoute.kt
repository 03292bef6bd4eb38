/*
 * Resolves a media URL string to the Frigate server it belongs to, and returns that server paired
 * with the URL to use. A direct match on scheme, host, port and path prefix wins, and the server
 * with the longest base URL string is preferred. Otherwise each server's local route may rewrite
 * the URL, and a rewrite is accepted only when exactly one server produces one.
 */
package com.fenberix.app

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

fun canonicalFrigateMediaSource(
    servers: List<FrigateServer>,
    value: String,
): Pair<FrigateServer, HttpUrl>? {
    val source = value.toHttpUrlOrNull() ?: return null
    // URLs that carry a user name or password are rejected before any server is considered.
    if (source.username.isNotEmpty() || source.password.isNotEmpty()) return null

    // True when the candidate URL lives under the server's base URL.
    fun belongs(server: HttpUrl, candidate: HttpUrl): Boolean {
        // Trimming the trailing slash lets a base path /api/ match /api exactly and /api/events by
        // its slash-bounded prefix, while /apix still fails.
        val root = server.encodedPath.trimEnd('/')
        return candidate.scheme == server.scheme && candidate.host == server.host &&
            candidate.port == server.port &&
            (candidate.encodedPath == root || candidate.encodedPath.startsWith("$root/"))
    }

    val configured = servers.mapNotNull { server ->
        val url = server.baseUrl.toHttpUrlOrNull() ?: return@mapNotNull null
        if (!belongs(url, source)) return@mapNotNull null
        server to source
    }.sortedByDescending { (server) -> server.baseUrl.length }
    if (configured.isNotEmpty()) return configured.first()

    // Otherwise map the source through a server's local route; only an unambiguous match is used.
    val useful = servers.mapNotNull { server ->
        val url = server.baseUrl.toHttpUrlOrNull()
        val canonical = url?.let { server.localRoute?.canonical(it, source) }
        // Rewrites that are missing, unchanged, or outside the server's own base are dropped.
        if (url == null || canonical == null || canonical == source ||
            !belongs(url, canonical)
        ) {
            return@mapNotNull null
        }
        server to canonical
    }
    return useful.singleOrNull()
}

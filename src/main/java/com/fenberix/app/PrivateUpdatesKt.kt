/*
 * Validation helpers for the updater: the shape of the token, the allowed asset and redirect URLs,
 * and a size-capped stream reader.
 */
package com.fenberix.app

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URI

internal fun validUpdateToken(value: String): Boolean =
    value.length in 30..255 &&
        Regex("(?:github_pat_|ghp_)[A-Za-z0-9_]+").matches(value)

/**
 * Allows only https on the default port, with no user info, query or fragment, and a positive
 * numeric asset id with no leading zero. Input that cannot be parsed yields false.
 */
internal fun trustedUpdateAsset(value: String): Boolean = runCatching {
    val uri = URI(value)
    uri.scheme == "https" &&
        uri.host == "api.github.com" &&
        uri.port == -1 &&
        uri.userInfo == null &&
        Regex("/repos/example-owner/example-app/releases/assets/[1-9][0-9]*").matches(uri.rawPath) &&
        uri.query == null &&
        uri.fragment == null
}.getOrDefault(false)

/**
 * Unlike the asset check, this one accepts any path and query on this host.
 */
internal fun trustedUpdateRedirect(value: String): Boolean = runCatching {
    val uri = URI(value)
    uri.scheme == "https" &&
        uri.host == "release-assets.githubusercontent.com" &&
        uri.port == -1 &&
        uri.userInfo == null &&
        uri.fragment == null
}.getOrDefault(false)

internal fun readBytesBounded(input: InputStream, limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(GITHUB_RELEASES_READ_CHUNK)
    while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        // The limit is inclusive: with 2,097,152 as the limit, one byte more throws
        // IllegalArgumentException rather than truncating.
        require(output.size() + read <= limit)
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}

private const val GITHUB_RELEASES_READ_CHUNK = 8192

package com.fenberix.app

import java.io.IOException

import okhttp3.Response

import org.json.JSONObject

/**
 * Reads a Bridge signaling answer. A 401/403 raises ProviderAccessException; the body is capped at 32 KiB.
 */
@Throws(IOException::class)
internal fun bridgeSignalingAnswer(response: Response): JSONObject {
    if (response.code == 401 || response.code == 403) throw ProviderAccessException(response.code)
    // Other statuses become a plain IOException that does not carry the code.
    if (response.code != 200) throw IOException("Bridge signaling rejected")
    val body = response.body ?: throw IOException("Missing Bridge answer")
    // An unknown length (-1) passes this check, but the read is still capped at 32 KiB.
    require(body.contentLength() <= 32 * 1024)
    return bridgeJson(body.byteStream().use { bridgeRead(it, 32 * 1024) })
}

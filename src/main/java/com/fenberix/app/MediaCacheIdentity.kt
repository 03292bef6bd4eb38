/*
 * Builds SHA-256 hex keys for cached media from the values that identify a clip together with the
 * credentials used to fetch it. A change to the camera, the time range or any access detail
 * therefore produces a different key. Both public overloads flatten their inputs into a string
 * list for the private hasher.
 */
package com.fenberix.app

import java.nio.ByteBuffer
import java.security.MessageDigest

private fun mediaCacheIdentity(fields: List<String>): String {
    val digest = MessageDigest.getInstance("SHA-256")
    fields.forEach { field ->
        val bytes = field.toByteArray(Charsets.UTF_8)
        // Length-prefix each field so field boundaries are unambiguous.
        digest.update(ByteBuffer.allocate(4).putInt(bytes.size).array())
        digest.update(bytes)
    }
    // Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character key.
    return digest.digest().joinToString("") { "%02x".format(it) }
}

internal fun mediaCacheIdentity(camera: ProviderCamera, clip: ProviderHistoryItem): String {
    // Access fields come from the first non-null of shinobi, then scrypted, then dahua or reolink.
    // If all four are null, requireNotNull throws IllegalArgumentException.
    val access = camera.shinobi?.let {
        listOf(it.endpoint, it.group, it.token, it.certificatePin, it.historyEnabled.toString())
    } ?: camera.scrypted?.let {
        listOf(it.endpoint, it.token, it.certificatePin)
    } ?: requireNotNull(camera.dahua ?: camera.reolink).let {
        // A null channel becomes the text "null", so the key differs between a camera with a
        // channel and one without.
        listOf(
            it.id, it.url, it.username, it.password,
            it.reolink?.endpoint.orEmpty(),
            it.reolink?.channel.toString(),
            it.dahua?.endpoint.orEmpty(),
            it.dahua?.channel.toString(),
            it.dahua?.timeZone.orEmpty(),
        )
    }
    return mediaCacheIdentity(
        listOf(
            camera.qualifiedId, clip.id, clip.camera,
            clip.start.toString(), clip.end.toString(),
        ) + access,
    )
}

internal fun mediaCacheIdentity(
    server: FrigateServer,
    camera: String,
    start: Long,
    end: Long,
    event: String?,
): String = mediaCacheIdentity(
    listOf(
        server.id, server.baseUrl, server.username, server.token, server.legacy.toString(),
        server.localRoute?.localUrl.orEmpty(), server.localRoute?.networkCidr.orEmpty(),
        camera, start.toString(), end.toString(), event.orEmpty(),
    ),
)

/*
 * Holds an immutable Shinobi session: endpoint, token, group, certificate pin, selected cameras
 * and the history and controls flags. It builds token-prefixed API and HLS playlist URLs from
 * these fields, plus a pinned HTTP client restricted to the endpoint's origin for media fetches.
 */
package com.fenberix.app

import java.io.IOException

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

class ShinobiConnection(
    val endpoint: String,
    val token: String,
    val group: String,
    val certificatePin: String,
    val cameras: List<ShinobiCamera>,
    val historyEnabled: Boolean = false,
    val controlsEnabled: Boolean = false,
) {
    init {
        require(endpoint == shinobiEndpoint(endpoint)); shinobiId(token); shinobiId(group); require(token.length >= 16)
        // A non-empty pin is only allowed on an https endpoint. Cameras are capped at 200 with
        // unique ids.
        require(certificatePin == scryptedCertificatePin(certificatePin)); require(certificatePin.isEmpty() || endpoint.toHttpUrl().isHttps); require(cameras.size <= 200 && cameras.map { it.id }.distinct().size == cameras.size)
    }

    override fun toString() = "ShinobiConnection([redacted])"

    /**
     * This is the only way to attach cameras to an existing connection, and monitorSettings
     * requires the camera to be in this list.
     */
    fun selected(items: List<ShinobiCamera>) = ShinobiConnection(endpoint, token, group, certificatePin, items, historyEnabled, controlsEnabled)

    /**
     * Each part is added as one encoded path segment, so url("tok", "monitor", "g") gives
     * endpoint/tok/monitor/g.
     */
    fun url(vararg parts: String): HttpUrl = "$endpoint/".toHttpUrl().newBuilder().run { parts.forEach { addPathSegment(it) }; build() }

    fun stream(camera: ShinobiCamera, streamId: String? = null): IpCamera {
        require(camera.canStream)
        streamId?.let { require(it == "main" || (it.toIntOrNull() ?: -1) in 0 until 32) }
        // A numeric stream id inserts one extra segment, for example ".../hls/group/cam/3/s.m3u8".
        // A null id or "main" inserts none.
        val suffix = streamId?.takeIf { it != "main" }?.let(::listOf).orEmpty()
        return IpCamera(camera.id, camera.name, url(token, "hls", group, camera.id, *suffix.toTypedArray(), "s.m3u8").toString())
    }

    // Media requests may only reach the server's own origin and never carry an Authorization header.
    fun mediaClient(): OkHttpClient {
        // Scheme, host and port must all match the endpoint for a request to proceed.
        val origin = endpoint.toHttpUrl(); return scryptedPinnedClient(endpoint, certificatePin).newBuilder()
            .addInterceptor { val request = it.request(); if (request.url.scheme != origin.scheme || request.url.host != origin.host || request.url.port != origin.port) throw IOException("Shinobi media origin refused"); it.proceed(request.newBuilder().removeHeader("Authorization").build()) }
            .build()
    }
}

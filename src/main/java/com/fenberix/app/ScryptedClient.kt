/*
 * Fetches camera lists, JPEG snapshots, stream URLs and stream options from a Scrypted bridge over
 * HTTP, using a client built from the connection's endpoint and optional certificate pin. Every
 * public method goes through read, which builds the URL under the endpoint, adds the bearer token,
 * optionally posts JSON, turns error statuses into exceptions and caps the body size. The callers
 * then parse and check the returned bytes. stream passes the reported URL to scryptedRtspCamera to
 * get an IpCamera. close cancels calls in flight and evicts pooled connections.
 */
package com.fenberix.app

import java.io.Closeable
import java.io.IOException
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal class ScryptedClient(private val connection: ScryptedConnection) : Closeable {
    private val base = "${connection.endpoint}/".toHttpUrl()

    private val client = scryptedPinnedClient(connection.endpoint, connection.certificatePin)

    /**
     * The fixed text keeps the connection's token and endpoint out of any string output.
     */
    override fun toString(): String = "ScryptedClient([redacted])"

    /**
     * A non-null body turns the GET into a JSON POST, and maximum bounds both the declared length
     * and the bytes actually read.
     */
    private fun read(
        parts: List<String>,
        maximum: Int,
        body: JSONObject? = null,
    ): ByteArray {
        // Each part is added as one encoded segment, so a camera id containing '/' stays a single
        // segment instead of adding path levels.
        val url = base.newBuilder().also { builder -> parts.forEach(builder::addPathSegment) }.build()
        val request = Request.Builder().url(url).header("Authorization", "Bearer ${connection.token}")
        if (body != null) {
            request.post(body.toString().toRequestBody("application/json".toMediaType()))
        }
        return client.newCall(request.build()).execute().use { response ->
            if (response.code in setOf(401, 403)) throw ProviderAccessException(response.code)
            if (!response.isSuccessful) {
                throw ScryptedHttpException(
                    response.code,
                    when (response.code) {
                        401, 403 -> "Scrypted access refused"
                        404 -> "Scrypted camera or companion unavailable"
                        409 -> "Scrypted rebroadcast is not configured"
                        else -> "Scrypted request failed"
                    },
                )
            }
            val result = response.body ?: throw IOException("Empty Scrypted response")
            // contentLength is -1 when the length is unknown, which passes this check;
            // readBytesBounded then enforces the limit while reading.
            require(result.contentLength() <= maximum)
            result.byteStream().use { it.readBytesBounded(maximum) }
        }
    }

    fun cameras(): List<ScryptedCamera> {
        // 1 shl 20 caps the camera list at 1,048,576 bytes.
        val value = JSONObject(String(read(listOf("v1", "cameras"), 1 shl 20), Charsets.UTF_8))
        require(value.getInt("version") == 1)
        val array = value.getJSONArray("cameras")
        require(array.length() <= 200)
        // A missing available flag defaults to true, while a missing id, name or capability flag
        // throws a JSONException and fails the whole list.
        val cameras = (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            ScryptedCamera(
                id = item.getString("id"),
                name = item.getString("name"),
                available = item.optBoolean("available", true),
                canSnapshot = item.getBoolean("canSnapshot"),
                canStream = item.getBoolean("canStream"),
            )
        }
        // One repeated id rejects the entire list rather than dropping the duplicate.
        require(cameras.map(ScryptedCamera::id).distinct().size == cameras.size)
        return cameras
    }

    fun snapshot(camera: ScryptedCamera): ByteArray {
        require(camera.canSnapshot)
        // 4 shl 20 allows snapshots up to 4,194,304 bytes.
        val bytes = read(listOf("v1", "cameras", camera.id, "snapshot"), 4 shl 20)
        // JPEG start-of-image marker
        require(bytes.size >= 3 && bytes[0] == 0xff.toByte() && bytes[1] == 0xd8.toByte() && bytes[2] == 0xff.toByte())
        return bytes
    }

    fun stream(camera: ScryptedCamera, streamId: String? = null): IpCamera {
        require(camera.canStream)
        // Stream ids must meet the same bounds that streamOptions enforces on the ids it returns.
        streamId?.let { require(it.length in 1..160 && it.none(Char::isISOControl)) }
        val bytes: ByteArray
        // Without an id this is a GET to v1/.../stream; with an id it becomes a POST to
        // v2/.../stream with body {"id": streamId}.
        val version = if (streamId == null) "v1" else "v2"
        bytes = if (streamId == null) {
            read(listOf(version, "cameras", camera.id, "stream"), 16 * 1024)
        } else {
            read(listOf(version, "cameras", camera.id, "stream"), 16 * 1024, JSONObject().put("id", streamId))
        }
        val value = JSONObject(String(bytes, Charsets.UTF_8))
        // Only the url field is read, and its host must match the endpoint.
        return scryptedRtspCamera(connection, camera, value.getString("url"))
    }

    fun streamOptions(camera: ScryptedCamera): List<CameraStreamOption> {
        val value = JSONObject(
            String(read(listOf("v2", "cameras", camera.id, "streams"), 16 * 1024), Charsets.UTF_8),
        )
        // The list must carry version 2 and at most 32 entries, and each id and name must be 1 to
        // 160 characters with no control characters.
        require(value.getInt("version") == 2)
        val array = value.getJSONArray("streams")
        require(array.length() <= 32)
        val options = (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            val id = item.getString("id")
            val name = item.getString("name")
            require(id.length in 1..160 && name.length in 1..160 && (id + name).none(Char::isISOControl))
            CameraStreamOption(id = id, title = name)
        }
        require(options.map(CameraStreamOption::id).distinct().size == options.size)
        return options
    }

    override fun close() {
        // cancelAll aborts queued and running calls, and pooled connections are then evicted on
        // the dispatcher's executor.
        client.dispatcher.cancelAll()
        client.dispatcher.executorService.execute { client.connectionPool.evictAll() }
    }
}

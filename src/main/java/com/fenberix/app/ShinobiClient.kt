/*
 * Talks to a Shinobi server over a certificate-pinned HTTP client: it logs in with a username and
 * password, lists monitors, reads one monitor's settings and stream channels, and creates or
 * deletes API keys. Every request goes through read, which maps status codes to exceptions and
 * caps the body size, and list endpoints also pass through rows. login returns a ShinobiConnection
 * with no cameras. That connection must be narrowed with selected before monitorSettings or
 * streamOptions accept a camera. Every method that takes a connection first checks that it was
 * built for this client's endpoint.
 */
package com.fenberix.app

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class ShinobiClient(private val endpoint: String, private val pin: String) : Closeable {
    /**
     * The 20-second call timeout covers the whole call, including reading the body, on top of
     * whatever the pinned base client sets.
     */
    private val client = scryptedPinnedClient(endpoint, pin).newBuilder()
        .callTimeout(20, TimeUnit.SECONDS)
        .build()
    /**
     * Construction fails unless endpoint and pin are already in the form their normalizers return,
     * so callers must normalize before passing them in.
     */
    init { require(endpoint == shinobiEndpoint(endpoint) && pin == scryptedCertificatePin(pin)) }
    /**
     * Keeps the endpoint and pin out of logs and error messages.
     */
    override fun toString() = "ShinobiClient([redacted])"
    // Reads the response body as UTF-8 text, refusing anything larger than 1 MiB.
    private fun read(request: Request) = client.newCall(request).execute().use { response ->
        if (response.code in setOf(401, 403)) throw ShinobiAccessException(response.code); if (!response.isSuccessful) throw IOException("Shinobi request refused")
        val source = response.body ?: throw IOException("Empty Shinobi response")
        // contentLength is -1 when the length is unknown, which passes this check, so the
        // byte-counting loop below is what enforces the limit for streamed bodies.
        require(source.contentLength() <= 1_048_576); val chunk = ByteArray(8192); val bytes = ByteArrayOutputStream()
        // For example, 1,044,480 bytes already buffered plus a full 8,192-byte chunk exceeds
        // 1,048,576, and the require throws.
        source.byteStream().use { s -> while (true) { val n = s.read(chunk); if (n < 0) break; require(bytes.size() + n <= 1_048_576); bytes.write(chunk, 0, n) } }
        bytes.toString(Charsets.UTF_8.name())
    }
    fun login(username: String, password: String): ShinobiConnection {
        require(username.isNotBlank() && username.length <= 160 && password.length in 1..4096)
        // Credentials go in a form body posted to the root path with json=true, never in the URL.
        val response = JSONObject(read(Request.Builder().url("$endpoint/".toHttpUrl().newBuilder().addQueryParameter("json", "true").build())
            .post(FormBody.Builder().add("mail", username).add("pass", password).add("function", "dashboard").build()).build()))
        if (!response.optBoolean("ok")) throw ProviderAccessException()
        val user = response.getJSONObject("\$user")
        // auth_token is preferred and auth is the fallback, with ke used as the group. The camera
        // list starts empty.
        return ShinobiConnection(endpoint, user.optString("auth_token").ifBlank { user.getString("auth") }, user.getString("ke"), pin, emptyList())
    }
    fun cameras(connection: ShinobiConnection): List<ShinobiCamera> {
        require(connection.endpoint == endpoint && connection.certificatePin == pin)
        // The monitor list is fetched at endpoint/token/monitor/group and may hold at most 200
        // rows, the same limit ShinobiConnection enforces.
        val rows = rows(Request.Builder().url(connection.url(connection.token, "monitor", connection.group)).build()); require(rows.length() <= 200)
        // details may come as a nested object or as a JSON string, with a missing value read as
        // "{}". A camera can stream only when its mode is start or record and its stream_type is
        // hls, and a repeated mid fails the whole list.
        return (0 until rows.length()).map { i -> val item = rows.getJSONObject(i); val details = item.optJSONObject("details") ?: JSONObject(item.optString("details", "{}")); ShinobiCamera(item.getString("mid"), item.getString("name"), item.optString("mode") in setOf("start", "record") && details.optString("stream_type") == "hls") }.also { require(it.map { c -> c.id }.distinct().size == it.size) }
    }
    fun monitorSettings(connection: ShinobiConnection, camera: String): JSONObject {
        require(connection.endpoint == endpoint && connection.cameras.any { it.id == camera })
        val rows = rows(Request.Builder().url(connection.url(connection.token, "monitor", connection.group, camera)).build()); require(rows.length() == 1)
        // Exactly one row must come back, and its mid must equal the requested camera.
        val item = rows.getJSONObject(0); require(item.getString("mid") == camera); return item.optJSONObject("details") ?: JSONObject(item.optString("details", "{}"))
    }
    private fun rows(request: Request): JSONArray {
        // An object with ok set to false is a rejection. Any other object, including one without
        // ok, fails the cast and becomes an IOException.
        val data = JSONTokener(read(request)).nextValue(); if (data is JSONObject && !data.optBoolean("ok", true)) throw ShinobiRequestRejectedException(); return data as? JSONArray ?: throw IOException("Invalid Shinobi catalogue")
    }
    fun streamOptions(connection: ShinobiConnection, camera: ShinobiCamera): List<CameraStreamOption> {
        val details = monitorSettings(connection, camera.id)
        val streams = details.optJSONArray("stream_channels") ?: runCatching { JSONArray(details.optString("stream_channels", "[]")) }.getOrDefault(JSONArray())
        require(streams.length() <= 32)
        // Channel indexes become option ids "0".."31", which is the range stream accepts. Labels
        // start at 2 because the main stream is 1, so index 0 reads "HLS · 2".
        return listOf(CameraStreamOption("main", "HLS · 1", supported = camera.canStream)) + (0 until streams.length()).map { index ->
            val stream = streams.getJSONObject(index); CameraStreamOption(index.toString(), "HLS · ${index + 2}", supported = stream.optString("stream_type") == "hls")
        }
    }
    fun createLiveKey(session: ShinobiConnection, history: Boolean = false, controls: Boolean = false): ShinobiConnection {
        require(session.endpoint == endpoint && session.certificatePin == pin)
        // Only monitor listing and live viewing are granted unless history or controls are requested.
        val permissions = JSONObject()
        listOf("auth_socket","get_monitors","edit_monitors","control_monitors","get_logs","watch_stream","watch_snapshot","watch_videos","delete_videos","get_alarms","edit_alarms").forEach { permissions.put(it, if (it == "get_monitors" || it == "watch_stream") "1" else "0") }
        permissions.put("create_api_keys", "0").put("edit_user", "0").put("edit_permissions", "0")
        if (history) permissions.put("watch_videos", "1").put("watch_snapshot", "1"); if (controls) permissions.put("control_monitors", "1")
        val body = JSONObject().put("ip", "0.0.0.0").put("details", permissions)
        val response = JSONObject(read(Request.Builder().url(session.url(session.token, "api", session.group, "add"))
            .post(FormBody.Builder().add("data", body.toString()).build()).build()))
        // The new key's code becomes the token of a connection that keeps the session's group,
        // cameras and requested flags. A code shorter than 16 characters fails ShinobiConnection's
        // checks.
        require(response.optBoolean("ok")); return ShinobiConnection(endpoint, response.getJSONObject("api").getString("code"), session.group, pin, session.cameras, history, controls)
    }
    fun revoke(session: ShinobiConnection, key: ShinobiConnection) {
        // The key is deleted with the session's token, so both must belong to the same endpoint
        // and group.
        require(session.endpoint == endpoint && key.endpoint == endpoint && session.group == key.group)
        val response = JSONObject(read(Request.Builder().url(session.url(session.token, "api", session.group, "delete"))
            .post(FormBody.Builder().add("data", JSONObject().put("code", key.token).toString()).build()).build()))
        require(response.optBoolean("ok"))
    }
    /**
     * Cancels in-flight calls and drops pooled connections. The client is not usable afterwards.
     */
    override fun close() { client.dispatcher.cancelAll(); client.connectionPool.evictAll() }
}

/**
 * Trailing slashes are stripped so that "$endpoint/" in the URL builders yields exactly one slash.
 */
fun shinobiEndpoint(value: String) = homeAssistantBaseUrl(value).trimEnd('/')
/**
 * Returns the value unchanged if it is 1–160 letters, digits, underscores or hyphens, and throws
 * otherwise.
 */
internal fun shinobiId(value: String): String { require(Regex("[A-Za-z0-9_-]{1,160}").matches(value)); return value }

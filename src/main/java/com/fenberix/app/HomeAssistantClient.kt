/*
 * Wraps a Home Assistant server behind one OkHttp client that attaches the bearer token only to
 * requests whose scheme, host and port match the normalized base URL. REST reads go through get,
 * which caps body size, and feed camera listing, snapshots and accessory states; switching an
 * accessory re-reads states before posting a service call. WebSocket sessions are created under
 * the instance lock and tracked in sockets so close can stop them before cancelling calls and
 * evicting pooled connections. After close, ensureOpen and the interceptor reject further work.
 */
package com.fenberix.app

import android.content.Context
import android.net.Uri
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParser
import okhttp3.Dns
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

class HomeAssistantClient(
    baseUrl: String,
    private val token: String,
    context: Context? = null,
    private val localRoute: LocalServerRoute? = null,
) : Closeable {
    /**
     * homeAssistantBaseUrl strips trailing slashes, so one is added back to make base a directory
     * URL; resolve and endpoint then append under any path prefix instead of replacing its last
     * segment.
     */
    private val base = (homeAssistantBaseUrl(baseUrl) + "/").toHttpUrl()
    /**
     * Volatile so the interceptor, running on OkHttp threads, sees close without taking the lock.
     */
    @Volatile private var closed = false
    /**
     * Copy-on-write so close can iterate while release removes sockets from other threads.
     */
    private val sockets = CopyOnWriteArrayList<HomeAssistantSocket>()
    /**
     * Redirects are not followed, so a 3xx reaches get as an unsuccessful response and becomes an
     * HTTP error.
     */
    internal val http = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .pingInterval(30, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .addInterceptor(Interceptor { chain ->
                if (closed) throw IOException("Home Assistant client closed")
                // The bearer token is only ever sent to the configured origin.
                if (!sameOrigin(chain.request().url)) throw IOException("External camera URL refused")
                chain.proceed(chain.request().newBuilder()
                    .header("Authorization", "Bearer $token")
                    .build())
            })
            .apply {
                // When automaticHaHost accepts the base host, lookups go through
                // homeAssistantLocalDns; an auto-ha route wraps the local URL's host on top of
                // that.
                var client = if (LocalServerRoute.automaticHaHost(base.host)) homeAssistantLocalDns(Dns.SYSTEM, base.host) else Dns.SYSTEM
                if (localRoute?.networkCidr == "auto-ha") {
                    client = homeAssistantLocalDns(client, localRoute.localUrl.toHttpUrl().host)
                }
                dns(client)
                if (context != null) {
                    if (localRoute != null) retryOnConnectionFailure(false)
                    addInterceptor(LocalRouteInterceptor.create(context, baseUrl, localRoute, token, "/api/"))
                }
            }
            .build()

    /**
     * Properties initialize in declaration order, so base and http are already built when this
     * check throws IllegalArgumentException.
     */
    init {
        // Token must be non-empty printable ASCII without spaces.
        require(token.length in 1..8192 && token.all { it >= '!' && it < 127.toChar() })
    }

    private fun sameOrigin(url: HttpUrl) =
        url.scheme == base.scheme &&
            url.host == base.host &&
            url.port == base.port &&
            url.username.isEmpty() &&
            url.password.isEmpty()

    internal fun mediaUrl(value: String): String {
        val raw = base.resolve(value) ?: throw IOException("Invalid camera URL")
        val url = localRoute?.canonical(base, raw) ?: raw
        require(sameOrigin(url) && url.fragment == null && url.encodedPath.startsWith(base.encodedPath.orEmpty()))
        return url.toString()
    }

    /**
     * path is appended already encoded and without a leading slash: base path / plus api/states
     * gives /api/states.
     */
    internal fun endpoint(path: String) = base.newBuilder()
            .encodedPath((base.encodedPath.orEmpty() + path))
            .build()

    fun cameras(): List<HomeAssistantCamera> {
        val array = JSONArray(String(get(endpoint("api/states"), 4 * 1024 * 1024), Charsets.UTF_8))
        require(array.length() <= 100_000)
        // Non-objects and invalid ids are dropped; duplicate ids keep their first entry, and the
        // result is sorted case-insensitively and capped at 200.
        return (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            val entity = item.optString("entity_id")
            if (!validHomeAssistantCamera(entity)) return@mapNotNull null
            // A control-stripped, blank or missing friendly_name falls back to the id:
            // camera.front_door becomes front_door.
            val name = item.optJSONObject("attributes")
                ?.optString("friendly_name")
                ?.filterNot(Char::isISOControl)
                ?.take(160)
                ?.takeIf { it.isNotBlank() }
                ?: entity.removePrefix("camera.")
            // A missing state reads as an empty string, so it counts as available.
            HomeAssistantCamera(entity, name, item.optString("state") !in setOf("unavailable", "unknown"))
        }.distinctBy { it.entityId }.sortedBy { it.name.lowercase() }.take(200)
    }

    fun image(entity: String): ByteArray {
        require(validHomeAssistantCamera(entity))
        // The width parameter asks the server for a scaled snapshot; the body may be up to 8 MiB.
        return get(endpoint("api/camera_proxy/$entity").newBuilder().addQueryParameter("width", "640").build(), 8 * 1024 * 1024)
    }

    fun accessories(): List<CameraAccessory> = parseCameraAccessories(
        JSONArray(String(get(endpoint("api/states"), 4 * 1024 * 1024), Charsets.UTF_8))
    )

    fun cameraBuiltins(entity: String): List<CameraAccessory> {
        require(validHomeAssistantCamera(entity))
        // use closes the socket even when the registry read throws.
        val builtins = socket().use { cameraBuiltinEntityIds(entity, it.entityRegistry()) }
        if (builtins.isEmpty()) return emptyList()
        return accessories().filter { it.entityId in builtins }
    }

    fun setCameraBuiltin(camera: String, entity: String, enabled: Boolean) {
        // Checks live that entity belongs to this camera, which costs a socket and a states fetch
        // before setAccessory fetches states again.
        require(cameraBuiltins(camera).any { it.entityId == entity })
        setAccessory(entity, enabled)
    }

    fun setAccessory(entity: String, enabled: Boolean) {
        require(validCameraAccessory(entity))
        val accessory = accessories().firstOrNull { it.entityId == entity }
            ?: throw IOException("Unavailable accessory")
        // Turning on needs a known enabled value and canOn; turning off needs only canOff.
        require(if (enabled) accessory.enabled != null && accessory.canOn else accessory.canOff)
        val action = if (enabled) "turn_on" else "turn_off"
        val body = JSONObject()
            .put("entity_id", entity)
            .toString()
            .toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url(endpoint("api/services/" + accessory.domain + "/" + action))
            .post(body)
            .build()
        // The derived client shares the pool and dispatcher but will not resend the POST after a
        // connection failure, so one call triggers at most one service action.
        http.newBuilder().retryOnConnectionFailure(false).build().newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw homeAssistantHttpError(response.code)
        }
    }

    private fun get(url: HttpUrl, limit: Int): ByteArray {
        http.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw homeAssistantHttpError(response.code)
            val body = response.body ?: throw IOException("Missing response")
            // A declared length over the limit fails before reading; an unknown length (-1) passes
            // here and is caught by the running count below.
            if (body.contentLength() > limit) throw IOException("Response too large")
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            body.byteStream().use { input ->
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // For a 1 MiB limit with a chunked body, the read that would take the total
                    // past 1,048,576 bytes throws before writing.
                    if (output.size() + read > limit) throw IOException("Response too large")
                    output.write(buffer, 0, read)
                }
            }
            return output.toByteArray()
        }
    }

    @Synchronized
    internal fun ensureOpen() {
        if (closed) throw IOException("Home Assistant client closed")
    }

    internal fun release(socket: HomeAssistantSocket) {
        sockets -= socket
    }

    /**
     * close sets closed under the same lock, so a socket made here is either refused or already
     * listed before close iterates; one that stops during construction is removed at once.
     */
    @Synchronized
    fun socket(): HomeAssistantSocket {
        ensureOpen()
        return HomeAssistantSocket(this, token).also {
            sockets += it
            if (it.isStopped) sockets -= it
        }
    }

    @Synchronized
    fun batteryRegistrySocket(): HomeAssistantSocket {
        ensureOpen()
        return HomeAssistantSocket(this, token, true).also {
            sockets += it
            if (it.isStopped) sockets -= it
        }
    }

    internal fun warmHls(value: String) {
        val playlistUrl = mediaUrl(value)
        val playlist = ByteArrayInputStream(get(playlistUrl.toHttpUrl(), 1024 * 1024)).use {
            HlsPlaylistParser().parse(Uri.parse(playlistUrl), it)
        } as? HlsMultivariantPlaylist
        // Only a multivariant playlist leads on: its first variant is fetched through the same
        // origin checks and discarded; a media playlist stops after the first fetch.
        playlist?.variants?.firstOrNull()?.url?.let { get(mediaUrl(it.toString()).toHttpUrl(), 1024 * 1024) }
    }

    override fun close() {
        // Only the first close gets past this block; sockets are closed outside the lock.
        synchronized(this) {
            if (closed) return
            closed = true
        }
        sockets.forEach(HomeAssistantSocket::close)
        sockets.clear()
        http.dispatcher.cancelAll()
        http.dispatcher.executorService.execute { http.connectionPool.evictAll() }
    }

    /**
     * Keeps the token and server URL out of logs.
     */
    override fun toString() = "HomeAssistantClient([redacted])"
}

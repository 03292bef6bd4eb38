/*
 * Talks to a Frigate server over HTTP and WebSocket with OkHttp. It logs in, loads cameras, events
 * and the server version, switches camera features, builds media URLs and opens live MJPEG and MSE
 * streams. Every network method is asynchronous and answers through a callback on an OkHttp
 * thread. JSON requests go through getJson or getJsonArray, which check the status, read the body
 * and parse it; the parse helpers then build NativeCamera and NativeEvent lists. Dashboard loading
 * chains calls: the config first, stats when the config lists no cameras, then recent events.
 */
package com.fenberix.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.SystemClock
import android.util.Base64
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

/**
 * baseUrl is the prefix of every endpoint and WebSocket URL. client serves images, GIFs and live
 * sockets directly. previewWidth becomes the width in the MJPEG source name.
 */
open class FrigateNativeApi(
    private val baseUrl: String,
    private val client: OkHttpClient,
    private val localRoute: LocalServerRoute? = null,
    private val previewWidth: Int = 640
) : NvrConnector, NvrPlaybackMedia, NvrLiveFrames, NvrEventHistory {
    /**
     * Metadata and command calls use this derived client, which adds DemoMode.networkGuard. Both
     * the whole call and each read are capped at 20 seconds, so a stalled server fails the
     * callback instead of hanging it.
     */
    private val metadataClient = client.newBuilder()
        .addInterceptor(DemoMode.networkGuard)
        .callTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    override fun login(username: String, password: String, callback: (Result<NativeLogin>) -> Unit) {
        // The first path, "/api/login", is tried first. The whole list and the path in use are
        // both handed to PostLoginCallback.
        postLogin(username, password, listOf("/api/login", "/login"), callback)
    }

    internal fun postLogin(username: String, password: String, paths: List<String>, callback: (Result<NativeLogin>) -> Unit) {
        // An empty list still posts to "/api/login".
        val path = paths.firstOrNull() ?: "/api/login"
        // The body is a JSON object with "user" and "password" fields.
        val body = JSONObject().put("user", username).put("password", password).toString()
            .toRequestBody("application/json".toMediaType())
        val request = Request.Builder().url(endpoint(path)).post(body).header("Accept", "application/json").build()
        metadataClient.newCall(request).enqueue(PostLoginCallback(callback, paths, this, username, password, path))
    }

    override fun loadDashboard(token: String, callback: (Result<DashboardData>) -> Unit) {
        // Events load only after the cameras succeed. A failed event call fails the whole
        // dashboard, because events.map keeps the failure and a success becomes a copy that
        // carries the events.
        loadLiveDashboard(token) { result ->
            result
                .onSuccess { dashboard -> loadRecentEvents(token) { events -> callback(events.map { dashboard.copy(events = it) }) } }
                .onFailure { callback(Result.failure(it)) }
        }
    }

    override fun loadLiveDashboard(token: String, callback: (Result<DashboardData>) -> Unit) {
        getJson(token, "/api/config") { result ->
            result.exceptionOrNull()?.let { return@getJson callback(Result.failure(it)) }
            // A config without cameras falls back to /api/stats. If stats also fail, the result is
            // still a success with no cameras.
            runCatching { DashboardData(parseCameras(result.getOrThrow()), emptyList()) }
                .onSuccess { dashboard ->
                    if (dashboard.cameras.isNotEmpty()) callback(Result.success(dashboard)) else loadCameraStats(token) { stats ->
                        callback(Result.success(dashboard.copy(cameras = stats.getOrElse { emptyList() })))
                    }
                }
                .onFailure { callback(Result.failure(IOException("Tableau de bord Frigate invalide.", it))) }
        }
    }

    /**
     * Activity uses the same recent-event query. Subclasses may override it.
     */
    open fun loadActivityEvents(token: String, callback: (Result<List<NativeEvent>>) -> Unit) = loadRecentEvents(token, callback)

    open fun loadRecentEvents(token: String, callback: (Result<List<NativeEvent>>) -> Unit) {
        // Fetches at most 100 events with base64 thumbnails, which parseEvents decodes into
        // bitmaps.
        getJsonArray(token, "/api/events?limit=100&include_thumbnails=1") { result -> callback(result.mapCatching(::parseEvents)) }
    }

    override fun loadEvents(token: String, cameraName: String, afterSec: Double, beforeSec: Double, callback: (Result<List<NativeEvent>>) -> Unit) {
        // The camera name is URL-encoded, and the bounds are cut to whole seconds by toLong, so
        // 1700.9 becomes 1700. At most 500 events are returned.
        val query = "/api/events?camera=${Uri.encode(cameraName)}&after=${afterSec.toLong()}&before=${beforeSec.toLong()}&limit=500&include_thumbnails=1"
        getJsonArray(token, query) { result -> callback(result.mapCatching(::parseEvents)) }
    }

    override fun searchEvents(
        token: String,
        search: EventSearch,
        now: Double,
        before: Double?,
        callback: (Result<List<NativeEvent>>) -> Unit
    ) {
        // EventSearch.query builds the full path and query string from now and the optional before
        // bound.
        getJsonArray(token, search.query(now, before)) { result -> callback(result.mapCatching(::parseEvents)) }
    }

    override fun loadNvrVersion(token: String, callback: (Result<String>) -> Unit) {
        // Accepts plain text as well as JSON, because parseVersionPayload handles both. This
        // header replaces the JSON-only Accept set by authRequest.
        val request = authRequest(token, "/api/version").header("Accept", "text/plain,application/json").build()
        metadataClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = callback(Result.failure(e))
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // A non-success status becomes frigateHttpFailure with the code and token.
                    // Returning here still lets response.use close the body.
                    if (!it.isSuccessful) return callback(Result.failure(frigateHttpFailure(it.code, token)))
                    // A body-read error fails the callback and skips parsing.
                    val body = try { it.body?.string().orEmpty() } catch (e: IOException) { return callback(Result.failure(e)) }
                    val version = parseVersionPayload(body)
                    // An empty or unknown payload gives a blank version, which is reported as a
                    // failure rather than an empty success.
                    if (version.isBlank()) callback(Result.failure(IOException("Version Frigate invalide")))
                    else callback(Result.success(version))
                }
            }
        })
    }

    private fun loadCameraStats(token: String, callback: (Result<List<NativeCamera>>) -> Unit) {
        // Used only as the fallback when the config lists no cameras.
        getJson(token, "/api/stats") { result -> callback(result.mapCatching(::parseCamerasFromStats)) }
    }

    /**
     * Uses the base client, not metadataClient, so the 20-second caps and the guard interceptor
     * are not added here. The url must already be absolute.
     */
    override fun loadBitmap(token: String, url: String, callback: (Bitmap?) -> Unit) {
        // A blank URL answers null at once, with no request.
        if (url.isBlank()) {
            callback(null)
            return
        }
        val request = Request.Builder()
            .url(url)
            .header("Accept", "image/*")
            .header("Authorization", "Bearer $token")
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = callback(null)
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // A failed status, a read error or a missing body all give null. BitmapFactory
                    // also returns null for bytes it cannot decode.
                    val bytes = if (it.isSuccessful) runCatching { it.body?.bytes() }.getOrNull() else null
                    callback(bytes?.let { body -> BitmapFactory.decodeByteArray(body, 0, body.size) })
                }
            }
        })
    }

    /**
     * Same rules as loadBitmap. LoadGifCallback turns the response into the Drawable.
     */
    override fun loadGif(token: String, url: String, callback: (Drawable?) -> Unit) {
        if (url.isBlank()) {
            callback(null)
            return
        }
        val request = Request.Builder()
            .url(url)
            .header("Accept", "image/gif,image/*")
            .header("Authorization", "Bearer $token")
            .build()
        client.newCall(request).enqueue(LoadGifCallback(callback))
    }

    open fun setCameraFeature(
        token: String,
        cameraName: String,
        feature: String,
        enabled: Boolean,
        callback: (Result<Unit>) -> Unit
    ) {
        // Only features listed in FRIGATE_CAMERA_FEATURES are sent.
        if (feature !in FRIGATE_CAMERA_FEATURES) return callback(Result.failure(IOException("Unsupported Frigate control")))
        // The camera name must be non-blank, at most 128 characters, and free of '/', '*', '\' and
        // control characters. So "front door" passes and "a/b" fails, with the same message as an
        // unknown feature.
        if (cameraName.isBlank() || cameraName.length > 128 || cameraName.any { it in "/*\\" || it.isISOControl() }) {
            return callback(Result.failure(IOException("Unsupported Frigate control")))
        }
        // Retries and redirects are turned off, so a PUT that changes state is not resent after a
        // connection failure or followed to another URL.
        val requestClient = metadataClient.newBuilder()
            .retryOnConnectionFailure(false)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
        // Two candidate paths. The second is built with the extra true flag, and send starts with
        // index 0.
        val paths = listOf(
            cameraSetFeaturePath(cameraName, feature),
            cameraSetFeaturePath(cameraName, feature, true)
        )
        // The body is {"value":"ON"} or {"value":"OFF"}.
        val body = JSONObject().put("value", if (enabled) "ON" else "OFF").toString()
            .toRequestBody("application/json".toMediaType())

        send(this, token, paths, body, requestClient, callback, cameraName, feature, enabled, 0)
    }

    /**
     * Runs on the client's dispatcher executor because the worker blocks for up to 5 seconds on
     * the latch.
     */
    internal fun setFeatureViaSocket(
        http: OkHttpClient,
        token: String,
        camera: String,
        feature: String,
        enabled: Boolean,
        callback: (Result<Unit>) -> Unit
    ) {
        http.dispatcher.executorService.execute {
            // The latch opens once, on a matching success reply, a rejection or a socket failure.
            // Further countDown calls do nothing.
            val done = CountDownLatch(1)
            // Stays null when the command succeeds, so the result is Unit.
            val failure = AtomicReference<Throwable?>()
            val socket = http.newWebSocket(authRequest(token, "/ws").build(), object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    // The command is sent only after the handshake completes.
                    webSocket.send(cameraFeatureSocketMessage(camera, feature, enabled))
                }
                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Messages that match neither check are ignored, and the wait goes on.
                    if (cameraFeatureSocketSucceeded(camera, feature, enabled, text)) done.countDown()
                    if (cameraFeatureSocketFailed(camera, feature, enabled, text)) {
                        failure.set(IOException("Frigate control rejected"))
                        done.countDown()
                    }
                }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    failure.set(t)
                    done.countDown()
                }
            })
            val result = runCatching<Unit> {
                try {
                    // With no answer within 5 seconds, the result is a timeout failure.
                    if (!done.await(5, TimeUnit.SECONDS)) throw IOException("Frigate control timed out")
                    failure.get()?.let { throw it }
                } finally {
                    // The socket is cancelled on every path, including success, so no connection
                    // outlives the command.
                    socket.cancel()
                }
            }
            // The callback runs on the executor thread, not the main thread.
            callback(result)
        }
    }

    override fun openMjpegStream(
        token: String,
        streamName: String,
        onFrame: (Bitmap) -> Unit,
        onError: () -> Unit
    ): WebSocket {
        // The URL carries an ffmpeg MJPEG source from mjpegStreamName. Origin is set to baseUrl
        // along with the bearer token.
        val request = Request.Builder()
            .url(liveWebSocketUrl(mjpegStreamName(streamName)))
            .header("Authorization", "Bearer $token")
            .header("Origin", baseUrl)
            .build()
        // The listener shows at most one frame per 110 ms and reports one failure per socket.
        return client.newWebSocket(request, OpenMjpegStreamListener(AtomicBoolean(), onError, Ref.LongRef(), this, onFrame, token))
    }

    companion object {
        /** Sends the feature command on paths[index]; SetCameraFeatureSendCallback handles the answer. */
        internal fun send(
            api: FrigateNativeApi, token: String, paths: List<String>, body: RequestBody, commandClient: OkHttpClient,
            callback: (Result<Unit>) -> Unit, cameraName: String, feature: String, enabled: Boolean, index: Int,
        ) {
            // index must be a valid position in paths, or the lookup throws. The callback gets
            // everything needed to call send again or verify.
            commandClient.newCall(api.authRequest(token, paths[index]).put(body).build())
                .enqueue(SetCameraFeatureSendCallback(callback, index, api, commandClient, token, cameraName, feature, enabled, paths, body))
        }

        /** Reads the config back to confirm the camera reports the requested state. */
        internal fun verify(api: FrigateNativeApi, token: String, callback: (Result<Unit>) -> Unit, cameraName: String, enabled: Boolean, feature: String) {
            // The camera is looked up under "cameras" in the config. If it is missing, confirmed
            // is null, which never equals enabled, so the check fails.
            api.getJson(token, "/api/config") { result ->
                callback(result.mapCatching { config ->
                    val confirmed = config.optJSONObject("cameras")?.optJSONObject(cameraName)?.let { frigateFeatureState(it, feature) }
                    if (confirmed != enabled) throw IOException("Frigate control state not confirmed")
                })
            }
        }

        private const val MSE_CODECS = "avc1.640029,avc1.64002A,avc1.640033,hvc1.1.6.L153.B0,mp4a.40.2,mp4a.40.5,flac,opus"
        private const val MIN_MJPEG_FRAME_INTERVAL_MS = 110L // Caps display at about 9 fps.
    }

    open fun openMseStream(
        token: String,
        streamName: String,
        onData: (ByteArray) -> Unit,
        onError: () -> Unit,
        audioOnly: Boolean = false,
        compatibleVideo: Boolean = false
    ): WebSocket {
        // compatibleVideo only matters for video streams. With audioOnly the given name is used
        // unchanged.
        val selectedStream = if (compatibleVideo && !audioOnly) TvStreamPolicy.compatibleSource(streamName) else streamName
        val request = Request.Builder()
            .url(liveWebSocketUrl(selectedStream))
            .header("Authorization", "Bearer $token")
            .header("Origin", baseUrl)
            .build()
        // The listener offers the codec list and ends the stream on a rejection or a close.
        return client.newWebSocket(request, OpenMseStreamListener(audioOnly, onData, AtomicBoolean(), onError, token))
    }

    /**
     * The millisecond timestamp makes every call return a distinct URL, so an HTTP cache cannot
     * serve an older frame. h=360 asks for the height.
     */
    override fun latestFrameUrl(cameraName: String): String =
        endpoint("/api/${Uri.encode(cameraName)}/latest.jpg?h=360&_=${System.currentTimeMillis()}")

    override fun eventSnapshotUrl(eventId: String): String =
        endpoint("/api/events/${Uri.encode(eventId)}/snapshot.jpg?h=360")

    override fun eventPreviewUrl(eventId: String): String =
        endpoint("/api/events/${Uri.encode(eventId)}/preview.gif")

    override fun eventClipUrl(eventId: String): String =
        endpoint("/api/events/${Uri.encode(eventId)}/clip.mp4")

    /**
     * Demo mode serves the plain MP4 clip instead of the HLS playlist.
     */
    override fun eventVodUrl(eventId: String): String =
        if (DemoMode.active) eventClipUrl(eventId)
        else endpoint("/vod/event/${Uri.encode(eventId)}/master.m3u8")

    override fun recordingClipUrl(cameraName: String, startSec: Long, endSec: Long): String =
        endpoint("/api/${Uri.encode(cameraName)}/start/$startSec/end/$endSec/clip.mp4")

    /**
     * Same demo rule for recordings. recordingVodPath builds the HLS path and applies the optional
     * stream.
     */
    override fun recordingVodUrl(cameraName: String, startSec: Long, endSec: Long, stream: String?): String =
        if (DemoMode.active) recordingClipUrl(cameraName, startSec, endSec)
        else endpoint(recordingVodPath(cameraName, startSec, endSec, stream))

    /**
     * frameTime is cut to whole seconds in the path.
     */
    override fun recordingSnapshotUrl(cameraName: String, frameTime: Double): String =
        endpoint("/api/${Uri.encode(cameraName)}/recordings/${frameTime.toLong()}/snapshot.webp")

    /**
     * An open wrapper around the private URL builder, so subclasses can point MSE elsewhere.
     */
    open fun liveMseWebSocketUrl(streamName: String): String = liveWebSocketUrl(streamName)

    /**
     * Status checks, body reading and parsing happen in JsonCallback. Only a parsed object reaches
     * callback as a success.
     */
    internal fun getJson(token: String, path: String, callback: (Result<JSONObject>) -> Unit) {
        val request = authRequest(token, path).build()
        metadataClient.newCall(request).enqueue(object : JsonCallback(callback, token) {
            override fun onJson(json: JSONObject, response: Response) = callback(Result.success(json))
        })
    }

    /**
     * Mirrors JsonCallback for array responses. The request path is passed to parseJsonArray for
     * its error message.
     */
    private fun getJsonArray(token: String, path: String, callback: (Result<JSONArray>) -> Unit) {
        val request = authRequest(token, path).build()
        metadataClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = callback(Result.failure(e))
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (!it.isSuccessful) return callback(Result.failure(frigateHttpFailure(it.code, token)))
                    val body = try { it.body?.string().orEmpty() } catch (e: IOException) { return callback(Result.failure(e)) }
                    callback(parseJsonArray(body, path))
                }
            }
        })
    }

    /**
     * Returns a builder so callers can add the method or replace headers before build(). header()
     * overwrites the Accept set here.
     */
    internal fun authRequest(token: String, path: String): Request.Builder = Request.Builder()
        .url(endpoint(path))
        .header("Accept", "application/json")
        .header("Authorization", "Bearer $token")

    /**
     * A config without "cameras" gives an empty list, which makes loadLiveDashboard try the stats
     * endpoint. streamNames holds the keys of go2rtc.streams.
     */
    private fun parseCameras(config: JSONObject): List<NativeCamera> {
        val cameras = config.optJSONObject("cameras") ?: return emptyList()
        val streamNames = config.optJSONObject("go2rtc")?.optJSONObject("streams")
            ?.keys()?.asSequence()?.toSet().orEmpty()
        return cameras.keys().asSequence().map { name ->
            val camera = cameras.optJSONObject(name) ?: JSONObject()
            NativeCamera(
                name,
                camera.optString("friendly_name").takeIf { it.isNotBlank() } ?: titleFromName(name),
                camera.optBoolean("enabled", true),
                selectStreamName(name, camera),
                cameraFeatureEnabled(camera, "detect"),
                cameraFeatureEnabled(camera, "motion"),
                cameraFeatureEnabled(camera, "record"),
                cameraFeatureEnabled(camera, "snapshots"),
                cameraFeatureEnabled(camera, "audio"),
                cameraFeatureEnabled(camera, "notifications"),
                cameraFeatureEnabled(camera, "audio_transcription"),
                TvStreamPolicy.select(
                    name,
                    camera.optJSONObject("live")?.optJSONObject("streams")?.let { streams ->
                        streams.keys().asSequence().associateWith(streams::optString)
                    }.orEmpty(),
                    streamNames
                ),
                associatedFrigateStreams(
                    name,
                    camera.optJSONObject("live")?.optJSONObject("streams")?.let { streams ->
                        streams.keys().asSequence().associateWith(streams::optString)
                    }.orEmpty(),
                    streamNames
                )
            )
        }.toList()
    }

    /** Stats only list camera names, so every camera is assumed enabled and streamed under its own name. */
    private fun parseCamerasFromStats(stats: JSONObject): List<NativeCamera> {
        // A stats payload without "cameras" gives an empty list. The seven feature flags stay null
        // because stats carry no feature state.
        val cameras = stats.optJSONObject("cameras") ?: return emptyList()
        return cameras.keys().asSequence().map { name ->
            NativeCamera(name, titleFromName(name), true, name, null, null, null, null, null, null, null)
        }.toList()
    }

    private fun cameraFeatureEnabled(camera: JSONObject, key: String): Boolean? = frigateFeatureState(camera, key)

    /**
     * Array entries that are not objects, or whose id is blank, are dropped. The remaining entries
     * keep their order.
     */
    private fun parseEvents(events: JSONArray): List<NativeEvent> =
        (0 until events.length()).mapNotNull { index ->
            val event = events.optJSONObject(index) ?: return@mapNotNull null
            val id = event.optString("id").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val thumbnail = event.optString("thumbnail").takeIf { it.isNotBlank() }
            val bitmap = thumbnail?.let(::decodeThumbnail)
            // start is null when start_time is absent, and formatTime receives that null.
            val start = event.optDouble("start_time").takeIf { event.has("start_time") }
            // A missing, blank or literal "null" label becomes "motion".
            val label = event.cleanEventText("label").ifBlank { "motion" }
            // The EventFacts name, when present, is the title. Otherwise the label is used, and
            // the label is still kept in its own field.
            val display = EventFacts.fromJson(event)
            NativeEvent(
                id,
                event.cleanEventText("camera"),
                display.name ?: label,
                label,
                display.name,
                formatTime(start),
                start,
                event.optDouble("end_time").takeUnless { event.isNull("end_time") },
                bitmap,
                display.description
            )
        }

    /**
     * Guards against servers that send the text "null". For example, " NULL " becomes "" and so
     * does a missing key.
     */
    private fun JSONObject.cleanEventText(key: String): String {
        if (!has(key) || isNull(key)) return ""
        val value = optString(key).trim()
        return if (value.equals("null", ignoreCase = true)) "" else value
    }

    /**
     * Returns the source value, not the stream key. With {"main":"cam_hd","sub":"cam_low"} the
     * "sub" entry matches a hint and gives "cam_low". With no hint match, the first non-blank
     * source is used, and with none at all, the camera name.
     */
    private fun selectStreamName(name: String, camera: JSONObject): String {
        val streams = camera.optJSONObject("live")?.optJSONObject("streams") ?: return name
        val candidates = streams.keys().asSequence().mapNotNull { stream ->
            streams.optString(stream).takeIf(String::isNotBlank)?.let { stream to it }
        }.toList()
        val preferredHints = listOf("grid", "sub", "low", "detect", "sd", "mobile")
        return candidates.firstOrNull { (stream, source) ->
            val haystack = "$stream $source".lowercase()
            preferredHints.any { haystack.contains(it) }
        }?.second ?: candidates.firstOrNull()?.second ?: name
    }

    /**
     * Bad base64 or image data gives null instead of failing the event list.
     */
    private fun decodeThumbnail(base64: String): Bitmap? = runCatching {
        val data = Base64.decode(base64, Base64.DEFAULT)
        BitmapFactory.decodeByteArray(data, 0, data.size)
    }.getOrNull()

    private fun liveWebSocketUrl(streamName: String): String {
        val uri = Uri.parse(baseUrl)
        val webSocketScheme = if (uri.scheme == "https") "wss" else "ws"
        val path = uri.encodedPath?.trimEnd('/').orEmpty()
        return uri.buildUpon()
            .scheme(webSocketScheme)
            .encodedPath(path + "/live/mse/api/ws")
            .clearQuery()
            .appendQueryParameter("src", streamName)
            .build()
            .toString()
    }

    /**
     * "front" becomes "ffmpeg:front#video=mjpeg#width=640" with the default width. A source that
     * already asks for mjpeg is returned unchanged.
     */
    private fun mjpegStreamName(streamName: String): String {
        val source = if (streamName.startsWith("ffmpeg:", ignoreCase = true)) streamName else "ffmpeg:$streamName"
        if (source.contains("#video=mjpeg")) return source
        return source + "#video=mjpeg#width=" + previewWidth
    }

    /**
     * Checks for the JPEG start-of-image marker FF D8 in the first two bytes.
     */
    internal fun isJpeg(data: ByteArray): Boolean =
        data.size >= 2 && data[0] == 0xff.toByte() && data[1] == 0xd8.toByte()

    private fun endpoint(path: String): String = baseUrl.trimEnd('/') + path

    /**
     * A blank payload is an error unless allowEmpty, which gives an empty object.
     */
    internal fun parseJsonObject(payload: String, path: String, allowEmpty: Boolean = false): Result<JSONObject> {
        val trimmed = payload.trim()
        if (trimmed.isBlank()) {
            return if (allowEmpty) Result.success(JSONObject())
            else Result.failure(IOException("Reponse Frigate vide pour $path."))
        }
        val parsed = runCatching { JSONObject(trimmed) }
        // Parse errors are wrapped in an IOException that names the path and keeps the cause.
        return parsed.exceptionOrNull()?.let { Result.failure(IOException("Reponse Frigate invalide pour $path.", it)) } ?: parsed
    }

    /**
     * Same rules as parseJsonObject, but an empty payload is always an error.
     */
    internal fun parseJsonArray(payload: String, path: String): Result<JSONArray> {
        val trimmed = payload.trim()
        if (trimmed.isBlank()) {
            return Result.failure(IOException("Reponse Frigate vide pour $path."))
        }
        val parsed = runCatching { JSONArray(trimmed) }
        return parsed.exceptionOrNull()?.let { Result.failure(IOException("Reponse Frigate invalide pour $path.", it)) } ?: parsed
    }

    /** Accepts a plain version string or a JSON object carrying one of the known version keys. */
    internal fun parseVersionPayload(payload: String): String {
        // Surrounding quotes are removed, so "\"x.y\"" gives x.y. Text that does not start with
        // "{" is returned as it is.
        val text = payload.trim().trim('"')
        if (!text.startsWith("{")) return text
        val json = runCatching { JSONObject(text) }.getOrNull()
        // Keys are tried in order: version, frigate_version, nvr_version. Invalid JSON or no such
        // key gives "".
        return json?.optString("version").orEmpty()
            .ifBlank { json?.optString("frigate_version").orEmpty() }
            .ifBlank { json?.optString("nvr_version").orEmpty() }
    }

    /**
     * "Bearer abc" gives "abc", matched in any case. A value without the prefix is returned
     * trimmed, and null gives "".
     */
    internal fun bearerTokenFromHeader(header: String?): String {
        val value = header?.trim().orEmpty()
        return if (value.startsWith("Bearer ", ignoreCase = true)) value.substringAfter(' ').trim() else value
    }

    /**
     * Scans each Set-Cookie string and takes the first frigate_token value, found at the start or
     * after a ';'. It returns "" when there is none.
     */
    internal fun tokenFromCookies(cookies: List<String>): String =
        cookies.asSequence().mapNotNull { cookie ->
            Regex("(?:^|;\\s*)frigate_token=([^;]+)").find(cookie)?.groupValues?.getOrNull(1)
        }.firstOrNull() ?: ""

    /**
     * An inner class so it can call the outer parseJsonObject. The token is only passed to
     * frigateHttpFailure.
     */
    private abstract inner class JsonCallback(
        private val callback: (Result<JSONObject>) -> Unit,
        private val token: String = ""
    ) : Callback {
        override fun onFailure(call: Call, e: IOException) = callback(Result.failure(e))
        override fun onResponse(call: Call, response: Response) {
            response.use {
                if (!it.isSuccessful) return callback(Result.failure(frigateHttpFailure(it.code, token)))
                val body = try { it.body?.string().orEmpty() } catch (e: IOException) { return callback(Result.failure(e)) }
                // The encoded URL path, without the query, labels parse errors.
                parseJsonObject(body, it.request.url.encodedPath)
                    .onSuccess { json -> onJson(json, it) }
                    .onFailure { error -> callback(Result.failure(error)) }
            }
        }
        /**
         * Called only when the status is a success and the body parses into an object.
         */
        abstract fun onJson(json: JSONObject, response: Response)
    }
}

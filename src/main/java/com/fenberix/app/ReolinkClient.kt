/*
 * Talks to one Reolink HTTP origin by posting single-command JSON arrays to api.cgi, and turns the
 * replies into camera lists, capability flags, recording pages, playback clients and PTZ moves.
 * Every command goes through command(), which registers the call in activeCalls under callLock,
 * caps the reply at 1 MiB and maps error codes to exceptions. Read commands first get a token from
 * login(), which caches one token per username and password until its lease runs out, and retry
 * once with a fresh token when the device reports it expired. After cancelPending() or close(),
 * new commands fail except PTZ Stop, and in-flight calls other than stops are cancelled. The
 * top-level functions normalize endpoints and switch a Reolink RTSP URL between its main and sub
 * streams.
 */
package com.fenberix.app

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.net.URI
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The endpoint must already be in the form reolinkEndpoint returns; the same string seeds channel
 * ids and is compared against each camera's ReolinkChannel.
 */
internal class ReolinkClient(private val endpoint: String) : Closeable {
    /**
     * Keeps the endpoint out of logs and string output.
     */
    override fun toString() = "ReolinkClient([redacted])"
    /**
     * Parsed once; command URLs are built from it, and playback requests must match its scheme,
     * host and port.
     */
    private val origin = endpoint.toHttpUrl()
    /**
     * No redirects and no automatic retries, so each command reaches only this origin and is sent
     * at most once per call.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.SECONDS)
        .build()
    private val callLock = Any()
    /**
     * Maps each in-flight call to whether it is a PTZ Stop; cancelPending cancels only the entries
     * whose value is false.
     */
    private val activeCalls = linkedMapOf<Call, Boolean>()

    init {
        require(endpoint == reolinkEndpoint(endpoint))
    }

    /**
     * Written under callLock but read without it in read, history, playbackClient and ptzStop;
     * once true it never returns to false.
     */
    @Volatile
    private var closed = false

    private var token: String? = null
    private var tokenUser: String? = null
    private var tokenPassword: String? = null
    private var tokenExpires = 0L

    fun cancelPending() {
        synchronized(callLock) {
            closed = true
            // Stop calls are left running so a camera told to move can still be halted during
            // shutdown.
            activeCalls.filterValues { !it }.keys.forEach(Call::cancel)
        }
    }

    override fun close() {
        cancelPending()
        // Pooled connections are dropped, and the closed flag keeps the client from opening new
        // ones except for PTZ Stop.
        client.connectionPool.evictAll()
    }

    /**
     * Raised only for rspCode -9 on a non-Login command; cameras catches it to fall back to
     * GetDevInfo.
     */
    private class UnsupportedCommand : IOException("Reolink command unsupported")

    private fun command(
        name: String,
        parameter: JSONObject,
        token: String? = null,
        action: Int = 0,
    ): JSONObject {
        /**
         * The token goes in the query string, never in a header; Login is sent without one.
         */
        val url = origin.newBuilder()
            .addPathSegment("api.cgi")
            .addQueryParameter("cmd", name)
            .apply { if (token != null) addQueryParameter("token", token) }
            .build()
        val body = JSONArray()
            .put(JSONObject().put("cmd", name).put("action", action).put("param", parameter))
            .toString().toRequestBody("application/json".toMediaType())
        val request = Request.Builder().url(url).post(body).build()
        val isPtzStop = name == "PtzCtrl" && parameter.optString("op") == "Stop"
        /**
         * Registering under the same lock that cancelPending holds means a call is either refused
         * here or visible to the cancel loop, never missed between the two.
         */
        val call = synchronized(callLock) {
            check(!closed || isPtzStop)
            client.newCall(request).also { activeCalls[it] = isPtzStop }
        }
        return try {
        call.execute().use { response ->
            if (response.code == 401 || response.code == 403) {
                // The expired flag is true only for a 401 on a non-Login command; read and
                // playbackClient use it to retry once with a fresh login.
                throw ReolinkAccessException(response.code, response.code == 401 && name != "Login")
            }
            if (!response.isSuccessful) throw IOException("Reolink request refused")
            val bytes = response.body?.let {
                // An unknown length (-1) passes this check, so the loop below enforces the cap as
                // well.
                require(it.contentLength() <= 1_048_576)
                ByteArrayOutputStream().use { output ->
                    it.byteStream().use { bytes ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            val read = bytes.read(buffer)
                            if (read < 0) break
                            // Written as a subtraction so the check cannot overflow; with
                            // 1,048,000 bytes buffered and 8,192 just read, the limit 1,040,384 is
                            // exceeded and the read fails.
                            require(output.size() <= 1_048_576 - read)
                            output.write(buffer, 0, read)
                        }
                    }
                    output.toByteArray()
                }
            } ?: throw IOException("Empty Reolink response")
            val reply = JSONArray(String(bytes, Charsets.UTF_8))
            require(reply.length() == 1)
            val wrapper = reply.getJSONObject(0)
            // A missing code counts as failure through the -1 default.
            if (wrapper.optInt("code", -1) != 0) {
                if (name != "Login") {
                    val errorCode = wrapper.optJSONObject("error")?.optInt("rspCode")
                    // A missing error object gives null, which is not in the set, so it ends as
                    // IOException; -9 becomes UnsupportedCommand.
                    if (errorCode !in setOf(-6, -7)) {
                        if (wrapper.optJSONObject("error")?.optInt("rspCode") == -9) {
                            throw UnsupportedCommand()
                        }
                        throw IOException("Reolink command unavailable")
                    }
                }
                // Reached for -6 and -7 and for every failed Login; it is expired only when a
                // non-Login detail says to log in first.
                val detail = wrapper.optJSONObject("error")?.optString("detail")
                throw ReolinkAccessException(
                    401,
                    name != "Login" && detail?.contains("please login first", ignoreCase = true) == true,
                )
            }
            val value = wrapper.getJSONObject("value")
            if (value.has("rspCode")) {
                // A nested rspCode, where present, must be 0 or 200, or the reply is rejected as
                // malformed.
                require(value.getInt("rspCode") in setOf(0, 200))
            }
            value
        }
        } finally {
            // Done in finally so activeCalls holds only calls still running, whether the call
            // returned, threw or was cancelled.
            synchronized(callLock) { activeCalls.remove(call) }
        }
    }

    @Synchronized
    private fun login(username: String, password: String): String {
        require(username.isNotBlank() && username.length <= 160 && password.length <= 4096)
        require(
            (username + password).none { it.isISOControl() },
        )
        val current = token
        if (current != null && tokenUser == username && tokenPassword == password &&
            System.nanoTime() < tokenExpires
        ) return current
        val response = command("Login", JSONObject().put(
            "User",
            JSONObject().put("userName", username).put("password", password),
        ))
        val auth = response.getJSONObject("Token")
        val value = auth.getString("name")
        require(value.length in 1..4096 && !value.any(Char::isISOControl))
        token = value
        tokenUser = username
        tokenPassword = password
        // The lease is clamped to 1..3600 seconds and shortened by one; leaseTime 300, also the
        // default, gives 299 s of reuse, while leaseTime 1 gives 0 s, so the next call logs in
        // again.
        tokenExpires = System.nanoTime() + TimeUnit.SECONDS.toNanos(
            auth.optLong("leaseTime", 300).coerceIn(1, 3600) - 1,
        )
        return value
    }

    private fun channel(camera: IpCamera) =
        requireNotNull(camera.reolink).also { require(it.endpoint == endpoint) }

    @Synchronized
    private fun invalidate(expired: String) {
        // Clears the cache only if it still holds the rejected token, so a token another thread
        // has just refreshed is kept.
        if (token == expired) {
            token = null
            tokenExpires = 0L
        }
    }

    private fun read(name: String, parameter: JSONObject, user: String, pass: String): JSONObject {
        // Only these commands may be sent through the retry path.
        require(name in setOf("GetAbility", "GetTime", "Search", "GetChannelstatus", "GetDevInfo"))
        val auth = login(user, pass)
        return try {
            command(name, parameter, auth)
        } catch (error: ReolinkAccessException) {
            // A single retry: a second expiry or any other failure propagates to the caller.
            if (!error.expired || closed) throw error
            invalidate(auth)
            command(name, parameter, login(user, pass))
        }
    }

    fun capabilities(camera: IpCamera): ProviderCapabilities {
        val ref = channel(camera)
        return reolinkCapabilities(
            read(
                "GetAbility",
                JSONObject().put("User", JSONObject().put("userName", camera.username)),
                camera.username,
                camera.password,
            ),
            ref.channel,
        )
    }

    fun history(
        camera: IpCamera,
        start: Double,
        end: Double,
        stream: String = "main",
    ): ProviderHistoryPage {
        // Windows are at most 86,400 seconds long and non-empty, starting at zero or later.
        require(
            start.isFinite() && end.isFinite() && start >= 0 && end > start &&
                end - start <= 86_400 && stream in setOf("main", "sub"),
        )
        val ref = channel(camera)
        // The device's time zone is read once and used both to format the search bounds and to
        // parse the results.
        val tz = reolinkTimeZone(read("GetTime", JSONObject(), camera.username, camera.password))
        return reolinkHistoryPages(start, end) { slice, sliceEnd ->
            check(!closed)
            parseReolinkRecordings(
                read(
                    "Search",
                    JSONObject().put("Search", JSONObject()
                        .put("channel", ref.channel)
                        .put("onlyStatus", 0)
                        .put("streamType", stream)
                        .put("StartTime", reolinkTime(slice, tz))
                        .put("EndTime", reolinkTime(sliceEnd - 1, tz))),
                    camera.username,
                    camera.password,
                ),
                camera.id,
                tz,
                slice,
                sliceEnd,
                stream,
            )
        }
    }

    /**
     * Returns a derived client whose interceptor accepts requests only for origin/api.cgi and
     * rewrites each into a Playback or Download request for this clip.
     */
    fun playbackClient(camera: IpCamera, item: ProviderHistoryItem, download: Boolean = false): OkHttpClient {
        channel(camera)
        require(item.camera == camera.id && item.recording)
        val clip = requireNotNull(item.reolinkClip)
        val remoteLock = Any()
        // A clip without a name is resolved on first use through NvrDownload (action 1); the
        // result is cached here under remoteLock for later requests.
        var remote = clip.name
        return client.newBuilder()
            .addInterceptor { chain ->
                val original = chain.request()
                if (original.url.scheme != origin.scheme ||
                    original.url.host != origin.host ||
                    original.url.port != origin.port ||
                    original.url.encodedPath != "/api.cgi"
                ) {
                    throw IOException("Reolink media origin refused")
                }
                var token = login(camera.username, camera.password)
                val name = synchronized(remoteLock) {
                    remote ?: run {
                        val list = command(
                            "NvrDownload",
                            JSONObject().put("NvrDownload", JSONObject()
                                .put("channel", channel(camera).channel)
                                .put("iLogicChannel", 0)
                                .put("streamType", clip.stream)
                                .put("StartTime", clip.start)
                                .put("EndTime", clip.end)),
                            token,
                            1,
                        ).getJSONArray("fileList")
                        // The lookup must yield exactly one file with a positive size.
                        require(list.length() == 1)
                        val file = list.getJSONObject(0)
                        require(file.getString("fileSize").toLong() > 0)
                        file.getString("fileName").also {
                            validateReolinkFile(it)
                            remote = it
                        }
                    }
                }
                validateReolinkFile(name)
                fun request(): Response {
                    check(!closed)
                    val url = origin.newBuilder()
                        .addPathSegment("api.cgi")
                        .addQueryParameter("cmd", if (download || clip.name == null) "Download" else "Playback")
                        .addQueryParameter("source", name)
                        .addQueryParameter("output", "fenberix-playback.mp4")
                        .addQueryParameter("token", token)
                        .build()
                    return chain.proceed(
                        original.newBuilder().url(url).removeHeader("Authorization").build(),
                    )
                }
                var response = request()
                var access = reolinkMediaAccess(response)
                // Same single retry as read: drop the stale token, log in again and repeat the
                // request once.
                if (access?.expired == true && !closed) {
                    response.close()
                    invalidate(token)
                    token = login(camera.username, camera.password)
                    response = request()
                    access = reolinkMediaAccess(response)
                }
                // Any remaining access failure closes the response before throwing, so the
                // connection is released.
                access?.let {
                    response.close()
                    throw it
                }
                response
            }
            .build()
    }

    fun ptzStep(camera: IpCamera, direction: String) {
        val operation = mapOf(
            "left" to "Left", "right" to "Right", "up" to "Up", "down" to "Down",
            "zoom_in" to "ZoomInc", "zoom_out" to "ZoomDec",
        )[direction] ?: throw IllegalArgumentException("Unsupported Reolink direction")
        // The direction must be supported by the channel's capabilities; for example, a zoom on a
        // camera without zoom is rejected before anything is sent.
        val capabilities = capabilities(camera)
        require(
            when (direction) {
                "up", "down" -> capabilities.tilt
                "left", "right" -> capabilities.pan
                else -> capabilities.zoom
            },
        )
        // Normally the token cached by the capabilities call just above.
        val auth = login(camera.username, camera.password)
        try {
        command("PtzCtrl", JSONObject()
            .put("channel", channel(camera).channel)
            .put("op", operation)
            .put("speed", 1)
            .put("timeout", 1), auth)
        // Give the move a short moment before the stop below is sent.
        Thread.sleep(250)
        } finally {
            // In finally, so a stop is sent even when the move command fails or the sleep is
            // interrupted.
            ptzStop(camera)
        }
    }

    fun ptzStop(camera: IpCamera) {
        val ref = channel(camera)
        // After close it reuses the cached token without logging in and returns silently if there
        // is none; command still accepts a Stop after close.
        val auth = if (closed) token ?: return else login(camera.username, camera.password)
        command("PtzCtrl", JSONObject()
            .put("channel", ref.channel)
            .put("op", "Stop"), auth)
    }

    /**
     * @throws IllegalArgumentException if the credentials or port are invalid
     * or the Reolink response is malformed.
     */
    @Throws(IOException::class, JSONException::class)
    fun cameras(username: String, password: String, rtspPort: Int): List<IpCamera> {
        // The same credential limits as login, plus a valid RTSP port.
        require(
            username.isNotBlank() && username.length <= 160 && password.length <= 4096 &&
                rtspPort in 1..65_535,
        )
        require(
            (username + password).none { it.isISOControl() },
        )
        val channels = try {
            read("GetChannelstatus", JSONObject(), username, password).getJSONArray("status")
        } catch (error: UnsupportedCommand) {
            // This fallback accepts only a single-channel IPC and builds one online channel
            // numbered 0.
            val info = read("GetDevInfo", JSONObject(), username, password).getJSONObject("DevInfo")
            require(info.optString("exactType", info.optString("type")) == "IPC")
            require(info.optInt("channelNum", 1) == 1)
            JSONArray().put(
                JSONObject().put("channel", 0).put("online", 1)
                    .put("name", info.optString("name").ifBlank { info.optString("model", "Reolink") }),
            )
        }
        // At most 200 entries; each channel number must be in 0..199 and unique, so a duplicate
        // fails the whole list.
        require(channels.length() <= 200)
        val result = linkedSetOf<Int>()
        return buildList {
            for (index in 0 until channels.length()) {
                val item = channels.getJSONObject(index)
                val number = item.getInt("channel")
                require(number in 0 until 200 && result.add(number))
                // Offline channels are skipped but still count toward the uniqueness check.
                if (item.optInt("online") != 1) continue
                add(
                    IpCamera(
                        id = "reolink-" + UUID.nameUUIDFromBytes("$endpoint/$number".toByteArray()),
                        name = item.optString("name").filterNot(Char::isISOControl).trim()
                            .ifBlank { "Reolink ${number + 1}" }.take(160),
                        url = "rtsp://${if (origin.host.contains(':')) "[${origin.host}]" else origin.host}:$rtspPort/Preview_${"%02d".format(Locale.ROOT, number + 1)}_main",
                        username = username,
                        password = password,
                        reolink = ReolinkChannel(endpoint, number),
                    ),
                )
            }
        }
    }
}

// Validates a camera endpoint and normalizes it to scheme://host[:port] without a trailing slash.
fun reolinkEndpoint(value: String): String {
    require(value.length in 1..2048 && value.none(Char::isISOControl))
    val raw = value.trim()
    val parsed = URI.create(if ("://" in raw) raw else "https://$raw")
    require(parsed.scheme in setOf("http", "https") && !parsed.host.isNullOrBlank())
    require(parsed.rawUserInfo == null && parsed.rawQuery == null && parsed.fragment == null)
    // Port -1 means absent; an explicit port 0 is rejected.
    require(parsed.path.orEmpty() in setOf("", "/") && parsed.port in -1..65535 && parsed.port != 0)
    return parsed.toASCIIString().trimEnd('/')
}

fun isReolinkCamera(camera: IpCamera): Boolean =
    camera.id.startsWith("reolink-") && Regex("/Preview_[0-9]{2,3}_(main|sub)")
        .matches(URI(camera.url).path.orEmpty())

fun reolinkStream(camera: IpCamera, stream: String?): IpCamera {
    // Non-Reolink cameras and a null stream are returned unchanged.
    if (!isReolinkCamera(camera) || stream == null) return camera
    require(stream in setOf("main", "sub"))
    return IpCamera(
        camera.id,
        camera.name,
        camera.url.substringBeforeLast('_') + "_$stream",
        camera.username,
        camera.password,
        camera.reolink
    )
}

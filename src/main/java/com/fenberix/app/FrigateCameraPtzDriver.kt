/*
 * Drives pan, tilt, zoom and presets for one Frigate camera over HTTP and a WebSocket. discover
 * fetches the camera's PTZ info as JSON, may check the server version to decide whether relative
 * zoom is allowed, and caches the resulting state. move, stop and preset read that cached state,
 * so discover must run first or their require checks fail. Each command opens a fresh WebSocket,
 * sends one JSON message and waits up to 10 seconds for a clean close. close marks the driver
 * closed, cancels any socket and calls in flight, and makes later discover or send calls throw.
 */
package com.fenberix.app

import android.content.Context
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/** Typed Frigate PTZ driver bounded to one existing camera identifier. */
class FrigateCameraPtzDriver(
    private val server: FrigateServer,
    private val camera: String,
    context: Context? = null,
    client: OkHttpClient = OkHttpClient(),
) : CameraPtzDriver {
    /**
     * Redirects and automatic retries are off, and each call is capped at 10 seconds.
     */
    private val http =
        client.newBuilder()
            .addInterceptor(DemoMode.networkGuard)
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .callTimeout(10, TimeUnit.SECONDS)
            .apply {
                // The local-route interceptor is added only when a Context is given; it receives
                // the base URL, local route, token and the version path.
                if (context != null) {
                    addInterceptor(
                        LocalRouteInterceptor.create(
                            context,
                            server.baseUrl,
                            server.localRoute,
                            server.token,
                            "/api/version",
                        ),
                    )
                }
            }
            .build()
    /**
     * Trailing slashes are trimmed so path segments append cleanly; a base URL that cannot be
     * parsed throws IllegalArgumentException at construction.
     */
    private val base = server.baseUrl.trimEnd('/').toHttpUrl()
    /**
     * Holds the WebSocket of the command in flight so close can cancel it from another thread; it
     * is null between commands.
     */
    @Volatile private var socket: WebSocket? = null
    @Volatile private var closed = false
    /**
     * Set only by discover; until then it is null, which makes move, stop and preset fail.
     */
    private var state: CameraPtzState? = null

    init {
        // The camera must be 1 to 128 letters, digits, underscores or hyphens, so it stays a
        // single URL path segment and a plain topic prefix.
        require(Regex("[A-Za-z0-9_-]{1,128}").matches(camera))
    }

    override fun discover(): CameraPtzState {
        check(!closed)
        // Builds <base>/api/<camera>/ptz/info; a camera named front_door gives
        // /api/front_door/ptz/info.
        val url = base.newBuilder().addPathSegments("api").addPathSegment(camera).addPathSegments("ptz/info").build()
        val response =
            http.newCall(Request.Builder().url(url).header("Authorization", "Bearer ${server.token}").build())
                .execute()
                .use {
                    if (!it.isSuccessful) throw frigateHttpFailure(it.code, server.token)
                    val source = it.body?.source() ?: throw IOException("Missing PTZ response")
                    // request(524_289) returns true only if that many bytes can be buffered, so a
                    // body over 512 KiB is rejected before it is read.
                    if (source.request(524_289)) throw IOException("PTZ response too large")
                    JSONObject(source.readUtf8())
                }
        // Zoom is only trusted when the server version check passes.
        val relativeZoomSupported = frigatePtzState(response, true).zoom && runCatching {
            // Runs only when the info JSON reports zoom, since && short-circuits; inside this
            // block, response is the version text, not the ptz/info JSON.
            val response = http.newCall(
                Request.Builder().url(base.newBuilder().addPathSegments("api/version").build())
                    .header("Authorization", "Bearer ${server.token}").build(),
            ).execute().use {
                // A 401 or 403 is thrown via frigateHttpFailure, and getOrElse rethrows it if it
                // is a FrigateHttpException. Any other failure becomes false. Other non-success
                // codes, a missing body, or a body over 256 bytes give an empty version.
                if (it.code in setOf(401, 403)) throw frigateHttpFailure(it.code, server.token)
                if (!it.isSuccessful) ""
                else {
                    val source = it.body?.source()
                    if (source == null || source.request(257)) ""
                    else
                        source.readUtf8().trim()
                }
            }
            // Accepts only major version 0 with a minor of 18 or more: 0.18.2 gives true, while
            // 0.17.1, 1.0 or text with no match give false.
            Regex("([0-9]+)\\.([0-9]+)").find(response)?.groupValues?.let { it[1] == "0" && (it.getOrNull(2)?.toIntOrNull() ?: 0) >= 18 } == true
        }.getOrElse { if (it is FrigateHttpException) throw it else false }
        return frigatePtzState(response, relativeZoomSupported).also { state = it }
    }

    override fun move(direction: String) {
        // Payloads are pan_tilt or pan_tilt_zoom in steps of 0.1, so left sends
        // move_relative_-0.1_0. Pan and tilt need state.panTilt, and in or out need state.zoom.
        val state = requireNotNull(state)
        val payload =
            when (direction) {
                "left" -> { require(state.panTilt); "-0.1_0" }
                "right" -> { require(state.panTilt); "0.1_0" }
                "up" -> { require(state.panTilt); "0_0.1" }
                "down" -> { require(state.panTilt); "0_-0.1" }
                "in" -> { require(state.zoom); "0_0_0.1" }
                "out" -> { require(state.zoom); "0_0_-0.1" }
                else -> throw IllegalArgumentException("Unsupported PTZ direction")
            }
        send("move_relative_$payload")
    }

    override fun stop() {
        // Throws IllegalArgumentException unless discover has run and reported PTZ as available.
        require(state?.available == true)
        send("stop")
    }

    override fun preset(token: String) {
        // The token must be in the cached presets and again after a fresh discover, which also
        // refreshes the cached state, before preset_<token> is sent.
        require(state?.presets?.any { it.token == token } == true)
        require(discover().presets.orEmpty().any { it.token == token })
        send("preset_$token")
    }

    private fun send(command: String) {
        check(!closed)
        val completed = CountDownLatch(1)
        val failure = AtomicReference<Exception?>()
        // Connects to <base>/ws with the bearer token. On open, the listener sends
        // {"topic":"<camera>/ptz","payload":command} and starts a normal close with code 1000.
        val socket = http.newWebSocket(
            Request.Builder().url(base.newBuilder().addPathSegment("ws").build()).header("Authorization", "Bearer ${server.token}").build(),
            object : WebSocketListener() {
                override fun onOpen(sock: WebSocket, response: Response) {
                    // If the driver was closed meanwhile or send is refused, the socket is
                    // cancelled and the latch is released with a failure recorded.
                    if (closed || !sock.send(JSONObject().put("topic", "$camera/ptz").put("payload", command).toString())) {
                        failure.set(IOException("PTZ command not sent"))
                        sock.cancel()
                        completed.countDown()
                    } else sock.close(1000, null)
                }
                override fun onClosed(s: WebSocket, c: Int, r: String) {
                    // A close code other than 1000 marks the command as rejected.
                    if (c != 1000) failure.set(IOException("PTZ command rejected"))
                    completed.countDown()
                }
                override fun onClosing(s: WebSocket, c: Int, r: String) {
                    // Echoing the server's close code completes the close handshake, so onClosed
                    // can fire.
                    s.close(c, null)
                }
                override fun onFailure(s: WebSocket, t: Throwable, r: Response?) {
                    (r?.let { frigateHttpFailure(it.code, server.token) } ?: IOException("PTZ connection failed")).let {
                        failure.set(it)
                    }
                    completed.countDown()
                }
            },
        )
        // Published so close can cancel it while this thread waits.
        this.socket = socket
        try {
            // Waits at most 10 seconds for onClosed or onFailure. The finally block cancels the
            // socket and clears the field on success too.
            if (!completed.await(10, TimeUnit.SECONDS)) throw IOException("PTZ command timed out")
            failure.get()?.let { throw it }
        } finally {
            socket.cancel()
            this.socket = null
        }
    }

    override fun close() {
        closed = true
        socket?.cancel()
        http.dispatcher.cancelAll()
        // Pool eviction is queued on the dispatcher's executor instead of running on the calling
        // thread.
        http.dispatcher.executorService.execute {
            http.connectionPool.evictAll()
        }
    }
}

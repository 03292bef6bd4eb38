/*
 * Keeps one authenticated Home Assistant websocket open and turns its asynchronous frames into
 * blocking request/response calls for camera and entity-registry commands. The listener answers
 * the auth handshake, opens the `authenticated` latch, and hands each "result" frame to the
 * waiting Reply with the same id; "event" frames whose id matches the current offer go to the
 * offer callback. Each command except candidate passes through requestEnvelope, which waits for
 * authentication, registers a Reply, sends, then waits. Errors and close share one shutdown
 * pattern: record the error, set `stopped`, open every latch so blocked callers wake, release from
 * the client and cancel the socket.
 */
package com.fenberix.app

import java.io.Closeable
import java.io.EOFException
import java.io.IOException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * With registryOnly set, only the entity registry list may be requested and the frame size limit
 * rises from 1048576 to 4194304 characters.
 */
class HomeAssistantSocket(
    private val client: HomeAssistantClient,
    token: String,
    private val registryOnly: Boolean = false,
) : Closeable {
    /**
     * One pending command; the latch opens either on its result frame or on shutdown, and in the
     * latter case value stays null.
     */
    private class Reply {
        val latch = CountDownLatch(1)
        var value: JSONObject? = null
    }

    /**
     * Shared by commands and candidate frames, so every frame sent gets a fresh id starting at 1.
     */
    private val ids = AtomicInteger()
    /**
     * Also opened by fail and close, so a waiter may wake without auth; callers must recheck
     * failure and stopped afterwards.
     */
    private val authenticated = CountDownLatch(1)
    private val replies = ConcurrentHashMap<Int, Reply>()

    @Volatile private var event: ((JSONObject) -> Unit)? = null
    @Volatile private var failure: Exception? = null
    @Volatile private var stopped = false
    /**
     * -1 means no offer is active, so every event frame is dropped.
     */
    @Volatile private var offerId = -1
    @Volatile private var socket: WebSocket? = null

    internal val failureCause: Exception? get() = failure
    internal val isStopped: Boolean get() = stopped

    init {
        client.ensureOpen()
        // The listener can run before this assignment completes, so a failure during connect may
        // find socket still null; the check after this call cancels it in that case.
        socket = client.http.newWebSocket(
            Request.Builder().url(client.endpoint("api/websocket")).build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Oversized frames and anything arriving after shutdown end the connection.
                    if (text.length > (if (registryOnly) 4194304 else 1048576) || stopped) {
                        // This is the outer socket's close, which records a generic failure unless
                        // one is already set.
                        close()
                        return
                    }
                    // A parse error, or an exception thrown by the event callback, becomes a
                    // single "Invalid Home Assistant response" failure.
                    runCatching {
                        val message = JSONObject(text)
                        when (message.optString("type")) {
                            "auth_required" -> {
                                val auth = JSONObject()
                                    .put("type", "auth")
                                    .put("access_token", token)
                                    .toString()
                                // send returns false once the socket is closing, so the handshake
                                // is treated as a closed connection.
                                if (!webSocket.send(auth)) fail(SocketException("Home Assistant connection closed"))
                            }
                            "auth_ok" -> authenticated.countDown()
                            "auth_invalid" -> fail(HomeAssistantAuthException())
                            "result" -> replies[message.optInt("id")]?.let { reply ->
                                reply.value = message
                                reply.latch.countDown()
                            }
                            "event" -> if (message.optInt("id") == offerId) {
                                message.optJSONObject("event")?.let { event?.invoke(it) }
                            }
                        }
                    }.onFailure { fail(IOException("Invalid Home Assistant response")) }
                }

                override fun onFailure(
                    webSocket: WebSocket,
                    t: Throwable,
                    response: Response?,
                ) {
                    // An HTTP response maps through its status code; EOF becomes a SocketException
                    // keeping the cause; other Exceptions pass unchanged and non-Exception
                    // throwables are wrapped.
                    fail(
                        response?.let { homeAssistantHttpError(it.code) }
                            ?: if (t is EOFException) {
                                SocketException("Home Assistant connection interrupted")
                                    .apply { initCause(t) }
                            } else {
                                t as? Exception
                                    ?: IOException("Home Assistant connection interrupted", t)
                            }
                    )
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    fail(SocketException("Home Assistant connection closed"))
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    fail(SocketException("Home Assistant connection closed"))
                    // 1005 means the peer sent no status, and RFC 6455 forbids sending it in a
                    // close frame, so 1000 is echoed instead.
                    webSocket.close(if (code == 1005) 1000 else code, null)
                }
            },
        )
        if (stopped) socket?.cancel()
    }

    /**
     * Only the first error is kept; later calls return at the stopped check. The callback is read
     * under the lock but invoked outside it, with a synthetic {"type":"error"} message, and
     * exceptions from it are discarded.
     */
    private fun fail(error: Exception) {
        val callback: ((JSONObject) -> Unit)?
        synchronized(this) {
            if (stopped) return
            failure = error
            stopped = true
            authenticated.countDown()
            replies.values.forEach { it.latch.countDown() }
            callback = event
            event = null
        }
        client.release(this)
        socket?.cancel()
        runCatching { callback?.invoke(JSONObject().put("type", "error")) }
    }

    private fun requestEnvelope(
        type: String,
        entity: String?,
        extra: JSONObject = JSONObject(),
        subscription: Boolean = false,
    ): JSONObject {
        // Registry listing takes no entity; every camera command needs a camera id that passes
        // validHomeAssistantCamera.
        if (registryOnly) check(type == "config/entity_registry/list")
        if (type == "config/entity_registry/list") {
            require(entity == null)
        } else {
            require(entity != null && validHomeAssistantCamera(entity))
        }
        check(type in setOf(
            "camera/capabilities",
            "camera/stream",
            "camera/webrtc/get_client_config",
            "camera/webrtc/offer",
            "config/entity_registry/list",
        ))
        // An authentication timeout shuts the whole socket down, not just this call.
        if (!authenticated.await(15, TimeUnit.SECONDS)) {
            SocketTimeoutException("Home Assistant authentication timed out").also { 
                fail(it)
                throw it
            }
        }
        failure?.let { throw it }
        if (stopped) throw IOException("Closed")
        val id = ids.incrementAndGet()
        val reply = Reply()
        // Rechecking under the same lock as fail and close means a shutdown either sees this Reply
        // in the map and opens its latch, or this call sees stopped; otherwise a Reply could be
        // registered after shutdown and wait out the full 20 seconds.
        synchronized(this) {
            failure?.let { throw it }
            if (stopped) throw IOException("Closed")
            replies[id] = reply
        }
        // Set before sending so events that follow the offer result are already routed to the
        // callback.
        if (subscription) offerId = id
        return try {
            // The caller's extra object is modified in place with id and type.
            val message = extra
                .put("id", id)
                .put("type", type)
            if (entity != null) message.put("entity_id", entity)
            if (socket?.send(message.toString()) == true) {
                if (!reply.latch.await(20, TimeUnit.SECONDS)) {
                    SocketTimeoutException("Camera request timed out").also {
                        fail(it)
                        throw it
                    }
                }
                failure?.let { throw it }
                // A null value means the latch was opened by shutdown, not by a result.
                val response = reply.value ?: throw IOException("Camera connection closed")
                if (!response.optBoolean("success")) {
                    val code = response.optJSONObject("error")?.optString("code")
                    // For example, "not_supported" on camera/stream gives
                    // HomeAssistantOperationUnavailableException, while on
                    // config/entity_registry/list it gives a plain IOException.
                    val error: IOException = when (code) {
                        "unknown_command", "not_supported", "unsupported",
                        "unsupported_command" -> if (type.startsWith("camera/")) {
                            HomeAssistantOperationUnavailableException()
                        } else {
                            IOException("Home Assistant operation unavailable")
                        }
                        "auth_invalid", "invalid_auth" -> HomeAssistantAuthException()
                        "permission_denied", "unauthorized", "forbidden",
                        "not_allowed" -> HomeAssistantHttpException(403)
                        else -> IOException("Home Assistant command failed")
                    }
                    // Auth and permission errors shut the socket down; other command errors leave
                    // it usable.
                    if (error is HomeAssistantAuthException ||
                        error is HomeAssistantHttpException) {
                        fail(error)
                    }
                    throw error
                }
                response
            } else {
                fail(SocketException("Home Assistant connection closed"))
                // If another path already failed the socket, that earlier error is thrown instead.
                throw failure ?: SocketException("Home Assistant connection closed")
            }
        } finally {
            // Removing the entry makes late results for this id fall through the listener's
            // lookup.
            replies.remove(id)
        }
    }

    /**
     * Returns the "result" object, or an empty one when it is missing or not an object.
     */
    private fun request(
        type: String,
        entity: String?,
        extra: JSONObject = JSONObject(),
        subscription: Boolean = false,
    ): JSONObject = requestEnvelope(type, entity, extra, subscription)
        .optJSONObject("result") ?: JSONObject()

    fun entityRegistry(): JSONArray = requestEnvelope("config/entity_registry/list", null)
        .optJSONArray("result") ?: throw IOException("Entity registry unavailable")

    /**
     * For example, frontend_stream_types ["hls","web_rtc","mjpeg"] yields {"hls","web_rtc"}.
     */
    fun capabilities(entity: String): Set<String> = request("camera/capabilities", entity)
        .optJSONArray("frontend_stream_types")
        ?.let { values -> List(values.length()) { values.optString(it) } }
        ?.filterTo(mutableSetOf()) { it in setOf("hls", "web_rtc") }
        ?: emptySet()

    @Throws(IOException::class, JSONException::class)
    fun stream(entity: String): String = client.mediaUrl(
        request("camera/stream", entity, JSONObject().put("format", "hls"))
            .getString("url"),
    )

    fun webRtcConfig(entity: String) = request("camera/webrtc/get_client_config", entity)

    @Throws(JSONException::class)
    fun offer(entity: String, sdp: String, callback: (JSONObject) -> Unit) {
        check(!registryOnly)
        require(sdp.length in 1..131072)
        event = callback
        request(
            "camera/webrtc/offer",
            entity,
            JSONObject().put("offer", sdp),
            subscription = true,
        )
    }

    /**
     * No Reply is registered, so this does not wait for an acknowledgement and returns silently on
     * a stopped socket.
     */
    fun candidate(entity: String, session: String, value: JSONObject) {
        check(!registryOnly)
        require(validHomeAssistantCamera(entity))
        require(session.length in 1..256 && value.toString().length <= 16384)
        if (stopped || failure != null) return
        val sent = socket?.send(
            JSONObject()
                .put("id", ids.incrementAndGet())
                .put("type", "camera/webrtc/candidate")
                .put("entity_id", entity)
                .put("session_id", session)
                .put("candidate", value)
                .toString(),
        ) == true
        if (!sent) fail(SocketException("Home Assistant connection closed"))
    }

    /**
     * Unlike fail, an existing failure is kept as failureCause, the event callback is dropped
     * without being called, and release and cancel run even when already stopped.
     */
    override fun close() {
        synchronized(this) {
            if (failure == null) failure = IOException("Home Assistant socket closed")
            stopped = true
            event = null
            authenticated.countDown()
            replies.values.forEach { it.latch.countDown() }
        }
        client.release(this)
        socket?.cancel()
    }
}

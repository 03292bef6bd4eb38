/*
 * Opens a WebRTC peer connection to the Bridge with one ordered data channel and carries GET
 * requests over it as JSON text frames. On a single-thread executor, establish() creates the
 * offer, waits for ICE gathering, posts the SDP over HTTP, applies the answer and polls until the
 * channel opens. get() sends a frame tagged with a random id and waits on a pending future that
 * onMessage completes from matching frames. fail() and close() complete every waiter exceptionally
 * and queue dispose() on the same executor. The companion shares one peer per endpoint, device and
 * token through reference-counted leases.
 */
package com.fenberix.app

import android.content.Context
import java.io.Closeable
import java.io.IOException
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.ByteString.Companion.toByteString
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.Logging
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * accessRefused receives the status when setup meets a 401/403; closed means the owner ended the
 * peer, failed means the connection broke.
 */
internal class BridgeNativePeer(
    private val context: Context,
    private val connection: BridgeConnection,
    private val http: OkHttpClient,
    private val accessRefused: (Int) -> Unit,
) : Closeable {
    /**
     * One thread serialises establish() and dispose(), so a disposal queued during setup waits
     * until setup returns.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Guards channel and the closed transition, so a send in get() never uses a channel that
     * dispose() is tearing down.
     */
    private val lock = Any()
    /**
     * The offer is posted only after this completes, carrying its candidates inside the SDP, since
     * onIceCandidate ignores trickled candidates.
     */
    private val gathered = CompletableFuture<Unit>()
    /**
     * Completes when the channel first opens, or exceptionally on fail() or close();
     * awaitConnected waits on it.
     */
    private val ready = CompletableFuture<Unit>()
    private val pending = BridgePendingRequests<Pending>()
    @Volatile private var closed = false
    @Volatile private var failed = false
    /**
     * Held during the signaling POST so close() can cancel it.
     */
    @Volatile private var signaling: Call? = null
    private var factory: PeerConnectionFactory? = null
    private var peer: PeerConnection? = null
    private var channel: DataChannel? = null
    /**
     * True only while the channel is open and the peer is neither closed nor failed.
     */
    @Volatile var connected = false
        private set

    /**
     * Does nothing after close(); setup errors become fail(), with a 401/403 first reported
     * through accessRefused.
     */
    fun start() {
        synchronized(lock) {
            if (closed) return
            executor.execute {
                try {
                    establish()
                } catch (e: ProviderAccessException) {
                    accessRefused(e.status ?: 401)
                    fail()
                } catch (_: Exception) {
                    fail()
                } finally {
                    // dispose() nulls each field it releases, so a later queued dispose finds
                    // nothing left.
                    if (closed || failed) dispose()
                }
            }
        }
    }

    private fun establish() {
        checkOpen()
        initialize(context)
        factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
        val config = PeerConnection.RTCConfiguration(
            listOf(PeerConnection.IceServer.builder("stun:relay.example:3478").createIceServer())
        ).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE
        }
        val nativePeer = factory!!.createPeerConnection(config, object : PeerConnection.Observer {
            // Failed, closed or disconnected ICE ends this peer for good; acquire() then builds a
            // new peer for the next lease.
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
                if (state in listOf(
                    PeerConnection.IceConnectionState.FAILED,
                    PeerConnection.IceConnectionState.CLOSED,
                    PeerConnection.IceConnectionState.DISCONNECTED,
                )) fail()
            }
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {
                if (state == PeerConnection.IceGatheringState.COMPLETE) gathered.complete(Unit)
            }
            override fun onSignalingChange(state: PeerConnection.SignalingState) = Unit
            override fun onAddStream(stream: MediaStream) = Unit
            override fun onRemoveStream(stream: MediaStream) = Unit
            // The remote side must never open channels of its own.
            override fun onDataChannel(dataChannel: DataChannel) = fail()
            override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
            override fun onIceCandidate(candidate: IceCandidate) = Unit
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
            override fun onRenegotiationNeeded() = Unit
        }) ?: throw IOException("Bridge peer unavailable")
        peer = nativePeer
        // Created before the offer so the offer negotiates the data channel; ordered delivery
        // keeps reply frames in send order.
        val nativeChannel = nativePeer.createDataChannel(
            "fenberix-v1",
            DataChannel.Init().apply { ordered = true },
        )
        // Published under lock because get() reads it under the same lock.
        synchronized(lock) { channel = nativeChannel }
        nativeChannel.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(previous: Long) = Unit
            override fun onStateChange() {
                // Recomputed on each state change, so connected drops to false as soon as the
                // channel leaves OPEN.
                connected = !closed && !failed && nativeChannel.state() == DataChannel.State.OPEN
                if (connected) ready.complete(Unit)
                if (nativeChannel.state() in listOf(DataChannel.State.CLOSED, DataChannel.State.CLOSING)) {
                    fail()
                }
            }
            override fun onMessage(buffer: DataChannel.Buffer) {
                try {
                    // Only text frames up to 32 KiB are accepted; a binary or larger frame fails
                    // the whole peer, not just one request.
                    require(!buffer.binary && buffer.data.remaining() <= 32 * 1024)
                    val bytes = ByteArray(buffer.data.remaining())
                    buffer.data.get(bytes)
                    val id = bridgeJson(bytes).bridgeString("id")
                    // Ids are 22 base64url characters, the length get() produces from 16 random
                    // bytes.
                    require(Regex("[A-Za-z0-9_-]{22}").matches(id))
                    // Frames for ids no longer pending, such as a timed-out request, are dropped.
                    pending.get(id)?.let { active ->
                        synchronized(active) {
                            active.chunks.accept(bytes)?.let { active.result.complete(it) }
                        }
                    }
                } catch (_: Exception) {
                    fail()
                }
            }
        })

        // Setup waits are bounded in turn: offer 10 s, local description 10 s, gathering 12 s, at
        // most 32 s before signaling.
        val offer = await<SessionDescription>(CompletableFuture<SessionDescription>().also {
            nativePeer.createOffer(sdpObserver(created = { description -> it.complete(description) }, failure = {
                it.completeExceptionally(IOException("Bridge offer failed"))
            }), MediaConstraints())
        }, 10_000)
        await<Unit>(CompletableFuture<Unit>().also {
            nativePeer.setLocalDescription(sdpObserver(set = { it.complete(Unit) }, failure = {
                it.completeExceptionally(IOException("Bridge local description failed"))
            }), offer)
        }, 10_000)
        await<Unit>(gathered, 12_000)
        val localOffer = nativePeer.localDescription.description
        // The SDP is capped at 16 KiB before it is posted.
        require(localOffer.toByteArray().size <= 16 * 1024)

        checkOpen()
        val request = Request.Builder()
            .url("${connection.endpoint}/v1/p2p/offer")
            .header("Authorization", "Bearer ${connection.token}")
            .post(JSONObject().put("type", "offer").put("sdp", localOffer).toString().toRequestBody(
                "application/json".toMediaType(),
            ))
            .build()
        val call = http.newCall(request)
        // Stored before the closed check, so a close() running either before or after this line
        // cancels the call.
        signaling = call
        if (closed) {
            call.cancel()
            throw BridgeCancelled()
        }
        val answer = try {
            // A 401/403 answer raises ProviderAccessException, which start() forwards to
            // accessRefused.
            call.execute().use { bridgeSignalingAnswer(it) }
        } finally {
            signaling = null
        }
        require(answer.bridgeString("type") == "answer")
        val answerSdp = answer.bridgeString("sdp")
        // An empty answer SDP is rejected, as is one over 16 KiB.
        require(answerSdp.toByteArray().size in 1..16 * 1024)
        await<Unit>(CompletableFuture<Unit>().also {
            nativePeer.setRemoteDescription(sdpObserver(set = { it.complete(Unit) }, failure = {
                it.completeExceptionally(IOException("Bridge answer failed"))
            }), SessionDescription(SessionDescription.Type.ANSWER, answerSdp))
        }, 10_000)
        // Polls every 25 ms for up to 15 s, checking closed and failed each turn so a broken peer
        // ends the wait early.
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15)
        while (!connected) {
            checkOpen()
            if (System.nanoTime() > deadline) throw IOException("Bridge channel timeout")
            Thread.sleep(25)
        }
    }

    fun get(path: String, limit: Int, cancelled: () -> Boolean): BridgeReply {
        checkOpen()
        // Fails at once if the channel is not yet open; awaitConnected can be called first to wait
        // for it.
        if (!connected) throw IOException("Bridge channel unavailable")
        // 16 random bytes encode to 24 base64url characters ending in ==, trimmed to the 22 that
        // onMessage checks.
        val id = ByteArray(16).also { SecureRandom().nextBytes(it) }
            .toByteString().base64Url().trimEnd('=')
        val active = Pending(BridgeChunks(id, limit), CompletableFuture<BridgeReply>())
        // Registered before sending so a reply racing the send still finds its pending entry.
        pending.add(id, active)
        try {
            if (cancelled()) throw BridgeCancelled()
            val frame = JSONObject()
                .put("v", 1).put("id", id).put("method", "GET").put("path", path)
                .toString().toByteArray()
            synchronized(lock) {
                checkOpen()
                val nativeChannel = channel ?: throw IOException("Bridge channel unavailable")
                // More than 64 KiB already queued, or a refused send, fails only this request; the
                // peer stays usable.
                if (nativeChannel.bufferedAmount() > 64 * 1024 ||
                    !nativeChannel.send(DataChannel.Buffer(ByteBuffer.wrap(frame), false))
                ) {
                    throw IOException("Bridge channel send failed")
                }
            }
            // Waits up to 20 s; close() and fail() complete this future exceptionally, and the
            // finally unregisters the id in every case.
            return await(active.result, 20_000, cancelled)
        } finally {
            pending.remove(id)
        }
    }

    private fun <T> await(
        future: CompletableFuture<T>,
        timeout: Long,
        cancelled: () -> Boolean = { false },
    ): T = bridgeAwait(future, timeout, cancelled) { checkOpen() }

    fun awaitConnected(timeoutMs: Long, cancelled: () -> Boolean) {
        // State is re-checked after ready completes because a close or failure can land between
        // the open event and this return.
        bridgeAwait(ready, timeoutMs, cancelled) { checkOpen() }
        checkOpen()
        if (!connected) throw BridgeDirectUnavailable()
    }

    private fun checkOpen() {
        // Closing wins over failure: a peer that is both reports BridgeCancelled.
        if (closed || Thread.currentThread().isInterrupted) throw BridgeCancelled()
        if (failed) throw IOException("Bridge peer failed")
    }

    private fun fail() {
        // Later calls return at once; waiters in get() receive IOException and awaitConnected
        // receives BridgeDirectUnavailable.
        if (failed) return
        failed = true
        connected = false
        ready.completeExceptionally(BridgeDirectUnavailable())
        for (active in pending.values) active.result.completeExceptionally(
            IOException("Bridge peer failed"),
        )
        // runCatching covers an executor already shut down by close(), which has queued its own
        // dispose.
        runCatching { executor.execute { dispose() } }
    }

    /**
     * closed flips under lock so get() cannot send afterwards; dispose is queued before shutdown,
     * which still runs queued tasks.
     */
    override fun close() {
        synchronized(lock) {
            if (closed) return
            closed = true
            connected = false
        }
        ready.completeExceptionally(BridgeCancelled())
        // Cancels an in-flight signaling POST so establish() stops waiting on the network.
        signaling?.cancel()
        for (active in pending.values) active.result.completeExceptionally(BridgeCancelled())
        executor.execute { dispose() }
        executor.shutdown()
    }

    private fun dispose() {
        // The channel is cleared under lock to match the locked read in get().
        synchronized(lock) {
            channel?.unregisterObserver()
            channel?.close()
            channel?.dispose()
            channel = null
        }
        peer?.close()
        peer?.dispose()
        peer = null
        factory?.dispose()
        factory = null
    }

    // Any create or set failure reports through the same callback.
    private fun sdpObserver(
        created: (SessionDescription) -> Unit = {},
        set: () -> Unit = {},
        failure: () -> Unit,
    ): SdpObserver = object : SdpObserver {
        override fun onCreateSuccess(description: SessionDescription) = created(description)
        override fun onSetSuccess() = set()
        override fun onCreateFailure(error: String) = failure()
        override fun onSetFailure(error: String) = failure()
    }

    /**
     * Pairs the chunk assembler for one request id with the future that get() waits on.
     */
    private data class Pending(
        val chunks: BridgeChunks,
        val result: CompletableFuture<BridgeReply>,
    )

    /**
     * release runs at most once, however many times close() is called.
     */
    class Lease(val peer: BridgeNativePeer, private val release: () -> Unit) : Closeable {
        private var closed = false
        @Synchronized
        override fun close() {
            if (!closed) {
                closed = true
                release()
            }
        }
    }

    /**
     * The token is part of the key, so a changed token gets its own peer instead of reusing one
     * opened with the old token.
     */
    private data class Key(val endpoint: String, val device: String, val token: String)
    /**
     * users counts live leases and is changed only under the companion lock.
     */
    private class Shared(val peer: BridgeNativePeer, var users: Int = 0)

    companion object {
        private var initialized = false
        private val shared = linkedMapOf<Key, Shared>()

        @Synchronized
        fun acquire(
            context: Context,
            connection: BridgeConnection,
            http: OkHttpClient,
            accessRefused: (Int) -> Unit,
        ): Lease {
            val key = Key(connection.endpoint, connection.deviceId, connection.token)
            // A closed or failed peer is replaced by a new one, started at once. Example: two
            // acquire() calls share one peer with users 2; closing both leases brings users to 0,
            // removes the entry and closes the peer.
            val entry = shared[key]?.takeIf { !it.peer.closed && !it.peer.failed }
                ?: Shared(BridgeNativePeer(context, connection, http, accessRefused)).also {
                    shared[key] = it
                    it.peer.start()
                }
            entry.users += 1
            return Lease(entry.peer) {
                // Locks the companion object, the same monitor as @Synchronized acquire, so
                // release and acquire never interleave on users.
                synchronized(BridgeNativePeer) {
                    entry.users -= 1
                    if (entry.users == 0) {
                        // The entry is removed only if the map still points to it, since a failed
                        // peer may already be replaced under this key.
                        if (shared[key] === entry) shared.remove(key)
                        entry.peer.close()
                    }
                }
            }
        }

        @Synchronized
        private fun initialize(context: Context) {
            if (!initialized) {
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                        .setEnableInternalTracer(false)
                        .setInjectableLogger({ _, _, _ -> }, Logging.Severity.LS_NONE)
                        .createInitializationOptions(),
                )
                initialized = true
            }
        }
    }
}

/**
 * Reads a Bridge signaling answer. A 401/403 raises ProviderAccessException; the body is capped at 32 KiB.
 */
@Throws(IOException::class)
internal fun bridgeSignalingAnswer(response: Response): JSONObject {
    if (response.code == 401 || response.code == 403) throw ProviderAccessException(response.code)
    // Any other non-200 status is a generic IOException, not BridgeHttpException.
    if (response.code != 200) throw IOException("Bridge signaling rejected")
    val body = response.body ?: throw IOException("Missing Bridge answer")
    // An unknown length of -1 passes this check; the read itself is capped at 32 KiB.
    require(body.contentLength() <= 32 * 1024)
    return bridgeJson(body.byteStream().use { bridgeRead(it, 32 * 1024) })
}

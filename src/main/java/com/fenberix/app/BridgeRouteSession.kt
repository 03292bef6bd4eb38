/*
 * Runs authenticated bridge requests over a direct transport built from the connection's direct
 * identity, and ties the session's lifetime to the network that was active when it was created.
 * Both get and postPower refuse work once the session is closed, cancelled or interrupted. They
 * then hand the transport a cancel check that also notices a later close. Every live session sits
 * in a shared set, so companion calls can close sessions by endpoint, or close those whose
 * connection was dropped.
 */
package com.fenberix.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import java.io.Closeable
import java.io.IOException
import java.util.concurrent.CopyOnWriteArraySet
import okhttp3.OkHttpClient
import org.json.JSONException

internal class BridgeRouteSession(
    context: Context,
    private val connection: BridgeConnection,
    private val observe: (BridgeRouteObservation) -> Unit = {},
    private val testPolicy: BridgeRoutePolicy = BridgeRoutePolicy.AUTO,
    baseClient: OkHttpClient? = null,
    private val directTimeoutMs: Long = 25_000L
) : Closeable, BridgePowerTransport {
    @Volatile
    private var closed = false
    @Volatile
    var lastObservation: BridgeRouteObservation? = null
        private set
    private val application = context.applicationContext
    private val networkManager = application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // May be null; then any network that becomes available closes the session, and onLost never
    // matches.
    private val initialNetwork = networkManager.activeNetwork
    // Null when the connection has no direct identity, so every request then throws
    // BridgeDirectRequired.
    private val transport = connection.direct?.let { identity ->
        BridgeHaDirectTransport(identity, baseClient) { observation ->
            lastObservation = observation
            observe(observation)
        }
    }

    // Any change away from the network the session started on ends the session.
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            if (network != initialNetwork) close()
        }

        override fun onLost(network: Network) {
            if (network == initialNetwork) close()
        }
    }

    init {
        sessions += this
        networkManager.registerDefaultNetworkCallback(callback)
    }

    @Throws(IOException::class)
    fun get(path: String, limit: Int): BridgeReply = get(path, limit) { false }

    @Throws(IOException::class)
    override fun get(path: String, limit: Int, cancelled: () -> Boolean): BridgeReply {
        // The same check is repeated inside the lambda passed below, so a close() during the
        // transfer also cancels it.
        if (closed || cancelled() || Thread.currentThread().isInterrupted) throw BridgeCancelled()
        transport?.let {
            return it.getAuthenticated(path, limit, { closed || cancelled() }, testPolicy, connection.token)
        }
        throw BridgeDirectRequired()
    }

    @Throws(IOException::class, JSONException::class)
    override fun postPower(entityId: String, enabled: Boolean, cancelled: () -> Boolean): BridgeReply {
        if (closed || cancelled() || Thread.currentThread().isInterrupted) throw BridgeCancelled()
        transport?.let {
            return it.postPowerAuthenticated(entityId, enabled, { closed || cancelled() }, connection.token)
        }
        throw BridgeDirectRequired()
    }

    val p2pConnected: Boolean
        get() = false

    @Synchronized
    override fun close() {
        // Together with the lock, this check makes a second close return early, so teardown runs
        // only once.
        if (closed) return
        closed = true
        transport?.close()
        // A failure to unregister is ignored, so the session still leaves the shared set.
        runCatching { networkManager.unregisterNetworkCallback(callback) }
        sessions.remove(this)
    }

    companion object {
        private val sessions = CopyOnWriteArraySet<BridgeRouteSession>()

        fun closeEndpoint(endpoint: String) {
            sessions.filter { it.connection.endpoint == endpoint }.forEach { it.close() }
        }

        fun closeRemoved(retained: List<BridgeConnection>) {
            sessions.filterNot { active ->
                retained.any {
                    // A session stays open only if some retained connection matches its endpoint,
                    // device, token and direct profile; a changed token alone closes it.
                    it.endpoint == active.connection.endpoint &&
                        it.deviceId == active.connection.deviceId &&
                        it.token == active.connection.token &&
                        it.sameDirectProfile(active.connection)
                }
            }.forEach { it.close() }
        }
    }
}

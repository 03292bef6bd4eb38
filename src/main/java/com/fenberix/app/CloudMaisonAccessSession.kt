/*
 * Reads a provider's API responses for one connection and renews its tokens through the broker
 * when needed. get() runs each read under one lock. fetch() first takes up the saved copy of the
 * connection, renews tokens that are missing or near expiry, then reads; on a 401 or 403 it renews
 * once more and repeats the read. rotateCloudMaisonAccess swaps one entry in a connection list
 * only while that entry still matches the expected access. close() may run on another thread and
 * cancels whichever call is published in the call or broker field.
 */
package com.fenberix.app

import android.content.Context
import java.io.Closeable
import java.io.IOException
import java.nio.charset.CharacterCodingException
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.Request

/**
 * Two connections count as the same access only when id, provider, both tokens and the broker
 * capability all match. expiresAt is ignored, so a copy that differs only in expiry still matches.
 */
fun CloudMaisonConnection.sameCloudMaisonAccess(other: CloudMaisonConnection): Boolean {
    return id == other.id &&
        provider == other.provider &&
        accessToken == other.accessToken &&
        refreshToken == other.refreshToken &&
        brokerCapability == other.brokerCapability
}

fun rotateCloudMaisonAccess(
    current: List<CloudMaisonConnection>,
    expected: CloudMaisonConnection,
    credentials: CloudMaisonCredentials,
): List<CloudMaisonConnection>? {
    // Collects every entry with the expected id rather than only the first, so a list that holds
    // the id twice is refused.
    val matches = current.withIndex().filter { (_, connection) -> connection.id == expected.id }
    // Null means that no entry, or more than one entry, has this id; the caller gets null instead
    // of a list to write back.
    val (index, connection) = matches.singleOrNull() ?: return null
    // An entry whose tokens or capability changed after expected was read is left alone and null
    // is returned, so a concurrent renewal is not overwritten.
    if (!connection.sameCloudMaisonAccess(expected)) {
        return null
    }
    // Works on a copy and leaves the input list unchanged; the rotated entry keeps its original
    // index, e.g. index 2 of 5 stays at index 2.
    return current.toMutableList().apply {
        this[index] = connection.rotate(
            credentials.accessToken,
            credentials.refreshToken,
            credentials.brokerCapability,
            credentials.expiresAt,
        )
    }
}

/**
 * Reads a provider's API for one connection with its access token. An expired or refused token is
 * renewed once through the broker with the connection's capability; a saved connection stores the
 * new tokens (and a saved connection changed meanwhile fails as ACCESS_CHANGED), a transient one
 * keeps them in memory. close() cancels the read or renewal in flight.
 */
class CloudMaisonAccessSession private constructor(
    connection: CloudMaisonConnection,
    private val store: CloudMaisonConnectionStore?,
) : Closeable {
    /**
     * A session built with this constructor always has the app-wide store; transient() is the only
     * way to get one without a store.
     */
    constructor(ctx: Context, connection: CloudMaisonConnection) :
        this(connection, CloudMaisonConnectionStore(ctx.applicationContext))

    /**
     * Guards current and runs get() calls one at a time; close() does not take it, so it can
     * interrupt a read that holds the lock.
     */
    private val lock = Any()
    private val closed = AtomicBoolean()
    /**
     * The read in flight, published so close() on another thread can cancel it; it is null between
     * reads.
     */
    @Volatile private var call: Call? = null
    @Volatile private var broker: CloudMaisonBrokerClient? = null
    /**
     * Only touched under lock, and replaced by latest() and renew().
     */
    private var current = connection

    @Throws(IOException::class)
    fun get(url: HttpUrl): String = synchronized(lock) { fetch(url) }

    private fun fetch(url: HttpUrl): String {
        open()
        // The URL must be an allowed route for this connection's provider, and this is checked
        // before any token is loaded or sent.
        if (!cloudMaisonCatalogueRouteAllowed(current.provider.key, url)) {
            throw CloudMaisonAccessException(CloudMaisonAccessFailure.INVALID_URL)
        }
        latest()
        var renewed = false
        // Tokens within a minute of their expiry are renewed before use; expiresAt 0 is unknown.
        if (current.accessToken.isBlank() ||
            current.expiresAt != 0L && now() >= current.expiresAt - EARLY_RENEWAL
        ) {
            // Example: with expiresAt 1000, renewal starts at now 940. Without a usable capability
            // and refresh token, this fails as EXPIRED before any network call.
            if (!renewable()) throw CloudMaisonAccessException(CloudMaisonAccessFailure.EXPIRED)
            renew()
            // Marks that this fetch already renewed, so a refusal that comes right after a fresh
            // token is thrown rather than renewed again.
            renewed = true
        }
        try {
            return read(url)
        } catch (failure: CloudMaisonAccessException) {
            // Any failure other than UNAUTHORIZED, or an UNAUTHORIZED that comes right after a
            // renewal, reaches the caller unchanged.
            if (failure.reason != CloudMaisonAccessFailure.UNAUTHORIZED || renewed) throw failure
            if (!renewable()) {
                // Keeps the status of the refused read, so the caller can tell 401 from 403.
                throw CloudMaisonAccessException(CloudMaisonAccessFailure.RECONNECT_REQUIRED, failure.status)
            }
        }
        // A refused token gets one renewal and one more read.
        renew()
        return read(url)
    }

    /**
     * Not synchronized, so it can run while get() holds the lock; the flag is set first, so every
     * later open() check fails as CLOSED.
     */
    override fun close() {
        closed.set(true)
        call?.cancel()
        broker?.close()
    }

    private fun open() {
        if (closed.get()) throw CloudMaisonAccessException(CloudMaisonAccessFailure.CLOSED)
    }

    /**
     * Seconds since the epoch, the same unit as expiresAt and the broker's expiry arithmetic.
     */
    private fun now() = System.currentTimeMillis() / 1000

    /**
     * Renewal needs a well-formed two-part capability and a refresh token of 1 to 8192 printable
     * ASCII characters.
     */
    private fun renewable() =
        cloudMaisonCapability(current.brokerCapability) && cloudMaisonWireSecret(current.refreshToken)

    // A saved connection picks up tokens another reader has renewed since, while it still holds the
    // same grant.
    private fun latest() {
        // A transient session has no store and keeps its own tokens.
        val saved = store?.load() ?: return
        // Exactly one saved entry must match both id and provider; no match, or a duplicate,
        // counts as changed access.
        val stored = saved.singleOrNull { it.id == current.id && it.provider == current.provider }
        if (stored == null || stored.brokerCapability != current.brokerCapability) {
            throw CloudMaisonAccessException(CloudMaisonAccessFailure.ACCESS_CHANGED)
        }
        current = stored
    }

    private fun renew() {
        // Each renewal gets a new broker client, published in broker so close() can cancel the
        // refresh.
        val client = CloudMaisonBrokerClient()
        broker = client
        val credentials = try {
            open()
            client.refresh(current, now())
        } finally {
            // The client is cleared and closed whether the refresh succeeds or throws, so it never
            // outlives this renewal.
            broker = null
            client.close()
        }
        // Checked again because close() may have run during the refresh; in that case the new
        // tokens are dropped and never stored.
        open()
        current = if (store == null) {
            current.rotate(
                credentials.accessToken,
                credentials.refreshToken,
                credentials.brokerCapability,
                credentials.expiresAt,
            )
        } else {
            // A null result from the store is reported as ACCESS_CHANGED, and current keeps its
            // old tokens.
            store.rotateAccess(
                current,
                credentials.accessToken,
                credentials.refreshToken,
                credentials.brokerCapability,
                credentials.expiresAt,
            ) ?: throw CloudMaisonAccessException(CloudMaisonAccessFailure.ACCESS_CHANGED)
        }
    }

    private fun read(url: HttpUrl): String {
        // Each request carries its own CloudMaisonHttpAttempt tag, which the shared client's
        // interceptor lets reach the network once.
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer ${current.accessToken}")
            .header("Accept", "application/json")
            .tag(CloudMaisonHttpAttempt::class.java, CloudMaisonHttpAttempt())
            .get()
            .build()
        val next = cloudMaisonHttpClient.newCall(request)
        call = next
        try {
            // Checked after publishing the call, so a racing close() either cancels it or stops it here.
            open()
            next.execute().use { response ->
                val status = response.code
                // 401 and 403 become UNAUTHORIZED, which fetch may retry after renewal. 429 and
                // 5xx become NETWORK, and any other non-2xx status, e.g. 404, becomes
                // INVALID_RESPONSE.
                when {
                    status == 401 || status == 403 ->
                        throw CloudMaisonAccessException(CloudMaisonAccessFailure.UNAUTHORIZED, status)
                    status == 429 || status >= 500 ->
                        throw CloudMaisonAccessException(CloudMaisonAccessFailure.NETWORK, status)
                    !response.isSuccessful ->
                        throw CloudMaisonAccessException(CloudMaisonAccessFailure.INVALID_RESPONSE, status)
                }
                return try {
                    // The body is capped at MAX_BODY bytes and must be valid UTF-8. The helper
                    // reports a size breach as IllegalArgumentException and bad bytes as
                    // CharacterCodingException.
                    cloudMaisonBoundedBody(response.body, MAX_BODY)
                } catch (_: CharacterCodingException) {
                    throw CloudMaisonAccessException(CloudMaisonAccessFailure.INVALID_RESPONSE, status)
                } catch (_: IllegalArgumentException) {
                    throw CloudMaisonAccessException(CloudMaisonAccessFailure.INVALID_RESPONSE, status)
                }
            }
        } catch (failure: CloudMaisonAccessException) {
            // Rethrown unchanged, so its reason is not replaced by the generic IOException mapping
            // below.
            throw failure
        } catch (_: IOException) {
            // A cancelled call surfaces as an IOException; the closed flag tells a close() apart
            // from a real network failure.
            throw CloudMaisonAccessException(
                if (closed.get()) CloudMaisonAccessFailure.CLOSED else CloudMaisonAccessFailure.NETWORK,
            )
        } finally {
            call = null
        }
    }

    companion object {
        /**
         * The number of seconds before expiresAt at which a token is renewed early.
         */
        private const val EARLY_RENEWAL = 60L
        /** Matches the catalogue's limit on one response. */
        private const val MAX_BODY = 512 * 1024

        /** For a connection not saved yet: renewed tokens stay in this session. */
        fun transient(connection: CloudMaisonConnection) = CloudMaisonAccessSession(connection, null)
    }
}

/*
 * Fetches a cloud provider's device catalogue as HaDashboardEntity lists for one connection,
 * throttling and caching results in a shared per-source entry so that calls within a cooldown
 * reuse the last snapshot or failure. Public calls go through cachedCatalogue, which locks the
 * entry, resets it when the credential fingerprint differs, and then either serves cached data or
 * calls readCatalogue. readCatalogue's local get builds each provider URL, reuses topology
 * responses and enforces size limits. Each network read is counted, and that count sets the next
 * cooldown. At each step the client checks that it is not closed and still matches its connection,
 * and aborts otherwise.
 */
package com.fenberix.app

import android.content.Context
import java.io.Closeable
import java.io.IOException
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * The fingerprint hashes brokerCapability when it is non-empty and otherwise the access token,
 * each with its own prefix so the two credential kinds never hash the same input. read returns a
 * URL body, release runs on the first close, and stillCurrent decides whether this client may
 * still act for its connection.
 */
class CloudMaisonCatalogueClient(
    private val connection: CloudMaisonConnection,
    private val read: (HttpUrl) -> String,
    private val release: () -> Unit = {},
    private val stillCurrent: () -> Boolean = { true },
    private val cache: CloudMaisonReadCache = CloudMaisonReadCache.shared,
) : Closeable {
    // Set by close; every current() check fails from then on.
    private val closed = AtomicBoolean()

    // Cached entries are discarded whenever the credential behind the connection changes.
    private val grantFingerprint = MessageDigest.getInstance("SHA-256").digest(
        (if (connection.brokerCapability.isNotEmpty()) "grant:${connection.brokerCapability}"
        else "access:${connection.accessToken}").toByteArray(),
    ).joinToString("") { "%02x".format(it.toInt() and 0xff) }
    // Builds a session from the context and counts the client as current only while the stored
    // connection, reloaded on every check, still matches this one.
    constructor(
        context: Context,
        connection: CloudMaisonConnection,
    ) : this(
        connection = connection,
        session = CloudMaisonAccessSession(context, connection),
        current = {
            sameCloudMaisonDashboardConnection(connection, CloudMaisonConnectionStore(context).load())
        },
    )

    // Adapts a session to the primary constructor: its get becomes read and its close becomes
    // release.
    private constructor(
        connection: CloudMaisonConnection,
        session: CloudMaisonAccessSession,
        current: () -> Boolean,
    ) : this(connection, session::get, session::close, current)

    // Full catalogue, cached under a null selection.
    fun catalogue(): List<HaDashboardEntity> = cachedCatalogue(null)
    // An empty connection.selected returns an empty list without touching the cache or the
    // network.
    internal fun selectedCatalogue() = cachedCatalogue(connection.selected)

    // Clients that get the same entry object take turns on its lock, so only one of them reads at
    // a time.
    private fun cachedCatalogue(selected: Set<String>?): List<HaDashboardEntity> {
        current()
        if (selected != null && selected.isEmpty()) return emptyList()
        val entry = cache.entry(connection.sourceKey)
        synchronized(entry) {
            // Checked again because the wait for the lock may outlast a close or a credential
            // change.
            current()
            val now = cache.time()
            entry.lastUsed = now
            // The reset sets nextRead to 0 so that the next step reads at once, and cost goes back
            // to 1.
            if (entry.grantFingerprint != grantFingerprint) {
                entry.grantFingerprint = grantFingerprint
                entry.snapshot = null
                entry.topology.clear()
                entry.selection = null
                entry.failure = null
                entry.nextRead = 0L
                entry.cost = 1
            }
            // Within the cooldown no network read happens: the call is answered from the snapshot
            // or fails.
            if (now < entry.nextRead) {
                // An exact selection match, including null for the full catalogue, returns the
                // stored list itself.
                entry.snapshot?.takeIf { entry.selection == selected }?.let {
                    current()
                    return it
                }
                // A selection is filtered locally from a full snapshot or a superset snapshot; a
                // full-catalogue request cannot be served from a selection snapshot and falls
                // through to the throw.
                if (entry.snapshot != null && selected != null &&
                    (entry.selection == null || entry.selection!!.containsAll(selected))
                ) {
                    current()
                    return Collections.unmodifiableList(cloudMaisonSelectedEntities(connection, entry.snapshot!!))
                }
                // A stored failure is rethrown as is; when none was stored, a generic cooldown
                // error is thrown instead.
                throw entry.failure ?: IOException("CloudMaison read cooldown")
            }
            // Cleared before reading so that a failed read leaves no earlier snapshot to serve.
            entry.snapshot = null
            entry.failure = null
            var attempts = 0
            try {
                // attempts counts only reads that went to the network; topology cache hits do not
                // count.
                val entities = readCatalogue(selected, entry) { attempts++ }
                current()
                entry.cost = attempts.coerceAtLeast(1)
                // Copied so that later changes to the caller's set cannot alter what the cache
                // matches against.
                entry.selection = selected?.toSet()
                entry.snapshot = Collections.unmodifiableList(ArrayList(entities))
                // Example: a Home Connect read of one appliance list and two statuses gives cost
                // 3, so interval(6) = 648000 ms; a Netatmo read with 3 requests gives max(60000,
                // 54000) = 60000 ms.
                entry.nextRead = cache.time() + interval(entry.cost * 2)
                return entry.snapshot!!
            } catch (e: Exception) {
                // A client that is closed or no longer current leaves the shared entry as it is.
                if (closed.get() || !stillCurrent()) throw e
                // Only access and broker exceptions are kept for replay during the cooldown; any
                // other exception stores null.
                entry.failure = e as? CloudMaisonAccessException ?: (e as? CloudMaisonBrokerException)
                // The failure cooldown has a floor of 15 minutes for Home Connect and 1 minute
                // otherwise; for example, Netatmo failing after 2 attempts waits max(60000, 60000)
                // = 60000 ms.
                entry.nextRead = cache.time() + maxOf(
                    interval(attempts.coerceAtLeast(1) * 2),
                    if (connection.provider == CloudMaisonProvider.HOME_CONNECT) 900_000L else 60_000L,
                )
                throw e
            }
        }
    }

    // The doubled request count times a per-request step, never below one minute.
    private fun interval(cost: Int) = maxOf(
        60_000L,
        cost * if (connection.provider == CloudMaisonProvider.HOME_CONNECT) 108_000L else 9_000L,
    )

    // Called between steps so that a close or a connection change stops the work, even in the
    // middle of a read.
    private fun current() {
        if (closed.get()) throw IOException("CloudMaison connection unavailable")
        if (!stillCurrent()) throw CloudMaisonAccessException(CloudMaisonAccessFailure.ACCESS_CHANGED)
    }

    private fun readCatalogue(
        selected: Set<String>?,
        entry: CloudMaisonReadCache.Entry,
        attempted: () -> Unit,
    ): List<HaDashboardEntity> {
        current()
        if (selected != null && selected.isEmpty()) return emptyList()
        // Running byte total across every response in this read, capped at 2 MiB.
        var total = 0L
        // Builds the URL from the provider's apiBase and the path segments, adding home_id as a
        // query parameter when given.
        fun get(segments: List<String>, homeId: String? = null): String {
            current()
            val url = connection.provider.apiBase.toHttpUrl().newBuilder().apply {
                segments.forEach(::addPathSegment)
                homeId?.let { addQueryParameter("home_id", it) }
            }.build()
            // This require and the later ones surface as IOException through the catch at the end.
            require(cloudMaisonCatalogueRouteAllowed(connection.provider.key, url)) { "Invalid cloud catalogue route" }
            // Topology responses are reused for up to 15 minutes.
            val topology = segments == listOf("homeappliances") || segments == listOf("homesdata")
            // Keyed by the full URL string; each value pairs a fetch time with the payload.
            val cached = if (topology) entry.topology[url.toString()] else null
            val payload = if (cached != null && cache.time() - cached.first < CloudMaisonReadCache.TOPOLOGY_TTL) {
                cached.second
            } else {
                // Only network reads reserve against the cache and are counted; a fresh cached
                // topology skips both.
                cache.reserve(
                    entry,
                    connection.provider == CloudMaisonProvider.HOME_CONNECT,
                )
                attempted()
                read(url)
            }
            current()
            // The char count is a cheap early reject, since a UTF-8 byte length is never below the
            // UTF-16 char count; the byte check after encoding is the binding one.
            require(payload.length <= CloudMaisonCatalogue.MAX_RESPONSE_BYTES) { "Cloud catalogue response too large" }
            val bytes = payload.toByteArray(Charsets.UTF_8).size
            require(bytes <= CloudMaisonCatalogue.MAX_RESPONSE_BYTES) { "Cloud catalogue response too large" }
            total += bytes.toLong()
            require(total <= 2 * 1024 * 1024) { "Cloud catalogue snapshot too large" }
            // Stores only payloads read from the network, so a fresh cached entry keeps its first
            // timestamp and its TTL is not extended.
            if (topology && (cached == null || cache.time() - cached.first >= CloudMaisonReadCache.TOPOLOGY_TTL)) {
                entry.topology[url.toString()] = cache.time() to payload
            }
            return payload
        }
        return try {
            when (connection.provider) {
                CloudMaisonProvider.HOME_CONNECT -> {
                    // Home Connect reads one appliance list, then one status per target from
                    // homeConnectStatusTargets, which receives the selection.
                    val topology = get(listOf("homeappliances"))
                    val statusTargets = CloudMaisonCatalogue.homeConnectStatusTargets(
                        connection.id,
                        topology,
                        selected,
                    )
                    // Checked before any status request, so at most 100 more reads follow.
                    require(statusTargets.size <= MAX_STATUS_OBJECTS) { "Too many cloud appliances" }
                    val statuses = statusTargets.associateWith { haId ->
                        get(listOf("homeappliances", haId, "status"))
                    }
                    CloudMaisonCatalogue.homeConnect(connection.id, topology, statuses)
                }
                CloudMaisonProvider.LEGRAND -> {
                    // Legrand reads homes data, then one homestatus per home, passed as home_id.
                    val topology = get(listOf("homesdata"))
                    val statusTargets = CloudMaisonCatalogue.homeStatusTargets(
                        connection.id,
                        topology,
                        "legrand",
                        selected,
                    )
                    require(statusTargets.size <= MAX_STATUS_OBJECTS) { "Too many cloud homes" }
                    val statuses = statusTargets.associateWith { homeId ->
                        get(listOf("homestatus"), homeId)
                    }
                    CloudMaisonCatalogue.legrand(connection.id, topology, statuses)
                }
                // Netatmo reads each endpoint only when the provider's readScopes include its
                // scope; station and home coach reads ignore the selection and are filtered at the
                // end.
                CloudMaisonProvider.NETATMO -> buildList {
                    val scopes = connection.provider.readScopes
                    if ("read_station" in scopes) addAll(CloudMaisonCatalogue.netatmoStations(connection.id, get(listOf("getstationsdata"))))
                    if ("read_homecoach" in scopes) addAll(CloudMaisonCatalogue.netatmoHomeCoach(connection.id, get(listOf("gethomecoachsdata"))))
                    if ("read_thermostat" in scopes) {
                        val homes = get(listOf("homesdata"))
                        val targets = CloudMaisonCatalogue.homeStatusTargets(
                            connection.id,
                            homes,
                            "netatmo",
                            selected,
                        )
                        require(targets.size <= MAX_STATUS_OBJECTS) { "Too many cloud homes" }
                        addAll(
                            CloudMaisonCatalogue.netatmoEnergy(
                                connection.id,
                                homes,
                                targets.associateWith { homeId ->
                                    get(listOf("homestatus"), homeId)
                                },
                            ),
                        )
                    }
                }
            }.also {
                // also is inline, so the return on a selection exits readCatalogue with the
                // filtered list; otherwise the unfiltered list is returned.
                require(it.size <= CloudMaisonCatalogue.MAX_ENTITIES) { "Cloud catalogue entity limit" }
                current()
                if (selected != null) return cloudMaisonSelectedEntities(connection, it)
            }
        } catch (e: IllegalArgumentException) {
            // cachedCatalogue treats this as an ordinary failure: it sets a cooldown but stores no
            // failure.
            throw IOException("Invalid CloudMaison catalogue")
        }
    }

    override fun close() {
        // compareAndSet runs release only on the first close, even when calls overlap.
        if (closed.compareAndSet(false, true)) release()
    }

    companion object {
        /**
         * Upper bound on status requests per provider list in one catalogue read.
         */
        const val MAX_STATUS_OBJECTS = 100

        /**
         * A client over a transient session that never reports a connection change, so only close
         * stops it.
         */
        fun transient(connection: CloudMaisonConnection) = CloudMaisonCatalogueClient(
            connection = connection,
            session = CloudMaisonAccessSession.transient(connection),
            current = { true },
        )
    }
}

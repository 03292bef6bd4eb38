/*
 * Sends OkHttp requests aimed at the configured API base to a local server when the device is on a
 * matching Wi-Fi or Ethernet network, and otherwise lets them reach the remote base unchanged.
 * intercept filters requests by scheme, host, port and path prefix, asks useLocal whether the
 * local route works now, and rewrites the URL through the route. For GET and HEAD it falls back to
 * the remote request on a 5xx response or an I/O error. useLocal caches each probe result per
 * network id and Authorization value in synchronized fields, and invalidate cuts that cache short.
 * Results of calls that are not canceled are recorded in ServerRouteStatus.shared.
 */
package com.fenberix.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.IOException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import javax.net.ssl.SSLPeerUnverifiedException
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * network yields the active network id with its address strings, or null when local routing is
 * impossible; clock gives monotonic milliseconds; boundProbe builds a probe client tied to a given
 * network id.
 */
class LocalRouteInterceptor(
    private val baseUrl: String,
    private val route: LocalServerRoute?,
    private val token: String,
    private val probePath: String,
    private val network: () -> Pair<String, List<String>>?,
    private val probeClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(1200, TimeUnit.MILLISECONDS)
        .readTimeout(1200, TimeUnit.MILLISECONDS)
        .callTimeout(1800, TimeUnit.MILLISECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .build(),
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 },
    private val boundProbe: ((String) -> OkHttpClient)? = null,
    private val networkIdentity: () -> String? = { network()?.first }
) : Interceptor {
    // Parsed once, so a malformed baseUrl makes construction throw instead of failing per request.
    private val base = baseUrl.toHttpUrl()
    // The cache fields below are only touched inside the @Synchronized useLocal and invalidate, so
    // concurrent requests see a consistent probe state.
    private var networkId: String? = null
    private var probeAuthorization: String? = null
    private var local = false
    private var until = 0L

    init {
        // A null route turns local routing off entirely; a non-null one is validated once, before
        // any request.
        route?.validate()
    }

    /** Returns the current network id when the local route is reachable, probing it if the cached result expired. */
    @Synchronized
    private fun useLocal(authorization: String): String? {
        val route = route ?: return null
        val current = network()
        // Clearing everything here means that returning to a matching network always triggers a
        // fresh probe.
        if (current == null || !route.matches(current.second)) {
            networkId = null
            probeAuthorization = null
            local = false
            until = 0L
            return null
        }
        val now = clock()
        // A cache hit needs the same network, the same Authorization value and an unexpired
        // deadline: a probe at 1000 ms that succeeded is reused until 31000 ms.
        if (current.first == networkId && authorization == probeAuthorization && now < until) return if (local) current.first else null
        networkId = current.first
        probeAuthorization = authorization
        local = false
        until = 0L
        // With base path "/api/" and probePath "/status", the probe goes to "/api/status" before
        // the route rewrites it.
        val url = base.newBuilder()
            .encodedPath(base.encodedPath.trimEnd('/') + probePath)
            .build()
        val reachable = try {
            // If the network has vanished, boundProbe throws an IOException, which the catch below
            // turns into "unreachable".
            val client = boundProbe?.invoke(current.first) ?: probeClient
            // For "auto-ha" routes, host lookups go through homeAssistantLocalDns with the local
            // URL's host.
            val bound = if (route.networkCidr == "auto-ha") client.newBuilder()
                .dns(homeAssistantLocalDns(client.dns, route.localUrl.toHttpUrl().host))
                .build() else client
            val call = bound.newCall(Request.Builder().url(route.rewrite(base, url))
                .header("Authorization", authorization).get().build())
            call.execute().use {
                // Home Assistant rejecting the token is reported instead of treated as unreachable
                if (route.networkCidr == "auto-ha" && it.code in listOf(401, 403)) throw HomeAssistantAuthException(it.code)
                it.isSuccessful
            }
        } catch (error: IOException) {
            // TLS failures and auth rejections propagate out of intercept rather than silently
            // falling back to the remote route.
            if (error is SSLException || error is SSLPeerUnverifiedException || error is HomeAssistantAuthException) throw error
            false
        }
        local = reachable
        // Discard the result if the network changed while probing
        val stable = network()
        local = local && stable?.first == current.first && route.matches(stable.second)
        // The expiry counts from when the probe started, not from when it finished.
        until = now + if (local) 30_000L else 5_000L
        return if (local) current.first else null
    }

    @Synchronized
    private fun invalidate() {
        local = false
        // networkId and probeAuthorization stay set, so for the next 5 s cache hits answer
        // "remote" without probing.
        until = clock() + 5_000L
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Base path "/api/" gives "/api", which matches "/api" and "/api/x" but not "/apix".
        val apiPrefix = base.encodedPath.trimEnd('/')
        if (request.url.scheme != base.scheme || request.url.host != base.host ||
            request.url.port != base.port ||
            request.url.encodedPath != apiPrefix && !request.url.encodedPath.startsWith("$apiPrefix/")
        ) return chain.proceed(request)
        // This value only keys the cache and authorizes the probe; the forwarded request is not
        // modified.
        val authorization = request.header("Authorization") ?: "Bearer $token"
        val selected = useLocal(authorization) ?: return proceed(chain, request, false)
        val activeRoute = route!!
        val localRequest = request.newBuilder()
            .url(activeRoute.rewrite(base, request.url)).build()
        // Only GET and HEAD without an Upgrade header are resent remotely after a local failure.
        val retryable = request.method in listOf("GET", "HEAD") && request.header("Upgrade") == null
        val startedNetwork = networkIdentity()
        // The active network changed since the probe chose local, so the request goes remote and
        // the cached choice is dropped.
        if (startedNetwork != selected) {
            invalidate()
            return proceed(chain, request, false, startedNetwork)
        }
        try {
            val response = proceed(chain, localRequest, true, startedNetwork)
            // 4xx and non-retryable responses are returned as is; a retryable 5xx is closed and
            // retried remotely.
            if (!retryable || response.code < 500) return response
            response.close()
        } catch (error: IOException) {
            invalidate()
            // Canceled calls, TLS errors and non-retryable requests are rethrown instead of being
            // retried remotely.
            if (!retryable || chain.call().isCanceled() || error is SSLException || error is SSLPeerUnverifiedException) throw error
        }
        // Fall back to the remote route
        invalidate()
        return proceed(chain, request, false)
    }

    private fun proceed(
        chain: Interceptor.Chain,
        request: Request,
        usedLocal: Boolean,
        startedNetworkIdentity: String? = networkIdentity()
    ): Response {
        val routeUrl = if (usedLocal) route!!.localUrl else baseUrl
        return try {
            // A 101 status counts as success so WebSocket upgrades are recorded as working.
            chain.proceed(request).also {
                ServerRouteStatus.shared.record(
                    baseUrl, probePath, usedLocal,
                    it.isSuccessful || it.code == 101, startedNetworkIdentity, routeUrl
                )
            }
        } catch (error: IOException) {
            // Canceled calls are not recorded as route failures.
            if (!chain.call().isCanceled()) {
                ServerRouteStatus.shared.record(
                    baseUrl, probePath, usedLocal, false,
                    startedNetworkIdentity, routeUrl
                )
            }
            throw error
        }
    }

    companion object {
        fun create(context: Context, base: String, route: LocalServerRoute?, token: String, probe: String): LocalRouteInterceptor {
            val manager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Demo mode passes a null route, which keeps every request on the remote base.
            return LocalRouteInterceptor(base, if (DemoMode.active) null else route, token, probe, {
                val network = manager.activeNetwork
                val capabilities = network?.let(manager::getNetworkCapabilities)
                // Only Wi-Fi or Ethernet without VPN can reach the local server
                if (network == null || capabilities == null || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
                    !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                    !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                ) null else {
                    // The id is Network.toString(), which boundProbe matches against allNetworks
                    // to find the same network again.
                    val id = network.toString()
                    id to manager.getLinkProperties(network)?.linkAddresses.orEmpty()
                        .mapNotNull { it.address.hostAddress }
                }
            }, boundProbe = { networkId ->
                val network = manager.allNetworks.firstOrNull { it.toString() == networkId }
                    ?: throw IOException("Local network disconnected")
                OkHttpClient.Builder()
                    .socketFactory(network.socketFactory)
                    .dns(object : Dns {
                        // Resolves names through the chosen network, so the probe's lookups and
                        // sockets both use that interface.
                        override fun lookup(hostname: String) = network.getAllByName(hostname).toList()
                    })
                    .connectTimeout(1200, TimeUnit.MILLISECONDS)
                    .readTimeout(1200, TimeUnit.MILLISECONDS)
                    .callTimeout(1800, TimeUnit.MILLISECONDS)
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .retryOnConnectionFailure(false)
                    .build()
            }, networkIdentity = { manager.activeNetwork?.toString() })
        }
    }
}

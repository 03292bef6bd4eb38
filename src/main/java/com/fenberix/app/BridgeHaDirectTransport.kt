/*
 * Fetches a fixed set of Bridge paths over HTTP through a client built from the profile, choosing
 * between the local endpoint and the external endpoint, and posts power toggles on the same route.
 * Under AUTO, a plain transport failure on one route retries once on the other, and preferExternal
 * records which route last succeeded for the next request. Each entry point and each wait re-runs
 * active(), so close(), the caller's cancelled callback, thread interruption or a stored 401/403
 * rejection stop work at the next check. In-flight OkHttp calls are tracked in calls so close()
 * can cancel them.
 */
package com.fenberix.app

import java.io.Closeable
import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/**
 * observe receives one BridgeRouteObservation per fetch or post attempt, carrying the route, a
 * success flag and either the HTTP status or the rejection status.
 */
internal class BridgeHaDirectTransport(
    private val profile: BridgeDirectProfile,
    baseClient: OkHttpClient? = null,
    private val observe: (BridgeRouteObservation) -> Unit = {},
) : Closeable, BridgeMediaTransport {
    // Local requests derive a per-call copy with a shorter connect timeout; OkHttp's newBuilder
    // keeps this client's connection pool and dispatcher.
    private val client = bridgeDirectPinnedClient(profile, baseClient)

    // Calls currently being awaited; a copy-on-write set lets close() iterate while request
    // threads add and remove entries.
    private val calls = CopyOnWriteArraySet<Call>()

    @Volatile
    private var closed = false

    @Volatile
    private var preferExternal = false

    @Volatile
    private var localValidated = false

    @Volatile
    private var refused: Int? = null

    // A stored rejection is checked first, so after a 401/403 callers see ProviderAccessException
    // rather than BridgeCancelled even though close() has also run.
    private fun active(cancelled: () -> Boolean) {
        refused?.let { throw ProviderAccessException(it) }
        if (closed || cancelled() || Thread.currentThread().isInterrupted) throw BridgeCancelled()
    }

    override fun get(path: String, limit: Int, cancelled: () -> Boolean): BridgeReply {
        return get(path, limit, cancelled, BridgeRoutePolicy.AUTO)
    }

    fun get(
        path: String,
        limit: Int,
        cancelled: () -> Boolean,
        policy: BridgeRoutePolicy,
    ): BridgeReply {
        // Allowed: the connectivity probe, both state paths, the camera list and per-camera HLS
        // playlists or numbered segments; /v1/cameras/front_door/hls/segment-42.ts matches, a
        // camera id over 64 characters does not.
        require(
            path == "/v1/connectivity" ||
                path == "/v1/ha/states" || path == "/v2/ha/states" ||
                Regex("""/v1/cameras(?:/[A-Za-z0-9_-]{1,64}/hls/(?:index\.m3u8|segment-[0-9]{1,20}\.ts))?""").matches(path)
        )
        // The limit is 0 to 8 MiB, that is 8,388,608 bytes.
        require(limit in 0..8 * 1024 * 1024)
        return getAuthenticated(path, limit, cancelled, policy, null)
    }

    internal fun getAuthenticated(
        path: String,
        limit: Int,
        cancelled: () -> Boolean,
        policy: BridgeRoutePolicy,
        token: String?,
    ): BridgeReply {
        // The path and limit checks repeat here because this internal entry point is also callable
        // directly with a token.
        require(
            path == "/v1/connectivity" ||
                path == "/v1/ha/states" || path == "/v2/ha/states" ||
                Regex("""/v1/cameras(?:/[A-Za-z0-9_-]{1,64}/hls/(?:index\.m3u8|segment-[0-9]{1,20}\.ts))?""").matches(path)
        )
        require(limit in 0..8 * 1024 * 1024)
        active(cancelled)
        // Any policy other than these three raises BridgeDirectUnavailable.
        if (
            policy !in setOf(
                BridgeRoutePolicy.AUTO,
                BridgeRoutePolicy.LOCAL_ONLY,
                BridgeRoutePolicy.EXTERNAL_ONLY,
            )
        ) {
            throw BridgeDirectUnavailable()
        }
        // EXTERNAL_ONLY bypasses the try block, so its failures never fall back to local.
        if (policy == BridgeRoutePolicy.EXTERNAL_ONLY) {
            return fetch(cancelled, path, token, limit, BridgeRoute.EXTERNAL, profile.externalEndpoint)
        }
        // LOCAL_ONLY always starts local; AUTO starts on whichever route last succeeded.
        val route = if (policy == BridgeRoutePolicy.AUTO && preferExternal) {
            BridgeRoute.EXTERNAL
        } else {
            BridgeRoute.LOCAL
        }
        return try {
            val endpoint = if (route == BridgeRoute.EXTERNAL) {
                profile.externalEndpoint
            } else {
                profile.endpoint
            }
            fetch(cancelled, path, token, limit, route, endpoint)
        } catch (error: IOException) {
            // State is re-checked first so a close or cancellation during the failed attempt stops
            // here instead of triggering a retry.
            active(cancelled)
            // Only plain transport failures under AUTO fall back to the other route.
            if (
                policy != BridgeRoutePolicy.AUTO ||
                profile.externalOrigin.isEmpty() ||
                error is ProviderAccessException ||
                error is BridgeCancelled ||
                error is SSLException ||
                error is BridgeHttpException ||
                error.cause is RuntimeException ||
                error.cause is JSONException
            ) {
                throw error
            }
            // Example: AUTO with preferExternal false times out on the local endpoint; the retry
            // goes external, and its success sets preferExternal to true for the next AUTO
            // request.
            val (fallback, endpoint) =
                if (route == BridgeRoute.EXTERNAL) {
                    BridgeRoute.LOCAL to profile.endpoint
                } else {
                    BridgeRoute.EXTERNAL to profile.externalEndpoint
                }
            // A failure of the fallback propagates; there is no third attempt.
            fetch(cancelled, path, token, limit, fallback, endpoint)
        }
    }

    private fun fetch(
        cancelled: () -> Boolean,
        path: String,
        token: String?,
        limit: Int,
        route: BridgeRoute,
        endpoint: String,
    ): BridgeReply {
        active(cancelled)
        try {
            // An empty endpoint throws inside the try, so it is still reported to observe as a
            // failed attempt on this route.
            if (endpoint.isEmpty()) throw BridgeDirectUnavailable()
            val request =
                Request.Builder().url(endpoint + path)
                    .apply {
                        // get() passes a null token, so it sends no Authorization header.
                        if (token != null) header("Authorization", "Bearer $token")
                    }
                    .build()
            // Keep an unvalidated local probe bounded.
            // The 31s outer read remains above this 2.5s budget.
            val localProbeQuiet = route == BridgeRoute.LOCAL && !localValidated
            val call =
                (if (route == BridgeRoute.LOCAL) {
                    // Every local attempt gets a 650 ms connect timeout on a derived client;
                    // external attempts keep the base client's settings.
                    client.newBuilder().connectTimeout(650, TimeUnit.MILLISECONDS).build()
                } else {
                    client
                }).newCall(request).apply {
                    // OkHttp's call timeout spans the whole call from connect to body read, so an
                    // unvalidated local probe ends within 2.5 s.
                    if (localProbeQuiet) timeout().timeout(2500, TimeUnit.MILLISECONDS)
                }
            val result = CompletableFuture<BridgeReply>()
            // Registered before enqueue so close() can cancel it; active() then runs again to
            // catch a close that landed just before registration.
            calls += call
            try {
                active(cancelled)
                call.enqueue(object : Callback {
                    override fun onFailure(call: Call, error: IOException) {
                        result.completeExceptionally(error)
                    }

                    // Runs on an OkHttp dispatcher thread; any Exception, including a failed
                    // require, completes result exceptionally instead of leaving the waiter
                    // unanswered.
                    override fun onResponse(call: Call, response: Response) {
                        try {
                            response.use { item ->
                            if (
                                item.code == 401 ||
                                item.code == 403
                            ) {
                                // The outer catch turns this into a lasting refusal for the whole
                                // transport.
                                throw ProviderAccessException(item.code)
                            }
                            // 206 Partial Content is accepted only for HLS segment paths; any
                            // other non-200 status becomes BridgeHttpException, which is never
                            // retried on the other route.
                            if (
                                item.code != 200 &&
                                !(item.code == 206 && Regex(""".*/segment-[0-9]{1,20}\.ts""").matches(path))
                            ) {
                                throw BridgeHttpException(item.code)
                            }
                            val body = item.body ?: throw IOException("Missing Bridge response")
                            // contentLength() is -1 when unknown, so this only rejects a declared
                            // length above limit; the stream read also receives limit.
                            require(body.contentLength() <= limit)
                            result.complete(
                                BridgeReply(
                                    item.code,
                                    body.contentType()?.toString() ?: "application/octet-stream",
                                    body.byteStream().use { bridgeRead(it, limit) },
                                    item.header("Content-Range"),
                                ),
                            )
                        }
                        } catch (error: Exception) {
                            result.completeExceptionally(error)
                        }
                    }
                })
                // This transport owns the bounded OkHttp read and its route failover.
                return bridgeAwait(result, 31_000, cancelled) {
                    active(cancelled)
                }.also {
                    // Route state changes only after a final active() check, so a reply arriving
                    // after close or cancellation leaves preferExternal and localValidated
                    // untouched.
                    active(cancelled)
                    preferExternal = route == BridgeRoute.EXTERNAL
                    if (route == BridgeRoute.LOCAL) localValidated = true
                    observe(BridgeRouteObservation(route, true, it.status))
                }
            } finally {
                // Cancelling a finished call has no effect; after a timed-out or cancelled wait it
                // stops the request still running on the dispatcher.
                call.cancel()
                calls -= call
            }
        } catch (error: Exception) {
            // Any ProviderAccessException, from the response or from active(), stores its status
            // (401 when it has none) and closes the transport before rethrowing.
            val rejection = error as? ProviderAccessException
            if (rejection != null) {
                refused = rejection.status ?: 401
                close()
            }
            // Every failure, cancellation included, is reported as an unsuccessful observation for
            // this route.
            observe(BridgeRouteObservation(route, false, rejection?.status))
            throw error
        }
    }

    // Posts a power toggle for a single light or switch entity; replies are capped at 1 KiB.
    internal fun postPowerAuthenticated(
        entityId: String,
        enabled: Boolean,
        cancelled: () -> Boolean,
        token: String,
    ): BridgeReply {
        // Only light.* or switch.* ids with a lowercase name are accepted, and the names all and
        // none are refused; light.kitchen_1 passes, light.all and Light.x do not.
        require(Regex("""(light|switch)\.[a-z0-9_]{1,200}""").matches(entityId) &&
            entityId.substringAfter('.') !in setOf("all", "none"))
        active(cancelled)
        // Uses the route last chosen by fetch, with no fallback, and success here does not change
        // preferExternal.
        val route = if (preferExternal) BridgeRoute.EXTERNAL else BridgeRoute.LOCAL
        val endpoint = if (preferExternal) profile.externalEndpoint else profile.endpoint
        if (endpoint.isEmpty()) throw BridgeDirectUnavailable()
        val body = JSONObject()
            .put("entityId", entityId)
            .put("enabled", enabled)
            .toString()
        val request = Request.Builder().url("$endpoint/v1/ha/power")
            .header("Authorization", "Bearer $token")
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        // Uses the base client, so neither the 650 ms local connect timeout nor the 2.5 s probe
        // cap applies.
        val call = client.newCall(request)
        val result = CompletableFuture<BridgeReply>()
        calls += call
        try {
            active(cancelled)
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, error: IOException) {
                    result.completeExceptionally(error)
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        response.use { item ->
                            if (item.code in setOf(401, 403)) throw ProviderAccessException(item.code)
                            if (item.code != 200) throw BridgeHttpException(item.code)
                            val responseBody = item.body ?: throw IOException("Missing Bridge response")
                            require(responseBody.contentLength() <= 1024L)
                            result.complete(BridgeReply(
                                item.code,
                                responseBody.contentType()?.toString().orEmpty(),
                                responseBody.byteStream().use { bridgeRead(it, 1024) },
                            ))
                        }
                    } catch (error: Exception) {
                        result.completeExceptionally(error)
                    }
                }
            })
            return bridgeAwait(result, 31_000, cancelled) {
                active(cancelled)
            }.also {
                active(cancelled)
                observe(BridgeRouteObservation(route, true, it.status))
            }
        } catch (error: Exception) {
            val rejection = error as? ProviderAccessException
            observe(BridgeRouteObservation(route, false, rejection?.status))
            throw error
        } finally {
            call.cancel()
            calls -= call
        }
    }

    override fun close() {
        // Every later active() check now throws BridgeCancelled.
        closed = true
        calls.forEach(Call::cancel)
        // Evict the private pool on OkHttp's own executor rather than on the calling thread.
        client.dispatcher.executorService.execute { client.connectionPool.evictAll() }
    }
}

/*
 * Finds Frigate servers on a LAN by probing hosts with a stripped-down OkHttp client. search fans
 * out per-host probes to a 24-thread pool under a 20-second deadline, while a separate thread
 * waits on them and then cancels everything. Each probe fetches the root page, checks for a
 * Frigate title and asset links, then reads /api/version to tell an open server from one needing
 * login. cancel shuts the pool down for good, so an instance runs a single search.
 */
package com.fenberix.app

import java.net.Proxy
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Authenticator
import okhttp3.ConnectionPool
import okhttp3.CookieJar
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Request

/** Bounded OkHttp probes for Frigate LAN discovery. */
class FrigateDiscoveryClient(client: OkHttpClient) {
    /**
     * Clears inherited interceptors, cache, proxy, cookies and authenticator, and uses its own
     * pool and dispatcher, so probes go direct and cancelAll touches only these calls.
     */
    private val http = client.newBuilder()
        .followRedirects(false).followSslRedirects(false).apply {
            interceptors().clear(); networkInterceptors().clear()
        }
        .cache(null).proxy(Proxy.NO_PROXY).cookieJar(CookieJar.NO_COOKIES)
        .authenticator(Authenticator.NONE).connectionPool(ConnectionPool()).dispatcher(Dispatcher())
        .retryOnConnectionFailure(false)
        .connectTimeout(350, TimeUnit.MILLISECONDS)
        .readTimeout(800, TimeUnit.MILLISECONDS)
        .callTimeout(1500, TimeUnit.MILLISECONDS)
        .build()
    private val workers = Executors.newFixedThreadPool(24)
    private val stopped = AtomicBoolean()

    fun cancel() {
        stopped.set(true)
        http.dispatcher.cancelAll()
        http.connectionPool.evictAll()
        workers.shutdownNow()
    }

    /**
     * Returns null when stopped, on any exception, without a body, or when the declared or
     * buffered size exceeds limit; the returns inside use leave get itself.
     */
    private fun get(url: String, limit: Long): Pair<Int, String>? {
        if (stopped.get()) return null
        return runCatching {
            http.newCall(Request.Builder().url(url).header("Accept", "text/html,application/json,text/plain").build())
                .execute().use { response ->
                    val body = response.body ?: return null
                    if (body.contentLength() > limit) return null
                    val source = body.source()
                    if (source.request(limit + 1)) return null
                    response.code to source.readUtf8()
                }
        }.getOrNull()
    }

    fun probe(base: String): DiscoveredFrigate? {
        val trimmed = base.trimEnd('/')
        val (code, html) = get("$trimmed/", 64 * 1024) ?: return null
        // The root page must return 200, carry a Frigate title and mention /assets/.
        if (code != 200 || !html.contains(Regex("<title>\\s*Frigate\\s*</title>", RegexOption.IGNORE_CASE)) || !html.contains("/assets/")) return null
        val (versionCode, version) = get("$trimmed/api/version", 256) ?: return null
        // A 401 means a Frigate that needs login. A 200 must look like a version such as 0.14.1 or
        // 0.15.0-beta1; anything else rejects the host.
        if (versionCode == 401) return DiscoveredFrigate(trimmed, true)
        val trimmedVersion = version.trim()
        return if (versionCode == 200 && trimmedVersion.matches(Regex("[0-9]+\\.[0-9]+(\\.[0-9]+)?(-[0-9A-Za-z.]+)?"))) DiscoveredFrigate(trimmed, false) else null
    }

    fun search(hosts: List<String>, found: (DiscoveredFrigate) -> Unit, finish: () -> Unit) {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20)
        // At most 254 hosts are probed. Each tries http on 8971, https on 8971, then http on 5000,
        // and the first hit is passed to found on a worker thread, so found may run concurrently.
        val futures =
            hosts.take(254).map { host ->
                workers.submit {
                    if (stopped.get() || System.nanoTime() >= deadline) return@submit
                    (probe("http://$host:8971") ?: probe("https://$host:8971") ?: probe("http://$host:5000"))
                        ?.let { if (!stopped.get()) found(it) }
                }
            }
        // The waiter bounds each future.get by the time left, ignores probe errors, and stops at
        // the deadline or on cancel.
        Thread(
            {
                try {
                    for (future in futures) {
                        val remaining = deadline - System.nanoTime()
                        if (stopped.get() || remaining <= 0) break
                        runCatching { future.get(remaining, TimeUnit.NANOSECONDS) }
                    }
                } finally {
                    // finish runs only if nothing called cancel beforehand. cancel then shuts the
                    // pool down, which also interrupts probes still running.
                    val completed = !stopped.get()
                    cancel()
                    if (completed) finish()
                }
            },
            "frigate-discovery",
        ).start()
    }
}

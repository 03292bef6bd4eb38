/*
 * Probes hosts over HTTP and reports the services that identifyLanPage recognises. search builds
 * host-and-port candidates and passes each to offer. offer drops duplicates and runs probe on a
 * 32-thread pool. probe follows same-origin redirects, reads a bounded body and classifies it,
 * with an extra version check for Frigate. A coordinator thread waits for pending probes or the
 * deadline, then closes everything and calls finish unless close came first. search must set
 * receive and deadline before offer does anything.
 */
package com.fenberix.app

import java.io.Closeable
import java.net.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Authenticator
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

internal class LanHttpDiscovery(
  client: OkHttpClient,
  private val acceptsHost: (String) -> Boolean = ::privateLanHost,
) : Closeable {
  private val closed = AtomicBoolean(false)
  /**
   * A separate client keeps the caller's socket factory and DNS but uses no proxy, cookies, auth,
   * retries or automatic redirects. The timeouts cap one call at 1.5 s.
   */
  private val http =
    OkHttpClient.Builder()
      .socketFactory(client.socketFactory)
      .dns(client.dns)
      .proxy(Proxy.NO_PROXY)
      .cookieJar(CookieJar.NO_COOKIES)
      .authenticator(Authenticator.NONE)
      .proxyAuthenticator(Authenticator.NONE)
      .retryOnConnectionFailure(false)
      .followRedirects(false)
      .followSslRedirects(false)
      .connectTimeout(350L, TimeUnit.MILLISECONDS)
      .readTimeout(750L, TimeUnit.MILLISECONDS)
      .callTimeout(1500L, TimeUnit.MILLISECONDS)
      .build()
  private val workers = Executors.newFixedThreadPool(32)
  /**
   * queued holds normalised URL strings so each candidate is probed once. emitted is keyed by
   * provider and endpoint so receive fires once per service.
   */
  private val queued = ConcurrentHashMap.newKeySet<String>()
  private val emitted = ConcurrentHashMap.newKeySet<String>()
  /**
   * Counts tasks that were submitted but have not finished; the coordinator waits on this.
   */
  private val pending = AtomicInteger()
  private var receive: ((DiscoveredLanService) -> Unit)? = null
  private var deadline = 0L
  private var coordinator: Thread? = null

  private fun allowed(url: HttpUrl): Boolean =
    acceptsHost(url.host) && url.username.isEmpty() && url.password.isEmpty() && url.query == null && url.fragment == null

  /**
   * Returns the status and body, or null when closed, bodiless, over 256 KiB, or on any exception.
   * An unknown length (-1) passes the first check. request(262145) returning true means the body
   * exceeds the limit.
   */
  private fun read(url: HttpUrl): Pair<Int, String>? {
    if (closed.get()) return null
    return runCatching {
      http.newCall(Request.Builder().url(url).header("Accept", "text/html,application/json,text/plain").build()).execute().use { response ->
        val body = response.body ?: return null
        if (body.contentLength() > 262_144L) return null
        val source = body.source()
        if (source.request(262_144L + 1L)) return null
        response.code to source.readUtf8()
      }
    }.getOrNull()
  }

  fun probe(endpoint: String): DiscoveredLanService? {
    val start = endpoint.toHttpUrlOrNull()?.takeIf(::allowed) ?: return null
    var url = start
    var result: Pair<Int, String>? = null
    // Makes at most three requests. If the third still redirects, result stays null and the page
    // is rejected.
    for (attempt in 0 until 3) {
      if (closed.get()) return null
      var location: String? = null
      result = runCatching {
        http.newCall(Request.Builder().url(url).header("Accept", "text/html").build()).execute().use { response ->
          if (response.code in listOf(301, 302, 303, 307, 308)) {
            location = response.header("Location")
            null
          } else {
            val body = response.body ?: return null
            if (body.contentLength() > 262_144L) return null
            val source = body.source()
            if (source.request(262_144L + 1L)) return null
            response.code to source.readUtf8()
          }
        }
      }.getOrNull()
      // Stops on a non-redirect response or a redirect with no Location header.
      val next = location ?: break
      url = url.resolve(next) ?: return null
      // Each redirect target must pass allowed and keep the starting scheme, host and port.
      if (!allowed(url) || url.scheme != start.scheme || url.host != start.host || url.port != start.port) return null
    }
    val page = result
    if (page == null || page.first != 200) return null
    identifyLanPage(page.second)?.let { provider ->
      if (provider == LanProvider.Frigate) {
        val api = start.newBuilder().encodedPath(start.encodedPath.trimEnd('/') + "/api/version").build()
        val version = read(api) ?: return null
        // A 401 is accepted without a body check. A 200 body must look like a version, such as
        // "0.14.1-abc".
        if (version.first != 200 && version.first != 401) return null
        if (version.first == 200 && !FRIGATE_VERSION.matches(version.second.trim())) return null
      }
      // Reports the starting URL, not the redirect target, without its trailing slash.
      val service = DiscoveredLanService(provider, start.toString().trimEnd('/'))
      return service.takeIf { closed.get().not() }
    }
    return null
  }

  fun offer(endpoint: String) {
    // Offers are ignored before search, after the deadline, or once MAX_CANDIDATES keys are
    // queued.
    if (closed.get() || receive == null || System.nanoTime() >= deadline || queued.size >= MAX_CANDIDATES) return
    val url = endpoint.toHttpUrlOrNull()?.takeIf(::allowed) ?: return
    val key = url.toString()
    if (!queued.add(key)) return
    pending.incrementAndGet()
    try {
      workers.submit {
        try {
          if (closed.get() || System.nanoTime() >= deadline) return@submit
          val found = probe(key)
          if (found != null && !closed.get() && emitted.add("${found.provider.key}:${found.endpoint}")) receive?.invoke(found)
        } finally {
          pending.decrementAndGet()
        }
      }
    } catch (_: RejectedExecutionException) {
      pending.decrementAndGet()
    }
  }

  fun search(
    hosts: List<String>,
    found: (DiscoveredLanService) -> Unit,
    finish: () -> Unit,
  ) {
    // Each instance runs one search; a second call throws IllegalStateException.
    check(receive == null)
    receive = found
    val start = System.nanoTime()
    deadline = start + DISCOVERY_TIMEOUT_NS
    // Up to 254 hosts times 9 ports gives 2286 candidates, within MAX_CANDIDATES.
    val targets = hosts.distinct().filter(acceptsHost).take(254)
    listOf(
      "http" to 80,
      "http" to 8080,
      "http" to 8123,
      "http" to 11080,
      "http" to 5000,
      "http" to 8971,
      "https" to 443,
      "https" to 10_443,
      "https" to 8971,
    ).forEach { (scheme, port) -> targets.forEach { offer("$scheme://$it:$port/") } }

    coordinator =
      Thread({
        try {
          // Wait while probes are pending, but at least the settle time, until the deadline.
          while (!closed.get() && System.nanoTime() < deadline &&
            (pending.get() > 0 || System.nanoTime() < start + EARLY_SETTLE_NS)
          ) {
            Thread.sleep(75L)
          }
        } catch (_: InterruptedException) {
          Thread.currentThread().interrupt()
        } finally {
          // Captured before close sets the flag, so finish runs only when the search ends on its
          // own.
          val cancelled = closed.get()
          close()
          if (!cancelled) finish()
        }
      }, "lan-http-discovery").also(Thread::start)
  }

  override fun close() {
    if (closed.getAndSet(true)) return
    http.dispatcher.cancelAll()
    workers.shutdownNow()
    coordinator?.interrupt()
    // Evicts pooled connections off the calling thread.
    Thread({ http.connectionPool.evictAll() }, "lan-http-discovery-close").start()
  }

  private companion object {
    const val MAX_CANDIDATES = 3_000
    val FRIGATE_VERSION = Regex("[0-9]+\\.[0-9]+(\\.[0-9]+)?(-[0-9A-Za-z.]+)?")
    /**
     * Overall limit is 35 s. The coordinator waits at least 7 s even when nothing is pending.
     */
    const val DISCOVERY_TIMEOUT_NS = 35L * 1_000_000_000L
    const val EARLY_SETTLE_NS = 7L * 1_000_000_000L
  }
}

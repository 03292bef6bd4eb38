/*
 * Discovers DNS-SD services of five fixed types on one network, resolves each newly seen service
 * in turn, and reports usable IPv4 endpoints through the constructor callbacks. All mutable state
 * is touched only on the main looper. start posts the discovery setup, and every listener callback
 * re-posts onto main before reading or changing the queue. A six-second timer, or finding the
 * network no longer current at start, closes the object and calls finish at most once. close stops
 * every registered listener and drops all pending work.
 */
package com.fenberix.app

import android.content.Context
import android.net.Network
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.io.Closeable
import java.net.Inet4Address
import java.util.ArrayDeque
import java.util.Locale
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

internal class LanNsdDiscovery(
  context: Context,
  private val network: Network,
  private val acceptsHost: (String) -> Boolean,
  private val networkStillCurrent: () -> Boolean,
  private val endpoint: (String) -> Unit,
  private val found: (DiscoveredLanService) -> Unit,
  private val finish: () -> Unit,
) : Closeable {
  private val manager = context.getSystemService(NsdManager::class.java)
  private val main = Handler(Looper.getMainLooper())
  /**
   * Set once by close; every later step checks it and stops.
   */
  private val closed = AtomicBoolean(false)
  private val listeners = mutableListOf<NsdManager.DiscoveryListener>()
  /**
   * Deduplicates services by "type:name" keys. Once 96 keys are stored, further finds are ignored.
   */
  private val seen = linkedSetOf<String>()
  private val queue = ArrayDeque<NsdServiceInfo>()
  /**
   * Keeps at most one resolveService call outstanding; queued services wait until it clears.
   */
  private var resolving = false
  /**
   * Runs API 33+ discovery callbacks by posting them to the main handler.
   */
  private val executor = Executor { runnable -> main.post(runnable) }

  /**
   * Work continues only while not closed and while the caller still considers the network current.
   */
  private fun active(): Boolean = !closed.get() && networkStillCurrent()

  fun start() {
    main.post {
      if (!active()) {
        // If the caller already closed this object, finish is skipped.
        if (!closed.get()) {
          close()
          finish()
        }
        return@post
      }
      val types = listOf(
        "_home-assistant._tcp.",
        "_http._tcp.",
        "_https._tcp.",
        "_rtsp._tcp.",
        "_fenberix-bridge._tcp.",
      )
      types.forEach { type ->
        val listener =
          object : NsdManager.DiscoveryListener {
            override fun onServiceFound(info: NsdServiceInfo) {
              main.post {
                // For example, a service named "Kitchen" of type "_http._tcp." gets the key
                // "_http._tcp.:Kitchen".
                if (!active() || seen.size >= 96) return@post
                val key = "${info.serviceType}:${info.serviceName}"
                if (seen.add(key)) {
                  queue.add(info)
                  resolveNext()
                }
              }
            }

            override fun onDiscoveryStarted(serviceType: String) = Unit

            override fun onDiscoveryStopped(serviceType: String) = Unit

            override fun onServiceLost(info: NsdServiceInfo) = Unit

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) = Unit

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
          }
        listeners.add(listener)
        runCatching {
          // On API 33+ discovery is bound to the given network; older releases use the unbound
          // overload.
          if (Build.VERSION.SDK_INT >= 33) {
            manager.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, network, executor, listener)
          } else {
            manager.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener)
          }
        }
      }
      // Ends discovery after 6000 ms, even if resolutions are still queued.
      main.postDelayed({
        if (!closed.get()) {
          close()
          finish()
        }
      }, 6_000)
    }
  }

  private fun resolveNext() {
    if (!active() || resolving) return
    val info = queue.pollFirst() ?: return
    resolving = true
    val listener =
      object : NsdManager.ResolveListener {
        override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
          main.post {
            resolving = false
            resolveNext()
          }
        }

        override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
          main.post {
            resolving = false
            // A result is used only if it reports no network or reports this network; before API
            // 33 the network is not checked.
            if (active() && (Build.VERSION.SDK_INT < 33 || serviceInfo.network == null || serviceInfo.network == network)) {
              val hosts = if (Build.VERSION.SDK_INT >= 34) {
                serviceInfo.hostAddresses
              } else {
                listOfNotNull(@Suppress("DEPRECATION") serviceInfo.host)
              }
              // Takes the first IPv4 literal that acceptsHost approves; IPv6 addresses are
              // skipped.
              val host =
                hosts.filterIsInstance<Inet4Address>()
                  .mapNotNull { it.hostAddress }
                  .firstOrNull { acceptsHost(it) }
              val attributes =
                lanAnnouncementAttributes(serviceInfo.attributes)
              // For example, "_HTTP._tcp.local." becomes "_HTTP._tcp.local", then
              // "_http._tcp.local", then "_http._tcp".
              val type =
                serviceInfo.serviceType
                  .trimEnd('.')
                  .lowercase(Locale.ROOT)
                  .removeSuffix(".local")
              val serviceUrl =
                host?.let {
                  lanAnnouncementEndpoint(
                    type,
                    it,
                    serviceInfo.port,
                    attributes,
                  )
                }
              if (serviceUrl != null) {
                // Home Assistant and bridge URLs lose trailing slashes, RTSP URLs are kept as
                // given, and the other types go to endpoint.
                when (type) {
                  "_home-assistant._tcp" ->
                    found(DiscoveredLanService(LanProvider.HomeAssistant, serviceUrl.trimEnd('/')))
                  "_fenberix-bridge._tcp" ->
                    found(DiscoveredLanService(LanProvider.Bridge, serviceUrl.trimEnd('/')))
                  "_rtsp._tcp" ->
                    found(DiscoveredLanService(LanProvider.Ip, serviceUrl))
                  else -> endpoint(serviceUrl)
                }
              }
            }
            // The queue advances whether or not this result was reported.
            resolveNext()
          }
        }
      }
    runCatching {
      manager.resolveService(info, listener)
    }.onFailure {
      resolving = false
      main.post { resolveNext() }
    }
  }

  override fun close() {
    if (closed.getAndSet(true)) return
    main.post {
      listeners.forEach { listener -> runCatching { manager.stopServiceDiscovery(listener) } }
      listeners.clear()
      queue.clear()
      // Drops pending posts, including the timeout, so finish cannot fire after close.
      main.removeCallbacksAndMessages(null)
    }
  }
}

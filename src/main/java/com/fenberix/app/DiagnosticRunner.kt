/*
 * Runs reachability probes against each configured Frigate server, Scrypted, Shinobi and Home
 * Assistant server, ONVIF camera and IP camera, in parallel on four worker threads, within one
 * 30-second budget. run() loads the configuration, records display labels, builds a Probe for each
 * entry (or only the one picked by the only filter) and submits them all to a completion service.
 * Results are delivered through onResult in the order they finish, and probes still unfinished at
 * the deadline are cancelled and reported as Timeout. Each probe registers a cancel action through
 * track, so close() on another thread can abort network work that is in progress.
 */
package com.fenberix.app

import android.content.Context
import java.io.Closeable
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class DiagnosticRunner(
  private val context: Context,
  private val connectionDetails: Boolean = false,
  private val configuration: () -> TvConfiguration = { TvConfiguration.fromPhone(context) }) : Closeable {
  // The worker threads and the polling loop both read this flag, so Volatile makes a close() from
  // another thread visible to them.
  @Volatile private var closed = false
  private val workers = Executors.newFixedThreadPool(4)
  // Holds the cancel actions registered by probes; copy-on-write lets close() iterate the list
  // while workers are still adding to it.
  private val resources = CopyOnWriteArrayList<() -> Unit>()

  // number is the 1-based position in its provider's list, and single-instance providers always
  // use 1.
  private data class Probe(val provider: DiagnosticProvider, val number: Int, val run: () -> DiagnosticCheck)

  // The action is registered before the flag is checked, so if close() races with registration,
  // either close() runs the action or this check does.
  private fun track(cancel: () -> Unit) {
    resources += cancel
    if (closed) {
      cancel()
      throw InterruptedException()
    }
  }

  fun run(
    onResult: (DiagnosticCheck) -> Unit = {},
    only: Pair<DiagnosticProvider, Int>? = null
  ): List<DiagnosticCheck> {
    // A runner cannot be reused after close(); calling run then throws IllegalStateException.
    check(!closed)
    val tv = try {
      configuration()
    } catch (e: Exception) {
      // If loading the configuration fails, the result is a single Application Error check,
      // onResult is not called, and labels keeps its previous value.
      return listOf(DiagnosticCheck(DiagnosticProvider.Application, 1, DiagnosticState.Error))
    }
    // Keys use the same 1-based numbering as the probes; for example, the second ONVIF camera is
    // keyed (Onvif, 2).
    labels = buildMap {
      tv.frigate.forEachIndexed { index, server -> this[DiagnosticProvider.Frigate to index + 1] = server.name }
      tv.onvif.forEachIndexed { index, camera -> this[DiagnosticProvider.Onvif to index + 1] = camera.name }
      tv.ip.forEachIndexed { index, camera -> this[DiagnosticProvider.Ip to index + 1] = camera.name }
    }
    val probes = mutableListOf<Probe>()
    tv.frigate.forEachIndexed { index, server -> probes.addIfSelected(only, DiagnosticProvider.Frigate, index + 1) {
      // /api/config is requested only when its camera list will be counted; otherwise /api/version
      // is used.
      val path = if (connectionDetails) "/api/config" else "/api/version"
      // Because redirects are not followed, a redirect response reaches frigateAuthenticationState
      // with its own status code.
      val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .addInterceptor(FrigateSessionInterceptor.create(context, server))
        .addInterceptor(LocalRouteInterceptor.create(context, server.baseUrl, server.localRoute, server.token, path))
        .build()
      // Cancelling the dispatcher lets close() abort the blocking execute call below.
      track { client.dispatcher.cancelAll(); client.connectionPool.evictAll() }
      try {
        val request = Request.Builder()
          .url((server.baseUrl.trimEnd('/') + path).toHttpUrl())
          .header("Authorization", "Bearer ${server.token}")
          .build()
        client.newCall(request).execute().use { response ->
          val state = frigateAuthenticationState(response.code, server.token)
          val cameras = if (connectionDetails && state == DiagnosticState.Ok) {
            // Read at most 2 MiB of the configuration response
            val source = requireNotNull(response.body).source()
            // Asks for one byte more than the limit, so any body larger than 2,097,152 bytes fails
            // the require. A 3 MiB body stops at 2,097,153 buffered bytes and throws, while a 500
            // KiB body buffers completely and passes.
            source.request(2_097_153)
            require(source.buffer.size <= 2_097_152)
            // The camera count is the number of keys in the "cameras" object; if that key is
            // missing, a JSONException is thrown and the probe reports a failure.
            JSONObject(source.readUtf8()).getJSONObject("cameras").length()
          } else null
          DiagnosticCheck(
            DiagnosticProvider.Frigate, index + 1, state,
            route(server.baseUrl, path, server.localRoute != null),
            cameras
          )
        }
      } finally {
        // Evicts pooled connections so sockets do not outlive this per-probe client.
        client.connectionPool.evictAll()
      }
    } }
    tv.scrypted?.let { probes.addIfSelected(only, DiagnosticProvider.Scrypted) {
      val client = ScryptedClient(it)
      track { client.close() }
      client.use {
      // cameras() is always called because the request itself is the connectivity test; takeIf
      // only decides whether the count is kept or null.
      val count = it.cameras().size.takeIf { connectionDetails }
      DiagnosticCheck(DiagnosticProvider.Scrypted, 1, DiagnosticState.Ok, cameraCount = count)
      }
    } }
    tv.shinobi?.let { shinobi -> probes.addIfSelected(only, DiagnosticProvider.Shinobi) {
      val client = ShinobiClient(shinobi.endpoint, shinobi.certificatePin)
      track { client.close() }
      client.use {
      val count = it.cameras(shinobi).size.takeIf { connectionDetails }
      DiagnosticCheck(DiagnosticProvider.Shinobi, 1, DiagnosticState.Ok, cameraCount = count)
      }
    } }
    tv.ha?.let { ha -> probes.addIfSelected(only, DiagnosticProvider.HomeAssistant) {
      val client = HomeAssistantClient(ha.baseUrl, ha.token, context, ha.localRoute)
      track { client.close() }
      client.use {
      val count = it.cameras().size.takeIf { connectionDetails }
      DiagnosticCheck(DiagnosticProvider.HomeAssistant, 1, DiagnosticState.Ok, route(ha.baseUrl, "/api/", ha.localRoute != null), count)
      }
    } }
    tv.onvif.forEachIndexed { index, camera -> probes.addIfSelected(only, DiagnosticProvider.Onvif, index + 1) {
      val client = OnvifReadOnlyClient()
      track { client.cancel() }
      client.connect(camera.endpoint, camera.credentials)
      // Reaching this line means connect returned without throwing, which is what counts as Ok.
      DiagnosticCheck(DiagnosticProvider.Onvif, index + 1, DiagnosticState.Ok)
    } }
    tv.ip.forEachIndexed { index, camera -> probes.addIfSelected(only, DiagnosticProvider.Ip, index + 1) {
      val url = URI(camera.url)
      val socket = Socket()
      track { socket.close() }
      socket.use {
        val port = url.port.takeIf { it > 0 } ?: when (url.scheme) { "rtsp" -> 554; "https" -> 443; else -> 80 }
        it.connect(InetSocketAddress(url.host, port), 4_000)
      }
      // Only a TCP connection is tested, so the result is NetworkOnly rather than Ok.
      DiagnosticCheck(DiagnosticProvider.Ip, index + 1, DiagnosticState.NetworkOnly)
    } }
    // A single deadline covers all probes together; it is not a per-probe limit.
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30)
    val pending = ExecutorCompletionService<DiagnosticCheck>(workers)
    // Mapping each Future to its Probe lets a finished future be matched to its provider and
    // number. Finished entries are removed, so only unfinished ones remain afterwards.
    val tasks = probes.associateBy { probe -> pending.submit {
      // A task that starts after close() throws before running its probe; get() later reports this
      // as an ExecutionException.
      if (closed) throw InterruptedException()
      try {
        probe.run()
      } catch (e: Exception) {
        // The second argument tells diagnosticProbeFailure whether the failure happened while
        // closing or after an interrupt.
        DiagnosticCheck(probe.provider, probe.number, diagnosticProbeFailure(e, closed || Thread.currentThread().isInterrupted))
      }
    } }.toMutableMap()
    val results = mutableListOf<DiagnosticCheck>()
    try {
      // When the runner is closed, the loop ends early; emit then drops the Timeout entries and
      // finally cancels the remaining tasks.
      while (tasks.isNotEmpty() && !closed) {
        val remaining = deadline - System.nanoTime()
        if (remaining <= 0) break
        // A null from poll means the deadline passed with nothing finished, so the loop breaks and
        // the remaining tasks fall through to Timeout reporting.
        val task = pending.poll(remaining, TimeUnit.NANOSECONDS) ?: break
        val probe = tasks.remove(task) ?: continue
        val result = try {
          // Cancellation and exceptions thrown outside probe.run arrive here from get() and are
          // turned into failure checks.
          task.get()
        } catch (e: Exception) {
          DiagnosticCheck(
            probe.provider,
            probe.number,
            diagnosticProbeFailure(e, closed || Thread.currentThread().isInterrupted)
          )
        }
        emit(results, onResult, result)
      }
      // Any task still in the map did not finish in time; it is cancelled with interruption and
      // reported as Timeout.
      tasks.forEach { (task, probe) ->
        task.cancel(true)
        emit(results, onResult, DiagnosticCheck(probe.provider, probe.number, DiagnosticState.Timeout))
      }
    } catch (_: InterruptedException) {
      // Restores the interrupt flag that the InterruptedException cleared; results gathered so far
      // are still returned.
      Thread.currentThread().interrupt()
    } finally {
      // Makes sure no probe keeps running after run returns, including when the loop was
      // interrupted.
      tasks.keys.forEach { it.cancel(true) }
    }
    return results
  }

  private fun MutableList<Probe>.addIfSelected(
    only: Pair<DiagnosticProvider, Int>?,
    provider: DiagnosticProvider,
    number: Int = 1,
    run: () -> DiagnosticCheck
  ) {
    // A null filter selects every probe; otherwise only the exact (provider, number) pair is
    // added.
    if (only == null || only == provider to number) add(Probe(provider, number, run))
  }

  private fun emit(results: MutableList<DiagnosticCheck>, onResult: (DiagnosticCheck) -> Unit, result: DiagnosticCheck) {
    // After close(), results are neither stored nor delivered.
    if (closed) return
    results += result
    onResult(result)
  }

  // Returns Local for a local route; for a non-local route, External when an alternative route is
  // configured and Primary when it is not; Unknown when no status is stored for this URL and path.
  private fun route(baseUrl: String, path: String, hasAlternative: Boolean) =
    ServerRouteStatus.shared.get(baseUrl, path)?.let {
      if (it.local) DiagnosticRoute.Local else if (hasAlternative) DiagnosticRoute.External else DiagnosticRoute.Primary
    } ?: DiagnosticRoute.Unknown

  override fun close() {
    // The flag is set first so that workers and the loop stop; shutdownNow interrupts workers, and
    // the registered actions close clients and sockets whose blocking calls an interrupt alone
    // would not stop.
    closed = true
    workers.shutdownNow()
    // runCatching keeps one failing action from skipping the rest.
    resources.forEach { runCatching { it() } }
    resources.clear()
  }

  // Replaced on each run whose configuration loads, and writable only inside this class.
  var labels: Map<Pair<DiagnosticProvider, Int>, String> = emptyMap()
    private set
}

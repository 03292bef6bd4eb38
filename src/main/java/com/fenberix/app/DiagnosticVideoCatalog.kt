/*
 * Builds the list of diagnostic video targets from the TV configuration. Frigate servers are
 * queried one after another for their dashboards within a shared time budget, and servers that
 * fail are recorded in failures; every other provider's targets come straight from configuration.
 * Each target holds a factory lambda that builds a StreamPreview only when a view is needed. HTTP
 * clients made during load or by those factories are registered through tracked(), so close() can
 * cancel them, and close() during load makes load throw InterruptedException.
 */
package com.fenberix.app

import android.content.Context
import okhttp3.OkHttpClient
import java.io.Closeable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Builds one video target per configured camera for diagnostics; only Frigate is queried here, and
 * close() cancels every HTTP client registered through tracked().
 */
internal class DiagnosticVideoCatalog(
    private val context: Context,
    private val configuration: () -> TvConfiguration = { TvConfiguration.fromPhone(context) }
) : Closeable {
    // Holds one release callback per tracked client; the copy-on-write list lets tracked() append
    // from factory lambdas while close() iterates a snapshot.
    private val cleanup = CopyOnWriteArrayList<() -> Unit>()
    private val failureList = mutableListOf<DiagnosticCheck>()
    // Volatile so that load() and tracked() see a close() made on another thread.
    @Volatile private var closed = false
    // Lists Frigate servers whose dashboard did not load, each with its 1-based position in
    // config.frigate.
    val failures: List<DiagnosticCheck> get() = failureList

    // Registers the client so close() can cancel its calls and drop its pooled connections.
    private fun OkHttpClient.tracked(): OkHttpClient {
        // Cancels queued and running calls, then evicts pooled connections on the dispatcher's
        // executor rather than on the caller's thread.
        fun release() {
            dispatcher.cancelAll()
            dispatcher.executorService.execute { connectionPool.evictAll() }
        }
        // Registering before checking closed means a client created while close() runs is released
        // by close(), by the check below, or by both.
        cleanup += ::release
        if (closed) {
            release()
            // Keeps the caller from using a client that is already cancelled; in load() this
            // aborts the whole load, and in a target factory it reaches whoever builds the
            // preview.
            throw InterruptedException()
        }
        return this
    }

    // Thrown when close() happens mid-load, either at the per-server check or from tracked().
    @Throws(InterruptedException::class)
    fun load(): List<DiagnosticVideoTarget> {
        // Precondition: a closed catalog cannot load again, and check() throws
        // IllegalStateException.
        check(!closed)
        val config = configuration()
        val list = mutableListOf<DiagnosticVideoTarget>()
        // All Frigate servers share 25 s, and each waits at most 20 s or what remains: if the
        // first server times out at 20 s, the second gets at most 5 s, and later ones get a zero
        // wait that only succeeds when the callback has already fired.
        val totalDeadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(25)
        var serverIndex = 0
        // Frigate cameras are numbered across all servers, while the other providers restart at 1
        // for each list.
        var cameraIndex = 0
        config.frigate.forEach { server ->
            serverIndex++
            if (closed) throw InterruptedException()
            val client = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
                .addInterceptor(FrigateSessionInterceptor.create(context, server))
                .addInterceptor(LocalRouteInterceptor.create(context, server.baseUrl, server.localRoute, server.token, "/api/version")).build().tracked()
            val api = FrigateNativeApi(server.baseUrl, client, server.localRoute)
            val latch = CountDownLatch(1)
            // Written on the callback thread; reading it after a successful await is visible
            // because countDown() follows the write.
            var result: Result<DashboardData>? = null
            api.loadDashboard(server.token) { result = it; latch.countDown() }
            val remaining = (totalDeadline - System.nanoTime()).coerceAtLeast(0L)
            val completed = latch.await(minOf(remaining, TimeUnit.SECONDS.toNanos(20)), TimeUnit.NANOSECONDS)
            // After a timeout, the result is ignored even if the callback fires later.
            val data = if (completed) result?.getOrNull() else null
            if (data == null) {
                // Stops a request that is still pending so it does not outlive its failed check.
                client.dispatcher.cancelAll()
                val state = if (!completed) DiagnosticState.Timeout else diagnosticFailure(
                    result?.exceptionOrNull() ?: IllegalStateException())
                failureList += DiagnosticCheck(DiagnosticProvider.Frigate, serverIndex, state)
                return@forEach
            }
            // Keeps enabled cameras, and when selection has an entry for this server, only names
            // in that entry: with a selection of {door} only door survives, and with no entry
            // every enabled camera is kept.
            data.cameras.filter { camera ->
                camera.enabled &&
                    config.selection[server.baseUrl]?.let { camera.name in it } != false
            }.forEach { camera ->
                cameraIndex++
                list += DiagnosticVideoTarget(DiagnosticProvider.Frigate, cameraIndex,
                    "${server.name} · ${camera.friendlyName}") { viewContext, observe ->
                    val key = CameraArrangement.key("frigate", server.baseUrl, camera.name)
                    // Runs only when the preview is built, and reads the fullscreen stream
                    // preference saved under this camera's key.
                    val resolved = CameraStreamPreferences(viewContext).read(key, StreamPurpose.Fullscreen)
                        .resolve(camera.streamOptions(), camera.tvStreamName)
                    // An inactive stream status becomes a Failed observation, and other
                    // observations pass straight to observe.
                    val player = FrigateStreamPreview(viewContext, api, server.token, resolved, false,
                        { active, _ -> if (!active) observe(DiagnosticVideoObservation(DiagnosticVideoState.Failed)) }, observe, key)
                    StreamPreview(player, player::start, player::stop)
                }
            }
        }
        // These providers make no request during load, so each configured camera becomes a target
        // numbered from 1.
        config.ip.forEachIndexed { index, camera ->
            list += DiagnosticVideoTarget(DiagnosticProvider.Ip, index + 1, camera.name) { viewContext, observe ->
                val card = IpCameraCard(viewContext, camera, {},
                    onStreamStatus = { active, _ -> if (!active) observe(DiagnosticVideoObservation(DiagnosticVideoState.Failed)) },
                    onDiagnostic = observe)
                StreamPreview(card, { card.setActive(true) }, { card.setActive(false) })
            }
        }
        config.onvif.forEachIndexed { index, camera ->
            list += DiagnosticVideoTarget(DiagnosticProvider.Onvif, index + 1, camera.name) { viewContext, observe ->
                val card = OnvifLiveCard(viewContext, camera, {}, {}, playerOnly = true,
                    onStreamStatus = { active, _ -> if (!active) observe(DiagnosticVideoObservation(DiagnosticVideoState.Failed)) },
                    onDiagnostic = observe, streamPurpose = StreamPurpose.Fullscreen)
                StreamPreview(card, { card.setActive(true) }, { card.setActive(false) })
            }
        }
        config.ha?.let { server ->
            server.cameras.forEachIndexed { index, camera ->
                list += DiagnosticVideoTarget(DiagnosticProvider.HomeAssistant, index + 1, camera.name) { viewContext, observe ->
                    val card = HomeAssistantCameraView(viewContext, server, camera, {}, {}, fullscreenMode = true,
                        live = true,
                        onStreamStatus = { active, _ -> if (!active) observe(DiagnosticVideoObservation(DiagnosticVideoState.Failed)) },
                        onDiagnostic = observe)
                    // Home Assistant and Scrypted previews also need startLive() after being
                    // activated.
                    StreamPreview(card, { card.setActive(true); card.startLive() }, { card.setActive(false) })
                }
            }
        }
        config.scrypted?.let { server ->
            server.cameras.forEachIndexed { index, camera ->
                list += DiagnosticVideoTarget(DiagnosticProvider.Scrypted, index + 1, camera.name) { viewContext, observe ->
                    val card = ScryptedCameraView(viewContext, server, camera, camera.name, {}, {}, playerOnly = true,
                        liveMode = true,
                        onStreamStatus = { active, _ -> if (!active) observe(DiagnosticVideoObservation(DiagnosticVideoState.Failed)) },
                        onDiagnostic = observe)
                    StreamPreview(card, { card.setActive(true); card.startLive() }, { card.setActive(false) })
                }
            }
        }
        config.shinobi?.let { server ->
            server.cameras.forEachIndexed { index, camera ->
                list += DiagnosticVideoTarget(DiagnosticProvider.Shinobi, index + 1, camera.name) { viewContext, observe ->
                    val live = shinobiLiveCamera(viewContext, server, camera, StreamPurpose.Fullscreen)
                    // Created per preview and tracked, so after close() the factory throws
                    // InterruptedException instead of returning a player.
                    val mediaClient = server.mediaClient().tracked()
                    val card = IpCameraCard(viewContext, live, {},
                        onStreamStatus = { active, _ -> if (!active) observe(DiagnosticVideoObservation(DiagnosticVideoState.Failed)) },
                        mediaClient = mediaClient, onDiagnostic = observe)
                    StreamPreview(card, { card.setActive(true) }, { card.setActive(false) })
                }
            }
        }
        // Targets come in a fixed order: Frigate, IP, ONVIF, Home Assistant, Scrypted, then
        // Shinobi.
        return list
    }

    override fun close() {
        closed = true
        // runCatching keeps one failing release from skipping the rest; clearing afterwards makes
        // a second close() run nothing.
        cleanup.forEach { runCatching { it() } }
        cleanup.clear()
    }
}

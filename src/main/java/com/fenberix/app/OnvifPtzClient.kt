/*
 * Drives pan, tilt, zoom and preset moves on a saved ONVIF camera, and runs each public call
 * behind one interruptible lock. discover builds a catalog and records which camera it belongs to,
 * and move, preset and stop accept only that exact catalog with that camera. Each movement records
 * a pending Stop before commanding the camera, polls PTZ status until the chosen axes report IDLE
 * or a time budget runs out, then sends Stop over a second HTTP client. While a Stop stays
 * unconfirmed, discover, move and preset refuse until stop succeeds. close marks the client
 * closed, cancels in-flight requests and, on a background thread, tries any pending Stop up to two
 * times before releasing resources.
 */
package com.fenberix.app

import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import okhttp3.OkHttpClient

/**
 * requestTimeoutMs sets the call, connect, read and write timeouts on both HTTP clients, and
 * presetWaitMs is the status-polling budget for preset moves.
 */
class OnvifPtzClient(
    requestTimeoutMs: Long = 2_000L,
    private val presetWaitMs: Long = 5_000L
) {
    /**
     * Taken by every public operation and by the close thread, so the mutable fields below change
     * under one holder at a time.
     */
    private val operationLock = ReentrantLock()
    /**
     * One daemon thread fires the waitForIdle budget cancel, and removeOnCancelPolicy drops
     * cancelled tasks from the queue instead of keeping them until their delay.
     */
    private val deadlines = ScheduledThreadPoolExecutor(1, ThreadFactory { Thread(it, "onvif-ptz-deadline").apply { isDaemon = true } })
        .apply { removeOnCancelPolicy = true }

    /**
     * For example, 2_000 and 5_000 pass, while 0 or 10_001 for either value throws
     * IllegalArgumentException.
     */
    init { require(requestTimeoutMs in 1..10_000 && presetWaitMs in 1..5_000) }

    /**
     * Redirects and retries are off, so each request goes once and only to the address given.
     */
    private val http = OkHttpClient.Builder()
        .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false)
        .callTimeout(requestTimeoutMs, TimeUnit.MILLISECONDS)
        .connectTimeout(requestTimeoutMs, TimeUnit.MILLISECONDS)
        .readTimeout(requestTimeoutMs, TimeUnit.MILLISECONDS)
        .writeTimeout(requestTimeoutMs, TimeUnit.MILLISECONDS)
        .addInterceptor { chain ->
            ensureOpen()
            // During waitForIdle, no new request on this client starts once the budget has passed.
            val limit = statusDeadlineNanos
            if (limit != null && System.nanoTime() >= limit) throw InterruptedIOException("PTZ status deadline exceeded")
            chain.proceed(chain.request())
        }
        .build()
    // Separate client for Stop requests so they survive cancelling the main dispatcher.
    private val recoveryHttp = OkHttpClient.Builder()
        .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false)
        .callTimeout(requestTimeoutMs, TimeUnit.MILLISECONDS)
        .connectTimeout(requestTimeoutMs, TimeUnit.MILLISECONDS)
        .readTimeout(requestTimeoutMs, TimeUnit.MILLISECONDS)
        .writeTimeout(requestTimeoutMs, TimeUnit.MILLISECONDS)
        .build()
    /**
     * soap and reader share http, so a dispatcher cancelAll and the deadline interceptor reach
     * them both but not recoverySoap.
     */
    private val soap = OnvifSoapTransport(http)
    private val recoverySoap = OnvifSoapTransport(recoveryHttp)
    private val reader = OnvifReadOnlyClient(http)
    /**
     * activeCatalog and savedCamera are cleared at the start of discover and set together only
     * when it succeeds.
     */
    private var activeCatalog: OnvifPtzCatalog? = null
    private var savedCamera: OnvifSavedCamera? = null
    /**
     * Non-null means a Stop was needed and has not yet been confirmed by a completed request.
     */
    private var pendingStop: PendingStop? = null
    /**
     * Volatile so ensureOpen on any thread sees a close made elsewhere.
     */
    @Volatile
    private var closed = false
    /**
     * Non-null only while waitForIdle runs.
     */
    private var statusDeadlineNanos: Long? = null
    private class PendingStop(val camera: OnvifSavedCamera, val catalog: OnvifPtzCatalog)

    private fun ensureOpen() { if (closed) throw IOException("PTZ client closed"); if (Thread.currentThread().isInterrupted) throw InterruptedIOException("PTZ operation interrupted") }
    /**
     * Checks before and after acquiring the lock, so a close or interrupt while waiting aborts the
     * call, and lockInterruptibly throws InterruptedException if interrupted during the wait.
     */
    private inline fun <T> operation(block: () -> T): T { ensureOpen(); operationLock.lockInterruptibly(); try { ensureOpen(); return block() } finally { operationLock.unlock() } }

    /**
     * The catalog is compared by identity, so an equal catalog from an earlier discover fails, and
     * the camera is compared field by field, so changed credentials need a new discover.
     */
    private fun validate(camera: OnvifSavedCamera, catalog: OnvifPtzCatalog) {
        val expected = savedCamera
        require(catalog === activeCatalog && expected != null && expected.id == camera.id &&
            expected.endpoint == camera.endpoint && expected.profileToken == camera.profileToken &&
            expected.credentials.username == camera.credentials.username &&
            expected.credentials.password == camera.credentials.password) { "PTZ catalog does not belong to this saved camera and discovery" }
    }

    /**
     * stop does not call this check, which makes stop the way to clear an unconfirmed Stop.
     */
    private fun requireResolvedStop() { if (pendingStop != null) throw IOException("PTZ Stop unconfirmed; retry Stop before moving") }

    /**
     * Returns null when the requested profile token matches nothing, the profile has no PTZ
     * configuration or no service advertises the PTZ namespace, and by then the previous catalog
     * is already cleared.
     */
    fun discover(camera: OnvifSavedCamera): OnvifPtzCatalog? = operation {
        requireResolvedStop()
        activeCatalog = null
        savedCamera = null
        val connection = reader.connect(camera.endpoint, camera.credentials)
        val profile = if (camera.profileToken != null) {
            connection.profiles.firstOrNull { it.token == camera.profileToken }
        } else {
            preferredOnvifProfile(connection.profiles, null)
        }
        val configuration = profile?.ptzConfiguration ?: return@operation null
        val services = soap.request(camera.endpoint, camera.endpoint, camera.credentials,
            OnvifSoapOperation.Services, connection.clockOffsetMs).descendants("Service")
        val xaddr = services.firstOrNull {
            it.child("Namespace")?.text == OnvifSoapOperation.PtzOptions.namespace
        }?.child("XAddr")?.text ?: return@operation null
        val options = soap.request(camera.endpoint, xaddr, camera.credentials,
            OnvifSoapOperation.PtzOptions, connection.clockOffsetMs, configuration)
        // A failed preset query becomes an empty list, but ensureOpen still rethrows when the
        // failure came from close or an interrupt.
        val presets = try { parseOnvifPtzPresets(soap.request(camera.endpoint, xaddr, camera.credentials,
            OnvifSoapOperation.PtzPresets, connection.clockOffsetMs, profile.token)) } catch (_: IOException) { ensureOpen(); emptyList() }
        ensureOpen()
        // An axis counts as advertised if any of the named elements carries a non-blank URI child.
        val panTilt = advertised(options, "AbsolutePanTiltPositionSpace", "RelativePanTiltTranslationSpace",
            "ContinuousPanTiltVelocitySpace", "PanTiltSpeedSpace")
        val zoom = advertised(options, "AbsoluteZoomPositionSpace", "RelativeZoomTranslationSpace",
            "ContinuousZoomVelocitySpace", "ZoomSpeedSpace")
        // With pan-tilt true and zoom false the catalog stores stopPanTilt = true and stopZoom =
        // false, and when neither is advertised both are null, so preset refuses and finishStop
        // stops both axes.
        val hasPosition = panTilt || zoom
        OnvifPtzCatalog(endpoint = xaddr, profile = profile.token, offset = connection.clockOffsetMs,
            spaces = parseOnvifPtzSpaces(options), presets = presets,
            stopPanTilt = panTilt.takeIf { hasPosition }, stopZoom = zoom.takeIf { hasPosition }
        ).also { savedCamera = camera; activeCatalog = it }
    }

    private fun advertised(options: OnvifXmlNode, vararg names: String): Boolean =
        names.any { name -> options.descendants(name).any { !it.child("URI")?.text.isNullOrBlank() } }

    /**
     * Each direction is a fixed 0.1 step on one axis.
     */
    fun move(camera: OnvifSavedCamera, catalog: OnvifPtzCatalog, direction: String) = operation {
        validate(camera, catalog)
        requireResolvedStop()
        val movement = when (direction) {
            "left" -> OnvifPtzTranslation(x = -0.1, panTiltSpace = catalog.spaces.panTilt)
            "right" -> OnvifPtzTranslation(x = 0.1, panTiltSpace = catalog.spaces.panTilt)
            "up" -> OnvifPtzTranslation(y = 0.1, panTiltSpace = catalog.spaces.panTilt)
            "down" -> OnvifPtzTranslation(y = -0.1, panTiltSpace = catalog.spaces.panTilt)
            "in" -> OnvifPtzTranslation(z = 0.1, zoomSpace = catalog.spaces.zoom)
            "out" -> OnvifPtzTranslation(z = -0.1, zoomSpace = catalog.spaces.zoom)
            else -> throw IllegalArgumentException("Unsupported PTZ direction")
        }
        // Rejects a direction whose space was not parsed, such as "in" when no zoom space is
        // present.
        require(movement.panTiltSpace != null || movement.zoomSpace != null)
        finiteRelativeMove(camera, catalog, movement)
    }

    /**
     * The 150 ms grace pause counts against the 750 ms budget, and only axes whose space is set
     * are polled.
     */
    private fun finiteRelativeMove(camera: OnvifSavedCamera, catalog: OnvifPtzCatalog, step: OnvifPtzTranslation) {
        movement(camera, catalog) {
            soap.request(camera.endpoint, catalog.endpoint, camera.credentials, OnvifSoapOperation.PtzMove,
                catalog.offset, catalog.profile, ptzMove = step)
            waitForIdle(camera, catalog, step.panTiltSpace != null, step.zoomSpace != null, 750L, 150L)
        }
    }

    fun preset(camera: OnvifSavedCamera, catalog: OnvifPtzCatalog, token: String) = operation {
        validate(camera, catalog)
        requireResolvedStop()
        require(catalog.presets.any { it.token == token })
        val panTilt = catalog.stopPanTilt
        val zoom = catalog.stopZoom
        // Requires that discover found at least one advertised axis.
        require(panTilt != null && zoom != null && (panTilt || zoom)) { "Preset requires advertised PTZ axes" }
        // Re-read presets from the camera so a stale catalog cannot move to a removed preset.
        val presets = parseOnvifPtzPresets(soap.request(camera.endpoint, catalog.endpoint, camera.credentials,
            OnvifSoapOperation.PtzPresets, catalog.offset, catalog.profile))
        // The fresh list only gates this call and does not update catalog.presets.
        if (presets.none { it.token == token }) throw IOException("Preset unavailable")
        ensureOpen()
        movement(camera, catalog) {
            soap.request(camera.endpoint, catalog.endpoint, camera.credentials, OnvifSoapOperation.PtzPreset,
                catalog.offset, catalog.profile, presetToken = token)
            waitForIdle(camera, catalog, panTilt, zoom, presetWaitMs)
        }
    }

    /**
     * Restores the interrupt flag and converts the interruption to InterruptedIOException, and the
     * ensureOpen after sleeping catches a close that happened meanwhile.
     */
    private fun pause(milliseconds: Long) { try { Thread.sleep(milliseconds) } catch (error: InterruptedException) {
        Thread.currentThread().interrupt(); throw InterruptedIOException("PTZ wait interrupted").apply { initCause(error) } }; ensureOpen() }

    private fun waitForIdle(camera: OnvifSavedCamera, catalog: OnvifPtzCatalog, panTilt: Boolean,
        zoom: Boolean, budgetMs: Long, graceMs: Long = 0L) {
        // Set before the grace pause, so the pause uses part of the budget.
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(budgetMs)
        // The gate and active flag keep the scheduled task from running cancelAll after this wait
        // has ended, which cancel(false) alone cannot stop once the task has started, and
        // cancelAll hits every call on http, not only the status request.
        val gate = Any()
        var active = true
        statusDeadlineNanos = deadline
        // Cancels in-flight status requests once the budget runs out.
        val abort = deadlines.schedule({ synchronized(gate) { if (active) http.dispatcher.cancelAll() } }, budgetMs, TimeUnit.MILLISECONDS)
        // The finally block always clears the deadline and cancels the abort task, so later
        // requests on http are not limited.
        try {
            if (graceMs > 0) pause(graceMs)
            while (true) {
                ensureOpen()
                if (System.nanoTime() >= deadline) throw IOException("PTZ completion status timed out")
                val status = soap.request(camera.endpoint, catalog.endpoint, camera.credentials,
                    OnvifSoapOperation.PtzStatus, catalog.offset, catalog.profile)
                ensureOpen()
                // Checked again after the request, because the request itself may outlast the
                // budget.
                if (System.nanoTime() >= deadline) throw IOException("PTZ completion status timed out")
                // Zero or duplicate PTZStatus elements both yield null and fail.
                val ptzStatus = status.children.singleOrNull { it.name == "PTZStatus" }
                    ?: throw IOException("PTZ completion status unavailable")
                if (!ptzStatus.child("Error")?.text.isNullOrBlank()) throw IOException("PTZ status reports an error")
                val moveStatus = ptzStatus.children.singleOrNull { it.name == "MoveStatus" }
                    ?: throw IOException("PTZ movement status unavailable")
                val axes = listOfNotNull(if (panTilt) "PanTilt" else null, if (zoom) "Zoom" else null)
                // Each polled axis needs exactly one element reading IDLE or MOVING, so any other
                // text such as UNKNOWN fails, and with no axes the list is empty and the wait
                // returns at once.
                val states = axes.map {
                    moveStatus.children.singleOrNull { child -> child.name == it }?.text
                        ?.takeIf { state -> state == "IDLE" || state == "MOVING" }
                        ?: throw IOException("PTZ movement status unknown")
                }
                if (states.all { it == "IDLE" }) {
                    return
                }
                // With 40 ms left the loop sleeps 40 ms, and with 0 or less it times out.
                val remaining = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime())
                    .also { if (it <= 0) throw IOException("PTZ completion status timed out") }
                pause(minOf(100L, remaining))
            }
        } finally { synchronized(gate) { active = false }; abort.cancel(false); statusDeadlineNanos = null }
    }

    /**
     * pendingStop is set before the command, so a request that fails after reaching the camera
     * still triggers Stop.
     */
    private fun movement(camera: OnvifSavedCamera, catalog: OnvifPtzCatalog, command: () -> Unit) {
        ensureOpen()
        pendingStop = PendingStop(camera, catalog)
        try {
            command()
            ensureOpen()
        } catch (original: Throwable) {
            try {
                finishStop()
            } catch (error: Throwable) {
                original.addSuppressed(IOException("PTZ Stop unconfirmed; physical stop cannot be guaranteed", error))
            }
            throw original
        }
        try {
            finishStop()
        } catch (error: Throwable) {
            throw IOException("PTZ Stop unconfirmed; physical stop cannot be guaranteed", error)
        }
    }

    /**
     * Sent through recoverySoap, so cancelAll on http and the status deadline do not block it, and
     * pendingStop clears only if the request returns normally.
     */
    private fun finishStop() {
        pendingStop?.let { pending ->
            // Clear the interrupt flag so the Stop request can go out, then restore it.
            val interrupted = Thread.interrupted()
            try {
                recoverySoap.request(pending.camera.endpoint, pending.catalog.endpoint,
                    pending.camera.credentials, OnvifSoapOperation.PtzStop, pending.catalog.offset,
                    pending.catalog.profile, stopPanTilt = pending.catalog.stopPanTilt ?: true,
                    stopZoom = pending.catalog.stopZoom ?: true)
                pendingStop = null
            } finally {
                if (interrupted) Thread.currentThread().interrupt()
            }
        }
    }

    fun stop(camera: OnvifSavedCamera, catalog: OnvifPtzCatalog) = operation {
        validate(camera, catalog)
        // Keeps an earlier pending camera and catalog if one exists, and otherwise stops with the
        // given pair.
        if (pendingStop == null) pendingStop = PendingStop(camera, catalog)
        finishStop()
    }

    /**
     * The synchronized check makes repeat calls return immediately, and cancelAll frees the lock
     * holder sooner by aborting its main-client requests.
     */
    fun close() {
        synchronized(this) {
            if (closed) return
            closed = true
        }
        http.dispatcher.cancelAll()
        Thread({
            // Blocks without interruption until any running operation ends, and recoveryHttp has
            // no closed check, so Stop can still go out here.
            operationLock.lock()
            try {
                repeat(2) {
                    try {
                        if (pendingStop != null) finishStop()
                    } catch (_: Exception) {
                    }
                }
                activeCatalog = null
                savedCamera = null
            } finally {
                recoveryHttp.dispatcher.cancelAll()
                deadlines.shutdownNow()
                http.connectionPool.evictAll()
                recoveryHttp.connectionPool.evictAll()
                operationLock.unlock()
            }
        }, "onvif-ptz-close").apply { isDaemon = true }.start()
    }
}

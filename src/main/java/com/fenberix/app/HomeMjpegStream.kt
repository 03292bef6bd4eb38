package com.fenberix.app

import android.content.Intent
import android.graphics.Bitmap
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import java.net.SocketTimeoutException
import java.util.WeakHashMap
import kotlin.jvm.internal.Ref
import okhttp3.WebSocket

/*
 * Frigate's MJPEG preview stream in an ImageView: the camera tiles show it, and the expanded live
 * view falls back to it when its video fails. The stream is go2rtc's MJPEG over the live
 * websocket (FrigateNativeApi.openMjpegStream); a CameraConnectionOverlay covers the image while it
 * connects or after it failed, a recovery action offers a retry, and the live badge shows while
 * frames arrive.
 */

/** How to stop the stream shown in an image; only touched on the main thread. */
private val mjpegStreams = WeakHashMap<ImageView, () -> Unit>()

/** A stream that has shown no frame for this long counts as failed. */
private const val MJPEG_STALL_MS = 15_000L

/** Delay before retry number attempt + 1: 1 s, 2 s, 4 s, 8 s, then 15 s. */
private fun mjpegRetryDelay(attempt: Int): Long = minOf(1_000L shl attempt.coerceIn(0, 4), 15_000L)

internal fun frigateCameraKey(api: FrigateNativeApi, camera: NativeCamera): String =
    (api as? MultiFrigateApi)?.cameraKey(camera.name) ?: camera.name

/**
 * Starts the stream of camera for purpose in image, whose parent must be a FrameLayout: the
 * connection overlay and the recovery action are added beside the image. live is the badge shown
 * while frames arrive. A stream already shown in image is stopped first.
 */
internal fun startFrigatePreview(
    activity: MainActivity,
    api: FrigateNativeApi,
    token: String,
    camera: NativeCamera,
    image: ImageView,
    live: View,
    purpose: StreamPurpose,
) {
    stopFrigatePreview(image)
    val host = image.parent as? FrameLayout ?: return
    val mosaic = purpose == StreamPurpose.Mosaic
    val key = frigateCameraKey(api, camera)
    // The tiles use the regular stream and the expanded view the TV stream, unless the user chose
    // one for that purpose.
    val source = CameraStreamPreferences(activity).read(key, purpose)
        .resolve(camera.streamOptions(), if (mosaic) camera.streamName else camera.tvStreamName)
    val connection = (0 until host.childCount).map(host::getChildAt).filterIsInstance<CameraConnectionOverlay>().firstOrNull()
        ?: CameraConnectionOverlay(activity).also { host.addView(it, host.indexOfChild(image) + 1, FrameLayout.LayoutParams(-1, -1)) }
    val recovery = host.findViewWithTag<TextView>("frigate-live-reconnect") ?: TextView(activity).apply {
        tag = "frigate-live-reconnect"
        textSize = 13f; gravity = Gravity.CENTER; minHeight = activity.dp(44); setTextColor(Palette.accent); setBackgroundColor(Palette.card)
        setPadding(activity.dp(12), activity.dp(8), activity.dp(12), activity.dp(8)); isFocusable = true; isVisible = false
        host.addView(this, host.indexOfChild(connection) + 1, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER))
    }
    image.scaleType = if (mosaic) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
    val previewKey = CameraPreviewCache.key("frigate", key)
    connection.bindPreview(previewKey)
    live.isVisible = false
    recovery.isVisible = false
    if (source == null) {
        connection.showUnavailable(null, R.string.stream_missing)
        return
    }
    val currentRetry = Ref.ObjectRef<Runnable?>()
    val routeActive = Ref.BooleanRef().apply { element = true }
    val currentStream = Ref.ObjectRef<WebSocket?>()
    val currentWatchdog = Ref.ObjectRef<Runnable?>()
    mjpegStreams[image] = {
        routeActive.element = false
        currentRetry.element?.let(activity.mainHandler::removeCallbacks)
        currentWatchdog.element?.let(activity.mainHandler::removeCallbacks)
        currentStream.element?.cancel()
        currentStream.element = null
        live.isVisible = false
    }
    connection.showConnection()
    val generation = activity.homeStreamGeneration
    // An image not laid out yet connects after its first layout, so a stream never starts for a
    // view that is about to be replaced.
    if (image.isLaidOut && image.isAttachedToWindow) {
        image.post(MjpegStreamAttachedRunnable(image, generation, activity, currentRetry, routeActive, currentStream, api, token, source,
            currentWatchdog, mosaic, connection, recovery, live, previewKey, purpose, camera))
    } else {
        image.addOnLayoutChangeListener(StreamLayoutListener(image, generation, activity, currentRetry, routeActive, currentStream, api, token,
            source, currentWatchdog, mosaic, connection, recovery, live, previewKey, purpose, camera))
    }
}

/** Stops the stream shown in image, if any; its last frame stays. */
internal fun stopFrigatePreview(image: ImageView) {
    mjpegStreams.remove(image)?.invoke()
}

/**
 * Opens the socket of one attempt. Nothing happens once the stream was stopped, a newer stream
 * generation replaced it, streams are suspended or the image left the window. A failure retries
 * after a growing delay: the tiles keep trying, the expanded view gives up after three attempts
 * and leaves the recovery action.
 */
internal fun connectFrigatePreview(
    currentRetry: Ref.ObjectRef<Runnable?>,
    generation: Int,
    activity: MainActivity,
    routeActive: Ref.BooleanRef,
    currentStream: Ref.ObjectRef<WebSocket?>,
    image: ImageView,
    api: NvrLiveFrames,
    token: String,
    source: String,
    currentWatchdog: Ref.ObjectRef<Runnable?>,
    mosaic: Boolean,
    connection: CameraConnectionOverlay,
    recoveryAction: TextView,
    badge: View,
    previewKey: String,
    purpose: StreamPurpose,
    camera: NativeCamera,
    attempt: Int,
) {
    fun current() = routeActive.element && generation == activity.homeStreamGeneration && !activity.streamsSuspended && image.isAttachedToWindow
    if (!current()) return
    val handler = activity.mainHandler
    currentRetry.element?.let(handler::removeCallbacks)
    currentRetry.element = null
    currentWatchdog.element?.let(handler::removeCallbacks)
    currentWatchdog.element = null
    currentStream.element?.cancel()
    currentStream.element = null
    val frigate = api as? FrigateNativeApi
    // The free tier's camera limit holds for every stream the app opens.
    if (frigate != null && !PremiumRuntime.camera(activity, frigateCameraKey(frigate, camera), false)) {
        badge.isVisible = false
        connection.showUnavailable(null, R.string.locked)
        return
    }
    connection.bindPreview(previewKey)
    recoveryAction.isVisible = false
    val lastFrameAt = Ref.LongRef().apply { element = SystemClock.elapsedRealtime() }
    // Once frames came, a later failure starts the retries afresh.
    var delivered = false
    var socket: WebSocket? = null
    fun again(next: Int) = connectFrigatePreview(currentRetry, generation, activity, routeActive, currentStream, image, api, token, source,
        currentWatchdog, mosaic, connection, recoveryAction, badge, previewKey, purpose, camera, next)
    fun fail(error: Throwable) {
        if (!current() || currentStream.element !== socket) return
        currentStream.element = null
        socket?.cancel()
        currentWatchdog.element?.let(handler::removeCallbacks)
        badge.isVisible = false
        connection.showUnavailable(null, connectionFailureMessage(error, R.string.frigate_media_live_unavailable))
        val settings = connectionNeedsSettings(error)
        val failed = if (delivered) 0 else attempt
        if (!settings && (mosaic || failed < 2)) {
            val retry = Runnable { again(failed + 1) }
            currentRetry.element = retry
            handler.postDelayed(retry, mjpegRetryDelay(failed))
        }
        // The action shows once retries alone have not helped, or when only new settings can.
        if (settings || failed >= 2) {
            recoveryAction.setText(connectionRecoveryAction(error))
            recoveryAction.isVisible = true
            recoveryAction.setOnClickListener {
                val server = (frigate as? MultiFrigateApi)?.let { multi -> runCatching { multi.serverFor(camera.name) }.getOrNull() }
                if (settings && server != null) {
                    activity.startActivity(Intent(activity, FrigateServersActivity::class.java).putExtra("frigate-reconnect-id", server.id))
                } else again(0)
            }
        }
    }
    val onFrame: (Bitmap) -> Unit = { bitmap ->
        handler.post {
            if (current() && currentStream.element === socket) {
                lastFrameAt.element = SystemClock.elapsedRealtime()
                if (!delivered) activity.liveFrame(image)
                delivered = true
                image.setImageBitmap(bitmap)
                connection.updatePreview(bitmap)
                connection.isVisible = false
                recoveryAction.isVisible = false
                badge.isVisible = true
            }
        }
    }
    socket = api.openMjpegStream(token, source, onFrame, FrigateMseFailureCallback { error -> handler.post { fail(error) } })
    currentStream.element = socket
    val watchdog = object : Runnable {
        override fun run() {
            if (!current() || currentStream.element !== socket) return
            if (SystemClock.elapsedRealtime() - lastFrameAt.element > MJPEG_STALL_MS) fail(SocketTimeoutException("Frigate preview stalled"))
            else handler.postDelayed(this, 5_000L)
        }
    }
    currentWatchdog.element = watchdog
    handler.postDelayed(watchdog, 5_000L)
}

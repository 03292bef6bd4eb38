/*
 * Deferred start of an MJPEG live stream for one camera tile. When run, it passes all its stream
 * state to the activity's connect routine unless the tile has gone stale. The Ref holders are
 * shared mutable slots, so the current socket, retry and watchdog are seen by every holder.
 */
package com.fenberix.app

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import kotlin.jvm.internal.Ref
import okhttp3.WebSocket

internal class MjpegStreamAttachedRunnable(
    private val image: ImageView,
    private val generation: Int,
    private val activity: MainActivity,
    private val currentRetry: Ref.ObjectRef<Runnable?>,
    private val routeActive: Ref.BooleanRef,
    private val currentStream: Ref.ObjectRef<WebSocket?>,
    private val api: NvrLiveFrames,
    private val token: String,
    private val source: String,
    private val currentWatchdog: Ref.ObjectRef<Runnable?>,
    private val mosaic: Boolean,
    private val connection: CameraConnectionOverlay,
    private val recoveryAction: TextView,
    private val badge: View,
    private val previewKey: String,
    private val purpose: StreamPurpose,
    private val camera: NativeCamera,
) : Runnable {

    override fun run() {
        // A detached view, a newer home stream generation or suspended streams make this request
        // obsolete, so it returns without connecting.
        if (!image.isAttachedToWindow || generation != activity.homeStreamGeneration || activity.streamsSuspended) return
        MainActivity.startMjpegStreamConnect(
            currentRetry,
            generation,
            activity,
            routeActive,
            currentStream,
            image,
            api,
            token,
            source,
            currentWatchdog,
            mosaic,
            connection,
            recoveryAction,
            badge,
            previewKey,
            purpose,
            camera,
            0,
        )
    }
}

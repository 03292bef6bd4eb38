/*
 * One-shot layout listener that starts a tile's MJPEG stream after its view is laid out. On the
 * first layout change it unregisters itself and posts an MjpegStreamAttachedRunnable carrying the
 * same stream state. The connect attempt then runs on a later pass of the image's message queue,
 * where that runnable checks attachment and generation again.
 */
package com.fenberix.app

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import kotlin.jvm.internal.Ref
import okhttp3.WebSocket

class StreamLayoutListener(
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
) : View.OnLayoutChangeListener {

    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
    ) {
        // Removing itself first stops later layout changes from queuing repeated connect attempts.
        view.removeOnLayoutChangeListener(this)
        // Posting instead of connecting here moves the work out of the layout pass.
        image.post(
            MjpegStreamAttachedRunnable(
                image,
                generation,
                activity,
                currentRetry,
                routeActive,
                currentStream,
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
            ),
        )
    }
}

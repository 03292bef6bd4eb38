/*
 * Passes one ExoPlayer's events to the camera view and ignores every event once the view holds a
 * different player instance. Rendering the first frame sets the shared flag, and a later
 * STATE_READY reports ready only when that flag is set. This keeps a stream that finishes
 * buffering before any frame appears from being shown as live.
 */
package com.fenberix.app

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlin.jvm.internal.Ref

/**
 * Reports the stream ready only once a frame has been rendered, and treats an ended or failed
 * stream as a failure.
 */
internal class HomeAssistantPlaybackListener(
    private val view: HomeAssistantCameraView,
    private val current: ExoPlayer,
    private val hasFrame: Ref.BooleanRef,
) : Player.Listener {
    override fun onRenderedFirstFrame() {
        if (view.player === current) {
            PremiumRuntime.decodedLive(view.context)
            hasFrame.element = true
            view.ready()
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (view.player !== current) return
        when (playbackState) {
            // Without a rendered frame, READY alone leaves the view as it is.
            Player.STATE_READY -> if (hasFrame.element) view.ready()
            Player.STATE_BUFFERING -> view.buffering()
            Player.STATE_ENDED -> view.showFailure()
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        if (view.player === current) view.showFailure(homeAssistantPlaybackFailure(error))
    }
}

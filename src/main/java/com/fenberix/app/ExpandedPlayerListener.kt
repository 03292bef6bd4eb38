/*
 * Reacts to playback events of one ExoPlayer in the expanded live view, using state shared with
 * its caller through the Ref holders. On the first rendered frame it reports decoded live video,
 * then after 500 ms hands everything to renderExpandedLiveInspectFrame. On errors it records a
 * diagnostic. In manual mode it defers to the Frigate recovery or shows the failed-selection view.
 * Otherwise it switches to an MJPEG stream in the image view, and it replays through
 * renderExpandedLivePlayMain once when a decoder compatibility error hits a non-compatible
 * attempt.
 */
package com.fenberix.app

import android.view.View
import android.widget.ImageView
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import kotlin.jvm.internal.Ref

internal class ExpandedPlayerListener(
    private val activity: MainActivity,
    private val playback: ExoPlayer,
    private val manual: Boolean,
    private val key: String,
    private val video: PlayerView,
    private val compatible: Boolean,
    private val image: ImageView,
    private val fallbackRunning: Ref.BooleanRef,
    private val activeApi: FrigateNativeApi,
    private val token: String,
    private val camera: NativeCamera,
    private val live: View,
    private val frame: ExpandedVideoFrame,
    private val manualPlayer: Ref.ObjectRef<ExoPlayer?>,
    private val stream: String,
) : Player.Listener {
    override fun onRenderedFirstFrame() {
        // The identity check ignores frames from a player that the activity has since replaced.
        if (activity.currentPlayer === playback) {
            PremiumRuntime.decodedLive(activity)
            if (manual) activity.expandedFrigateRecovery?.decoded()
        }
        // The delayed inspect step is posted even when the identity check above failed.
        activity.mainHandler.postDelayed({
            renderExpandedLiveInspectFrame(
                activity,
                playback,
                key,
                video,
                manual,
                compatible,
                image,
                fallbackRunning,
                activeApi,
                token,
                camera,
                live,
                frame,
                manualPlayer,
                stream,
            )
        }, 500L)
    }

    override fun onPlayerError(error: PlaybackException) {
        // Errors from a replaced player are dropped before anything is recorded.
        if (activity.currentPlayer !== playback) return
        DiagnosticEvents.shared.record(DiagnosticProvider.Frigate, error.errorCode)
        if (manual) {
            // A recovery that returns true has taken over the failure, so no failure view is
            // shown.
            if (activity.expandedFrigateRecovery?.failed(error) == true) return
            renderExpandedLiveFailedSelection(
                activity,
                video,
                image,
                live,
                manualPlayer,
                frame,
                fallbackRunning,
            )
            return
        }
        // Hides the video surface and shows the image view that the MJPEG stream is given.
        video.alpha = 0f
        image.visibility = View.VISIBLE
        // The shared flag stops repeated errors from starting a second MJPEG stream.
        if (!fallbackRunning.element) {
            activity.startMjpegStream(
                activeApi,
                token,
                camera,
                image,
                live,
                StreamPurpose.Fullscreen
            )
            fallbackRunning.element = true
        }
        // Retries only when this attempt was not compatible; this player is released before
        // renderExpandedLivePlayMain runs again with true as its last argument.
        if (!compatible && decoderCompatibilityError(error.errorCode)) {
            playback.release()
            renderExpandedLivePlayMain(
                activity,
                token,
                manual,
                manualPlayer,
                video,
                activeApi,
                stream,
                key,
                image,
                fallbackRunning,
                camera,
                live,
                frame,
                true,
            )
            return
        }
        // Any other error keeps the MJPEG fallback running and only shows a toast.
        activity.toast(activity.getString(R.string.tv_preview_quality))
    }
}

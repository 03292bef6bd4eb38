/*
 * Shows a muted ExoPlayer preview of one Frigate live stream and reports through result whether
 * real video frames were decoded. Each play call builds a fresh player, and callbacks ignore any
 * player that is no longer current or that fires after stop. When automatic is set, a decoder
 * error or a green-corrupted frame on the first attempt triggers one retry with compatible video;
 * otherwise failure is reported. After the first rendered frame, checkFrame polls every 800 ms
 * until the player is replaced or stop runs, which also happens on detach.
 */
package com.fenberix.app

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.TextureView
import android.widget.FrameLayout
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

class FrigateStreamPreview(
    context: Context,
    private val api: FrigateNativeApi,
    private val token: String,
    private val source: String?,
    private val automatic: Boolean,
    private val result: (Boolean, String?) -> Unit,
    private val onDiagnostic: ((DiagnosticVideoObservation) -> Unit)? = null,
    private val accessKey: String = "",
    private val onFailure: ((Throwable) -> Unit)? = null,
) : FrameLayout(context) {
    private val video = LayoutInflater.from(context)
        .inflate(R.layout.tv_live_player, this, false) as PlayerView
    private val handler = Handler(Looper.getMainLooper())
    private var player: ExoPlayer? = null
    private var active = false

    init {
        addView(video, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun start() {
        active = true
        if (source == null) result(false, null) else play(false)
    }

    private fun play(compatible: Boolean) {
        // If PremiumRuntime.camera returns false, nothing plays and result is never called.
        if (!PremiumRuntime.camera(context, accessKey, false)) return
        // Releases the previous player, such as the one that failed before a compatible retry.
        player?.release()
        val instance = ExoPlayer.Builder(
            context,
            DefaultRenderersFactory(context).setEnableDecoderFallback(true),
        ).setLoadControl(DefaultLoadControl.Builder().setBufferDurationsMs(500, 3_000, 250, 500).build())
            .build().also { player = it }
        video.player = instance
        instance.volume = 0f
        if (DemoMode.active) instance.repeatMode = Player.REPEAT_MODE_ONE
        onDiagnostic?.let {
            // The predicate stops diagnostics once this player is replaced or the preview stops.
            observeDiagnosticVideo(instance, { active && player === instance }, it)
        }
        // Shared by every checkFrame pass for this player, so success is reported once; a retry
        // gets a new array.
        val reported = booleanArrayOf(false)
        instance.addListener(object : Player.Listener {
            override fun onRenderedFirstFrame() {
                if (active && player === instance)
                    PremiumRuntime.decodedLive(context)
                // The first check runs 500 ms after the first frame, and checkFrame then
                // reschedules itself.
                handler.postDelayed({ checkFrame(instance, compatible, reported) }, 500)
            }

            override fun onPlayerError(error: PlaybackException) {
                if (!active || player !== instance) return
                // Only one compatible retry can happen: the retried player has compatible set to
                // true, so a second decoder error is reported as failure.
                if (automatic && !compatible && decoderCompatibilityError(error.errorCode))
                    play(true)
                else {
                    result(false, null)
                    onFailure?.invoke(error.ipCameraPlaybackFailure().let {
                        // HTTP playback failures are converted so that a 401 with an expired token
                        // is marked as an expired session.
                        if (it is IpCameraHttpException) frigateHttpFailure(it.statusCode, token) else it
                    })
                }
            }
        })
        instance.setMediaSource(
            frigateLiveMediaSource(
                api = api, token = token, stream = requireNotNull(source),
                compatibleVideo = compatible,
            ),
        )
        instance.prepare()
        instance.play()
    }

    private fun checkFrame(instance: ExoPlayer, compatible: Boolean, reported: BooleanArray) {
        if (!active || player !== instance) return
        // A frame is judged only after the player has a video size and has rendered more than one
        // output buffer.
        if (instance.videoSize.width > 0 &&
            (instance.videoDecoderCounters?.renderedOutputBufferCount ?: 0) > 1
        ) {
            if (decodedGreenCorruption(video)) {
                // Green corruption on the first attempt triggers the compatible retry when
                // automatic is set; otherwise it is reported as failure. In both cases this
                // polling chain stops.
                if (automatic && !compatible) play(true) else result(false, null)
                return
            }
            if (!reported[0]) {
                reported[0] = true
                result(
                    true,
                    "${instance.videoSize.width}×${instance.videoSize.height} " +
                        "${instance.videoFormat?.sampleMimeType.orEmpty()}",
                )
            }
        }
        // Polling continues until the player is replaced or stopped, so corruption that appears
        // later is still caught.
        handler.postDelayed({ checkFrame(instance, compatible, reported) }, 800)
    }

    fun stop() {
        active = false
        // Cancels pending checkFrame passes before the player is released.
        handler.removeCallbacksAndMessages(null)
        video.player = null
        player?.release()
        player = null
    }

    override fun onDetachedFromWindow() {
        stop()
        super.onDetachedFromWindow()
    }
}

/**
 * Decoder error codes that allow the single compatible-video retry in play.
 */
internal fun decoderCompatibilityError(code: Int): Boolean = code in setOf(
    PlaybackException.ERROR_CODE_DECODING_FAILED,
    PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
    PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
    PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES
)

// Samples a downscaled copy of the rendered frame and checks it for green decoder corruption.
internal fun decodedGreenCorruption(view: PlayerView): Boolean {
    // Only a TextureView surface can be read back; any other surface makes the check report no
    // corruption.
    val texture = view.videoSurfaceView as? TextureView ?: return false
    // Samples a 120×68 bitmap, which is recycled whether corruptedGreenFrame returns or throws.
    val bitmap: Bitmap = texture.getBitmap(120, 68) ?: return false
    return try {
        corruptedGreenFrame(bitmap.width, bitmap.height, bitmap::getPixel)
    } finally {
        bitmap.recycle()
    }
}

package com.fenberix.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.TextureView
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.util.Util
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.rtsp.RtspMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView

import java.io.EOFException
import java.net.SocketTimeoutException
import java.net.URI
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The live view of an IP camera: RTSP, or HLS and progressive video over HTTP(S). The player fills
 * the card, which its host sizes and frames; an MJPEG or JPEG address shows its frames in an image
 * over the player instead. The connection overlay, status, reconnect action and live badge lie
 * above them. Like OnvifLiveCard, it plays only while active and visible.
 *
 * mediaClient replaces the camera's own HTTP client, for streams a provider serves (Shinobi).
 * sourceKey is the arrangement key the premium check and stream preferences use. captureMedia
 * routes decoded audio through an IpCameraAudioSink so it can be recorded.
 */
@androidx.annotation.OptIn(androidx.media3.common.util.UnstableApi::class)
class IpCameraCard(
    context: Context,
    private var camera: IpCamera,
    private val manage: () -> Unit,
    private val preloadLive: Boolean = false,
    private val streamPurpose: StreamPurpose = StreamPurpose.Mosaic,
    private val streamSelection: StreamSelection? = null,
    private val onStreamStatus: (Boolean, String?) -> Unit = { _, _ -> },
    private val onDiagnostic: ((DiagnosticVideoObservation) -> Unit)? = null,
    private val mediaClient: OkHttpClient? = null,
    private val captureMedia: Boolean = false,
    private val sourceKey: String = CameraArrangement.key("ip", "", camera.id),
) : FrameLayout(context) {
    private val handler = Handler(Looper.getMainLooper())
    private val networkRecovery = CameraNetworkRecovery(this) {
        // Network recovery restarts the card unless it failed with a non-retryable error. Those
        // failures wait for the user's reconnect button.
        if (canRecoverAfterNetworkChange()) {
            stop()
            retries = 0
            failed = false
            reloadSaved = true
            syncVisibility()
        }
    }
    private val preview: PlayerView
    private val image: ImageView
    private val status: TextView
    private val connectionOverlay: CameraConnectionOverlay
    private val recoveryMessage: TextView
    private val recovery: LinearLayout
    private val liveBadge: TextView
    private val audioTap = IpLiveAudioTap()
    private var worker: ExecutorService? = null
    // Set by the worker and cancelled by stop() on the main thread.
    @Volatile private var probe: Call? = null
    private var player: ExoPlayer? = null
    private var active = false
    private var muted = true
    private var connecting = false
    private var failed = false
    private var retryableFailure = false
    private var retries = 0
    private var generation = 0
    private var firstFrameRendered = false

    // Fails the stream when it is still not playing a rendered frame after the buffering delay.
    private val bufferingTimeout = Runnable {
        val current = player ?: return@Runnable
        // A stream that has rendered and is still playing is not failed, even if this fires late.
        if (firstFrameRendered && current.isPlaying) return@Runnable
        // An invisible card is never failed by the timeout.
        if (visible()) fail(SocketTimeoutException())
    }
    // The resolved stream and its MIME type, kept while the card is off screen.
    private var prepared: Pair<IpCamera, String?>? = null
    // The MJPEG or JPEG address whose frames are being read.
    private var frames: Pair<IpCamera, String?>? = null
    private var failure: Throwable? = null
    private var wasAttached = false
    private var reloadSaved = true
    private var lastPreview: Bitmap? = null
    // If the store cannot be read, the camera is assumed registered. A later load that lacks the
    // camera then marks the card failed instead of playing it.
    private var registeredCamera = runCatching {
        IpCameraStore(context).load().any { it.id == camera.id }
    }.getOrDefault(true)
    private var selectedStream = streamSelection
        ?: CameraStreamPreferences(context).read(sourceKey, streamPurpose)

    private val watchScroll = ViewTreeObserver.OnScrollChangedListener { syncVisibility() }
    private val watchLayout = ViewTreeObserver.OnGlobalLayoutListener { syncVisibility() }

    init {
        setBackgroundColor(Color.BLACK)
        preview = LayoutInflater.from(context).inflate(R.layout.onvif_live_preview, this, false) as PlayerView
        preview.tintVideoBuffering()
        addView(preview, LayoutParams(-1, -1))
        image = ImageView(context).apply { tag = "ip-camera-image"; isVisible = false }
        addView(image, LayoutParams(-1, -1))
        status = TextView(context).apply {
            text = context.getString(R.string.connecting)
            setTextColor(Color.WHITE)
            textSize = 12f
            tag = "ip-camera-status"
            gravity = Gravity.CENTER
            setPadding(dp(12), dp(12), dp(12), dp(12))
        }
        addView(status, LayoutParams(-1, -1))
        connectionOverlay = CameraConnectionOverlay(context)
        addView(connectionOverlay, LayoutParams(-1, -1))
        recoveryMessage = TextView(context).apply {
            setTextColor(Palette.text)
            textSize = 13f
            gravity = Gravity.CENTER
            tag = "ip-recovery-message"
        }
        recovery = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(16), dp(12), dp(16), dp(12))
            setBackgroundColor(Palette.surface)
            isVisible = false
            addView(recoveryMessage, LinearLayout.LayoutParams(-1, -2))
            addView(Button(context).apply {
                setText(R.string.ip_reconnect)
                isAllCaps = false
                setTextColor(Palette.text)
                tag = "ip-reconnect"
                setOnClickListener {
                    // Failures that need new settings go to the host's manage callback. Other
                    // failures reset state and try again in place.
                    stop()
                    if (failure?.let { connectionNeedsSettings(it) } == true) manage()
                    else {
                        retries = 0
                        failed = false
                        retryableFailure = false
                        failure = null
                        recovery.isVisible = false
                        syncVisibility()
                    }
                }
            }, LinearLayout.LayoutParams(-2, dp(48)))
        }
        addView(recovery, LayoutParams(-1, -2, Gravity.CENTER))
        liveBadge = TextView(context).apply {
            text = context.getString(R.string.live)
            textSize = 10f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            setPadding(dp(8), 0, dp(8), 0)
            background = android.graphics.drawable.GradientDrawable().apply {
                setColor(0xb3000000.toInt())
                cornerRadius = dp(12).toFloat()
            }
            isVisible = false
            tag = "ip-camera-live"
        }
        addView(liveBadge, LayoutParams(-2, dp(22), Gravity.TOP or Gravity.END).apply {
            topMargin = dp(5)
            rightMargin = topMargin
        })
    }

    /**
     * The last frame grabbed before the player was released, which the overlay shows while
     * loading. Hosts read it after setActive(false) to keep a still image.
     */
    fun cachedLoadingPreview(): Bitmap? = lastPreview

    /**
     * False only after a failure a retry cannot fix; those wait for the reconnect button.
     */
    fun canRecoverAfterNetworkChange(): Boolean = !failed || retryableFailure

    fun mute() {
        muted = true
        player?.volume = 0f
    }

    fun restorePlaybackSound(enabled: Boolean) {
        muted = !enabled
        player?.volume = if (enabled) 1f else 0f
    }

    /**
     * The current frame at the given width, with the video's display aspect ratio. Null before
     * the first frame or while the surface is not available.
     */
    fun captureLiveFrame(width: Int): Bitmap? {
        val current = player ?: return null
        if (!firstFrameRendered || width <= 0) return null
        val size = current.videoSize
        if (size.width <= 0 || size.height <= 0) return null
        // For example, 1920 wide of a 1280 x 720 video with square pixels gives 1080 high.
        val height = (width * size.height / (size.width * size.pixelWidthHeightRatio)).toInt().coerceAtLeast(1)
        return (preview.videoSurfaceView as? TextureView)?.takeIf { it.isAvailable }?.getBitmap(width, height)
    }

    /**
     * The playing position on the clock the audio tap stamps its packets with (the period's
     * position, in µs), or null before the first frame.
     */
    fun captureSourceTimeUs(): Long? {
        val current = player ?: return null
        if (!firstFrameRendered) return null
        val timeline = current.currentTimeline
        if (timeline.isEmpty) return null
        val period = timeline.getPeriod(current.currentPeriodIndex, Timeline.Period())
        return (Util.msToUs(current.currentPosition) - period.positionInWindowUs).takeIf { it >= 0 }
    }

    /**
     * The format of the camera audio decoded within the last 2.5 s, or null. Audio is only tapped
     * when the card was built with captureMedia.
     */
    fun cameraAudioFormat(): IpLiveAudioFormat? = audioTap.recentFormat()

    fun captureCameraAudio(fromUs: Long, untilUs: Long, format: IpLiveAudioFormat): List<IpLivePcm> =
        audioTap.read(fromUs, untilUs, format)

    fun setActive(value: Boolean) {
        // Reactivation forces a store reload. A retryable failure also gets a fresh retry budget;
        // a non-retryable one stays failed.
        if (value && !active) {
            reloadSaved = true
            if (retryableFailure) {
                retries = 0
                failed = false
            }
        }
        active = value
        networkRecovery.setEnabled(value)
        if (!value) {
            mute()
            stop()
        } else syncVisibility()
    }

    private fun visible(): Boolean = playbackVisibility() == OnvifPlaybackVisibility.Play

    private fun playbackVisibility(): OnvifPlaybackVisibility =
        onvifPlaybackVisibility(active, isAttachedToWindow, isShown, getGlobalVisibleRect(Rect()), preloadLive)

    private fun syncVisibility() {
        // The saved camera and stream choice are reloaded only when reloadSaved is set: on
        // activation, on reattach, or after network recovery.
        if (active && isAttachedToWindow && reloadSaved) {
            reloadSaved = false
            try {
                val current = IpCameraStore(context).load().firstOrNull { it.id == camera.id }
                // A registered camera that is gone from the store is stopped and marked failed.
                if (current == null && registeredCamera) {
                    stop()
                    failed = true
                    return
                }
                if (current != null) {
                    registeredCamera = true
                    // Changed access details restart the stream with a fresh retry budget.
                    if (!sameIpCameraAccess(camera, current)) {
                        stop()
                        retries = 0
                        failed = false
                    }
                    camera = current
                }
                val latestSelection = streamSelection
                    ?: CameraStreamPreferences(context).read(sourceKey, streamPurpose)
                // A different stream selection restarts playback so the new stream is used.
                if (latestSelection != selectedStream) {
                    stop()
                    retries = 0
                    failed = false
                    selectedStream = latestSelection
                }
            } catch (e: Exception) {
                fail(e)
                retryableFailure = true
                return
            }
        }
        when (playbackVisibility()) {
            OnvifPlaybackVisibility.Play -> {
                player?.let { current ->
                    val resumed = current.playWhenReady
                    current.playWhenReady = true
                    // The timeout is armed only when playback resumes from paused and has not yet
                    // shown a frame, or is buffering, so scrolling does not rearm it.
                    if (!resumed && (current.playbackState == Player.STATE_BUFFERING || !firstFrameRendered)) {
                        handler.removeCallbacks(bufferingTimeout); handler.postDelayed(bufferingTimeout, 25_000)
                    }
                } ?: prepared?.let { (stream, mime) ->
                    prepared = null; play(stream, mime)
                } ?: run { if (frames == null && !connecting && !failed) start() }
            }
            OnvifPlaybackVisibility.Pause -> {
                mute()
                // Frames are read only while visible; the address is kept to read again.
                frames?.let { stop(); prepared = it }
                // In preload mode a paused card still resolves the stream in the background.
                if (preloadLive && !connecting && prepared == null && player == null && !failed) start()
                player?.playWhenReady = false
                handler.removeCallbacks(bufferingTimeout)
                liveBadge.isVisible = false
            }
            OnvifPlaybackVisibility.Release -> if (connecting || player != null || prepared != null || frames != null) {
                mute(); stop()
            }
        }
    }

    private fun start() {
        if (!PremiumRuntime.camera(context, sourceKey, false)) return
        // When bindPreview returns true, the remembered snapshot belongs to another key.
        if (connectionOverlay.bindPreview(
                CameraPreviewCache.key("ip", camera.url, camera.username, camera.password, camera.id)
            )
        ) {
            lastPreview = null
        }
        connecting = true
        status.isVisible = true
        status.text = context.getString(R.string.connecting)
        recovery.isVisible = false
        connectionOverlay.showConnection(lastPreview)
        // The status text is kept but transparent. The connection overlay shows the state instead.
        status.alpha = 0f
        val token = ++generation
        val saved = camera
        val selection = streamSelection ?: CameraStreamPreferences(context).read(sourceKey, streamPurpose)
        selectedStream = selection
        (worker ?: Executors.newSingleThreadExecutor().also { worker = it }).submit {
            val result = runCatching {
                // Reolink and Dahua channels swap between their main and sub streams; other
                // cameras keep their address.
                val stream = dahuaStream(reolinkStream(saved, selection.id), selection.id)
                stream to if (URI(stream.url).scheme == "rtsp") null
                else stream.mediaType?.let(::ipCameraVideoMime) ?: probeMime(stream)
            }
            handler.post {
                // A result from an older start(), or one that lands after the card is released, is
                // dropped so it cannot install a stale player.
                if (token != generation || playbackVisibility() == OnvifPlaybackVisibility.Release) return@post
                connecting = false
                result.onSuccess { (stream, mime) ->
                    // Off screen the stream is kept rather than played.
                    if (visible()) play(stream, mime) else prepared = stream to mime
                }
                result.onFailure { fail(it) }
            }
        }
    }

    /**
     * Requests the address once to learn its Content-Type; the body is never read. A refused
     * status fails here with that status; an unknown type leaves the player to infer it.
     */
    private fun probeMime(stream: IpCamera): String? {
        val call = (mediaClient ?: ipCameraHttpClient(stream)).newCall(Request.Builder().url(stream.url).build())
        probe = call
        call.execute().use { response ->
            if (!response.isSuccessful) throw IpCameraHttpException(response.code)
            return ipCameraVideoMime(response.header("Content-Type"))
        }
    }

    private fun play(stream: IpCamera, mime: String?) {
        if (mime == MimeTypes.IMAGE_JPEG || mime == "multipart/x-mixed-replace") return readFrames(stream, mime)
        image.isVisible = false
        // With captureMedia, decoded audio passes through the tap before it plays.
        val renderers = object : DefaultRenderersFactory(context) {
            override fun buildAudioSink(
                context: Context,
                enableFloatOutput: Boolean,
                enableAudioTrackPlaybackParams: Boolean
            ): AudioSink? = super.buildAudioSink(context, enableFloatOutput, enableAudioTrackPlaybackParams)
                ?.let { if (captureMedia) IpCameraAudioSink(it, audioTap) else it }
        }
        val current = ExoPlayer.Builder(context, renderers).build()
        firstFrameRendered = false
        player = current
        preview.player = current
        onDiagnostic?.let { observeDiagnosticVideo(current, { player === current }, it) }
        current.volume = if (muted) 0f else 1f
        current.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // Events from a player that has since been replaced or released are ignored.
                if (player !== current) return
                if (state == Player.STATE_BUFFERING && visible()) {
                    handler.removeCallbacks(bufferingTimeout); handler.postDelayed(bufferingTimeout, 25_000)
                } else if (firstFrameRendered) handler.removeCallbacks(bufferingTimeout)
            }

            override fun onRenderedFirstFrame() {
                if (player !== current) return
                PremiumRuntime.decodedLive(context)
                if (player !== current) return
                rendered("${current.videoSize.width} x ${current.videoSize.height}", current.isPlaying)
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (player === current) liveBadge.isVisible = isPlaying && visible() && status.isGone
            }

            override fun onPlayerError(error: PlaybackException) {
                DiagnosticEvents.shared.record(DiagnosticProvider.Ip, error.errorCode)
                if (player !== current) return
                // A live stream that fell behind its window returns to the live edge instead of
                // failing.
                if (recoverIpLiveWindow(current, error.errorCode)) return
                fail(error.ipCameraPlaybackFailure())
            }
        })
        current.setMediaSource(
            if (URI(stream.url).scheme == "rtsp") {
                // RTP is carried over the RTSP TCP connection instead of UDP.
                RtspMediaSource.Factory().setForceUseRtpTcp(true).createMediaSource(MediaItem.fromUri(rtspUri(stream)))
            } else {
                DefaultMediaSourceFactory(OkHttpDataSource.Factory(mediaClient ?: ipCameraHttpClient(stream)))
                    .createMediaSource(MediaItem.Builder().setUri(stream.url).setMimeType(mime).build())
            }
        )
        // The timeout is armed before prepare, and only for a visible card.
        handler.removeCallbacks(bufferingTimeout); if (visible()) handler.postDelayed(bufferingTimeout, 25_000)
        current.prepare()
        current.playWhenReady = visible()
    }

    private fun rendered(size: String, playing: Boolean) {
        (context as? MainActivity)?.liveFrame(this)
        firstFrameRendered = true
        failure = null
        handler.removeCallbacks(bufferingTimeout)
        status.isGone = true
        connectionOverlay.isGone = true
        liveBadge.isVisible = visible() && playing
        // The first rendered frame counts as a successful connection, so the retry budget is
        // restored.
        retries = 0
        onStreamStatus(true, size)
    }

    /**
     * Reads the frames of an MJPEG address, or the picture of a JPEG address every second, on the
     * worker with the camera's client, and shows each decoded one in the image. A stream that ends
     * fails as a lost connection, which the card retries.
     */
    private fun readFrames(stream: IpCamera, mime: String?) {
        frames = stream to mime
        image.isVisible = true
        val token = generation
        val client = mediaClient ?: ipCameraHttpClient(stream)
        (worker ?: Executors.newSingleThreadExecutor().also { worker = it }).submit {
            try {
                while (true) {
                    val call = client.newCall(Request.Builder().url(stream.url).build())
                    probe = call
                    call.execute().use { response ->
                        if (!response.isSuccessful) throw IpCameraHttpException(response.code)
                        val input = requireNotNull(response.body).byteStream()
                        do {
                            val jpeg = readStreamJpeg(input) ?: throw EOFException("IP camera stream ended")
                            val frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) ?: throw IpCameraUnsupportedException()
                            handler.post { if (token == generation) showFrame(frame) }
                        } while (mime != MimeTypes.IMAGE_JPEG)
                    }
                    Thread.sleep(1_000)
                }
            } catch (e: Exception) {
                // A failure after stop() or a newer start is dropped.
                handler.post { if (token == generation) fail(e) }
            }
        }
    }

    private fun showFrame(frame: Bitmap) {
        image.setImageBitmap(frame)
        if (firstFrameRendered) return
        PremiumRuntime.decodedLive(context)
        rendered("${frame.width} x ${frame.height}", true)
    }

    private fun fail(error: Throwable) {
        val message = ipCameraFailureMessage(error)
        onStreamStatus(false, context.getString(message))
        stop()
        failure = error
        status.isVisible = true
        status.text = context.getString(message)
        status.alpha = 0f
        connectionOverlay.showUnavailable(lastPreview, message)
        recoveryMessage.text = context.getString(message)
        recovery.findViewWithTag<Button>("ip-reconnect").setText(connectionRecoveryAction(error))
        recovery.isVisible = true
        failed = true
        // Only retryable errors get automatic retries. Network recovery also checks this flag.
        retryableFailure = ipCameraRetryableFailure(error)
        if (retryableFailure && networkRecovery.hasRoute() && visible()) {
            // The delay doubles from 1 s per attempt up to 30 s; a rendered first frame resets
            // the count.
            val delay = ipCameraRetryDelayMs(retries++)
            // The token is read after stop(), so any later stop, reset or new start cancels the
            // retry.
            val token = generation
            handler.postDelayed({
                if (token == generation && visible() && networkRecovery.hasRoute()) {
                    failed = false
                    syncVisibility()
                }
            }, delay)
        }
    }

    private fun stop() {
        // A frame is grabbed before the player is released, so the overlay can keep showing the
        // last image while reconnecting or after a failure.
        grabPreview()?.let {
            lastPreview = it
            connectionOverlay.updatePreview(it)
        }
        // Bumping the generation invalidates every worker result and retry already queued.
        generation++
        handler.removeCallbacksAndMessages(null)
        probe?.cancel(); probe = null
        worker?.shutdownNow(); worker = null
        connecting = false
        firstFrameRendered = false
        preview.player = null
        player?.release(); player = null
        frames = null
        audioTap.clear()
        liveBadge.isVisible = false
        prepared = null
    }

    // A bitmap is only produced while a player or frames exist and the status text is hidden: from
    // an available TextureView surface, or from the last frame. The result is 72 x 44 dp.
    private fun grabPreview(): Bitmap? = if (player != null && status.isGone) {
        (preview.videoSurfaceView as? TextureView)?.takeIf { it.isAvailable }?.getBitmap(dp(72), dp(44))
    } else if (frames != null && status.isGone) {
        (image.drawable as? BitmapDrawable)?.bitmap?.let { Bitmap.createScaledBitmap(it, dp(72), dp(44), true) }
    } else null

    // RTSP takes its credentials from the address's user info, which a saved address never holds.
    private fun rtspUri(stream: IpCamera): Uri {
        val uri = Uri.parse(stream.url)
        if (stream.username.isEmpty()) return uri
        return uri.buildUpon()
            .encodedAuthority("${Uri.encode(stream.username)}:${Uri.encode(stream.password)}@${uri.encodedAuthority}")
            .build()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Only a reattach forces another reload; the first attach relies on the initial value.
        if (wasAttached) reloadSaved = true
        wasAttached = true
        viewTreeObserver.addOnScrollChangedListener(watchScroll)
        viewTreeObserver.addOnGlobalLayoutListener(watchLayout)
        syncVisibility()
    }

    override fun onDetachedFromWindow() {
        // The observer may already be dead during detach. Removing listeners from it would throw.
        if (viewTreeObserver.isAlive) {
            viewTreeObserver.removeOnScrollChangedListener(watchScroll)
            viewTreeObserver.removeOnGlobalLayoutListener(watchLayout)
        }
        stop()
        super.onDetachedFromWindow()
    }

    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}

/*
 * Plays one camera's HLS live stream from a bridge endpoint in an ExoPlayer inside a FrameLayout,
 * with a connection overlay, a bottom recovery banner and, outside player-only mode, a column of
 * sound, fullscreen and settings buttons. setActive and window attachment call start, which checks
 * access, builds an OkHttp client and player, and hands player errors to playbackFailed; stop
 * tears everything down. The generation counter rises on every start and stop, so listener
 * callbacks and delayed retries from an older player see a mismatch and do nothing. The failed and
 * reconnect flags keep start from running again until a retry, the recovery banner or network
 * recovery clears them.
 */
package com.fenberix.app

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.widget.TooltipCompat
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.ParserException
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

import java.io.IOException

import javax.net.ssl.SSLException

import okhttp3.OkHttpClient

class BridgeCameraView(
    context: Context,
    private val connection: BridgeConnection,
    private val camera: BridgeCamera,
    name: String,
    fullscreen: () -> Unit,
    private val manage: () -> Unit,
    private val playerOnly: Boolean = false,
    fillPreview: Boolean = false,
    private val onAudible: (BridgeCameraView) -> Unit = {},
    private val onStreamStatus: (Boolean, String?) -> Unit = { _, _ -> },
    private val mediaFactory: ((BridgeConnection, BridgeCamera) -> OkHttpClient)? = null,
    networkSource: CameraNetworkSource? = null,
) : FrameLayout(context) {
    // All delayed work, both the access watch and backoff retries, is posted here, so stop can
    // drop it with one removeCallbacksAndMessages(null).
    private val handler = Handler(Looper.getMainLooper())
    // Inflated with attachToRoot false and added in init; fillPreview zooms to fill the frame,
    // otherwise the video fits with bars.
    private val video = (LayoutInflater.from(context).inflate(R.layout.onvif_live_preview, this, false) as PlayerView).apply {
        useController = false
        resizeMode = if (fillPreview) AspectRatioFrameLayout.RESIZE_MODE_ZOOM else AspectRatioFrameLayout.RESIZE_MODE_FIT
    }
    private val overlay = CameraConnectionOverlay(context)
    private val recovery = TextView(context).apply {
        tag = "bridge-live-reconnect"
        textSize = 13f; gravity = Gravity.CENTER; minHeight = dp(44); setTextColor(Palette.accent); setBackgroundColor(Palette.card)
        setPadding(dp(12), dp(8), dp(12), dp(8)); isFocusable = true; visibility = View.GONE
        // In the reconnect state the tap opens settings through manage; otherwise it resets the
        // retry count and clears failed, without which start would return at once.
        setOnClickListener { if (reconnect) manage() else { retries = 0; failed = false; start() } }
    }
    // A non-null player means playback is set up, and start returns early while it is.
    private var player: ExoPlayer? = null
    private var mediaClient: OkHttpClient? = null
    private var routeSession: BridgeRouteSession? = null
    private var active = false
    private var muted = true
    private var retries = 0
    // Captured by each start and by scheduled retries to tell whether a callback still belongs to
    // the current player.
    private var generation = 0
    // Set by unavailable; start refuses to run while it is true.
    private var failed = false
    private var reconnect = false
    private var hasPreviewFrame = false
    // Last playback error, read by networkRecovery to decide whether a restart is worth trying;
    // cleared on the first rendered frame.
    private var failure: Throwable? = null
    // Restarts playback when the network returns, unless the last failure was not network related.
    private val networkRecovery = CameraNetworkRecovery(this, networkSource) {
        // The inner test is true only for a failure outside NETWORK and CANCELLED with no
        // BridgeDirectUnavailable or BridgeCancelled cause; a null failure yields null, which also
        // lets the restart run.
        if (!reconnect && (failure?.let { connectionFailureKind(it) !in setOf(ConnectionFailureKind.NETWORK, ConnectionFailureKind.CANCELLED) && connectionFailureCauses(it).orEmpty().none { cause -> cause is BridgeDirectUnavailable || cause is BridgeCancelled } } != true)) {
            // stop runs first so the player is released and start's player guard passes.
            stop(); retries = 0; failed = false; failure = null; start()
        }
    }
    private val button = { icon: Int, title: Int, action: () -> Unit ->
        ImageButton(context).apply {
            setImageResource(icon); setColorFilter(Palette.text); setBackgroundColor(Color.TRANSPARENT); contentDescription = context.getString(title)
            TooltipCompat.setTooltipText(this, contentDescription)
            CameraButton.forIcon(icon)?.let { cameraButton(it) }
            setOnClickListener { action() }
        }
    }
    // Tapping passes the current muted flag, so a muted view turns sound on and an audible one
    // turns it off; disabled until a frame renders.
    private val sound = button(R.drawable.ic_volume_off, R.string.playback_sound) { restorePlaybackSound(muted) }.apply { isEnabled = false }
    // Re-checks stream access every second while active.
    private val accessWatch = object : Runnable {
        override fun run() {
            // The loop ends here rather than rescheduling; setActive and onAttachedToWindow post
            // it again.
            if (!active || !isAttachedToWindow) return
            if (!allowed()) { stop(); unavailable(true); return }
            handler.postDelayed(this, 1_000)
        }
    }

    init {
        setBackgroundColor(Color.BLACK)
        addView(video, LayoutParams(-1, -1))
        addView(overlay, LayoutParams(-1, -1))
        if (!playerOnly) {
            // The source label depends only on whether the connection has a direct profile.
            addView(CameraColumnOverlay(context, name, if (connection.direct != null) CameraSource.HomeAssistant else CameraSource.Bridge, listOf(
                sound,
                button(R.drawable.ic_fullscreen, R.string.camera_fullscreen, fullscreen),
                button(R.drawable.ic_settings, R.string.settings, manage))), LayoutParams(-1, -1))
            setOnClickListener { fullscreen() }
        }
        // Full width, content height, pinned to the bottom with a 56dp margin outside player-only
        // mode.
        addView(recovery, LayoutParams(-1, -2, Gravity.BOTTOM).apply { bottomMargin = if (playerOnly) 0 else dp(56) })
        overlay.showConnection()
    }

    // Outside player-only mode the view keeps a 16:9 aspect ratio.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // For example, a width of 1080px gives an exact height of 1080 * 9 / 16 = 607px after
        // integer division.
        super.onMeasure(widthMeasureSpec, if (playerOnly) heightMeasureSpec else View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(widthMeasureSpec) * 9 / 16, View.MeasureSpec.EXACTLY))
    }

    fun setActive(value: Boolean) {
        // Repeated calls with the same value do nothing.
        if (active == value) return
        active = value
        networkRecovery.setEnabled(value)
        // failed is cleared only outside the reconnect state, so an auth failure stays shown until
        // the user acts; removing accessWatch before posting keeps a single watch loop.
        if (value) { retries = 0; if (!reconnect) failed = false; start(); handler.removeCallbacks(accessWatch); handler.post(accessWatch) }
        else { stop(); mute() }
    }

    fun mute() { restorePlaybackSound(false) }
    fun playbackAudible() = !muted
    fun expandedSoundControl(): View = sound
    fun restorePlaybackSound(enabled: Boolean) {
        // True only when going from muted to audible, so onAudible fires once per unmute, not on
        // repeated enables.
        val shouldPlay = enabled && muted
        muted = !enabled
        if (shouldPlay) onAudible(this)
        // muted is stored even with no player, and start applies it to the next player.
        player?.volume = if (muted) 0f else 1f
        sound.setImageResource(if (muted) R.drawable.ic_volume_off else R.drawable.ic_volume)
    }

    // Streaming needs the camera flag, the premium check, and a saved connection that still
    // matches endpoint, device id, token and direct profile with this camera streamable; any error
    // while loading the store counts as not allowed.
    private fun allowed() = camera.canStream &&
        PremiumRuntime.camera(context, CameraArrangement.key("bridge", connection.endpoint, camera.id), false) &&
        runCatching {
            BridgeStore(context).load().any {
                val canonical = it.endpoint == connection.endpoint &&
                    it.deviceId == connection.deviceId &&
                    it.token == connection.token &&
                    it.sameDirectProfile(connection)
                canonical && it.cameras.any { current -> current.id == camera.id && current.canStream }
            }
        }.getOrDefault(false)

    private fun start() {
        // Needs an active, attached view with no player and no failure pending.
        if (!active || !isAttachedToWindow || player != null || failed) return
        if (!allowed()) { unavailable(true); return }
        overlay.bindPreview(CameraPreviewCache.key("bridge", connection.endpoint, connection.deviceId, connection.token, camera.id))
        hasPreviewFrame = false
        // The first watch tick comes a second later, because allowed was just checked.
        handler.removeCallbacks(accessWatch); handler.postDelayed(accessWatch, 1_000)
        recovery.visibility = View.GONE; overlay.showConnection()
        // Captured so errors thrown during setup are ignored if a stop has happened since.
        val expected = ++generation
        try {
            // A supplied factory wins; otherwise a route session is created and kept so stop can
            // close it.
            val client = mediaFactory?.invoke(connection, camera) ?: run {
                val session = BridgeRouteSession(context, connection)
                routeSession = session
                bridgeMediaClient(connection, camera, session = session)
            }
            mediaClient = client
            // Load errors are not retried by the player; playbackFailed decides on retries.
            val policy = object : DefaultLoadErrorHandlingPolicy(0) {
                override fun getRetryDelayMsFor(info: LoadErrorHandlingPolicy.LoadErrorInfo) = C.TIME_UNSET
            }
            ExoPlayer.Builder(context)
                .setMediaSourceFactory(DefaultMediaSourceFactory(OkHttpDataSource.Factory(client)).setLoadErrorHandlingPolicy(policy))
                .build().also { ready ->
                    player = ready
                    video.player = ready
                    ready.volume = if (muted) 0f else 1f
                    ready.addListener(object : Player.Listener {
                        // Rejects callbacks from a player that was stopped, replaced or outlived
                        // the view's active, attached state.
                        private fun valid() = expected == generation && active && isAttachedToWindow && player === ready
                        override fun onRenderedFirstFrame() {
                            if (!valid()) return
                            // Access is checked again at the first frame, since it may have
                            // changed during loading.
                            if (!allowed()) { stop(); unavailable(true); return }
                            overlay.visibility = View.GONE
                            recovery.visibility = View.GONE
                            sound.isEnabled = true
                            failure = null
                            retries = 0
                            hasPreviewFrame = true
                            PremiumRuntime.decodedLive(context)
                            (context as? MainActivity)?.liveFrame(this@BridgeCameraView)
                            onStreamStatus(true, null)
                        }

                        override fun onPlayerError(error: PlaybackException) {
                            if (valid()) playbackFailed(error)
                        }
                    })
                    ready.setMediaItem(
                        MediaItem.Builder()
                            .setUri("${connection.endpoint}/v1/cameras/${camera.id}/hls/index.m3u8")
                            .setMimeType(MimeTypes.APPLICATION_M3U8)
                            .build(),
                    )
                    ready.prepare()
                    ready.playWhenReady = true
                }
        } catch (cause: Exception) {
            if (expected == generation) playbackFailed(cause)
        }
    }

    private fun playbackFailed(error: Throwable) {
        failure = error
        // The cause chain is capped at 16 entries, so a looping chain cannot run forever.
        val causes = generateSequence(error) { it.cause }.take(16).toList()
        // The player's HTTP status is preferred over a bridge status; either may be absent.
        val code = causes.filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
            .firstOrNull()?.responseCode
            ?: causes.filterIsInstance<BridgeHttpException>().firstOrNull()?.statusCode
        val directRequired = causes.any { it is BridgeDirectRequired }
        val needsReconnect = directRequired || code == 401 || code == 403 || connectionNeedsSettings(error)
        val directUnavailable = causes.any { it is BridgeDirectUnavailable }
        // Retryable statuses, or no status with an IOException anywhere in the chain that is
        // neither SSL nor a parse failure.
        val transient = code in listOf(408, 500, 502, 503, 504) ||
            (code == null && causes.any { it is IOException } && causes.none { it is SSLException || it is ParserException })
        val retryable = !needsReconnect && !directUnavailable && transient
        // stop bumps generation before unavailable sets failed, so no stale callback can undo this
        // state.
        stop()
        unavailable(
            reconnect = needsReconnect,
            message = connectionFailureMessage(error, R.string.ha_stream_unavailable),
        )
        // These messages replace the generic one set by unavailable.
        if (directRequired) overlay.showUnavailable(null, R.string.ha_direct_pair_again)
        if (directUnavailable) overlay.showUnavailable(null, R.string.bridge_direct_unavailable)
        // At most three retries, and only while active, attached and with a network route.
        if (!retryable || retries >= 3 || !active || !isAttachedToWindow || !networkRecovery.hasRoute()) return
        val expected = generation
        // Backoff doubles: retries 0, 1 and 2 wait 1s, 2s and 4s; after that retries is 3 and no
        // more are scheduled.
        val delay = 1_000L shl retries
        retries += 1
        // failed must be cleared here, since unavailable set it and start would refuse otherwise.
        handler.postDelayed({ if (expected == generation && active && isAttachedToWindow && networkRecovery.hasRoute()) { failed = false; start() } }, delay)
    }

    private fun unavailable(reconnect: Boolean, message: Int = if (reconnect) R.string.scrypted_access_invalid else R.string.ha_stream_unavailable) {
        failed = true; this.reconnect = reconnect; sound.isEnabled = false; overlay.showUnavailable(null, message)
        recovery.setText(if (reconnect) R.string.scrypted_reconnect else R.string.retry); recovery.visibility = View.VISIBLE
        onStreamStatus(false, null)
    }

    private fun stop() {
        // When a frame was shown, a 320x180 snapshot is kept in the overlay as a preview; any
        // failure to capture is ignored.
        if (hasPreviewFrame) runCatching { (video.videoSurfaceView as? TextureView)?.takeIf { it.isAvailable }?.getBitmap(320, 180) }.getOrNull()
            ?.let(overlay::updatePreview)
        hasPreviewFrame = false
        generation += 1
        handler.removeCallbacksAndMessages(null)
        video.player = null
        player?.release(); player = null
        sound.isEnabled = false
        routeSession?.close()
        routeSession = null
        // Open calls are cancelled and pooled connections evicted on the dispatcher's executor,
        // not the calling thread.
        mediaClient?.let { client -> client.dispatcher.cancelAll(); client.dispatcher.executorService.execute(client.connectionPool::evictAll) }
        mediaClient = null
        onStreamStatus(false, null)
    }

    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    // Starting on attach covers a view made active before it was attached.
    override fun onAttachedToWindow() { super.onAttachedToWindow(); start(); if (active) handler.post(accessWatch) }
    // Detaching releases the player and turns sound off before the view leaves the window.
    override fun onDetachedFromWindow() { stop(); mute(); super.onDetachedFromWindow() }
}

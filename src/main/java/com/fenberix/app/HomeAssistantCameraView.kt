/*
 * Shows one Home Assistant camera as a tile that switches between a snapshot and live video.
 * Attaching or setActive(true) calls sync, which opens a snapshot or a live request only when
 * nothing is running and no failure is pending. open does the network work on a single-thread
 * executor and posts each result back to the main handler, where it is dropped unless its request
 * number still equals generation. A result becomes a shown bitmap, an HLS player (play) or a
 * WebRTC page (rtc); stop tears all of these down and bumps generation. The internal fields are
 * shared with the bridge, page client and playback listener classes, which call ready, buffering,
 * rtcFailed and showFailure.
 */
package com.fenberix.app

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.TextureView
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Live tile for one Home Assistant camera. Until live playback is asked for it shows the camera
 * proxy snapshot. Live playback uses WebRTC when the camera offers it, signalled over the Home
 * Assistant socket and played in a locked local page, and HLS through ExoPlayer otherwise or when
 * WebRTC fails on a socket that is still open.
 */
@androidx.annotation.OptIn(androidx.media3.common.util.UnstableApi::class)
class HomeAssistantCameraView(
    context: Context,
    private val connection: HomeAssistantConnection,
    internal val camera: HomeAssistantCamera,
    fullscreen: () -> Unit,
    private val manage: () -> Unit,
    internal val fullscreenMode: Boolean = false,
    internal var live: Boolean = false,
    internal val columnMode: Boolean = false,
    internal val fillPreview: Boolean = false,
    private val onStreamStatus: (Boolean, String?) -> Unit = { _, _ -> },
    internal val onDiagnostic: ((DiagnosticVideoObservation) -> Unit)? = null,
) : FrameLayout(context) {
    // Carries the stall timer, posted results and automatic retries; stop removes all of its
    // pending callbacks.
    internal val handler = Handler(Looper.getMainLooper())
    // Bumped by every stop, so results and page callbacks of an older request are ignored.
    internal var generation = 0
    internal var web: WebView? = null
    internal var rtcSession: String? = null
    // Both are reset on each rtc start and in closeWeb, so nothing from an earlier WebRTC attempt
    // carries into the next.
    internal val localCandidates = mutableListOf<JSONObject>()
    // Starts muted, as the page's video element does.
    internal var muted = true
    internal var player: ExoPlayer? = null
    // Identifies this camera in the PremiumRuntime.camera checks made by startLive and open.
    private val key = CameraArrangement.key("ha", connection.baseUrl, camera.entityId)
    private val frame = HomeAssistantCameraFrame(context, this)
    // With fillPreview the snapshot is cropped to fill the tile; otherwise the whole picture is
    // fitted inside it.
    private val image = ImageView(context).apply { scaleType = if (fillPreview) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER }
    private val video = (LayoutInflater.from(context).inflate(R.layout.onvif_live_preview, frame, false) as PlayerView).apply {
        useController = false
        resizeMode = if (fillPreview) AspectRatioFrameLayout.RESIZE_MODE_ZOOM else AspectRatioFrameLayout.RESIZE_MODE_FIT
        // Hidden while idle, so its black shutter does not cover the snapshot.
        visibility = GONE
    }
    private val overlay = CameraConnectionOverlay(context)
    private var client: HomeAssistantClient? = null
    private var worker: ExecutorService? = null
    // active follows setActive; loading is true from open until its result is handled or stop
    // runs.
    private var active = false
    private var loading = false
    // loaded means a snapshot is showing, so sync fetches no new one unless live is set.
    private var loaded = false
    // While failed is true, sync does nothing until a retry or the recovery action clears it.
    private var failed = false
    private var failure: Throwable? = null
    // Counts automatic retries since the last success or reset; showFailure stops scheduling them
    // at 3.
    private var retries = 0
    // Set in ready only when an ExoPlayer is playing, since stop takes its still from the player's
    // surface.
    private var hasFrame = false
    // A network change restarts the tile unless it failed in a way a retry cannot mend.
    private val networkRecovery = CameraNetworkRecovery(this) {
        // != false treats a null failure (nothing failed, or a stream that just ended) the same as
        // a retryable one.
        if (failure?.let(::homeAssistantRetryableFailure) != false) {
            stop(); failed = false; failure = null; retries = 0; loaded = false; sync()
        }
    }
    // A live request that shows no picture for 25 s, or stays buffering that long, fails as a timeout.
    private val stall = Runnable { showFailure(SocketTimeoutException("Home Assistant video stalled")) }
    // Disabled until ready; the click passes the current muted value, so a muted tile turns sound
    // on and vice versa.
    private val sound = ImageButton(context).apply {
        setImageResource(R.drawable.ic_volume_off); setColorFilter(Palette.text); setBackgroundColor(Color.TRANSPARENT)
        contentDescription = context.getString(R.string.playback_sound); cameraButton(CameraButton.Sound); isEnabled = false
        setOnClickListener { setSound(muted) }
    }
    private val recovery = TextView(context).apply {
        tag = "ha-live-reconnect"
        textSize = 13f; gravity = Gravity.CENTER; minHeight = dp(44); setTextColor(Palette.accent); setBackgroundColor(Palette.card)
        setPadding(dp(12), dp(8), dp(12), dp(8)); isFocusable = true; visibility = GONE
        // Failures that need settings open them; others try again with a fresh retry budget.
        setOnClickListener {
            // == true sends a null failure to the retry branch, not to settings.
            if (failure?.let(::connectionNeedsSettings) == true) manage()
            else { failed = false; failure = null; retries = 0; loaded = false; visibility = GONE; sync() }
        }
    }

    // Builds a transparent control button tinted with the text colour, tagging it when
    // CameraButton knows the icon.
    private fun button(icon: Int, label: Int, click: () -> Unit) = ImageButton(context).apply {
        setImageResource(icon); setColorFilter(Palette.text); setBackgroundColor(Color.TRANSPARENT); contentDescription = context.getString(label); setOnClickListener { click() }
        CameraButton.forIcon(icon)?.let { cameraButton(it) }
    }

    init {
        setBackgroundColor(Color.BLACK)
        addView(frame, LayoutParams(-1, -1))
        frame.addView(image, LayoutParams(-1, -1))
        frame.addView(video, LayoutParams(-1, -1))
        frame.addView(overlay, LayoutParams(-1, -1))
        // Fullscreen mode has no column controls and no tap-to-fullscreen, and its recovery bar
        // sits at the very bottom rather than 56 dp above it.
        if (!fullscreenMode) {
            frame.addView(CameraColumnOverlay(context, camera.name, CameraSource.HomeAssistant, listOf(
                sound,
                button(R.drawable.ic_fullscreen, R.string.camera_fullscreen, fullscreen),
                button(R.drawable.ic_settings, R.string.settings, manage))), LayoutParams(-1, -1))
            setOnClickListener { fullscreen() }
        }
        frame.addView(recovery, LayoutParams(-1, -2, Gravity.BOTTOM).apply { bottomMargin = if (fullscreenMode) 0 else dp(56) })
        // After a failure a tap anywhere on the overlay acts like the recovery action.
        overlay.setOnClickListener { if (failed) recovery.performClick() }
        overlay.bindPreview(CameraPreviewCache.key("ha", connection.baseUrl, connection.token, camera.entityId))
        overlay.showConnection()
    }

    fun setActive(value: Boolean) {
        // Becoming active clears retryable failures only; the others wait for the recovery action.
        if (value && !active && failure?.let(::homeAssistantRetryableFailure) != false) {
            failed = false; failure = null; retries = 0; loaded = false
        }
        active = value
        networkRecovery.setEnabled(value)
        // Going inactive tears playback down and turns sound off, so a tile that comes back starts
        // muted.
        if (value) sync() else { stop(); setSound(false) }
    }

    fun startLive() {
        // Without the premium check live stays false, so the tile keeps showing snapshots.
        if (!PremiumRuntime.camera(context, key, false)) return
        live = true
        sync()
    }

    private fun sync() {
        // Any running request, player or page, or a pending failure, means there is nothing to
        // start.
        if (!active || !isAttachedToWindow || failed || loading || player != null || web != null) return
        // Live asks for a stream; otherwise a snapshot is fetched only if none is showing yet.
        if (live) open(true) else if (!loaded) open(false)
    }

    // Created lazily; stop shuts it down and clears it, so the next open gets a fresh thread.
    internal fun executor(): ExecutorService = worker ?: Executors.newSingleThreadExecutor().also { worker = it }

    private fun open(stream: Boolean) {
        if (!PremiumRuntime.camera(context, key, false)) { overlay.showUnavailable(null); return }
        // A client that cannot be built fails at once, before any request number is taken.
        val api = runCatching { HomeAssistantClient(connection.baseUrl, connection.token, context, connection.localRoute) }
            .getOrElse { showFailure(it); return }
        // request captures the new generation; later checks compare it to see whether stop ran
        // meanwhile.
        val request = ++generation
        client = api; loading = true; recovery.visibility = GONE; overlay.showConnection()
        // Only streams arm the stall timer; a snapshot has no timeout here.
        if (stream) handler.postDelayed(stall, 25_000)
        executor().submit {
            val result = runCatching {
                // Fetching and decoding both run on the worker thread, off the main thread.
                if (!stream) snapshot(api.image(camera.entityId))
                else {
                    val channel = api.socket()
                    // A server without the capabilities command can still stream HLS.
                    val kinds = runCatching { channel.capabilities(camera.entityId) }
                        .getOrElse { if (it is HomeAssistantOperationUnavailableException) setOf("hls") else throw it }
                    when {
                        "web_rtc" in kinds -> channel to channel.webRtcConfig(camera.entityId)
                        "hls" in kinds -> channel.use { it.stream(camera.entityId) }.also(api::warmHls)
                        else -> throw HomeAssistantOperationUnavailableException()
                    }
                }
            }
            handler.post {
                // A stale result is discarded, and a decoded bitmap is recycled so it is not
                // leaked.
                if (request != generation) { (result.getOrNull() as? Bitmap)?.recycle(); return@post }
                loading = false
                result.onSuccess { value ->
                    when (value) {
                        is Bitmap -> {
                            // The client is closed once the snapshot shows; if live was set
                            // meanwhile, sync now opens the stream because loading is false.
                            loaded = true; image.setImageBitmap(value); overlay.updatePreview(value); overlay.visibility = GONE
                            (context as? MainActivity)?.liveFrame(this@HomeAssistantCameraView)
                            client?.close(); client = null
                            if (live) sync()
                        }
                        is String -> play(value)
                        is Pair<*, *> -> rtc(request, value.first as HomeAssistantSocket, value.second as JSONObject)
                    }
                }.onFailure { showFailure(it) }
            }
        }
    }

    // The first decode reads only the size; outside 1..8192 on either side require throws
    // IllegalArgumentException. The sample is a power of two: width 4000 gives 4000/1280 = 3,
    // highestOneBit 2, so half size; width 1000 gives 0, raised to 1.
    private fun snapshot(encoded: ByteArray): Bitmap {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(encoded, 0, encoded.size, bounds)
        require(bounds.outWidth in 1..8192 && bounds.outHeight in 1..8192)
        val decode = BitmapFactory.Options().apply { inSampleSize = Integer.highestOneBit((bounds.outWidth / 1280).coerceAtLeast(1)) }
        return BitmapFactory.decodeByteArray(encoded, 0, encoded.size, decode) ?: throw IOException("Invalid camera snapshot")
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun rtc(request: Int, channel: HomeAssistantSocket, config: JSONObject) {
        rtcSession = null; localCandidates.clear()
        // The page loads nothing from the network, keeps no storage and is denied every permission.
        val page = WebView(context).apply {
            setBackgroundColor(Color.BLACK)
            settings.javaScriptEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.blockNetworkLoads = true
            settings.domStorageEnabled = false
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            webChromeClient = HomeAssistantDenyPermissionsClient()
            webViewClient = HomeAssistantPageClient(request, this@HomeAssistantCameraView, config)
        }
        web = page
        // The bridge is registered before the page loads, so window.HomeAssistantRtc exists when
        // its script runs.
        page.addJavascriptInterface(HomeAssistantRtcBridge(this, request, page, channel), BRIDGE)
        frame.addView(page, 1, LayoutParams(-1, -1))
        // The page is loaded from the inline string under ORIGIN as its base URL.
        page.loadDataWithBaseURL(ORIGIN, PAGE, "text/html", "UTF-8", null)
    }

    /** WebRTC failed: a socket still open falls back to HLS, a closed one shows its failure. */
    internal fun rtcFailed(request: Int, channel: HomeAssistantSocket, failure: Throwable? = null) {
        // A failure from a superseded request is ignored.
        if (request != generation) return
        closeWeb()
        // A closed socket cannot ask for HLS, so its own cause is shown when no failure was passed
        // in.
        if (channel.isStopped) { showFailure(failure ?: channel.failureCause); return }
        // A null client means stop has run, so there is nothing to fall back for.
        val api = client ?: return
        executor().submit {
            // Same HLS request as in open, reusing the socket the WebRTC attempt held open.
            val result = runCatching { channel.use { it.stream(camera.entityId) }.also(api::warmHls) }
            handler.post { if (request == generation) result.onSuccess(::play).onFailure { showFailure(it) } }
        }
    }

    // Needs the live client for its HTTP stack; a stopped tile returns without building a player.
    private fun play(url: String) {
        val api = client ?: return
        val current = ExoPlayer.Builder(context).build()
        player = current
        video.player = current
        video.visibility = VISIBLE
        current.volume = if (muted) 0f else 1f
        // Each player gets its own listener and a fresh BooleanRef, so nothing is shared with an
        // earlier player.
        current.addListener(HomeAssistantPlaybackListener(this, current, Ref.BooleanRef()))
        // The player === current check makes the diagnostic observer ignore a player that has been
        // replaced.
        onDiagnostic?.let { observeDiagnosticVideo(current, { player === current }, it) }
        current.setMediaSource(HlsMediaSource.Factory(OkHttpDataSource.Factory(api.http)).createMediaSource(MediaItem.fromUri(url)))
        current.prepare()
        current.playWhenReady = true
    }

    // Called when video starts playing; clears the failure state and resets the retry budget.
    internal fun ready() {
        handler.removeCallbacks(stall)
        overlay.visibility = GONE; recovery.visibility = GONE; sound.isEnabled = true
        failed = false; failure = null; retries = 0; hasFrame = player != null
        // Reports, for example, "1920 x 1080", or null when there is no player or no known video
        // size yet.
        onStreamStatus(true, player?.videoSize?.takeIf { it.width > 0 }?.let { "${it.width} x ${it.height}" })
    }

    // Each buffering spell restarts the full 25 s stall timer.
    internal fun buffering() {
        overlay.showConnection()
        handler.removeCallbacks(stall); handler.postDelayed(stall, 25_000)
    }

    // stop runs first, so the generation checked by a scheduled retry is the bumped one.
    internal fun showFailure(error: Throwable? = null) {
        stop()
        failed = true; failure = error
        // A stream that simply ended carries no error and is retried like a network failure.
        val message = error?.let(::homeAssistantFailureMessage) ?: R.string.ha_live_failed
        overlay.showUnavailable(null, message)
        recovery.setText(if (error?.let(::connectionNeedsSettings) == true) R.string.ha_reconnect else R.string.retry)
        recovery.visibility = VISIBLE
        // No automatic retry for non-retryable errors, after three retries, when inactive, or when
        // there is no network route.
        if (error?.let(::homeAssistantRetryableFailure) == false || retries >= 3 || !active || !networkRecovery.hasRoute()) return
        val expected = generation
        // The delay comes from the count before it is incremented (0, 1, 2); clearing failed lets
        // sync reopen the tile.
        handler.postDelayed({ if (expected == generation && active && isAttachedToWindow && networkRecovery.hasRoute()) { failed = false; sync() } }, streamRetryDelay(retries++))
    }

    // The JavaScript interface is removed and the view detached before it is destroyed.
    private fun closeWeb() {
        web?.let { page -> page.removeJavascriptInterface(BRIDGE); frame.removeView(page); page.destroy() }
        web = null; rtcSession = null; localCandidates.clear()
    }

    private fun stop() {
        // The last HLS frame becomes the overlay's still, so a stopped tile is not blank.
        if (hasFrame) runCatching { (video.videoSurfaceView as? TextureView)?.takeIf { it.isAvailable }?.getBitmap(320, 180) }.getOrNull()
            ?.let(overlay::updatePreview)
        hasFrame = false
        // Bumping generation makes any result, page callback or retry still in flight be dropped.
        generation++
        handler.removeCallbacksAndMessages(null)
        loading = false
        closeWeb()
        video.player = null
        video.visibility = GONE
        player?.release(); player = null
        // shutdownNow interrupts a fetch that is still running on the worker.
        worker?.shutdownNow(); worker = null
        client?.close(); client = null
        sound.isEnabled = false
        onStreamStatus(false, null)
    }

    // enabled true unmutes; the value reaches both the ExoPlayer volume and the page's setMuted.
    private fun setSound(enabled: Boolean) {
        muted = !enabled
        sound.setImageResource(if (muted) R.drawable.ic_volume_off else R.drawable.ic_volume)
        player?.volume = if (muted) 0f else 1f
        web?.evaluateJavascript("setMuted($muted)", null)
    }

    internal fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    // Attaching resumes playback when the tile is already active.
    override fun onAttachedToWindow() { super.onAttachedToWindow(); sync() }
    override fun onDetachedFromWindow() { stop(); setSound(false); super.onDetachedFromWindow() }

    private companion object {
        /**
         * Inserted into PAGE as the window property the script calls, and used to add and remove
         * the interface.
         */
        const val BRIDGE = "HomeAssistantRtc"
        /**
         * Base URL for the inline page; with network loads blocked, nothing is fetched from it.
         */
        const val ORIGIN = "https://appassets.androidplatform.net/"
        // Receive-only peer: the offer and local candidates go out through the bridge, the
        // answer and remote candidates come back through receive().
        val PAGE = """<!doctype html><meta name="viewport" content="width=device-width,initial-scale=1">
<style>html,body{margin:0;height:100%;background:#000;overflow:hidden}video{width:100%;height:100%;object-fit:contain}</style>
<video autoplay playsinline muted></video><script>
const video = document.querySelector('video'), rtc = window.$BRIDGE;
let pc = null, done = false;
function setMuted(value) { video.muted = value; }
function fail() { if (!done) { done = true; rtc.failed(); } }
function gathered() {
  return new Promise(resolve => {
    if (pc.iceGatheringState === 'complete') resolve();
    else pc.addEventListener('icegatheringstatechange', () => { if (pc.iceGatheringState === 'complete') resolve(); });
  });
}
function start(config) {
  try {
    const upfront = !!config.getCandidatesUpfront;
    pc = new RTCPeerConnection(config.configuration || {});
    pc.addTransceiver('video', {direction: 'recvonly'});
    pc.addTransceiver('audio', {direction: 'recvonly'});
    if (config.dataChannel) pc.createDataChannel(config.dataChannel);
    pc.ontrack = e => { if (e.streams[0] && video.srcObject !== e.streams[0]) video.srcObject = e.streams[0]; };
    pc.onconnectionstatechange = () => { if (pc.connectionState === 'failed') fail(); };
    pc.onicecandidate = e => { if (e.candidate && !upfront) rtc.candidate(JSON.stringify(e.candidate.toJSON())); };
    pc.createOffer().then(offer => pc.setLocalDescription(offer)).then(() => upfront ? gathered() : null)
      .then(() => rtc.offer(pc.localDescription.sdp)).catch(fail);
  } catch (e) { fail(); }
}
function receive(event) {
  if (!pc || done) return;
  if (event.type === 'answer') pc.setRemoteDescription({type: 'answer', sdp: event.answer}).catch(fail);
  else if (event.type === 'candidate' && event.candidate) {
    const c = typeof event.candidate === 'string' ? {candidate: event.candidate, sdpMLineIndex: 0} : event.candidate;
    pc.addIceCandidate(c).catch(() => {});
  }
}
function report() {
  if (video.videoWidth > 0 && video.videoHeight > 0)
    rtc.diagnostic(video.videoWidth, video.videoHeight, !!video.srcObject && video.srcObject.getAudioTracks().length > 0);
}
video.addEventListener('playing', () => { rtc.ready(); report(); });
video.addEventListener('resize', report);
video.addEventListener('waiting', () => rtc.buffering());
</script>"""
    }
}

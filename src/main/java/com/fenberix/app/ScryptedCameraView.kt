/*
 * Shows one Scrypted camera as a tile that fetches a snapshot or a stream handle on a worker
 * thread and, for streams, layers an IpCameraCard over the image. sync() is the central gate, run
 * on attach, layout, scroll, activation and network recovery: it stops live playback when the view
 * is hidden or off screen, and otherwise picks live, snapshot or an unavailable notice. Every
 * fetch and stopLive bumps generation, and results posted back to the main thread are dropped
 * unless that generation still matches and the view is active and attached. Failures set failed
 * and failure, which block sync until the recovery action, activation, network recovery or a
 * scheduled network retry clears them.
 */
package com.fenberix.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * reconnect defaults to manage and is called for failures that need settings; liveMode selects
 * fullscreen stream preferences; preloadLive requests live from the start and skips the on-screen
 * rectangle check in sync.
 */
@androidx.annotation.OptIn(androidx.media3.common.util.UnstableApi::class)
class ScryptedCameraView(
    context: Context,
    private val connection: ScryptedConnection,
    private val camera: ScryptedCamera,
    name: String,
    fullscreen: () -> Unit,
    private val manage: () -> Unit,
    private val liveMode: Boolean = false,
    private val playerOnly: Boolean = false,
    fillPreview: Boolean = false,
    private val onAudible: (ScryptedCameraView) -> Unit = {},
    private val selectionOverride: StreamSelection? = null,
    private val onStreamStatus: (Boolean, String?) -> Unit = { _, _ -> },
    private val preloadLive: Boolean = false,
    private val onDiagnostic: ((DiagnosticVideoObservation) -> Unit)? = null,
    private val reconnect: () -> Unit = manage,
    networkSource: CameraNetworkSource? = null,
) : FrameLayout(context) {
    // Main-thread handler that holds only the delayed network retries, so stopLive can clear all
    // its callbacks.
    private val handler = Handler(Looper.getMainLooper())
    private val image = ImageView(context).apply { scaleType = if (fillPreview) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER }
    private val overlay = CameraConnectionOverlay(context)
    // Counter captured by each fetch; any later fetch or stopLive makes older worker results
    // stale.
    private var generation = 0
    private var active = false
    private var requestedLive = liveMode || preloadLive
    // Counts network retries, feeds streamRetryDelay, and stops scheduling once it reaches 3;
    // success and every recovery path reset it.
    private var retries = 0
    private var muted = true
    private var live: IpCameraCard? = null
    private var api: ScryptedClient? = null
    private var worker: ExecutorService? = null
    // loaded is true once a snapshot is shown; loading is true while a worker request is in
    // flight, so sync and startLive do not start a second one.
    private var loaded = false
    private var loading = false
    // Resets only when there is no failure or a network-kind one, and the live card, if any, can
    // recover; it then tears down live playback and reruns sync from a clean state.
    private val networkRecovery = CameraNetworkRecovery(this, networkSource) {
        if ((failure == null || connectionFailureKind(failure!!) == ConnectionFailureKind.NETWORK)
            && (live == null || live!!.canRecoverAfterNetworkChange())
        ) {
            stopLive()
            failed = false
            failure = null
            retries = 0
            loaded = false
            sync()
        }
    }

    private var failed = false
    private var failure: Throwable? = null
    private val watch = ViewTreeObserver.OnGlobalLayoutListener { sync() }
    private val scroll = ViewTreeObserver.OnScrollChangedListener { sync() }
    private val sound: ImageButton = ImageButton(context).apply {
        setImageResource(R.drawable.ic_volume_off)
        setColorFilter(Palette.text); setBackgroundColor(Color.TRANSPARENT); contentDescription = context.getString(R.string.playback_sound); cameraButton(CameraButton.Sound)
        // Passes the current muted flag as the new sound-on value, so each tap flips it, and
        // reports to onAudible only when sound ended up on.
        setOnClickListener { restorePlaybackSound(muted); if (!muted) onAudible.invoke(this@ScryptedCameraView) }
    }

    private val recoveryAction = TextView(context).apply {
        tag = "scrypted-live-reconnect"
        textSize = 13f; gravity = Gravity.CENTER; setTextColor(Palette.accent); minHeight = dp(44); visibility = GONE
        setPadding(dp(12), dp(8), dp(12), dp(8)); setBackgroundColor(Palette.card); isFocusable = true
        setOnClickListener {
            val current = failure
            // Failures that need settings go to reconnect; any other failure is cleared and either
            // live is restarted or the snapshot is reloaded.
            if (current != null && connectionNeedsSettings(current)) reconnect()
            else {
                failed = false; failure = null; retries = 0; visibility = GONE; if (requestedLive) startLive() else { loaded = false; sync() }
            }
        }
    }

    private fun button(icon: Int, label: Int, click: () -> Unit) = ImageButton(context).apply {
        setImageResource(icon); setColorFilter(Palette.text); setBackgroundColor(Color.TRANSPARENT); contentDescription = context.getString(label); setOnClickListener { click() }
        CameraButton.forIcon(icon)?.let { cameraButton(it) }
    }

    init {
        setBackgroundColor(Color.BLACK)
        addView(image, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        addView(overlay, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // playerOnly leaves out the name and button column and the tap-to-fullscreen handler.
        if (!playerOnly) {
            addView(CameraColumnOverlay(context, name, CameraSource.Scrypted, listOf(
                button(R.drawable.ic_fullscreen, R.string.camera_fullscreen, fullscreen),
                button(R.drawable.ic_settings, R.string.settings, manage))), FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); setOnClickListener { fullscreen() }
        }
        // Added last so the reconnect bar draws above the image, overlay and controls.
        addView(recoveryAction, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        overlay.setOnClickListener { if (failed) recoveryAction.performClick() }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Outside playerOnly the height is forced to 16:9 of the width, so 1280 pixels wide gives
        // 720 high.
        val height = if (playerOnly) heightMeasureSpec else MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) * 9 / 16, MeasureSpec.EXACTLY)
        super.onMeasure(widthMeasureSpec, height)
    }

    fun setActive(value: Boolean) {
        // Becoming active clears earlier failures only when none exist or they are network-kind;
        // settings failures stay until the user acts. Without live requested, the snapshot is
        // refetched.
        if (value && !active && (failure == null || connectionFailureKind(failure!!) == ConnectionFailureKind.NETWORK)) {
            failed = false; failure = null; retries = 0; if (!requestedLive) loaded = false
        }
        active = value
        networkRecovery.setEnabled(value)
        if (!value) stop() else sync()
    }

    fun mute() { muted = true; live?.mute(); sound.setImageResource(R.drawable.ic_volume_off) }
    fun playbackAudible() = !muted
    fun expandedSoundControl(): View = sound
    // value true means sound on. In television mode, for tiles neither live nor preloaded, sound
    // on also starts the stream and sound off stops it.
    fun restorePlaybackSound(value: Boolean) {
        muted = !value
        sound.setImageResource(if (value) R.drawable.ic_volume else R.drawable.ic_volume_off)
        live?.restorePlaybackSound(value)
        if (!liveMode && !preloadLive && TelevisionMode.enabled(context)) {
            if (value) { failed = false; requestedLive = true; startLive() } else { requestedLive = false; stopLive() }
        }
    }

    private fun sync() {
        if (!active || !isAttachedToWindow) return
        // Hidden or fully clipped tiles drop live playback; preloadLive tiles keep playing while
        // attached and shown even if off screen.
        if (!isShown || (!preloadLive && !getGlobalVisibleRect(Rect()))) { stopLive(); return }
        if (failed) return
        if (requestedLive) startLive()
        else if (!loaded && !loading && live == null && camera.canSnapshot) fetch(false)
        else if (!loaded && !camera.canSnapshot) overlay.showUnavailable(null)
    }

    fun startLive() {
        // When PremiumRuntime refuses this camera key, nothing starts and requestedLive is left as
        // it was.
        if (!PremiumRuntime.camera(context, CameraArrangement.key("scrypted", connection.endpoint, camera.id), false)) return
        requestedLive = true
        // requestedLive is set before these guards, so a later sync retries once the view is
        // active, idle and not failed.
        if (!active || !isAttachedToWindow || loading || live != null || failed) return
        if (!camera.canStream) overlay.showUnavailable(null) else fetch(true)
    }

    private fun fetch(stream: Boolean) {
        if (!PremiumRuntime.camera(context, CameraArrangement.key("scrypted", connection.endpoint, camera.id), false)) return
        // When bindPreview returns true the current image is cleared before the connection overlay
        // takes its bitmap.
        if (overlay.bindPreview(CameraPreviewCache.key("scrypted", connection.endpoint, connection.token, camera.id))) image.setImageDrawable(null)
        // Captures the new generation and replaces any earlier worker, interrupting its task.
        loading = true; recoveryAction.visibility = GONE; overlay.showConnection((image.drawable as? BitmapDrawable)?.bitmap); val current = ++generation; val client = ScryptedClient(connection); api = client
        worker?.shutdownNow(); worker = Executors.newSingleThreadExecutor(); worker!!.submit {
            val result = runCatching {
                if (stream) {
                    // selectionOverride wins; otherwise the stored choice for this camera is read,
                    // using the fullscreen purpose in liveMode and mosaic otherwise.
                    val preferences = selectionOverride ?: CameraStreamPreferences(context).read(CameraArrangement.key("scrypted", connection.endpoint, camera.id), if (liveMode) StreamPurpose.Fullscreen else StreamPurpose.Mosaic)
                    client.stream(camera, preferences.id)
                } else {
                    val encoded = client.snapshot(camera)
                    val bounds = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    // Decodes only the dimensions, without allocating pixels.
                    android.graphics.BitmapFactory.decodeByteArray(encoded, 0, encoded.size, bounds)
                    // Reject implausible or oversized snapshots before decoding the pixels
                    require(bounds.outWidth in 1..8192 && bounds.outHeight in 1..8192 && bounds.outWidth.toLong() * bounds.outHeight <= 16_777_216L)
                    // Samples down by a power of two toward 1280 wide: a 4000-pixel width gives
                    // 4000/1280 = 3, highestOneBit gives 2, so half size; widths under 2560 decode
                    // at full size.
                    val decode = android.graphics.BitmapFactory.Options().apply { inSampleSize = Integer.highestOneBit((bounds.outWidth / 1280).coerceAtLeast(1)) }
                    // A null decode becomes a failure of the result rather than an empty image.
                    requireNotNull(android.graphics.BitmapFactory.decodeByteArray(encoded, 0, encoded.size, decode))
                }
            }; client.close(); post {
            // A newer request or a stop has superseded this one
            if (current != generation || !active || !isAttachedToWindow) { (result.getOrNull() as? Bitmap)?.recycle(); return@post }; api = null; loading = false
            result.onSuccess { value ->
                failure = null; retries = 0
                if (value is IpCamera) {
                    val arrangementKey = CameraArrangement.key("scrypted", connection.endpoint, camera.id)
                    // The card is inserted at index 1, above the snapshot image and below the
                    // connection overlay and controls.
                    val card = IpCameraCard(context, value, reconnect, preloadLive = preloadLive, onStreamStatus = onStreamStatus, onDiagnostic = onDiagnostic, sourceKey = arrangementKey)
                    live = card
                    addView(card, 1, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); overlay.visibility = GONE; card.restorePlaybackSound(!muted); card.setActive(true)
                } else if (value is Bitmap) {
                    // The snapshot is shown first and live then starts when requested, so the
                    // image stays underneath as a preview.
                    loaded = true; image.setImageBitmap(value); overlay.visibility = GONE; (context as? MainActivity)?.liveFrame(this@ScryptedCameraView); if (requestedLive) startLive()
                }
            }.onFailure {
                // Shows the failure message over the last image and labels the recovery action for
                // this failure kind.
                failed = true; failure = it; onStreamStatus(false, null); overlay.showUnavailable((image.drawable as? BitmapDrawable)?.bitmap, scryptedFailureMessage(it)); recoveryAction.setText(connectionRecoveryAction(it)); recoveryAction.visibility = VISIBLE
                // Network failures with a route and fewer than 3 retries schedule another try with
                // streamRetryDelay of 0, 1, then 2; the delayed check repeats the generation,
                // activity, route and visibility tests before clearing the failure and calling
                // sync.
                if (connectionFailureKind(it) == ConnectionFailureKind.NETWORK && retries < 3 && networkRecovery.hasRoute()) handler.postDelayed({ if (current == generation && active && isAttachedToWindow && networkRecovery.hasRoute() && isShown && getGlobalVisibleRect(Rect())) { failed = false; failure = null; sync() } }, streamRetryDelay(retries++))
            }
        } }
    }

    private fun stopLive() {
        handler.removeCallbacksAndMessages(null)
        // Bumping generation makes any pending post from the closed client or interrupted worker
        // be ignored.
        generation++; api?.close(); api = null; worker?.shutdownNow(); worker = null; loading = false
        // The card's cached preview is copied into the image and overlay before the card is
        // removed, so the tile keeps its last picture.
        live?.apply { setActive(false); cachedLoadingPreview()?.let { image.setImageBitmap(it); this@ScryptedCameraView.overlay.updatePreview(it) }; this@ScryptedCameraView.removeView(this) }; live = null
    }

    // Also mutes, so a tile that comes back later starts silent.
    private fun stop() { stopLive(); mute() }
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    override fun onAttachedToWindow() { super.onAttachedToWindow(); viewTreeObserver.addOnGlobalLayoutListener(watch); viewTreeObserver.addOnScrollChangedListener(scroll); sync() }
    // Listeners are removed only while the observer is alive; stop always runs so workers and live
    // playback end with the view.
    override fun onDetachedFromWindow() { if (viewTreeObserver.isAlive) { viewTreeObserver.removeOnGlobalLayoutListener(watch); viewTreeObserver.removeOnScrollChangedListener(scroll) }; stop(); super.onDetachedFromWindow() }
}

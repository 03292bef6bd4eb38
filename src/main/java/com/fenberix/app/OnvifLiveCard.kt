/*
 * Shows one saved ONVIF camera as a live card. A background thread connects to the camera and
 * resolves a media profile to an RTSP URI, and ExoPlayer then plays it inside a frame with
 * overlays for connecting, failure and live state. syncVisibility() is the central control point.
 * Attach, scroll, layout, activation and retries all call it. When flagged, it rereads the saved
 * camera and stream selection, then plays, pauses or releases according to
 * onvifPlaybackVisibility(). The generation counter is bumped by start() and stop() so late worker
 * results and stale retry callbacks are dropped. fail() shows the recovery UI and may schedule up
 * to three delayed retries. stop() tears down the player, worker and all pending handler
 * callbacks.
 */
package com.fenberix.app

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.TooltipCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.rtsp.RtspMediaSource
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import java.net.SocketTimeoutException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class OnvifLiveCard(
    context: Context,
    private var camera: OnvifSavedCamera,
    private val fullscreen: () -> Unit,
    private val manage: () -> Unit,
    private val onAudible: (OnvifLiveCard) -> Unit = {},
    private val columnMode: Boolean = false,
    private val accessories: (() -> Unit)? = null,
    private val playerOnly: Boolean = false,
    private val fillPreview: Boolean = false,
    private val preloadLive: Boolean = false,
    private val displayName: String = camera.name,
    private val streamPurpose: StreamPurpose = StreamPurpose.Mosaic,
    private val streamSelection: StreamSelection? = null,
    private val onStreamStatus: (Boolean, String?) -> Unit = { _, _ -> },
    private val onDiagnostic: ((DiagnosticVideoObservation) -> Unit)? = null,
    private val reconnect: (() -> Unit)? = null,
    networkSource: CameraNetworkSource? = null
) : LinearLayout(context) {
    // All main-thread work that must be cancellable is posted here: worker results, the buffering
    // timeout and retry delays. stop() clears every one of them with
    // removeCallbacksAndMessages(null).
    private val handler = Handler(Looper.getMainLooper())
    private val client = OnvifReadOnlyClient()
    // When the network changes, a card that is not failed, or whose failure is retryable, is torn
    // down with fresh retries. reloadSaved makes the next syncVisibility() reread the store before
    // reconnecting. A card with a non-retryable failure stays as it is until the user acts.
    private val networkRecovery = CameraNetworkRecovery(this, networkSource) {
        if (!failed || retryableFailure) {
            stop()
            retries = 0
            failed = false
            reloadSaved = true
            syncVisibility()
        }
    }
    private val preview: PlayerView
    private val status: TextView
    private val connectionOverlay: CameraConnectionOverlay
    private val recoveryMessage: TextView
    private val recovery: LinearLayout
    private val liveBadge: TextView
    // Created only in playerOnly or columnMode. expandedSoundControl() requires it to exist.
    private var overlaySound: ImageButton? = null
    private var profileSheet: SelectionBottomSheet? = null
    private var menu: PopupWindow? = null
    // A single-thread executor, created lazily by start() and shut down by stop().
    private var worker: ExecutorService? = null
    private var player: ExoPlayer? = null
    private var active = false
    private var muted = true
    private var connecting = false
    private var failed = false
    // Set by fail(). When true, setActive() and networkRecovery may clear failed and try again.
    // Otherwise only the reconnect button or menu retry restarts the card.
    private var retryableFailure = false
    private var retries = 0
    // Bumped by start() and stop(). Async callbacks capture it and do nothing if it has changed
    // since.
    private var generation = 0
    private var connection: OnvifConnection? = null
    // Becomes true only in onRenderedFirstFrame for the current player. stop() and play() reset
    // it. It decides whether the buffering timeout still applies.
    private var firstFrameRendered = false

    // Fails the stream when it is still not playing a rendered frame after the buffering delay.
    private val bufferingTimeout = Runnable {
        // Returns if the player was released in the meantime.
        val current = player ?: return@Runnable
        if (firstFrameRendered && current.isPlaying) return@Runnable
        // Only a card that should be playing is failed by the timeout. A paused or off-screen card
        // keeps its player.
        if (visible()) fail(SocketTimeoutException())
    }
    // A stream URI resolved while the card was not in the Play state. The next Play in
    // syncVisibility() plays it.
    private var preparedUri: String? = null
    private var failure: Throwable? = null
    private var wasAttached = false
    // While true, the next syncVisibility() rereads the store and stream preference. It starts
    // true so the first sync loads fresh data.
    private var reloadSaved = true
    private var lastPreview: android.graphics.Bitmap? = null
    // Records whether this camera id was present in the store. If loading throws, it defaults to
    // true, so a later sync that finds no record treats the camera as removed.
    private var registeredCamera = runCatching {
        OnvifCameraStore(context).load().any { it.id == camera.id }
    }.getOrDefault(true)
    // An explicit streamSelection always wins. Otherwise the stored preference for this camera key
    // and streamPurpose is used.
    private var selectedStream = streamSelection
        ?: CameraStreamPreferences(context).read(
            CameraArrangement.key("onvif", "", camera.id), streamPurpose
        )
    private val textScale = Appearance.textScale(
        context.getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE).getString("textSize", null)
    )

    // Scrolling or relayout can move the card into or out of the viewport, so both re-run
    // syncVisibility(). They are added on attach and removed on detach.
    private val watchScroll = ViewTreeObserver.OnScrollChangedListener { syncVisibility() }
    private val watchLayout = ViewTreeObserver.OnGlobalLayoutListener { syncVisibility() }

    init {
        orientation = VERTICAL
        background = GradientDrawable().apply {
            setColor(Palette.card)
            cornerRadius = dp(8).toFloat()
        }
        // Clips the video and overlays to the rounded card background.
        clipToOutline = true
        val videoFrame = object : FrameLayout(context) {
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                // playerOnly uses the parent's height. Column mode on a phone uses a fixed 218 dp.
                // Every other case is 16:9 of the width, so 320 px wide gives 180 px tall.
                super.onMeasure(
                    widthMeasureSpec,
                    if (playerOnly) heightMeasureSpec
                    else {
                        val height = if (columnMode) {
                            if (resources.configuration.tabletLayoutPolicy().tablet) MeasureSpec.getSize(widthMeasureSpec) * 9 / 16
                            else dp(218)
                        } else MeasureSpec.getSize(widthMeasureSpec) * 9 / 16
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
                    }
                )
            }
        }
        preview = LayoutInflater.from(context).inflate(R.layout.onvif_live_preview, videoFrame, false) as PlayerView
        preview.tintVideoBuffering()
        if (fillPreview) preview.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        videoFrame.addView(preview, FrameLayout.LayoutParams(-1, -1))
        // On tablets, outside playerOnly, tapping the video opens fullscreen.
        if (context.resources.configuration.tabletLayoutPolicy().tablet && !playerOnly) {
            videoFrame.setOnClickListener { fullscreen() }
            preview.setOnClickListener { fullscreen() }
        }
        status = TextView(context).apply {
            text = context.getString(R.string.onvif_connecting)
            setTextColor(Color.WHITE)
            textSize = 12f
            tag = "onvif-camera-status"
            gravity = Gravity.CENTER
            setPadding(dp(12), dp(12), dp(12), dp(12))
        }
        videoFrame.addView(status, FrameLayout.LayoutParams(-1, -1))
        connectionOverlay = CameraConnectionOverlay(context)
        videoFrame.addView(connectionOverlay, FrameLayout.LayoutParams(-1, -1))
        recoveryMessage = TextView(context).apply {
            setTextColor(Palette.text)
            textSize = 13f
            gravity = Gravity.CENTER
            tag = "onvif-recovery-message"
        }
        recovery = LinearLayout(context).apply {
            orientation = VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(16), dp(12), dp(16), dp(12))
            setBackgroundColor(Palette.surface)
            isVisible = false
            addView(recoveryMessage, LinearLayout.LayoutParams(-1, -2))
            addView(Button(context).apply {
                setText(R.string.onvif_reconnect)
                isAllCaps = false
                setTextColor(Palette.text)
                // fail() finds this button by its tag to relabel it for the current error.
                tag = "onvif-reconnect"
                setOnClickListener {
                    val fault = failure
                    // Errors that need settings skip the retry. The card stops and either calls
                    // reconnect or opens OnvifActivity in manage mode for this camera id.
                    if (fault?.let { connectionNeedsSettings(it) } == true) {
                        stop()
                        reconnect?.invoke() ?: context.startActivity(Intent(context, OnvifActivity::class.java).putExtra("cameraId", camera.id).putExtra("manage", true))
                    } else {
                        // Clearing failed, the retry count and the stored failure lets the
                        // following syncVisibility() start a fresh connection.
                        stop()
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
        videoFrame.addView(recovery, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER))
        liveBadge = TextView(context).apply {
            text = context.getString(R.string.live)
            textSize = 10f * textScale
            setTextColor(if (columnMode) Palette.text else Color.WHITE)
            gravity = Gravity.CENTER
            setPadding(dp(8), 0, dp(8), 0)
            background = GradientDrawable().apply {
                setColor(if (columnMode) Palette.overlay else 0xb3000000.toInt())
                cornerRadius = dp(12).toFloat()
            }
            compoundDrawablePadding = dp(4)
            setCompoundDrawablesRelative(
                GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(Palette.accent)
                    // setCompoundDrawablesRelative draws at the drawable's existing bounds, so the
                    // 5 dp dot needs explicit bounds.
                    setBounds(0, 0, dp(5), dp(5))
                }, null, null, null
            )
            isVisible = false
            tag = "onvif-camera-live"
        }
        videoFrame.addView(liveBadge, FrameLayout.LayoutParams(-2, dp(if (columnMode) 24 else 22), Gravity.TOP or Gravity.END).apply {
            topMargin = dp(if (columnMode) 10 else 5)
            // Uses the same inset from the top and the right corner.
            rightMargin = topMargin
        })
        addView(videoFrame, LayoutParams(-1, if (playerOnly) -1 else -2))
        if (playerOnly) {
            // In playerOnly mode this button is not added to the card. expandedSoundControl()
            // hands it to the caller to place.
            overlaySound = ImageButton(context).apply {
                setImageResource(R.drawable.ic_volume_off)
                setColorFilter(Palette.text)
                setBackgroundColor(Color.TRANSPARENT)
                setPadding(dp(11), dp(11), dp(11), dp(11))
                // It stays disabled until play() creates a player. stop() disables it again.
                isEnabled = false
                contentDescription = context.getString(R.string.playback_sound)
                setOnClickListener { toggleSound() }
            }
        } else if (columnMode) {
            // Column mode draws the name and four action buttons over the video instead of using a
            // footer row.
            overlaySound = createAction(context, R.drawable.ic_volume_off, R.string.camera_enable_audio) {
                toggleSound()
            }.apply { isEnabled = false }
            videoFrame.addView(
                CameraColumnOverlay(
                    context,
                    displayName,
                    CameraSource.Onvif,
                    listOf(
                        requireNotNull(overlaySound),
                        createAction(context, R.drawable.ic_fullscreen, R.string.camera_fullscreen) { fullscreen() },
                        createAction(context, R.drawable.ic_settings, R.string.settings) { (accessories ?: manage)() },
                        createAction(context, R.drawable.ic_list, R.string.settings) { showMenu(it) }.apply {
                            cameraButton(CameraButton.More)
                            tag = "onvif-camera-overflow"
                            contentDescription = context.getString(R.string.camera_options, displayName)
                        }
                    )
                ), FrameLayout.LayoutParams(-1, -1)
            )
        } else addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            tag = "onvif-camera-footer"
            setPadding(dp(8), 0, 0, 0)
            addView(CameraSource.Onvif.iconView(context), LinearLayout.LayoutParams(dp(16), dp(16)).apply { marginEnd = dp(6) })
            addView(TextView(context).apply {
                text = displayName
                setTextColor(Palette.text)
                textSize = 12f * textScale
                maxLines = 1
                gravity = Gravity.CENTER_VERTICAL
                ellipsize = TextUtils.TruncateAt.END
                contentDescription = displayName
                TooltipCompat.setTooltipText(this, displayName)
            }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(ImageButton(context).apply {
                tag = "onvif-camera-overflow"
                // The overflow button is hidden when CameraButton.More is turned off.
                isVisible = CameraButton.More.visible(context)
                setImageResource(R.drawable.ic_more_vertical)
                setColorFilter(Palette.text)
                setBackgroundColor(Color.TRANSPARENT)
                contentDescription = context.getString(R.string.camera_options, displayName)
                TooltipCompat.setTooltipText(this, contentDescription)
                setPadding(dp(13), dp(13), dp(13), dp(13))
                setOnClickListener { showMenu(it) }
            }, LinearLayout.LayoutParams(dp(48), dp(48)))
        }, LayoutParams(-1, dp(48)))
    }

    private fun showMenu(anchor: View) {
        // Dismisses any open popup so only one menu exists at a time.
        menu?.dismiss()
        // The order matters. Index 0 (sound) is enabled only with a player, and index 1 (profile)
        // only with a connection. The accessories entry is appended only when that callback
        // exists.
        val actions = listOf(
            Triple(if (muted) R.drawable.ic_volume_off else R.drawable.ic_volume, if (muted) R.string.camera_enable_audio else R.string.camera_disable_audio) { toggleSound() },
            Triple(R.drawable.ic_list, R.string.onvif_profile) { showProfiles() },
            Triple(R.drawable.ic_refresh, R.string.retry) { stop(); retries = 0; failed = false; syncVisibility() },
            Triple(R.drawable.ic_fullscreen, R.string.camera_fullscreen, fullscreen),
            Triple(R.drawable.ic_settings, R.string.settings, manage)
        ) + (accessories?.let { listOf(Triple(R.drawable.ic_camera_light, R.string.accessory_title, it)) } ?: emptyList())
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(4), dp(6), dp(4), dp(6))
            background = GradientDrawable().apply {
                setColor(Palette.card)
                cornerRadius = dp(8).toFloat()
                setStroke(dp(1), Palette.divider)
            }
        }
        // Items hidden by CameraButton.iconVisible are skipped but keep their list index. Tags and
        // the enable rules below therefore still refer to the original positions.
        actions.forEachIndexed { index, (icon, label, action) ->
            if (!CameraButton.iconVisible(context, icon)) return@forEachIndexed
            content.addView(LinearLayout(context).apply {
                tag = "onvif-camera-action-$index"
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(12), 0, dp(12), 0)
                isFocusable = true
                isEnabled = when (index) {
                    0 -> player != null
                    1 -> connection != null
                    else -> true
                }
                if (!isEnabled) alpha = 0.45f
                contentDescription = context.getString(label)
                addView(ImageView(context).apply {
                    setImageResource(icon)
                    setColorFilter(Palette.text)
                }, LinearLayout.LayoutParams(dp(20), dp(20)).apply { marginEnd = dp(12) })
                addView(TextView(context).apply {
                    text = context.getString(label)
                    textSize = 14f * textScale
                    setTextColor(Palette.text)
                    maxLines = 2
                    ellipsize = TextUtils.TruncateAt.END
                }, LinearLayout.LayoutParams(0, -2, 1f))
                setOnClickListener {
                    menu?.dismiss()
                    action()
                }
            }, LinearLayout.LayoutParams(-1, dp(48)))
        }
        val visible = Rect().also { anchor.getWindowVisibleDisplayFrame(it) }
        // The width is capped at 260 dp, shrunk to fit the visible frame minus 24 dp, but never
        // below 120 dp. At density 1, a 200 px frame gives min(260, 176) = 176 px.
        val width = minOf(dp(260), visible.width() - dp(24)).coerceAtLeast(dp(120))
        content.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        )
        // Measures the content at that width, then caps the height to the frame minus 24 dp. The
        // ScrollView lets longer menus scroll.
        val height = minOf(content.measuredHeight, visible.height() - dp(24))
        val location = IntArray(2).also { anchor.getLocationOnScreen(it) }
        // Aligns the popup's right edge with the anchor's right edge, clamped within 12 dp of the
        // frame. The maxOf keeps the range valid when the frame is narrower than the popup.
        val x = (location[0] + anchor.width - width).coerceIn(
            visible.left + dp(12),
            maxOf(visible.left + dp(12), visible.right - width - dp(12))
        )
        val below = location[1] + anchor.height + dp(4)
        // Opens 4 dp below the anchor unless that would cross the bottom margin. In that case it
        // opens above, then clamps into the frame.
        val y = (if (below + height > visible.bottom - dp(12)) location[1] - height - dp(4) else below)
            .coerceIn(
                visible.top + dp(12),
                maxOf(visible.top + dp(12), visible.bottom - height - dp(12))
            )
        // The popup is focusable and dismisses on outside touches. Each action first dismisses it,
        // then runs.
        menu = PopupWindow(ScrollView(context).apply {
            isVerticalScrollBarEnabled = false
            addView(content)
        }, width, height, true).apply {
            isOutsideTouchable = true
            elevation = dp(12).toFloat()
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            showAtLocation(anchor.rootView, Gravity.TOP or Gravity.LEFT, x, y)
        }
    }

    private fun toggleSound() {
        // Does nothing before a player exists, matching the disabled sound buttons.
        if (player == null) return
        muted = !muted
        // onAudible receives this card whenever sound is switched on.
        if (!muted) onAudible(this)
        player?.volume = if (muted) 0f else 1f
        updateSound()
    }

    private fun updateSound() {
        overlaySound?.apply {
            setImageResource(if (muted) R.drawable.ic_volume_off else R.drawable.ic_volume)
            contentDescription = context.getString(if (muted) R.string.camera_enable_audio else R.string.camera_disable_audio)
            TooltipCompat.setTooltipText(this, contentDescription)
        }
    }

    // A thumbnail is taken only when a player exists and the status text is gone, which happens
    // after the first frame. It needs an available TextureView and is scaled to 72x44 dp.
    // Otherwise it returns null.
    fun cachedPreview(): android.graphics.Bitmap? = if (player != null && status.isGone) {
        (preview.videoSurfaceView as? TextureView)?.takeIf { it.isAvailable }
            ?.getBitmap(dp(72), dp(44))
    } else null

    fun cameraId(): String = camera.id

    fun mute() {
        muted = true
        player?.volume = 0f
        updateSound()
    }

    fun expandedSoundControl(): View {
        // Throws unless the card was built with playerOnly or columnMode.
        return requireNotNull(overlaySound)
    }

    fun playbackAudible(): Boolean = !muted

    // Sets the mute state and player volume directly without calling onAudible.
    fun restorePlaybackSound(enabled: Boolean) {
        muted = !enabled
        player?.volume = if (enabled) 1f else 0f
        updateSound()
    }

    fun setActive(value: Boolean) {
        // Only the switch from inactive to active forces a reload. It also clears a retryable
        // failure so the card tries again.
        if (value && !active) {
            reloadSaved = true
            if (retryableFailure) {
                retries = 0
                failed = false
            }
        }
        active = value
        networkRecovery.setEnabled(value)
        // Deactivation dismisses the menu, mutes and tears the stream down fully.
        if (!value) {
            menu?.dismiss()
            mute()
            stop()
        } else syncVisibility()
    }

    // True only when the card is active, attached, shown and inside the viewport.
    private fun visible(): Boolean {
        return playbackVisibility() == OnvifPlaybackVisibility.Play
    }

    private fun playbackVisibility(): OnvifPlaybackVisibility {
        return onvifPlaybackVisibility(
            active,
            isAttachedToWindow,
            isShown,
            getGlobalVisibleRect(Rect()),
            preloadLive
        )
    }

    private fun syncVisibility() {
        // The reload runs once per reloadSaved flag and only while active and attached. Detached
        // or inactive cards keep the flag for later.
        if (active && isAttachedToWindow && reloadSaved) {
            reloadSaved = false
            try {
                val current = OnvifCameraStore(context).load().firstOrNull { it.id == camera.id }
                // A camera that was stored before but is now missing stops and is marked failed
                // without a message or retry.
                if (current == null && registeredCamera) {
                    stop()
                    failed = true
                    return
                }
                if (current != null) {
                    registeredCamera = true
                    // If access details differ according to sameOnvifAccess, the stream is
                    // restarted with fresh retries. The latest record replaces camera either way.
                    if (!sameOnvifAccess(camera, current)) {
                        stop()
                        retries = 0
                        failed = false
                    }
                    camera = current
                }
                val latestSelection = streamSelection
                    ?: CameraStreamPreferences(context).read(
                        CameraArrangement.key("onvif", "", camera.id),
                        streamPurpose
                    )
                // A changed stream selection also restarts the stream so the new profile is used.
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
                // An existing player is resumed. The 25 s timeout is armed only if the player was
                // not already set to play and is buffering or has no frame yet. Repeated scroll
                // events therefore do not keep pushing the deadline back.
                player?.let { current ->
                    val resumed = current.playWhenReady
                    current.playWhenReady = true
                    if (!resumed && (current.playbackState == Player.STATE_BUFFERING || !firstFrameRendered)) {
                        handler.removeCallbacks(bufferingTimeout); handler.postDelayed(bufferingTimeout, 25_000)
                    }
                } ?: preparedUri?.let {
                    preparedUri = null; play(it)
                } ?: run { if (!connecting && !failed) start() }
            }
            OnvifPlaybackVisibility.Pause -> {
                menu?.dismiss()
                mute()
                // In preload mode a paused card still connects and prepares the stream in advance,
                // but playWhenReady stays false.
                if (preloadLive && !connecting && connection == null && !failed) start()
                player?.playWhenReady = false
                handler.removeCallbacks(bufferingTimeout)
                liveBadge.isVisible = false
            }
            // Release tears down only when something exists, so scrolling an already released card
            // does not repeat stop().
            OnvifPlaybackVisibility.Release -> if (connecting || player != null || preparedUri != null) {
                mute(); stop()
            }
        }
    }

    private fun start() {
        // Returns without connecting when PremiumRuntime.camera rejects this camera key. The card
        // keeps its current display.
        if (!PremiumRuntime.camera(context, CameraArrangement.key("onvif", "", camera.id), false)) return
        if (connectionOverlay.bindPreview(
                CameraPreviewCache.key(
                    "onvif",
                    camera.endpoint,
                    camera.credentials.username,
                    camera.credentials.password,
                    camera.id
                )
            )
        ) {
            // When bindPreview returns true, the in-memory snapshot is dropped.
            lastPreview = null
        }
        connecting = true
        status.isVisible = true
        status.text = context.getString(R.string.onvif_connecting)
        recovery.isVisible = false
        connectionOverlay.showConnection(lastPreview)
        // The status text stays visible but transparent while the connection overlay shows the
        // progress.
        status.alpha = 0f
        // The token captured here must still equal generation when the result is posted back, or
        // the result is ignored.
        val token = ++generation
        val target = camera
        val preferredSelection = streamSelection
            ?: CameraStreamPreferences(context).read(
                CameraArrangement.key("onvif", "", camera.id),
                streamPurpose
            )
        selectedStream = preferredSelection
        (worker ?: Executors.newSingleThreadExecutor().also { worker = it }).submit {
            // Runs off the main thread: connect, pick a profile, then build the stream URI. A null
            // profile becomes OnvifProfileUnavailableException, and any exception is held in the
            // Result.
            val result = runCatching {
                val opened = client.connect(target.endpoint, target.credentials)
                val profile = selectedOnvifProfile(opened.profiles, target.profileToken, preferredSelection)
                    ?: throw OnvifProfileUnavailableException()
                opened to client.stream(opened, profile, target.credentials).toString()
            }
            handler.post {
                // Drops results from an attempt that was stopped or superseded, or when the card
                // should be released.
                if (token != generation || playbackVisibility() == OnvifPlaybackVisibility.Release) return@post
                connecting = false
                result.onSuccess { (opened, uri) ->
                    connection = opened
                    // If the card is not playable right now, the URI is kept for syncVisibility()
                    // to play later.
                    if (visible()) play(uri) else preparedUri = uri
                }
                result.onFailure { fail(it) }
            }
        }
    }

    private fun play(uri: String) {
        // Each URI gets a new player. Every listener below first checks player === current, so
        // events from a released player are ignored.
        val current = ExoPlayer.Builder(context).build()
        firstFrameRendered = false
        player = current
        preview.player = current
        onDiagnostic?.let { observeDiagnosticVideo(current, { player === current }, it) }
        overlaySound?.isEnabled = true
        current.volume = if (muted) 0f else 1f
        current.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (player !== current) return
                // Buffering while visible re-arms the 25 s timeout. After the first frame, any
                // other state cancels it.
                if (state == Player.STATE_BUFFERING && visible()) {
                    handler.removeCallbacks(bufferingTimeout); handler.postDelayed(bufferingTimeout, 25_000)
                } else if (firstFrameRendered) handler.removeCallbacks(bufferingTimeout)
            }

            override fun onRenderedFirstFrame() {
                if (player !== current) return
                PremiumRuntime.decodedLive(context)
                // The identity check repeats after PremiumRuntime.decodedLive, so nothing below
                // runs if the player changed during that call.
                if (player !== current) return
                (context as? MainActivity)?.liveFrame(this@OnvifLiveCard)
                firstFrameRendered = true
                failure = null
                handler.removeCallbacks(bufferingTimeout)
                // The first frame hides the status and overlay, resets retries and reports a size
                // such as "1920 x 1080".
                status.isGone = true
                connectionOverlay.isGone = true
                liveBadge.isVisible = visible() && current.isPlaying
                retries = 0
                onStreamStatus(true, "${current.videoSize.width} x ${current.videoSize.height}")
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (player === current) liveBadge.isVisible = isPlaying && visible() && status.isGone
            }

            override fun onPlayerError(error: PlaybackException) {
                DiagnosticEvents.shared.record(DiagnosticProvider.Onvif, error.errorCode)
                // Every player error is recorded to diagnostics. Only the current player's errors
                // fail the card.
                if (player === current) fail(onvifPlaybackFailure(error))
            }
        })
        // RTSP is forced to interleave RTP over TCP.
        current.setMediaSource(RtspMediaSource.Factory().setForceUseRtpTcp(true).createMediaSource(MediaItem.fromUri(uri)))
        // The timeout is armed before prepare() only when visible. A preloaded, paused card gets
        // no deadline.
        handler.removeCallbacks(bufferingTimeout); if (visible()) handler.postDelayed(bufferingTimeout, 25_000)
        current.prepare()
        current.playWhenReady = visible()
    }

    private fun fail(error: Throwable) {
        onStreamStatus(false, null)
        // stop() runs first. It bumps generation, which invalidates pending callbacks, and
        // releases the player before the failure UI is shown.
        stop()
        failure = error
        status.isVisible = true
        status.text = context.getString(onvifFailureMessage(error))
        status.alpha = 0f
        connectionOverlay.showUnavailable(lastPreview, onvifFailureMessage(error))
        recoveryMessage.text = context.getString(onvifFailureMessage(error))
        recovery.findViewWithTag<Button>("onvif-reconnect")
            .setText(connectionRecoveryAction(error))
        recovery.isVisible = true
        failed = true
        retryableFailure = onvifRetryableFailure(error)
        if (retryableFailure && retries < 3 && networkRecovery.hasRoute() && visible()) {
            // There are at most three automatic retries, after 2, 5 and 10 s, indexed by
            // retries++. A fourth failure gets none. Each needs a retryable error, a network route
            // and a visible card.
            val delay = longArrayOf(2_000, 5_000, 10_000)[retries++]
            val token = generation
            handler.postDelayed({
                // The retry runs only if nothing has stopped or restarted the card since, and it
                // is still visible with a route. Clearing failed lets syncVisibility() start
                // again.
                if (token == generation && visible() && networkRecovery.hasRoute()) {
                    failed = false
                    syncVisibility()
                }
            }, delay)
        }
    }

    private fun showProfiles() {
        // Needs an open connection, because the list comes from its profiles.
        val opened = connection ?: return
        val selector = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            opened.profiles.forEach { profile ->
                addView(TextView(context).apply {
                    text = "${profile.name} · ${profile.encoding}"
                    textSize = 14f * textScale
                    setTextColor(Palette.text)
                    setPadding(dp(20), dp(12), dp(20), dp(12))
                    minHeight = dp(52)
                    isFocusable = true
                    setOnClickListener {
                        // Saves the chosen token as this camera's stream preference and applies it
                        // to the in-memory camera. A storage exception shows a toast and changes
                        // nothing.
                        val updated = runCatching {
                            CameraStreamPreferences(context).save(
                                CameraArrangement.key("onvif", "", camera.id),
                                streamPurpose,
                                StreamSelection(profile.token)
                            )
                            camera.copy(profileToken = profile.token)
                        }
                        updated.onSuccess {
                            camera = it
                            // On success the stream restarts with fresh retries so the new profile
                            // plays.
                            stop(); retries = 0; failed = false; syncVisibility()
                        }.onFailure {
                            Toast.makeText(context, R.string.onvif_storage_error, Toast.LENGTH_LONG).show()
                        }
                    }
                }, LinearLayout.LayoutParams(-1, -2))
            }
        }
        profileSheet?.dismiss()
        profileSheet = SelectionBottomSheet(context, context.getString(R.string.onvif_profile), selector).also { it.show() }
    }

    private fun stop() {
        profileSheet?.dismiss()
        profileSheet = null
        // The snapshot is taken before the player is released, because cachedPreview() needs a
        // live player and TextureView.
        cachedPreview()?.let {
            lastPreview = it
            connectionOverlay.updatePreview(it)
        }
        // Bumping generation invalidates any worker result or retry still in flight.
        generation++
        handler.removeCallbacksAndMessages(null)
        client.cancel()
        // The client is cancelled and the worker interrupted. A fresh executor is created on the
        // next start().
        worker?.shutdownNow(); worker = null
        connecting = false
        firstFrameRendered = false
        preview.player = null
        player?.release(); player = null
        connection = null
        liveBadge.isVisible = false
        preparedUri = null
        overlaySound?.isEnabled = false
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Only a re-attach forces a reload. The first attach already has reloadSaved set.
        if (wasAttached) reloadSaved = true
        wasAttached = true
        viewTreeObserver.addOnScrollChangedListener(watchScroll)
        viewTreeObserver.addOnGlobalLayoutListener(watchLayout)
        syncVisibility()
    }

    override fun onDetachedFromWindow() {
        // A ViewTreeObserver that is no longer alive throws on removal, so removal is skipped in
        // that case.
        if (viewTreeObserver.isAlive) {
            viewTreeObserver.removeOnScrollChangedListener(watchScroll)
            viewTreeObserver.removeOnGlobalLayoutListener(watchLayout)
        }
        menu?.dismiss()
        stop()
        super.onDetachedFromWindow()
    }

    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private companion object {
        fun createAction(context: Context, icon: Int, label: Int, onClick: (View) -> Unit): ImageButton {
            return ImageButton(context).apply {
                // Buttons mapped to a CameraButton get that button's setup before the icon and
                // label are applied.
                CameraButton.forIcon(icon)?.let { cameraButton(it) }
                setImageResource(icon)
                setColorFilter(Palette.text)
                contentDescription = context.getString(label)
                TooltipCompat.setTooltipText(this, contentDescription)
                setOnClickListener(onClick)
            }
        }
    }
}

fun preferredOnvifProfile(profiles: List<OnvifProfile>, token: String?): OnvifProfile {
  // Filters to supported encodings, then tries the saved token, then the last H264 profile, then
  // the last supported one, and throws when none are left. With [A H264, B H265, C H264] and a
  // null token, it picks C.
  val supported = profiles.filter { onvifSupportedVideoEncoding(it.encoding) }
  return supported.firstOrNull { it.token == token }
    ?: supported.lastOrNull { it.encoding.equals("H264", ignoreCase = true) }
    ?: supported.lastOrNull()
    ?: throw OnvifUnsupportedVideoException()
}

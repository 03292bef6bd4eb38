/*
 * Builds the page for one event. It has a header with a back button and a video frame that stacks
 * the preview image, the PlayerView and a state/retry row. Below come the playback controls, then
 * either single-event details or a detection-group block with thumbnails, then the description and
 * a link to recordings. prepare() builds an ExoPlayer when the page is constructed and again on
 * re-attach if none exists. Each prepare() releases the previous player and checks allowed()
 * first. Fullscreen moves the frame and controls into a host on the content root, and a stored
 * lambda puts them back. After close(), the page ignores re-attach, prepare and fullscreen.
 */
package com.fenberix.app

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import java.io.IOException
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient

/**
 * The Events tab's player of one Frigate event: its video (Frigate's VOD of the event) with the
 * event controls (speed, precise seek, wall clock, resume position, excerpt selection), the sound
 * and fullscreen buttons on the picture, the title row with the review mark and the video actions,
 * the detection group it belongs to with continuous playback, and the camera's recordings.
 */
internal class EventDetailPage(
    private val activity: MainActivity,
    private val tab: EventsTab,
    val event: NativeEvent,
) {
    private val ui = ConnectionFormUi(activity)
    /**
     * Throws when the tab has no Frigate server for the camera, so no page can be built for it.
     */
    private val frigate = requireNotNull(tab.frigateOf(event.camera))
    /**
     * Empty when the tab knows no key. allowed() passes it to CameraWidgetSources as it is.
     */
    private val key = tab.cameraKey(event.camera).orEmpty()
    private val cameraName = tab.cameraName(event.camera)
    /**
     * The event start in seconds. Every use multiplies it by 1000 to get milliseconds.
     */
    private val start = requireNotNull(event.startTime)
    val view = LinearLayout(activity).apply {
        tag = "event-detail"
        orientation = LinearLayout.VERTICAL
    }
    private val frame = ExpandedVideoFrame(activity).apply { tag = "event-video-frame" }
    private val video = LayoutInflater.from(activity).inflate(R.layout.tv_live_player, frame, false) as PlayerView
    private val image = ImageView(activity).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
    private val state = TextView(activity).apply {
        tag = "event-playback-state"
        setTextColor(Color.WHITE)
        textSize = 13f
        setPadding(ui.dp(10), ui.dp(6), ui.dp(10), ui.dp(6))
        // Semi-transparent black, so the state text stays readable over the picture.
        setBackgroundColor(0x99000000.toInt())
        // Polite live region, so screen readers announce each state change.
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }
    private val retry = ImageButton(activity).apply {
        tag = "event-playback-retry"
        setImageResource(R.drawable.ic_refresh)
        setColorFilter(Color.WHITE)
        setBackgroundColor(Color.TRANSPARENT)
        contentDescription = activity.getString(R.string.connection_retry)
        visibility = View.GONE
        // Retry builds a fresh player through prepare().
        setOnClickListener { prepare() }
    }
    val controls = LayoutInflater.from(activity).inflate(R.layout.event_playback_controls, view, false) as EventPlaybackControls
    /**
     * Set only by prepare() and cleared only by release().
     */
    internal var player: ExoPlayer? = null
        private set
    private var resume: EventPlaybackResumeBinding? = null
    private var resumeUi: EventPlaybackResumeUi? = null
    /**
     * Remembers in pause() whether the player was going to play, for resume().
     */
    private val gate = PlaybackResumeGate<ExoPlayer>()
    /**
     * Null when the tab has no source for the event. There is then no stored resume position and
     * no excerpt binding.
     */
    private val target = tab.sourceOf(event)?.let { EventPlaybackTarget.from(it, event) }
    /**
     * Back leaves fullscreen first and only closes the detail when not in fullscreen.
     */
    private val back = EventDetailBackCallback(event to { if (fullscreen != null) exitFullscreen() else tab.closeDetail() })
    private val continuation = GroupPlaybackContinuation()
    private var details: EventCinemaDetails? = null
    private var group: DetectionGroupPlaybackUi? = null
    private var groupPlayback: DetectionGroupPlayback? = null
    /**
     * The restore lambda of fullscreen. Non-null means the page is in fullscreen.
     */
    private var fullscreen: (() -> Unit)? = null
    /**
     * Muted by default. Kept across players because prepare() sets each new player's volume from
     * it.
     */
    private var sound = false
    private var closed = false
    private val settings = activity.getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE)

    /** Media of the event: Frigate's event VOD (its clip in the demo). */
    val mediaItem: MediaItem = MediaItem.Builder()
        .setUri(requireNotNull(tab.api()).eventVodUrl(event.id))
        .setMimeType(if (DemoMode.active) MimeTypes.VIDEO_MP4 else MimeTypes.APPLICATION_M3U8)
        .build()

    /**
     * Each callback repaints the state label. The first rendered frame also hides the preview
     * image.
     */
    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) = showState()
        override fun onIsPlayingChanged(isPlaying: Boolean) = showState()
        override fun onRenderedFirstFrame() {
            image.visibility = View.GONE
            showState()
        }
        override fun onPlayerError(error: PlaybackException) = showState()
    }

    init {
        view.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(ImageButton(activity).apply {
                tag = "event-detail-back"
                setImageResource(R.drawable.ic_arrow_back)
                setColorFilter(Palette.text)
                background = ui.pressFeedback(24)
                contentDescription = activity.getString(R.string.events_tab)
                setOnClickListener { tab.closeDetail() }
            }, LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)))
            addView(ui.text(activity.getString(R.string.event_playback), 15, Palette.text), LinearLayout.LayoutParams(0, -2, 1f))
        })
        // The preview image goes in first, so it lies under the video.
        frame.addView(image, FrameLayout.LayoutParams(-1, -1))
        video.useController = false
        // A transparent shutter lets the preview show through until the first frame is rendered.
        video.setShutterBackgroundColor(Color.TRANSPARENT)
        frame.addView(video, FrameLayout.LayoutParams(-1, -1))
        frame.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(state)
            addView(retry, LinearLayout.LayoutParams(ui.dp(44), ui.dp(44)))
        }, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.START))
        tab.loadPreview(event, image)
        frame.addPlaybackActions(soundButton(), fullscreenButton(), ACTIONS)
        val width = activity.resources.displayMetrics.widthPixels - ui.dp(40)
        // 16:9 of the screen width minus 40 dp. For example, a 1080 px screen at 3x density gives
        // 960 px, so the frame is 540 px high.
        view.addView(frame, LinearLayout.LayoutParams(-1, width * 9 / 16))
        view.addView(controls, LinearLayout.LayoutParams(-1, -2))
        addDetails()
        event.description?.takeIf { it.isNotBlank() }?.let {
            view.addView(ui.text(it, 14, Palette.text).apply { tag = "event-description"; setPadding(0, ui.dp(8), 0, ui.dp(8)) })
        }
        view.addView(ui.navigation(activity.getString(R.string.recordings), R.drawable.ic_timeline, activity.getString(R.string.recordings_detail)) {
            tab.showTimeline(event.camera, start)
        }.apply { tag = "event-detail-timeline" })
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                if (closed) return
                // Removed before adding, so repeated attaches register the back callback only
                // once.
                back.remove()
                activity.onBackPressedDispatcher.addCallback(back)
                // Rebuilds a player that a failed allowed() check or a release never created.
                if (player == null) prepare()
            }

            // A page that leaves the screen (another tab) stops playing and keeps its position.
            override fun onViewDetachedFromWindow(v: View) {
                back.remove()
                // The position is kept because pause() leaves the player in place.
                pause()
            }
        })
        // If allowed() fails here, no player exists and the next attach tries again.
        prepare()
    }

    private fun addDetails() {
        val title = tab.displayText(event)
        val subtitle = "$cameraName · ${DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(Date((start * 1000).toLong()))}"
        val actions = EventVideoActionBar(activity, listOf(
            EventVideoActionBar.Action(R.string.frigate_video_save, R.drawable.ic_plugin_download, "event-video-save") { transfer(false) },
            EventVideoActionBar.Action(R.string.frigate_video_share, R.drawable.ic_media_share, "event-video-share") { transfer(true) },
            EventVideoActionBar.Action(R.string.excerpt_title, R.drawable.ic_video_trim, "event-video-excerpt") { excerpt() },
        ))
        val eventGroup = tab.groupOf(event)
        val ordered = eventGroup.events.sortedBy(NativeEvent::startTime)
        // Groups with fewer than two events get plain details and no continuous playback.
        if (ordered.size < 2) {
            details = EventCinemaDetails(activity, title, subtitle, { tab.reviewed(event) }, ::toggleReview, actions)
            view.addView(details)
            return
        }
        // This event's index in start order, or 0 when it is not found in the group.
        val playback = DetectionGroupPlayback(eventGroup, ordered.indexOfFirst { it.id == event.id }.coerceAtLeast(0))
        // Continuous playback is stored under CONTINUOUS, shared by all event pages.
        val continuous = settings.getBoolean(CONTINUOUS, false)
        group = DetectionGroupPlaybackUi(
            activity,
            playback,
            title,
            cameraName,
            reviewed = tab::reviewed,
            preview = tab::loadPreview,
            select = { index -> playback.orderedEvents.getOrNull(index)?.let(tab::switchDetail) },
            toggle = ::toggleReview,
            description = event.description,
            titleActions = actions,
            continuousPlayback = continuous,
            onContinuousChanged = { on ->
                settings.edit().putBoolean(CONTINUOUS, on).apply()
                continuation.enabled = on
            },
        ).also {
            view.addView(it.details)
            view.addView(it.thumbnails)
        }
        // Applies the stored setting to the continuation that prepare() binds.
        continuation.enabled = continuous
        groupPlayback = playback
    }

    private fun soundButton(): View = ImageView(activity).apply {
        tag = "event-video-sound"
        setColorFilter(Color.WHITE)
        setPadding(ui.dp(10), ui.dp(10), ui.dp(10), ui.dp(10))
        fun paint() {
            setImageResource(if (sound) R.drawable.ic_volume else R.drawable.ic_volume_off)
            contentDescription = activity.getString(R.string.playback_sound)
            isSelected = sound
        }
        paint()
        setOnClickListener {
            sound = !sound
            // Changes the current player only. A later player takes its volume from `sound` in
            // prepare().
            player?.volume = if (sound) 1f else 0f
            paint()
        }
    }

    private fun fullscreenButton(): View = ImageView(activity).apply {
        tag = "event-video-fullscreen"
        setImageResource(R.drawable.ic_fullscreen)
        setColorFilter(Color.WHITE)
        setPadding(ui.dp(10), ui.dp(10), ui.dp(10), ui.dp(10))
        contentDescription = activity.getString(R.string.camera_fullscreen)
        setOnClickListener { if (fullscreen == null) enterFullscreen() else exitFullscreen() }
    }

    /**
     * Passed to the media client and the controls as well, so withdrawn access also stops fetches
     * and clock or excerpt actions that are already under way.
     */
    private fun allowed(): Boolean =
        !closed && !activity.appLock.locked && CameraWidgetSources.allowed(activity, key) &&
            PremiumRuntime.history(activity, (start * 1000).toLong(), false)

    /** Builds the player of the event and starts it where it was left, muted until sound is asked for. */
    private fun prepare() {
        if (closed) return
        // Releases first, so at most one player exists at a time.
        release()
        // Returns before creating a player, leaving only the unavailable message.
        if (!allowed()) return showState(activity.getString(R.string.review_unavailable))
        val exo = newPlayer()
        player = exo
        exo.addListener(listener)
        exo.volume = if (sound) 1f else 0f
        video.player = exo
        controls.player = exo
        controls.show()
        // The stored resume position, or 0 with no target or nothing stored.
        val position = target?.let { EventPlaybackResumeStore(activity).position(it) } ?: 0L
        exo.setMediaItem(mediaItem, position)
        target?.let { playback ->
            resume = EventPlaybackResumeBinding(activity, exo, playback, start, position).also { binding ->
                binding.onResumeRejected = { resumeUi?.hideResume() }
            }
            controls.bindExcerpt(playback.key, ::newPreviewPlayer, ::allowed)
        }
        // The Resume offer appears only when playback starts past 0, and restarting goes through
        // the binding.
        if (position > 0) resumeUi = EventPlaybackResumeUi.attach(controls, position) { resume?.restart() }
        controls.bindRecordingClock(recordingOriginMs(start), ::allowed)
        groupPlayback?.let { playback ->
            continuation.bind(exo, { playback.selected < playback.orderedEvents.lastIndex }) {
                playback.orderedEvents.getOrNull(playback.selected + 1)?.let(tab::switchDetail)
            }
        }
        exo.prepare()
        exo.playWhenReady = true
        showState()
    }

    /**
     * Media goes through frigateEventMediaClient, so every segment request passes allowed() and
     * the server's auth. Seek steps are 1 s.
     */
    private fun newPlayer(): ExoPlayer = ExoPlayer.Builder(activity)
        .setMediaSourceFactory(DefaultMediaSourceFactory(OkHttpDataSource.Factory(frigateEventMediaClient(activity, frigate.first, ::allowed)).setUserAgent("Fenberix")))
        .setSeekBackIncrementMs(1_000L)
        .setSeekForwardIncrementMs(1_000L)
        .build()

    private fun newPreviewPlayer(): ExoPlayer = newPlayer()

    /** The player's state over the picture: loading, ended, or why it failed with Retry. */
    private fun showState(message: String? = null) {
        val exo = player
        val error = exo?.playerError
        // Order of precedence: an explicit message, then a player error, then no player, then
        // ended, then ready (playing or paused), and otherwise loading.
        val text = message ?: when {
            error != null -> activity.getString(recordingFailureMessage(error))
            exo == null -> activity.getString(R.string.frigate_video_working)
            exo.playbackState == Player.STATE_ENDED -> activity.getString(R.string.frigate_recording_preview_end)
            exo.playbackState == Player.STATE_READY -> activity.getString(if (exo.isPlaying) R.string.event_playback else R.string.recording_preview_ready)
            else -> activity.getString(R.string.frigate_video_working)
        }
        state.text = text
        // Retry shows only for a player error, not for the unavailable message.
        retry.visibility = if (error != null) View.VISIBLE else View.GONE
    }

    private fun transfer(share: Boolean) {
        // An event with no gallery row cannot be saved or shared.
        val row = tab.galleryEvent(event) ?: return tab.toast(R.string.review_unavailable)
        player?.pause()
        tab.quick.start(row, share)
    }

    /** The first tap opens the excerpt's range on the controls; the next one exports that range. */
    private fun excerpt() {
        controls.selectExcerptOrExport { range ->
            tab.export(event, (start + range.startMs / 1000.0).toLong(), kotlin.math.ceil(start + range.endMs / 1000.0).toLong())
        }
    }

    private fun toggleReview() {
        tab.setReviewed(event, !tab.reviewed(event))
        // Repaints both possible blocks, since only one of details or group exists.
        refreshReviews()
    }

    fun refreshReviews() {
        details?.refreshReview()
        group?.refreshReviews()
    }

    // ---- fullscreen ----

    private var fullscreenHost: FrameLayout? = null

    /** Moves the picture over the whole window with the controls floating on it. */
    private fun enterFullscreen() {
        // Ignores repeated taps and closed pages.
        if (fullscreen != null || closed) return
        val root = activity.findViewById<ViewGroup>(android.R.id.content)
        // Indexes and layout params are saved so the restore puts both views back where they were.
        val index = view.indexOfChild(frame)
        val frameParams = frame.layoutParams
        val controlsIndex = view.indexOfChild(controls)
        val controlsParams = controls.layoutParams
        view.removeView(frame)
        view.removeView(controls)
        val host = FrameLayout(activity).apply {
            tag = "event-fullscreen"
            setBackgroundColor(Color.BLACK)
            // A clickable host keeps touches from reaching the views beneath it.
            isClickable = true
            addView(frame, FrameLayout.LayoutParams(-1, -1))
        }
        fullscreenHost = host
        root.addView(host, FrameLayout.LayoutParams(-1, -1))
        val teardown = EventFullscreenPlaybackPanel(activity, controls).mount(frame, ACTIONS)
        val insets = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        insets.hide(WindowInsetsCompat.Type.systemBars())
        // coerceIn keeps the saved indexes valid if the page's child count changed while in
        // fullscreen.
        fullscreen = {
            teardown()
            insets.show(WindowInsetsCompat.Type.systemBars())
            host.removeView(frame)
            root.removeView(host)
            fullscreenHost = null
            view.addView(frame, index.coerceIn(0, view.childCount), frameParams)
            view.addView(controls, controlsIndex.coerceIn(0, view.childCount), controlsParams)
        }
    }

    private fun exitFullscreen() {
        val restore = fullscreen ?: return
        // Cleared before restoring, so the restore runs at most once.
        fullscreen = null
        restore()
    }

    internal val isFullscreen get() = fullscreen != null

    // ---- lifecycle ----

    /** Pauses the player; the one that was playing plays again on resume(). */
    fun pause() {
        // Stores playWhenReady, the intent to play, not whether frames are playing at that moment.
        player?.let { gate.remember(it, it.playWhenReady) }
        resume?.pause()
        player?.pause()
    }

    fun resume() {
        resume?.resume()
        // gate.consume decides from what pause() stored for this player.
        if (gate.consume(player)) player?.play()
    }

    private fun release() {
        // The continuation and resume binding are detached before the player is released, so
        // neither acts on a released player.
        continuation.detach()
        resume?.close()
        resume = null
        resumeUi = null
        controls.player = null
        video.player = null
        // The listener is removed so a released player cannot repaint the state label.
        player?.removeListener(listener)
        player?.release()
        player = null
    }

    fun close() {
        if (closed) return
        // Runs before `closed` is set, so the frame and controls are back in the page before it is
        // removed.
        exitFullscreen()
        closed = true
        back.remove()
        // reset(), not only the detach done in release(), because the page will not bind again.
        continuation.reset()
        release()
        (image.getTag(R.id.event_preview_binding) as? EventPreviewBinding)?.close()
        (view.parent as? ViewGroup)?.removeView(view)
    }

    companion object {
        private const val ACTIONS = "event-video-actions-overlay"
        private const val CONTINUOUS = "eventGroupContinuous"
    }
}

/**
 * The client a Frigate server's event and recording media is fetched with: the server's session
 * (renewed when it expires), its local route, and no request while access is withdrawn.
 */
internal fun frigateEventMediaClient(context: Context, server: FrigateServer, allowed: () -> Boolean): OkHttpClient {
    // The origin that the bearer token may be sent to.
    val base = server.baseUrl.toHttpUrl()
    return OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .addInterceptor(Interceptor { chain ->
            if (!allowed()) throw IOException("Recording access changed")
            val request = chain.request()
            // The token goes only to the same scheme, host and port as the server. Redirects are
            // not followed, so it does not travel with one.
            val own = request.url.scheme == base.scheme && request.url.host == base.host && request.url.port == base.port
            chain.proceed(if (own) request.newBuilder().header("Authorization", "Bearer ${server.token}").build() else request)
        })
        .addInterceptor(FrigateSessionInterceptor.create(context, server))
        .addInterceptor(LocalRouteInterceptor.create(context, server.baseUrl, server.localRoute, server.token, "/api/version"))
        .build()
}

/*
 * Plays a muted, clipped preview of one camera's recording for a given time interval, with a
 * status label and a retry button on top. start builds a dedicated HTTP client and ExoPlayer for
 * the interval. stop releases both and bumps a generation counter, so callbacks from an older
 * player are ignored through current. A failure recorded by failStart blocks further starts until
 * the retry button clears it or the interval changes. The allowed check runs before starting, on
 * player events, once a second while a player exists, and in every HTTP request, and playback
 * stops once it returns false.
 */
package com.fenberix.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView

import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.ui.PlayerView

import okhttp3.OkHttpClient

import java.io.IOException

internal class FrigateMediaRecordingView(
    context: Context,
    private val server: FrigateServer,
    private val camera: String,
    private val allowed: () -> Boolean
) : FrameLayout(context) {
    private val main = Handler(Looper.getMainLooper())
    private var player: ExoPlayer? = null
    private var http: OkHttpClient? = null
    /**
     * Incremented by stop and by each start; listeners capture their value so that events from a
     * released or replaced player do nothing.
     */
    private var generation = 0
    /**
     * Last interval passed to start, or null if it was invalid; the retry button restarts with it.
     */
    private var range: FrigateVideoInterval? = null
    /**
     * While non-null, start returns before building a player, so repeated start calls with the
     * same interval do not retry a failing recording on their own.
     */
    private var failure: Throwable? = null
    private var disposed = false
    private val label = TextView(context).apply {
        tag = "frigate-media-recording-status"
        textSize = 12f
        setTextColor(android.graphics.Color.WHITE)
        setPadding(dp(8), dp(4), dp(8), dp(4))
        setBackgroundColor(0x99000000.toInt())
        setText(R.string.frigate_media_preview)
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }
    private val retry = ImageButton(context).apply {
        tag = "frigate-media-recording-retry"
        setImageResource(R.drawable.ic_refresh)
        setColorFilter(Palette.text)
        setBackgroundColor(Color.TRANSPARENT)
        contentDescription = context.getString(R.string.connection_retry)
        visibility = View.GONE
        // Errors that need settings open the server list for this server; any other error is
        // cleared after stop so that start is no longer blocked.
        setOnClickListener {
            if (!allowed()) return@setOnClickListener
            val error = failure
            if (error !== null && connectionNeedsSettings(error)) {
                Intent(context, FrigateServersActivity::class.java).putExtra(
                    "frigate-reconnect-id",
                    server.id
                ).also {
                    // Starting an activity from a non-Activity context requires a new task.
                    if (context !is Activity) it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }.let(context::startActivity)
                return@setOnClickListener
            }
            val value = range
            if (value !== null) {
                stop()
                failure = null
                start(value.start, value.end)
            }
        }
    }
    private val zoom = DigitalVideoZoomState()
    private val video: PlayerView =
        (LayoutInflater.from(context).inflate(R.layout.tv_live_player, this, false) as PlayerView).apply {
            tag = "frigate-media-recording-player"
            useController = false
            setKeepContentOnPlayerReset(false)
            setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
            setShowNextButton(false)
            setShowPreviousButton(false)
        }
    /**
     * Checks allowed once a second while a player exists and reposts itself only while still
     * allowed; stop removes any pending post.
     */
    private val watchAccess = object : Runnable {
        override fun run() {
            if (player === null) return
            if (!allowed()) {
                stop()
                label.setText(R.string.frigate_media_preview_unavailable)
            } else main.postDelayed(this, 1_000L)
        }
    }

    init {
        tag = "frigate-media-recording"
        background = GradientDrawable().apply {
            setColor(Color.BLACK)
            cornerRadius = dp(8).toFloat()
        }
        clipToOutline = true
        video.installDigitalZoom(zoom)
        addView(video, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(
            label,
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.TOP or Gravity.START
                setMargins(dp(8), dp(8), dp(8), dp(8))
            }
        )
        addView(retry, LayoutParams(dp(48), dp(48), Gravity.CENTER))
    }

    /**
     * Height follows 16:9 of the width, capped at the smaller of 200dp and 20% (landscape) or 27%
     * (portrait) of screen height, and never below 72dp. Example at density 1, portrait, 640px
     * screen, 360px wide: 360*9/16 = 202, cap min(200, 172) = 172, height 172.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val maxHeight = (resources.displayMetrics.heightPixels * if (landscape) .2f else .27f).toInt()
        val height = (MeasureSpec.getSize(widthMeasureSpec) * 9 / 16)
            .coerceAtMost(minOf(dp(200), maxHeight))
            .coerceAtLeast(dp(72))
        super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        )
    }
    fun start(startTime: Long, end: Long) {
        if (disposed) return
        // An interval that FrigateVideoInterval rejects by throwing becomes null.
        val interval = runCatching { FrigateVideoInterval(startTime, end) }.getOrNull()
        // A different interval, including a change to null, resets player, zoom and failure; a
        // repeated call with the same interval keeps them.
        if (interval != range) {
            stop()
            zoom.reset()
            range = interval
            failure = null
        }
        if (interval === null) {
            stop()
            label.setText(R.string.frigate_video_invalid)
            return
        }
        if (!allowed()) {
            stop()
            label.setText(R.string.frigate_media_preview_unavailable)
            return
        }
        // Nothing is built while a player already exists, after a failure for this interval, or
        // before the view is attached.
        if (player !== null || failure !== null || !isAttachedToWindow) return
        val active = ++generation
        retry.visibility = View.GONE
        isActivated = false
        label.contentDescription = null
        label.setText(R.string.frigate_video_working)
        val client = frigateRecordingPreviewClient(
            server,
            camera,
            interval,
            FrigateSessionInterceptor.create(context, server),
            LocalRouteInterceptor.create(context, server.baseUrl, server.localRoute, server.token, "/api/version"),
            allowed
        )
        http = client
        // A minimum retry count of 0 lets load errors reach onPlayerError without retrying.
        val media = DefaultMediaSourceFactory(
            OkHttpDataSource.Factory(client).setUserAgent("Fenberix")
        ).setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy(0))
        val exo = ExoPlayer.Builder(context)
            .setMediaSourceFactory(media)
            .setSeekBackIncrementMs(1_000L)
            .build()
        player = exo
        video.player = exo
        exo.volume = 0f
        exo.repeatMode = Player.REPEAT_MODE_OFF
        exo.addListener(object : Player.Listener {
            override fun onTimelineChanged(timeline: Timeline, reason: Int) {
                if (!exo.current(active)) return
                if (!timeline.isEmpty) {
                    val window = timeline.getWindow(0, Timeline.Window())
                    // A live or dynamic window is not a fixed recording, so it is reported as a
                    // failure.
                    if (!window.isPlaceholder && (window.isLive() || window.isDynamic)) {
                        exo.failStart(active, IOException("Expected a finite recording"))
                    }
                }
            }

            override fun onRenderedFirstFrame() {
                if (!exo.current(active)) return
                if (!allowed()) {
                    stop()
                    return
                }
                isActivated = true
                label.setText(R.string.frigate_media_preview)
                label.contentDescription =
                    context.getString(R.string.recording_preview_ready)
                video.useController = true
            }

            override fun onPlaybackStateChanged(state: Int) {
                if (!exo.current(active)) return
                if (!allowed()) {
                    stop()
                    return
                }
                // Ending before any frame was rendered counts as no recording; after frames it
                // only shows the end label.
                if (state == Player.STATE_ENDED) {
                    if (!isActivated) {
                        exo.failStart(active, FrigateRecordingUnavailableException())
                    } else {
                        label.setText(R.string.frigate_recording_preview_end)
                    }
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                exo.failStart(active, error)
            }
        })
        // The clip end is the interval length in milliseconds; start 1000 and end 1060 give
        // 60_000.
        exo.setMediaItem(
            MediaItem.Builder()
                .setUri(frigateRecordingPreviewUrl(server, camera, interval))
                .setMimeType(if (DemoMode.active) MimeTypes.VIDEO_MP4 else MimeTypes.APPLICATION_M3U8)
                .setClippingConfiguration(
                    MediaItem.ClippingConfiguration.Builder()
                        .setStartPositionMs(0)
                        .setEndPositionMs((interval.end - interval.start) * 1_000L)
                        .build()
                )
                .build()
        )
        exo.prepare()
        exo.playWhenReady = true
        // Starts the once-a-second access check.
        main.postDelayed(watchAccess, 1_000L)
    }

    fun stop() {
        // Bumping the counter first makes any callback from the old player fail current.
        generation++
        main.removeCallbacksAndMessages(null)
        video.player = null
        video.useController = false
        player?.release()
        player = null
        isActivated = false
        label.contentDescription = null
        // Cancels in-flight calls so that downloads stop with the player.
        http?.let { client ->
            client.dispatcher.cancelAll()
            // Pooled connections are evicted off the main thread.
            client.dispatcher.executorService.execute { client.connectionPool.evictAll() }
        }
        http = null
        retry.visibility = View.GONE
    }

    /**
     * After dispose, start returns at once, so the view cannot play again.
     */
    fun dispose() {
        stop()
        disposed = true
    }

    /**
     * Detaching releases the player; reattaching does not restart it here.
     */
    override fun onDetachedFromWindow() {
        stop()
        super.onDetachedFromWindow()
    }

    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /**
     * True only when the request's generation is the latest and this player is still the active
     * one.
     */
    private fun ExoPlayer.current(value: Int) = value == generation && player === this@current

    /**
     * stop runs first because it hides the retry button; the error and button state are set
     * afterwards.
     */
    private fun ExoPlayer.failStart(request: Int, error: Throwable) {
        if (!current(request)) return
        stop()
        failure = error
        label.setText(mediaTransferFailureMessage(error, R.string.frigate_media_preview_unavailable))
        retry.setImageResource(
            if (connectionNeedsSettings(error)) R.drawable.ic_settings else R.drawable.ic_refresh
        )
        retry.contentDescription = context.getString(connectionRecoveryAction(error))
        retry.visibility = View.VISIBLE
    }
}

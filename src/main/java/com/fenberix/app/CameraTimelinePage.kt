package com.fenberix.app

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import java.io.IOException
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * The recording timeline of one Frigate camera over one day: the recording playing at the chosen
 * moment (in windows of timelineRecordingWindow, one after the other), a vertical ruler with the
 * newest time on top whose playhead follows playback and, when scrolled, picks the moment to
 * play, recording thumbnails beside the ruler, the day's events at their times, a date picker,
 * zoom, and the same moment on the other cameras.
 */
@SuppressLint("ViewConstructor")
internal class CameraTimelinePage(
    private val activity: MainActivity,
    private val tab: EventsTab,
    val camera: String,
    private val server: FrigateServer,
    private val nativeCamera: String,
    focus: Double,
) {
    private val ui = ConnectionFormUi(activity)
    private val main = Handler(Looper.getMainLooper())
    private val key = CameraArrangement.key("frigate", server.baseUrl, nativeCamera)
    private val prefs = activity.getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE)
    private val http = frigateEventMediaClient(activity, server, ::allowed)
    private val thumbnails = TimelineThumbnailLoader(byteSize = Bitmap::getByteCount, create = ::thumbnailRequest)
    private val gate = TimelineInteractionGate()
    val view = LinearLayout(activity).apply {
        tag = "camera-timeline"
        orientation = LinearLayout.VERTICAL
    }
    private val recording = FrigateMediaRecordingView(activity, server, nativeCamera, ::allowed)
    private val clock = ui.text("", 15, Palette.text).apply { tag = "timeline-clock"; textDirection = View.TEXT_DIRECTION_LTR }
    private val state = ui.text("", 12, Palette.muted).apply { tag = "timeline-state" }
    private val dateValue = ui.text("", 13, Palette.muted)
    private val scroll = TimelineScroll(activity)
    private val content = FrameLayout(activity).apply { tag = "timeline-content" }
    private val markers = mutableListOf<View>()
    private val thumbnailViews = linkedMapOf<String, ImageView>()
    private var density = timelineZoomDensities[timelineZoomIndex(prefs.getInt(DENSITY, 0).takeIf { it > 0 }, 1)]
    private var dayStart = startOfDay(focus)
    private var anchor = dayAnchor()
    private var focusSec = focus.coerceIn(dayStart, anchor)
    private var window: TimelineRecordingWindow? = null
    /** The recording view's player while it plays a window. */
    private val player: Player? get() = recording.findViewWithTag<PlayerView>("frigate-media-recording-player")?.player
    private var events: List<NativeEvent> = emptyList()
    private var generation = 0
    private var closed = false
    private val viewportHeight = ui.dp(360)
    private val topPx = timelinePlayheadOffset(viewportHeight)
    private val back = EventDetailBackCallback(
        NativeEvent("", camera, "", "", null, "", focus, null, null) to { tab.closeTimeline() },
    )
    private val follow = object : Runnable {
        override fun run() {
            if (closed) return
            val exo = player
            val current = window
            if (exo != null && current != null && gate.followsPlayback) {
                val playing = current.startSec + exo.currentPosition / 1000.0
                showMoment(playing)
                scroll.scrollTo(0, timelinePlaybackScroll(anchor, playing, density, maxScroll()).toInt())
            }
            main.postDelayed(this, 500)
        }
    }
    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            // A window that played to its end continues with the next one until now is reached.
            if (playbackState == Player.STATE_ENDED) window?.let { ended ->
                nextRecordingFocus(ended.endSec, System.currentTimeMillis() / 1000.0)?.let { next -> play(next) }
            }
        }
    }

    init {
        view.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(ImageButton(activity).apply {
                tag = "timeline-back"
                setImageResource(R.drawable.ic_arrow_back)
                setColorFilter(Palette.text)
                background = ui.pressFeedback(24)
                contentDescription = activity.getString(R.string.events_tab)
                setOnClickListener { tab.closeTimeline() }
            }, LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)))
            addView(ui.text(tab.cameraName(camera), 17, Palette.text).apply { tag = "timeline-camera" }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(zoomButton(false), LinearLayout.LayoutParams(ui.dp(44), ui.dp(44)))
            addView(zoomButton(true), LinearLayout.LayoutParams(ui.dp(44), ui.dp(44)))
        })
        view.addView(recording, LinearLayout.LayoutParams(-1, -2))
        view.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, ui.dp(8), 0, ui.dp(8))
            addView(ImageView(activity).apply { setImageResource(R.drawable.ic_recording_clock); setColorFilter(Palette.muted) }, LinearLayout.LayoutParams(ui.dp(18), ui.dp(18)).apply { marginEnd = ui.dp(8) })
            addView(clock, LinearLayout.LayoutParams(0, -2, 1f))
            addView(state)
        })
        view.addView(ui.navigation(activity.getString(R.string.timeline_date_title), R.drawable.ic_calendar) { showDatePicker() }.apply {
            tag = "timeline-date"
            addView(dateValue, childCount - 1)
        })
        sameMoment()?.let(view::addView)
        scroll.addView(content, FrameLayout.LayoutParams(-1, -2))
        scroll.isVerticalScrollBarEnabled = false
        scroll.setOnScrollChangeListener { _, _, scrollY, _, _ ->
            if (!gate.followsPlayback) showMoment(momentAt(scrollY))
            refreshThumbnails()
        }
        view.addView(FrameLayout(activity).apply {
            addView(scroll, FrameLayout.LayoutParams(-1, viewportHeight))
            // The playhead: the moment under it is the one played.
            addView(View(activity).apply {
                tag = "timeline-playhead"
                setBackgroundColor(timelineColor(prefs.getString("timelineColor", "accent"), Palette.accent))
                isClickable = false
            }, FrameLayout.LayoutParams(-1, ui.dp(2)).apply { topMargin = topPx })
        }, LinearLayout.LayoutParams(-1, viewportHeight))
        // The recording view plays only while attached and stops when it leaves the screen.
        recording.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                if (closed) return
                back.remove()
                activity.onBackPressedDispatcher.addCallback(back)
                main.removeCallbacks(follow)
                main.post(follow)
                start()
            }

            override fun onViewDetachedFromWindow(v: View) {
                back.remove()
                main.removeCallbacks(follow)
            }
        })
        loadDay()
        play(focusSec)
    }

    private fun allowed() = !closed && !activity.appLock.locked && CameraWidgetSources.allowed(activity, key)

    private fun startOfDay(seconds: Double): Double = Calendar.getInstance().apply {
        timeInMillis = (seconds * 1000).toLong()
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis / 1000.0

    private fun dayAnchor(): Double = minOf(dayStart + 86_400.0, System.currentTimeMillis() / 1000.0)

    private fun maxScroll() = (content.height - viewportHeight).coerceAtLeast(0)

    /** The moment at the playhead for a scroll position. */
    private fun momentAt(scrollY: Int): Double = (anchor - scrollY.toDouble() / density * 60.0).coerceIn(dayStart, anchor)

    private fun showMoment(seconds: Double) {
        focusSec = seconds
        clock.text = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date((seconds * 1000).toLong()))
    }

    // ---- playback ----

    /** Plays the recording window around a moment; a moment outside the history window opens the paywall. */
    fun play(moment: Double) {
        if (closed) return
        if (!allowed() || !PremiumRuntime.history(activity, (moment * 1000).toLong())) {
            state.text = activity.getString(R.string.review_unavailable)
            return
        }
        state.text = ""
        window = timelineRecordingWindow(moment)
        showMoment(moment)
        start()
    }

    /** Starts the recording view on the window at its moment; a detached view starts once attached. */
    private fun start() {
        val next = window ?: return
        val before = player
        recording.start(next.startSec, next.endSec)
        val exo = player ?: return
        if (exo !== before) exo.addListener(listener)
        exo.seekTo(next.seekMs)
    }

    internal val currentMedia: MediaItem? get() = player?.currentMediaItem
    internal val currentWindow: TimelineRecordingWindow? get() = window
    internal val moment: Double get() = focusSec

    // ---- the day ----

    private fun showDatePicker() {
        TimelineDateSheet(activity, (dayStart * 1000).toLong()) { selected ->
            val now = System.currentTimeMillis()
            // A day outside the history window opens the paywall and keeps the shown day.
            if (!PremiumRuntime.history(activity, minOf(selected + 86_399_000L, now))) return@TimelineDateSheet
            dayStart = startOfDay(selected / 1000.0)
            anchor = dayAnchor()
            loadDay()
            play(maxOf(dayStart, anchor - 60.0))
        }.show()
    }

    /** Lays the day out and loads its events. */
    private fun loadDay() {
        val request = ++generation
        anchor = dayAnchor()
        dateValue.text = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date((dayStart * 1000).toLong()))
        events = emptyList()
        layoutDay()
        val api = tab.api() ?: return
        api.loadEvents(server.token, camera, dayStart, anchor) { result ->
            main.post {
                if (request != generation || closed) return@post
                events = result.getOrNull().orEmpty().filter { event ->
                    event.startTime?.let { PremiumRuntime.history(activity, (it * 1000).toLong(), false) } == true
                }
                layoutDay()
            }
        }
    }

    private fun layoutDay() {
        content.removeAllViews()
        markers.clear()
        thumbnailViews.clear()
        val height = topPx + ((anchor - dayStart) / 60.0 * density).toInt() + viewportHeight
        content.layoutParams = FrameLayout.LayoutParams(-1, height)
        content.addView(TimelineRulerView(activity, anchor, topPx, density, density, ::formatTick), FrameLayout.LayoutParams(-1, height))
        val cardHeight = ui.dp(56)
        val times = events.mapNotNull { it.startTime }
        val gap = cardHeight / density.toDouble() * 60.0
        timelinePreviewGroups(times, gap).forEach { indices ->
            val first = events[indices.first()]
            val y = timelineY(anchor, first.startTime ?: anchor, topPx, density) - cardHeight / 2
            val card = LinearLayout(activity).apply {
                tag = "timeline-event:${first.id}"
                gravity = Gravity.CENTER_VERTICAL
                background = GradientDrawable().apply { setColor(Palette.card); cornerRadius = ui.dp(8).toFloat(); setStroke(ui.dp(1), Palette.border) }
                isClickable = true
                contentDescription = tab.sentence(first)
                setOnClickListener { tab.play(first) }
                addView(ImageView(activity).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    tab.loadPreview(first, this)
                }, LinearLayout.LayoutParams(ui.dp(80), cardHeight))
                addView(ui.text(
                    tab.displayText(first) + (if (indices.size > 1) " · ${indices.size}" else "") + "\n" + detectionEventTime(first),
                    12, Palette.text,
                ).apply { setPadding(ui.dp(8), 0, ui.dp(8), 0) })
            }
            markers += card
            content.addView(card, FrameLayout.LayoutParams(-2, cardHeight, Gravity.TOP or Gravity.END).apply { topMargin = y.coerceAtLeast(0) })
        }
        content.post {
            scroll.scrollTo(0, timelinePlaybackScroll(anchor, focusSec, density, maxScroll()).toInt())
            refreshThumbnails()
        }
    }

    private fun formatTick(seconds: Double): String =
        SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date((seconds * 1000).toLong()))

    private fun zoomButton(inward: Boolean) = ImageButton(activity).apply {
        tag = if (inward) "timeline-zoom-in" else "timeline-zoom-out"
        setImageResource(if (inward) R.drawable.ic_zoom_in else R.drawable.ic_zoom_out)
        setColorFilter(Palette.text)
        background = ui.pressFeedback(22)
        contentDescription = activity.getString(if (inward) R.string.ptz_zoom_in else R.string.ptz_zoom_out)
        setOnClickListener {
            val index = timelineZoomDensities.indexOf(density) + if (inward) 1 else -1
            if (index !in timelineZoomDensities.indices) return@setOnClickListener
            density = timelineZoomDensities[index]
            prefs.edit().putInt(DENSITY, density).apply()
            layoutDay()
        }
    }

    internal val pixelsPerMinute get() = density

    // ---- recording thumbnails ----

    /** Thumbnails of the recording at each labelled tick inside the viewport, beside the ruler. */
    private fun refreshThumbnails() {
        if (closed) return
        val api = tab.api() ?: return
        val step = timelineLabelStep(density) * 60.0
        val top = momentAt(scroll.scrollY - topPx)
        val bottom = momentAt(scroll.scrollY + viewportHeight)
        val ticks = generateSequence(timelineFirstTick(top, timelineLabelStep(density))) { it - step }
            .takeWhile { it >= bottom - step }
            .filter { it >= dayStart && it <= anchor && PremiumRuntime.history(activity, (it * 1000).toLong(), false) }
            .toList()
        val keys = ticks.map { api.recordingSnapshotUrl(camera, it) }
        ticks.zip(keys).forEach { (tick, url) ->
            if (url in thumbnailViews) return@forEach
            val size = (step / 60.0 * density).toInt().coerceIn(ui.dp(24), ui.dp(72))
            val image = ImageView(activity).apply {
                tag = "timeline-thumbnail:${tick.toLong()}"
                scaleType = ImageView.ScaleType.CENTER_CROP
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            thumbnailViews[url] = image
            content.addView(image, 1, FrameLayout.LayoutParams(size * 16 / 9, size).apply {
                topMargin = timelineY(anchor, tick, topPx, density) - size / 2
                marginStart = ui.dp(72)
            })
        }
        thumbnails.setVisible(keys) { url, bitmap -> thumbnailViews[url]?.setImageBitmap(bitmap) }
    }

    private fun thumbnailRequest(url: String): TimelineThumbnailLoader.Request<Bitmap> = object : TimelineThumbnailLoader.Request<Bitmap> {
        private var call: Call? = null

        override fun cancel() {
            call?.cancel()
        }

        override fun start(done: (Bitmap?) -> Unit) {
            val deliver = { bitmap: Bitmap? -> main.post { done(bitmap) }; Unit }
            call = runCatching { http.newCall(Request.Builder().url(url).build()) }.getOrElse { deliver(null); return }
            call?.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) = deliver(null)
                override fun onResponse(call: Call, response: Response) = response.use {
                    // A cancelled or oversized read gives no thumbnail.
                    val bytes = runCatching { if (it.isSuccessful) it.body?.byteStream()?.let(::readTimelineThumbnailBytes) else null }.getOrNull()
                    deliver(bytes?.let { data -> BitmapFactory.decodeByteArray(data, 0, data.size) })
                }
            })
        }
    }

    // ---- the same moment on other cameras ----

    private fun sameMoment(): View? {
        val others = sameMomentCameraNames(tab.knownCameras(), camera)
            .filter { other -> tab.cameraKey(other)?.let { CameraWidgetSources.allowed(activity, it) } == true }
        if (others.isEmpty()) return null
        return LinearLayout(activity).apply {
            tag = "timeline-same-moment"
            orientation = LinearLayout.VERTICAL
            addView(ui.text(activity.getString(R.string.same_moment), 13, Palette.muted).apply { setPadding(0, ui.dp(8), 0, ui.dp(4)) })
            addView(HorizontalScrollView(activity).apply {
                isHorizontalScrollBarEnabled = false
                addView(LinearLayout(activity).apply {
                    others.forEach { other ->
                        addView(ui.action(tab.cameraName(other), false) { tab.showTimeline(other, focusSec) }.apply {
                            tag = "timeline-same-moment:$other"
                        }, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = ui.dp(6) })
                    }
                })
            })
        }
    }

    fun close() {
        if (closed) return
        closed = true
        generation++
        back.remove()
        main.removeCallbacks(follow)
        thumbnails.close()
        recording.dispose()
        (view.parent as? ViewGroup)?.removeView(view)
    }

    /** The ruler's scroll: a touch stops following playback, its end plays the moment under the playhead. */
    private inner class TimelineScroll(context: Context) : ScrollView(context) {
        private val settle = Runnable { if (!closed) { gate.commitScroll(); play(momentAt(scrollY)) } }

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> { main.removeCallbacks(settle); gate.beginScroll() }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { main.removeCallbacks(settle); main.postDelayed(settle, 400) }
            }
            return super.onTouchEvent(event)
        }
    }

    companion object {
        private const val DENSITY = "timelineDensity"
    }
}

/*
 * Builds a TV panel that previews one selected event: a frame holding a still image, a video
 * surface and playback controls, plus either a camera line above it (inbox) or a metadata column
 * beside it. select() fills the labels, shows the event's bitmap and schedules a delayed thumbnail
 * load. play() either hands the views to onPlay to set up a player or resumes the one already
 * attached, then shows the controls and starts the hideChrome loop. The selected event, the
 * pending thumbnail runnable and the hideChrome callback are shared by these calls;
 * resetPlayback() clears the player before a new event is taken, and detaching the frame cancels
 * both posted callbacks.
 */
package com.fenberix.app

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerView
import java.text.DateFormat
import java.util.Date
import java.util.Locale

class TvEventPreview(
    context: Context,
    inbox: Boolean,
    private val title: (NativeEvent) -> String,
    private val camera: (NativeEvent) -> String,
    private val thumbnail: (NativeEvent, ImageView, () -> Boolean) -> Unit,
    sound: View,
    private val onStop: () -> Unit,
    private val onPlay: (NativeEvent, androidx.media3.ui.PlayerView, ImageView, androidx.media3.ui.PlayerControlView) -> Unit,
    onFullscreen: (NativeEvent) -> Unit,
) : LinearLayout(context) {
    /**
     * Null until select() runs; play() and the fullscreen button do nothing while it is null.
     */
    private var selected: NativeEvent? = null
    /**
     * Kept so a newer select() or a detach can cancel the last delayed thumbnail request posted on
     * image.
     */
    private var pendingThumbnail: Runnable? = null
    private val heading = label("", 20, Palette.text)
    private val cameraName = label("", 14, Palette.text)
    private val time = label("", 12, Palette.muted)
    private val duration = label("", 14, Palette.muted)
    private val image = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
    private val frame = ExpandedVideoFrame(context).apply { tag = "tv-history-preview-frame" }
    /**
     * Inflated against frame without attaching; init adds it over the image and sets it GONE, and
     * this class never makes it visible itself, which is why onPlay receives it together with
     * image.
     */
    private val video: androidx.media3.ui.PlayerView =
        LayoutInflater.from(context)
            .inflate(R.layout.tv_live_player, frame, false) as androidx.media3.ui.PlayerView
    /**
     * Inflated against this view but placed inside frame, anchored to its bottom with a 44dp
     * height.
     */
    private val controls: androidx.media3.ui.PlayerControlView =
        LayoutInflater.from(context)
            .inflate(R.layout.event_playback_controls, this, false) as androidx.media3.ui.PlayerControlView

    // Hides the playback chrome while playing and nothing in it has focus, then checks again later.
    private val hideChrome = object : Runnable {
        override fun run() {
            // Ends the loop once the frame has left the window.
            if (!frame.isAttachedToWindow) return
            val actions = frame.findViewWithTag<View>("tv-history-preview-actions")
            // Hides only while playback runs and focus is outside both the controls and the action
            // row, so someone moving through them with the remote keeps them on screen.
            if (video.player?.isPlaying == true &&
                !controls.hasFocus() &&
                actions?.hasFocus() != true
            ) {
                controls.visibility = INVISIBLE
                actions?.visibility = View.GONE
            }
            // Reposts on every attached run, so the check repeats every 3.5s until play(),
            // resetPlayback() or a detach removes it.
            frame.postDelayed(this, 3500L)
        }
    }

    init {
        tag = "tv-history-preview"
        // Inbox stacks everything in one column; otherwise the video block and the metadata column
        // sit side by side at a 2:1 width ratio.
        orientation = if (inbox) VERTICAL else HORIZONTAL
        val block = LinearLayout(context).apply { orientation = VERTICAL }
        // Only inbox mode puts the camera label above the frame, because the side metadata column
        // that would hold it is not built there.
        if (inbox) block.addView(cameraName, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(24)))
        frame.addView(image, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // The player's own controller is off; the separate controls view is shown and hidden by
        // this class instead.
        video.useController = false
        video.setShutterBackgroundColor(Color.TRANSPARENT)
        video.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
        video.findViewById<ProgressBar>(androidx.media3.ui.R.id.exo_buffering)
            ?.indeterminateTintList = ColorStateList.valueOf(Palette.accent)
        frame.addView(video, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        video.visibility = View.GONE
        val fullscreen = ImageView(context).apply {
            setImageResource(R.drawable.ic_fullscreen)
            setColorFilter(Palette.text)
            setPadding(dp(10), dp(10), dp(10), dp(10))
            contentDescription = context.getString(R.string.camera_fullscreen)
            setOnClickListener { selected?.let(onFullscreen) }
        }
        // The lookup below has no null check, so this call must leave a view with this tag inside
        // frame, with FrameLayout params.
        frame.addPlaybackActions(sound, fullscreen, "tv-history-preview-actions")
        (frame.findViewWithTag<View>("tv-history-preview-actions")
            .layoutParams as FrameLayout.LayoutParams)
            .bottomMargin = dp(48)
        frame.setTag(R.id.tv_remote_action, true)
        frame.isFocusable = true
        frame.contentDescription = context.getString(R.string.event_playback)
        frame.setOnClickListener { play() }
        // D-pad down moves focus into the controls only when a player is attached; center or enter
        // starts or resumes playback; key-up events and other keys fall through.
        frame.setOnKeyListener { _, key, event ->
            when {
                event.action == android.view.KeyEvent.ACTION_DOWN &&
                    key == android.view.KeyEvent.KEYCODE_DPAD_DOWN &&
                    video.player != null -> {
                    revealControls()
                    controls.findViewById<View>(androidx.media3.ui.R.id.exo_play_pause)
                        ?.requestFocus()
                    true
                }
                event.action == android.view.KeyEvent.ACTION_DOWN &&
                    key in listOf(android.view.KeyEvent.KEYCODE_DPAD_CENTER, android.view.KeyEvent.KEYCODE_ENTER) -> {
                    play()
                    true
                }
                else -> false
            }
        }
        // The frame takes all the block's height left after the optional camera label.
        block.addView(frame, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        listOf(
            androidx.media3.ui.R.id.exo_rew,
            androidx.media3.ui.R.id.exo_play_pause,
            androidx.media3.ui.R.id.exo_ffwd,
        ).forEach { id ->
            controls.findViewById<ImageView>(id)?.setColorFilter(Palette.text)
        }
        listOf(
            androidx.media3.ui.R.id.exo_position,
            androidx.media3.ui.R.id.exo_duration,
        ).forEach { id ->
            controls.findViewById<TextView>(id)?.setTextColor(Palette.muted)
        }
        (controls.findViewById<DefaultTimeBar>(androidx.media3.ui.R.id.exo_progress)).run {
            setPlayedColor(Palette.accent)
            setScrubberColor(Palette.accent)
            setBufferedColor(Palette.tick)
            setUnplayedColor(Palette.tickMinor)
        }
        frame.addView(
            controls,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                dp(44),
                android.view.Gravity.BOTTOM,
            ),
        )
        // Keeps the action row above the control bar: its bottom margin is the larger of 48dp and
        // the controls' height plus 4dp, e.g. at density 2 that is max(96, 88 + 8) = 96px, and a
        // taller bar pushes the row up.
        controls.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            val controlsHeight = controls.height
            val actionsParams = frame.findViewWithTag<View>("tv-history-preview-actions")
                ?.layoutParams as? FrameLayout.LayoutParams
            val bottom = maxOf(dp(48), controlsHeight + dp(4))
            // Reassigns only on change, since setting layoutParams requests another layout.
            if (actionsParams != null && actionsParams.bottomMargin != bottom) {
                actionsParams.bottomMargin = bottom
                frame.findViewWithTag<View>("tv-history-preview-actions")?.layoutParams = actionsParams
            }
        }
        controls.setBackgroundColor(0xAA000000.toInt())
        frame.addOnAttachStateChangeListener(object : OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) = Unit
            override fun onViewDetachedFromWindow(view: View) {
                frame.removeCallbacks(hideChrome)
                pendingThumbnail?.let(image::removeCallbacks)
            }
        })
        // The block takes two thirds of the width beside the metadata column, or the whole view in
        // inbox mode.
        addView(block, if (inbox) LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT) else LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 2f))
        if (!inbox) addView(LinearLayout(context).apply {
            tag = "tv-event-metadata"
            orientation = VERTICAL
            setPadding(dp(18), dp(8), dp(4), dp(8))
            addView(heading, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            addView(cameraName, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10) })
            addView(time, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10) })
            addView(duration, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) })
            addView(ImageView(context).apply {
                tag = "tv-preview-play"
                setImageResource(android.R.drawable.ic_media_play)
                setColorFilter(Palette.text)
                contentDescription = context.getString(R.string.event_playback)
                setPadding(dp(12), dp(12), dp(12), dp(12))
                setOnClickListener { play() }
            }, LinearLayout.LayoutParams(dp(48), dp(48)).apply { topMargin = dp(10) })
        }, LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
    }

    fun select(event: NativeEvent) {
        // Reselecting the same id is a no-op, so running playback and the thumbnail request are
        // kept.
        if (selected?.id == event.id) return
        // Stops and detaches the old playback before switching, so the previous player never stays
        // on video.
        onStop()
        resetPlayback()
        selected = event
        heading.text = title(event)
        cameraName.text = "${camera(event)} · ${event.time}"
        // startTime is taken as seconds and multiplied by 1000 for Date; a null start leaves the
        // label empty.
        time.text = event.startTime?.let { DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(Date((it * 1000).toLong())) }.orEmpty()
        // Shows end minus start as mm:ss with negatives clamped to 0, e.g. 125 gives 02:05;
        // minutes do not wrap into hours, so 3725 gives 62:05.
        duration.text = if (event.endTime == null || event.startTime == null) "" else (event.endTime - event.startTime).toLong().coerceAtLeast(0).let { String.format(Locale.ROOT, "%02d:%02d", it / 60, it % 60) }
        // Shows the bitmap already on the event at once, then asks for a fresh thumbnail 180ms
        // later.
        image.setImageBitmap(event.thumbnail)
        pendingThumbnail?.let(image::removeCallbacks)
        // Both the posted check and the callback given to thumbnail confirm the event is still
        // selected and image still attached, so a slow load for an older event can tell it should
        // not write into image.
        pendingThumbnail = Runnable {
            if (selected?.id == event.id && image.isAttachedToWindow) thumbnail(event, image) {
                selected?.id == event.id && image.isAttachedToWindow
            }
        }.also { image.postDelayed(it, 180L) }
    }

    fun play() {
        val event = selected ?: return
        // A new player is requested when none is attached or the current one holds an error;
        // otherwise the existing one resumes.
        val needsPlayer =
            video.player?.playerError != null || video.player == null
        if (needsPlayer) {
            onPlay(event, video, image, controls)
        } else {
            video.player?.play()
        }
        revealControls()
        // After a fresh setup focus goes to the frame, from which D-pad down reaches the controls;
        // on resume it goes straight to play/pause.
        if (needsPlayer) {
            frame.requestFocus()
        } else {
            controls.findViewById<View>(androidx.media3.ui.R.id.exo_play_pause)?.requestFocus()
        }
        // Removing before posting keeps a single hideChrome loop however often play() is called.
        frame.removeCallbacks(hideChrome)
        frame.postDelayed(hideChrome, 3500L)
    }

    private fun revealControls() {
        controls.visibility = VISIBLE
        controls.show()
        frame.findViewWithTag<View>("tv-history-preview-actions")?.visibility = View.VISIBLE
    }

    /**
     * Clears the player from both video and controls, shows image in place of video and leaves the
     * chrome visible with the hide loop stopped.
     */
    fun resetPlayback() {
        video.player = null
        video.visibility = GONE
        image.visibility = VISIBLE
        controls.player = null
        frame.removeCallbacks(hideChrome)
        revealControls()
    }

    /**
     * The textSize setting is read once when the label is built, so a later change only affects
     * new labels.
     */
    private fun label(value: String, size: Int, color: Int) = TextView(context).apply {
        text = value
        textSize = size * Appearance.textScale(context.getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE).getString("textSize", null))
        setTextColor(color)
        maxLines = 2
        ellipsize = TextUtils.TruncateAt.END
    }
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}

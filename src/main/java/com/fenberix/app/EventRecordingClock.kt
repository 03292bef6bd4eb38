package com.fenberix.app

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import kotlin.math.ceil

/**
 * Shows the recording's wall-clock date and time for the current playback position of an event clip.
 * Frame-precise seek controls are offered while paused. The row stays hidden when the origin or
 * position is unknown, for live or ad playback, on errors, and when access is not allowed.
 */
class EventRecordingClock(private val controls: EventPlaybackControls) {
    private val context = controls.context
    private val ui = ConnectionFormUi(context)
    private val handler = Handler(Looper.getMainLooper())

    // Slot for the clock row in the compact layout; absent in other layouts.
    private val slot = controls.findViewById<LinearLayout?>(R.id.event_recording_clock_slot)
    // Bottom row that reserves the clock's compact width; absent in other layouts.
    private val bottom = controls.findViewById<EventPlaybackBottomRow?>(R.id.event_compact_bottom_row)

    // Empty slot at the end of the clock row into which a restart button can be placed.
    internal val restartHost = FrameLayout(context).apply {
        tag = "event-clock-restart-slot"
        visibility = View.GONE
    }

    private val date = ui.text("", 12, Palette.text).apply {
        tag = "event-recording-clock-date"; maxLines = 1
    }
    private val time = ui.text("", 14, Palette.text).apply {
        tag = "event-recording-clock-time"; maxLines = 1; typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL); fontFeatureSettings = "tnum"
    }
    private val divider = ui.text("│", 12, Palette.border).apply { setPaddingRelative(ui.dp(10), 0, ui.dp(10), 0) }
    // Label placed before the time; kept hidden.
    private val caption = ui.text(context.getString(R.string.event_recording_clock_label), 12, Palette.muted).apply {
        maxLines = 1; ellipsize = TextUtils.TruncateAt.END; visibility = View.GONE
    }

    private val row: LinearLayout = object : LinearLayout(context) {
        // The caption gets whatever width is left after the timestamps, divider, padding and restart slot.
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // The 30 dp is the glyph (16), its end margin (6) and the caption's end margin (8);
            // the 44 dp matches the restart slot's width.
            val reserved = ceil(date.paint.measureText(date.text.toString())).toInt() +
                ceil(time.paint.measureText(time.text.toString())).toInt() +
                ceil(divider.paint.measureText(divider.text.toString())).toInt() +
                divider.paddingStart + divider.paddingEnd + ui.dp(30) + paddingStart + paddingEnd +
                if (restartHost.visibility == View.GONE) 0 else ui.dp(44)
            // Clamped at zero so that a spec narrower than the fixed content never yields a
            // negative cap.
            val labelCap = (MeasureSpec.getSize(widthMeasureSpec) - reserved).coerceAtLeast(0)
            // Assigning maxWidth requests another layout, so it is set only when the cap changes;
            // otherwise every measure pass would schedule a new one.
            if (caption.maxWidth != labelCap) caption.maxWidth = labelCap
            // Runs after the cap is set, so the caption is measured against this pass's width.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }.apply {
        tag = "event-recording-clock"; orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        minimumHeight = ui.dp(32); setPaddingRelative(ui.dp(8), ui.dp(4), ui.dp(8), ui.dp(4))
        background = GradientDrawable().apply { setColor(Palette.surface); cornerRadius = ui.dp(6).toFloat() }
        visibility = View.GONE
        // The row itself is announced, using its content description.
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        addView(date, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(divider)
        // Recording glyph ahead of the time.
        addView(ImageView(context).apply {
            setImageResource(R.drawable.ic_recording_clock)
            setColorFilter(Palette.muted)
        }, LinearLayout.LayoutParams(ui.dp(16), ui.dp(16)).apply { marginEnd = ui.dp(6) })
        addView(caption, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginEnd = ui.dp(8) })
        addView(time, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Weighted spacer pushes the restart slot to the trailing edge.
        addView(Space(context), LinearLayout.LayoutParams(0, 1, 1f))
        addView(restartHost, LinearLayout.LayoutParams(ui.dp(44), ui.dp(44)))
        // Children are not announced separately; the row speaks as one unit.
        for (index in 0 until childCount) getChildAt(index).importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    // Frame-step controls, shown while a precise step is possible.
    private val precise = EventPreciseSeek(controls) { direction -> step(direction) }
    private var originMs: Long? = null
    private var boundPlayer: Player? = null
    private var media: MediaItem? = null
    /**
     * -1 means nothing is bound; refresh compares it with the player's current index.
     */
    private var mediaIndex: Int = -1
    /**
     * Denies by default, so the row stays hidden until bind supplies a check.
     */
    private var allowed: () -> Boolean = { false }
    /**
     * Last painted unit: seconds, or milliseconds while precise. Null forces the next update to
     * repaint.
     */
    private var lastSecond: Long? = null
    private var dateFormat: SimpleDateFormat? = null
    private var timeFormat: SimpleDateFormat? = null
    private var formatKey: String? = null

    // Re-reads the position every 250 ms while playing.
    private val tick = Runnable { refresh() }
    // The precise-seek setting is read live so toggling it updates the clock immediately.
    private val preferences: SharedPreferences = context.getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE)
    private var preferenceListening = false
    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        // A null key means the preferences were cleared.
        if (key != null && key != "showPreciseSeek") return@OnSharedPreferenceChangeListener
        refresh()
    }

    init {
        // Width the compact bottom row reserves for the clock.
        bottom?.compactWidth = {
            // Same sum as the row's onMeasure, but with 26 dp in place of 30 and the precise-seek
            // width added. Keep both in step when the row's children change.
            ceil(date.paint.measureText(date.text.toString())).toInt() +
                ceil(time.paint.measureText(time.text.toString())).toInt() +
                ceil(divider.paint.measureText(divider.text.toString())).toInt() +
                divider.paddingStart + divider.paddingEnd + ui.dp(26) + row.paddingStart + row.paddingEnd +
                precise.requiredCompactWidth() +
                if (restartHost.visibility == View.GONE) 0 else ui.dp(44)
        }
        slot?.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = ui.dp(4) })
    }

    fun setFullscreenPresentation(fullscreen: Boolean) {
        precise.setFullscreenPresentation(fullscreen)
        bottom?.fullscreen = fullscreen
        caption.visibility = View.GONE
        divider.setPaddingRelative(ui.dp(if (fullscreen) 4 else 10), 0, ui.dp(if (fullscreen) 4 else 10), 0)
        row.minimumHeight = ui.dp(if (fullscreen) 28 else 32)
        row.setPaddingRelative(ui.dp(8), ui.dp(if (fullscreen) 2 else 4), ui.dp(8), ui.dp(if (fullscreen) 2 else 4))
        // No spacing below the row in fullscreen.
        (row.layoutParams as? LinearLayout.LayoutParams)?.apply { bottomMargin = if (fullscreen) 0 else ui.dp(4); row.layoutParams = this }
        // Fullscreen wraps the row to its content; compact spans the full width.
        (row.layoutParams as? LinearLayout.LayoutParams)?.apply { width = if (fullscreen) ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT; row.layoutParams = this }
        // Floating surface over the media in fullscreen, opaque surface otherwise.
        row.background = if (fullscreen) floatingPlaybackSurface(context) else GradientDrawable().apply { setColor(Palette.surface); cornerRadius = ui.dp(6).toFloat() }
    }

    fun bind(startTimeMs: Long?, access: () -> Boolean) {
        // Clearing first removes the listener from any previously bound player. Every early return
        // below leaves the row hidden.
        clear()
        val player = controls.player ?: return
        val item = player.currentMediaItem ?: return
        // A zero or negative start time is treated as unknown.
        val origin = startTimeMs?.takeIf { it > 0L } ?: return
        originMs = origin
        boundPlayer = player
        media = item
        // Stored so that a change of item or playlist position hides the row instead of showing a
        // wrong time.
        mediaIndex = player.currentMediaItemIndex
        allowed = access
        // Let the controls wrap the clock row.
        controls.layoutParams?.apply { height = ViewGroup.LayoutParams.WRAP_CONTENT; controls.layoutParams = this }
        attach()
    }

    fun attach() {
        // Listeners are registered only while the controls are attached; detach() removes them.
        if (controls.isAttachedToWindow && !preferenceListening) {
            preferences.registerOnSharedPreferenceChangeListener(preferenceListener)
            preferenceListening = true
        }
        if (controls.isAttachedToWindow && !listening) {
            boundPlayer?.let {
                it.addListener(listener)
                listening = true
            }
        }
        refresh()
    }

    fun detach() {
        handler.removeCallbacks(tick)
        if (listening) boundPlayer?.removeListener(listener)
        listening = false
        if (preferenceListening) preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener)
        preferenceListening = false
        precise.update(false)
        row.visibility = View.GONE
    }

    fun clear() {
        // Detaching must happen while boundPlayer is still set, or the listener could not be
        // removed from it.
        detach()
        originMs = null
        boundPlayer = null
        media = null
        mediaIndex = -1
        allowed = { false }
        lastSecond = null
        date.text = ""
        time.text = ""
        row.contentDescription = null
    }

    private val listener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) {
            refresh()
            // After a pause, refresh once more from the main thread after the playback thread has handled a message.
            if (!events.contains(Player.EVENT_PLAY_WHEN_READY_CHANGED) || player.playWhenReady) return
            (player as? ExoPlayer)?.let { exo ->
                runCatching { exo.createMessage { _, _ -> handler.post { if (listening && boundPlayer === exo && !exo.playWhenReady) refresh() } }.send() }
            }
        }
    }

    private var listening = false

    // A precise step needs the setting enabled and a paused, seekable ExoPlayer with a known duration.
    private fun canStep(player: Player): Boolean {
        // A missing setting counts as enabled.
        if (!preferences.getBoolean("showPreciseSeek", true)) return false
        val exo = player as? ExoPlayer ?: return false
        // An unknown duration is a negative value in media3, so it fails the > 0 check.
        return !exo.playWhenReady && exo.duration > 0L &&
            (exo.isCurrentMediaItemSeekable && player.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM))
    }

    private fun step(direction: Int) {
        // Only ExoPlayer exposes seek parameters.
        val player = boundPlayer as? ExoPlayer ?: return
        // Re-check the same conditions as refresh before seeking.
        if (!controls.isAttachedToWindow || controls.windowVisibility != View.VISIBLE || !controls.isShown ||
            controls.player !== player || player.currentMediaItem != media || player.currentMediaItemIndex != mediaIndex ||
            player.isCurrentMediaItemLive || player.isPlayingAd || player.playerError != null ||
            runCatching { allowed() }.getOrDefault(false) != true || !canStep(player) ||
            player.playbackState !in listOf(Player.STATE_READY, Player.STATE_ENDED)) return
        // A null target means no step is taken.
        val target = preciseSeekTarget(player.currentPosition, player.duration, direction) ?: return
        val restore = player.seekParameters
        // Seek exactly, then restore the player's previous seek parameters.
        try {
            player.setSeekParameters(SeekParameters.EXACT)
            player.seekTo(target)
        } finally {
            // Restored even if seekTo throws.
            player.setSeekParameters(restore)
        }
        // Repaints right away instead of waiting for player events.
        refresh()
    }

    // Recomputes visibility, precise-seek state and text; re-arms the tick while playing.
    fun refresh() {
        // Cleared first so at most one tick is ever pending.
        handler.removeCallbacks(tick)
        val player = boundPlayer
        // The row shows only for the same visible controls, player, item and index that bind
        // recorded.
        val live = controls.isAttachedToWindow && controls.windowVisibility == View.VISIBLE && controls.isShown &&
            player != null && controls.player === player && player.currentMediaItem == media && player.currentMediaItemIndex == mediaIndex &&
            !player.isCurrentMediaItemLive && !player.isPlayingAd && player.playerError == null && runCatching { allowed() }.getOrDefault(false)
        val instantMs = recordingInstantMs(
            originMs,
            if (live && player != null && player.playbackState != Player.STATE_IDLE) player.currentPosition else -1L,
            if (live && player != null) player.duration else 0L,
        )
        val preciseAllowed = instantMs != null && live && player != null && canStep(player)
        precise.update(
            preciseAllowed,
            player != null && player.playbackState == Player.STATE_READY || player != null && player.playbackState == Player.STATE_ENDED,
            player?.currentPosition ?: 0L,
            player?.duration ?: 0L,
        )
        if (instantMs == null) {
            row.visibility = View.GONE
            // Forces a repaint when the row becomes visible again, even within the same second.
            lastSecond = null
        } else {
            updateText(instantMs, preciseAllowed)
            row.visibility = View.VISIBLE
        }
        // Ticks only while playing; while paused, updates come from player events.
        if (live && player != null && player.isPlaying) handler.postDelayed(tick, 250L)
    }

    // Shows milliseconds while precise seeking is available. Formatters are cached per locale, time zone and precision.
    private fun updateText(instantMs: Long, preciseAllowed: Boolean) {
        val locale = context.resources.configuration.locales[0]
        val zone = TimeZone.getDefault()
        // Precision is part of the key because it changes the time pattern.
        val key = "${locale.toLanguageTag()}:${zone.id}:$preciseAllowed"
        if (formatKey != key) {
            formatKey = key
            // A new format must repaint even within the same bucket.
            lastSecond = null
            dateFormat = SimpleDateFormat(android.text.format.DateFormat.getBestDateTimePattern(locale, "dMMM"), locale).also { it.timeZone = zone }
            // Milliseconds follow the locale's decimal separator.
            timeFormat = SimpleDateFormat(if (preciseAllowed) "HH:mm:ss'${java.text.DecimalFormatSymbols.getInstance(locale).decimalSeparator}'SSS" else "HH:mm:ss", locale).also { it.timeZone = zone }
        }
        // Repaint only when the shown unit (second, or millisecond while precise) changes.
        val bucket = if (preciseAllowed) instantMs else instantMs / 1000
        if (lastSecond == bucket) return
        lastSecond = bucket
        val instant = Date(instantMs)
        date.text = dateFormat?.format(instant)
        time.text = timeFormat?.format(instant)
        // The label is always spoken, even though the caption is hidden.
        row.contentDescription = context.getString(R.string.event_recording_clock_label) + ", " + date.text + ", " + time.text
    }
}

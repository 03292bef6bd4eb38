/*
 * Lets the user choose a start/end excerpt of a local media file, previewing it in a silent
 * ExoPlayer above a range bar, start/end/duration labels, a play/stop button, a reset button and a
 * status line with a recovery button. showSource records the file's canonical path, length and
 * modification time, then builds a player. The source counts as verified only when that player
 * reaches READY with a seekable, non-live item whose duration matches the declared one. After that
 * the filmstrip is attached and the range is reported through changed. Each player release bumps
 * generation, so callbacks, posted notifications, the excerpt-end message and the filmstrip's
 * liveness check from an older player ignore themselves. Public methods must run on the main
 * thread and, except setRecovery, do nothing after close.
 */
package com.fenberix.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.PlayerMessage
import androidx.media3.ui.PlayerView
import java.io.Closeable
import java.io.File
import java.text.NumberFormat
import kotlin.math.abs

/**
 * allowed is polled on every validity check, and a thrown exception counts as false. changed is
 * only ever called from a main-handler post, after rechecking that the selection is unchanged and
 * the source still active.
 */
class ExportExcerptEditor(
    context: Context,
    private val allowed: () -> Boolean,
    private val changed: (EventExcerptRange) -> Unit
) : LinearLayout(context), Closeable {
    private val ui = ConnectionFormUi(context)
    /**
     * Main-looper handler carrying the 50 ms playhead cursor and the posted changed notifications;
     * releasePlayers wipes everything queued on it.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val preview = LayoutInflater.from(context)
        .inflate(R.layout.tv_live_player, this, false) as PlayerView
    private val heading = ui.text(context.getString(R.string.export_editor_full), 14, Palette.text)
    private val status = ui.text(context.getString(R.string.loading), 13).apply { tag = "export-editor-status" }
    /**
     * Ignored while busy. A failure-specific action from showFailure wins over the fallback from
     * setRecovery.
     */
    private val recovery: Button = ui.action(context.getString(R.string.connection_retry), false) {
        if (!busy) (recoveryAction ?: defaultRecovery)?.invoke()
    }.apply { tag = "export-editor-recovery"; minHeight = ui.dp(48) }
    private val recoveryHost = LinearLayout(context).apply {
        orientation = VERTICAL
        addView(
            recovery,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        // Clicks on the host, which carries the recovery tag, are forwarded to the button, so both
        // act as one target.
        setOnClickListener { recovery.performClick() }
    }
    private val frames = FrameLayout(context)
    private val startLabel = ui.text("", 12, Palette.text).apply { tag = "event-excerpt-start" }
    private val endLabel = ui.text("", 12, Palette.text).apply {
        tag = "event-excerpt-end"
        gravity = Gravity.END
    }
    private val durationLabel = ui.text("", 13, Palette.text).apply { tag = "event-excerpt-duration" }
    /**
     * A proposed range is accepted only when editing is allowed and it fits the duration; playback
     * stops first, which cancels any pending excerpt-end message. A rejected proposal pushes the
     * current valid range back into the bar, undoing the drag.
     */
    private val bar = EventExcerptRangeBar(context) { proposed ->
        if (editable() && proposed.validFor(duration)) {
            stopPlayback()
            range = proposed
            update()
            notifySelection()
        } else range?.takeIf { it.validFor(duration) }?.let(::barSelection)
    }
    private val play = ui.action(context.getString(R.string.excerpt_play), false) {
        if (playingExcerpt) { stopPlayback(); update() } else playSelection()
    }.apply { tag = "event-excerpt-play"; minHeight = ui.dp(48) }
    private val reset = ui.action(context.getString(R.string.export_editor_reset_full), false) {
        // Resets to the whole source, 0 to duration, and reports it like any other edit.
        if (editable()) { stopPlayback(); range = EventExcerptRange(0, duration); update(); notifySelection() }
    }.apply { tag = "export-excerpt-reset"; minHeight = ui.dp(48) }
    /**
     * Hidden by update until the source is verified and not failed.
     */
    private val selectionViews = mutableListOf<View>()
    /**
     * Moves the bar's playhead to the player position every 50 ms while an excerpt plays. If the
     * source stops being active (paused, failed, file changed or disallowed), it tears the player
     * down instead.
     */
    private val cursor = object : Runnable {
        override fun run() {
            if (!activeSource()) { releasePlayers(); update(); return }
            player?.let {
                bar.setPlayheadMs(it.currentPosition)
                if (playingExcerpt) handler.postDelayed(this, 50L)
            }
        }
    }

    /**
     * Canonical form of the file given to showSource, or null if resolving it threw.
     */
    private var source: File? = null
    private var identity: String? = null
    private var duration = 0L
    /**
     * Length and modification time captured in showSource; fileValid rejects the file as soon as
     * either differs, so replacing the file in place invalidates the selection.
     */
    private var sourceLength = 0L
    private var sourceModified = 0L
    /**
     * Working range; selection exposes it only while every validity condition holds.
     */
    private var range: EventExcerptRange? = null
    private var player: ExoPlayer? = null
    private var listener: Player.Listener? = null
    /**
     * Pending message at the excerpt end; stopPlayback cancels it.
     */
    private var boundary: PlayerMessage? = null
    private var filmstrip: EventExcerptFilmstrip? = null
    /**
     * Posted through the view rather than handler, so releasePlayers removes it separately.
     */
    private val attachFilmstrip = Runnable { bindFilmstrip() }
    /**
     * Set on a READY whose item passes the checks; cleared by a new source, a failure or close.
     */
    private var verified = false
    private var paused = false
    private var closed = false
    private var busy = false
    private var playingExcerpt = false
    /**
     * Incremented by every releasePlayers; async work captures it and drops itself once the value
     * has moved on.
     */
    private var generation = 0
    private var defaultRecovery: (() -> Unit)? = null
    private var defaultRecoveryTag: String? = null
    /**
     * Fired when selection may have become available or unavailable: on a new source, on each
     * verified READY and on failure.
     */
    var availabilityChanged: (() -> Unit)? = null
    /**
     * Explicit status from the show methods; when null, update derives one from failed and
     * verified.
     */
    private var presentation: LoadState? = null
    private var presentationMessage = R.string.loading
    private var recoveryLabel = R.string.connection_retry
    private var recoveryAction: (() -> Unit)? = null
    private var recoveryTag: String? = null

    init {
        orientation = VERTICAL
        tag = "export-excerpt-editor"
        setBackgroundColor(Palette.background)
        preview.useController = false
        preview.setBackgroundColor(Palette.black)
        addView(preview, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(180)))
        heading.setPadding(0, ui.dp(12), 0, ui.dp(8))
        addView(
            heading,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        frames.addView(bar, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(56)))
        addView(frames, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(56)))
        addView(
            LinearLayout(context).apply {
                // Forced left-to-right so the start label stays left and the end label right under
                // RTL locales.
                layoutDirection = View.LAYOUT_DIRECTION_LTR
                addView(startLabel, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(endLabel, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = ui.dp(8) }
        )
        addView(
            durationLabel,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = ui.dp(8) }
        )
        addView(play)
        addView(reset)
        // startLabel.parent is the row holding both labels, so the whole row hides with the other
        // selection views.
        selectionViews.addAll(listOf<View>(heading, frames, startLabel.parent as View, durationLabel, play, reset))
        addView(
            status,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = ui.dp(8) }
        )
        addView(
            recoveryHost,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        // Swallow D-pad left/right while the range can't be edited.
        bar.setOnKeyListener { _, keyCode, _ ->
            !editable() && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
        }
        // Initially no range and not verified, so the status line shows the loading text and the
        // selection views stay hidden.
        update()
    }

    /**
     * Unlike the other setters this also runs after close, though update keeps the recovery row
     * hidden once closed.
     */
    fun setRecovery(actionTag: String? = null, action: () -> Unit) {
        check(Looper.myLooper() == Looper.getMainLooper())
        defaultRecovery = action
        defaultRecoveryTag = actionTag
        update()
    }

    fun showLoading(message: Int = R.string.loading) {
        check(Looper.myLooper() == Looper.getMainLooper())
        if (closed) return
        presentation = LoadState.LOADING
        presentationMessage = message
        // LOADING never shows the recovery row; dropping the failure action keeps it from
        // resurfacing under a later derived failure.
        recoveryAction = null
        update()
    }

    fun showFailure(
        message: Int,
        actionLabel: Int = R.string.connection_retry,
        actionTag: String? = null,
        action: (() -> Unit)? = null
    ) {
        check(Looper.myLooper() == Looper.getMainLooper())
        if (closed) return
        // The action and tag hold until another show method, showSource or failSource replaces the
        // action; with a null action the setRecovery fallback is offered.
        presentation = LoadState.FAILURE
        presentationMessage = message
        recoveryLabel = actionLabel
        recoveryAction = action
        recoveryTag = actionTag
        update()
    }

    fun showCancelled(message: Int = R.string.media_transfer_cancelled) {
        check(Looper.myLooper() == Looper.getMainLooper())
        if (closed) return
        presentation = LoadState.CANCELLED
        presentationMessage = message
        // Label and tag go back to defaults and the failure action is dropped, so only the
        // setRecovery fallback can appear.
        recoveryLabel = R.string.connection_retry
        recoveryAction = null
        recoveryTag = null
        update()
    }

    fun clearStatus() {
        check(Looper.myLooper() == Looper.getMainLooper())
        if (closed) return
        // Back to the derived status: failure if failed, loading until verified, hidden after
        // that.
        presentation = null
        recoveryAction = null
        update()
    }

    enum class LoadState { LOADING, FAILURE, CANCELLED }

    val selection: EventExcerptRange?
        get() = range?.takeIf { verified && !failed && sourceValid() && it.validFor(duration) }

    fun showSource(
        file: File,
        identity: String,
        durationMs: Long,
        initial: EventExcerptRange? = null
    ) {
        check(Looper.myLooper() == Looper.getMainLooper())
        if (closed) return
        // A path that can't be resolved leaves source null, which fileValid rejects below.
        val canonical = runCatching { file.canonicalFile }.getOrNull()
        // Captured before the reset below, so reloading the same identity with the same duration
        // keeps the user's edited range.
        val preserve = if (this.identity == identity && duration == durationMs) range else null
        releasePlayers()
        source = canonical
        this.identity = identity
        duration = durationMs
        sourceLength = canonical?.length() ?: 0L
        sourceModified = canonical?.lastModified() ?: 0L
        range = null
        verified = false
        failed = false
        presentation = null
        recoveryAction = null
        // Fired early because selection is null from here until the new player verifies.
        availabilityChanged?.invoke()
        // Sources must last between 250 ms and 24 h.
        if (identity.isBlank() || !fileValid() || durationMs < 250L ||
            durationMs > 86_400_000L ||
            initial?.validFor(durationMs) == false
        ) {
            failSource()
            return
        }
        // Preserved range first if still valid, then the caller's initial range (checked above),
        // then the full duration. E.g. the same identity at 60,000 ms keeps an edited 5,000–12,000
        // range even when initial differs.
        range = preserve?.takeIf { it.validFor(durationMs) } ?: initial ?: EventExcerptRange(0, durationMs)
        update()
        // While paused only state is stored; resume builds the player.
        if (!paused) bindPlayer()
    }

    fun setBusy(value: Boolean) {
        check(Looper.myLooper() == Looper.getMainLooper())
        if (closed) return
        busy = value
        // Leaving busy rebinds; bindPlayer returns at once if a player already exists.
        if (value) stopPlayback() else bindPlayer()
        update()
    }

    fun pause() {
        check(Looper.myLooper() == Looper.getMainLooper())
        if (closed) return
        paused = true
        // Releases the player rather than pausing it; verified stays set, but editable() is false
        // until resume rebuilds.
        releasePlayers()
        update()
    }

    fun resume() {
        check(Looper.myLooper() == Looper.getMainLooper())
        if (closed) return
        paused = false
        // A file changed or deleted while paused fails the source. If only allowed() is false,
        // nothing binds and the source isn't failed, so a later resume can still bind.
        if (source != null && !fileValid()) {
            failSource()
        } else if (source != null && !failed && sourceValid()) {
            bindPlayer()
        }
        update()
    }

    private fun fileValid(): Boolean {
        if (closed) return false
        val file = source ?: return false
        // Exceptions count as invalid; files with a dav extension are always rejected.
        return runCatching {
            file.isFile && file.canRead() && file.length() > 0L &&
                file.length() == sourceLength && file.lastModified() == sourceModified &&
                !file.extension.equals("dav", ignoreCase = true)
        }.getOrDefault(false)
    }

    private fun sourceValid(): Boolean = fileValid() &&
        runCatching(allowed).getOrDefault(false)

    private fun activeSource(): Boolean = !paused && !failed && sourceValid()

    /**
     * Editing also waits for READY or ENDED, so the bar and buttons stay disabled while the player
     * is buffering or not yet ready.
     */
    private fun editable(): Boolean {
        if (!activeSource() || busy || selection == null) return false
        return player?.playbackState in setOf(Player.STATE_READY, Player.STATE_ENDED)
    }

    private fun barSelection(value: EventExcerptRange) {
        bar.update(duration, value)
    }

    private fun bindPlayer() {
        // The generation captured below lets the listener ignore events after this player is
        // released.
        if (player != null || !activeSource() || range == null) return
        val request = generation
        try {
            lateinit var created: ExoPlayer
            created = ExoPlayer.Builder(context).build().also {
                player = it
                // Volume 0, so preview playback is silent.
                it.volume = 0f
            }
            preview.player = created
            var firstReady = false
            val nextListener = object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    // Drops events from a released or replaced player.
                    if (player !== created || generation != request) return
                    if (!activeSource()) { releasePlayers(); update(); return }
                    when (state) {
                        Player.STATE_READY -> {
                            // A live or unseekable item, a non-positive duration, or a mismatch
                            // over 150 ms fails the source. E.g. declared 10,000 ms and reported
                            // 10,120 passes; 10,200 fails.
                            if (created.isCurrentMediaItemLive || !created.isCurrentMediaItemSeekable ||
                                created.duration <= 0L ||
                                abs(created.duration - duration) > 150L) {
                                failSource(); return
                            }
                            verified = true
                            update()
                            scheduleFilmstrip()
                            availabilityChanged?.invoke()
                            // READY can come again after seeks; only the first one per player
                            // reports the range.
                            if (!firstReady) {
                                firstReady = true
                                notifySelection()
                            }
                        }
                        // Reaching the end clears playingExcerpt so the button offers play again.
                        Player.STATE_ENDED -> { stopPlayback(); update() }
                        else -> update()
                    }
                }
                override fun onPlayerError(error: PlaybackException) {
                    if (player === created && generation == request) failSource()
                }
            }
            listener = nextListener
            created.addListener(nextListener)
            created.setMediaItem(MediaItem.fromUri(requireNotNull(source).toURI().toString()))
            created.playWhenReady = false
            created.prepare()
        } catch (e: Exception) {
            // Any exception while building or preparing fails the source instead of propagating.
            failSource()
        }
    }

    private fun scheduleFilmstrip() {
        // Removing first keeps at most one pending attach.
        removeCallbacks(attachFilmstrip)
        post(attachFilmstrip)
    }

    private fun bindFilmstrip() {
        val activePlayer = player ?: return
        // Needs a verified source, a window and a laid-out frame width, which is why attach and
        // size changes reschedule this.
        if (filmstrip != null || !activeSource() || !verified || !isAttachedToWindow ||
            frames.width <= 0) return
        val request = generation
        val item = activePlayer.currentMediaItem ?: return
        // The liveness lambda lets the filmstrip notice that this player was replaced or the
        // source went inactive; the trailing lambda is a factory for separate ExoPlayer instances.
        filmstrip = EventExcerptFilmstrip(frames, bar, item, duration, {
            request == generation && activeSource() && player === activePlayer
        }) { ExoPlayer.Builder(context).build() }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!closed) scheduleFilmstrip()
    }

    override fun onDetachedFromWindow() {
        // Re-attaching only reschedules the filmstrip, so the player returns only through resume
        // or another path that binds.
        pause()
        super.onDetachedFromWindow()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // 16:9 preview height within the two bounds; e.g. a 1920-pixel width gives 1080, which is
        // clamped to the upper bound.
        val height = (w * 9 / 16).coerceIn(ui.dp(180), ui.dp(220))
        if (preview.layoutParams.height != height) {
            preview.layoutParams = preview.layoutParams.apply { this.height = height }
        }
        if (!closed && filmstrip == null) scheduleFilmstrip()
    }

    /**
     * Set by failSource and cleared only by showSource; it blocks binding, editing and the
     * selection.
     */
    private var failed = false

    private fun playSelection() {
        if (!editable()) return
        val excerpt = selection ?: return
        val target = player ?: return
        stopPlayback()
        target.seekTo(excerpt.startMs)
        playingExcerpt = true
        val request = generation
        // Delivered on the main looper when playback reaches endMs, then deleted; it pauses and
        // parks the playhead on the end. The guard skips it if the player was replaced or playback
        // already stopped.
        boundary = target.createMessage { _, _ ->
            if (request != generation || player !== target || !playingExcerpt) return@createMessage
            playingExcerpt = false
            boundary = null
            target.pause()
            target.seekTo(excerpt.endMs)
            handler.removeCallbacks(cursor)
            bar.setPlayheadMs(excerpt.endMs)
            update()
        }.setLooper(Looper.getMainLooper()).setPosition(excerpt.endMs)
            .setDeleteAfterDelivery(true).send()
        target.play()
        // Starts the 50 ms cursor loop.
        handler.post(cursor)
        update()
    }

    private fun stopPlayback() {
        playingExcerpt = false
        // Cancelling the end message keeps an earlier excerpt from stopping a later playback.
        boundary?.cancel()
        boundary = null
        handler.removeCallbacks(cursor)
        player?.pause()
    }

    private fun notifySelection() {
        val next = selection ?: return
        val request = generation
        // Delivered only if nothing was released and the selection still equals the captured one,
        // so a burst of edits reports only the latest range.
        handler.post {
            if (request == generation && activeSource() && selection == next) changed(next)
        }
    }

    private fun failSource() {
        verified = false
        failed = true
        // With presentation null and failed set, update shows the load-failed text and offers only
        // the setRecovery fallback.
        presentation = null
        recoveryAction = null
        releasePlayers()
        update()
        availabilityChanged?.invoke()
    }

    private fun releasePlayers() {
        // Bumped first so every callback still queued for the old player sees a new generation.
        generation++
        stopPlayback()
        // Drops every queued handler task, including the cursor and pending changed notifications.
        handler.removeCallbacksAndMessages(null)
        removeCallbacks(attachFilmstrip)
        filmstrip?.close()
        filmstrip = null
        listener?.let { player?.removeListener(it) }
        listener = null
        preview.player = null
        player?.release()
        player = null
    }

    private fun update() {
        // Unlike selection, this skips verification and file checks, so the labels hold the range
        // as soon as showSource sets it.
        val selected = range?.takeIf { !failed && it.validFor(duration) }
        heading.setText(if (selected != null && selected.startMs == 0L && selected.endMs == duration) {
            R.string.export_editor_full
        } else R.string.excerpt_title)
        if (selected != null) {
            barSelection(selected)
            startLabel.text = context.getString(
                R.string.excerpt_start,
                excerptClock(selected.startMs)
            )
            endLabel.text = context.getString(R.string.excerpt_end, excerptClock(selected.endMs))
            val secondsFormat = NumberFormat.getNumberInstance(resources.configuration.locales[0])
                .apply { maximumFractionDigits = 1 }
            // One decimal at most in the device locale; the plural quantity is 1 only when the
            // text equals the formatted 1. E.g. in an English locale 1,040 ms shows 1 (singular)
            // and 1,500 ms shows 1.5 (plural).
            val seconds = secondsFormat.format(selected.durationMs / 1_000.0)
            durationLabel.text = resources.getQuantityString(
                R.plurals.excerpt_duration_seconds,
                if (seconds == secondsFormat.format(1L)) 1 else 2,
                seconds
            )
        } else {
            startLabel.text = ""
            endLabel.text = ""
            durationLabel.text = ""
        }
        val allowedEdit = editable()
        bar.isEnabled = allowedEdit
        bar.isFocusable = allowedEdit
        if (!allowedEdit) bar.clearFocus()
        play.isEnabled = allowedEdit
        reset.isEnabled = allowedEdit
        play.setText(if (playingExcerpt) R.string.excerpt_stop else R.string.excerpt_play)
        // An explicit presentation wins; otherwise failure, then loading until verified.
        val displayedPresentation = presentation ?: when {
            failed -> LoadState.FAILURE
            !verified -> LoadState.LOADING
            else -> null
        }
        if (presentation != null) status.setText(presentationMessage)
        else if (failed) status.setText(R.string.export_editor_load_failed)
        else status.setText(R.string.loading)
        status.visibility = if (displayedPresentation != null && !closed) VISIBLE else GONE
        selectionViews.forEach { it.visibility = if (verified && !failed) VISIBLE else GONE }
        // Hidden only when nothing is verified and a failure or cancellation is shown.
        preview.visibility = if (!verified && displayedPresentation in setOf(
                LoadState.FAILURE,
                LoadState.CANCELLED
            )
        ) GONE else VISIBLE
        recovery.setText(
            if (presentation == null) R.string.connection_retry else recoveryLabel
        )
        // The showFailure tag applies only while FAILURE is the explicit presentation; otherwise
        // the setRecovery tag is used.
        recoveryHost.tag = (if (presentation == LoadState.FAILURE) {
            recoveryTag
        } else null) ?: defaultRecoveryTag
        recoveryHost.visibility =
            if (displayedPresentation in setOf(LoadState.FAILURE, LoadState.CANCELLED) &&
                (recoveryAction ?: defaultRecovery) != null && !closed
            ) VISIBLE else GONE
        // Stays visible but disabled while busy, matching the click guard.
        recovery.isEnabled = !busy
    }

    override fun close() {
        check(Looper.myLooper() == Looper.getMainLooper())
        if (closed) return
        // paused and closed are set before releasing, so nothing rebinds, and closed makes
        // fileValid false from here on.
        paused = true
        closed = true
        releasePlayers()
        source = null
        identity = null
        range = null
        verified = false
        duration = 0
        // With closed set, update hides the status line and the recovery row.
        update()
    }
}

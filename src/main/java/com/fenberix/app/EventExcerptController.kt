/*
 * Turns the playback controls into an excerpt editor for the ExoPlayer they hold: when the current
 * item is seekable, not live, error-free and within the allowed length, the user picks a start and
 * end, can preview that span, and a second request hands the range to an export callback. The
 * selection lives in a shared EventExcerptSession tagged with `key`, so a controller built again
 * for the same key picks up the existing range, while a new key clears it. refresh() is the single
 * gate: it hides the editor when the session is inactive or the player is unusable, cancels when
 * the stored range no longer fits, and otherwise builds the views once with show() and redraws
 * them with update(). Player callbacks, range bar drags and the preview's end-of-range message all
 * run on the main looper and feed back into refresh(), update() or stopPreview(). close() removes
 * the player listener, and afterwards refresh and the timed callbacks do nothing.
 */
package com.fenberix.app

import android.content.Context
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.PlayerMessage
import java.io.Closeable
import java.text.NumberFormat

/**
 * `allowed` is rechecked on every availability test and during preview, so turning it false hides
 * the editor and ends any running preview. `createPreview` is only handed to the filmstrip.
 */
internal class EventExcerptController(
    private val context: Context,
    private val controls: EventPlaybackControls,
    private val state: EventExcerptSession,
    private val key: String,
    private val createPreview: () -> ExoPlayer,
    private val allowed: () -> Boolean
) : Closeable {

    private val ui = ConnectionFormUi(context)
    /**
     * Orientation is read once here, so a rotation does not change `compact` for this instance,
     * while show() reads the orientation again to decide on the side panel.
     */
    private val compact = context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    private val top = controls.findViewById<FrameLayout>(R.id.event_excerpt_top)
    private val bottom = controls.findViewById<FrameLayout>(R.id.event_excerpt_bottom)
    /**
     * The strips' parent and their child indices are saved so hide() can put them back after
     * show() moved them into the landscape side panel.
     */
    private val home = top.parent as ViewGroup
    private val topIndex = home.indexOfChild(top)
    private val bottomIndex = home.indexOfChild(bottom)
    private val handler = Handler(Looper.getMainLooper())
    private var bar: EventExcerptRangeBar? = null
    private var filmstrip: EventExcerptFilmstrip? = null
    private var startLabel: TextView? = null
    private var endLabel: TextView? = null
    private var durationLabel: TextView? = null
    private var previewButton: Button? = null
    private var boundary: PlayerMessage? = null
    private var previewing = false
    private var attachPending = false
    private var showing = false
    private var closed = false
    private var groupNavigation: Pair<View, Int>? = null
    /**
     * Moves the bar's playhead every 50 ms while the editor is showing and the player is playing.
     * It stops rescheduling itself as soon as any condition fails, and onIsPlayingChanged posts it
     * again.
     */
    private val cursor = object : Runnable {
        override fun run() {
            if (closed || !showing || !controls.isAttachedToWindow || primary?.isPlaying != true) return
            bar?.setPlayheadMs(primary?.currentPosition ?: 0)
            handler.postDelayed(this, 50)
        }
    }
    private val listener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            handler.removeCallbacks(cursor)
            if (isPlaying && showing) handler.post(cursor)
        }
        override fun onPlaybackStateChanged(playbackState: Int) {
            // Reaching the end of the item while previewing clears the preview state before
            // refresh() rechecks whether the editor should stay.
            if (previewing && playbackState == Player.STATE_ENDED) stopPreview()
            refresh()
        }
        override fun onEvents(player: Player, events: Player.Events) {
            // Runs for every batch of player events, so a pause from elsewhere (playWhenReady
            // false) or `allowed` turning false ends the preview at once.
            if (previewing && (!player.playWhenReady || !allowed())) stopPreview()
            bar?.setPlayheadMs(player.currentPosition)
        }
    }
    /**
     * The player the listener was added to at construction. available() requires the controls to
     * still hold this same instance, so swapping players makes the editor unavailable instead of
     * tracking a player nobody listens to.
     */
    private var observed: ExoPlayer? = null
    private val primary get() = controls.player as? ExoPlayer

    val active get() = !closed && state.key == key && state.active

    /**
     * Returns the stored range only while the editor is active, the player is usable and the range
     * fits the current duration. Otherwise it returns null.
     */
    fun range(): EventExcerptRange? =
        state.range?.takeIf { active && available() && it.validFor(primary?.duration ?: -1L) }

    init {
        // A different key means the session belonged to another item, so its range, measured
        // against another duration, is dropped.
        if (state.key != key) { state.key = key; state.active = false; state.range = null }
        primary?.let { observed = it; it.addListener(listener) }
        refresh()
    }

    /**
     * ExoPlayer reports an unknown duration as C.TIME_UNSET, a large negative value, which falls
     * outside 250..MAX_DURATION_MS, so clips still loading are rejected along with clips that are
     * too short or too long.
     */
    private fun available() = primary?.let { player ->
        !closed && state.key == key && allowed() && player === observed && player.playerError == null &&
            player.duration in 250L..EventExcerptRange.MAX_DURATION_MS && !player.isCurrentMediaItemLive && player.isCurrentMediaItemSeekable &&
            player.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)
    } == true

    /**
     * Works in two steps: the first call pauses and opens the editor with an initial range, and a
     * call while active stops any preview, pauses and exports. It returns false after showing the
     * toast when unavailable, or when the stored range no longer fits.
     */
    fun selectOrExport(export: (EventExcerptRange) -> Unit): Boolean {
        if (!available()) { Toast.makeText(context, R.string.excerpt_unavailable, Toast.LENGTH_SHORT).show(); return false }
        if (active) {
            val range = range() ?: return false
            stopPreview(); primary?.pause(); export(range); return true
        }
        // available() returned true, so the controls hold a player here.
        val player = requireNotNull(primary)
        player.pause()
        state.range = EventExcerptRange.initial(player.duration, player.currentPosition)
        state.active = true
        refresh()
        return true
    }

    private fun refresh() {
        if (closed) return
        if (!active || !available()) {
            if (showing) hide()
            return
        }
        val player = requireNotNull(primary)
        // A range that no longer fits the current duration cannot be edited, so the session is
        // cleared and the editor hidden instead of drawing a bad selection.
        if (state.range?.validFor(player.duration) != true) { cancel(); return }
        if (!showing) show()
        update()
    }

    fun resumeUi() = refresh()

    private fun show() {
        showing = true
        // Clearing both strips first keeps a repeated build from stacking a second set of panels.
        top.removeAllViews(); bottom.removeAllViews()
        // Detection-group navigation is hidden while the excerpt is shown.
        controls.rootView
            .findViewWithTag<View>("detection-group-navigation")
            ?.let { it.parent as? View }
            ?.also { navigation ->
                groupNavigation = navigation to navigation.visibility
                navigation.visibility = View.GONE
            }
        // A view can only have one parent, so detach the strips before
        // handing them to the side panel.
        if (context.resources.configuration.orientation ==
            Configuration.ORIENTATION_LANDSCAPE) {
            (controls.rootView.findViewWithTag<View>("event-excerpt-side-panel") as? LinearLayout)
                ?.let { panel ->
                    (top.parent as? ViewGroup)?.removeView(top)
                    (bottom.parent as? ViewGroup)?.removeView(bottom)
                    panel.addView(top, 0, LinearLayout.LayoutParams(-1, -2))
                    panel.addView(bottom, 1, LinearLayout.LayoutParams(-1, -2))
                }
        }
        top.visibility = View.VISIBLE
        bottom.visibility = View.VISIBLE
        // The standard progress bar and resume slot give way to the excerpt strips, and hide()
        // reverses these three changes.
        controls.findViewById<View>(androidx.media3.ui.R.id.exo_progress).visibility = View.GONE
        controls.findViewById<View>(R.id.excerpt_transport_space).visibility = View.VISIBLE
        controls.findViewById<View>(R.id.event_resume_slot).visibility = View.GONE
        // Reassigning layoutParams requests a new layout, so the controls grow to fit the added
        // strips.
        controls.layoutParams?.let {
            it.height = ViewGroup.LayoutParams.WRAP_CONTENT
            controls.layoutParams = it
        }

        val panel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(8), 0, ui.dp(8), 0)
        }
        panel.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(ui.text(context.getString(R.string.excerpt_title), 14,
                Palette.text), LinearLayout.LayoutParams(0, -2, 1f))
            val cancel = ui.text(context.getString(android.R.string.cancel), 13,
                Palette.muted).apply {
                tag = "event-excerpt-cancel"
                gravity = Gravity.CENTER
                isFocusable = true
                minimumHeight = ui.dp(44)
                setPaddingRelative(ui.dp(12), 0, ui.dp(8), 0)
                setOnClickListener { this@EventExcerptController.cancel() }
            }
            addView(cancel, LinearLayout.LayoutParams(-2, ui.dp(44)))
        })
        // Clock labels are laid out left to right regardless of locale.
        if (!compact) panel.addView(LinearLayout(context).apply {
            layoutDirection = View.LAYOUT_DIRECTION_LTR
            addView(ui.text(excerptClock(0), 10), LinearLayout.LayoutParams(0, -2, 1f))
            addView(ui.text(excerptClock(requireNotNull(primary).duration), 10),
                LinearLayout.LayoutParams(-2, -2))
        })
        // Dragging a handle stops any preview, pauses playback, stores the new range in the shared
        // session and redraws the labels.
        val range = EventExcerptRangeBar(context) { next ->
            stopPreview(); primary?.pause(); state.range = next; update()
        }
        bar = range
        // refresh() checked the range against this duration before calling show(), so both values
        // are present.
        range.update(requireNotNull(primary).duration, requireNotNull(state.range))
        val frame = FrameLayout(context).apply { addView(range,
            FrameLayout.LayoutParams(-1, -1)) }
        panel.addView(frame, LinearLayout.LayoutParams(-1,
            ui.dp(if (compact) 40 else 50)))
        panel.addView(LinearLayout(context).apply {
            layoutDirection = View.LAYOUT_DIRECTION_LTR
            startLabel = ui.text("", 11, Palette.text)
                .apply { tag = "event-excerpt-start" }
            endLabel = ui.text("", 11, Palette.text)
                .apply { tag = "event-excerpt-end"; gravity = Gravity.END }
            addView(startLabel, LinearLayout.LayoutParams(0, -2, 1f))
            addView(endLabel, LinearLayout.LayoutParams(0, -2, 1f))
        }, LinearLayout.LayoutParams(-1, ui.dp(if (compact) 20 else 24)))
        top.addView(panel, FrameLayout.LayoutParams(-1, -2))

        val footer = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(12), ui.dp(if (compact) 0 else 4), ui.dp(8),
                ui.dp(if (compact) 4 else 8))
        }
        footer.addView(View(context).apply { setBackgroundColor(Palette.divider) },
            LinearLayout.LayoutParams(-1, ui.dp(1)).apply { bottomMargin = ui.dp(4) })
        footer.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            durationLabel = ui.text("", 13, Palette.text).apply { setTypeface(typeface,
                Typeface.BOLD); tag = "event-excerpt-duration" }
            addView(durationLabel, LinearLayout.LayoutParams(0, -2, 1f))
            // The same button starts or stops the preview, and update() switches its label to
            // match `previewing`.
            previewButton = ui.action(context.getString(R.string.excerpt_play), false) {
                if (previewing) stopPreview() else play()
            }.apply {
                tag = "event-excerpt-play"
                textSize = 13f * ui.textScale; minHeight = ui.dp(44)
            }
            addView(previewButton, LinearLayout.LayoutParams(-2, -2).apply { marginStart = ui.dp(8) })
        })
        if (!compact) footer.addView(ui.text(context.getString(R.string.excerpt_original_kept), 11)
            .apply { setPadding(0, ui.dp(4), 0, 0) })
        bottom.addView(footer, FrameLayout.LayoutParams(-1, -2))
        // The filmstrip is attached once the range frame has been laid out.
        attachPending = true
        // The posted block runs later, so it checks again that the editor is still open, showing
        // and usable. The filmstrip is only created when the player has a current media item.
        frame.post {
            attachPending = false
            if (!closed && showing && available() && frame.isAttachedToWindow) {
                val player = requireNotNull(primary)
                player.currentMediaItem?.let { item ->
                    filmstrip = EventExcerptFilmstrip(frame, range, item,
                        player.duration, { available() && showing }, createPreview)
                }
            }
        }
    }

    /**
     * Returns without drawing when there is no player or the stored range does not fit, which
     * leaves the previous labels in place.
     */
    private fun update() {
        val player = primary ?: return
        val range = state.range?.takeIf { it.validFor(player.duration) } ?: return
        bar?.update(player.duration, range)
        bar?.setPlayheadMs(player.currentPosition)
        startLabel?.text = context.getString(R.string.excerpt_start, excerptClock(range.startMs))
        endLabel?.text = context.getString(R.string.excerpt_end, excerptClock(range.endMs))
        // Locale formatting with at most one decimal, e.g. 12,345 ms gives "12.3" and 1,500 ms
        // gives "1.5". A length shown as "1" uses the singular. Every other length uses the plural
        // form for a count of 2.
        val format = NumberFormat.getNumberInstance(context.resources.configuration.locales[0])
            .apply { maximumFractionDigits = 1 }
        val number = format.format(range.durationMs / 1000.0)
        durationLabel?.text = context.resources.getQuantityString(R.plurals.excerpt_duration_seconds,
            if (number == format.format(1L)) 1 else 2, number)
        previewButton?.text = context.getString(if (previewing) R.string.excerpt_stop
            else R.string.excerpt_play)
    }

    private fun play() {
        val range = range() ?: return
        val player = primary ?: return
        // stopPreview() cancels any earlier boundary message first, so only one end-of-range
        // message is ever pending.
        stopPreview(); player.pause(); player.seekTo(range.startMs); previewing = true
        // Pause at the end of the range when playback reaches it.
        boundary = player.createMessage { _, _ ->
            if (!closed && previewing && primary === player) {
                // The message checks that the preview is still running on the same player, so a
                // stale delivery after a stop or a player swap does nothing. Pausing and seeking
                // to endMs leaves the playhead exactly on the end, e.g. 5,000 ms for a range of
                // 2,000–5,000 ms.
                previewing = false; boundary = null; player.pause(); player.seekTo(range.endMs); update()
            }
        }.setLooper(Looper.getMainLooper()).setPosition(range.endMs).setDeleteAfterDelivery(true).send()
        player.play(); update()
    }

    fun stopPreview() {
        // stopPreview() is called from many places, often with no preview running. `was` keeps a
        // pause from hitting playback that the user started themselves.
        val was = previewing; previewing = false; boundary?.cancel(); boundary = null
        if (was) primary?.pause()
        if (showing) update()
    }

    private fun hide() {
        stopPreview(); showing = false; handler.removeCallbacks(cursor)
        filmstrip?.close(); filmstrip = null
        // Restore group navigation with its previous visibility.
        groupNavigation?.let { (view, visibility) -> view.visibility = visibility }
        groupNavigation = null
        top.removeAllViews()
        bottom.removeAllViews(); top.visibility = View.GONE; bottom.visibility = View.GONE
        // Strips moved into the side panel go back to their saved slots. Clamping keeps addView in
        // range if `home` now has fewer children, e.g. index 3 with two children inserts at 2.
        if (top.parent !== home) {
            (top.parent as? ViewGroup)?.removeView(top)
            (bottom.parent as? ViewGroup)?.removeView(bottom)
            home.addView(top, topIndex.coerceIn(0, home.childCount),
                LinearLayout.LayoutParams(-1, -2))
            home.addView(bottom, bottomIndex.coerceIn(0, home.childCount),
                LinearLayout.LayoutParams(-1, -2))
        }
        controls.findViewById<View>(androidx.media3.ui.R.id.exo_progress).visibility = View.VISIBLE
        controls.findViewById<View>(R.id.excerpt_transport_space).visibility = View.GONE
        controls.findViewById<View>(R.id.event_resume_slot).visibility = View.VISIBLE
        // With the references dropped, update() and the cursor's playhead writes do nothing until
        // the next show().
        bar = null; startLabel = null; endLabel = null; durationLabel = null; previewButton = null
    }

    /**
     * Clearing the session as well as hiding keeps a later refresh() or resumeUi() from showing
     * the editor again.
     */
    fun cancel() { stopPreview(); state.active = false; state.range = null; hide() }

    override fun close() {
        if (closed) return
        // Teardown runs before `closed` is set. After that flag is set, refresh(), the cursor and
        // any boundary message that is still delivered do nothing.
        stopPreview(); hide(); closed = true; observed?.removeListener(listener); observed = null
    }
}

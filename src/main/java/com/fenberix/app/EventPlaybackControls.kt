/*
 * Extends the media3 control view with a playback-speed button and popup, a recording clock, a
 * resume row and an excerpt controller, and keeps them consistent as the player, window attachment
 * and fullscreen mode change. The chosen speed is kept in a ViewModel-scoped session when the
 * context is a ViewModelStoreOwner, and a Player.Listener refreshes the button whenever speed,
 * available commands or the timeline change. setFullscreenPresentation moves the compact bottom
 * row above the transport row and restores it on exit. Per-player helpers are discarded in
 * setPlayer and on detach, and the excerpt controller is rebuilt on attach from the key and
 * factories saved by bindExcerpt.
 */
package com.fenberix.app

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.RippleDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerControlView
import java.text.NumberFormat

/**
 * JvmOverloads generates the (Context, AttributeSet) constructor that layout inflation calls.
 */
class EventPlaybackControls @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : PlayerControlView(context, attrs) {
    private val ui = ConnectionFormUi(context)
    /**
     * The superclass constructor has already run at this point, so views in the layout it inflated
     * can be looked up here.
     */
    private val speedButton = findViewById<TextView>(R.id.event_speed)
    /**
     * Null when the context is not a ViewModelStoreOwner, in which case the chosen speed lives
     * only in selectedSpeed for this view's lifetime.
     */
    private val session =
        (context as? ViewModelStoreOwner)?.let {
            ViewModelProvider(it)[EventPlaybackSpeedSession::class.java]
        }
    /**
     * Without a ViewModelStoreOwner this falls back to a fresh session owned only by this view.
     */
    private val excerptState = (context as? ViewModelStoreOwner)
        ?.let { ViewModelProvider(it)[EventExcerptSession::class.java] }
        ?: EventExcerptSession()
    /**
     * Starts from the saved session speed or 1x, is pushed to each new player in setPlayer, and is
     * read back from the player in refreshSpeed.
     */
    private var selectedSpeed = session?.speed ?: 1f
    private var speedPopup: PopupWindow? = null
    private var resumeUi: EventPlaybackResumeUi? = null
    private var excerptController: EventExcerptController? = null
    /**
     * Holds the key and factories so onAttachedToWindow can rebuild a controller that
     * onDetachedFromWindow closed; it is cleared only when the player instance changes.
     */
    private var excerptContext: Triple<String, () -> ExoPlayer, () -> Boolean>? = null
    private var fullscreenPresentation = false
    private var transportBackground: Drawable? = null
    /**
     * Fields from here to resumeSlotVisibility hold what fullscreen entry changed so exit can
     * restore it; -1 means no index is saved.
     */
    private var bottomRowOriginalIndex = -1
    private var bottomRowOriginalMargin = 0
    private var resumeSlotVisibility = View.VISIBLE
    /**
     * Each of these events can change the speed or whether it may be set, so all three refresh the
     * button.
     */
    private val listener = object : Player.Listener {
        override fun onPlaybackParametersChanged(parameters: PlaybackParameters) {
            refreshSpeed()
        }

        override fun onAvailableCommandsChanged(commands: Player.Commands) {
            refreshSpeed()
        }

        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            refreshSpeed()
        }
    }
    private var recordingClock: EventRecordingClock? = EventRecordingClock(this)

    init {
        speedButton.setOnClickListener { showSpeeds() }
        speedButton.tag = "event-playback-speed"
        refreshSpeed()
    }

    internal fun recordingClockRestartHost(): ViewGroup? {
        return recordingClock?.restartHost
    }

    internal fun registerResumeUi(row: EventPlaybackResumeUi) {
        // The old row is disposed only when a different instance replaces it, so registering the
        // same row again keeps it alive; the new row immediately gets the current fullscreen
        // state.
        if (resumeUi !== row) resumeUi?.dispose()
        resumeUi = row
        row.setFullscreenPresentation(fullscreenPresentation)
    }

    internal fun bindRecordingClock(startTimeMs: Long?, allowed: () -> Boolean) {
        recordingClock?.bind(startTimeMs, allowed)
    }

    /**
     * listOfNotNull drops any of these views that the layout does not contain.
     */
    internal fun floatingTouchChrome(): List<View> = listOfNotNull(
        findViewById(R.id.event_transport_row),
        findViewWithTag("event-recording-clock"),
        findViewWithTag("event-precise-back"),
        findViewWithTag("event-precise-forward"),
    )

    internal fun setFullscreenPresentation(fullscreen: Boolean) {
        // Without this guard, a second call with true would overwrite the saved index, margin and
        // background with fullscreen values.
        if (fullscreenPresentation == fullscreen) return
        fullscreenPresentation = fullscreen
        recordingClock?.setFullscreenPresentation(fullscreen)
        resumeUi?.setFullscreenPresentation(fullscreen)
        setBackgroundColor(if (fullscreen) Color.TRANSPARENT else Palette.background)
        // The divider is hidden in both modes.
        findViewById<View>(R.id.event_fullscreen_divider)?.visibility = View.GONE
        val transport = findViewById<View>(R.id.event_transport_row)
        val bottom = findViewById<View>(R.id.event_compact_bottom_row)
        val parent = transport?.parent as? LinearLayout
        // Rows are reordered only when both share the same LinearLayout parent.
        if (transport != null && bottom != null && bottom.parent === parent && parent != null) {
            if (fullscreen) {
                bottomRowOriginalIndex = parent.indexOfChild(bottom)
                transportBackground = transport.background
                val params = bottom.layoutParams as LinearLayout.LayoutParams
                bottomRowOriginalMargin = params.bottomMargin
                params.bottomMargin = ui.dp(6)
                parent.removeView(bottom)
                // The transport index is read after removal, so the bottom row lands directly
                // above it; for example, bottom at 3 and transport at 1 puts bottom at 1 and
                // pushes transport to 2.
                parent.addView(bottom, parent.indexOfChild(transport), params)
                transport.background = floatingPlaybackSurface(context)
            } else {
                parent.removeView(bottom)
                val params = bottom.layoutParams as LinearLayout.LayoutParams
                params.bottomMargin = bottomRowOriginalMargin
                // The saved index is clamped to the current child count, so a saved 3 with only 2
                // children left appends at 2.
                parent.addView(bottom, bottomRowOriginalIndex.coerceIn(0, parent.childCount), params)
                transport.background = transportBackground
                transportBackground = null
                bottomRowOriginalIndex = -1
            }
        }
        findViewById<View>(R.id.event_resume_slot)?.let { slot ->
            if (fullscreen) {
                // The slot's own visibility is saved so exiting fullscreen restores it rather than
                // forcing VISIBLE.
                resumeSlotVisibility = slot.visibility
                slot.visibility = View.GONE
            } else {
                slot.visibility = resumeSlotVisibility
            }
        }
    }

    /**
     * False when no controller is bound.
     */
    fun isExcerptActive(): Boolean = excerptController?.active == true

    internal fun excerptRange(): EventExcerptRange? = excerptController?.range()

    internal fun bindExcerpt(key: String, createPreviewPlayer: () -> ExoPlayer, allowed: () -> Boolean) {
        // The previous controller is closed before a new one takes over.
        excerptController?.close()
        excerptContext = Triple(key, createPreviewPlayer, allowed)
        excerptController = EventExcerptController(
            context,
            this,
            excerptState,
            key,
            createPreviewPlayer,
            allowed,
        )
    }

    internal fun selectExcerptOrExport(export: (EventExcerptRange) -> Unit): Boolean {
        // Returns false when no controller is bound.
        return excerptController?.selectOrExport(export) == true
    }

    override fun setPlayer(player: Player?) {
        // Helpers are discarded only when the player instance changes; setting the same player
        // again keeps them.
        if (this.player !== player) {
            resumeUi?.dispose()
            resumeUi = null
            recordingClock?.clear()
        }
        if (this.player !== player) {
            excerptController?.close()
            excerptController = null
            excerptContext = null
        }
        speedPopup?.dismiss()
        // The listener moves from the old player to the new one.
        this.player?.removeListener(listener)
        super.setPlayer(player)
        player?.addListener(listener)
        // The new player inherits the last chosen speed; for example, a saved 2x starts the next
        // player at 2x.
        if (player?.canChangeSpeed() == true) {
            player.setPlaybackSpeed(selectedSpeed)
        }
        refreshSpeed()
    }

    /**
     * Live items, and players that lack the speed command, cannot have their speed changed.
     */
    private fun Player.canChangeSpeed(): Boolean =
        !isCurrentMediaItemLive && isCommandAvailable(Player.COMMAND_SET_SPEED_AND_PITCH)

    private fun speedLabel(speed: Float): String {
        // Formats with the view's locale and at most two decimals: 1.0 gives "1×", 1.25 stays
        // "1.25×", and 0.5 becomes "0,5×" in locales that use a comma.
        val formatter = NumberFormat.getNumberInstance(resources.configuration.locales[0])
        formatter.maximumFractionDigits = 2
        return "${formatter.format(speed)}×"
    }

    private fun refreshSpeed() {
        val player = player
        val enabled = player?.canChangeSpeed() == true
        // The speed is read back only when it can be set, so a live item's speed never overwrites
        // the saved choice.
        if (player != null && enabled) {
            selectedSpeed = player.playbackParameters.speed
            session?.speed = selectedSpeed
        }
        // Closes an open popup if speed control becomes unavailable while it is showing.
        if (player != null && !enabled) speedPopup?.dismiss()
        // Hidden only for live items; with no player, or without the command, the button stays
        // visible but disabled and dimmed to 45% alpha.
        speedButton.visibility =
            if (player?.isCurrentMediaItemLive == true) View.GONE else View.VISIBLE
        speedButton.isEnabled = enabled
        speedButton.alpha = if (enabled) 1f else 0.45f
        speedButton.text = speedLabel(selectedSpeed)
        speedButton.contentDescription =
            context.getString(R.string.event_speed_current, speedLabel(selectedSpeed))
        // Any speed other than 1x gets the accent colour for its text and outline.
        val changed = selectedSpeed != 1f
        val textColor = if (changed) Palette.accent else Palette.text
        speedButton.setTextColor(textColor)
        val buttonBackground = GradientDrawable().apply {
            setColor(Color.TRANSPARENT)
            cornerRadius = ui.dp(12).toFloat()
            setStroke(ui.dp(1), if (changed) Palette.accent else Palette.border)
        }
        val ripple = RippleDrawable(
            ColorStateList.valueOf(0x28000000 or (Palette.accent and 0x00FFFFFF)),
            buttonBackground,
            null,
        )
        // The 2dp horizontal and 9dp vertical insets draw the outline smaller than the button's
        // touch area.
        speedButton.background = InsetDrawable(
            ripple,
            ui.dp(2),
            ui.dp(9),
            ui.dp(2),
            ui.dp(9),
        )
    }

    private fun showSpeeds() {
        val player = player
        // Does nothing if speed cannot be changed, or if the button has no window for
        // showAtLocation to anchor to.
        if (player?.canChangeSpeed() != true || !speedButton.isAttachedToWindow) return
        speedPopup?.dismiss()
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8))
            background = GradientDrawable().apply {
                setColor(Palette.card)
                cornerRadius = ui.dp(12).toFloat()
                setStroke(ui.dp(1), Palette.border)
            }
        }
        content.addView(
            ui.text(context.getString(R.string.event_speed_title), 14, Palette.text).apply {
                setPaddingRelative(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(12))
            },
        )
        listOf(
            0.5f to R.string.event_speed_slow,
            1.0f to R.string.event_speed_normal,
            2.0f to R.string.event_speed_fast,
            4.0f to R.string.event_speed_fastest,
        ).forEach { (value, labelRes) ->
            val label = "${speedLabel(value)}   ${context.getString(labelRes)}"
            // Exact float equality: a speed set elsewhere to 1.5 shows no check mark on any
            // preset.
            val text = label + if (selectedSpeed == value) "   ✓" else ""
            content.addView(
                ui.text(text, 14, if (selectedSpeed == value) Palette.accent else Palette.text).apply {
                    tag = "event-speed-$value"
                    gravity = Gravity.CENTER_VERTICAL
                    setPaddingRelative(ui.dp(12), 0, ui.dp(12), 0)
                    minimumHeight = ui.dp(48)
                    isFocusable = true
                    isSelected = selectedSpeed == value
                    contentDescription = label
                    background = RippleDrawable(
                        ColorStateList.valueOf(0x28000000 or (Palette.accent and 0x00FFFFFF)),
                        null,
                        ColorDrawable(Color.WHITE),
                    )
                    setOnClickListener {
                        // Ignores the click if the player was swapped after the popup was built.
                        if (this@EventPlaybackControls.player === player && player.canChangeSpeed()) {
                            player.setPlaybackSpeed(value)
                        }
                        speedPopup?.dismiss()
                    }
                },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ),
            )
        }
        // The visible frame is the window area not covered by system decorations, and it bounds
        // all placement below.
        val visibleFrame = Rect().also(speedButton::getWindowVisibleDisplayFrame)
        val gap = ui.dp(8)
        val popupWidth =
            minOf(ui.dp(248), visibleFrame.width() - ui.dp(24)).coerceAtLeast(1)
        content.measure(
            View.MeasureSpec.makeMeasureSpec(popupWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        )
        val anchorLocation = IntArray(2)
        speedButton.getLocationOnScreen(anchorLocation)
        val anchor = Rect(
            anchorLocation[0],
            anchorLocation[1],
            anchorLocation[0] + speedButton.width,
            anchorLocation[1] + speedButton.height,
        )
        val controlsLocation = IntArray(2)
        getLocationOnScreen(controlsLocation)
        val controls = Rect(
            controlsLocation[0],
            controlsLocation[1],
            controlsLocation[0] + width,
            controlsLocation[1] + height,
        )
        val desiredHeight = content.measuredHeight
        var popupHeight =
            minOf(desiredHeight, (visibleFrame.height() - gap * 2)).coerceAtLeast(1)
        // Free space above the button, and to the right and left of the whole control view, each
        // minus the gap.
        val aboveSpace = anchor.top - visibleFrame.top - gap
        val rightSpace = visibleFrame.right - controls.right - gap
        val leftSpace = controls.left - visibleFrame.left - gap
        val popupX: Int
        val popupY: Int
        // Too tall for the space above the button: open beside the controls if one side has room.
        if (popupHeight > aboveSpace && (rightSpace >= popupWidth || leftSpace >= popupWidth)) {
            // The right side is preferred when both sides have room.
            val placeRight = rightSpace >= popupWidth
            popupX = if (placeRight) controls.right + gap else controls.left - popupWidth - gap
            // Centred vertically on the button and clamped inside the frame; the inner
            // coerceAtLeast keeps the range valid when the popup is taller than the frame allows.
            popupY = (anchor.centerY() - popupHeight / 2)
                .coerceIn(
                    visibleFrame.top + gap,
                    (visibleFrame.bottom - popupHeight - gap).coerceAtLeast(visibleFrame.top + gap),
                )
        } else if (aboveSpace < ui.dp(96)) {
            // With less than 96dp above the button, the popup opens below the controls and its
            // height is cut to the space left there.
            popupHeight = minOf(popupHeight, (visibleFrame.bottom - controls.bottom - gap).coerceAtLeast(1))
            // Aligns the popup's right edge with the button's right edge, clamped so it stays
            // within the frame horizontally.
            popupX = (anchor.right - popupWidth).coerceIn(
                visibleFrame.left,
                (visibleFrame.right - popupWidth).coerceAtLeast(visibleFrame.left),
            )
            popupY = controls.bottom + gap
        } else {
            // Opens above the button, with its height cut to the space there.
            popupHeight = minOf(popupHeight, aboveSpace)
            popupX = (anchor.right - popupWidth).coerceIn(
                visibleFrame.left,
                (visibleFrame.right - popupWidth).coerceAtLeast(visibleFrame.left),
            )
            popupY = anchor.top - popupHeight - gap
        }
        // The ScrollView keeps every option reachable when the popup height was cut below the
        // content's measured height.
        val scroll = ScrollView(context).apply {
            isFillViewport = true
            addView(content)
        }
        // A focusable popup with outside touch enabled is dismissed by a tap outside it.
        val window = PopupWindow(scroll, popupWidth, popupHeight, true).apply {
            isOutsideTouchable = true
            elevation = ui.dp(12).toFloat()
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Clears the reference on any dismissal so later calls do not act on a closed window.
            setOnDismissListener { speedPopup = null }
        }
        speedPopup = window
        // The coordinates come from getLocationOnScreen, so they are placed as screen positions
        // from the top-left.
        window.showAtLocation(speedButton, Gravity.TOP or Gravity.LEFT, popupX, popupY)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        recordingClock?.attach()
        // Removing before adding keeps the listener from being registered twice.
        player?.removeListener(listener)
        player?.addListener(listener)
        refreshSpeed()
        // Rebuilds the excerpt controller only when detach closed it and the bind arguments are
        // still saved.
        excerptContext?.takeIf { excerptController == null }?.let { (key, preview, allowed) ->
            bindExcerpt(key, preview, allowed)
        }
    }

    override fun onDetachedFromWindow() {
        // Per-window resources are released before the superclass detaches.
        recordingClock?.detach()
        excerptController?.close()
        excerptController = null
        speedPopup?.dismiss()
        player?.removeListener(listener)
        super.onDetachedFromWindow()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        recordingClock?.refresh()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        recordingClock?.refresh()
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        recordingClock?.refresh()
        // Gaining window focus resumes the excerpt controller's UI, and losing it stops the
        // preview.
        if (hasWindowFocus) excerptController?.resumeUi() else excerptController?.stopPreview()
    }
}

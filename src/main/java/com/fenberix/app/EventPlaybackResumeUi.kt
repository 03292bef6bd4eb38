/*
 * Shows a row offering to resume from a saved position inside a PlayerControlView, with a restart
 * action placed in one of two spots. attach removes any earlier row, picks a host from the
 * EventPlaybackControls recording clock (never in television mode) and inserts the row into
 * event_resume_slot or straight into the controls. refreshPresentation is where all state comes
 * together: the available, fullscreen, attached and disposed flags, plus whether the host's
 * ancestors are visible, decide whether restart is the round clock button or the inline legacy
 * button, and whether the row shows. While attached, a global layout listener runs it again as
 * ancestor visibility changes.
 */
package com.fenberix.app

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.RippleDrawable
import android.text.format.DateUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.appcompat.widget.TooltipCompat
import androidx.core.graphics.ColorUtils
import androidx.media3.ui.PlayerControlView

/**
 * The constructor is private, so instances come only from attach, which also registers them with
 * the controls.
 */
internal class EventPlaybackResumeUi private constructor(
    context: Context,
    positionMs: Long,
    restart: () -> Unit,
    private val controls: PlayerControlView,
    private val restartHost: ViewGroup?
) : LinearLayout(context) {
    private val ui = ConnectionFormUi(context)
    private val legacyRestart: Button
    private val clockRestart: ImageButton?
    private var available = positionMs >= 1000
    private var fullscreen = false
    private var attached = false
    private var disposed = false
    private var observer: ViewTreeObserver? = null
    /**
     * Kept as a single instance so the same listener can be removed later.
     */
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener(::refreshPresentation)

    init {
        legacyRestart = ui.action(
            context.getString(R.string.event_resume_restart),
            false
        ) {
            // Both restart buttons restart and then hide the row for good.
            restart()
            hideResume()
        }.apply {
            tag = "event-playback-restart"
            textSize = 13f * ui.textScale
            setTextColor(Palette.accent)
            // Outside television mode the accent color is replaced and the button gets an icon, a
            // 44 dp minimum height and a ripple; in television mode it keeps the accent text
            // style.
            if (!TelevisionMode.enabled(context)) {
                setTextColor(Palette.text)
                minimumHeight = ui.dp(44)
                setPaddingRelative(ui.dp(8), 0, ui.dp(8), 0)
                setCompoundDrawablesRelativeWithIntrinsicBounds(
                    R.drawable.ic_event_replay,
                    0,
                    0,
                    0
                )
                compoundDrawableTintList = ColorStateList.valueOf(Palette.text)
                compoundDrawablePadding = ui.dp(6)
                background = RippleDrawable(
                    ColorStateList.valueOf(ColorUtils.setAlphaComponent(Palette.text, 40)),
                    null,
                    ColorDrawable(Color.WHITE)
                )
            }
        }
        // Created only when a host exists, and starts GONE; refreshPresentation decides whether it
        // is placed and shown.
        clockRestart = restartHost?.let {
            ImageButton(context).apply {
                tag = "event-playback-restart"
                setImageResource(R.drawable.ic_event_replay)
                setColorFilter(Palette.text)
                // The oval content and the white oval mask are both inset 6 dp, so the 44 dp
                // button draws a 32 dp circle.
                background = RippleDrawable(
                    ColorStateList.valueOf(
                        ColorUtils.setAlphaComponent(Palette.text, 40)
                    ),
                    InsetDrawable(
                        GradientDrawable().apply {
                            shape = GradientDrawable.OVAL
                            setColor(Palette.surface)
                        },
                        ui.dp(6)
                    ),
                    InsetDrawable(
                        GradientDrawable().apply {
                            shape = GradientDrawable.OVAL
                            setColor(Color.WHITE)
                        },
                        ui.dp(6)
                    )
                )
                setPadding(ui.dp(13), ui.dp(13), ui.dp(13), ui.dp(13))
                contentDescription = context.getString(R.string.event_resume_restart)
                TooltipCompat.setTooltipText(this, contentDescription)
                isFocusable = true
                visibility = GONE
                setOnClickListener {
                    restart()
                    hideResume()
                }
            }
        }
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        tag = "event-playback-resume"
        setPaddingRelative(ui.dp(12), 0, ui.dp(8), 0)
        // formatElapsedTime takes seconds: 125000 ms becomes 125 and shows as 02:05.
        addView(
            ui.text(
                context.getString(
                    R.string.event_resume_position,
                    DateUtils.formatElapsedTime(positionMs / 1000)
                ),
                12
            ),
            LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        )
        // With a host, the legacy button is added later by refreshPresentation, and only when the
        // clock placement is unavailable.
        if (restartHost == null) {
            addView(legacyRestart, LayoutParams(-2, -2))
        }
        clockRestart?.let {
            val size = ui.dp(44)
            // These params stay on the button, and refreshPresentation reuses restart.layoutParams
            // when it adds the button back to the host.
            val lp = if (restartHost is FrameLayout) {
                FrameLayout.LayoutParams(size, size, Gravity.CENTER)
            } else {
                ViewGroup.LayoutParams(size, size)
            }
            restartHost?.addView(it, lp)
        }
        // attached is still false here, so this call removes the clock button just added, appends
        // legacyRestart and hides the host; the clock returns once attached with visible
        // ancestors.
        refreshPresentation()
    }

    private fun clockAvailable(): Boolean {
        // Starts at the host's parent because refreshPresentation itself sets the host to GONE,
        // and checking the host would keep the clock off once hidden; a chain that never reaches
        // controls also counts as unavailable.
        var view = restartHost?.parent as? View ?: return false
        val root = controls
        while (view !== root) {
            if (view.visibility != View.VISIBLE) return false
            view = view.parent as? View ?: return false
        }
        return root.visibility == View.VISIBLE
    }

    private fun refreshPresentation() {
        if (disposed) return
        val visible = available && !fullscreen
        val clock = restartHost != null && attached && clockAvailable()
        if (restartHost != null) {
            if (clock && legacyRestart.parent === this) {
                removeView(legacyRestart)
            } else if (!clock && legacyRestart.parent == null) {
                addView(legacyRestart, LayoutParams(-2, -2))
            }
            clockRestart?.let { restart ->
                if (clock && restart.parent == null) {
                    restartHost.addView(restart, restart.layoutParams)
                } else if (!clock && restart.parent === restartHost) {
                    restartHost.removeView(restart)
                }
            }
            // Hiding the row also hides the host and the clock button.
            val restartVisibility = when {
                !visible || !clock -> View.GONE
                else -> View.VISIBLE
            }
            if (restartHost.visibility != restartVisibility) {
                restartHost.visibility = restartVisibility
            }
            clockRestart?.visibility = restartVisibility
        }
        // With the clock, the row is a fixed 24 dp strip holding only the text; otherwise it wraps
        // content with at least 48 dp, room for the 44 dp legacy button.
        val rowLayoutHeight = if (clock) ui.dp(24) else -2
        val rowHeight = ui.dp(if (clock) 24 else 48)
        if (minimumHeight != rowHeight) minimumHeight = rowHeight
        // layoutParams is null until the row is added to a parent, so the height is adjusted only
        // after attach inserts it.
        val animatedLayoutParams = layoutParams
        if (animatedLayoutParams != null && animatedLayoutParams.height != rowLayoutHeight) {
            animatedLayoutParams.height = rowLayoutHeight
            layoutParams = animatedLayoutParams
        }
        // available never becomes true again, so after hideResume only fullscreen changes re-run
        // this without showing the row.
        val nextVisibility = if (visible) View.VISIBLE else View.GONE
        if (visibility != nextVisibility) visibility = nextVisibility
    }

    internal fun setFullscreenPresentation(value: Boolean) {
        fullscreen = value
        refreshPresentation()
    }

    fun hideResume() {
        available = false
        refreshPresentation()
    }

    internal fun dispose() {
        disposed = true
        // Removing a listener from an observer that is no longer alive throws, hence the isAlive
        // check.
        observer?.takeIf { it.isAlive }?.removeOnGlobalLayoutListener(layoutListener)
        observer = null
        clockRestart?.let {
            it.setOnClickListener(null)
            (it.parent as? ViewGroup)?.removeView(it)
        }
        // The host stays hidden because refreshPresentation returns early from now on.
        restartHost?.visibility = View.GONE
        legacyRestart.setOnClickListener(null)
        (parent as? ViewGroup)?.removeView(this)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
        // Registered only with a clock host, since only clockAvailable depends on the layout of
        // ancestors.
        if (restartHost != null && !disposed) {
            viewTreeObserver.also { nextObserver ->
                nextObserver.addOnGlobalLayoutListener(layoutListener)
                observer = nextObserver
            }
        }
        refreshPresentation()
    }

    override fun onDetachedFromWindow() {
        attached = false
        observer?.takeIf { it.isAlive }?.removeOnGlobalLayoutListener(layoutListener)
        observer = null
        // On reattach, refreshPresentation adds the button back with its saved layout params if
        // the clock is available.
        clockRestart?.let {
            it.visibility = View.GONE
            (it.parent as? ViewGroup)?.removeView(it)
        }
        restartHost?.visibility = View.GONE
        super.onDetachedFromWindow()
    }

    companion object {
        fun attach(
            controls: PlayerControlView,
            positionMs: Long,
            restart: () -> Unit
        ): EventPlaybackResumeUi {
            // Keeps one row per controls: an earlier row is disposed, and any other view with the
            // same tag is simply removed.
            controls.findViewWithTag<View>("event-playback-resume")?.let {
                if (it is EventPlaybackResumeUi) {
                    it.dispose()
                } else {
                    (it.parent as? ViewGroup)?.removeView(it)
                }
            }
            val modernControls = controls as? EventPlaybackControls
            val context = controls.context
            val restartHost = if (TelevisionMode.enabled(context)) {
                null
            } else {
                modernControls?.recordingClockRestartHost()
            }
            val resume = EventPlaybackResumeUi(
                context,
                positionMs,
                restart,
                controls,
                restartHost
            )
            modernControls?.registerResumeUi(resume)
            // Without the slot, the row goes directly into the controls as a FrameLayout child 48
            // dp below the top.
            controls.findViewById<LinearLayout>(R.id.event_resume_slot)
                ?.addView(
                    resume,
                    LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                )
                ?: controls.addView(
                    resume,
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        topMargin = ConnectionFormUi(controls.context).dp(48)
                    }
                )
            // The controls wrap their content so that the added row grows their height.
            controls.layoutParams?.let { lp ->
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
                controls.layoutParams = lp
            }
            return resume
        }
    }
}

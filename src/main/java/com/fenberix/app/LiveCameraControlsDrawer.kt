/*
 * Builds a collapsible drawer view that lays out light, hold-to-talk and pan/tilt/zoom controls
 * above a drag handle, forwards user actions to a LiveCameraControlPort, and renders the state the
 * port reports. State updates arrive through port.onChanged, are moved onto the main thread and
 * pass through receive into render, which recomputes every enabled flag, label and tooltip from
 * the drawer's flags and the latest state. Opening and closing go through settleReveal, which
 * animates a RevealFrame's height and activates the port only after motion has settled, while
 * closing, detaching, pausing, hiding or leaving live mode deactivate it. A serial counter plus
 * the motionBlocked and handleTracking flags stop stale animator callbacks and drag gestures from
 * committing. After close(), toggleExpanded, stopInteraction, setLive, pause, resume and close all
 * return at once.
 */
package com.fenberix.app

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.TooltipCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.isGone
import androidx.core.view.isVisible
import java.util.LinkedHashMap
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Collapsible drawer with the live camera's light, talk and pan/tilt/zoom
 * controls. Talk only runs while its button is held.
 */
class LiveCameraControlsDrawer(
    context: Context,
    private val port: LiveCameraControlPort,
    expanded: Boolean = false,
    ptzExpanded: Boolean = false,
) : LinearLayout(context) {
    private val ui = ConnectionFormUi(context)
    /**
     * Main-thread handler for state updates posted from other threads, the resize runnable, the
     * talk timeout and deferred activation; close() clears every callback on it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Replaced only in receive; every render reads this snapshot.
     */
    private var state = port.state
    /**
     * render and the window callbacks do nothing until init has built and wired every view.
     */
    private var initialized = false
    private var closed = false
    private var attached = false
    /**
     * True from port.activate() until port.deactivate(); activating is true only while activate()
     * runs, so a synchronous state report cannot attach the auxiliary view mid-activation.
     */
    private var active = false
    private var activating = false
    private var drawerExpanded = expanded
    private var ptzOpen = ptzExpanded
    private var live = true
    private var resumed = true
    /**
     * True from beginTalk until finishTalk.
     */
    private var held = false
    /**
     * Set only while port.endTalk() runs, so a synchronous state report that calls finishTalk
     * again does not send a second end.
     */
    private var endingTalk = false
    /**
     * A move was sent and no stop has been sent yet; cleared by Stop, by closing the PTZ panel, or
     * when the state stops being busy.
     */
    private var pendingPtz = false
    /**
     * True while the reveal animates or is dragged; interactive() is false and activation is
     * deferred during that time.
     */
    private var motionBlocked = false
    private var handleTracking = false
    /**
     * Expansion at drag start, restored if the gesture is cancelled.
     */
    private var dragOriginExpanded = expanded
    private var motion: ValueAnimator? = null
    /**
     * Incremented on each new animation and each cancel; an animator's callbacks act only while
     * their captured serial still equals this.
     */
    private var motionSerial = 0
    /**
     * Posted by the reveal when its content changes size while open: a resize-only settle runs if
     * still allowed, otherwise the reveal snaps to the current target unless it is closed,
     * animating or being dragged.
     */
    private val resizeAfterMeasure: Runnable = Runnable {
        if (canResizeReveal()) {
            settleReveal(drawerExpanded, resizeOnly = true)
        } else if (!closed && motion == null && !handleTracking) {
            reveal.finishAt(if (drawerExpanded) 1f else 0f)
        }
    }
    /**
     * Starts fully shown or hidden to match the initial expansion; the callbacks let it ask
     * whether a resize may animate and schedule that resize once measuring ends.
     */
    private val reveal = RevealFrame(context, if (expanded) 1f else 0f,
        canResize = { canResizeReveal() },
        requestResize = {
            handler.removeCallbacks(resizeAfterMeasure)
            handler.post(resizeAfterMeasure)
        },
    )
    private val revealBody = LinearLayout(context).apply { orientation = VERTICAL }
    /**
     * Kept so cancelAnimator can remove a pending post-animation activation.
     */
    private var activateAfterMotion: Runnable? = null
    /**
     * Pointer id of the finger holding the talk button; moves of other pointers are ignored.
     */
    private var touchPointer = MotionEvent.INVALID_POINTER_ID
    /**
     * Ends a talk hold that lasts 30 seconds, even if the button is still held.
     */
    private val talkTimeout = Runnable { finishTalk() }

    /**
     * Receives (drawer expanded, PTZ panel open) whenever either changes through user action.
     */
    var onExpansionChanged: ((Boolean, Boolean) -> Unit)? = null

    private val panel = BoundedPanel(context)
    private val content = LinearLayout(context).apply { orientation = VERTICAL }
    /**
     * One-pixel holder for the port's auxiliary view, filled only while active.
     */
    private val auxiliary = FrameLayout(context)
    private val busyLine = ProgressBar(
        context,
        null,
        android.R.attr.progressBarStyleHorizontal,
    ).apply {
        isIndeterminate = true
        indeterminateTintList = android.content.res.ColorStateList.valueOf(Palette.accent)
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    /**
     * The tag gives tests and lookups a stable key, as for the other tagged views.
     */
    private val light = SwitchCompat(context).apply {
        tag = "live-light"
        showText = false
        applyAccentTint()
    }
    private val lightIcon = ImageView(context).apply {
        setImageResource(R.drawable.ic_camera_light)
        setColorFilter(Palette.text)
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    private val talk = button(R.drawable.ic_mic, R.string.live_controls_hold, "live-talk")
    private val ptz = button(R.drawable.ic_pro_ptz, R.string.live_controls_ptz_open, "live-ptz")
    private val lightStatus = statusLabel()
    private val talkStatus = statusLabel()
    private val ptzStatus = statusLabel()
    private val message = ui.text("", 12, Palette.muted)
    private val ptzPanel = LinearLayout(context).apply {
        tag = "live-ptz-panel"
        orientation = VERTICAL
    }
    /**
     * Keyed by direction name in the order buildPtz adds them; render walks it to show or enable
     * each button.
     */
    private val directionButtons = LinkedHashMap<String, ImageButton>()
    private val handle = FrameLayout(context).apply { tag = "live-controls-handle" }
    /**
     * Set while render moves the switch, so the change listener ignores programmatic changes.
     */
    private var updatingLight = false

    /**
     * Builds the tree from the top: control row, message and PTZ panel inside the scrolling panel,
     * the busy line above it, all inside the reveal, then the handle and the auxiliary holder.
     */
    init {
        orientation = VERTICAL
        tag = "live-controls-drawer"
        setBackgroundColor(Palette.card)
        panel.setTag("live-controls-panel")
        panel.isFillViewport = false
        content.setPaddingRelative(dp(8), dp(4), dp(8), dp(4))
        val row = LinearLayout(context).apply {
            gravity = Gravity.TOP
            isBaselineAligned = false
            // Stacks one control, its name and its status line; the three columns share the row
            // width equally.
            fun column(view: View, label: Int, status: TextView): LinearLayout =
                LinearLayout(context).apply {
                    orientation = VERTICAL
                    gravity = Gravity.CENTER_HORIZONTAL
                    val name = ui.text(context.getString(label), 12, Palette.text).apply {
                        gravity = Gravity.CENTER
                        maxLines = 2
                    }
                    if (view === light) {
                        addView(
                            FrameLayout(context).apply {
                                // The glyph only shows the light state; the
                                // switch below it changes that state.
                                addView(lightIcon, FrameLayout.LayoutParams(
                                    dp(22),
                                    dp(22),
                                    Gravity.CENTER,
                                ))
                            },
                            LayoutParams(dp(48), dp(48)),
                        )
                        // The light's label sits between its glyph and switch.
                        addView(name, LayoutParams(-1, -2))
                        addView(view, LayoutParams(dp(48), dp(48)))
                    } else {
                        addView(view, LayoutParams(dp(48), dp(48)))
                        addView(name, LayoutParams(-1, -2))
                    }
                    addView(status, LayoutParams(-1, -2))
                }
            // Three equally weighted columns share the row width.
            addView(column(light, R.string.live_controls_light, lightStatus),
                LayoutParams(0, -2, 1f))
            addView(column(talk, R.string.live_controls_talk, talkStatus),
                LayoutParams(0, -2, 1f))
            addView(column(ptz, R.string.live_controls_ptz, ptzStatus),
                LayoutParams(0, -2, 1f))
        }
        // The message sits between the control row and the PTZ rows.
        content.addView(row, LayoutParams(-1, -2))
        message.tag = "live-controls-message"
        message.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        message.setPaddingRelative(dp(8), dp(4), dp(8), 0)
        content.addView(message, LayoutParams(-1, -2))
        buildPtz()
        content.addView(ptzPanel, LayoutParams(-1, -2))
        panel.addView(content, FrameLayout.LayoutParams(-1, -2))
        revealBody.addView(
            busyLine,
            LayoutParams(-1, dp(3)),
        )
        revealBody.addView(panel, LayoutParams(-1, -2))
        reveal.addView(revealBody, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
        addView(reveal, LayoutParams(-1, -2))

        // The handle stays outside the reveal so it remains visible and usable when the drawer is
        // closed.
        handle.apply {
            minimumHeight = dp(32)
            background = ui.pressFeedback()
            isClickable = true
            isFocusable = true
            addView(
                View(context).apply {
                    background = GradientDrawable().apply {
                        setColor(Palette.muted)
                        cornerRadius = dp(2).toFloat()
                    }
                    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                },
                FrameLayout.LayoutParams(dp(36), dp(4), Gravity.CENTER),
            )
            // Announced as a button so accessibility services offer a click action.
            accessibilityDelegate = object : AccessibilityDelegate() {
                override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
                    super.onInitializeAccessibilityNodeInfo(host, info)
                    info.className = Button::class.java.name
                }
            }
            // Touches are consumed by the gesture listener while the handle is usable, so this
            // click path mainly serves keyboard and accessibility clicks.
            setOnClickListener { if (!closed && live && resumed) expand(!drawerExpanded) }
        }
        installHandleGesture()
        addView(handle, LayoutParams(-1, dp(32)))
        // A one-pixel slot keeps the port's view in the window without taking visible space.
        addView(auxiliary, LayoutParams(1, 1))

        light.apply {
            minimumHeight = dp(48)
            minimumWidth = dp(48)
            setOnCheckedChangeListener { _, checked ->
                if (!updatingLight) {
                    // Computed before updateLight resets the switch: tapping an off, available
                    // light sends setLight(true) but shows off until the port reports the light
                    // on.
                    val applies = interactive() && !state.busy &&
                        state.light == CameraCapabilityPresentation.AVAILABLE &&
                        state.lightOn != null
                    // The switch snaps back to the reported state; the
                    // camera's next state update moves it.
                    updateLight()
                    if (applies) port.setLight(checked)
                }
            }
        }
        // Enabled and selected draws an accent disc, enabled alone a transparent disc with a
        // partly transparent accent ring, and disabled a border-colored ring; the white oval is
        // the ripple mask.
        talk.background = android.graphics.drawable.RippleDrawable(
            android.content.res.ColorStateList.valueOf(
                ColorUtils.setAlphaComponent(Palette.accent, 35),
            ),
            android.graphics.drawable.StateListDrawable().apply {
                addState(
                    intArrayOf(android.R.attr.state_enabled, android.R.attr.state_selected),
                    microphoneCircle(Palette.accent, Palette.accent),
                )
                addState(
                    intArrayOf(android.R.attr.state_enabled),
                    microphoneCircle(
                        Color.TRANSPARENT,
                        ColorUtils.setAlphaComponent(Palette.accent, 150),
                    ),
                )
                addState(intArrayOf(), microphoneCircle(Color.TRANSPARENT, Palette.border))
            },
            microphoneCircle(Color.WHITE, Color.WHITE),
        )
        installTalk()
        ptz.setOnClickListener {
            // The panel toggles only when PTZ is available with at least one axis and the drawer
            // is interactive.
            if (!interactive() || state.ptz != CameraCapabilityPresentation.AVAILABLE || !axes()) return@setOnClickListener
            ptzOpen = !ptzOpen
            // Closing the panel stops any pending movement.
            if (!ptzOpen) stopPtzInteraction()
            render()
            if (ptzOpen) revealPtz()
            onExpansionChanged?.invoke(drawerExpanded, ptzOpen)
        }
        // Set before the port callback is installed and before the first render, so both can run.
        initialized = true
        // Updates from another thread are posted to the main looper; on the main thread they apply
        // at once.
        port.onChanged = { next ->
            if (Looper.myLooper() == Looper.getMainLooper()) receive(next) else handler.post { receive(next) }
        }
        render()
    }

    /**
     * Oval with a one-dp stroke used for each talk button state.
     */
    private fun microphoneCircle(fill: Int, stroke: Int) = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(fill)
        setStroke(dp(1), stroke)
    }

    private fun dp(value: Int) = ui.dp(value)

    private fun statusLabel() = ui.text("", 10).apply {
        gravity = Gravity.CENTER
        maxLines = 2
    }

    /**
     * Each control gets at least a 48 dp touch target, and its tooltip repeats its content
     * description.
     */
    private fun button(icon: Int, name: Int, key: String) = ImageButton(context).apply {
        tag = key
        setImageResource(icon)
        setColorFilter(Palette.text)
        background = ui.pressFeedback()
        minimumWidth = dp(48)
        minimumHeight = dp(48)
        setPadding(dp(12), dp(12), dp(12), dp(12))
        contentDescription = context.getString(name)
        TooltipCompat.setTooltipText(this, contentDescription)
    }

    /**
     * Controls respond only when every flag allows it, including no animation or drag in progress.
     */
    private fun interactive() = active && !closed && live && resumed && attached &&
        !motionBlocked && !handleTracking
    /**
     * True if the camera reports at least one of pan, tilt or zoom.
     */
    private fun axes() = state.pan || state.tilt || state.zoom

    /**
     * Unlike the handle's click, this ignores the live flag.
     */
    fun toggleExpanded() {
        if (!closed && resumed) expand(!drawerExpanded)
    }

    /**
     * Settles even when the target is unchanged while a drag is in progress, so the drag is ended;
     * the callback fires only for a real change.
     */
    private fun expand(next: Boolean) {
        // While dragging, the reveal is settled even if the state is unchanged.
        if (drawerExpanded == next && !handleTracking) return
        endHandleTracking()
        val changed = drawerExpanded != next
        drawerExpanded = next
        settleReveal(next)
        if (changed) onExpansionChanged?.invoke(drawerExpanded, ptzOpen)
    }

    /**
     * True when the app's reducedMotion setting is on, or on API 26+ when the system has animators
     * disabled.
     */
    private fun reducedMotion() = context.getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE)
        .getBoolean("reducedMotion", false) ||
        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !ValueAnimator.areAnimatorsEnabled())

    /**
     * Removes the pending resize and deferred activation, retires the current animator and freezes
     * the reveal at its current height.
     */
    private fun cancelAnimator() {
        handler.removeCallbacks(resizeAfterMeasure)
        activateAfterMotion?.let(handler::removeCallbacks)
        activateAfterMotion = null
        // The serial is the ownership token; clearing both keeps only a newly
        // current animator from committing its completion.
        motionSerial += 1
        // motion is cleared before cancel(): cancel() runs onAnimationEnd, which then returns
        // because motion no longer names that animator.
        val retired = motion
        motion = null
        retired?.cancel()
        reveal.normalize()
    }

    /**
     * Measures at the exact current width with unbounded height so the reveal learns its natural
     * height before fraction math; skipped while the width is still zero.
     */
    private fun measureReveal() {
        if (width > 0) {
            reveal.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
            )
        }
    }

    /**
     * A content resize animates only while open, settled, visible and with no talk, drag, pending
     * PTZ or reduced motion.
     */
    private fun canResizeReveal(): Boolean = active && drawerExpanded && resumed &&
            attached && !closed && !motionBlocked && !handleTracking && !held &&
            !state.talking && !pendingPtz && motion == null &&
            isShown && windowVisibility == View.VISIBLE && !reducedMotion()

    /**
     * Stops controls and blocks input, latches the current height, lets syncActivation deactivate
     * if closing, then animates or snaps to the target.
     */
    private fun settleReveal(target: Boolean, resizeOnly: Boolean = false) {
        cancelAnimator()
        motionBlocked = true
        stopControls()
        render()
        measureReveal()
        reveal.startSettle(resizeOnly)
        // With motionBlocked set this can only deactivate, so closing stops the port at once while
        // opening waits for the motion to end.
        syncActivation()
        // Activation may change the status text, so measure again before the
        // animation takes its final height.
        render()
        measureReveal()
        val end = if (target) 1f else 0f
        val from = reveal.fraction
        val distance = reveal.distanceTo(end)
        // Snaps without animating under reduced motion, a negligible distance, or when detached or
        // not shown.
        if (reducedMotion() || distance < .001f || !attached || !isShown) {
            reveal.finishAt(end)
            motionBlocked = false
            // The camera is activated only once the reveal has settled.
            activateReadyPort()
            return
        }
        // This animator owns the reveal only while its serial stays current.
        val serial = ++motionSerial
        val animator = ValueAnimator.ofFloat(from, end)
        motion = animator
        animator.apply {
            // Scales with the distance left: 0.5 gives 280 ms, 0.2 gives 112 ms raised to 180 ms,
            // and 1.0 gives 560 ms.
            duration = (560L * distance).roundToLong().coerceIn(180L, 560L)
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                // Frames from a retired or post-close animator are dropped.
                if (motion == this && serial == motionSerial && !closed) {
                    // Passes both the eased value and the linear progress, which fades any height
                    // correction.
                    reveal.animateTo(it.animatedValue as Float, it.animatedFraction)
                }
            }
            addListener(object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: android.animation.Animator) {
                    // Ignored if a newer animation or a close happened since this one began.
                    if (motion != this@apply || serial != motionSerial || closed) return
                    motion = null
                    reveal.finishAt(end)
                    motionBlocked = false
                    render()
                    // Activate on the next loop pass after the final frame.
                    if (target && !active) handler.post(Runnable {
                        activateAfterMotion = null
                        // Activation is skipped if anything moved the drawer again before this
                        // posted run.
                        if (serial != motionSerial || closed || !drawerExpanded ||
                            motionBlocked || handleTracking
                        ) return@Runnable
                        activateReadyPort()
                    }.also { option -> activateAfterMotion = option })
                }
            })
            start()
        }
    }

    /**
     * Hands touch interception back to the parent and freezes the reveal's drag height into a
     * fraction.
     */
    private fun endHandleTracking() {
        handleTracking = false
        handle.parent?.requestDisallowInterceptTouchEvent(false)
        reveal.normalize()
    }

    /**
     * Returns to the expansion at drag start and animates there.
     */
    private fun cancelGesture() {
        if (!handleTracking) return
        endHandleTracking()
        drawerExpanded = dragOriginExpanded
        settleReveal(drawerExpanded)
    }

    /**
     * Snaps straight to the current target with no animation, first restoring the pre-drag state
     * if a drag was in progress.
     */
    private fun interruptMotion() {
        if (handleTracking) drawerExpanded = dragOriginExpanded
        endHandleTracking()
        cancelAnimator()
        motionBlocked = false
        reveal.finishAt(if (drawerExpanded) 1f else 0f)
    }

    /**
     * The port should be active only while open, live, resumed, attached and visible; activation
     * is postponed while motion or a drag blocks it, but deactivation happens at once.
     */
    private fun syncActivation() {
        val nextActive = !closed && drawerExpanded && live && resumed && attached &&
            isShown && windowVisibility == View.VISIBLE
        if (nextActive == active || (nextActive && (motionBlocked || handleTracking))) return
        if (nextActive) {
            active = true
            activating = true
            // activating covers only the activate() call, even if it throws.
            try {
                port.activate()
            } finally {
                activating = false
            }
            attachAuxiliary()
        } else {
            // Talk and PTZ are stopped while still active, so their end commands reach the port
            // before deactivate().
            stopControls()
            active = false
            port.deactivate()
            auxiliary.removeAllViews()
        }
    }

    /**
     * Adds the port's view only if it has no parent yet, so repeated calls do not add it twice.
     */
    private fun attachAuxiliary() {
        if (!active || activating || closed) return
        port.auxiliaryView?.let { view ->
            if (view.parent == null) auxiliary.addView(view, FrameLayout.LayoutParams(1, 1))
        }
    }

    /**
     * Ignored after close; otherwise stores the state, ends talk that should no longer run, then
     * re-renders.
     */
    private fun receive(next: LiveCameraControlsState) {
        if (closed) return
        val wasBusy = state.busy
        state = next
        // Runs when talk is held or reported as talking but the drawer is not interactive, talk is
        // unavailable or not ready, or nothing is held; a talking report with no hold sends an
        // end.
        if ((!interactive() || !next.talkAvailable || !next.talkReady || !held) && (held || next.talking)) finishTalk()
        // Once the camera is no longer busy, no PTZ movement is left to stop.
        if (wasBusy && !next.busy) pendingPtz = false
        render()
        attachAuxiliary()
    }

    /**
     * Order matters: opening while still inactive and animating shows "checking" rather than
     * "paused", and any non-live state wins over both.
     */
    private fun shortState(value: CameraCapabilityPresentation) = when {
        !live -> R.string.live_controls_live_only
        !active && drawerExpanded && motionBlocked -> R.string.live_controls_checking
        !resumed || !active -> R.string.live_controls_paused
        value == CameraCapabilityPresentation.LOADING -> R.string.live_controls_checking
        value == CameraCapabilityPresentation.READ_ONLY -> R.string.live_controls_read_only
        value == CameraCapabilityPresentation.STATE_UNKNOWN -> R.string.live_controls_unknown
        else -> R.string.live_controls_unavailable
    }

    /**
     * A query error shows the state's own message resource when one is set.
     */
    private fun explanation(value: CameraCapabilityPresentation) = when (value) {
        CameraCapabilityPresentation.LOADING -> R.string.builtin_checking
        CameraCapabilityPresentation.READ_ONLY -> R.string.capability_read_only
        CameraCapabilityPresentation.STATE_UNKNOWN -> R.string.capability_state_unknown
        CameraCapabilityPresentation.QUERY_ERROR -> state.message ?: R.string.capability_query_failed
        CameraCapabilityPresentation.NOT_EXPOSED -> R.string.capability_not_exposed
        CameraCapabilityPresentation.NOT_IMPLEMENTED -> R.string.capability_not_implemented
        CameraCapabilityPresentation.AVAILABLE -> R.string.live_controls_ready
    }

    /**
     * The flag suppresses the switch listener so setting the value sends no command.
     */
    private fun updateLight() {
        updatingLight = true
        light.isChecked = state.lightOn == true
        updatingLight = false
    }

    /**
     * Recomputes every control from the flags and the current state; it can run repeatedly.
     */
    private fun render() {
        if (!initialized) return
        // The panel stays visible while closing or dragging, until the reveal reaches zero.
        val open = drawerExpanded ||
            motionBlocked || handleTracking || reveal.fraction > 0f
        panel.isVisible = open
        ptzPanel.isVisible = open && ptzOpen
        busyLine.isVisible = open && active && state.busy
        handle.isEnabled = !closed && live && resumed
        handle.isSelected = drawerExpanded
        handle.contentDescription = context.getString(
            if (drawerExpanded) R.string.live_controls_close else R.string.live_controls_open,
        )
        TooltipCompat.setTooltipText(handle, handle.contentDescription)

        updateLight()
        light.isEnabled = interactive() && !state.busy &&
            state.light == CameraCapabilityPresentation.AVAILABLE &&
            state.lightOn != null
        // An available light with no reported on/off value is shown as unknown.
        val lightState = if (
            state.light == CameraCapabilityPresentation.AVAILABLE &&
            state.lightOn == null
        ) {
            CameraCapabilityPresentation.STATE_UNKNOWN
        } else {
            state.light
        }
        // Only a ready light shows its on/off glyph color; otherwise its status text explains why.
        val lightReady = active && !closed && live && resumed && lightState ==
            CameraCapabilityPresentation.AVAILABLE && state.lightOn != null
        // The icon shows the light state, while the switch and text keep its
        // accessible value.
        lightStatus.setText(
            if (lightReady) if (state.lightOn == true) R.string.live_controls_on
            else R.string.live_controls_off
            else shortState(lightState),
        )
        lightStatus.isGone = lightReady
        lightIcon.setColorFilter(when {
            !lightReady -> Palette.muted
            state.lightOn == true -> Palette.accent
            else -> Palette.text
        })
        // The accessible name keeps the status text even when that line is hidden.
        light.contentDescription = "${context.getString(R.string.live_controls_light)} · ${lightStatus.text}"
        // The tooltip goes on the column, the switch's parent.
        TooltipCompat.setTooltipText((light.parent as View), context.getString(explanation(lightState)))

        // A busy state does not disable the button during a hold, so the press in progress is not
        // cut off.
        talk.isEnabled = interactive() && state.talkAvailable && state.talkReady && (!state.busy || held)
        talk.isSelected = state.talking && held
        talk.isPressed = held
        // The selected microphone has an accent fill, so its icon turns white.
        talk.setColorFilter(if (state.talking && held) Color.WHITE else Palette.text)
        TooltipCompat.setTooltipText(
            talk.parent as View,
            context.getString(
                if (state.talkAvailable) R.string.live_controls_hold
                else R.string.capability_not_implemented,
            ),
        )
        // Talking wins over every other status, then live, opening, paused, unavailable and
        // not-ready in that order.
        talkStatus.setText(when {
            state.talking && held -> R.string.live_controls_talking
            !live -> R.string.live_controls_live_only
            !active && drawerExpanded && motionBlocked -> R.string.live_controls_checking
            !active -> R.string.live_controls_paused
            !state.talkAvailable -> R.string.live_controls_unavailable
            !state.talkReady -> R.string.live_controls_checking
            else -> R.string.live_controls_hold
        })

        ptz.isEnabled = interactive() && state.ptz == CameraCapabilityPresentation.AVAILABLE && axes()
        ptz.isSelected = ptzOpen
        ptz.setColorFilter(if (ptzOpen) Palette.accent else Palette.text)
        ptzStatus.setText(
            if (interactive() && state.ptz == CameraCapabilityPresentation.AVAILABLE && axes())
                R.string.live_controls_ready
            else shortState(state.ptz),
        )
        ptz.contentDescription = context.getString(
            if (ptzOpen) R.string.live_controls_ptz_close else R.string.live_controls_ptz_open,
        )
        TooltipCompat.setTooltipText(ptz.parent as View, context.getString(explanation(state.ptz)))
        // Each direction is shown only for its axis; Stop, which matches no axis, shows when any
        // axis exists.
        directionButtons.forEach { (direction, button) ->
            val supported = when (direction) {
                "left", "right" -> state.pan
                "up", "down" -> state.tilt
                "in", "out" -> state.zoom
                else -> axes()
            }
            button.isVisible = supported
            // While a command is busy, only Stop stays enabled.
            button.isEnabled = interactive() && state.ptz == CameraCapabilityPresentation.AVAILABLE &&
                supported && (!state.busy || direction == "stop")
            // Disabled buttons are dimmed to 40% opacity.
            button.alpha = if (button.isEnabled) 1f else .4f
        }
        // The state's message is a string resource; with none the line is hidden.
        message.text = state.message?.let(context::getString).orEmpty()
        message.isGone = message.text.isEmpty()
    }

    /**
     * Scrolls the panel so the PTZ rows start at its top; if layout is pending, a one-shot
     * listener waits for it and checks the conditions again, since they may change first.
     */
    private fun revealPtz() {
        // Scroll the PTZ rows into view once they have a layout.
        if (!ptzPanel.isLaidOut || ptzPanel.isLayoutRequested) {
            ptzPanel.addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int,
                ) {
                    view.removeOnLayoutChangeListener(this)
                    if (closed || !attached || !drawerExpanded || !ptzOpen || !interactive()) return
                    // Offset of the PTZ rows inside the scroll content, less the panel's top
                    // padding, never negative.
                    val target = (content.top + ptzPanel.top - panel.paddingTop)
                        .coerceAtLeast(0)
                    // Jumps instead of scrolling smoothly under the same reduced-motion test as
                    // reducedMotion().
                    if (
                        context.getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE)
                            .getBoolean("reducedMotion", false) ||
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                        !ValueAnimator.areAnimatorsEnabled()
                    ) panel.scrollTo(0, target) else panel.smoothScrollTo(0, target)
                }
            })
            return
        }
        if (closed || !attached || !drawerExpanded || !ptzOpen || !interactive()) return
        val target = (content.top + ptzPanel.top - panel.paddingTop).coerceAtLeast(0)
        if (
            context.getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE)
                .getBoolean("reducedMotion", false) ||
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !ValueAnimator.areAnimatorsEnabled()
        ) panel.scrollTo(0, target) else panel.smoothScrollTo(0, target)
    }

    private fun buildPtz() {
        // Builds one centered row of 48 dp buttons, records each in directionButtons and wires its
        // click.
        fun row(vararg names: String) = LinearLayout(context).apply {
            gravity = Gravity.CENTER
            names.forEach { name ->
                val icon = when (name) {
                    "up" -> R.drawable.ic_arrow_up
                    "left" -> R.drawable.ic_ptz_left
                    "stop" -> R.drawable.ic_stop
                    "right" -> R.drawable.ic_ptz_right
                    "in" -> R.drawable.ic_zoom_in
                    "out" -> R.drawable.ic_zoom_out
                    else -> R.drawable.ic_arrow_up
                }
                val label = when (name) {
                    "up" -> R.string.ptz_up
                    "down" -> R.string.ptz_down
                    "left" -> R.string.ptz_left
                    "right" -> R.string.ptz_right
                    "in" -> R.string.ptz_zoom_in
                    "out" -> R.string.ptz_zoom_out
                    else -> R.string.ptz_stop
                }
                val child = button(icon, label, "live-ptz-$name").apply {
                    if (name == "down") rotation = 180f
                    setOnClickListener {
                        if (!isEnabled || !interactive() || !ptzOpen ||
                            state.ptz != CameraCapabilityPresentation.AVAILABLE
                        ) return@setOnClickListener
                        // Stop is sent even while busy; a move is sent only when not busy and
                        // marks a movement as pending.
                        if (name == "stop") {
                            pendingPtz = false
                            port.stopPtz()
                        } else if (!state.busy) {
                            pendingPtz = true
                            port.movePtz(name)
                        }
                    }
                }
                directionButtons[name] = child
                addView(child, LayoutParams(dp(48), dp(48)).apply {
                    marginStart = dp(4)
                    marginEnd = dp(4)
                })
            }
        }
        // Rows from top: up, left/stop/right, down, then zoom out and zoom in.
        ptzPanel.addView(row("up"), LayoutParams(-1, -2))
        ptzPanel.addView(row("left", "stop", "right"), LayoutParams(-1, -2))
        ptzPanel.addView(row("down"), LayoutParams(-1, -2))
        ptzPanel.addView(row("out", "in"), LayoutParams(-1, -2))
    }

    private fun installTalk() {
        talk.setOnTouchListener { view, event ->
            when (event.actionMasked) {
                // The first finger starts the hold and blocks parent interception so scrolling
                // cannot take the gesture.
                MotionEvent.ACTION_DOWN -> {
                    touchPointer = event.getPointerId(0)
                    beginTalk()
                    view.parent?.requestDisallowInterceptTouchEvent(true)
                }
                // Ends the hold once the tracked finger leaves the button: on a 144 px wide
                // button, x = 150 ends talk.
                MotionEvent.ACTION_MOVE -> {
                    val pointer = event.findPointerIndex(touchPointer)
                    if (
                        pointer < 0 ||
                        event.getX(pointer) !in 0f..view.width.toFloat() ||
                        event.getY(pointer) !in 0f..view.height.toFloat()
                    ) finishTalk()
                }
                // Lifting, cancellation or any second finger ends talk.
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL,
                MotionEvent.ACTION_OUTSIDE,
                MotionEvent.ACTION_POINTER_UP,
                MotionEvent.ACTION_POINTER_DOWN -> finishTalk()
            }
            // Consuming every event means the button never produces a normal click.
            true
        }
        // Only select, enter, numpad enter and space act; the first key-down starts talk, repeats
        // are ignored and key-up ends it; other keys pass through for navigation.
        talk.setOnKeyListener { _, key, event ->
            if (key !in setOf(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER,
                    KeyEvent.KEYCODE_NUMPAD_ENTER, KeyEvent.KEYCODE_SPACE)
            ) false else {
                when {
                    event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0 -> beginTalk()
                    event.action == KeyEvent.ACTION_UP -> finishTalk()
                }
                true
            }
        }
        // Losing focus ends talk, since a key release may no longer arrive.
        talk.setOnFocusChangeListener { _, focused -> if (!focused) finishTalk() }
    }

    /**
     * A hold starts only once, with window focus, an interactive drawer, and talk available, ready
     * and not busy.
     */
    private fun beginTalk() {
        if (held || !interactive() || !hasWindowFocus() || state.busy ||
            !state.talkAvailable || !state.talkReady
        ) return
        held = true
        talk.isPressed = true
        // Restarts the 30-second limit for this hold.
        handler.removeCallbacks(talkTimeout)
        handler.postDelayed(talkTimeout, 30_000L)
        port.beginTalk()
    }

    /**
     * Resets the button even if no talk was running, and sends an end only when held or reported
     * talking.
     */
    private fun finishTalk() {
        if (closed) return
        val endCommand = held || state.talking
        held = false
        touchPointer = MotionEvent.INVALID_POINTER_ID
        handler.removeCallbacks(talkTimeout)
        talk.isPressed = false
        talk.isSelected = false
        talk.setColorFilter(Palette.text)
        talk.parent?.requestDisallowInterceptTouchEvent(false)
        if (endCommand && !endingTalk) {
            // Guard against re-entry when ending talk reports back synchronously.
            endingTalk = true
            try {
                port.endTalk()
            } finally {
                endingTalk = false
            }
        }
    }

    /**
     * Sends stop only when a move is still pending.
     */
    private fun stopPtzInteraction() {
        if (!pendingPtz) return
        pendingPtz = false
        port.stopPtz()
    }

    /**
     * Ends talk first, then any pending PTZ movement.
     */
    private fun stopControls() {
        finishTalk()
        stopPtzInteraction()
    }

    /**
     * Stops reveal motion, talk and pending PTZ movement without closing the
     * drawer.
     */
    fun stopInteraction() {
        if (closed) return
        interruptMotion()
        stopControls()
        render()
    }

    /**
     * The down position, start height and vertical flag live in the listener's closure and are
     * reset on each touch down.
     */
    private fun installHandleGesture() {
        val slop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()
        var downX = 0f
        var downY = 0f
        var vertical = false
        var start = 0f
        handle.setOnTouchListener { view, event ->
            when (event.actionMasked) {
                // Returns false while the drawer cannot be used, which passes the rest of the
                // gesture on.
                MotionEvent.ACTION_DOWN -> {
                    if (closed || !live || !resumed) return@setOnTouchListener false
                    // Freezes any animation and starts the drag from the height currently on
                    // screen.
                    cancelAnimator()
                    dragOriginExpanded = drawerExpanded
                    handleTracking = true
                    motionBlocked = true
                    downX = event.rawX
                    downY = event.rawY
                    vertical = false
                    stopControls()
                    render()
                    measureReveal()
                    start = reveal.visibleHeight()
                    reveal.dragTo(start)
                    view.parent?.requestDisallowInterceptTouchEvent(true)
                }
                MotionEvent.ACTION_MOVE -> {
                    if (handleTracking) {
                        val x = event.rawX - downX
                        val y = event.rawY - downY
                        // A mainly horizontal move past the touch slop cancels the drag and
                        // returns to the starting state.
                        if (abs(x) > slop && abs(x) > abs(y)) {
                            cancelGesture()
                        } else {
                            // Once the vertical move passes the slop, release decides by position
                            // rather than as a tap.
                            if (abs(y) > slop) vertical = true
                            reveal.dragTo(start + y)
                        }
                    }
                }
                MotionEvent.ACTION_UP -> if (handleTracking) {
                    // A real drag opens if at least half is visible; a tap toggles from the
                    // starting state.
                    val next = if (vertical) reveal.visibleFraction() >= .5f else !dragOriginExpanded
                    endHandleTracking()
                    val changed = drawerExpanded != next
                    drawerExpanded = next
                    settleReveal(next)
                    if (changed) onExpansionChanged?.invoke(drawerExpanded, ptzOpen)
                }
                // Cancel, outside touches or a second finger abandon the drag.
                MotionEvent.ACTION_CANCEL,
                MotionEvent.ACTION_OUTSIDE,
                MotionEvent.ACTION_POINTER_DOWN,
                MotionEvent.ACTION_POINTER_UP -> cancelGesture()
            }
            true
        }
    }

    /**
     * Leaving live mode snaps the reveal and deactivates; returning re-checks activation.
     */
    fun setLive(value: Boolean) {
        if (closed) return
        live = value
        if (!value) interruptMotion()
        syncActivation()
        render()
    }

    /**
     * Deactivates because resumed is now false, then stops any remaining controls.
     */
    fun pause() {
        if (closed) return
        resumed = false
        interruptMotion()
        syncActivation()
        stopControls()
        render()
    }

    /**
     * activateReadyPort activates if conditions allow, and an already active port is activated
     * again.
     */
    fun resume() {
        if (closed) return
        resumed = true
        activateReadyPort()
    }

    /**
     * Defers while motion or a drag is in progress, rendering the current state only.
     */
    private fun activateReadyPort() {
        if (closed || motionBlocked || handleTracking) {
            render()
            return
        }
        val wasActive = active
        syncActivation()
        // A port that stays active is activated again and gets its auxiliary view reattached.
        if (wasActive && active) {
            activating = true
            try {
                port.activate()
            } finally {
                activating = false
            }
            attachAuxiliary()
        }
        render()
    }

    /**
     * Detaches the state callback first, stops controls while finishTalk still acts, then marks
     * closed, deactivates, drops pending callbacks and closes the port.
     */
    fun close() {
        if (closed) return
        port.onChanged = null
        interruptMotion()
        stopControls()
        closed = true
        if (active) {
            active = false
            port.deactivate()
        }
        auxiliary.removeAllViews()
        // Clears the talk timeout, resize runnable, deferred activation and any posted state
        // updates.
        handler.removeCallbacksAndMessages(null)
        port.close()
        render()
    }

    /**
     * Attaching can activate the port if the drawer is already open and visible.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
        syncActivation()
        render()
    }

    /**
     * Deactivates before the view leaves the window.
     */
    override fun onDetachedFromWindow() {
        attached = false
        interruptMotion()
        syncActivation()
        super.onDetachedFromWindow()
    }

    /**
     * A key release may not arrive once the window loses focus, so any held
     * control is stopped then.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (!initialized) return
        // Regaining focus while open re-checks activation.
        if (!hasFocus) stopInteraction() else if (drawerExpanded) activateReadyPort()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (!initialized) return
        // A hidden window snaps the reveal; activation follows the new visibility.
        if (visibility != View.VISIBLE) interruptMotion()
        syncActivation()
        render()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (!initialized) return
        // isShown also covers hidden ancestors, so hiding any parent stops motion and deactivates.
        if (!isShown) interruptMotion()
        syncActivation()
        render()
    }
    /** Caps the panel's height to a share of the screen so its controls scroll. */
    private class BoundedPanel(context: Context) : ScrollView(context) {
        /**
         * Caps height at 42% of the screen less 35 dp and one pixel: 800 dp at density 2 gives 672
         * - 70 - 1 = 601 px.
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val density = resources.displayMetrics.density
            val fraction = 0.42f
            val maxHeight = ((resources.configuration.screenHeightDp * density * fraction)
                .toInt() - (35 * density)
                .toInt() - 1).coerceAtLeast(1)
            val mode = MeasureSpec.getMode(heightMeasureSpec)
            val size = MeasureSpec.getSize(heightMeasureSpec)
            super.onMeasure(
                widthMeasureSpec,
                if (mode == MeasureSpec.UNSPECIFIED || size > maxHeight) {
                    // An unbounded or larger request becomes AT_MOST the cap, so content past it
                    // scrolls.
                    MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
                } else heightMeasureSpec,
            )
        }
    }

    /**
     * Clips its measured child to an animated or dragged height and fades it
     * with the reveal.
     */
    private class RevealFrame(
        context: Context,
        initial: Float,
        private val canResize: () -> Boolean,
        private val requestResize: () -> Unit,
    ) : FrameLayout(context) {
        /**
         * Share of the natural height to show, from 0 closed to 1 open.
         */
        var fraction = initial
            private set
        /**
         * Full child height plus padding, refreshed on every measure.
         */
        private var naturalHeight = 0
        /**
         * Absolute height while dragging; it overrides fraction until normalized.
         */
        private var dragHeight: Float? = null
        /**
         * Keeps full opacity during a resize-only settle.
         */
        private var keepOpaque = false
        init {
            tag = "live-controls-reveal"
            clipChildren = true
            clipToPadding = true
            alpha = initial
        }

        /**
         * While settling, progress is the animator's linear progress, and correction is a height
         * offset that fades from correctionProgress to the end.
         */
        private var settling = false
        private var progress = 0f
        private var correction = 0f
        private var correctionProgress = 0f

        /**
         * Fades the offset linearly over the rest of the settle: correction 40, correctionProgress
         * 0.2, progress 0.6 gives 40 × 0.4 / 0.8 = 20.
         */
        private fun remainingCorrection(): Float {
            val remaining = 1f - correctionProgress
            if (remaining <= 0f) return 0f
            return correction * ((1f - progress) / remaining).coerceIn(0f, 1f)
        }

        /**
         * The drag height, or fraction of the natural height plus any remaining offset, never
         * negative.
         */
        fun visibleHeight(): Float = (
            dragHeight ?: (fraction * naturalHeight + remainingCorrection())
            ).coerceAtLeast(0f)

        /**
         * Before any measure, with no natural height, falls back to the stored fraction.
         */
        fun visibleFraction(): Float = if (naturalHeight > 0) {
            (visibleHeight() / naturalHeight).coerceIn(0f, 1f)
        } else fraction

        /**
         * Share of the natural height still to travel: natural 400, visible 100, target 1 gives
         * 300 / 400 = 0.75.
         */
        fun distanceTo(target: Float): Float = if (naturalHeight > 0) {
            (kotlin.math.abs(target * naturalHeight - visibleHeight()) / naturalHeight)
                .coerceIn(0f, 1f)
        } else kotlin.math.abs(target - fraction)

        /**
         * Turns the current on-screen height into a fraction plus an offset, so the next settle
         * starts exactly where the view is.
         */
        fun normalize() {
            val current = visibleHeight()
            fraction = visibleFraction()
            dragHeight = null
            // Keep the current height as an offset from the new fraction.
            correction = current - fraction * naturalHeight
            correctionProgress = 0f
            progress = 0f
            settling = false
            requestLayout()
        }

        /**
         * Latches the current height before layout may change the controls, so
         * a later change in content height becomes an offset that fades out
         * over the animation instead of moving its endpoint.
         */
        fun startSettle(resizeOnly: Boolean) {
            normalize()
            settling = true
            // A resize-only settle keeps the reveal at full opacity instead of fading.
            keepOpaque = resizeOnly
        }

        /**
         * The drag height is clamped between zero and the natural height.
         */
        fun dragTo(height: Float) {
            keepOpaque = false
            dragHeight = height.coerceIn(0f, naturalHeight.toFloat())
            requestLayout()
            invalidate()
        }

        /**
         * value is the eased fraction; position is the linear progress used to fade the offset.
         */
        fun animateTo(value: Float, position: Float) {
            fraction = value.coerceIn(0f, 1f)
            progress = position.coerceIn(0f, 1f)
            requestLayout()
            invalidate()
        }

        /**
         * Drops any offset or drag height and sets opacity to fully shown or fully hidden.
         */
        fun finishAt(value: Float) {
            fraction = value
            dragHeight = null
            settling = false
            keepOpaque = false
            correction = 0f
            correctionProgress = 0f
            progress = 1f
            alpha = if (value > 0f) 1f else 0f
            requestLayout()
            invalidate()
        }

        /**
         * Measures the child at full natural height, then reports only the visible height so the
         * rest is clipped.
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val child = getChildAt(0) ?: run {
                setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), 0)
                return
            }
            // Taken before the natural height updates, so a correction can hold the height that is
            // on screen now.
            val visible = visibleHeight()
            child.measure(
                getChildMeasureSpec(
                    widthMeasureSpec,
                    paddingLeft + paddingRight,
                    child.layoutParams.width,
                ),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
            )
            val measured = child.measuredHeight + paddingTop + paddingBottom
            if (measured != naturalHeight) {
                val grew = naturalHeight > 0
                naturalHeight = measured
                // Mid-settle growth keeps the on-screen height: fraction 0.5 and visible 200 with
                // a new height of 500 give correction 200 - 250 = -50.
                if (settling && grew && progress < 1f && dragHeight == null) {
                    correction = visible - fraction * measured
                    correctionProgress = progress
                } else if (grew && !settling && dragHeight == null &&
                    fraction == 1f && canResize()
                ) {
                    // The content changed size while fully open. Settle from
                    // the current height to the new one and stay opaque.
                    correction = visible - naturalHeight
                    // Restarts a settle from the old height to the new one, asks the drawer to
                    // animate it, and stays opaque.
                    progress = 0f
                    correctionProgress = 0f
                    settling = true
                    keepOpaque = true
                    requestResize()
                }
            }
            val height = visibleHeight()
            // Fade in with the reveal, unless only resizing.
            alpha = if (height <= 0f) 0f else if (keepOpaque) 1f else .45f + visibleFraction() * .55f
            // Width follows the child and the parent's spec; height is the rounded visible height.
            setMeasuredDimension(
                resolveSize(
                    child.measuredWidth + paddingLeft + paddingRight,
                    widthMeasureSpec,
                ),
                resolveSize(height.roundToInt(), heightMeasureSpec),
            )
        }
    }
}

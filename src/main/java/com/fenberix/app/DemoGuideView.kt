/*
 * Draws a coaching overlay for one demo guide step: a dark card with a label, title, description
 * and action and skip buttons, plus a red rounded outline around the view that the target callback
 * returns. A pre-draw listener, registered only while the view is attached, updates positions
 * before every frame. It sizes the card, lifts it above the navigation view or the system bar
 * inset, moves the outline to the target's visible bounds and enables the action button as
 * actionEnabled reports. Highlight bounds live in reused Rect objects, and the view redraws only
 * when they change.
 */
package com.fenberix.app

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.util.Locale

/**
 * target and actionEnabled are called on every pre-draw pass, not once; onAction and onSkip run
 * only on button clicks.
 */
class DemoGuideView(
    context: Context,
    private val step: DemoGuideStep,
    private val navigation: android.view.View,
    private val target: () -> android.view.View?,
    private val actionEnabled: () -> Boolean,
    onAction: () -> Unit,
    onSkip: () -> Unit,
) : FrameLayout(context) {
    private val red = 0xFFE8002B.toInt()
    private val pink = 0xFFFFC2CC.toInt()
    /**
     * Kept as a field so updatePosition can enable, disable and dim it later.
     */
    private val action = button(step.action, true, onAction).apply { tag = "demo-guide-action" }
    private val panel = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(14.dp, 12.dp, 14.dp, 12.dp); background = rounded(0xFF202024.toInt(), 16); elevation = 8.dp.toFloat(); isClickable = true
        // Label line: numbered steps show the step string with their number, Complete shows the
        // done label, and Welcome shows the mode label.
        addView(text(if (step.number > 0) context.getString(R.string.demo_guide_step, step.number) else if (step == DemoGuideStep.Complete) context.getString(R.string.demo_guide_done) else context.getString(R.string.demo_guide_mode), 12, pink, true))
        addView(text(context.getString(step.title), 19, Color.WHITE, true).apply { ViewCompat.setAccessibilityHeading(this, true) }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = 4.dp })
        addView(text(context.getString(step.description), 13, 0xFFDEDEE3.toInt()), LinearLayout.LayoutParams(-1, -2).apply { topMargin = 4.dp })
        // The buttons stack when the font scale is 1.25 or more or the screen is under 350dp wide,
        // giving long labels full width.
        val vertical = resources.configuration.fontScale >= 1.25f || resources.configuration.screenWidthDp < 350
        val actions = LinearLayout(context).apply {
            orientation = if (vertical) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            // In a row the action button takes the spare width (weight 1) beside a wrap-content
            // skip button; when stacked, or on Complete, which has no skip button, it spans the
            // full width.
            addView(action, if (vertical || step == DemoGuideStep.Complete) LinearLayout.LayoutParams(-1, -2) else LinearLayout.LayoutParams(0, -2, 1f))
            if (step != DemoGuideStep.Complete) addView(button(R.string.demo_guide_skip, false, onSkip).apply { tag = "demo-guide-skip" }, LinearLayout.LayoutParams(if (vertical) -1 else -2, -2).apply { if (!vertical) marginStart = 6.dp })
        }
        addView(actions, LinearLayout.LayoutParams(-1, -2).apply { topMargin = 6.dp })
    }
    private val outline = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = red; style = Paint.Style.STROKE; strokeWidth = 2.dp.toFloat() }
    private val highlight = Rect()
    private val nextHighlight = Rect()
    /**
     * Float copy of highlight for drawRoundRect, reused so onDraw allocates nothing.
     */
    private val drawnHighlight = RectF()
    private val locations = IntArray(2)
    private val anchorLocations = IntArray(2)
    /**
     * Returning true lets the frame proceed once positions are updated.
     */
    private val positionGuide = ViewTreeObserver.OnPreDrawListener { updatePosition(); true }

    init {
        tag = "demo-guide-${step.name.lowercase(Locale.ROOT)}"
        // FrameLayout skips onDraw by default, which would hide the dim background and the
        // outline.
        setWillNotDraw(false)
        // The welcome card sits in the middle of the screen, the others above the navigation bar.
        addView(panel, LayoutParams(-1, -2, (if (step != DemoGuideStep.Welcome) Gravity.BOTTOM else Gravity.CENTER_VERTICAL) or Gravity.CENTER_HORIZONTAL))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        viewTreeObserver.addOnPreDrawListener(positionGuide)
    }

    override fun onDetachedFromWindow() {
        viewTreeObserver.removeOnPreDrawListener(positionGuide)
        super.onDetachedFromWindow()
    }

    private fun updatePosition() {
        // Before the first layout pass there is no size to position against.
        if (width == 0 || height == 0) return
        getLocationOnScreen(locations)
        navigation.getLocationOnScreen(anchorLocations)
        // Top edge of the navigation view in this view's coordinates.
        val navigationTop = anchorLocations[1] - locations[1]
        val insets = androidx.core.view.ViewCompat.getRootWindowInsets(this)
            ?.getInsets(androidx.core.view.WindowInsetsCompat.Type.systemBars())?.bottom ?: 0
        // The navigation view counts as a bar only if it is 1 to 96dp tall and starts below this
        // view's top; then the card clears everything from its top down, e.g. height 2000px and
        // top 1800px give 200px. Otherwise the system bar bottom inset is used.
        val navigationBottom = if (navigation.height in 1..96.dp && navigationTop > 0) height - navigationTop else insets
        // View width minus 24dp, capped at 380dp and at least 1px; e.g. a 360dp-wide view gives a
        // 336dp card.
        val panelWidth = minOf(width - 24.dp, 380.dp).coerceAtLeast(1)
        val layout = panel.layoutParams as LayoutParams
        val panelBottom = if (step == DemoGuideStep.Welcome) 0 else navigationBottom + 5.dp
        // Params are reassigned only when they change, because assigning them requests another
        // layout pass.
        if (layout.width != panelWidth || layout.bottomMargin != panelBottom) {
            layout.width = panelWidth
            layout.bottomMargin = panelBottom
            panel.layoutParams = layout
        }
        if (target()?.getGlobalVisibleRect(nextHighlight) == true) {
            // Converted from window coordinates into this view's coordinates, then shrunk by 2dp
            // on each side.
            nextHighlight.offset(-locations[0], -locations[1])
            nextHighlight.inset(2.dp, 2.dp)
        } else {
            nextHighlight.setEmpty()
        }
        // Rect equality compares all four edges, so the view redraws only when the target moved,
        // appeared or vanished.
        if (highlight != nextHighlight) {
            highlight.set(nextHighlight)
            invalidate()
        }
        val enabled = actionEnabled()
        if (action.isEnabled != enabled) {
            action.isEnabled = enabled
            // A disabled action button is dimmed to 52% opacity.
            action.alpha = if (enabled) 1f else 0.52f
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Only the Welcome step dims the whole screen behind its card.
        if (step == DemoGuideStep.Welcome) canvas.drawColor(0x9909090B.toInt())
        if (!highlight.isEmpty) {
            drawnHighlight.set(highlight)
            // The Reader target gets a rounder 24dp corner radius; other targets get 10dp.
            val radius = (if (step == DemoGuideStep.Reader) 24.dp else 10.dp).toFloat()
            canvas.drawRoundRect(drawnHighlight, radius, radius, outline)
        }
    }

    private fun rounded(color: Int, radiusDp: Int) = GradientDrawable().apply { setColor(color); cornerRadius = radiusDp.dp.toFloat() }
    private fun text(value: String, sp: Int, color: Int, bold: Boolean = false) = TextView(context).apply { text = value; textSize = sp.toFloat(); setTextColor(color); if (bold) setTypeface(typeface, Typeface.BOLD) }
    private fun button(title: Int, primary: Boolean, click: () -> Unit) = AppCompatButton(context).apply {
        setText(title); isAllCaps = false; textSize = 13f; minHeight = 44.dp; minimumHeight = 44.dp; minWidth = 0; minimumWidth = 0
        // The white rounded shape is only the ripple mask; the skip button's fill color is 0,
        // fully transparent, so only its ripple shows.
        setPadding(9.dp, 4.dp, 9.dp, 4.dp); setTextColor(Color.WHITE); background = RippleDrawable(android.content.res.ColorStateList.valueOf(0x35FFFFFF), rounded(if (primary) red else 0, 9), rounded(Color.WHITE, 9))
        setOnClickListener { click() }
    }
    /**
     * Rounds to the nearest pixel: 12dp at density 2.75 gives 33 + 0.5 = 33.5, which truncates to
     * 33.
     */
    private val Int.dp get() = (this * resources.displayMetrics.density + 0.5f).toInt()
}

/*
 * Builds the first TV setup screen as a black, full-screen, scrollable column: wordmark, heading,
 * subtitle and a stack of remote-focusable buttons. Pairing and manual buttons are always added. A
 * demo button is added only when PremiumRuntime.demoTitle returns a title. Explicit next-focus ids
 * make D-pad up and down cycle through the buttons in a loop. The pairing button is focused once
 * the view is attached. Each button's label, icon tint and background change with its focused
 * state.
 */
package com.fenberix.app

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** First TV setup screen: the wordmark, a heading and subtitle, and remote-focusable
 * buttons for phone pairing, manual entry and, when available, Demo Mode. */
internal class TvWelcomeView(
    context: Context,
    message: String?,
    onPhone: () -> Unit,
    onManual: () -> Unit,
) : FrameLayout(context) {

    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    init {
        tag = "tv-welcome"
        setBackgroundColor(Color.BLACK)
        // Buttons are 380dp wide but keep 32dp free on each side of narrow screens: at 720px and
        // density 2, min(760, 592) = 592px.
        val buttonWidth = minOf(dp(380), resources.displayMetrics.widthPixels - dp(64))
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(24), dp(24), dp(24), dp(24))
            addView(
                BrandWordmarkView(context, 240, true),
                LinearLayout.LayoutParams(dp(240), -2).apply { bottomMargin = dp(24) },
            )
            addView(TextView(context).apply {
                text = context.getString(R.string.tv_setup_heading)
                textSize = 28f
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
                setTypeface(typeface, Typeface.BOLD)
            }, LinearLayout.LayoutParams(-1, -2))
            addView(TextView(context).apply {
                // A null message falls back to the default setup subtitle.
                text = message ?: context.getString(R.string.tv_setup_subtitle)
                textSize = 16f
                setTextColor(0xFFA8A8B0.toInt())
                gravity = Gravity.CENTER
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10); bottomMargin = dp(28) })

            val primary = button(context.getString(R.string.tv_setup_phone), R.drawable.ic_phone, onPhone).apply { tag = "tv-pair" }
            val fallback = button(context.getString(R.string.tv_setup_manual), R.drawable.ic_settings_link, onManual).apply { tag = "tv-manual" }
            // With two buttons, both up and down from either button lead to the other one, so
            // focus wraps.
            primary.nextFocusDownId = fallback.id
            primary.nextFocusUpId = fallback.id
            fallback.nextFocusUpId = primary.id
            fallback.nextFocusDownId = primary.id
            addView(primary, LinearLayout.LayoutParams(buttonWidth, dp(54)))
            addView(fallback, LinearLayout.LayoutParams(buttonWidth, dp(50)).apply { topMargin = dp(12) })
            // When a demo button is added, the loop becomes pairing, manual, demo and back to
            // pairing. The manual button's up link and the pairing button's down link stay as set
            // above.
            PremiumRuntime.demoTitle(context)?.let { demoTitle ->
                val demo = button(demoTitle, R.drawable.ic_play_outline) { PremiumRuntime.showDemo(context) }.apply { tag = "tv-demo" }
                fallback.nextFocusDownId = demo.id
                demo.nextFocusUpId = fallback.id
                demo.nextFocusDownId = primary.id
                primary.nextFocusUpId = demo.id
                addView(demo, LinearLayout.LayoutParams(buttonWidth, dp(50)).apply { topMargin = dp(12) })
            }
        }
        addView(ScrollView(context).apply {
            // Fill-viewport stretches the column to the screen height, so its centre gravity
            // centres short content. Taller content scrolls instead.
            isFillViewport = true
            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            addView(column, FrameLayout.LayoutParams(-1, -2))
        }, LayoutParams(-1, -1))
        // Focus the pairing button once the view is attached, after the first layout pass.
        if (isAttachedToWindow) {
            post { column.findViewWithTag<Button>("tv-pair")?.requestFocus() }
        } else {
            addOnAttachStateChangeListener(object : OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(view: View) {
                    removeOnAttachStateChangeListener(this)
                    post { column.findViewWithTag<Button>("tv-pair")?.requestFocus() }
                }

                override fun onViewDetachedFromWindow(view: View) = Unit
            })
        }
    }

    /**
     * Each button gets a generated id because the next-focus links refer to ids.
     */
    private fun button(label: String, iconRes: Int, action: () -> Unit) = Button(context).apply {
        id = generateViewId()
        text = label
        textSize = 17f
        isAllCaps = false
        isFocusable = true
        isFocusableInTouchMode = true
        // Removes the platform's default press and elevation animation, leaving the focus look to
        // the drawables below.
        stateListAnimator = null
        setPadding(dp(20), 0, dp(20), 0)
        val labelColors = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_focused), intArrayOf()),
            intArrayOf(Color.WHITE, 0xFFBDBDC5.toInt()),
        )
        setTextColor(labelColors)
        // The drawable is mutated before tinting so the tint stays on this button's copy. Bounds
        // are set here because the relative compound-drawable setter uses the drawable's existing
        // bounds.
        val icon = context.getDrawable(iconRes)?.mutate()?.apply {
            setTintList(labelColors)
            setBounds(0, 0, dp(22), dp(22))
        }
        setCompoundDrawablesRelative(icon, null, null, null)
        compoundDrawablePadding = dp(12)
        background = StateListDrawable().apply {
            // The focused state is added first because a StateListDrawable uses the first match;
            // the empty state set matches everything and must come last.
            addState(intArrayOf(android.R.attr.state_focused), border(true))
            addState(intArrayOf(), border(false))
        }
        setOnClickListener { action() }
    }

    /**
     * Returns a rounded fill, lighter when focused and near-black otherwise.
     */
    private fun border(focused: Boolean) = GradientDrawable().apply {
        setColor(if (focused) 0xFF29292F.toInt() else 0xFF101014.toInt())
        cornerRadius = dp(6).toFloat()
    }
}

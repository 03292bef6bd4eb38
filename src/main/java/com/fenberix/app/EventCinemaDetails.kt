/*
 * Builds a vertical header with a bold title, a muted subtitle, an optional video action bar, a
 * review toggle button and a one-dp divider underneath. The review state is never stored here: the
 * reviewed callback is read each time refreshReview runs or accessibility info is built. Callers
 * must therefore call refreshReview after the toggle changes the state, or the button's colors,
 * icon and label go stale. The title row re-chooses on every measure pass between a side-by-side
 * and a stacked layout.
 */
package com.fenberix.app

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.LinearLayout

import androidx.core.view.ViewCompat

internal class EventCinemaDetails(
    context: Context,
    title: String,
    subtitle: String,
    private val reviewed: () -> Boolean,
    toggle: () -> Unit,
    actions: EventVideoActionBar? = null,
    reviewTag: String = "event-cinema-review"
) : LinearLayout(context) {
    private val ui = ConnectionFormUi(context)
    val reviewButton = ui.action(context.getString(R.string.review_title), false, toggle).apply {
        tag = reviewTag
        minimumHeight = ui.dp(48)
        setPaddingRelative(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8))
        // The text size multiplies 12 by the scale Appearance.textScale returns for the saved
        // textSize setting, which is passed as null when nothing has been saved.
        textSize = 12f * Appearance.textScale(
            context.getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE).getString("textSize", null)
        )
        compoundDrawablePadding = ui.dp(5)
        // Reports the button as a checkable control whose checked state is read from reviewed()
        // whenever node info is built, so it can be current even before refreshReview runs.
        accessibilityDelegate = object : View.AccessibilityDelegate() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.isCheckable = true
                info.isChecked = reviewed()
            }
        }
    }

    init {
        tag = "event-cinema-details"
        orientation = VERTICAL
        setPadding(0, ui.dp(8), 0, ui.dp(12))
        val copy = LinearLayout(context).apply {
            orientation = VERTICAL
            addView(
                ui.text(title, 22, Palette.text).apply {
                    tag = "event-detail-title"
                    setTypeface(typeface, Typeface.BOLD)
                    ViewCompat.setAccessibilityHeading(this, true)
                }
            )
            addView(
                ui.text(subtitle, 12, Palette.muted).apply {
                    setPadding(0, ui.dp(3), 0, 0)
                }
            )
        }
        val buttons = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            // When present, the action bar is restyled for this header and given a fixed 48 dp
            // height.
            actions?.let {
                it.useCinemaStyle()
                addView(it, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ui.dp(48)))
            }
            addView(reviewButton, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                marginStart = ui.dp(4)
            })
        }
        // Stacks the title above the buttons when both don't fit on one line.
        addView(object : LinearLayout(context) {
            init {
                tag = "event-title-row"
                gravity = Gravity.CENTER_VERTICAL
            }

            // Measures both children with no width limit to learn their natural widths, then sets
            // orientation and params before LinearLayout does the real measure.
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                val availableWidth = MeasureSpec.getSize(widthMeasureSpec)
                val unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                copy.measure(unspecified, unspecified)
                buttons.measure(unspecified, unspecified)
                // Example: if dp(8) is 16 px, a 200 px title block and 150 px buttons need 366 px,
                // so a 360 px row stacks, while a 400 px row stays horizontal.
                val stack = copy.measuredWidth + buttons.measuredWidth + ui.dp(8) > availableWidth
                orientation = if (stack) VERTICAL else HORIZONTAL
                // Side by side, the title block gets width 0 with weight 1 so it takes whatever
                // the buttons leave; stacked, it fills the row.
                val copyWidth = if (stack) ViewGroup.LayoutParams.MATCH_PARENT else 0
                val copyWeight = if (stack) 0f else 1f
                val copyParams = copy.layoutParams as LayoutParams
                // Params are replaced only when they differ, because assigning layoutParams
                // requests another layout, and doing it on every pass would keep re-triggering
                // layout.
                if (copyParams.width != copyWidth || copyParams.weight != copyWeight) {
                    copy.layoutParams = LayoutParams(copyWidth, ViewGroup.LayoutParams.WRAP_CONTENT, copyWeight)
                }
                // The buttons get a 6 dp gap above them only when they sit under the title.
                val actionsMargin = if (stack) ui.dp(6) else 0
                val actionParams = buttons.layoutParams as LayoutParams
                if (actionParams.topMargin != actionsMargin) {
                    buttons.layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        topMargin = actionsMargin
                    }
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            }
        }.apply {
            addView(copy)
            addView(buttons)
        }, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(View(context).apply { setBackgroundColor(Palette.border) }, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(1)).apply {
            topMargin = ui.dp(10)
        })
        // Applies the starting look from reviewed() once the button exists.
        refreshReview()
    }

    /**
     * Selected uses the accent color for text, border and icon and the remove label; unselected
     * uses the text and border colors and the mark label.
     */
    fun refreshReview() {
        val selected = reviewed()
        reviewButton.isSelected = selected
        reviewButton.contentDescription = reviewButton.context.getString(
            if (selected) R.string.review_remove else R.string.review_mark
        )
        reviewButton.setTextColor(if (selected) Palette.accent else Palette.text)
        reviewButton.background = GradientDrawable().apply {
            setColor(Color.TRANSPARENT)
            cornerRadius = ui.dp(8).toFloat()
            setStroke(ui.dp(1), if (selected) Palette.accent else Palette.border)
        }
        // The drawable is mutated before tinting so the tint doesn't affect other users of the
        // same resource, and bounds are set because setCompoundDrawablesRelative keeps the
        // drawable's own bounds.
        val icon = reviewButton.context.getDrawable(R.drawable.ic_review_bookmark)?.mutate()
        icon?.setTint(if (selected) Palette.accent else Palette.text)
        icon?.setBounds(0, 0, ui.dp(18), ui.dp(18))
        reviewButton.setCompoundDrawablesRelative(icon, null, null, null)
    }
}

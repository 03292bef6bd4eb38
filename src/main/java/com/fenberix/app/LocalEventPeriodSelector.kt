/*
 * Shows the chosen summary period as a tappable row that expands a list of radio buttons, one per
 * period. Picking a button collapses the list, rebuilds the row with the new label, and then
 * reports the period through the changed callback. render() rebuilds the whole view tree from the
 * selected and expanded fields, while the options container lives for the view's whole life and is
 * only refilled. When compact is set, a custom row is built (dense makes it taller with a
 * bordered, rounded background); otherwise the shared navigation row is used.
 */
package com.fenberix.app

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.core.view.ViewCompat

class LocalEventPeriodSelector(
    context: Context,
    initial: LocalEventPeriod,
    private val compact: Boolean = false,
    private val dense: Boolean = false,
    private val changed: (LocalEventPeriod) -> Unit
) : LinearLayout(context) {
    private val ui = ConnectionFormUi(context)
    private var selected = initial
    /**
     * Whether the options list is visible; the row's click flips it, and picking a period resets
     * it.
     */
    private var expanded = false
    /**
     * Created once, then removed and re-added by every render call.
     */
    private val options = LinearLayout(context).apply {
        orientation = VERTICAL
        visibility = View.GONE
        tag = "activity-period-options"
    }

    init {
        orientation = VERTICAL
        render()
    }

    private fun render() {
        // This also detaches options from this layout, which is needed before re-adding it below,
        // because a view that already has a parent cannot be added again.
        removeAllViews()
        // Assigned inside the compact row's ImageView block so the toggle can rotate it; it stays
        // null for the navigation row, where the toggle only shows or hides the options.
        var arrow: ImageView? = null
        val toggle = {
            expanded = !expanded
            options.visibility = if (expanded) View.VISIBLE else View.GONE
            arrow?.rotation = if (expanded) 180f else 0f
        }
        val row = if (compact) {
            LinearLayout(context).apply {
                orientation = HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = ui.dp(if (dense) 44 else 40)
                if (dense) {
                    setPadding(ui.dp(10), 0, ui.dp(8), 0)
                    background = GradientDrawable().apply {
                        setColor(Palette.card)
                        cornerRadius = ui.dp(18).toFloat()
                        setStroke(ui.dp(1), Palette.muted)
                    }
                }
                isFocusable = true
                isClickable = true
                // Screen readers hear the field name followed by the selected period.
                contentDescription = "${context.getString(R.string.local_summary_period_label)}: ${context.getString(selected.labelRes)}"
                foreground = ui.pressFeedback(radiusDp = 10)
                addView(ui.text(context.getString(selected.labelRes), if (dense) 13 else 17, Palette.text).apply {
                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                    maxLines = 2
                    ellipsize = TextUtils.TruncateAt.END
                    ViewCompat.setAccessibilityHeading(this, true)
                }, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(ImageView(context).apply {
                    arrow = this
                    setImageResource(R.drawable.ic_connection_expand)
                    setColorFilter(Palette.muted)
                    // Keeps the arrow pointing the same way as the current expanded state after a
                    // rebuild.
                    rotation = if (expanded) 180f else 0f
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }, LayoutParams(ui.dp(18), ui.dp(18)).apply { marginStart = ui.dp(8) })
                setOnClickListener { toggle() }
            }
        } else {
            ui.navigation(
                context.getString(R.string.local_summary_period_label),
                R.drawable.ic_calendar,
                context.getString(selected.labelRes)
            ) { toggle() }
        }
        // The tags give stable lookup keys for the picker row and each option, for example
        // "activity-period-option:24h".
        row.tag = "activity-period-picker"
        addView(row)
        // Cleared before refilling, so repeated renders do not pile up duplicate buttons.
        options.removeAllViews()
        LocalEventPeriod.entries.forEach { period ->
            options.addView(RadioButton(context).apply {
                text = context.getString(period.labelRes)
                textSize = 14f * ui.textScale
                setTextColor(Palette.text)
                // The buttons are not in a RadioGroup, so this render-time check is the only thing
                // that keeps exactly one button checked.
                isChecked = period == selected
                buttonTintList = ColorStateList(
                    arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                    intArrayOf(Palette.accent, Palette.muted)
                )
                minHeight = ui.dp(52)
                setPadding(ui.dp(4), ui.dp(10), ui.dp(8), ui.dp(10))
                tag = "activity-period-option:${period.preference}"
                // State is updated and the view rebuilt before changed runs, so the callback sees
                // the selector already showing the new period.
                setOnClickListener {
                    selected = period
                    expanded = false
                    options.visibility = View.GONE
                    render()
                    changed(period)
                }
            }, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        addView(options, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
}

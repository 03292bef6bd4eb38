/*
 * Builds the content of a bottom sheet for picking one appearance value. Each option gets one
 * tappable row, with thin inset dividers between rows. A row shows an optional colour swatch, the
 * title, and a check mark when its value equals selected. Tapping a row closes the sheet and
 * passes that option's value to onSelected. Nothing is stored here; persisting the choice is up to
 * the caller.
 */
package com.fenberix.app

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class AppearanceChoiceSheet(
    context: Context,
    heading: String,
    private val key: String,
    private val selected: String,
    private val options: List<AppearanceSheetOption>,
    private val onSelected: (String) -> Unit,
) : SelectionBottomSheet(context, heading) {
    override fun createSheetContent(): View {
        val content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        // Dividers go only between rows, so n options give n-1 dividers, and an empty list gives
        // an empty column.
        options.forEachIndexed { index, option ->
            if (index > 0) content.addView(
                View(context).apply { setBackgroundColor(Palette.divider) },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)).apply {
                    marginStart = dp(20)
                    marginEnd = dp(20)
                },
            )
            content.addView(
                LinearLayout(context).apply {
                    // The tag lets a row be found by key and value. For example, key theme and
                    // value dark give appearance-option-theme-dark.
                    tag = "appearance-option-$key-${option.value}"
                    gravity = Gravity.CENTER_VERTICAL
                    minimumHeight = dp(56)
                    setPadding(dp(20), dp(12), dp(20), dp(12))
                    isFocusable = true
                    // Selection uses string equality with selected. If no option matches, no row
                    // is marked and every check mark stays hidden.
                    isSelected = option.value == selected
                    contentDescription = option.title
                    // dismiss runs before onSelected, and both run even when the tapped value is
                    // already the selected one.
                    setOnClickListener { dismiss(); onSelected(option.value) }
                    option.color?.let { color ->
                        addView(
                            View(context).apply {
                                background = GradientDrawable().apply {
                                    setColor(color)
                                    cornerRadius = dp(10).toFloat()
                                    setStroke(dp(1), Palette.border)
                                }
                            },
                            LinearLayout.LayoutParams(dp(20), dp(20)).apply { marginEnd = dp(14) },
                        )
                    }
                    // Zero width with weight 1 lets the title fill the space left by the swatch
                    // and the check mark.
                    addView(
                        TextView(context).apply {
                            text = option.title
                            // The size multiplies the sheet's textScale, a 15 sp base and the
                            // option's own scale. For example, 1.1 × 15 × 1 gives 16.5.
                            textSize = textScale * 15f * option.textScale
                            setTextColor(Palette.text)
                        },
                        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
                    )
                    addView(
                        ImageView(context).apply {
                            setImageResource(R.drawable.ic_selection_check)
                            setColorFilter(Palette.accent)
                            // INVISIBLE rather than GONE keeps the 22 dp slot on every row so the
                            // titles stay aligned. The icon is hidden from accessibility because
                            // isSelected already carries the state.
                            visibility = if (option.value == selected) View.VISIBLE else View.INVISIBLE
                            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                        },
                        LinearLayout.LayoutParams(dp(22), dp(22)).apply { marginStart = dp(12) },
                    )
                },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT),
            )
        }
        return content
    }
}

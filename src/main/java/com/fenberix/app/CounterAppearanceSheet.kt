/*
 * Wraps a HaCounterAppearance form in a SelectionBottomSheet, sets maxHeightFraction to 0.92 and
 * builds a padded footer that holds the form's own save button.
 */
package com.fenberix.app

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

internal class CounterAppearanceSheet(
    private val form: HaCounterAppearance,
    context: Context,
    title: String,
) : SelectionBottomSheet(context, title, form) {
    override val maxHeightFraction = 0.92f

    override fun createSheetFooter(): View =
        LinearLayout(context).apply {
            setPadding(dp(20), dp(8), dp(20), dp(12))
            // The form's button instance is placed at full width, so it must not already have a
            // parent view when the footer is built.
            addView(
                form.saveButton,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ),
            )
        }
}

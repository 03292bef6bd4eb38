/*
 * A frame that shows one command's state: a 3dp progress bar along the bottom and a 48dp info
 * button in the top-end corner. bind sends the label and pending flag through haFeedbackVisual.
 * Only Error shows the button, and it sets title plus the label's string as the button's
 * description and tooltip. Every other state clears them. errorAt lets a parent hit-test the
 * button.
 */
package com.fenberix.app

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.appcompat.widget.TooltipCompat

internal class HaCommandFeedback(
    context: Context,
    id: String,
    private val title: String,
    onError: () -> Unit,
) : FrameLayout(context) {
    val progress = HaCommandProgress(context).apply { tag = "ha-command-progress:$id" }
    private val error = ImageButton(context).apply {
        tag = "ha-command-error:$id"
        setImageResource(R.drawable.ic_info)
        setColorFilter(Palette.accent)
        setBackgroundColor(Color.TRANSPARENT)
        setPadding(dp(14), dp(14), dp(14), dp(14))
        // Hidden until bind reports an error. Clicking it runs onError.
        visibility = View.INVISIBLE
        setOnClickListener { onError() }
    }

    init {
        tag = "ha-command-feedback:$id"
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        addView(
            progress,
            LayoutParams(LayoutParams.MATCH_PARENT, dp(3), Gravity.BOTTOM).apply {
                setMargins(dp(10), 0, dp(10), dp(6))
            },
        )
        addView(
            error,
            LayoutParams(dp(48), dp(48), Gravity.TOP or Gravity.END),
        )
    }

    /**
     * The result is truncated. For example, 3dp at density 2.75 gives 8 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    fun bind(label: Int?, pending: Boolean) {
        val visual = haFeedbackVisual(label, pending)
        progress.setPending(visual == HaFeedbackVisual.Pending)
        error.visibility = if (visual == HaFeedbackVisual.Error) View.VISIBLE else View.INVISIBLE
        if (visual == HaFeedbackVisual.Error && label != null) {
            error.contentDescription = "$title. ${context.getString(label)}"
            TooltipCompat.setTooltipText(error, error.contentDescription)
        } else {
            error.contentDescription = null
            TooltipCompat.setTooltipText(error, null)
        }
    }

    /**
     * The child bounds are relative to this frame, so x and y must be in this frame's coordinates.
     * Right and bottom edges are excluded.
     */
    fun errorAt(x: Float, y: Float) = error.visibility == View.VISIBLE &&
        x >= error.left && x < error.right && y >= error.top && y < error.bottom
}

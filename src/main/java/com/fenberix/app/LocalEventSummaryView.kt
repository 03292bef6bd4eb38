package com.fenberix.app

import android.content.Context
import android.text.method.LinkMovementMethod
import android.widget.LinearLayout
import androidx.core.view.ViewCompat

class LocalEventSummaryView(
    context: Context,
    summary: LocalEventSummary,
    period: LocalEventPeriod = LocalEventPeriod.Last24Hours,
    onOpen: ((LocalEventSummaryTarget) -> Unit)? = null,
    compact: Boolean = false,
    cameraLabel: (String) -> String,
) : LinearLayout(context) {
    init {
        val ui = ConnectionFormUi(context)
        orientation = VERTICAL
        tag = "local-event-summary"
        background = ui.outline()
        val pad = (16 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
        val lines = localEventSummaryLines(context, summary, period, cameraLabel)
        lines.forEachIndexed { index, line ->
            val isTotal = index == 0
            val isLast = index == lines.lastIndex
            // Compact mode drops the last line, which is otherwise shown small and muted.
            if (compact && isLast) return@forEachIndexed
            addView(ui.text(line, if (isTotal) 16 else if (isLast) 12 else 14, if (isTotal) Palette.accent else if (isLast) Palette.muted else Palette.text).also { text ->
                if (isTotal) ViewCompat.setAccessibilityHeading(text, true)
                text.setPadding(0, 0, 0, pad / 2)
                text.tag = "local-event-summary-line:$index"
                if (onOpen != null && summary.total > 0 && index in 2..3) {
                    text.text = localEventSummaryLinks(context, summary, index - 2, line, cameraLabel, onOpen)
                    // Without LinkMovementMethod, taps never reach the ClickableSpan links.
                    text.movementMethod = LinkMovementMethod.getInstance()
                    text.linksClickable = true
                }
            })
        }
        // The hint appears only under the same conditions that produce links.
        if (!compact && onOpen != null && summary.total > 0) addView(ui.text(context.getString(R.string.local_summary_links_hint), 12, Palette.muted))
    }
}

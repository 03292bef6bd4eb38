/*
 * A clickable span, drawn underlined in the accent colour, that hands its stored target to the
 * open callback when tapped.
 */
package com.fenberix.app

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

class LocalEventSummarySpan(val target: LocalEventSummaryTarget, private val open: (LocalEventSummaryTarget) -> Unit) : ClickableSpan() {
    override fun onClick(widget: View) { open(target) }
    override fun updateDrawState(ds: TextPaint) { ds.color = Palette.accent; ds.isUnderlineText = true }
}

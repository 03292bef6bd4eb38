/*
 * Shows a sensor's name and current value, with two range buttons that fetch its history for the
 * last 24 hours or 7 days and draw it as a graph, a time span and the min/max values. Each load
 * closes the previous read scope and bumps a revision counter. The callback draws only if its
 * scope is still active, the validity check passes and its revision is still current, so a late
 * result from an earlier range cannot overwrite a newer one. close(), which also runs on detach,
 * marks the view closed, bumps the revision and closes the pending scope; after that, load does
 * nothing.
 */
package com.fenberix.app

import android.content.Context
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import java.text.DateFormat
import java.util.Date
import java.util.LinkedHashMap

class HaSensorHistoryView(
    context: Context,
    private val entity: HaDashboardEntity,
    private val valid: () -> Boolean,
    private val read: (
        HaDashboardEntity,
        Long,
        Long,
        HaHistoryReadScope,
        (HaAirHistory?) -> Unit
    ) -> Unit
) : LinearLayout(context) {
    private val ui = ConnectionFormUi(context, true)
    private val ranges = LinearLayout(context)
    private val content = LinearLayout(context).apply { orientation = VERTICAL }
    /**
     * Maps each day count to its button so load can highlight the selected range.
     */
    private val choices = LinkedHashMap<Int, Button>()
    private var request: HaHistoryReadScope? = null
    private var closed = false
    /**
     * Incremented by every load and by close; each read callback compares it with the value
     * captured when that read started.
     */
    private var revision = 0

    init {
        orientation = VERTICAL
        setPadding(ui.dp(20), 0, ui.dp(20), ui.dp(20))
        tag = "ha-sensor-history"
        addView(ui.text(entity.name, 17, Palette.text))
        addView(ui.text("${entity.value} ${entity.unit}", 22, Palette.text))
        // Only 1 and 7 are offered, matching the range check in load; zero width with weight 1
        // gives both buttons equal width.
        listOf(1, 7).forEach { days ->
            val label = if (days == 1) R.string.ha_improve_24h else R.string.ha_improve_7d
            val button = ui.action(context.getString(label), false) { load(days) }
            button.tag = "ha-history-range:$days"
            choices[days] = button
            ranges.addView(button, LinearLayout.LayoutParams(0, ui.dp(48), 1f))
        }
        addView(ranges)
        addView(content, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    fun close() {
        closed = true
        revision += 1
        request?.close()
    }

    override fun onDetachedFromWindow() {
        close()
        super.onDetachedFromWindow()
    }

    fun load(days: Int = 1) {
        // A closed view, a failed validity check or any other day count returns without touching
        // the UI or cancelling the pending read.
        if (closed || !valid() || days !in setOf(1, 7)) return
        request?.close()
        val scope = HaHistoryReadScope()
        request = scope
        // Pre-increment, so generation equals the new revision: revision 3 becomes 4, and this
        // callback draws only while revision is still 4.
        val generation = ++revision
        choices.forEach { (range, button) ->
            button.isSelected = range == days
            button.setTextColor(if (range == days) Palette.accent else Palette.text)
        }
        content.removeAllViews()
        content.addView(ui.text(context.getString(R.string.ha_improve_history_reading), 14, Palette.muted))
        val now = System.currentTimeMillis()
        // The window ends now and starts days × 86,400,000 ms earlier, so 7 days gives a span of
        // 604,800,000 ms.
        read(entity, now - days * 86_400_000L, now, scope) { history ->
            // Ignore results from a superseded or cancelled read.
            if (!scope.active || !valid() || revision != generation) return@read
            content.removeAllViews()
            // Points with a null value are dropped; if none remain, or history is null, the
            // unavailable message replaces the loading text.
            val values = history?.points?.mapNotNull(HaAirPoint::value).orEmpty()
            if (history == null || values.isEmpty()) {
                content.addView(ui.text(context.getString(R.string.ha_air_history_unavailable), 14, Palette.muted).apply {
                    tag = "ha-history-unavailable"
                })
                return@read
            }
            content.addView(
                HaSensorGraph(context, history).apply {
                    tag = "ha-history-graph"
                    // The graph's accessibility description repeats the min/max text shown below
                    // it.
                    contentDescription = context.getString(
                        R.string.ha_improve_history_extremes,
                        haAirFormat(values.min()),
                        haAirFormat(values.max()),
                        entity.unit
                    )
                },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(180))
            )
            val format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
            // Uses the start and end timestamps returned with the history, not the requested
            // window.
            content.addView(ui.text("${format.format(Date(history.start))} — ${format.format(Date(history.end))}", 12, Palette.muted))
            content.addView(
                ui.text(
                    context.getString(
                        R.string.ha_improve_history_extremes,
                        haAirFormat(values.min()),
                        haAirFormat(values.max()),
                        entity.unit
                    ),
                    14,
                    Palette.text
                )
            )
        }
    }
}

/*
 * Builds a dashboard tile for one air-quality metric. The constructor derives a reading from the
 * metric, entity and stale flag, then uses it to pick the status text and a level color. It stacks
 * an icon, title, value and unit row, status and gauge, plus a history graph when expanded. Each
 * child gets a tag built from module.id. The value row and its two labels are kept in fields so
 * that onMeasure can switch the unit between sitting beside the value and sitting below it, before
 * the normal measure pass runs.
 */
package com.fenberix.app

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class HaAirTile(
    context: Context,
    module: HaDashboardModule,
    title: String,
    entity: HaDashboardEntity?,
    metric: HaAirMetric,
    stale: Boolean,
    expanded: Boolean,
    initialized: Boolean = true
) : LinearLayout(context) {
    private val ui = ConnectionFormUi(context, true)
    /**
     * Width, passed through ui.dp, that onMeasure subtracts from the tile's measured width. In the
     * compact layout it is 38: the 30-wide icon plus its 8 end margin, which sit beside the value
     * column. When expanded it is 0, because the value row spans the full width.
     */
    private var valueInset = 38
    /**
     * These three stay null until init assigns them. onMeasure skips the reflow while any of them
     * is null, which includes every tile that has no unit label.
     */
    private var responsiveValues: LinearLayout? = null
    private var responsiveValue: TextView? = null
    private var responsiveUnit: TextView? = null

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_VERTICAL
        tag = "ha-air-card:${module.id}"
        val reading = haAirReading(metric, entity, stale)
        // A tile that is not yet initialized shows an empty status. Otherwise the first matching
        // case wins: unavailable, then the level's label, then incompatible, then the plain
        // measured text.
        val statusText = if (!initialized) {
            ""
        } else {
            context.getString(
                when {
                    // A stale tile reads as unavailable even when its reading has a level.
                    stale || entity == null || !entity.available -> R.string.ha_dashboard_unavailable
                    reading.level != null -> metric.labelFor(reading.level)
                    !reading.compatible -> R.string.ha_air_incompatible
                    else -> R.string.ha_air_measured
                }
            )
        }
        val color = haAirColor(reading.level)

        val icon = ImageView(context).apply {
            setImageResource(
                if (module.icon == "auto") metric.icon
                else haDashboardIcon(module.icon, "sensor")
            )
            setColorFilter(color)
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            this.tag = "ha-air-symbol:${module.id}"
        }
        val titleLabel = label(title.ifBlank { context.getString(metric.label) }, if (expanded) 14 else 12).apply {
            maxLines = if (expanded) 2 else 1
            this.tag = "ha-air-title:${module.id}"
        }
        // The value falls back in order: a formatted numeric reading, then the sensor's own value
        // for Other metrics on a live entity, then an em dash.
        val valueText = reading.value?.let(::haAirFormat)
            ?: if (metric == HaAirMetric.Other && !stale && entity?.available == true) haHomeSensorValue(context, entity) else "—"
        val unitText = entity?.unit
        val valueRow = LinearLayout(context).apply {
            this.orientation = HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, ui.dp(if (expanded) 8 else 1), 0, 0)
        }
        // The value is 27 when expanded; compact tiles use 13 for Other metrics and 15 for the
        // rest.
        val valueLabel = label(valueText, if (expanded) 27 else if (metric == HaAirMetric.Other) 13 else 15).apply {
            this.tag = "ha-air-value:${module.id}"
            maxLines = 1
        }
        valueRow.addView(valueLabel, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        // The unit is added only beside a numeric reading with a non-blank unit. An em dash, or an
        // Other value taken from haHomeSensorValue, never gets a unit label.
        val unitLabel = if (reading.value != null && !unitText.isNullOrBlank()) label(unitText, if (expanded) 13 else 11, Palette.muted).apply {
            this.tag = "ha-air-unit:${module.id}"
            maxLines = 1
            valueRow.addView(
                this,
                LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { marginStart = ui.dp(5) }
            )
        } else null
        responsiveValues = valueRow
        responsiveValue = valueLabel
        responsiveUnit = unitLabel
        valueInset = if (expanded) 0 else 38
        val status = label(statusText, if (expanded) 13 else 11, color).apply {
            this.tag = "ha-air-status:${module.id}"
            maxLines = 1
        }
        // Expanded tiles put the icon and title in a header row, with the value and status at full
        // width below. Compact tiles put the icon beside a column holding the title, value and
        // status.
        if (expanded) {
            addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(icon, LayoutParams(ui.dp(30), ui.dp(30)).apply { marginEnd = ui.dp(8) })
                addView(titleLabel, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            addView(valueRow, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            addView(status, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        } else {
            addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(icon, LayoutParams(ui.dp(30), ui.dp(30)).apply { marginEnd = ui.dp(8) })
                addView(LinearLayout(context).apply {
                    orientation = VERTICAL
                    addView(titleLabel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
                    addView(valueRow, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
                    addView(status, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
                }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
        val gauge = HaAirGauge(context, metric, reading).apply {
            this.tag = "ha-air-gauge:${module.id}"
            // For a reading with a level, the description lists metric.cuts joined by " / " and
            // then the unit. For example, two cuts a and b give "a / b" followed by a space and
            // metric.unit.
            contentDescription = if (reading.level == null) context.getString(R.string.ha_air_no_reference)
            else context.getString(R.string.ha_air_reference, metric.cuts.joinToString(" / ") + " ${metric.unit}")
        }
        addView(gauge, LayoutParams(LayoutParams.MATCH_PARENT, ui.dp(if (expanded) 24 else 18)))
        if (expanded) {
            // History is shown only for a fresh, available, compatible numeric reading whose
            // series has at least one non-null point. Otherwise a placeholder takes the leftover
            // height, and its text stays empty before initialization.
            val history = entity?.airHistory?.get(metric.key)
                ?.takeIf { !stale && entity.available && reading.compatible && reading.value != null && it.points.any { point -> point.value != null } }
            addView(label(context.getString(R.string.ha_air_history), 10, Palette.muted))
            if (history == null) {
                val message = if (initialized) context.getString(R.string.ha_air_history_unavailable) else ""
                addView(
                    label(message, 11, Palette.muted).apply { gravity = Gravity.CENTER },
                    LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f)
                )
            } else {
                addView(HaAirGraph(context, history, metric, color).apply { tag = "ha-air-history:${module.id}" },
                    LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
            }
        }
        // Uses the raw title even when it is blank, unlike the visible title label. A missing unit
        // leaves an empty item between two commas.
        contentDescription = listOf(title, valueText, unitText.orEmpty(), statusText).joinToString(", ")
    }

    /**
     * Labels default to two lines with an ellipsis at the end; callers lower maxLines where one
     * line is needed.
     */
    private fun label(value: String, size: Int, color: Int = Palette.text): TextView = ui.text(value, size, color).apply {
        maxLines = 2
        ellipsize = TextUtils.TruncateAt.END
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val row = responsiveValues
        val value = responsiveValue
        val unit = responsiveUnit
        // Stack the unit below the value when both don't fit on one line.
        if (row != null && value != null && unit != null) {
            // For example, a value that measures 120 and a unit that measures 40, plus the 5 gap,
            // need 165. The unit stays beside the value only if the width minus the inset is at
            // least 165, so a spec size of 0 stacks it.
            val available = MeasureSpec.getSize(widthMeasureSpec) - ui.dp(valueInset)
            val required = value.paint.measureText(value.text.toString()) +
                unit.paint.measureText(unit.text.toString()) + ui.dp(5)
            val horizontal = required <= available
            // The layout params are replaced only when the orientation actually flips. This runs
            // before super.onMeasure, so the children are measured with the new arrangement.
            if (row.orientation != if (horizontal) HORIZONTAL else VERTICAL) {
                row.orientation = if (horizontal) HORIZONTAL else VERTICAL
                unit.layoutParams = LayoutParams(
                    if (horizontal) LayoutParams.WRAP_CONTENT else LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT
                ).apply { marginStart = if (horizontal) ui.dp(5) else 0 }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}

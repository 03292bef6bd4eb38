/*
 * Builds a read-only tile for a counter dashboard module. It decodes the module body into a spec,
 * gets counts from haCounterValue, and lays out an icon, title, value summary, state label and
 * unavailable note. The "compact" format puts everything in one horizontal row with the value at
 * the far end. Other formats stack the parts centered, and "detailed" adds a progress bar and up
 * to three matching names. Screen readers hear the tile as a single combined description.
 */
package com.fenberix.app

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.isVisible

@SuppressLint("ViewConstructor")
internal class HaCounterTile(
    context: Context,
    module: HaDashboardModule,
    states: Map<String, HaDashboardEntity>,
    stale: Boolean,
) : LinearLayout(context) {
    private val ui = ConnectionFormUi(context, true)

    init {
        // Throws if the body does not decode, so build tiles only for modules holding a valid
        // counter spec.
        val spec = requireNotNull(HaCounterSpec.decode(module.body))
        val value = haCounterValue(spec, states, stale)
        val compact = spec.format == "compact"
        orientation = if (compact) HORIZONTAL else VERTICAL
        gravity = if (compact) Gravity.CENTER_VERTICAL else Gravity.CENTER
        tag = "ha-counter-tile:${module.id}"
        // Children are hidden from accessibility services; the tile is announced only through the
        // contentDescription built below.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        // A null active count is shown as "—" rather than a number.
        val activeText = value.active?.toString() ?: "—"
        val summary = context.getString(R.string.ha_room_count_value, activeText, value.total)
        val stateLabel = context.getString(haCounterStateLabel(spec.state))
        val unavailable = if (value.unavailable > 0) {
            context.getString(R.string.ha_room_unavailable, value.unavailable)
        } else {
            ""
        }
        // Blank parts are dropped so no empty segment is joined. With no unavailable entities, the
        // description is just title, summary and state label separated by ", ".
        contentDescription = listOf(module.title, summary, stateLabel, unavailable)
            .filter(String::isNotBlank)
            .joinToString(", ")

        val icon = ImageView(context).apply {
            setImageResource(
                haDashboardIcon(
                    module.icon.takeUnless { it == "auto" } ?: haCounterDefaultIcon(spec.type),
                    "",
                ),
            )
            // The icon is accented only when the active count is above zero; a null count counts
            // as 0.
            setColorFilter(if ((value.active ?: 0) > 0) Palette.accent else Palette.muted)
        }
        addView(
            icon,
            LayoutParams(ui.dp(if (compact) 28 else 32), ui.dp(if (compact) 28 else 32)).apply {
                if (compact) {
                    marginEnd = ui.dp(10)
                } else {
                    bottomMargin = ui.dp(5)
                }
            },
        )

        val textColumn = LinearLayout(context).apply {
            orientation = VERTICAL
            gravity = if (compact) Gravity.START else Gravity.CENTER
        }
        // Local helper that gives every text line the same ellipsizing and the alignment for the
        // chosen format.
        fun line(
            text: String,
            size: Int,
            color: Int = Palette.text,
            maxLines: Int = 1,
        ): TextView =
            ui.text(text, size, color).apply {
                this.maxLines = maxLines
                ellipsize = TextUtils.TruncateAt.END
                gravity = if (compact) Gravity.START else Gravity.CENTER
            }
        textColumn.addView(
            line(
                module.title,
                size = 14,
                maxLines = if (compact) 1 else 2,
            ).apply { tag = "ha-counter-title:${module.id}" },
        )
        val activeView = line(summary, size = if (compact) 22 else 28).apply {
            tag = "ha-counter-value:${module.id}"
            setTypeface(typeface, Typeface.BOLD)
        }
        // In compact mode the value sits to the right of the text column instead of inside it.
        if (!compact) textColumn.addView(activeView)
        textColumn.addView(line(stateLabel, size = 13, color = Palette.muted))
        val unavailableView = line(
            unavailable,
            size = 12,
            color = Palette.muted,
        ).apply {
            tag = "ha-counter-unavailable:${module.id}"
            // The view is always added but hidden when there is nothing unavailable, so its tag
            // can still be found.
            isVisible = unavailable.isNotEmpty()
        }
        textColumn.addView(unavailableView)
        addView(
            textColumn,
            if (compact) {
                // Zero width with weight 1 gives the text column the row's leftover space, while
                // the value keeps its wrapped width.
                LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
            } else {
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            },
        )
        if (compact) {
            addView(activeView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                marginStart = ui.dp(10)
            })
        }

        if (spec.format == "detailed") {
            addView(ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
                // The bar runs from 0 to total and fills to the active count (null counts as 0); 3
                // active of 5 total fills 60%.
                max = value.total
                progress = value.active ?: 0
                progressTintList = ColorStateList.valueOf(Palette.accent)
                progressBackgroundTintList = ColorStateList.valueOf(Palette.border)
            }, LayoutParams(LayoutParams.MATCH_PARENT, ui.dp(6)).apply {
                topMargin = ui.dp(6)
                bottomMargin = ui.dp(8)
            })
            val labels = value.matching.take(3)
                .map { states[it]?.name ?: it }
                .joinToString(" · ")
            addView(line(
                labels.ifEmpty { "\u00a0" },
                size = 12,
                color = Palette.muted,
                maxLines = 2,
            ), LayoutParams(
                LayoutParams.MATCH_PARENT,
                ui.dp((36f * ui.textScale * resources.configuration.fontScale).toInt()),
            ))
        }
    }
}

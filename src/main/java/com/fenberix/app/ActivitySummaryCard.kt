/*
 * Builds a rounded card that stacks the supplied selector, a detection summary of at most two
 * lines, up to two tappable preview thumbnails and an empty actions row that callers fill.
 * Category counts from the summary become the visible line, while the accessibility description
 * also adds the total and per-camera counts. Image loading and opening are left to the loadPreview
 * and openPreview callbacks, and camera names are resolved through cameraLabel.
 */
package com.fenberix.app

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.StaticLayout
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import java.text.DateFormat
import java.util.Date

internal class ActivitySummaryCard(
    context: Context,
    summary: LocalEventSummary,
    selector: View,
    previews: List<NativeEvent>,
    cameraLabel: (String) -> String,
    loadPreview: (NativeEvent, ImageView) -> Unit,
    openPreview: (NativeEvent) -> Unit,
) : LinearLayout(context) {
    /**
     * Exposed so callers can add their own controls; it is attached last, below the previews.
     */
    internal val actions = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        tag = "activity-summary-card-actions"
    }

    init {
        val ui = ConnectionFormUi(context)
        orientation = VERTICAL
        tag = "activity-summary-card"
        background = GradientDrawable().apply {
            setColor(Palette.surface)
            cornerRadius = ui.dp(14).toFloat()
            setStroke(ui.dp(1), Palette.border)
        }
        setPadding(ui.dp(14), ui.dp(14), ui.dp(14), ui.dp(14))
        // The selector becomes the first child, so it must not already have a parent or addView
        // throws.
        addView(selector, LayoutParams(-1, -2))

        // The total is passed both as the plural quantity and as the format argument.
        val total = context.resources.getQuantityString(
            R.plurals.activity_detections,
            summary.total,
            summary.total,
        )
        // Keeps only categories with a positive count, in enum order; counts of 3 and 0 yield just
        // the first category's text.
        val compactCategories = LocalEventCategory.values()
            .mapNotNull { category ->
                val count = summary.counts[category] ?: 0
                if (count > 0) localEventCategoryText(context, category, count) else null
            }
            .joinToString(" · ")
        // With no detections the line shows the empty-summary text rather than an empty string.
        val singleLine = if (summary.total == 0) {
            context.getString(R.string.local_summary_empty)
        } else {
            compactCategories
        }
        // The spoken description always starts with the total, whichever text is actually
        // displayed.
        val accessibility = buildList {
            add(total)
            if (compactCategories.isNotEmpty()) add(compactCategories)
            summary.cameras.forEach {
                add(
                    context.resources.getQuantityString(
                        R.plurals.local_summary_camera_item,
                        it.count,
                        cameraLabel(it.camera),
                        it.count,
                    ),
                )
            }
        }
            .joinToString(" · ")

        (object : AppCompatTextView(context) {
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                // Width left for text after compound padding, kept at least 1 so the layout
                // builder gets a positive width.
                val width = (
                    MeasureSpec.getSize(widthMeasureSpec) -
                        compoundPaddingLeft -
                        compoundPaddingRight
                    ).coerceAtLeast(1)
                // With an unspecified width there is no limit to test against, so the full
                // breakdown is kept.
                val display = if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                    // Show only the total when the category breakdown would need more than two lines.
                    val wouldExceedTwoLines = StaticLayout.Builder
                        .obtain(singleLine, 0, singleLine.length, paint, width)
                        .setIncludePad(includeFontPadding)
                        .build()
                        .lineCount > 2
                    if (wouldExceedTwoLines) total else singleLine
                } else {
                    singleLine
                }
                // Assigns only when the text changes, avoiding a redundant text update on every
                // measure pass.
                if (text.toString() != display) text = display
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            }
        }).apply {
            tag = "local-event-summary"
            // Initial text; onMeasure may replace it with the total once the width is known.
            text = singleLine
            textSize = 14f * ui.textScale
            setTextColor(Palette.muted)
            maxLines = 2
            contentDescription = accessibility
            addView(this, LayoutParams(-1, -2).apply { topMargin = ui.dp(2) })
        }
        LinearLayout(context).apply {
            orientation = HORIZONTAL
            tag = "activity-summary-previews"
            // The row is hidden when there are no previews but is still added to the card.
            visibility = if (previews.isEmpty()) GONE else VISIBLE
            val formatter = DateFormat.getDateTimeInstance(
                DateFormat.SHORT,
                DateFormat.MEDIUM,
                context.resources.configuration.locales[0],
            )
            // Only the first two previews are shown; a finite positive start time in seconds, such
            // as 1.5, becomes 1500 ms, otherwise the event's time string is used.
            previews.take(2).forEachIndexed { index, event ->
                val label = event.startTime?.takeIf { it.isFinite() && it > 0 }
                    ?.let { formatter.format(Date((it * 1_000).toLong())) } ?: event.time
                ImageView(context).apply {
                    tag = "activity-summary-preview:${event.id}"
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    background = GradientDrawable().apply {
                        setColor(Palette.card)
                        cornerRadius = ui.dp(10).toFloat()
                    }
                    // Clips the image to the rounded background shape.
                    clipToOutline = true
                    contentDescription = "${cameraLabel(event.camera)} · $label"
                    isFocusable = true
                    foreground = ui.pressFeedback(10)
                    setOnClickListener { openPreview(event) }
                    addView(
                        this,
                        LayoutParams(0, ui.dp(72), 1f).apply {
                            if (index > 0) marginStart = ui.dp(8)
                        },
                    )
                    // Loading starts only after the view is attached to the row.
                    loadPreview(event, this)
                }
            }
            // Qualified so the row is added to the card rather than to itself.
            this@ActivitySummaryCard.addView(this, LayoutParams(-1, -2).apply { topMargin = ui.dp(10) })
        }
        addView(actions, LayoutParams(-1, -2).apply { topMargin = ui.dp(8) })
    }
}

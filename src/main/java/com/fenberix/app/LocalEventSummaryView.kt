/*
 * Builds the text of a local event summary and shows it as a card. localEventSummaryLines
 * assembles a period title, an optional detection total, the narrative sentences and a scope note.
 * localEventSummaryNarrative writes one sentence of non-zero categories and, when cameras exist,
 * one naming the first three entries of summary.cameras. The speech variant returns only the
 * narrative. LocalEventSummaryView gives each line its own size and colour. When given an open
 * callback, it relinks the narrative lines through localEventSummaryLinks.
 */
package com.fenberix.app

import android.content.Context
import android.text.method.LinkMovementMethod
import android.widget.LinearLayout
import androidx.core.view.ViewCompat

fun localEventCategoryText(
    context: Context,
    category: LocalEventCategory,
    count: Int,
): String {
    // The when covers every LocalEventCategory, so a new category won't compile until it gets a
    // plural resource.
    val resource = when (category) {
        LocalEventCategory.Person -> R.plurals.local_summary_person
        LocalEventCategory.Vehicle -> R.plurals.local_summary_vehicle
        LocalEventCategory.Animal -> R.plurals.local_summary_animal
        LocalEventCategory.Motion -> R.plurals.local_summary_motion
        LocalEventCategory.Other -> R.plurals.local_summary_other_event
    }
    // count both selects the plural form and fills its number argument.
    return context.resources.getQuantityString(resource, count, count)
}

fun localEventSummaryLines(
    context: Context,
    summary: LocalEventSummary,
    period: LocalEventPeriod = LocalEventPeriod.Last24Hours,
    cameraLabel: (String) -> String,
): List<String> = buildList {
    // Line order matters: the view styles index 0 as the heading and the last line as the scope
    // note, and links indices 2 and 3.
    add(context.getString(period.titleRes))
    if (summary.total > 0) {
        add(
            context.resources.getQuantityString(
                R.plurals.activity_detections,
                summary.total,
                summary.total,
            )
        )
    }
    addAll(localEventSummaryNarrative(context, summary, period, cameraLabel))
    add(context.getString(R.string.local_summary_scope))
}

fun localEventSummaryNarrative(
    context: Context,
    summary: LocalEventSummary,
    period: LocalEventPeriod = LocalEventPeriod.Last24Hours,
    cameraLabel: (String) -> String,
): List<String> {
    // With no events, only an empty-state sentence is returned, which is why the view skips
    // linking when total is 0.
    if (summary.total == 0) {
        return listOf(context.getString(R.string.local_summary_empty))
    }
    val sentences = mutableListOf<String>()
    // Categories follow enum order, the same order localEventSummaryLinks uses to find them again.
    val groups = LocalEventCategory.entries.mapNotNull { category ->
        val count = summary.counts[category] ?: 0
        if (count > 0) localEventCategoryText(context, category, count) else null
    }
    sentences += context.getString(period.overviewRes, localEventSummaryNarrativeJoin(context, groups))
    val cameras = summary.cameras.take(3)
    cameras.firstOrNull()?.let { leader ->
        val leaderText = context.resources.getQuantityString(
            R.plurals.local_summary_camera_leader,
            leader.count,
            cameraLabel(leader.camera),
            leader.count,
        )
        val followers = cameras.drop(1).map { camera ->
            context.resources.getQuantityString(
                R.plurals.local_summary_camera_item,
                camera.count,
                cameraLabel(camera.camera),
                camera.count,
            )
        }
        // With cameras A(5), B(3) and C(1), the sentence is A's leader phrase, then the followers
        // plural with quantity 2, wrapping B's and C's phrases joined.
        sentences += if (followers.isEmpty()) {
            leaderText
        } else {
            leaderText + " " + context.resources.getQuantityString(
                R.plurals.local_summary_camera_followers,
                followers.size,
                localEventSummaryNarrativeJoin(context, followers),
            )
        }
    }
    return sentences
}

/**
 * One value is returned unchanged. For a, b and c, the join resource receives "a, b" and "c".
 */
private fun localEventSummaryNarrativeJoin(context: Context, values: List<String>): String =
    when (values.size) {
        0 -> ""
        1 -> values.single()
        else -> context.getString(
            R.string.local_summary_join,
            values.dropLast(1).joinToString(", "),
            values.last(),
        )
    }

/**
 * Speech reads only the narrative, leaving out the title, total and scope lines.
 */
fun localEventSummarySpeech(
    context: Context,
    summary: LocalEventSummary,
    period: LocalEventPeriod = LocalEventPeriod.Last24Hours,
    cameraLabel: (String) -> String,
): List<String> = localEventSummaryNarrative(context, summary, period, cameraLabel)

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
        // 16dp converted to pixels; half of it is used as the gap under each line.
        val pad = (16 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
        val lines = localEventSummaryLines(context, summary, period, cameraLabel)
        lines.forEachIndexed { index, line ->
            val isTotal = index == 0
            val isLast = index == lines.lastIndex
            // Compact mode drops the last line, the scope note.
            if (compact && isLast) return@forEachIndexed
            addView(ui.text(line, if (isTotal) 16 else if (isLast) 12 else 14, if (isTotal) Palette.accent else if (isLast) Palette.muted else Palette.text).also { text ->
                if (isTotal) ViewCompat.setAccessibilityHeading(text, true)
                text.setPadding(0, 0, 0, pad / 2)
                text.tag = "local-event-summary-line:$index"
                // With total > 0, index 1 is the total, so indices 2 and 3 map to paragraphs 0 and
                // 1. Without cameras, index 3 is the scope note, and paragraph 1 returns it
                // unlinked.
                if (onOpen != null && summary.total > 0 && index in 2..3) {
                    text.text = localEventSummaryLinks(context, summary, index - 2, line, cameraLabel, onOpen)
                    text.movementMethod = LinkMovementMethod.getInstance()
                    text.linksClickable = true
                }
            })
        }
        // The hint is added only under the same conditions that allow links.
        if (!compact && onOpen != null && summary.total > 0) addView(ui.text(context.getString(R.string.local_summary_links_hint), 12, Palette.muted))
    }
}

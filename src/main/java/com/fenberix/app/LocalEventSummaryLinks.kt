/*
 * Turns one narrative sentence into a SpannableString where category phrases or camera names
 * become clickable. Each phrase is rebuilt with the same plural calls the narrative uses, then
 * found in the line. Each match gets a LocalEventSummarySpan that hands its target to the open
 * callback. A phrase that can't be found stays plain text.
 */
package com.fenberix.app

import android.content.Context
import android.text.Spannable
import android.text.SpannableString

fun localEventSummaryLinks(context: Context, summary: LocalEventSummary, paragraph: Int, line: String, cameraLabel: (String) -> String, open: (LocalEventSummaryTarget) -> Unit): CharSequence {
    val text = SpannableString(line)
    fun link(start: Int, length: Int, target: LocalEventSummaryTarget) {
        // Skips a failed match, which indexOf reports as -1, and any empty or overrunning range,
        // which would make setSpan throw.
        if (start >= 0 && length > 0 && start + length <= text.length) {
            text.setSpan(LocalEventSummarySpan(target, open), start, start + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
    // Position of the camera name inside the formatted plural, found through a placeholder name
    fun offset(resource: Int, count: Int): Int {
        // The marker is passed where the label goes, so its index is where the real label starts
        // in the formatted phrase.
        return context.resources.getQuantityString(resource, count, "\uFFFCcamtoone-name\uFFFC", count)
            .indexOf("\uFFFCcamtoone-name\uFFFC")
    }
    when (paragraph) {
        0 -> LocalEventCategory.entries.forEach { category ->
            val count = summary.counts[category] ?: 0
            if (count > 0) {
                val phrase = localEventCategoryText(context, category, count)
                link(line.indexOf(phrase), phrase.length, LocalEventSummaryTarget.Category(category))
            }
        }
        1 -> {
            val cameras = summary.cameras.take(3)
            if (cameras.isEmpty()) return text
            val leader = cameras.first()
            val leaderLabel = cameraLabel(leader.camera)
            val leaderText = context.resources.getQuantityString(
                R.plurals.local_summary_camera_leader, leader.count, leaderLabel, leader.count
            )
            // If the line wasn't built from this leader text, the offset would point at the wrong
            // characters, so nothing is linked.
            if (!line.startsWith(leaderText)) return text
            link(
                offset(R.plurals.local_summary_camera_leader, leader.count),
                leaderLabel.length,
                LocalEventSummaryTarget.Camera(leader.camera),
            )
            // Followers are searched only after the previous match, so a label that also occurs in
            // an earlier phrase is not linked there again.
            var searchFrom = leaderText.length
            cameras.drop(1).forEach { item ->
                val label = cameraLabel(item.camera)
                val phrase = context.resources.getQuantityString(
                    R.plurals.local_summary_camera_item, item.count, label, item.count
                )
                val start = line.indexOf(phrase, searchFrom).takeIf { it >= 0 } ?: return@forEach
                val offset = offset(R.plurals.local_summary_camera_item, item.count)
                if (offset >= 0) link(start + offset, label.length, LocalEventSummaryTarget.Camera(item.camera))
                searchFrom = start + phrase.length
            }
        }
    }
    return text
}

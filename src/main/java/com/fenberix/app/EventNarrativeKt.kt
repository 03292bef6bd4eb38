/*
 * Filters activity items to the unread ones, groups them by subject and camera, and builds a
 * localized one-sentence description of an event.
 */
@file:JvmName("EventNarrativeKt")

package com.fenberix.app

import android.content.Context

import java.text.DateFormat
import java.util.Date

/** Activities that have not been acknowledged yet. */
internal fun unreadActivities(
    items: List<ActivityItem>,
    acknowledged: Set<String>,
): List<ActivityItem> = items.filter { it.id !in acknowledged }

internal fun groupActivities(items: List<ActivityItem>): List<ActivityGroup> {
    // Items with a missing, infinite or non-positive start time are dropped, and for a repeated id
    // only the first item is kept.
    val open = items.filter { it.startTime.isFinite() && it.startTime > 0 }
    val unique = open.distinctBy { it.id }
    // Everything under one subject on one camera is a group, whether or
    // not the events arrive consecutively.
    return unique
        .groupBy { Triple(it.camera, it.facts.label, it.facts.name) }
        .map { (_, group) -> ActivityGroup(group.maxBy { it.startTime }, group.size) }
        .sortedByDescending { it.latest.startTime }
}

internal fun eventNarrative(context: Context, facts: EventFacts, camera: String, startTime: Double?): String {
    val label = context.getString(facts.getSubjectRes())
    // With a name, the subject is either the bare name or the category combined with the name;
    // without one it is the category label.
    val subject = facts.name?.let { name ->
        if (facts.useNameAsSubject) name
        else context.getString(R.string.activity_named_category, label, name)
    } ?: label
    // Start times are in seconds and are formatted in the first configured locale; an invalid time
    // selects the sentence without a time.
    val time = startTime?.takeIf { it.isFinite() && it > 0 }?.let {
        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, context.resources.configuration.locales[0])
            .format(Date((it * 1000).toLong()))
    }
    return if (time != null)
        context.getString(R.string.activity_sentence_time, subject, camera, time)
    else
        context.getString(R.string.activity_sentence, subject, camera)
}

package com.fenberix.app

import java.util.TimeZone

internal object ActivityListeningScope {
    /**
     * Zero, negative and future values give null. For example, with nowMillis 1,000, a value of
     * 1,000 is kept and 1,001 is dropped.
     */
    fun pendingSinceStart(value: Long?, nowMillis: Long): Long? =
        value?.takeIf { it > 0L && it <= nowMillis }

    // For SinceConsultation a valid pending start takes precedence over the previous consultation.
    fun window(
        period: LocalEventPeriod,
        nowMillis: Long,
        previousConsultation: Long?,
        pendingSinceStart: Long?,
        zone: TimeZone = TimeZone.getDefault(),
    ): LocalEventWindow {
        val clippedPending = ActivityListeningScope.pendingSinceStart(pendingSinceStart, nowMillis)
        return localEventWindow(
            requested = period,
            nowMillis = nowMillis,
            previousMillis = if (period == LocalEventPeriod.SinceConsultation) {
                // If the pending start is invalid, this falls back to the previous consultation.
                clippedPending ?: previousConsultation
            } else {
                previousConsultation
            },
            zone = zone,
        )
    }

    /**
     * Starts the refresh from the earliest of the previous consultation and a valid pending start.
     */
    fun refreshStartMillis(
        nowMillis: Long,
        previousConsultation: Long?,
        pendingSinceStart: Long?,
        zone: TimeZone = TimeZone.getDefault(),
    ): Long = activityRefreshStartMillis(
        nowMillis = nowMillis,
        previousMillis = listOfNotNull(
            previousConsultation,
            ActivityListeningScope.pendingSinceStart(pendingSinceStart, nowMillis),
        ).minOrNull(),
        zone = zone,
    )

    /**
     * Keeps the non-blank spoken ids, followed by at most [olderLimit] distinct earlier ids.
     */
    fun retainHeardIds(
        spokenIds: Iterable<String>,
        previouslyHeardIds: Iterable<String>,
        olderLimit: Int = 1_000,
    ): Set<String> {
        // Spoken ids are never capped. Only earlier ids count against olderLimit, and a limit of 0
        // keeps just the spoken ones.
        require(olderLimit >= 0)
        val recentIds = spokenIds.filterTo(linkedSetOf()) { it.isNotBlank() }
        // Earlier ids keep their given order, so the first distinct ones survive. For example, a
        // limit of 2 over [a, b, a, c] keeps a and b.
        previouslyHeardIds.asSequence()
            .filter { it.isNotBlank() && it !in recentIds }
            .distinct()
            .take(olderLimit)
            .forEach(recentIds::add)
        return recentIds
    }
}

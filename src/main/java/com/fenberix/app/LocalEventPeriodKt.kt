/*
 * Turns a chosen summary period into a concrete window that ends now, and finds the earliest start
 * any period needs, so one refresh covers all of them.
 */
@file:JvmName("LocalEventPeriodKt")

package com.fenberix.app

import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit

internal fun localEventWindow(
    requested: LocalEventPeriod,
    nowMillis: Long,
    previousMillis: Long?,
    zone: TimeZone = TimeZone.getDefault()
): LocalEventWindow {
    val now = nowMillis.coerceAtLeast(0L)
    // SinceConsultation needs a positive earlier timestamp that is not after now; otherwise the
    // window becomes the last 24 hours and is flagged as a fallback.
    val fallback = requested == LocalEventPeriod.SinceConsultation &&
        (previousMillis == null || previousMillis <= 0L || previousMillis > now)
    val period = if (fallback) LocalEventPeriod.Last24Hours else requested
    val start = when (period) {
        // Midnight of the current day in the given zone, clamped to the range [0, now].
        LocalEventPeriod.Today -> Calendar.getInstance(zone).apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis.coerceIn(0L, now)

        // For example, now = 90,000,000 ms gives a start of 3,600,000; within the first day after
        // epoch, the start clamps to 0.
        LocalEventPeriod.Last24Hours -> (now - TimeUnit.DAYS.toMillis(1)).coerceAtLeast(0L)

        // The fallback check above already rejected null, so previousMillis is non-null here.
        LocalEventPeriod.SinceConsultation -> requireNotNull(previousMillis)
    }
    return LocalEventWindow(period, start, now, fallback = fallback)
}

internal fun activityRefreshStartMillis(
    nowMillis: Long,
    previousMillis: Long?,
    zone: TimeZone = TimeZone.getDefault()
): Long {
    // Earliest start across all periods, so the history of every period is covered.
    return LocalEventPeriod.entries.minOf { period ->
        localEventWindow(period, nowMillis, previousMillis, zone).startMillis
    }
}

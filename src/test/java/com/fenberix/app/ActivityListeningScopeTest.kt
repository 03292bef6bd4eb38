package com.fenberix.app

import org.junit.Assert.assertEquals
import org.junit.Test

/** Since-consultation windows start at a valid pending start, else fall back to 24 hours, flagged. */
class ActivityListeningScopeTest {
    @Test
    fun pendingStartWinsAndAMissingStartFallsBackFlagged() {
        val now = 10_000_000L
        assertEquals(
            LocalEventWindow(LocalEventPeriod.SinceConsultation, 5_000L, now),
            ActivityListeningScope.window(LocalEventPeriod.SinceConsultation, now, 1_000L, 5_000L),
        )
        assertEquals(
            LocalEventWindow(LocalEventPeriod.Last24Hours, 0L, now, fallback = true),
            ActivityListeningScope.window(LocalEventPeriod.SinceConsultation, now, null, now + 1),
        )
    }
}

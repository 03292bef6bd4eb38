package com.fenberix.app

import java.util.Comparator
import kotlin.comparisons.compareValues

// Newest-first by startTime; a missing startTime counts as 0.
class DashboardStartTimeDescComparator : Comparator<NativeEvent> {
    /**
     * Null becomes 0.0, so events without a startTime sort last.
     */
    override fun compare(o1: NativeEvent, o2: NativeEvent): Int =
        compareValues(o2.startTime ?: 0.0, o1.startTime ?: 0.0)
}

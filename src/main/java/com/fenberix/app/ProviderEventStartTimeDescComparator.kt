/*
 * Sorts events in descending order of startTime.
 */
package com.fenberix.app

import java.util.Comparator
import kotlin.comparisons.compareValues

// Newest-first by startTime.
class ProviderEventStartTimeDescComparator : Comparator<NativeEvent> {
    /**
     * Swapping the arguments puts an event with a null startTime after every event that has one.
     */
    override fun compare(o1: NativeEvent, o2: NativeEvent): Int =
        compareValues(o2.startTime, o1.startTime)
}

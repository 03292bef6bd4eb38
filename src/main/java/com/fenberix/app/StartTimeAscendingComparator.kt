/*
 * Sorts events by start time, oldest first; compareValues places null start times before any
 * value.
 */
package com.fenberix.app

import kotlin.comparisons.compareValues

private class StartTimeAscendingComparator : Comparator<NativeEvent> {
    override fun compare(first: NativeEvent, second: NativeEvent) =
        compareValues(first.startTime, second.startTime)
}

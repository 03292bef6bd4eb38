/*
 * Sorts events by start time, newest first, treating a null start time as 0.0.
 */
package com.fenberix.app

private class DescendingStartTimeComparator : Comparator<NativeEvent> {
    override fun compare(first: NativeEvent, second: NativeEvent) =
        compareValuesBy(second, first) { it.startTime ?: 0.0 }
}

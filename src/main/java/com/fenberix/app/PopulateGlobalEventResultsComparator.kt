/*
 * Orders events newest first by startTime, treating a null startTime as 0.0, so an event at 5.0
 * sorts before one with none.
 */
package com.fenberix.app

import kotlin.comparisons.compareValues

class PopulateGlobalEventResultsComparator : Comparator<NativeEvent> {
    override fun compare(a: NativeEvent, b: NativeEvent): Int = compareValues(b.startTime ?: 0.0, a.startTime ?: 0.0)
}

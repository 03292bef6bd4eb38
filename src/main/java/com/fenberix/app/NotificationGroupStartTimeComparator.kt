/*
 * Sorts events in ascending order of startTime; compareValues places events that lack a startTime
 * first.
 */
package com.fenberix.app

import java.util.Comparator
import kotlin.comparisons.compareValues

class NotificationGroupStartTimeComparator : Comparator<NativeEvent> {
    override fun compare(o1: NativeEvent, o2: NativeEvent): Int =
        compareValues(o1.startTime, o2.startTime)
}

/*
 * Orders events by start time, earliest first, using the natural ordering of startTime.
 */
package com.fenberix.app

class StartTimeComparator : Comparator<NativeEvent> {
    override fun compare(a: NativeEvent, b: NativeEvent): Int = compareValues(a.startTime, b.startTime)
}

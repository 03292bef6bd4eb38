/*
 * Sorts events oldest first by startTime, and compareValues puts events with a null startTime
 * ahead of all others.
 */
package com.fenberix.app

import kotlin.comparisons.compareValues

class ProviderWorkspaceComparator : Comparator<NativeEvent> {
    override fun compare(a: NativeEvent, b: NativeEvent): Int = compareValues(a.startTime, b.startTime)
}

/*
 * Orders entity id strings so that ids whose state is "on" come first. All other ids tie,
 * including ids with no entry in states.
 */
package com.fenberix.app

internal class SummaryStateComparator<T>(private val view: HomeAssistantDashboardView) : Comparator<T> { 
    override fun compare(a: T, b: T): Int {
        // The elements must be Strings, because any other type throws a ClassCastException at this
        // cast.
        val left = if ((view.states[a as String]?.state) == "on") 0 else 1
        val right = if ((view.states[b as String]?.state) == "on") 0 else 1
        return compareValues(left, right)
    }
}

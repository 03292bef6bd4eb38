/*
 * Orders dashboard sources so any source whose key equals the active key sorts before all others.
 */
package com.fenberix.app

import kotlin.comparisons.compareValues

class HaDashboardActiveSourceFirst(private val active: String) : Comparator<HaDashboardSource> {

    override fun compare(a: HaDashboardSource, b: HaDashboardSource) =
        compareValues(if (a.key == active) 0 else 1, if (b.key == active) 0 else 1)
}

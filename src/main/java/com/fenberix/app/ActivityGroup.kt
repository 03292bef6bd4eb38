/*
 * Pairs one ActivityItem, held as latest, with an Int count.
 */
package com.fenberix.app

internal data class ActivityGroup(
    val latest: ActivityItem,
    val count: Int,
)

/*
 * Pairs an event period with millisecond bounds and an optional fallback flag.
 */
package com.fenberix.app

data class LocalEventWindow(
    val period: LocalEventPeriod,
    val startMillis: Long,
    val endMillis: Long,
    val fallback: Boolean = false,
)

/*
 * Holds a counter's active, total and unavailable counts, plus matching ids.
 */
package com.fenberix.app

internal data class HaCounterValue(
    val active: Int?,
    val total: Int,
    val unavailable: Int,
    val matching: List<String>,
)

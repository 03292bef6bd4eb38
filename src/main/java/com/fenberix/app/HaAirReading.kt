/*
 * Groups a nullable value, level and fraction with a required compatible flag that is never null.
 */
package com.fenberix.app

data class HaAirReading(
    val value: Double?,
    val level: Int?,
    val fraction: Float?,
    val compatible: Boolean,
)

/*
 * One forecast day: a date string, a condition, and optional high and low temperatures.
 */
package com.fenberix.app

data class HaWeatherDay(
    val date: String,
    val condition: String,
    val high: Double?,
    val low: Double?
)

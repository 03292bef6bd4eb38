/*
 * Pairs a Long time with a nullable Double value; the data class compares by both fields.
 */
package com.fenberix.app

data class HaAirPoint(val time: Long, val value: Double?)

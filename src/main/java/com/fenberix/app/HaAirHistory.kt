/*
 * Holds a time window and the points sampled within it.
 */
package com.fenberix.app

data class HaAirHistory(val start: Long, val end: Long, val points: List<HaAirPoint>)

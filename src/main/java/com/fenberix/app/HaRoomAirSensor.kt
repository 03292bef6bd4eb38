/*
 * Pairs a binding with its entity state, if any, and its air reading.
 */
package com.fenberix.app

internal data class HaRoomAirSensor(
    val binding: HaRoomAirBinding,
    val entity: HaDashboardEntity?,
    val reading: HaAirReading,
)

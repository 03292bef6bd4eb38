/*
 * Summarizes a room's sensors, its worst reading and the count of unreadable sensors.
 */
package com.fenberix.app

internal data class HaRoomAirStatus(
    val sensors: List<HaRoomAirSensor>,
    val worst: HaRoomAirSensor?,
    val missing: Int,
) {
    /**
     * Level 0 is reported only when no sensor is missing.
     */
    val level: Int?
        get() = worst?.reading?.level?.takeIf { it != 0 || missing == 0 }
}

/*
 * Checks haCounterValue for a doors counter in the "open" state. door builds HaDashboardEntity
 * rows keyed by entity id, with a device class that defaults to door. The expected HaCounterValue
 * is compared for both values of the last argument.
 */
package com.fenberix.app

import org.junit.Assert.assertEquals
import org.junit.Test

/** An "open" door counter counts binary sensors reporting "on"; unreadable ids count as unavailable. */
class HaCounterValueTest {
    private fun door(id: String, state: String, deviceClass: String = "door") =
        HaDashboardEntity(id, id, state, "", "", deviceClass)

    @Test
    fun openDoorsCountOnStatesAndUnreadableIdsAreUnavailable() {
        val spec = HaCounterSpec(
            "doors", "open", "detailed",
            listOf("binary_sensor.front", "binary_sensor.back", "binary_sensor.motion", "binary_sensor.gone", "binary_sensor.shed"),
        )
        val states = listOf(
            door("binary_sensor.front", "on"),
            door("binary_sensor.back", "off"),
            door("binary_sensor.motion", "on", "motion"),
            door("binary_sensor.shed", "unavailable", "garage_door"),
        ).associateBy { it.entityId }
        // The expected 3 is five ids minus the two doors with on/off states, front and back; front
        // alone is on and listed.
        assertEquals(
            HaCounterValue(1, 5, 3, listOf("binary_sensor.front")),
            haCounterValue(spec, states, false),
        )
        assertEquals(HaCounterValue(null, 5, 5, emptyList()), haCounterValue(spec, states, true))
    }
}

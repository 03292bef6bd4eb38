/*
 * Holds one dashboard entity's reported state and optional per-domain details, and derives which
 * controls the dashboard may offer from the entity id, state string and read-only flag.
 */
package com.fenberix.app

data class HaDashboardEntity(
    val entityId: String,
    val name: String,
    val state: String,
    val value: String,
    val unit: String,
    val deviceClass: String,
    val readOnly: Boolean = false,
    val climate: HaClimateState? = null,
    val alarm: HaAlarmState? = null,
    val weather: HaWeatherState? = null,
    val airHistory: Map<String, HaAirHistory> = emptyMap(),
    val light: HaLightState? = null,
    val cover: HaCoverState? = null,
    val battery: HaBatteryReading? = null,
    val batteryContextComplete: Boolean = true,
    val origin: HaDashboardOrigin? = null,
    val selected: Boolean = false,
) {
    /**
     * Takes the text before the first dot, so "climate.hall" gives "climate"; an id without a dot
     * yields the whole id.
     */
    val domain: String get() = entityId.substringBefore('.')
    val available: Boolean get() = state !in setOf("unavailable", "unknown")
    /**
     * Heat_cool and auto modes are excluded, and target, min, max and step must all be known along
     * with a single target.
     */
    val canTemperature: Boolean get() = !readOnly && available && domain == "climate" &&
        state !in setOf("heat_cool", "auto") &&
        climate?.singleTarget == true && climate.target != null && climate.min != null && climate.max != null && climate.step != null
    val canHvacMode: Boolean get() = !readOnly && available && domain == "climate" && !climate?.modes.isNullOrEmpty()
    /**
     * Power toggling is offered only when the state is exactly "on" or "off".
     */
    val canPower: Boolean get() = !readOnly && available && domain in setOf("light", "switch") && state in setOf("on", "off")
}

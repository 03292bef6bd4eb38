/*
 * Holds a light's supported colour modes and readings and derives which controls it offers.
 */
package com.fenberix.app

data class HaLightState(
    val modes: Set<String>,
    val brightness: Int?,
    val rgb: List<Int>?,
    val kelvin: Int?,
    val minKelvin: Int?,
    val maxKelvin: Int?
) {
    val canBrightness get() = modes.any { it in setOf("brightness", "color_temp", "hs", "xy", "rgb", "rgbw", "rgbww") }
    val canColor get() = modes.any { it in setOf("hs", "xy", "rgb", "rgbw", "rgbww") }
    /**
     * Temperature also needs both kelvin bounds, which limit accepted changes.
     */
    val canTemperature get() = "color_temp" in modes && minKelvin != null && maxKelvin != null
    val hasOptions get() = canBrightness || canColor || canTemperature
}

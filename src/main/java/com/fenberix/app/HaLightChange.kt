/*
 * Groups optional light settings, each null unless given.
 */
package com.fenberix.app

data class HaLightChange(
    val brightness: Int? = null,
    val rgb: List<Int>? = null,
    val kelvin: Int? = null,
    val enabled: Boolean? = null,
)

/*
 * Immutable pose with default pan and tilt 0 and zoom 1.
 */
package com.fenberix.app

data class DemoPose(
    val pan: Float = 0f,
    val tilt: Float = 0f,
    val zoom: Float = 1f,
)

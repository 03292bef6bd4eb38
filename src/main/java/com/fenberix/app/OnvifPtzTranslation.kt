/*
 * Describes a relative move as x, y and z offsets that default to zero, plus optional space URIs.
 */
package com.fenberix.app

data class OnvifPtzTranslation(
    val x: Double = 0.0,
    val y: Double = 0.0,
    val z: Double = 0.0,
    val panTiltSpace: String? = null,
    val zoomSpace: String? = null
)

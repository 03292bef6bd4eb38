/*
 * Holds one camera alert, with facts built from its label by default.
 */
package com.fenberix.app

data class CameraAlert(
    val id: String,
    val camera: String,
    val label: String,
    val startTime: Double,
    val facts: EventFacts = EventFacts(label, null, null),
)

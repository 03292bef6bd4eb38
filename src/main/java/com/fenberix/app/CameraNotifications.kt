package com.fenberix.app

import android.content.Context

/**
 * Drops early, hidden-camera and already-posted alerts; the first of duplicate ids wins; oldest
 * first.
 */
fun newCameraAlerts(candidates: List<CameraAlert>, after: Double, hidden: Set<String>, posted: Set<String>): List<CameraAlert> =
    candidates
        .filter { it.startTime >= after && it.camera !in hidden && it.id !in posted }
        .distinctBy { it.id }
        .sortedBy { it.startTime }

/**
 * Unknown labels pass through unchanged; an empty label gets generic text.
 */
fun localizedAlertLabel(context: Context, value: String): String = when (value.lowercase()) {
    "person" -> context.getString(R.string.person)
    "vehicle", "car", "truck", "bus", "motorcycle", "bicycle" -> context.getString(R.string.vehicle)
    "cat", "dog", "bird", "animal" -> context.getString(R.string.animal)
    "motion" -> context.getString(R.string.motion)
    "doorbell" -> context.getString(R.string.provider_doorbell)
    "" -> context.getString(R.string.new_event)
    else -> value
}

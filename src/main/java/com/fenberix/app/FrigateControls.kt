/*
 * Reads Frigate camera feature flags from config JSON or NativeCamera fields, giving null when
 * unknown or malformed.
 */
package com.fenberix.app

import org.json.JSONObject

/** Typed Frigate camera control adapter. Unknown or malformed controls remain unavailable. */
val FRIGATE_CAMERA_FEATURES =
    setOf("detect", "motion", "recordings", "snapshots", "audio", "audio_transcription", "notifications")

fun frigateFeatureState(camera: JSONObject, feature: String): Boolean? {
    // recordings is stored under key record. The value is a Boolean or an object with a Boolean
    // enabled, so {"record":{"enabled":true}} gives true.
    val key = if (feature == "recordings") "record" else feature
    val value = camera.opt(key)
    return when (value) {
        is Boolean -> value
        is JSONObject -> value.opt("enabled") as? Boolean
        else -> null
    }
}

fun NativeCamera.frigateFeatureState(feature: String) = when (feature) {
    "detect" -> detectEnabled; "motion" -> motionEnabled; "recordings" -> recordingsEnabled
    "snapshots" -> snapshotsEnabled; "audio" -> audioEnabled; "audio_transcription" -> audioTranscriptionEnabled
    "notifications" -> notificationsEnabled; else -> null
}

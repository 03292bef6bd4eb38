/*
 * Finds the light and siren entities that share a device and integration with a given camera in an
 * entity registry array. Disabled entries are ignored, and the result is empty whenever the
 * camera, its device or its integration cannot be matched unambiguously.
 */
package com.fenberix.app

import org.json.JSONArray

fun cameraBuiltinEntityIds(camera: String, registry: JSONArray): Set<String> {
    // Throws IllegalArgumentException when validHomeAssistantCamera rejects the camera or when the
    // registry has more than 100000 entries.
    require(validHomeAssistantCamera(camera) && registry.length() <= 100000)
    val entries = (0 until registry.length()).mapNotNull { registry.optJSONObject(it) }.filter { it.isNull("disabled_by") }
    val entity = entries.filter { it.optString("entity_id") == camera }.singleOrNull() ?: return emptySet()
    // Blank values and the literal text "null" both count as missing.
    val device = entity.optString("device_id").takeUnless { it.isBlank() || it == "null" } ?: return emptySet()
    val integration = entity.optString("platform").takeUnless { it.isBlank() || it == "null" } ?: return emptySet()
    val related = entries.filter { it.optString("device_id") == device }
    // The device must have exactly one entity that validHomeAssistantCamera accepts.
    if (related.count { validHomeAssistantCamera(it.optString("entity_id")) } != 1) return emptySet()
    val candidates = related.filter { it.optString("platform") == integration && validCameraAccessory(it.optString("entity_id")) }
    // Each domain needs exactly one candidate. Two lights and one siren, for example, yield only
    // the siren.
    return listOf("light", "siren").mapNotNull { domain -> candidates.filter { it.optString("entity_id").startsWith("$domain.") }.singleOrNull()?.optString("entity_id") }.toSet()
}

/*
 * Turns a JSON array of entity states into light and siren accessories, removing duplicates and
 * sorting by name. Entries that are not objects, or whose id fails the pattern, are skipped.
 */
package com.fenberix.app

import java.io.IOException
import org.json.JSONArray

fun validCameraAccessory(entity: String) =
    entity.length <= 255 && Regex("(light|siren)\\.[a-z0-9_]+").matches(entity)

@Throws(IOException::class)
fun parseCameraAccessories(states: JSONArray): List<CameraAccessory> {
    require(states.length() <= 100_000)
    return (0 until states.length()).mapNotNull { index ->
        val state = states.optJSONObject(index) ?: return@mapNotNull null
        val entity = state.optString("entity_id")
        if (!validCameraAccessory(entity)) return@mapNotNull null
        val value = state.optString("state")
        // Any state other than on or off gives a null enabled value.
        val active = when (value) {
            "on" -> true
            "off" -> false
            else -> null
        }
        val attributes = state.optJSONObject("attributes")
        val features = attributes?.optInt("supported_features", 0) ?: 0
        CameraAccessory(
            entity,
            attributes?.optString("friendly_name")
                ?.filterNot { char -> char.isISOControl() }
                ?.take(160)
                ?.takeIf(String::isNotBlank) ?: entity,
            active,
            entity.startsWith("light.") || (features and 1) != 0,
            entity.startsWith("light.") || (features and 2) != 0,
        )
    }.distinctBy { accessory -> accessory.entityId }.sortedBy { accessory -> accessory.name.lowercase() }
}

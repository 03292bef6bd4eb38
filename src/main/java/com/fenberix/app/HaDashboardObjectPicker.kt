package com.fenberix.app

import java.text.Normalizer
import java.util.Locale

/**
 * Entities map to a picker category by domain; unknown domains fall to Other.
 */
fun haObjectCategory(entity: HaDashboardEntity): HaObjectCategory = when (entity.domain) {
    "camera" -> HaObjectCategory.Cameras
    "switch", "input_boolean" -> HaObjectCategory.Switches
    "light" -> HaObjectCategory.Lights
    "cover" -> HaObjectCategory.Covers
    "water_heater", "climate" -> HaObjectCategory.Heating
    "scene", "script", "button", "input_button" -> HaObjectCategory.Scenes
    "alarm_control_panel" -> HaObjectCategory.Alarms
    "weather" -> HaObjectCategory.Weather
    "binary_sensor" -> if (entity.deviceClass in setOf("door", "window", "opening", "garage_door")) HaObjectCategory.Openings else HaObjectCategory.Other
    "sensor" -> when {
        // Air is tested before Temperature, so a sensor matching both goes to Air.
        haAirSensor(entity) -> HaObjectCategory.Air
        // The unit is lowercased and trimmed first, so " °C" also counts as Temperature.
        entity.deviceClass == "temperature" || entity.unit.lowercase(Locale.ROOT).trim() in setOf("°c", "°f", "c", "f", "k") -> HaObjectCategory.Temperature
        else -> HaObjectCategory.Other
    }
    else -> HaObjectCategory.Other
}

/**
 * NFD then dropping non-spacing marks strips accents, so "Café" becomes "cafe".
 */
private fun normalizedObjectText(value: String): String =
    Normalizer.normalize(value, Normalizer.Form.NFD)
        .filter { Character.getType(it) != Character.NON_SPACING_MARK.toInt() }
        .lowercase(Locale.ROOT)

fun haObjectMatches(entity: HaDashboardEntity, query: String): Boolean {
    val needle = normalizedObjectText(query.trim())
    // A blank query, after trimming, matches every entity.
    return needle.isEmpty() ||
        normalizedObjectText(entity.name).contains(needle) ||
        entity.origin == null && normalizedObjectText(entity.entityId).contains(needle) ||
        entity.origin?.let {
            normalizedObjectText(it.title).contains(needle) ||
                normalizedObjectText(it.kind).contains(needle) ||
                normalizedObjectText(it.kind.replace('-', ' ')).contains(needle)
        } == true
}

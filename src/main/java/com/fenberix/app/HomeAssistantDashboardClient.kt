/*
 * Converts a Home Assistant states JSON array into HaDashboardEntity values. Items that are not
 * objects, or whose entity_id fails validHaDashboardEntity, are skipped; text fields are cleaned
 * and capped, and the entity_id prefix picks which domain parser fills the climate, alarm, light,
 * cover, weather or battery field. The result keeps the first entity per entity_id, is sorted by
 * lowercased name and is limited to 2000 entries.
 */
package com.fenberix.app

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

internal fun parseHaDashboardStates(array: JSONArray): List<HaDashboardEntity> {
    // Arrays over 20000 items throw IllegalArgumentException rather than being truncated.
    require(array.length() <= 20000)
    return (0 until array.length()).mapNotNull { index ->
        // Drops control characters and caps the length.
        fun clean(value: String, max: Int): String =
            value.filterNot(Char::isISOControl).take(max)

        val item = array.optJSONObject(index) ?: return@mapNotNull null
        val entityId = item.optString("entity_id")
        if (!validHaDashboardEntity(entityId)) {
            return@mapNotNull null
        }
        val attrs = item.optJSONObject("attributes") ?: JSONObject()
        val state = clean(item.optString("state", "unknown"), 255)
        // Only a numeric current_temperature counts; a string gives null, so the state is shown
        // instead.
        val currentTemperature = attrs.opt("current_temperature")
            ?.let { it as? Number }
            ?.toString()
        HaDashboardEntity(
            entityId = entityId,
            name = clean(attrs.optString("friendly_name", entityId), 160),
            state = state,
            value = if (entityId.startsWith("climate.") && currentTemperature != null) {
                currentTemperature
            } else {
                state
            },
            unit = clean(
                if (entityId.startsWith("climate.") && currentTemperature != null) {
                    attrs.optString("temperature_unit", "\u00b0")
                } else {
                    attrs.optString("unit_of_measurement")
                },
                32,
            ),
            deviceClass = clean(attrs.optString("device_class"), 80),
            climate = if (entityId.startsWith("climate.")) {
                parseHaClimate(attrs)
            } else {
                null
            },
            alarm = if (entityId.startsWith("alarm_control_panel.")) {
                parseHaAlarm(attrs)
            } else {
                null
            },
            light = if (entityId.startsWith("light.")) {
                parseHaLight(attrs)
            } else {
                null
            },
            cover = if (entityId.startsWith("cover.")) {
                parseHaCover(attrs)
            } else {
                null
            },
            weather = if (entityId.startsWith("weather.")) {
                parseHaWeather(
                    attrs = attrs,
                    condition = state,
                    updated = item.optString("last_updated"),
                )
            } else {
                null
            },
            battery = if (entityId.startsWith("binary_sensor.")) {
                // Battery readings are taken only for binary_sensor entities, with the direct
                // battery value converted by toInt.
                haDirectBattery(attrs)?.toInt()?.let { HaBatteryReading(it, entityId) }
            } else {
                null
            },
        )
    }.distinctBy { it.entityId }
        .sortedBy { it.name.lowercase(Locale.ROOT) }
        .let { sorted ->
            val entities = sorted.take(2000)
            // When the cap dropped entities, every entity that haBatteryContact accepts gets
            // batteryContextComplete false; for example, 2500 sorted entities keep the first 2000,
            // and their contacts are flagged.
            if (sorted.size > entities.size) {
                entities.map { if (haBatteryContact(it)) it.copy(batteryContextComplete = false) else it }
            } else {
                entities
            }
        }
}

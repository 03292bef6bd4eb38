/*
 * Parses battery percentages and attaches them to door, window, opening and garage door contact
 * sensors. A contact keeps a reading that it sourced itself. Otherwise it borrows from the single
 * battery sensor on the same device, found through the entity-to-device map that
 * haBatteryDeviceIds builds from registry rows.
 */
package com.fenberix.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * Numbers and strings like " 85 % " are accepted. Non-finite values or values outside 0–100 give
 * null, and fractions are truncated, so 99.9 becomes 99.
 */
internal fun parseHaBatteryPercent(value: Any?): Int? {
    val number = when (value) {
        is Number -> value.toDouble()
        is String -> value.trim().removeSuffix("%").trim().toDoubleOrNull()
        else -> null
    }?.takeIf { it.isFinite() && it in 0.0..100.0 } ?: return null
    return number.toInt()
}

/**
 * If both attributes parse to different values the result is null; equal values collapse to one.
 */
internal fun haDirectBattery(attrs: JSONObject): Int? = listOf("battery_level", "battery_percentage")
    .mapNotNull { parseHaBatteryPercent(attrs.opt(it)) }.distinct().singleOrNull()

internal fun haBatteryContact(entity: HaDashboardEntity) =
    entity.domain == "binary_sensor" &&
        entity.deviceClass in setOf("door", "window", "opening", "garage_door")

internal fun haBatterySensor(entity: HaDashboardEntity) =
    entity.domain == "sensor" && entity.deviceClass == "battery" && entity.unit == "%"

/** Maps the entity ids of entity registry rows to their device ids. */
internal fun haBatteryDeviceIds(rows: JSONArray): Map<String, String> {
    // More than 20,000 rows, or a valid entity id seen twice below, fails require.
    require(rows.length()<=20_000)
    val result=linkedMapOf<String,String>();val seen=HashSet<String>()
    for(index in 0 until rows.length()){
        val row=rows.optJSONObject(index)?:continue
        val entityId=row.opt("entity_id") as? String?:continue
        if(!validHaDashboardEntity(entityId)) continue
        require(seen.add(entityId))
        val device=(row.opt("device_id") as? String)?.takeIf{it.isNotBlank()&&it.length<=255&&it.none(Char::isISOControl)}?:continue
        // Only enabled rows that don't come from battery_notes are mapped.
        if(row.isNull("disabled_by")&&row.optString("platform")!="battery_notes") result[entityId]=device
    }
    return result.toMap()
}

internal fun attachHaBatteries(entities: List<HaDashboardEntity>,devices: Map<String,String>): List<HaDashboardEntity> {
    // Battery sensors are grouped by device, so a device with several of them gives no sibling
    // below.
    val percentByDevice=entities.filter(::haBatterySensor)
        .mapNotNull{ so->devices[so.entityId]?.let{it to so} }
        .groupBy({it.first},{it.second})
    return entities.map{ entity->
        if(!haBatteryContact(entity)) return@map entity
        // Only a reading sourced from this entity itself counts as its own.
        val own=entity.battery?.takeIf{it.sourceEntityId==entity.entityId}
        val complete=entity.batteryContextComplete
        val deviceId=if(complete) devices[entity.entityId] else null
        val sibling=deviceId?.let{percentByDevice[it]}?.singleOrNull()
        // An unavailable contact loses any battery. A sibling is used only if it is available and
        // its state parses.
        val fallback=if(entity.available) own
            ?: sibling?.takeIf{it.available}?.let{ source->
                parseHaBatteryPercent(source.state)?.let{HaBatteryReading(it,source.entityId)}
            }
        else null
        // The original entity is returned when the reading is unchanged.
        if(fallback==entity.battery) entity else entity.copy(battery=fallback)
    }
}

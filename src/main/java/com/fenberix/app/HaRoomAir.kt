/*
 * Stores a room-air module's sensor bindings as a small versioned JSON body, parses that body
 * back, rates the bound sensors against current entity states, and proposes bindings from sensor
 * entities. Parsing passes its result back through the writer, so both directions enforce the same
 * count, uniqueness, validity and length rules. Any breach yields null instead of an exception.
 */
package com.fenberix.app

import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

internal const val HA_ROOM_AIR_MAX_BINDINGS = 12
internal const val HA_ROOM_AIR_BODY_MAX_CHARS = 2000

/**
 * Returns null rather than throwing when there are no bindings or too many, when any binding is
 * invalid or an entity id repeats, or when the output exceeds the character cap.
 */
internal fun haRoomAirBody(bindings: List<HaRoomAirBinding>): String? = runCatching {
    require(bindings.size in 1..HA_ROOM_AIR_MAX_BINDINGS)
    require(bindings.all { it.valid })
    require(bindings.map(HaRoomAirBinding::entityId).distinct().size == bindings.size)
    JSONObject()
        .put("version", 1)
        .put(
            "sensors",
            JSONArray().apply {
                bindings.forEach { binding ->
                    put(JSONObject().put("entityId", binding.entityId)
                        .put("type", binding.type))
                }
            },
        )
        .toString()
        .also { require(it.length <= HA_ROOM_AIR_BODY_MAX_CHARS) }
}.getOrNull()

internal fun haRoomAirBindings(body: String?): List<HaRoomAirBinding>? = runCatching {
    require(body != null && body.length <= HA_ROOM_AIR_BODY_MAX_CHARS)
    JSONObject(body).run {
        require(getInt("version") == 1)
        getJSONArray("sensors").let { array ->
            require(array.length() in 1..HA_ROOM_AIR_MAX_BINDINGS)
            (0 until array.length()).map { index -> array.getJSONObject(index).run {
                HaRoomAirBinding(getString("entityId"), getString("type"))
            } }
        }
    }.also { require(haRoomAirBody(it) != null) }
}.getOrNull()

internal fun haRoomAirStatus(
    bindings: List<HaRoomAirBinding>,
    states: Map<String, HaDashboardEntity>,
    stale: Boolean,
): HaRoomAirStatus =
    bindings.filter(HaRoomAirBinding::valid)
        .map {
            val state = states[it.entityId]
            // Throws, outside any catch, if a binding that passed the valid filter has no metric.
            HaRoomAirSensor(it, state, haAirReading(requireNotNull(it.metric), states[it.entityId], stale))
        }.let { sensors ->
            val readable = sensors.filter { it.reading.level != null }
            HaRoomAirStatus(
                sensors,
                readable.maxByOrNull {
                    // Ranks by level first and fraction second: level 1 at fraction 0.5 scores
                    // 1000 + 500 = 1500, which is below level 2 at fraction 0 with 2000, as long
                    // as fraction stays within 0..1.
                    requireNotNull(it.reading.level) * 1_000 + ((it.reading.fraction ?: 0f) * 999f).roundToInt()
                },
                sensors.size - readable.size,
            )
        }

internal fun haRoomAirCandidates(
    entities: List<HaDashboardEntity>,
    modules: List<HaDashboardModule>,
): List<HaRoomAirBinding> = entities.filter { it.domain == "sensor" }.mapNotNull { entity ->
    val manual = modules.firstOrNull {
        !it.local && it.entityId == entity.entityId && it.airType.isNotEmpty()
    }?.airType?.let(HaAirMetric::from)
    // A non-local module's air type for the same entity takes precedence; an unrecognised type
    // falls back to detection from the entity, and undetectable sensors are dropped.
    val metric = manual ?: haAirMetric(entity) ?: return@mapNotNull null
    HaRoomAirBinding(entity.entityId, metric.key).takeIf(HaRoomAirBinding::valid)
}.distinctBy(HaRoomAirBinding::entityId)

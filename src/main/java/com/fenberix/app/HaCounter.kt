/*
 * Choices and counting rules for counter tiles. A counter counts lights, doors or windows (the
 * same kinds as haRoomCountKinds) that are in one chosen state.
 */
package com.fenberix.app

import androidx.annotation.StringRes

/** Counter types in the order the editor shows them. */
internal val haCounterTypes = listOf("lights", "doors", "windows")

/** Tile formats; "square" is the editor's default. */
internal val haCounterFormats = listOf("square", "compact", "detailed")

/** Lights count "on" or "off"; doors and windows count "open" or "closed". */
internal fun haCounterStates(type: String): List<String> = when (type) {
    "lights" -> listOf("on", "off")
    "doors", "windows" -> listOf("open", "closed")
    else -> emptyList()
}

/** Every id in a counter of this type must belong to this domain. */
internal fun haCounterDomain(type: String): String =
    if (type == "lights") "light" else "binary_sensor"

/**
 * Doors also take garage doors and generic openings; windows take only the window class, as in
 * the home block's door and window icons.
 */
internal fun haCounterAccepts(type: String, entity: HaDashboardEntity): Boolean =
    entity.domain == haCounterDomain(type) && when (type) {
        "lights" -> true
        "doors" -> entity.deviceClass in setOf("door", "garage_door", "opening")
        "windows" -> entity.deviceClass == "window"
        else -> false
    }

/**
 * An id counts as unavailable when it has no state, the data is stale, the entity is unavailable
 * or no longer fits the type, or its state is not "on"/"off". Openings report "on" when open.
 * active is null when no id is readable, so the tile shows "—" rather than 0.
 */
internal fun haCounterValue(
    spec: HaCounterSpec,
    states: Map<String, HaDashboardEntity>,
    stale: Boolean,
): HaCounterValue {
    val readable = spec.ids.mapNotNull { id ->
        states[id]?.takeIf {
            !stale && it.available && haCounterAccepts(spec.type, it) && it.state in setOf("on", "off")
        }
    }
    val wanted = if (spec.state in setOf("on", "open")) "on" else "off"
    val matching = readable.filter { it.state == wanted }.map { it.entityId }
    return HaCounterValue(
        active = if (readable.isEmpty()) null else matching.size,
        total = spec.ids.size,
        unavailable = spec.ids.size - readable.size,
        matching = matching,
    )
}

@StringRes
internal fun haCounterStateLabel(state: String): Int = when (state) {
    "on" -> R.string.ha_counter_on
    "off" -> R.string.ha_counter_off
    "open" -> R.string.ha_counter_open
    else -> R.string.ha_counter_closed
}

@StringRes
internal fun haCounterTypeLabel(type: String): Int = when (type) {
    "lights" -> R.string.ha_room_lights
    "doors" -> R.string.ha_room_doors
    else -> R.string.ha_room_windows
}

@StringRes
internal fun haCounterFormatLabel(format: String): Int = when (format) {
    "compact" -> R.string.ha_counter_compact
    "detailed" -> R.string.ha_counter_detailed
    else -> R.string.ha_counter_square
}

/** Icon key used when the module's icon is "auto". */
internal fun haCounterDefaultIcon(type: String): String = when (type) {
    "lights" -> "bulb"
    "doors" -> "door"
    else -> "window"
}

/*
 * Derives the lists and counts the home blocks display. It works from loaded entities plus modules
 * whose entity has not loaded, using classes to supply missing binary sensor device classes. Every
 * property is recomputed on each access from these three inputs.
 */
package com.fenberix.app

/** 家居區塊的涵蓋統計：已載入的實體加上尚未解析的模組。 */
internal data class HaHomeCoverage(
    val entities: List<HaDashboardEntity>,
    val unresolved: List<HaDashboardModule>,
    val classes: Map<String, String> = emptyMap(),
) {
    /**
     * Unresolved binary sensors with a door, window, opening or garage_door class become
     * placeholders with state unavailable, so they never count as open or closed and fall into
     * unknownOpenings.
     */
    val openings: List<HaDashboardEntity>
        get() = classified.filter { haOpening(it) } +
            unresolved.mapNotNull { module ->
                val deviceClass = classes[module.entityId] ?: return@mapNotNull null
                if (!module.entityId.startsWith("binary_sensor.") ||
                    deviceClass !in setOf("door", "window", "opening", "garage_door")
                ) return@mapNotNull null
                HaDashboardEntity(
                    module.entityId, module.title.ifBlank { module.entityId },
                    "unavailable", "\u2014", "", deviceClass, true,
                )
            }

    /**
     * Binary sensors, loaded or unresolved, that still have no device class after the classes
     * lookup.
     */
    val unclassifiedBinary: List<HaDashboardEntity>
        get() = classified.filter { it.domain == "binary_sensor" && it.deviceClass.isBlank() } +
            unresolved.filter { it.entityId.startsWith("binary_sensor.") && classes[it.entityId].isNullOrBlank() }.map {
                HaDashboardEntity(it.entityId, it.title.ifBlank { it.entityId }, "unavailable", "\u2014", "", "", true)
            }

    val lightsTotal: Int get() = entities.count { it.domain == "light" } +
        unresolved.count { it.entityId.startsWith("light.") }
    /**
     * Example: openings in states on, off and unavailable, plus two unclassified sensors, give 1 +
     * 2 = 3.
     */
    val unknownOpenings: Int get() = openings.count {
        !it.available || it.state !in setOf("on", "off")
    } + unclassifiedBinary.size
    /**
     * Every unresolved id counts. Loaded entities also count if they are unavailable, are lights
     * or openings not in state on or off, or are unclassified binary sensors. Each id is counted
     * once.
     */
    val unavailableCount: Int
        get() = (unresolved.map { it.entityId } +
            classified.filterNot {
                it.available && (
                    (it.domain != "light" && !haOpening(it)) ||
                        it.state in setOf("on", "off")
                    ) && (it.domain != "binary_sensor" || it.deviceClass.isNotBlank())
            }.map { it.entityId }).distinct().size
    /**
     * False when there are no openings, so an empty home is never reported as closed.
     */
    val allClosed: Boolean get() = openings.isNotEmpty() &&
        unknownOpenings == 0 && openings.all { it.state == "off" }

    /** 沒有 deviceClass 的 binary_sensor 由 classes 補上。 */
    private val classified: List<HaDashboardEntity>
        get() = entities.map {
            // Only binary sensors lacking a class are filled; an id absent from classes leaves the
            // class blank.
            if (it.domain == "binary_sensor" && it.deviceClass.isBlank()) {
                it.copy(deviceClass = classes[it.entityId].orEmpty())
            } else {
                it
            }
        }
}

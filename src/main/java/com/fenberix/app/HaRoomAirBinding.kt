package com.fenberix.app

/** One selectable room-air sensor and its metric type. */
data class HaRoomAirBinding(val entityId: String, val type: String) {
    val metric: HaAirMetric? get() = HaAirMetric.from(type)

    /**
     * Only sensor entities whose metric type is known and has cut values count.
     */
    val valid: Boolean
        get() = entityId.startsWith("sensor.") &&
            validHaDashboardEntity(entityId) &&
            metric?.cuts?.isNotEmpty() == true
}

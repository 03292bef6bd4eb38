package com.fenberix.app

/**
 * The objects checked in the picker's batch mode, by entity id and in the order they were
 * checked, at most [limit] of them. Only objects of [entities] can be checked.
 */
internal class HaDashboardPickerSelection(
    entities: List<HaDashboardEntity>,
    val limit: Int,
) {
    // Duplicate ids keep their first entity.
    private val catalogue = entities.distinctBy { it.entityId }.associateBy { it.entityId }
    private val chosen = linkedSetOf<String>()

    val size: Int get() = chosen.size

    val canSubmit: Boolean get() = chosen.isNotEmpty() && chosen.size <= limit

    fun contains(entity: HaDashboardEntity): Boolean = entity.entityId in chosen

    /**
     * Unchecks a checked object, or checks it while below the limit. Returns false when nothing
     * changed: the limit is reached or the object is not offered.
     */
    fun toggle(entity: HaDashboardEntity): Boolean {
        if (chosen.remove(entity.entityId)) return true
        if (entity.entityId !in catalogue || chosen.size >= limit) return false
        chosen += entity.entityId
        return true
    }

    /** Returns the checked objects in check order and empties the selection. */
    fun take(): List<HaDashboardEntity> {
        val picked = chosen.mapNotNull(catalogue::get)
        chosen.clear()
        return picked
    }
}

/*
 * Holds the loaded entities and dashboard documents, derives the known entity ids and those
 * maisonHaKnownMembership finds already added, and rejects inconsistent input at construction.
 */
package com.fenberix.app

class MaisonHaDevicesSnapshot(
    val entities: List<HaDashboardEntity>,
    val documents: Map<Int, HaDashboardDocument>,
    internal val access: Any,
) {
    val known = entities.map { it.entityId }.toSet()
    val added = documents.values
        .flatMap { maisonHaKnownMembership(it, known) }
        .toSet()

    init {
        require(documents.keys == setOf(3, 6) && entities.size <= 40_000)
        require(known.size == entities.size && known.all(::maisonHaCommonId))
    }

    override fun toString() = "MaisonHaDevicesSnapshot(redacted)"
}

/*
 * Turns a chosen set of common entity ids into rewritten dashboard documents. maisonHaDevicePlan
 * checks that the current documents still hold the same known entities as the baseline. It then
 * runs maisonHaDeviceDocument on each document, which drops deselected entity modules from all
 * pages and places new ones in the selected custom layout. maisonHaKnownMembership supplies the
 * sets being compared.
 */
@file:JvmName("MaisonHaDeviceSelectionKt")

package com.fenberix.app

/**
 * Matches lowercase letters or underscores, then ".common_", then exactly 64 lowercase hex digits.
 */
private val commonIdPattern =
    Regex("[a-z_]+\\.common_[0-9a-f]{64}")

internal fun maisonHaCommonId(id: String): Boolean =
    validHaDashboardEntity(id) &&
        commonIdPattern.matches(id)

/**
 * Collects known ids placed as entity modules on any page, with duplicates across pages collapsed
 * into one.
 */
internal fun maisonHaKnownMembership(
    document: HaDashboardDocument,
    known: Set<String>,
): Set<String> =
    document.pages
        .flatMap { page ->
            page.layout.modules
        }.filter { module ->
            module.kind == "entity" &&
                module.entityId in known
        }.map { module ->
            module.entityId
        }.toSet()

internal fun maisonHaDeviceDocument(
    document: HaDashboardDocument,
    known: Set<String>,
    before: Set<String>,
    after: Set<String>,
): MaisonHaDeviceChange {
    require(
        known.all(::maisonHaCommonId) &&
            before.all { it in known } &&
            after.all { it in known },
    )

    // For example, before {a, b} and after {b, c} removes a from every page and then tries to
    // place c.
    val removed = before - after
    val updatedBase =
        document.copy(
            pages =
                document.pages.map { page ->
                    page.copy(
                        layout =
                            page.layout.copy(
                                modules =
                                    page.layout.modules.filterNot { module ->
                                        module.kind == "entity" &&
                                            module.entityId in removed
                                    },
                            ),
                    )
                },
        )
    // New modules go only into the selected layout, starting from the copy with removals applied.
    var updatedLayout = updatedBase.selected.layout
    var remaining = 0
    // An id still present on any page is not added a second time.
    val presentIds =
        updatedBase.pages
            .flatMap { page ->
                page.layout.modules
            }.filter { module ->
                module.kind == "entity"
            }.map { module ->
                module.entityId
            }.toMutableSet()

    (after - before).sorted().forEach { id ->
        if (id in presentIds) return@forEach
        var added = false
        // Outside a custom view nothing is placed, so each new id counts as remaining.
        if (updatedBase.selected.viewKind == "custom") {
            val suffix = id.substringAfter(".common_")
            val candidate =
                updatedLayout.add(
                    id,
                    "ha_device_$suffix",
                )
            // Accept the candidate only if it holds the new entity and keeps every existing module in order.
            if (
                candidate.modules.any { module ->
                    module.kind == "entity" &&
                        module.entityId == id
                } &&
                candidate.modules
                    .filter { module ->
                        updatedLayout.modules.any { retained ->
                            retained.id == module.id
                        }
                    }.let { retained ->
                        retained == updatedLayout.modules
                    }
            ) {
                presentIds += id
                updatedLayout = candidate
                added = true
            }
        }

        // The caller treats any nonzero remaining count as a capacity failure.
        if (!added) remaining += 1
    }

    // Only the selected layout is replaced; removals on other pages arrive through updatedBase.
    return MaisonHaDeviceChange(
        updatedBase.update(updatedBase.selectedId, updatedLayout),
        remaining,
    )
}

internal fun maisonHaDevicePlan(
    baseline: Map<Int, HaDashboardDocument>,
    current: Map<Int, HaDashboardDocument>,
    known: Set<String>,
    after: Set<String>,
): MaisonHaDevicePlan {
    // Stale unless both maps hold exactly the keys 3 and 6 and every requested id is known.
    if (
        baseline.keys != setOf(3, 6) ||
        current.keys != baseline.keys ||
        !after.all(known::contains)
    ) {
        return MaisonHaDevicePlan(MaisonHaSaveStatus.STALE)
    }

    // Union over both baseline documents, so an id on either counts as already added.
    val before =
        baseline.values
            .flatMap { document ->
                maisonHaKnownMembership(document, known)
            }.toSet()
    // A document whose known membership differs from its baseline makes the whole plan stale.
    if (
        baseline.any { (id, document) ->
            maisonHaKnownMembership(document, known) !=
                maisonHaKnownMembership(
                    current.getValue(id),
                    known,
                )
        }
    ) {
        return MaisonHaDevicePlan(MaisonHaSaveStatus.STALE)
    }

    if ((after - before).size > 30) {
        return MaisonHaDevicePlan(MaisonHaSaveStatus.LIMIT)
    }

    val changes =
        current.mapValues { (_, document) ->
            maisonHaDeviceDocument(
                document = document,
                known = known,
                before = before,
                after = after,
            )
        }
    // One unplaced id in either document fails the whole plan, with no partial result.
    if (changes.values.any { it.remaining > 0 }) {
        return MaisonHaDevicePlan(MaisonHaSaveStatus.CAPACITY)
    }

    return MaisonHaDevicePlan(
        status = MaisonHaSaveStatus.SAVED,
        documents =
            changes.mapValues { (_, change) ->
                change.document
            },
    )
}

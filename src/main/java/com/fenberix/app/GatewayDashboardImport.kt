/*
 * Turns a change in a gateway's selected objects into dashboard edits and saves them.
 * gatewayImportDocument works on one document. It drops entity modules for deselected objects from
 * every page, and adds newly selected objects to the selected page's layout. It counts how many
 * were placed and how many were left over. importGatewayDevices takes the configuration lock and
 * checks that the stored connection already holds the new selection. It then runs the import on
 * two stored documents and saves each one that changed.
 */
package com.fenberix.app

import android.content.Context
import java.security.NoSuchAlgorithmException

@Throws(NoSuchAlgorithmException::class)
internal fun gatewayImportDocument(
    document: HaDashboardDocument,
    selection: GatewaySetupSelection,
): GatewayDocumentImport {
    // The source key must match one of the two shapes, or require throws IllegalArgumentException
    // before any work.
    require(
        selection.sourceKey.matches(
            Regex(
                "(?:google-home:[0-9a-f]{32}|" +
                    "cloud-maison:(?:legrand|netatmo|home-connect):[0-9a-f]{32})",
            ),
        ),
    )
    require(selection.before.size <= 100 && selection.after.size <= 100)
    require((selection.before + selection.after).all(::validHaDashboardEntity))
    // Objects present before but not after are removed; for example, with before {a, b} and after
    // {b, c}, only a's entity id is removed and only c is considered for adding.
    val removed = (selection.before - selection.after).mapTo(mutableSetOf()) { object_ ->
        commonHaEntityId(selection.sourceKey, object_)
    }
    // Removal applies to every page, not only the selected one.
    val base = document.copy(
        pages = document.pages.map { page ->
            page.copy(
                layout = page.layout.copy(
                    modules = page.layout.modules.filterNot {
                        it.kind == "entity" && it.entityId in removed
                    },
                ),
            )
        },
    )
    var layout = base.selected.layout
    // Ids are collected after removal and across all pages, so an object already shown on any page
    // is skipped without counting as remaining.
    val seen = base.pages.flatMap { it.layout.modules }
        .filter { it.kind == "entity" }
        .mapTo(mutableSetOf()) { it.entityId }
    var imported = 0
    var remaining = 0
    (selection.after - selection.before).sorted().forEach { object_ ->
        val entityId = commonHaEntityId(selection.sourceKey, object_)
        if (entityId in seen) return@forEach
        // Only a custom selected view accepts new modules; otherwise every new object counts as
        // remaining.
        if (base.selected.viewKind != "custom") {
            remaining++
            return@forEach
        }
        // The module id comes from a hash of the source key and object, joined by a NUL character
        // and cut to 32 characters, so the same pair always gets the same id.
        val next = layout.add(entityId, "gateway_" + commonHaHash("${selection.sourceKey}\u0000$object_")
            .take(32))
        // Keep the result only if the entity was placed and every existing module survived in order.
        if (next.modules.any { it.kind == "entity" && it.entityId == entityId } &&
            next.modules.filter { module -> layout.modules.any { it.id == module.id } } == layout.modules
        ) {
            // Recording the id stops a later object that maps to the same entity id from being
            // placed twice.
            seen += entityId
            imported++
            layout = next
        } else remaining++
    }
    // The caller compares this document with its input to decide whether a save is needed.
    return GatewayDocumentImport(
        base.update(base.selectedId, layout),
        imported,
        remaining,
    )
}

internal fun importGatewayDevices(context: Context, selection: GatewaySetupSelection): Boolean {
    // The shared monitor serialises this import with other configuration reads and writes.
    synchronized(ConfigurationAccess.monitor) {
        // No change in the selection means nothing to import.
        if (selection.before == selection.after) return true
        // An unknown prefix, a missing connection or any load exception yields null, which fails
        // the check below.
        val current = try {
            when {
                selection.sourceKey.startsWith("google-home:") ->
                    GoogleHomeConnectionStore(context).load()
                        ?.let { it.sourceKey to it.selected }

                selection.sourceKey.startsWith("cloud-maison:") ->
                    CloudMaisonConnectionStore(context).load()
                        .find { it.sourceKey == selection.sourceKey }
                        ?.let { it.sourceKey to it.selected }

                else -> null
            }
        } catch (e: Exception) {
            null
        }
        // The import goes ahead only when the stored connection for this key already holds the new
        // selection; otherwise nothing is written.
        if (current != (selection.sourceKey to selection.after)) return false
        val store = HaDashboardStore(
            context,
            "https://dashboard.example/common",
        )
        var complete = true
        // Each listed document kind is handled on its own, so a failure in one does not stop the
        // other.
        listOf(3, 6).forEach { kind ->
            try {
                val previous = store.document(kind)
                val imported = gatewayImportDocument(previous, selection)
                // Leftover objects mark the result incomplete, but the partly imported document is
                // still saved.
                if (imported.remaining != 0) complete = false
                // An unchanged document skips saving; a save that returns false falls through and
                // marks the import incomplete.
                if (imported.document == previous || store.saveDocument(imported.document)) return@forEach
            } catch (e: Exception) {
                // A failed read, import or save leaves the import incomplete.
            }
            complete = false
        }
        return complete
    }
}

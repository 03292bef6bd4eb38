/*
 * Treats modules whose entity starts with script. as favorites: one helper strips them from every
 * page, the other copies them page by page from a full document onto a compatible one, returning
 * null whenever any cannot be placed.
 */
package com.fenberix.app

fun haRollbackDocument(document: HaDashboardDocument): HaDashboardDocument =
    document.copy(
        pages = document.pages.map { page ->
            page.copy(
                layout = page.layout.copy(
                    modules = page.layout.modules.filterNot { it.entityId.startsWith("script.") },
                ),
            )
        },
    )

fun reconcileHaFavorites(full: HaDashboardDocument, compatible: HaDashboardDocument): HaDashboardDocument? {
    // Mismatched column counts on the selected page abort the merge.
    if (full.selected.layout.columns != compatible.selected.layout.columns) return null
    val pages = compatible.pages.map { page ->
        val server = full.pages.find { it.id == page.id }
        var layout = page.layout
        val favorites = (server?.layout?.modules ?: emptyList()).filter { it.entityId.startsWith("script.") }
        for (favorite in favorites) {
            if (layout.modules.size >= 30 || layout.modules.any { it.id == favorite.id }) return null
            layout =
                if (favorite.x < 0 || favorite.y < 0 || favorite.x + favorite.width > layout.gridColumns) layout.insert(favorite)
                else if (layout.modules.any { HaDashboardLayout.overlaps(it, favorite) }) layout.insert(favorite)
                else layout.copy(modules = layout.modules + favorite)
            if (layout.modules.none { it.id == favorite.id }) return null
        }
        page.copy(layout = layout)
    }
    return compatible.copy(pages = pages)
}

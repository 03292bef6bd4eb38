package com.fenberix.app

import java.nio.charset.CharacterCodingException
import org.json.JSONException

/** Drop Counter cards and replace Counter-only icon keys with their defaults. */
internal fun haCounterProjection(document: HaDashboardDocument): HaDashboardDocument =
    document.copy(pages = document.pages.map { page ->
        page.copy(
            icon = page.icon.takeUnless { it in haCounterNewIconKeys } ?: "home",
            layout = page.layout.copy(modules = page.layout.modules.filterNot { it.kind == "counter" }.map {
                it.copy(icon = it.icon.takeUnless { key -> key in haCounterNewIconKeys } ?: "auto")
            })
        )
    })

/** True when any page or module uses a Counter card or a Counter-only icon key. */
internal fun haNeedsCounterStorage(document: HaDashboardDocument): Boolean =
    document.pages.any { page ->
        page.icon in haCounterNewIconKeys ||
        page.layout.modules.any { module -> module.kind == "counter" || module.icon in haCounterNewIconKeys }
    }

/**
 * Put the Counter cards and Counter-only icons found on the full document back into a compatible
 * projection. Returns null when the column counts differ, a Counter id already exists, the 30-card
 * cap is reached, or a Counter card cannot be placed.
 */
internal fun reconcileHaCounters(
    full: HaDashboardDocument,
    compatible: HaDashboardDocument,
    // Projection the compatible document was derived from; icons still equal to it count as unchanged.
    preimage: HaDashboardDocument = haCounterProjection(full)
): HaDashboardDocument? {
    // Counter x and width only make sense in the same column count, so a mismatch gives up.
    if (full.selected.layout.columns != compatible.selected.layout.columns) return null
    val pages = compatible.pages.map { page ->
        val oldPage = full.pages.find { it.id == page.id }
        val unchangedSince = preimage.pages.find { it.id == page.id }
        val preserved = page.layout.modules.map { module ->
            val old = oldPage?.layout?.modules?.find { it.id == module.id }
            val was = unchangedSince?.layout?.modules?.find { it.id == module.id }
            // An icon counts as unchanged only when it still equals the preimage, so an edited
            // icon is never overwritten by the Counter-only key.
            val unchanged = old != null && module.icon == was?.icon
            if (old != null && old.icon in haCounterNewIconKeys && unchanged) module.copy(icon = old.icon) else module
        }
        var layout = page.layout.copy(modules = preserved)
        for (counter in (oldPage?.layout?.modules.orEmpty().filter { it.kind == "counter" })) {
            // The cap is checked before each add; an existing id means the slot is taken.
            if (layout.modules.size >= 30 || layout.modules.any { it.id == counter.id }) return null
            // The card keeps its old position when it fits and overlaps nothing; otherwise insert
            // chooses one.
            layout = if (counter.x + counter.width <= layout.gridColumns &&
                layout.modules.none { HaDashboardLayout.overlaps(it, counter) }) {
                layout.copy(modules = layout.modules + counter)
            } else layout.insert(counter)
            // If insert could not place the card, its id is absent.
            if (layout.modules.none { it.id == counter.id }) return null
        }
        page.copy(icon = if (oldPage != null && oldPage.icon in haCounterNewIconKeys && page.icon == unchangedSince?.icon) oldPage.icon else page.icon, layout = layout)
    }
    return compatible.copy(pages = pages)
}

/** Add Counter-compatible v9 and v8 rows, plus rollback preimages, for every v10 backup row. */
@Throws(CharacterCodingException::class, JSONException::class)
internal fun haCounterRestorePreferences(documents: Map<String, String>): Map<String, String> {
    // Suffixes must be unique, or a derived v9 or v8 row would overwrite a supplied row with the
    // same suffix.
    require(documents.keys.map { it.substringAfter('-') }.distinct().size == documents.size)
    val result = linkedMapOf<String, String>()
    for ((key, value) in documents) {
        require(backupDashboardKey.matches(key))
        result[key] = value
        if (key.startsWith("v10-")) {
            // The key's last character is read as a digit; digitToInt throws on a non-digit.
            val v9 = haFineGrid(backupDashboard(value, key.last().digitToInt()))
            result["v9-" + key.substringAfter('-')] = haCounterProjection(v9).encode()
            result["v8-" + key.substringAfter('-')] = haRollbackDocument(haCounterProjection(v9)).encode()
            // Each preimage equals the row it pairs with, so reconciling later can tell which
            // icons were left unchanged.
            result[key + "-rollback-preimage"] = haCounterProjection(v9).encode()
            result["v9-" + key.substringAfter('-') + "-rollback-preimage"] =
                haRollbackDocument(haCounterProjection(v9)).encode()
        }
    }
    return result
}

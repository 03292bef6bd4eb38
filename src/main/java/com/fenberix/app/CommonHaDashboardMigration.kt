/*
 * Folds the legacy Home Assistant dashboards of several sources into one common Maison dashboard
 * for each column count. commonDashboardStore reads the relevant preference strings under a shared
 * lock. planCommonHaDashboardMigration then reads the common document and each unimported source
 * through readCommonHaLegacyDocument, merges them with migrateCommonHaDashboard, and returns the
 * preference writes to commit. Every document passes checkedCommonDocument, which converts it to
 * the fine grid and enforces page, module and round-trip limits. Imported sources are recorded by
 * hash both in the document and in a separate import list, so a recorded source is skipped by
 * later runs.
 */
package com.fenberix.app

import android.content.Context
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns every failed migration check into the same IOException, so callers see one exception type
 * for any conflicting or malformed save.
 */
private fun migrationRequire(value: Boolean) {
    if (!value) throw IOException("Maison dashboard migration conflict")
}

/**
 * Validates a document and returns its fine-grid form, which is what callers keep; the per-module
 * checks run on the converted pages, so a module passes only if it is still valid after
 * conversion.
 */
private fun checkedCommonDocument(doc: HaDashboardDocument, columns: Int): HaDashboardDocument {
    // Requires 1 to 12 pages, each with the requested column count and at most 30 modules; a
    // document laid out for another column count is rejected before conversion.
    migrationRequire(
        doc.pages.size in 1..12 &&
            doc.pages.all {
                it.layout.columns == columns && it.layout.modules.size <= 30
            }
    )
    val fine = haFineGrid(doc)
    for (page in fine.pages) {
        migrationRequire(page.layout.modules.map { it.id }.distinct().size == page.layout.modules.size)
        for (module in page.layout.modules) {
            migrationRequire(validHaDashboardId(module.id) && module.kind in (haLocalBlockKinds + "entity"))
            // Local blocks carry no entity, while every other module must name a valid one.
            migrationRequire(if (module.local) module.entityId.isEmpty() else validHaDashboardEntity(module.entityId))
            migrationRequire(module.body.length <= 2000)
            if (module.kind == "room_air") migrationRequire(haRoomAirBindings(module.body) != null)
            if (module.kind == "counter") migrationRequire(HaCounterSpec.decode(module.body) != null)
        }
    }
    // The document must survive an encode/decode round trip unchanged.
    migrationRequire(HaDashboardDocument.decode(fine.encode(), columns) == fine)
    return fine
}

/**
 * Merges each legacy dashboard whose source is not yet recorded into the current common document,
 * in list order. Returns the merged document together with the updated set of source hashes, which
 * is also stored on the document.
 */
fun migrateCommonHaDashboard(
    current: HaDashboardDocument?,
    imported: Set<String>,
    legacy: List<CommonHaLegacyDashboard>,
    columns: Int
): CommonHaMigrationResult {
    // Duplicate source keys are rejected up front because each source is recorded only by the hash
    // of its key.
    migrationRequire(columns in setOf(3, 4, 6) && legacy.map { it.sourceKey }.distinct().size == legacy.size)
    var document = current?.let { checkedCommonDocument(it, columns) }
        ?: HaDashboardDocument.initial(HaDashboardLayout(columns, emptyList(), 2))
    val seen = (imported + current?.commonImports.orEmpty()).toMutableSet()
    // Stays true only until the first source is actually merged; it lets that first import replace
    // an empty default home and supply the selected page.
    var creating = current == null
    for (entry in legacy) {
        val sourceHash = commonHaHash(entry.sourceKey)
        // Sources already recorded, whether in the stored list or in the document's own record,
        // are skipped without being validated.
        if (sourceHash in seen) continue
        val input = checkedCommonDocument(entry.document, columns)
        val replaceDefaultHome = creating && document.pages.size == 1 &&
            document.pages.single().layout.modules.isEmpty()
        // The empty default home page is kept only when the import brings its own default home to merge into it.
        val pages = if (replaceDefaultHome &&
            input.pages.none { it.id == "home" && it.title.isEmpty() }
        ) {
            emptyList()
        } else {
            document.pages
        }.toMutableList()
        var remappedSelected: String? = null
        for (page in input.pages) {
            // Pages are matched by role, not id: an untitled home page merges into the untitled
            // home page, a titled page into the first page with the same title, and an untitled
            // non-home page never matches. For example, two sources that both have a page titled
            // Kitchen end up with one Kitchen page holding both sets of modules.
            val defaultHome = page.id == "home" && page.title.isEmpty()
            val matchIndex = pages.indexOfFirst { target ->
                if (defaultHome) target.id == "home" && target.title.isEmpty()
                else page.title.isNotEmpty() && target.title == page.title
            }
            val target = pages.getOrNull(matchIndex)
            // An unmatched page keeps its id when that id is free; otherwise it gets one hashed
            // from the source key and page id, joined by a NUL character.
            val id = target?.id
                ?: page.id.takeUnless { id -> pages.any { it.id == id } }
                ?: "p_${commonHaHash(entry.sourceKey + "\u0000" + page.id)}"
            // A new page starts from the imported layout's settings with no modules, so its
            // modules are added through the same placement steps as merged ones.
            var layout = target?.layout ?: page.layout.copy(modules = emptyList())
            // The merged page has to fit within the per-page module limit.
            migrationRequire(layout.modules.size + page.layout.modules.size <= 30)
            for (module in page.layout.modules) {
                // A module id already taken on the target page is replaced by one hashed from the
                // source key, page id and module id.
                val moduleId = module.id.takeUnless { id -> layout.modules.any { it.id == id } }
                    ?: "m_${commonHaHash(entry.sourceKey + "\u0000" + page.id + "\u0000" + module.id)}"
                // Entity references are rewritten through commonHaEntityId with the source key,
                // whether they sit in room air bindings, counter ids or entity modules; other
                // kinds only get the new id.
                val remapped = when (module.kind) {
                    "room_air" -> {
                        val bindings = haRoomAirBindings(module.body)
                            ?: throw IOException("Invalid Maison air bindings")
                        module.copy(
                            id = moduleId,
                            body = haRoomAirBody(bindings.map {
                                it.copy(entityId = commonHaEntityId(entry.sourceKey, it.entityId))
                            }) ?: throw IOException("Maison air bindings exceed storage limits")
                        )
                    }
                    "counter" -> {
                        val spec = HaCounterSpec.decode(module.body)
                            ?: throw IOException("Invalid Maison counter")
                        module.copy(
                            id = moduleId,
                            body = try {
                                spec.copy(ids = spec.ids.map { commonHaEntityId(entry.sourceKey, it) }).encode()
                            } catch (error: Exception) {
                                throw IOException("Maison counter exceeds storage limits")
                            }
                        )
                    }
                    "entity" -> module.copy(
                        id = moduleId,
                        entityId = commonHaEntityId(entry.sourceKey, module.entityId)
                    )
                    else -> module.copy(id = moduleId)
                }
                // A module overlapping an existing one is placed through layout.insert; otherwise
                // it is appended at its own position.
                val nextLayout = if (layout.modules.any { HaDashboardLayout.overlaps(it, remapped) }) {
                    layout.insert(remapped)
                } else {
                    layout.copy(modules = layout.modules + remapped)
                }
                // Placement must grow the page by exactly one module and keep the remapped id.
                migrationRequire(
                    nextLayout.modules.size == layout.modules.size + 1 &&
                        nextLayout.modules.any { it.id == remapped.id }
                )
                layout = nextLayout
            }
            // Pages can be merged only when they share the same view kind.
            migrationRequire(target == null || target.viewKind == page.viewKind)
            val destination = target ?: page.copy(id = id)
            // The merged page keeps the target's id and other fields, and adds the imported page's
            // count kinds to its own.
            val remappedPage = destination.copy(
                layout = layout,
                countKinds = destination.countKinds + page.countKinds
            )
            if (target == null) {
                // The 12-page limit is checked before adding, so the page count never exceeds what
                // checkedCommonDocument accepts.
                migrationRequire(pages.size < 12)
                pages.add(remappedPage)
            } else pages[matchIndex] = remappedPage
            if (page.id == input.selectedId) remappedSelected = remappedPage.id
        }
        // Only the first merged source can change the selected page. Later ones, or a first import
        // whose selected page was not found, keep the document's selection.
        document = checkedCommonDocument(
            HaDashboardDocument(pages, remappedSelected.takeIf { creating } ?: document.selectedId),
            columns
        )
        // The hash is recorded only after the merged document has passed its checks.
        seen.add(sourceHash)
        creating = false
    }
    return CommonHaMigrationResult(
        document.copy(commonImports = seen.toSet()),
        seen.toSet()
    )
}

/** Reads the newest valid legacy dashboard generation stored for [base]. */
fun readCommonHaLegacyDocument(values: Map<String, String>, base: String, columns: Int): HaDashboardDocument? {
    // The part of the storage key after its first dash is shared by every stored generation of
    // this base and column count; key(version) adds only the version prefix.
    val hash = haDashboardStorageKey(homeAssistantBaseUrl(base), columns).substringAfter('-')
    fun key(version: Int) = "v$version-$hash"
    fun document(text: String): HaDashboardDocument {
        // Raw JSON is checked for size, field types and string lengths, so oversized or mistyped
        // fields raise the migration error before decode runs.
        migrationRequire(text.length <= 1048576)
        val pages = JSONObject(text).getJSONArray("pages")
        for (pageIndex in 0 until pages.length()) {
            val page = pages.getJSONObject(pageIndex)
            migrationRequire(page.opt("id") is String && page.opt("title") is String && page.getString("title").length <= 40)
            val modules = page.getJSONObject("layout").getJSONArray("modules")
            migrationRequire(modules.length() <= 30)
            for (moduleIndex in 0 until modules.length()) {
                val module = modules.getJSONObject(moduleIndex)
                migrationRequire(module.opt("id") is String && module.opt("entityId") is String)
                listOf("body" to 2000, "title" to 80).forEach { (name, limit) ->
                    if (module.has(name)) migrationRequire(module.opt(name) is String && module.getString(name).length <= limit)
                }
            }
        }
        return checkedCommonDocument(HaDashboardDocument.decode(text, columns), columns)
    }
    // Every stored rollback preimage has to be valid.
    listOf(9, 10).forEach { version -> values["${key(version)}-rollback-preimage"]?.let(::document) }
    // Decodes every present generation from 3 to 10; an invalid one aborts the read instead of
    // being skipped.
    val live = (3..10).mapNotNull { version -> values[key(version)]?.let { version to document(it) } }.toMap()
    val backend = (8 downTo 3).firstNotNullOfOrNull { version -> live[version] }
    val favoritesDoc = live[9] ?: backend
    // Generation 9 holds favorites layered over the newest backend generation (3 to 8). When both
    // exist and the backend still equals v9's stored or derived rollback preimage, v9 is used as
    // is. Otherwise the two are reconciled and their import records joined. When only one exists,
    // that one is used.
    val favorites = if (live[9] == null || backend == null) favoritesDoc else {
        val favoritesPreimage = values[key(9) + "-rollback-preimage"]?.let(::document)
            ?: haRollbackDocument(live.getValue(9))
        if (backend == favoritesPreimage) favoritesDoc else {
            reconcileHaFavorites(live.getValue(9), backend)?.copy(
                commonImports = live.getValue(9).commonImports + backend.commonImports
            ) ?: throw IOException("Maison favorites rollback conflict")
        }
    }
    // Generation 10 adds counters over the favorites result. It is returned as is when there are
    // no favorites or they still equal its preimage; otherwise counters and favorites are
    // reconciled, their imports joined and the result checked again.
    live[10]?.let { counters ->
        val countersPreimage = values[key(10) + "-rollback-preimage"]?.let(::document) ?: haCounterProjection(counters)
        return if (favorites == null || favorites == countersPreimage) counters else {
            (reconcileHaCounters(counters, favorites, countersPreimage)
                ?: throw IOException("Maison counters rollback conflict"))
                .let { it.copy(commonImports = counters.commonImports + it.commonImports) }
                .let { checkedCommonDocument(it, columns) }
        }
    }
    favorites?.let { return it }
    // As a last resort, reads a plain layout stored under key v2 or under the base storage key; a
    // 3-column request reads the 4-column key.
    val oldestLayout = values[key(2)]
        ?: values[haDashboardStorageKey(homeAssistantBaseUrl(base), if (columns == 3) 4 else columns)]
        ?: return null
    val legacy = JSONObject(oldestLayout)
    val modules = legacy.getJSONArray("modules").length()
    // The layout JSON is limited to 131072 characters, 30 modules and format versions 1 to 6, and
    // decoding must keep every module.
    migrationRequire(oldestLayout.length <= 131072 && modules <= 30 && legacy.getInt("version") in 1..6)
    val layout = HaDashboardLayout.decode(oldestLayout, columns)
    migrationRequire(layout.modules.size == modules)
    return checkedCommonDocument(HaDashboardDocument.initial(layout), columns)
}

/**
 * The import list is keyed by column count, so each column count tracks its own imported sources.
 */
private fun commonImportKey(columns: Int) =
    "common-maison-imports-v1-${commonHaHash(COMMON_MAISON_BASE)}-$columns"

/**
 * Computes the common document for one column count and the preference writes that persist it; an
 * empty write map means nothing needs to be stored.
 */
fun planCommonHaDashboardMigration(
    values: Map<String, String>,
    sources: List<HaDashboardSource>,
    columns: Int
): CommonHaMigrationPlan {
    // The stored import list must be a JSON array of at most 256 distinct 64-character lowercase
    // hex hashes.
    val imported = values[commonImportKey(columns)]?.let { text ->
        migrationRequire(text.length <= 131072)
        val array = JSONArray(text)
        migrationRequire(array.length() <= 256)
        (0 until array.length()).map { array.getString(it) }.let { ids ->
            migrationRequire(ids.distinct().size == ids.size && ids.all { it.matches(Regex("[0-9a-f]{64}")) })
            ids.toSet()
        }
    }.orEmpty()
    val current = readCommonHaLegacyDocument(values, COMMON_MAISON_BASE, columns)
    // An import list without a common document is treated as a conflict.
    migrationRequire(current != null || imported.isEmpty())
    val seen = imported + current?.commonImports.orEmpty()
    // Recorded sources are not read at all, and sources with no stored dashboard are dropped.
    val legacy = sources.filter { commonHaHash(it.key) !in seen }.mapNotNull { source ->
        readCommonHaLegacyDocument(values, source.layoutBase, columns)?.let {
            CommonHaLegacyDashboard(source.key, it)
        }
    }
    val result = migrateCommonHaDashboard(current, seen, legacy, columns)
    // Nothing is written when an existing document is unchanged, no source is new, and the stored
    // import list already matches.
    if (current != null && legacy.isEmpty() && result.document == current && imported == seen) {
        return CommonHaMigrationPlan(result, emptyMap())
    }
    migrationRequire(result.imported.size <= 256)
    val hash = haDashboardStorageKey(homeAssistantBaseUrl(COMMON_MAISON_BASE), columns).substringAfter('-')
    // Writes three generations: v10 holds the full document, v9 its counter projection, and v8 the
    // rollback of that projection. Each rollback preimage is the generation written just below it.
    // On the next read, the backend therefore equals v9's preimage and the favorites equal v10's
    // preimage, so v10 is returned without reconciling.
    val projected = result.document.encode()
    val v9 = haCounterProjection(result.document).encode()
    val v8 = haRollbackDocument(haCounterProjection(result.document)).encode()
    migrationRequire(projected.length <= 1048576 && v9.length <= 1048576)
    return CommonHaMigrationPlan(
        result,
        linkedMapOf(
            "v10-$hash" to projected,
            "v9-$hash" to v9,
            "v8-$hash" to v8,
            "v10-$hash-rollback-preimage" to v9,
            "v9-$hash-rollback-preimage" to v8,
            commonImportKey(columns) to JSONArray(result.imported.sorted()).toString()
        )
    )
}

/** Migrates the legacy dashboards into the common Maison dashboard and opens its store. */
fun commonDashboardStore(context: Context, sources: List<HaDashboardSource>, columns: Int): HaDashboardStore {
    try {
        // Holding ConfigurationAccess.monitor keeps the read, plan and commit together against
        // other code that takes the same monitor.
        synchronized(ConfigurationAccess.monitor) {
            val values = context.getSharedPreferences("fenberix-ha-dashboard", Context.MODE_PRIVATE)
            // Passes on only generation keys for 3, 4 and 6 columns, their rollback preimages and
            // the import lists; a non-string value under such a key aborts the migration.
            val legacy = values.all
                .filterKeys {
                    it.matches(Regex("v[0-9]+-[0-9a-f]{64}-[346](?:-rollback-preimage)?")) ||
                        it.startsWith("common-maison-imports-v1-")
                }
                .mapValues { (_, value) -> (value as? String) ?: throw IOException("Invalid Maison dashboard save") }
            val plan = planCommonHaDashboardMigration(legacy, sources, columns)
            if (plan.writes.isNotEmpty()) {
                val editor = values.edit()
                plan.writes.forEach { (key, value) -> editor.putString(key, value) }
                // commit applies every planned key in one synchronous edit, and a false result is
                // raised as an IOException.
                if (!editor.commit()) throw IOException("Maison dashboard import failed")
            }
        }
        return HaDashboardStore(context, COMMON_MAISON_BASE)
    } catch (error: IOException) {
        throw error
    } catch (error: Exception) {
        throw IOException("Maison dashboard migration failed")
    }
}

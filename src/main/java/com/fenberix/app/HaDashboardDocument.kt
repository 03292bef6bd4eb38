/*
 * An immutable, multi-page dashboard model. Each edit returns either a new copy or `this`
 * unchanged when the input is rejected, and `init` rechecks every invariant on each construction.
 * `selectedId` picks the page that `update`, `transfer` and `counts` mostly act on. `encode`
 * writes the JSON that `decode` reads back, and `decode` checks versions and sizes before the
 * constructor's own checks.
 */
package com.fenberix.app

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

data class HaDashboardDocument(
    val pages: List<HaDashboardPage>,
    val selectedId: String,
    val commonImports: Set<String> = emptySet(),
) {
    init {
        // A document holds 1 to 12 pages, each with a distinct id.
        require(pages.size in 1..12); require(pages.map { it.id }.distinct().size == pages.size)
        require(pages.all { it.viewKind in setOf("custom", "home", "room", "watch") && it.countKinds.all(haRoomCountKinds::contains) && validHaDashboardId(it.id) && it.title.length <= 40 && it.icon in haDashboardIconKeys })
        // Every page must use the same column count, which lets modules move between pages without
        // refitting.
        require(pages.any { it.id == selectedId }); require(pages.map { it.layout.columns }.distinct().size == 1)
        // Each import is a 64-character lowercase hex string, with at most 256 of them.
        require(commonImports.size <= 256 && commonImports.all { it.matches(Regex("[0-9a-f]{64}")) })
    }
    /**
     * `first` cannot throw here, because `init` requires a page whose id is `selectedId`.
     */
    val selected: HaDashboardPage get() = pages.first { it.id == selectedId }
    fun select(id: String): HaDashboardDocument = if (pages.none { it.id == id }) this else copy(selectedId = id)
    /**
     * A new page takes the selected page's columns and gridScale and becomes the selection. The
     * call returns `this` when 12 pages exist, when the cleaned title is empty, or when the id is
     * invalid or already used.
     */
    fun add(title: String, icon: String = "home", id: String = UUID.randomUUID().toString()) = cleanHaDashboardText(title, 40).let { text ->
        if (pages.size >= 12 || text.isEmpty() || !validHaDashboardId(id) || pages.any { it.id == id }) this else
            copy(pages = pages + HaDashboardPage(id, text, icon.takeIf { it in haDashboardIconKeys } ?: "home",
                HaDashboardLayout(selected.layout.columns, gridScale = selected.layout.gridScale)), selectedId = id)
    }
    fun rename(id: String, title: String, icon: String): HaDashboardDocument {
        // An unknown id still returns a copy, with the pages unchanged.
        val text = cleanHaDashboardText(title, 40); if (text.isEmpty()) return this
        return copy(pages = pages.map { if (it.id == id) it.copy(title = text, icon = icon.takeIf { key -> key in haDashboardIconKeys } ?: "home") else it })
    }
    fun reorder(id: String, delta: Int): HaDashboardDocument {
        val from = pages.indexOfFirst { it.id == id }; if (from < 0) return this
        // The target index is clamped. For example, with 3 pages, moving index 0 by 5 gives index
        // 2. After `removeAt`, index 2 equals the new size, so `add` appends the page at the end.
        val to = (from + delta).coerceIn(0, pages.lastIndex); val list = pages.toMutableList()
        list.add(to, list.removeAt(from)); return copy(pages = list)
    }
    fun remove(id: String): HaDashboardDocument {
        // The last remaining page can never be removed.
        if (pages.size == 1 || pages.none { it.id == id }) return this
        // When the selected page is removed, the selection falls back to the first remaining page.
        val list = pages.filterNot { it.id == id }; return copy(pages = list, selectedId = if (selectedId == id) list.first().id else selectedId)
    }
    /**
     * A layout with a different column count is refused, since keeping it would break the
     * shared-columns rule in `init`.
     */
    fun update(id: String, layout: HaDashboardLayout): HaDashboardDocument =
        if (layout.columns != selected.layout.columns) this else copy(pages = pages.map { if (it.id == id) it.copy(layout = layout) else it })
    /**
     * When pages differ in gridScale, the move is handed to the document returned by `haFineGrid`.
     */
    fun transfer(moduleId: String, targetId: String): HaDashboardDocument = if (pages.map { it.layout.gridScale }.distinct().size > 1) haFineGrid(this).transfer(moduleId, targetId) else run {
        val target = pages.firstOrNull { it.id == targetId } ?: return@run this
        // Moving to the selected page itself, or to a page already holding 30 modules, does
        // nothing.
        if (targetId == selectedId || target.layout.modules.size >= 30) return@run this
        val module = selected.layout.modules.firstOrNull { it.id == moduleId } ?: return@run this
        if (target.layout.modules.any { it.id == moduleId }) return@run this
        // If `insert` cannot place the module, nothing changes. Otherwise the module is taken off
        // the selected page and then placed on the target.
        val landed = target.layout.insert(module); if (landed.modules.none { it.id == moduleId }) this
        else update(selectedId, selected.layout.remove(moduleId)).update(targetId, landed)
    }
    /**
     * Any unknown kind rejects the whole set, and only the selected page's kinds are replaced.
     */
    fun counts(kinds: Set<String>): HaDashboardDocument = if (!kinds.all(haRoomCountKinds::contains)) this else
        copy(pages = pages.map { if (it.id == selectedId) it.copy(countKinds = kinds.toSet()) else it })
    /**
     * Imports are written sorted, and count kinds are written in `haRoomCountKinds` order, so
     * equal documents encode identically.
     */
    fun encode(): String = JSONObject().put("version", 1).put("selectedId", selectedId)
        .put("commonImports", JSONArray(commonImports.sorted())).put("pages", JSONArray().also { array -> pages.forEach { page ->
            array.put(JSONObject().put("id", page.id).put("title", page.title).put("icon", page.icon)
                .put("layout", JSONObject(page.layout.encode())).put("viewKind", page.viewKind)
                .put("countKinds", JSONArray(haRoomCountKinds.filter(page.countKinds::contains))))
        } }).toString()
    companion object {
        // The empty title passes here because only `add` and `rename` reject empty titles.
        fun initial(layout: HaDashboardLayout) = HaDashboardDocument(listOf(HaDashboardPage("home", "", "home", layout)), "home")
        fun decode(value: String, columns: Int): HaDashboardDocument {
            // Input above 1 MiB is refused before any parsing.
            require(value.length <= 1_048_576); val json = JSONObject(value); require(json.getInt("version") == 1)
            val array = json.getJSONArray("pages"); require(array.length() in 1..12)
            val pages = (0 until array.length()).map { index -> val page = array.getJSONObject(index)
                val layoutJson = page.getJSONObject("layout")
                // Layouts may be version 1 to 6 with at most 30 modules. From version 6 on,
                // gridScale must be 1 or 2.
                require(layoutJson.getInt("version") in 1..6 && layoutJson.getJSONArray("modules").length() <= 30)
                if (layoutJson.getInt("version") >= 6) require(layoutJson.getInt("gridScale") in 1..2)
                val layout = HaDashboardLayout.decode(layoutJson.toString(), columns)
                // If the layout decoder dropped any module, the whole document is rejected.
                require(layout.modules.size == layoutJson.getJSONArray("modules").length())
                HaDashboardPage(page.getString("id"), cleanHaDashboardText(page.getString("title"), 40),
                    page.optString("icon", "home").takeIf { it in haDashboardIconKeys } ?: "home",
                    layout,
                    // Pages without countKinds show every kind
                    if (page.has("countKinds")) page.getJSONArray("countKinds").let { kinds ->
                        require(kinds.length() <= 3)
                        // At most 3 kinds are allowed, and each must be a known kind.
                        kinds.let { k -> (0 until k.length()).map(k::getString) }.also {
                            require(it.all(haRoomCountKinds::contains))
                        }.toSet()
                    } else haRoomCountKinds,
                    page.optString("viewKind", "custom")) }
            val imports = if (json.has("commonImports")) json.getJSONArray("commonImports").let { values ->
                require(values.length() <= 256)
                // Duplicate imports are rejected rather than merged, and their hex format is
                // checked in `init`.
                values.let { (0 until it.length()).map(it::getString) }.also { require(it.distinct().size == it.size) }.toSet() } else emptySet()
            // The constructor enforces the remaining rules, such as unique ids, a present
            // `selectedId` and a known `viewKind`.
            return HaDashboardDocument(pages, json.getString("selectedId"), imports)
        }
    }
}

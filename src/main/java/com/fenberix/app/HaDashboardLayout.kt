/*
 * Holds an immutable grid of dashboard modules and returns a new layout from every change. Public
 * mutators build or alter a module and route it through placeNew or edit, which clamp geometry
 * with normalized and use overlaps and freePosition to keep modules from intersecting. Coordinates
 * are in units of gridColumns, so gridScale must already be settled before modules are placed.
 * encode writes version 6 JSON, and decode reads versions 1 to 6, migrating and validating each
 * module and falling back to an empty layout on any failure.
 */
package com.fenberix.app

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * columns is the coarse column count, and gridScale 2 doubles it into a finer grid that all module
 * x and width values are measured in.
 */
data class HaDashboardLayout(
    val columns: Int,
    val modules: List<HaDashboardModule> = emptyList(),
    val gridScale: Int = 1
) {
    /**
     * Construction throws IllegalArgumentException for unsupported column counts or scales, so
     * callers must pass 3, 4 or 6 columns and a scale of 1 or 2.
     */
    init {
        require(columns in setOf(3, 4, 6))
        require(gridScale in 1..2)
    }

    /**
     * For example, 4 columns at scale 2 give 8 grid columns.
     */
    val gridColumns: Int get() = columns * gridScale

    /**
     * Converts a coarse layout to the fine grid by doubling x and width only; y and height stay
     * unchanged because rows are not subdivided.
     */
    fun fineGrid(): HaDashboardLayout {
        if (gridScale == 2) return this
        // This throws unless every module fits the coarse grid, so a module at x=1 with width 2 in
        // 4 columns becomes x=2 with width 4 in 8 columns.
        require(modules.all { it.x in 0 until columns && it.width in 1..columns && it.x + it.width <= columns })
        return copy(
            modules = modules.map { it.copy(x = it.x * 2, width = it.width * 2) },
            gridScale = 2
        )
    }

    /**
     * An invalid entity throws, but a full layout, a duplicate id or a malformed id returns the
     * layout unchanged.
     */
    fun add(entity: String, id: String = UUID.randomUUID().toString()): HaDashboardLayout {
        require(validHaDashboardEntity(entity))
        // The cap of 30 modules matches the limit decode enforces.
        if (modules.size >= 30 || modules.any { it.id == id } || !Regex("[A-Za-z0-9_-]{1,80}").matches(id)) return this
        // New entities go right below the last heading, if there is one.
        val heading = modules.lastOrNull { it.kind == "heading" }?.let { it.y + 1 } ?: 0
        // The default width equals gridScale, which is one coarse column, and the height is one
        // row.
        var module = HaDashboardModule(id, entity, 0, heading, gridScale, 1)
        // The domain is the text before the first dot, so "weather.home" spans the full width and
        // is two rows tall.
        when (entity.substringBefore('.')) {
            "camera" -> module = module.copy(width = gridColumns)
            "alarm_control_panel" -> module = module.copy(width = gridColumns)
            "weather" -> module = module.copy(width = gridColumns, height = 2)
        }
        return placeNew(module)
    }

    /**
     * If add declines the module, edit finds no module with that id and the unchanged layout comes
     * back.
     */
    fun addAir(entity: String, type: String, id: String = UUID.randomUUID().toString()): HaDashboardLayout {
        require(entity.startsWith("sensor.") && validHaDashboardEntity(entity) && HaAirMetric.from(type) != null)
        val wasLayout = this
        // The closure reads the scale from wasLayout, the layout before the addition, so on an
        // 8-column fine grid the air module is 4 columns wide.
        return add(entity, id).edit(id) {
            it.copy(
                width = if (wasLayout.gridScale == 2) wasLayout.gridColumns / 2 else it.width,
                airType = type
            )
        }
    }

    /**
     * Unlike addAir, invalid input returns the layout unchanged instead of throwing.
     */
    fun rebindAir(id: String, entity: String, type: String): HaDashboardLayout {
        if (!entity.startsWith("sensor.") || !validHaDashboardEntity(entity) || HaAirMetric.from(type) == null) return this
        return edit(id) {
            // Modules flagged local keep their binding, although edit still runs its collision
            // pass over them.
            if (it.local) it else it.copy(entityId = entity, airType = type)
        }
    }

    /**
     * Kind and body checks throw, while a full layout or a bad or duplicate id returns this.
     */
    fun addLocal(
        kind: String,
        title: String,
        body: String = "",
        id: String = UUID.randomUUID().toString(),
        icon: String = "auto"
    ): HaDashboardLayout {
        require(kind in haLocalBlockKinds)
        require(kind != "room_air" || haRoomAirBindings(body) != null)
        require(kind != "counter" || HaCounterSpec.decode(body) != null)
        if (modules.size >= 30 || modules.any { it.id == id } || !validHaDashboardId(id)) {
            return this
        }
        // The block starts on the first row below every existing module and spans the full width,
        // and title and body are cleaned to at most 80 and 2000 characters.
        return placeNew(
            HaDashboardModule(
                id = id,
                entityId = "",
                x = 0,
                y = modules.maxOfOrNull { it.y + it.height } ?: 0,
                width = gridColumns,
                height = 1,
                icon = icon.takeIf { it in haDashboardIconKeys } ?: "auto",
                title = cleanHaDashboardText(title, 80),
                kind = kind,
                body = cleanHaDashboardText(
                    body,
                    2000,
                    multiline = true
                )
            )
        )
    }

    /**
     * Only local modules take the new text; any other id leaves the module as it is, but edit
     * still normalizes and re-resolves the whole layout.
     */
    fun localText(id: String, title: String, body: String): HaDashboardLayout =
        edit(id) {
            if (!it.local) return@edit it
            it.copy(
                title = cleanHaDashboardText(title, 80),
                body = cleanHaDashboardText(
                    body,
                    2000,
                    multiline = true
                )
            )
        }

    /**
     * The module is trusted as given, with no entity or kind checks, apart from the count and
     * duplicate-id guard.
     */
    fun insert(module: HaDashboardModule): HaDashboardLayout {
        if (modules.size >= 30 || modules.any { it.id == module.id }) {
            return this
        }
        // An empty layout starts at row 0; otherwise the module goes to the first row below the
        // lowest module bottom.
        val y = modules.maxOfOrNull { it.y + it.height } ?: 0
        return placeNew(module.copy(x = 0, y = y))
    }

    /**
     * Other modules keep their positions, so removing one can leave a gap, and an unknown id
     * returns an equal copy.
     */
    fun remove(id: String): HaDashboardLayout = copy(modules = modules.filterNot { it.id == id })

    /**
     * The target may move onto others, because edit keeps the changed module where it is and
     * displaces the rest.
     */
    fun move(id: String, x: Int, y: Int): HaDashboardLayout =
        edit(id) { it.copy(x = x, y = y) }

    fun resize(id: String, width: Int, height: Int): HaDashboardLayout =
        edit(id) { it.copy(width = width, height = height) }

    fun appearance(id: String, icon: String, title: String): HaDashboardLayout =
        edit(id) {
            it.copy(
                icon = icon.takeIf { key -> key in haDashboardIconKeys } ?: "auto",
                title = title.filterNot(Char::isISOControl).trim().take(80)
            )
        }

    /**
     * Clamps a module into the grid, with rows limited to 0..180 and heights to 1..4, and headings
     * are forced to a full-width single row at x=0.
     */
    private fun normalized(item: HaDashboardModule): HaDashboardModule {
        if (item.kind == "heading") {
            return item.copy(
                x = 0,
                y = item.y.coerceIn(0, 180),
                width = gridColumns,
                height = 1
            )
        }
        // x is clamped after width so the module ends inside the grid: width 6 at x=3 in 4 columns
        // becomes width 4 at x=0.
        val width = item.width.coerceIn(1, gridColumns)
        return item.copy(
            x = item.x.coerceIn(0, gridColumns - width),
            y = item.y.coerceIn(0, 180),
            width = width,
            height = item.height.coerceIn(1, 4)
        )
    }

    // Scans rows from start to the bottom, then wraps around to the top.
    private fun freePosition(item: HaDashboardModule, placed: List<HaDashboardModule>, start: Int): HaDashboardModule? {
        val firstRow = start.coerceIn(0, 180)
        // For example, a start of 5 tries rows 5 to 180 and then rows 0 to 4, scanning x from left
        // to right in each row and returning the first spot that overlaps nothing in placed.
        for (row in (firstRow..180) + (0 until firstRow)) {
            val left = gridColumns - item.width
            // Only an unnormalized module wider than the grid can reach this, and such a module is
            // never placed.
            if (left < 0) continue
            for (x in 0..left) {
                val candidate = item.copy(x = x, y = row)
                if (placed.none { overlaps(it, candidate) }) return candidate
            }
        }
        return null
    }

    /**
     * Tries the module's own row first. If the grid has no free slot, it appends the module anyway
     * and lets edit rearrange the others, keeping that result only when no two modules overlap;
     * otherwise the layout stays unchanged.
     */
    private fun placeNew(module: HaDashboardModule): HaDashboardLayout {
        val item = normalized(module)
        val position = freePosition(item, modules, item.y)
            ?: return copy(modules = modules + item).edit(item.id) { it }.takeIf { result ->
                result.modules.all { a -> result.modules.all { b -> a.id == b.id || !overlaps(a, b) } }
            } ?: this
        return copy(modules = modules + position)
    }

    /**
     * The changed module is anchored first and keeps its position. The others follow in
     * top-to-bottom, left-to-right order, and the returned list keeps the original order.
     */
    private fun edit(id: String, change: (HaDashboardModule) -> HaDashboardModule): HaDashboardLayout {
        val original = modules.firstOrNull { it.id == id } ?: return this
        val changed = normalized(change(original))
        val placed = mutableListOf(changed)
        val result = mutableMapOf(id to changed)
        for (item in modules
            .filterNot { it.id == id }
            .sortedWith(compareBy({ it.y }, { it.x }))) {
            var candidate = normalized(item)
            // Push colliding modules down first, then look for any free slot.
            while (placed.any { overlaps(it, candidate) } && candidate.y < 180) {
                // For example, if the changed module covers rows 0–1 at x=0 and another sits at
                // row 1, that module is pushed to row 2.
                candidate = candidate.copy(y = candidate.y + 1)
            }
            // Pushing stops at row 180, so a module still colliding there is searched for from the
            // top among the modules already placed.
            if (placed.any { overlaps(it, candidate) }) {
                candidate = freePosition(candidate, placed, 0) ?: run {
                    // Repack every other module from the top around the changed one.
                    val packed = mutableListOf(changed)
                    val packedById = mutableMapOf(id to changed)
                    for (other in modules.filterNot { it.id == id }.sortedWith(compareBy({ it.y }, { it.x }))) {
                        // If any module cannot fit even after a full repack, the whole edit is
                        // abandoned and the layout before it is returned.
                        val next = freePosition(normalized(other), packed, 0) ?: return this
                        packed += next
                        packedById[next.id] = next
                    }
                    // Repacking replaces the push-down results for all other modules, so unrelated
                    // modules may move during a single edit.
                    return copy(modules = modules.map { requireNotNull(packedById[it.id]) })
                }
            }
            placed += candidate
            result[candidate.id] = candidate
        }
        return copy(modules = modules.map { requireNotNull(result[it.id]) })
    }

    /**
     * Column count is not written; decode takes it from the caller, and only gridScale is stored.
     */
    fun encode(): String = JSONObject()
        .put("version", 6)
        .put("gridScale", gridScale)
        .put(
            "modules",
            JSONArray().apply {
                modules.forEach { module ->
                    put(
                        JSONObject()
                            .put("id", module.id)
                            .put("entityId", module.entityId)
                            .put("x", module.x)
                            .put("y", module.y)
                            .put("width", module.width)
                            .put("height", module.height)
                            .put("icon", module.icon)
                            .put("title", module.title)
                            .put("kind", module.kind)
                            .put("body", module.body)
                            .put("airType", module.airType)
                    )
                }
            }
        ).toString()

    companion object {
        // Rectangles are half-open, so modules that only share an edge, such as x=0 width 2 and
        // x=2, do not overlap.
        fun overlaps(a: HaDashboardModule, b: HaDashboardModule): Boolean =
            a.x < b.x + b.width && a.x + a.width > b.x &&
                a.y < b.y + b.height && a.y + a.height > b.y

        // Any parse error or failed require inside runCatching yields an empty layout with the
        // given column count.
        fun decode(value: String?, columns: Int): HaDashboardLayout = runCatching {
            require(value != null && value.length <= 131072)
            val json = JSONObject(value)
            val version = json.getInt("version")
            require(version in 1..6)
            val array = json.getJSONArray("modules")
            require(array.length() <= 30)
            // Layouts before version 6 carry no gridScale and are read on the coarse grid.
            var layout = HaDashboardLayout(columns, gridScale = if (version >= 6) json.getInt("gridScale") else 1)
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                val entity = item.getString("entityId")
                val id = item.getString("id")
                // Before version 3 every module is treated as an entity module.
                val kind = if (version >= 3) item.optString("kind", "entity") else "entity"
                require(
                    (kind == "entity" || kind in haLocalBlockKinds) &&
                        validHaDashboardId(id) &&
                        layout.modules.none { it.id == id }
                )
                require(
                    if (kind == "entity") validHaDashboardEntity(entity)
                    else entity.isEmpty()
                )
                // For room_air only the body length is checked here.
                require(kind != "room_air" || item.optString("body").length <= HA_ROOM_AIR_BODY_MAX_CHARS)
                require(
                    kind != "counter" ||
                        HaCounterSpec.decode(item.optString("body")) != null
                )
                // airType exists from version 5 and is allowed only on entity modules bound to a
                // sensor with a known metric.
                val airType = if (version >= 5) item.optString("airType") else ""
                require(
                    airType == "" ||
                        (
                            kind == "entity" &&
                                entity.startsWith("sensor.") &&
                                HaAirMetric.from(airType) != null
                            )
                )
                val module = HaDashboardModule(
                    id = id,
                    entityId = entity,
                    x = item.getInt("x"),
                    y = item.getInt("y"),
                    width = item.getInt("width"),
                    height = item.getInt("height"),
                    kind = kind,
                    body = cleanHaDashboardText(
                        item.optString("body"),
                        2000,
                        multiline = true
                    ),
                    airType = airType
                )
                // Version 6 geometry must already be valid and is rejected rather than clamped,
                // while older versions are clamped by normalized below.
                if (version >= 6) require(
                    module.x in 0 until layout.gridColumns &&
                        module.width in 1..layout.gridColumns &&
                        module.x + module.width <= layout.gridColumns &&
                        module.y in 0..180 &&
                        module.height in 1..4 &&
                        (kind != "heading" || (module.x == 0 && module.width == layout.gridColumns && module.height == 1))
                )
                // Version 1 layouts used a grid twice as fine.
                val migrated = if (version == 1) {
                    // Halving rounds the size up and the position down, so x=5 with width 3
                    // becomes x=2 with width 2.
                    module.copy(
                        x = module.x / 2,
                        y = module.y / 2,
                        width = (module.width + 1) / 2,
                        height = (module.height + 1) / 2
                    )
                } else module
                // Modules are normalized one by one against the layout being built, which already
                // has the final gridColumns.
                layout = layout.copy(
                    modules = layout.modules + layout.normalized(
                        migrated.copy(
                            icon = item.optString("icon", "auto")
                                .takeIf { key -> key in haDashboardIconKeys }
                                ?: "auto",
                            title = item.optString("title")
                                .filterNot(Char::isISOControl)
                                .trim()
                                .take(80)
                        )
                    )
                )
            }
            // An identity edit on the first module runs the collision pass, separating modules
            // that overlap in the stored data.
            if (layout.modules.isNotEmpty()) layout.edit(layout.modules.first().id) { it } else layout
        }.getOrElse { HaDashboardLayout(columns) }
    }
}

/*
 * Builds, stores and reads a capped JSON list of dashboard page ids, and uses it to gather those
 * pages' entity modules and their live states. haHomeRefBody writes the list and haHomeRefs parses
 * it back, so haHomePages, haHomeEntities and haHomeCoverage all work from the same set of ids.
 * haComposeView builds that list from the document's custom and room pages. It then adds one
 * generated page of kind home, room or watch, and makes the new page the selected one.
 */
package com.fenberix.app

import java.util.UUID
import org.json.JSONArray

// Parses a JSON array of up to 12 valid dashboard ids; any malformed input yields an empty set.
internal fun haHomeRefs(body: String): Set<String> = runCatching {
    // The length check runs before JSONArray parses anything, and a failed require falls through
    // to getOrDefault just like a parse error.
    require(body.length <= 2_000)
    JSONArray(body).let { a ->
        require(a.length() <= 12)
        (0 until a.length()).map { a.getString(it).also { id -> require(validHaDashboardId(id)) } }
    }.toSet()
}.getOrDefault(emptySet())

/**
 * Taking only the first 12 ids keeps the body within the 12-entry cap that haHomeRefs enforces.
 */
internal fun haHomeRefBody(pages: List<HaDashboardPage>): String =
    JSONArray(pages.take(12).map { it.id }).toString()

internal fun haHomePages(doc: HaDashboardDocument?, body: String): List<HaDashboardPage> {
    val ids = haHomeRefs(body)
    // Pages keep document order, not list order. Ids with no matching page are dropped, and a null
    // doc yields an empty list.
    return doc?.pages?.filter { it.id in ids }.orEmpty()
}

internal fun haHomeEntities(doc: HaDashboardDocument?, body: String, states: Map<String, HaDashboardEntity>): List<HaDashboardEntity> =
    haHomePages(doc, body).flatMap { page ->
        page.layout.modules.filterNot(HaDashboardModule::local).mapNotNull { states[it.entityId] }
    }.distinctBy(HaDashboardEntity::entityId)

internal fun haHomeCoverage(doc: HaDashboardDocument?, body: String, states: Map<String, HaDashboardEntity>, classes: Map<String, String> = emptyMap()): HaHomeCoverage {
    // Modules are deduplicated before splitting, so an entity shown on two pages counts once,
    // either as found in states or as missing.
    val modules = haHomePages(doc, body).flatMap { it.layout.modules }.filterNot(HaDashboardModule::local).distinctBy(HaDashboardModule::entityId)
    return HaHomeCoverage(
        modules.mapNotNull { states[it.entityId] },
        modules.filterNot { it.entityId in states }, classes
    )
}

internal fun haOpening(entity: HaDashboardEntity): Boolean =
    entity.domain == "binary_sensor" && entity.deviceClass in setOf("door", "window", "opening", "garage_door")

internal fun haComposeView(
    doc: HaDashboardDocument,
    states: List<HaDashboardEntity>,
    kind: String,
    labels: HaHomeLabels,
    id: String = UUID.randomUUID().toString()
): HaDashboardDocument {
    // The document comes back unchanged when it already holds 12 pages, the kind is unknown, the
    // id is invalid, or (next line) the id is already used.
    if (doc.pages.size >= 12 || kind !in setOf("home", "room", "watch") || !validHaDashboardId(id)) return doc
    if (doc.pages.any { it.id == id }) return doc
    val dashboard = doc.pages.filter { it.viewKind in setOf("custom", "room") }
    // This id list feeds both the entity choice and the body of every local module added below.
    val refs = haHomeRefBody(dashboard)
    val byId = states.associateBy(HaDashboardEntity::entityId)
    val chosen = haHomeEntities(doc, refs, byId)
    val columns = doc.selected.layout.columns
    fun add(layout: HaDashboardLayout, localKind: String, title: String, width: Int, height: Int): HaDashboardLayout {
        val added = layout.addLocal(localKind, title, refs)
        val module = added.modules.lastOrNull() ?: return added
        // When resize returns null, the unresized layout is kept.
        return added.resize(module.id, width, height) ?: added
    }
    fun entity(layout: HaDashboardLayout, value: HaDashboardEntity, width: Int, height: Int): HaDashboardLayout {
        // Reuse the icon and title the entity already has on one of the dashboard pages.
        val section = dashboard.flatMap { it.layout.modules }.firstOrNull { !it.local && it.entityId == value.entityId }
        val added = layout.add(value.entityId)
        val module = added.modules.lastOrNull() ?: return added
        // If no dashboard page shows this entity, the module gets icon "auto" and an empty title.
        return added.resize(module.id, width, height).appearance(module.id, section?.icon ?: "auto", section?.title ?: "") ?: added
    }
    var layout = HaDashboardLayout(columns)
    if (kind == "room") {
        // A room page copies the selected page's modules and ids. With 4 columns, a climate module
        // becomes 4×1, a light 1×1, and other domains keep their size.
        for (module in doc.selected.layout.modules) layout = if (module.local) layout.addLocal(module.kind, module.title, module.body, module.id).resize(module.id, module.width, module.height)
        else layout.add(module.entityId, module.id).appearance(module.id, module.icon, module.title).resize(module.id, when (val domain = module.entityId.substringBefore('.')) { "climate", "camera", "weather", "alarm_control_panel" -> columns; "light", "switch", "sensor", "binary_sensor" -> 1; else -> module.width }, when (module.entityId.substringBefore('.')) { "climate", "camera", "weather", "alarm_control_panel", "light", "switch", "sensor", "binary_sensor" -> 1; else -> module.height })
    } else if (kind == "home") {
        layout = add(layout, "summary", labels.summary, columns, 2)
        states.firstOrNull { it.domain == "weather" && it.available }?.let { layout = entity(layout, it, columns, 1) }
        // Rooms height: up to 2 dashboard pages gives 1, 3–6 gives 2, more gives 3. For example, 5
        // pages gives 2.
        layout = add(layout, "rooms", labels.rooms, columns, if (dashboard.size <= 2) 1 else if (dashboard.size <= 6) 2 else 3)
        chosen.firstOrNull { haAirSensor(it) }?.let { layout = entity(layout, it, columns, 1) }
    } else {
        layout = add(layout, "watch", labels.watch, columns, 2)
        // With up to two air sensors the air block is one row high, otherwise two. At most four
        // cameras follow.
        if (chosen.any { haAirSensor(it) }) layout = add(layout, "air", labels.air, columns, if (chosen.count { haAirSensor(it) } <= 2) 1 else 2)
        chosen.filter { it.domain == "camera" }.take(4).forEach { layout = entity(layout, it, columns, 1) }
    }
    // A selected title "Kitchen" gives "Kitchen · " followed by labels.room, and a blank title
    // gives labels.room alone.
    val label = if (kind == "home") labels.home else if (kind == "watch") labels.watch else doc.selected.title.takeIf(String::isNotBlank)?.let { "$it · ${labels.room}" } ?: labels.room
    // The new page is appended and selected. Watch pages use the "door" icon, and only room pages
    // inherit countKinds.
    return doc.copy(pages = doc.pages + HaDashboardPage(id, cleanHaDashboardText(label, 40), if (kind == "watch") "door" else doc.selected.icon, layout, if (kind == "room") doc.selected.countKinds else emptySet(), kind), selectedId = id)
}

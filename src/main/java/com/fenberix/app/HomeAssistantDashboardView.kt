/*
 * Lays out dashboard modules on a grid with a fixed number of columns, and turns taps into
 * commands through HaDashboardApi, into bottom sheets, or into layout edits. show() is the entry
 * point. It stores the document, the stored layout and a state snapshot, then either rebuilds
 * every tile or only refills the existing ones; every command refills them again. Edits never
 * change the shown layout directly: each derives a new HaDashboardLayout from `base` and hands it
 * to changeLayout. Before any control acts, it checks the `rendered` counter, the tile's identity,
 * edit mode and whether its sheet is still showing.
 */
package com.fenberix.app

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.Toast
import kotlin.jvm.internal.Ref
import kotlin.math.max

/**
 * The grid of one dashboard page. Each module gets a RebuildTileView placed at its x, y, width and
 * height on the page's grid; a new layout or a switch of edit mode rebuilds the tiles (and bumps
 * `rendered`, which ends every sheet opened from the old ones), while a new state snapshot only
 * refills them. Commands and reads run through `run`, off the main thread.
 */
@SuppressLint("ViewConstructor")
internal class HomeAssistantDashboardView(
    context: Context,
    private val allowed: () -> Boolean,
    private val api: () -> HaDashboardApi?,
    private val run: (() -> Unit) -> Unit,
    private val changeLayout: (HaDashboardLayout) -> Boolean,
    private val navigate: (String) -> Unit,
    private val transfer: (String) -> Unit,
    private val refreshed: () -> Unit,
) : ViewGroup(context) {
    /**
     * Setting this alone rebuilds nothing. The next show() compares it with builtEditing and
     * rebuilds the tiles when the two differ.
     */
    var editing = false
    /**
     * Latest entity snapshot keyed by entity id, replaced whole by show(). The companion's
     * showLightValid reads it from outside the instance.
     */
    var states: Map<String, HaDashboardEntity> = emptyMap()
        private set
    private val ui = ConnectionFormUi(context, true)
    /**
     * Null until the first show(). It is passed to HaHomeBlockView for local modules.
     */
    private var document: HaDashboardDocument? = null
    /** The stored layout edits apply to, and the one shown (duplicates merged). */
    private var base = HaDashboardLayout(3)
    /**
     * Both layouts start as HaDashboardLayout(3) until show() replaces them. The gridColumns of
     * `layout` drives onMeasure and onLayout, while edits are always derived from `base`.
     */
    private var layout = HaDashboardLayout(3)
    /**
     * The edit mode the current tiles were built with, recorded in rebuild().
     */
    private var builtEditing = false
    /**
     * Starts true, so cards show as unavailable and taps on non-sensor entities do nothing until a
     * fresh snapshot arrives.
     */
    private var stale = true
    /**
     * Decides whether an entity absent from the snapshot reads as missing or still loading.
     */
    private var initialized = false
    /**
     * Generation counter bumped by every rebuild(). Callbacks capture the value they were created
     * with, and the scope checks reject them once it has moved on.
     */
    private var rendered = 0L
    /**
     * Tile/module pairs in module order. Measuring, layout, refilling, reveal() and the scope
     * checks all walk this list.
     */
    private val placed = mutableListOf<Pair<RebuildTileView, HaDashboardModule>>()
    /** Per entity: the failure label of its last command and whether one is running. */
    private val feedback = mutableMapOf<String, Pair<Int?, Boolean>>()
    /**
     * One holder per sheet kind for the light, cover and detail sheets. open() dismisses whatever
     * a holder already has, so at most one sheet of each kind shows. The holder objects themselves
     * are shared with the validity checks, which read their current element later.
     */
    private val light = Ref.ObjectRef<SelectionBottomSheet?>()
    private val cover = Ref.ObjectRef<SelectionBottomSheet?>()
    private val detail = Ref.ObjectRef<SelectionBottomSheet?>()
    /**
     * Kept so that show() can push new state into an open light sheet. The sheet's dismiss
     * listener clears it.
     */
    private var lightOptions: HaLightOptions? = null
    /**
     * The entity id and options of the open cover sheet. updateCover() forgets them once that
     * sheet is no longer showing.
     */
    private var coverOptions: Pair<String, HaCoverOptions>? = null
    /**
     * Dismissed on rebuild, on detach and when another alarm dialog opens.
     */
    private var alarm: HaAlarmDialog? = null
    /**
     * History loads run through the same `run` executor; onDetachedFromWindow cancels the reader.
     */
    private val reader = HaHistoryReader(run)
    /**
     * Half the gap is padding on the grid and half is inset on each tile. Tiles therefore sit a
     * full gap apart and a full gap from the edge: with 8dp, 4dp of padding plus 4dp of inset.
     */
    private val gap = ui.dp(8)
    /**
     * A getter, so it is recomputed on each access and scale changes apply on the next measure.
     * With textScale 1 and fontScale 1.3, 104 × 1.3 = 135.2 truncates to 135dp.
     */
    private val row get() = ui.dp((104 * ui.textScale * resources.configuration.fontScale).toInt())

    init {
        tag = "ha-dashboard-grid"
        setPadding(gap / 2, gap / 2, gap / 2, gap / 2)
    }

    /**
     * A changed layout, a changed edit mode, or a tile count that no longer matches the modules
     * forces a full rebuild. Otherwise the same tiles are only refilled with the new states, so
     * their open sheets survive.
     */
    fun show(doc: HaDashboardDocument, shown: HaDashboardLayout, snapshot: Map<String, HaDashboardEntity>, staleStates: Boolean, ready: Boolean) {
        document = doc
        base = doc.selected.layout
        states = snapshot
        stale = staleStates
        initialized = ready
        if (shown != layout || editing != builtEditing || placed.size != shown.modules.size) rebuild(shown)
        else placed.forEach { (tile, module) -> fill(tile, module) }
        // An open light sheet gets the entity's new state. updateCover() does the same for an open
        // cover sheet, or forgets a closed one.
        lightOptions?.let { it.updateState(states[it.entityId], stale, true) }
        updateCover()
    }

    /**
     * Null when no placed tile carries that module id.
     */
    fun reveal(moduleId: String): View? = placed.firstOrNull { it.second.id == moduleId }?.first

    /**
     * True only while the callback's generation is current, the tile is still this grid's child
     * and attached, the host allows interaction, and the same tile is still paired with a module
     * of that id.
     */
    fun rebuildScope(rendered: Long, tile: HomeAssistantDashboardViewRebuildTile, module: HaDashboardModule): Boolean =
        rendered == this.rendered && tile.parent === this && tile.isAttachedToWindow && allowed() &&
            placed.any { it.first === tile && it.second.id == module.id }

    /** Detail sheets and controls hold only outside edit mode. */
    fun rebuildDetailScope(rendered: Long, tile: HomeAssistantDashboardViewRebuildTile, module: HaDashboardModule): Boolean =
        !editing && rebuildScope(rendered, tile, module)

    /** An entity's controls also need the entity still reported. */
    fun rebuildCurrent(rendered: Long, tile: HomeAssistantDashboardViewRebuildTile, module: HaDashboardModule, entity: HaDashboardEntity): Boolean =
        module.entityId == entity.entityId && states[entity.entityId] != null && rebuildDetailScope(rendered, tile, module)

    /**
     * Same check for a local block's tile. Any FrameLayout that is not a RebuildTileView fails it.
     */
    fun addLocalTileCurrent(rendered: Long, module: HaDashboardModule, tile: FrameLayout): Boolean =
        tile is RebuildTileView && rebuildScope(rendered, tile, module)

    /**
     * The generation is bumped before anything else, so callbacks still held by old tiles or
     * sheets fail their scope checks from here on.
     */
    private fun rebuild(shown: HaDashboardLayout) {
        rendered += 1
        layout = shown
        builtEditing = editing
        // Every open sheet and the alarm dialog are dismissed before the views go, because their
        // controls were bound to the old tiles.
        listOf(light, cover, detail).forEach { it.element?.dismiss() }
        alarm?.dismiss()
        removeAllViews()
        placed.clear()
        shown.modules.forEach { module ->
            val tile = RebuildTileView(this, module, context).apply {
                tag = "ha-dashboard-module:${module.id}"
                background = GradientDrawable().apply {
                    // Headings have no card background outside edit mode. Edit mode gives every
                    // tile a card background plus an accent outline.
                    setColor(if (module.kind == "heading" && !editing) Color.TRANSPARENT else Palette.card)
                    cornerRadius = ui.dp(14).toFloat()
                    if (editing) setStroke(ui.dp(2), Palette.accent)
                }
                foreground = ui.pressFeedback(14)
                // The same listener covers both modes; tap() sends edit-mode taps to the options
                // sheet.
                setOnClickListener { tap(this, module) }
            }
            // Light and switch tiles toggle on a tap and open their options on a long press; the
            // tile takes the touch itself (RebuildTileView).
            if (!editing && !module.local && module.entityId.substringBefore('.') in setOf("light", "switch")) {
                attachHaPowerCardGesture(tile)
                tile.setOnLongClickListener {
                    // Opens the light options only when the entity reports light options and can
                    // be powered. The listener returns true either way, so a long press on a plain
                    // switch is consumed without any effect.
                    states[module.entityId]?.takeIf { it.light?.hasOptions == true && it.canPower }?.let { showLight(tile, module, it) }
                    true
                }
            }
            // The pair is registered before fill() runs, so a tile is already in scope while its
            // content is built.
            placed += tile to module
            addView(tile)
            fill(tile, module)
        }
        TvRemoteSupport.install(this)
    }

    /**
     * Rebuilds the tile's children from scratch in three layers: the content, a command-feedback
     * overlay for controllable entities, and in edit mode an options button. Local modules never
     * look up entity state.
     */
    private fun fill(tile: RebuildTileView, module: HaDashboardModule) {
        tile.removeAllViews()
        val entity = if (module.local) null else states[module.entityId]
        val name = title(module, entity)
        val content = content(tile, module, entity, name)
        // The weather tile gets no padding here; every other content view is inset.
        if (content !is HaWeatherTile) content.setPadding(ui.dp(12), ui.dp(10), ui.dp(12), ui.dp(10))
        tile.addView(content, FrameLayout.LayoutParams(-1, -1))
        // Read-only domains get no feedback overlay. With no entry in `feedback`, the overlay
        // binds a null failure label and not-running.
        if (entity != null && entity.domain !in setOf("sensor", "binary_sensor", "weather", "camera")) {
            val state = feedback[entity.entityId]
            tile.addView(HaCommandFeedback(context, entity.entityId, name) { toast(R.string.ha_dashboard_action_failed) }
                .apply { bind(state?.first, state?.second == true) }, FrameLayout.LayoutParams(-1, -1))
        }
        // In edit mode a 40dp options button sits at the top end above the content and leads to
        // the same options sheet as a tap.
        if (editing) tile.addView(ImageView(context).apply {
            setImageResource(R.drawable.ic_more_vertical)
            setColorFilter(Palette.accent)
            contentDescription = context.getString(R.string.ha_dashboard_options)
            tag = "ha-dashboard-options:${module.id}"
            setOnClickListener { showOptions(tile, module) }
        }, FrameLayout.LayoutParams(ui.dp(40), ui.dp(40), Gravity.TOP or Gravity.END))
    }

    /**
     * The module title unless it is blank, then the entity name, then the raw id. A blank title
     * with no entity gives something like "light.kitchen".
     */
    private fun title(module: HaDashboardModule, entity: HaDashboardEntity?) =
        module.title.ifBlank { entity?.name ?: module.entityId }

    /**
     * The first matching branch wins. A counter whose body fails to decode falls through to the
     * later branches. Local modules that are not headings, notes, valid counters or room air cards
     * go to HaHomeBlockView. An air metric is only looked up for non-local modules.
     */
    private fun content(tile: RebuildTileView, module: HaDashboardModule, entity: HaDashboardEntity?, name: String): View {
        val air = if (module.local) null else haAirMetricFor(module, entity)
        return when {
            module.kind == "heading" -> LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                // The heading icon is left out when it is set to "auto".
                if (module.icon != "auto") addView(icon(haDashboardIcon(module.icon, ""), Palette.text), LinearLayout.LayoutParams(ui.dp(24), ui.dp(24)).apply { marginEnd = ui.dp(10) })
                addView(line(module.title, 20, Palette.text, 2))
                contentDescription = module.title
            }
            module.kind == "note" -> column().apply {
                addView(line(module.title, 15, Palette.text, 2))
                addView(line(module.body, 13, Palette.muted, 12))
                // Only the non-blank parts are read out: a note with a blank body is described by
                // its title alone.
                contentDescription = listOf(module.title, module.body).filter(String::isNotBlank).joinToString(", ")
            }
            module.kind == "counter" && HaCounterSpec.decode(module.body) != null -> HaCounterTile(context, module, states, stale)
            module.kind == "room_air" -> HaRoomAirTile(context, module, states, stale, editing, initialized)
            module.local -> HaHomeBlockView(context, module, document, states, stale, editing,
                AddLocalTileCurrent1(this, rendered, module, tile), navigate, initialized)
            // The air tile switches to its tall form when the module is more than one row high.
            air != null -> HaAirTile(context, module, name, entity, air, stale, module.height > 1, initialized)
            // The weather tile is wide when the module covers at least half the columns: width 2
            // on a 4-column grid gives 4 ≥ 4, while width 1 gives 2 < 4.
            module.entityId.startsWith("weather.") ->
                HaWeatherTile(context, name, entity, stale, module.width * 2 >= layout.gridColumns, module.height > 1)
            else -> card(module, entity, name)
        }
    }

    /** The plain entity card: icon (or gauge), switch or battery, name and state. */
    private fun card(module: HaDashboardModule, entity: HaDashboardEntity?, name: String): View {
        // Taken from the id text before the first dot, so "cover.garage" gives "cover". An id
        // without a dot yields the whole id.
        val domain = module.entityId.substringBefore('.')
        // Null whenever the snapshot is stale or the entity is unavailable, so a stale card is
        // never drawn as active.
        val live = entity?.takeIf { !stale && it.available }
        // Active means "on", an open cover, a climate entity in any state but "off", or an alarm
        // state beginning with "armed".
        val active = live != null && (live.state == "on" || domain == "cover" && live.state == "open" ||
            domain == "climate" && live.state != "off" || domain == "alarm_control_panel" && live.state.startsWith("armed"))
        val value = valueText(entity)
        val top = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        top.addView(icon(haDashboardIcon(module.icon, domain), if (active) Palette.accent else Palette.text), LinearLayout.LayoutParams(ui.dp(26), ui.dp(26)))
        top.addView(Space(context), LinearLayout.LayoutParams(0, 1, 1f))
        // The power switch drawable is shown on only for live entities whose state is "on".
        if (domain in setOf("light", "switch")) top.addView(ImageView(context).apply {
            setImageDrawable(HaPowerSwitchDrawable(live?.state == "on"))
            tag = "ha-power-switch:${module.entityId}"
        }, LinearLayout.LayoutParams(ui.dp(38), ui.dp(22)))
        entity?.battery?.let { top.addView(HaBatteryBadge(context, module.entityId, it.percent)) }
        return column().apply {
            addView(top)
            addView(line(name, 14, Palette.text, 2).apply { tag = "ha-tile-title:${module.id}" })
            addView(line(value, 13, if (active) Palette.accent else Palette.muted, 2).apply { tag = "ha-tile-value:${module.id}" })
            // Only tall climate cards get the gauge, which takes the remaining height.
            if (domain == "climate" && module.height > 1) addView(HaThermostatGauge(context, live?.climate), LinearLayout.LayoutParams(-1, 0, 1f))
            contentDescription = "$name, $value"
        }
    }

    /**
     * Checks run in order. A missing entity reads as missing or loading. A runnable scene or
     * script on a fresh snapshot reads as the run label, even before availability is checked. Any
     * stale or unavailable entity then reads as unavailable.
     */
    private fun valueText(e: HaDashboardEntity?): String {
        val live = e?.takeIf { !stale && it.available }
        return when {
            e == null -> text(if (initialized) R.string.ha_dashboard_missing else R.string.ha_dashboard_loading)
            !stale && e.canRunFavorite -> text(R.string.ha_improve_run)
            live == null -> text(R.string.ha_dashboard_unavailable)
            haOpening(e) -> text(if (e.state == "on") R.string.ha_opening_open else R.string.ha_opening_closed)
            e.domain in setOf("light", "switch", "binary_sensor") -> text(if (e.state == "on") R.string.ha_dashboard_on else R.string.ha_dashboard_off)
            // The cover label and position are joined with " · ", and null parts are dropped.
            // "closing" with no position gives just the closing label, while states not listed
            // appear as their raw text.
            e.domain == "cover" -> listOfNotNull(
                when (e.state) {
                    "open" -> text(R.string.ha_opening_open)
                    "closed" -> text(R.string.ha_opening_closed)
                    "opening" -> text(R.string.ha_improve_opening)
                    "closing" -> text(R.string.ha_improve_closing)
                    else -> e.state
                },
                e.cover?.position?.let { context.getString(R.string.ha_improve_position_value, it) },
            ).joinToString(" · ")
            // Measurement, formatted target and mode label in that order; any null part is
            // skipped.
            e.domain == "climate" -> listOfNotNull(haClimateMeasurement(e), e.climate?.target?.let(::formatTemperature), haClimateModeLabel(context, e.state)).joinToString(" · ")
            // Falls back to the entity's value when the alarm state has no label.
            e.domain == "alarm_control_panel" -> haAlarmStateLabel(e.state)?.let { text(it) } ?: e.value
            else -> haHomeSensorValue(context, e)
        }
    }

    /** A tap: the options in edit mode, otherwise the module's own action. */
    private fun tap(tile: RebuildTileView, module: HaDashboardModule) {
        // In edit mode a tap only opens the card's options.
        if (editing) return showOptions(tile, module)
        // Rejects taps from tiles of an older generation or while editing.
        if (!rebuildDetailScope(rendered, tile, module)) return
        when (module.kind) {
            "counter" -> return showCounter(module)
            "room_air" -> return showRoomAir(module)
        }
        // Local modules and entities missing from the snapshot do nothing.
        val entity = states[module.entityId]?.takeIf { !module.local } ?: return
        val current = RebuildNameCurrent(rendered, this, tile, module, entity)
        val name = title(module, entity)
        // On a stale snapshot only sensors still respond, since their history sheet does not
        // depend on live state.
        if (stale && entity.domain != "sensor") return
        when (entity.domain) {
            "light", "switch" -> if (entity.canPower) command(entity.entityId) { it.setPower(entity.entityId, entity.state != "on") }
            "scene", "script" -> if (entity.canRunFavorite) command(entity.entityId) { it.runFavorite(entity) }
            "cover" -> {
                // The cover options act only while this tile is current and the cover sheet still
                // shows. Their options are recorded before the sheet opens, so updateCover() can
                // push the current state and running flag right after.
                val options = HaCoverOptions(context, entity.entityId, CoverValidCheck(current, this, cover)) { target, change ->
                    command(target.entityId) { it.setCover(target, change) }
                }
                coverOptions = entity.entityId to options
                open(cover, SelectionBottomSheet(context, name, options))
                updateCover()
            }
            "climate" -> showClimate(current, entity, name)
            "alarm_control_panel" -> HaAlarmDialog(context, entity, name, current) { action, code ->
                val secret = code?.let { String(it) }
                code?.fill(' ')
                command(entity.entityId) { it.setAlarm(entity, action, secret) }
            }.also { alarm?.dismiss(); alarm = it }.show()
            "sensor" -> {
                // With no client the request ends at once with null. Otherwise the reader queues
                // it; the fetch runs only while its scope is active, failures become null, and the
                // result is posted back to the main thread.
                val history = HaSensorHistoryView(context, entity,
                    HistoryValidCheck(RebuildDetailScopeCheck(rendered, this, tile, module), this, detail),
                ) { target, start, end, scope, done ->
                    val client = api()
                    if (client == null) done(null) else reader.offer(scope) {
                        val result = if (scope.active) runCatching { client.history(target.entityId, target.unit, start, end) }.getOrNull() else null
                        post { done(result) }
                    }
                }
                // The sheet is opened before load() so that the request's scope can see it
                // showing.
                open(detail, HistoryBottomSheet(history, context, name))
                history.load()
            }
        }
    }

    private fun showLight(tile: RebuildTileView, module: HaDashboardModule, entity: HaDashboardEntity) {
        // Stale snapshots never open light options.
        if (!rebuildCurrent(rendered, tile, module, entity) || stale) return
        val id = entity.entityId
        val current = RebuildCurrentCheck(rendered, this, tile, module, entity)
        // A change with `enabled` set becomes a power command; anything else goes through
        // setLight, using the latest known state (or the long-pressed one if it is gone). The
        // outcome is posted back, and only success calls refreshed().
        val options = HaLightOptions(context, entity, LightValidCheck(current, this, light, id), { change, done ->
            val client = api()
            val latest = states[id] ?: entity
            if (client == null) done(HaLightResult.Failed) else run {
                val sent = runCatching {
                    if (change.enabled != null) client.setPower(id, change.enabled) else client.setLight(latest, change)
                }.isSuccess
                post {
                    done(if (sent) HaLightResult.Success else HaLightResult.Failed)
                    if (sent) refreshed()
                }
            }
        }) {
            // The last callback reports a failure and closes the sheet.
            toast(R.string.ha_dashboard_action_failed)
            light.element?.dismiss()
        }
        lightOptions = options
        val sheet = open(light, LightBottomSheet(title(module, entity), options, context))
        // On dismissal the options are closed, and the stored options and sheet are cleared only
        // if they are still the ones this call created; a newer sheet keeps its own.
        sheet.setOnDismissListener {
            options.close()
            if (lightOptions === options) lightOptions = null
            if (light.element === sheet) light.element = null
        }
        // The sheet starts out with the current state.
        options.updateState(states[id], stale)
    }

    /**
     * Builds a gauge, the current reading, a target stepper and the mode choices. Every control
     * first checks that the tile is current and the detail sheet still shows.
     */
    private fun showClimate(current: () -> Boolean, entity: HaDashboardEntity, name: String) {
        val climate = entity.climate ?: return
        val valid = { showHistoryValid(current, this, detail) }
        val body = sheetBody()
        // Holds the target last sent from this sheet, so repeated taps build on each other rather
        // than on the stale snapshot value.
        var target = climate.target
        body.addView(HaThermostatGauge(context, climate), LinearLayout.LayoutParams(-1, ui.dp(160)))
        body.addView(line("${text(R.string.ha_modular_current)} · ${haClimateMeasurement(entity)}", 14, Palette.text, 1))
        if (entity.canTemperature) {
            val label = line("${text(R.string.ha_modular_target)} · ${target?.let(::formatTemperature)}", 16, Palette.text, 1)
            body.addView(label)
            body.addView(LinearLayout(context).apply {
                listOf(-1 to R.string.ha_modular_decrease, 1 to R.string.ha_modular_increase).forEach { (sign, caption) ->
                    addView(ui.action(text(caption), false) {
                        // From target 21.0 with step 0.5, decrease gives 20.5. Nothing happens if
                        // the target or step is unknown, the entity has gone, the sheet is
                        // invalid, or the climate rejects the value.
                        val next = (target ?: return@action) + sign * (climate.step ?: return@action)
                        val latest = states[entity.entityId] ?: return@action
                        if (!valid() || !climate.accepts(next)) return@action
                        target = next
                        // The label changes at once, before the command's outcome is known.
                        label.text = "${text(R.string.ha_modular_target)} · ${formatTemperature(next)}"
                        command(entity.entityId) { it.setTemperature(latest, next) }
                    }.apply { tag = "ha-climate-step:$sign" }, LinearLayout.LayoutParams(0, -2, 1f))
                }
            })
        }
        if (entity.canHvacMode) {
            body.addView(line(text(R.string.ha_modular_mode), 14, Palette.muted, 1))
            climate.modes.forEach { mode ->
                body.addView(haCounterChoice(context, haClimateModeLabel(context, mode), mode == entity.state) {
                    if (valid()) {
                        // Choosing a mode closes the sheet before sending the command.
                        detail.element?.dismiss()
                        command(entity.entityId) { it.setHvacMode(entity, mode) }
                    }
                }.apply { tag = "ha-climate-mode:$mode" })
            }
        }
        open(detail, SelectionBottomSheet(context, name, body))
    }

    /** The entities a counter counts, "on" first, with their state and battery. */
    private fun showCounter(module: HaDashboardModule) {
        // A body that fails to decode opens nothing.
        val spec = HaCounterSpec.decode(module.body) ?: return
        val body = sheetBody()
        spec.ids.sortedWith(SummaryStateComparator<String>(this)).forEach { id ->
            val entity = states[id]
            body.addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = ui.dp(56)
                tag = "ha-counter-row:$id"
                addView(column().apply {
                    // An id missing from the snapshot is listed under its raw id, with the missing
                    // or loading text.
                    addView(line(entity?.name ?: id, 15, Palette.text, 2))
                    addView(line(valueText(entity), 12, Palette.muted, 1))
                }, LinearLayout.LayoutParams(0, -2, 1f))
                entity?.battery?.let { addView(HaBatteryBadge(context, id, it.percent)) }
            })
        }
        open(detail, SelectionBottomSheet(context, module.title.ifBlank { text(R.string.ha_counter_details) }, body))
    }

    /** Each sensor of a room air card with its reading; the one setting the level is marked. */
    private fun showRoomAir(module: HaDashboardModule) {
        // Sensors whose binding has no metric are skipped.
        val status = haRoomAirStatus(haRoomAirBindings(module.body).orEmpty(), states, stale)
        val body = sheetBody()
        status.sensors.forEach { sensor ->
            val metric = sensor.binding.metric ?: return@forEach
            // The reading is formatted with its unit, and trim() removes the trailing space when
            // there is no unit. A sensor without a reading shows "—".
            val value = sensor.reading.value?.let { "${haAirFormat(it)} ${sensor.entity?.unit.orEmpty()}".trim() } ?: "—"
            body.addView(column().apply {
                tag = "ha-room-air-sensor:${sensor.binding.entityId}"
                setPadding(0, ui.dp(8), 0, ui.dp(8))
                addView(line("${text(metric.label)} · ${sensor.entity?.name ?: sensor.binding.entityId}", 14, Palette.text, 2))
                addView(line(value, 16, haRoomAirColor(sensor.reading.level), 1))
                // Only the worst sensor is marked, and only when the level is above 0; a null
                // level counts as 0.
                if (sensor === status.worst && (status.level ?: 0) > 0) addView(line(text(R.string.ha_room_air_limiting), 12, Palette.muted, 1))
            })
        }
        open(detail, SelectionBottomSheet(context, module.title.ifBlank { text(R.string.ha_room_air_details) }, body))
    }

    /** The edit-mode options of one card; each row acts only while its sheet is still showing. */
    private fun showOptions(tile: RebuildTileView, module: HaDashboardModule) {
        // The scope is captured when the sheet opens. Each row checks it again and then runs
        // through HaDashboardCardOption, which also checks that this options sheet still shows.
        val scope = RebuildScopeCheck(rendered, this, tile, module)
        if (!editing || !scope()) return
        val ref = Ref.ObjectRef<SelectionBottomSheet?>()
        val body = sheetBody()
        fun option(label: Int, icon: Int, key: String, block: () -> Unit) = body.addView(ui.navigation(text(label), icon) {
            if (scope()) HaDashboardCardOption(this, module, text(label), ref, block).invoke()
        }.apply { tag = "ha-dashboard-option:$key" })
        // Counters get both an appearance-only editor and the full editor. Every other card gets
        // one appearance row, labelled as text editing for local modules.
        if (module.kind == "counter") {
            option(R.string.ha_modular_appearance, R.drawable.ic_pencil, "appearance") { counter(module, false) }
            option(R.string.ha_counter_card, R.drawable.ic_grid, "counter") { counter(module, true) }
        } else option(if (module.local) R.string.ha_organizer_edit_text else R.string.ha_modular_appearance, R.drawable.ic_pencil, "appearance") { appearance(module) }
        if (module.kind == "room_air") option(R.string.ha_room_air_configure, R.drawable.ic_ha_air, "room-air") { roomAir(module) }
        // The air rebind row appears only for non-local modules that currently resolve to an air
        // metric.
        if (!module.local && haAirMetricFor(module, states[module.entityId]) != null) option(R.string.ha_air_rebind, R.drawable.ic_ha_air, "air") { rebindAir(module) }
        option(R.string.ha_dashboard_resize, R.drawable.ic_layout_columns, "arrange") { arrange(module) }
        option(R.string.ha_organizer_transfer, R.drawable.ic_connection_expand, "transfer") { transfer(module.id) }
        // Removal is derived from the stored layout, not the shown one.
        option(R.string.ha_dashboard_remove, R.drawable.ic_delete, "remove") { changeLayout(base.remove(module.id)) }
        open(ref, SelectionBottomSheet(context, title(module, states[module.entityId]), body))
    }

    /** A sheet reached from the options, valid while editing and while its card still exists. */
    private fun editSheet(module: HaDashboardModule?, title: String, build: (LinearLayout, () -> Boolean, () -> Unit) -> SelectionBottomSheet?) {
        // The sheet registers in its own holder, separate from the detail slot.
        val ref = Ref.ObjectRef<SelectionBottomSheet?>()
        // Stays false until open() has stored the sheet, and turns false once the sheet closes or
        // its module leaves the stored layout. A null module, which means adding a new card, skips
        // the membership test.
        val valid = { allowed() && ref.element?.isShowing == true && (module == null || base.modules.any { it.id == module.id }) }
        val body = sheetBody()
        // A builder returning null gets a plain sheet around the body it filled.
        open(ref, build(body, valid) { ref.element?.dismiss() } ?: SelectionBottomSheet(context, title, body))
    }

    /**
     * Names are limited to 80 characters. Headings require a non-blank name, and the sheet closes
     * only when changeLayout accepts the edit.
     */
    private fun appearance(module: HaDashboardModule) = editSheet(module, text(R.string.ha_modular_appearance)) { body, valid, close ->
        val name = ui.field(body, text(R.string.ha_modular_name), "", module.title, key = "ha-module-name")
            .apply { filters = arrayOf(InputFilter.LengthFilter(80)) }
        // Only notes get a multi-line body field, limited to 2000 characters and 3 to 8 lines.
        val note = if (module.kind == "note") ui.field(body, text(R.string.ha_organizer_text), "", module.body, key = "ha-module-text").apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            isSingleLine = false; minLines = 3; maxLines = 8; filters = arrayOf(InputFilter.LengthFilter(2000))
        } else null
        // Notes have no icon field; their icon is always saved as "auto".
        val icon: () -> String = if (module.kind == "note") ({ "auto" }) else haSectionIconField(context, body, module.icon, valid, module.kind != "heading")
        body.addView(ui.action(text(R.string.ha_modular_save)) {
            if (!valid()) return@action
            val title = name.text.toString()
            if (module.kind == "heading" && title.isBlank()) {
                name.error = text(R.string.ha_organizer_name_required)
                return@action
            }
            // For local modules the text and body are updated first, then the appearance is
            // applied on top of that result.
            val next = if (module.local) base.localText(module.id, title, note?.text?.toString() ?: module.body) else base
            if (changeLayout(next.appearance(module.id, icon(), title))) close()
        }.apply { tag = "ha-module-save" })
        null
    }

    /** Edits a counter card (full: what it counts too); a null module adds a new one. */
    fun counter(module: HaDashboardModule?, full: Boolean) = editSheet(module, text(R.string.ha_counter_card)) { _, valid, close ->
        val entities = { states.values.toList() }
        // Builds from the stored layout: a new local counter or an update of the existing one.
        // When the result equals `base`, changeLayout is not called, and the sheet stays open
        // whenever the result is false.
        val commit = { name: String, icon: String, spec: HaCounterSpec ->
            val next = if (module == null) base.addLocal("counter", name, spec.encode(), icon = icon)
            else base.localText(module.id, name, spec.encode()).appearance(module.id, icon, name)
            (next != base && changeLayout(next)).also { if (it) close() }
        }
        // An existing counter opened without the full flag gets only the appearance editor.
        if (module != null && !full) CounterAppearanceSheet(HaCounterAppearance(context, module, entities, valid, { stale }, commit), context, text(R.string.ha_modular_appearance))
        else CounterEditorSheet(HaCounterEditor(context, module, entities, valid, { stale }, commit), context, text(R.string.ha_counter_card))
    }

    /**
     * Nothing is saved when the bindings cannot be encoded into a body.
     */
    private fun roomAir(module: HaDashboardModule) = editSheet(module, text(R.string.ha_room_air_configure)) { body, valid, close ->
        body.addView(haRoomAirForm(context, states.values.toList(), base.modules, module.title, haRoomAirBindings(module.body).orEmpty(), valid) { title, bindings ->
            haRoomAirBody(bindings)?.let { if (changeLayout(base.localText(module.id, title, it))) close() }
        })
        null
    }

    private fun rebindAir(module: HaDashboardModule) {
        // The picker's callbacks read `sheet`, which is only assigned after create(). Until then
        // the validity check fails and selections are ignored.
        var sheet: SelectionBottomSheet? = null
        val created = HaDashboardObjectPicker(context, states.values.toList(), { allowed() && sheet?.isShowing == true && base.modules.any { it.id == module.id } },
            airSelect = { entity, type -> if (changeLayout(base.rebindAir(module.id, entity.entityId, type))) sheet?.dismiss() },
            initialAirType = haAirMetricFor(module, states[module.entityId])?.key,
        ) {}.create()
        sheet = created
        // The picker takes the detail slot, so it closes any detail sheet that is open.
        open(detail, created)
    }

    /** Size and position, one step at a time; the values shown follow the stored layout. */
    private fun arrange(module: HaDashboardModule) = editSheet(module, text(R.string.ha_dashboard_resize)) { body, valid, _ ->
        val labels = mutableListOf<() -> Unit>()
        fun current() = base.modules.firstOrNull { it.id == module.id }
        fun change(next: (HaDashboardModule) -> HaDashboardLayout) {
            val item = current() ?: return
            if (valid() && changeLayout(next(item))) labels.forEach { it() }
        }
        // The rows are width, height, column and row, and the row index selects the value shown.
        // Positions are shown 1-based, so x = 0 reads as column 1.
        listOf(
            R.string.ha_dashboard_width to { m: HaDashboardModule, step: Int -> base.resize(m.id, m.width + step, m.height) },
            R.string.ha_dashboard_height to { m: HaDashboardModule, step: Int -> base.resize(m.id, m.width, m.height + step) },
            R.string.ha_dashboard_column to { m: HaDashboardModule, step: Int -> base.move(m.id, m.x + step, m.y) },
            R.string.ha_dashboard_row to { m: HaDashboardModule, step: Int -> base.move(m.id, m.x, m.y + step) },
        ).forEachIndexed { index, (label, step) ->
            val value = line("", 15, Palette.text, 1)
            labels += { current()?.let { value.text = "${text(label)} · ${listOf(it.width, it.height, it.x + 1, it.y + 1)[index]}" } }
            body.addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(value, LinearLayout.LayoutParams(0, -2, 1f))
                listOf(-1 to R.string.ha_modular_decrease, 1 to R.string.ha_modular_increase).forEach { (sign, name) ->
                    addView(ui.action(text(name), false) { change { step(it, sign) } }
                        .apply { tag = "ha-arrange:$index:$sign" }, LinearLayout.LayoutParams(-2, -2))
                }
            })
        }
        // Integer division: on 4 columns half width is 2 and full is 4, while on 3 columns half
        // width is 1.
        listOf(R.string.ha_half_width to 2, R.string.ha_full_width to 1).forEach { (name, part) ->
            body.addView(ui.action(text(name), false) { change { base.resize(it.id, base.gridColumns / part, it.height) } }
                .apply { tag = "ha-arrange-width:$part" })
        }
        // Fills the labels once before the sheet opens.
        labels.forEach { it() }
        null
    }

    /** The picker for new cards, one or several at a time, air sensors and room air included. */
    fun addModule() {
        // Refused at 30 modules. Entities already on the page are left out of the picker.
        if (base.modules.size >= 30) return toast(R.string.ha_dashboard_limit)
        val present = base.modules.map { it.entityId }.toSet()
        var sheet: SelectionBottomSheet? = null
        fun add(next: HaDashboardLayout) {
            // An unchanged module count means nothing was added, which is reported as the limit.
            if (next.modules.size == base.modules.size) toast(R.string.ha_dashboard_limit)
            else if (changeLayout(next)) sheet?.dismiss()
        }
        val created = HaDashboardObjectPicker(
            context,
            states.values.filter { validHaDashboardEntity(it.entityId) && it.entityId !in present },
            { allowed() && sheet?.isShowing == true },
            airSelect = { entity, type -> add(base.addAir(entity.entityId, type)) },
            roomAirSelect = { title, bindings -> haRoomAirBody(bindings)?.let { add(base.addLocal("room_air", title, it)) } },
            roomAirModules = base.modules,
            maxSelection = 30 - base.modules.size,
            selectMany = { picked -> add(picked.fold(base) { layout, entity -> layout.add(entity.entityId) }) },
        ) { entity -> add(base.add(entity.entityId)) }.create()
        sheet = created
        open(detail, created)
    }

    /**
     * A layout equal to `base` is reported as the limit; changeLayout's result is not checked.
     */
    fun addText(kind: String, title: String, body: String, icon: String) {
        val next = base.addLocal(kind, title, body, icon = icon)
        if (next == base) toast(R.string.ha_dashboard_limit) else changeLayout(next)
    }

    /**
     * Allows only one command at a time per entity, and does nothing without a client. Marking the
     * entity as running refills every tile so its overlay shows. The action runs through `run`;
     * the outcome is posted back as a failure label (or none) with running cleared, and success
     * calls refreshed().
     */
    private fun command(id: String, action: (HaDashboardApi) -> Unit) {
        val client = api() ?: return
        if (feedback[id]?.second == true) return
        feedback[id] = null to true
        refill()
        run {
            val sent = runCatching { action(client) }.isSuccess
            post {
                feedback[id] = (if (sent) null else R.string.ha_improve_failed) to false
                refill()
                if (sent) refreshed()
            }
        }
    }

    private fun refill() {
        placed.forEach { (tile, module) -> fill(tile, module) }
        updateCover()
    }

    /**
     * Passes the entity's current state and its running flag to the open cover sheet.
     */
    private fun updateCover() {
        val (id, options) = coverOptions ?: return
        if (cover.element?.isShowing != true) {
            coverOptions = null
            return
        }
        options.update(states[id], stale, feedback[id]?.second == true)
    }

    /**
     * The dismiss listener clears the holder only if it still holds this sheet, so a late
     * dismissal of an older sheet cannot clear a newer one.
     */
    private fun open(ref: Ref.ObjectRef<SelectionBottomSheet?>, sheet: SelectionBottomSheet): SelectionBottomSheet {
        ref.element?.dismiss()
        ref.element = sheet
        sheet.setOnDismissListener { if (ref.element === sheet) ref.element = null }
        sheet.show()
        return sheet
    }

    private fun sheetBody() = column().apply { setPadding(ui.dp(20), 0, ui.dp(20), ui.dp(20)) }
    private fun column() = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private fun text(id: Int) = context.getString(id)
    private fun toast(id: Int) = Toast.makeText(context, id, Toast.LENGTH_SHORT).show()
    /**
     * Icons are hidden from accessibility; the tiles set their own content descriptions.
     */
    private fun icon(resource: Int, color: Int) = ImageView(context).apply {
        setImageResource(resource)
        setColorFilter(color)
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    private fun line(value: String, size: Int, color: Int, lines: Int) = ui.text(value, size, color).apply {
        maxLines = lines
        ellipsize = TextUtils.TruncateAt.END
    }

    /**
     * The width is taken from the spec's size in every mode. Each tile is measured exactly to its
     * span minus one gap: with 1056px inside the padding and 3 columns, each column is 352px, so a
     * 2-wide tile with a 24px gap gets 680px. The height covers the deepest module.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val column = (width - paddingLeft - paddingRight) / layout.gridColumns.toFloat()
        var rows = 0
        placed.forEach { (tile, module) ->
            tile.measure(
                MeasureSpec.makeMeasureSpec(max(0, (module.width * column).toInt() - gap), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(module.height * row - gap, MeasureSpec.EXACTLY),
            )
            rows = max(rows, module.y + module.height)
        }
        setMeasuredDimension(width, rows * row + paddingTop + paddingBottom)
    }

    /**
     * Positions follow the same column width as onMeasure. With 12px padding, 352px columns and a
     * 24px gap, x = 1 starts at 12 + 352 + 12 = 376.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val column = (width - paddingLeft - paddingRight) / layout.gridColumns.toFloat()
        placed.forEach { (tile, module) ->
            val left = paddingLeft + (module.x * column).toInt() + gap / 2
            val top = paddingTop + module.y * row + gap / 2
            tile.layout(left, top, left + tile.measuredWidth, top + tile.measuredHeight)
        }
    }

    /**
     * Closes every sheet and the alarm dialog and cancels pending history reads, before the view
     * leaves the window.
     */
    override fun onDetachedFromWindow() {
        listOf(light, cover, detail).forEach { it.element?.dismiss() }
        alarm?.dismiss()
        reader.cancel()
        super.onDetachedFromWindow()
    }

    companion object {
        /**
         * Static entry point that forwards to the instance check.
         */
        fun rebuildCurrent(rendered: Long, view: HomeAssistantDashboardView, tile: RebuildTileView, module: HaDashboardModule, entity: HaDashboardEntity): Boolean =
            view.rebuildCurrent(rendered, tile, module, entity)

        /** A sheet's controls hold while their tile is current and the sheet still shows. */
        fun showCoverValid(current: () -> Boolean, view: HomeAssistantDashboardView, dialog: Ref.ObjectRef<SelectionBottomSheet?>): Boolean =
            current() && dialog.element?.isShowing == true && view.isAttachedToWindow

        /**
         * Identical to the cover check.
         */
        fun showHistoryValid(current: () -> Boolean, view: HomeAssistantDashboardView, dialog: Ref.ObjectRef<SelectionBottomSheet?>): Boolean =
            showCoverValid(current, view, dialog)

        /** The light options also need the entity still reporting light state. */
        fun showLightValid(current: () -> Boolean, view: HomeAssistantDashboardView, dialog: Ref.ObjectRef<SelectionBottomSheet?>, id: String?): Boolean =
            showCoverValid(current, view, dialog) && id != null && view.states[id]?.light != null

        /**
         * One row of a card's options: runs block only in edit mode, while the options sheet in
         * ref still shows and the card is still on the page; the sheet closes first.
         */
        fun runCardOption(view: HomeAssistantDashboardView, module: HaDashboardModule, name: String, ref: Ref.ObjectRef<*>, block: Function0<*>): Any? {
            val sheet = ref.element as? SelectionBottomSheet
            // A refused row returns null and leaves the sheet open.
            if (!view.editing || sheet?.isShowing != true || view.base.modules.none { it.id == module.id }) return null
            sheet.dismiss()
            // The block's own result is returned, after the row's label is announced for
            // accessibility.
            return block().also { view.announceForAccessibility(name) }
        }
    }
}

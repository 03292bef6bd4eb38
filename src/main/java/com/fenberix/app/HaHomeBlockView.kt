/*
 * Builds one home dashboard block from a module's kind. A watch block lists open doors and
 * windows, an air block shows a grid of air sensors, a rooms block shows up to six room tiles plus
 * an all-rooms sheet, and a summary block covers climate, alarm, lights and openings. Pages and an
 * HaHomeCoverage are computed once from the document and live states, and each branch reads its
 * counts from the coverage. Stale data replaces values with unavailable text or dashes.
 */
package com.fenberix.app

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Space
import android.widget.TextView
import java.text.NumberFormat
import kotlin.math.abs

/**
 * All rendering happens once in init and the view never rebuilds itself, so new states need a new
 * instance; valid is checked before every navigation, and navigate receives a page id.
 */
class HaHomeBlockView @JvmOverloads constructor(
    context: Context,
    module: HaDashboardModule,
    doc: HaDashboardDocument?,
    states: Map<String, HaDashboardEntity>,
    stale: Boolean,
    editing: Boolean,
    valid: () -> Boolean,
    navigate: (String) -> Unit,
    initialized: Boolean = true,
    knownClasses: Map<String, String> = emptyMap()
) : LinearLayout(context) {
    /**
     * Supplies dp conversion, the text scale and the text, action and navigation widgets used
     * below.
     */
    private val ui = ConnectionFormUi(context, true)
    /**
     * The all-rooms sheet opened last; sheet items act only while their sheet is still this value,
     * and it is dismissed on detach.
     */
    private var roomDialog: SelectionBottomSheet? = null

    init {
        // Wrapped in run so the early cases can return@run and leave the block empty or holding a
        // single label.
        run {
            orientation = VERTICAL
            // Example: a rooms block is tagged ha-home-block:rooms.
            tag = "ha-home-block:${module.kind}"
            val pages = haHomePages(doc, module.body)
            val coverage = haHomeCoverage(doc, module.body, states, knownClasses)
            val entities = coverage.entities
            // The first module title found for an entity wins.
            val titlesByEntity = pages.flatMap { it.layout.modules }.filter { !it.local }
                .distinctBy { it.entityId }.associate { it.entityId to it.title }
            // Before initialization only the rooms block renders; every other kind stays an empty
            // view, though pages and coverage were already computed.
            if (!initialized && module.kind != "rooms") return@run
            // Editing shows just a placeholder label, with no scroll view or live values.
            if (editing) {
                addView(label(context.getString(R.string.ha_home_refs), 13, Palette.muted))
                return@run
            }
            val content = LinearLayout(context).apply { orientation = VERTICAL }
            // Example: a module titled Hall over binary_sensor.door shows Hall; a blank or missing
            // title falls back to the entity name.
            fun title(entity: HaDashboardEntity) = titlesByEntity[entity.entityId]?.takeIf { it.isNotBlank() } ?: entity.name
            // The name and the value share the space right of the 19dp icon equally, each with
            // weight 1.
            fun row(name: String, value: String, icon: Int) = LinearLayout(context).apply {
                orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(0, ui.dp(8), 0, ui.dp(8)); minimumHeight = ui.dp(44)
                addView(ImageView(context).apply { setImageResource(icon); setColorFilter(Palette.muted) }, LayoutParams(ui.dp(19), ui.dp(19)).apply { marginEnd = ui.dp(8) })
                addView(label(name, 12), LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(label(value), LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = ui.dp(8) })
            }

            when (module.kind) {
                "watch" -> {
                    val openings = coverage.openings
                    val unknownOpenings = coverage.unknownOpenings
                    // Only available entities whose state is exactly on count as open.
                    val open = openings.filter { it.available && it.state == "on" }
                    // While stale the heading hides the count, and the accent color is used only
                    // for a live count above zero.
                    content.addView(label(if (stale) context.getString(R.string.ha_home_unavailable) else context.getString(R.string.ha_home_open_count, open.size),
                        16, if (open.isNotEmpty() && !stale) Palette.accent else Palette.text))
                    // When openings are empty but unclassified binary sensors exist, neither
                    // message appears, because allClosed needs at least one opening.
                    if (openings.isEmpty() && coverage.unclassifiedBinary.isEmpty()) content.addView(label(context.getString(R.string.ha_home_no_openings), 12, Palette.muted))
                    else if (!stale && coverage.allClosed) content.addView(label(context.getString(R.string.ha_home_closed), 13, Palette.muted))
                    // Formatted for the first configured locale, so 1234 unknown openings read as
                    // 1,234 under US English.
                    if (unknownOpenings > 0) content.addView(label(context.getString(R.string.ha_room_unavailable_localized,
                        NumberFormat.getIntegerInstance(resources.configuration.locales[0]).format(unknownOpenings)), 12, Palette.muted))
                    // Open ones first, then those without a usable on/off state.
                    val sample = if (stale) openings else open + openings.filter { !(it.available && it.state in setOf("on", "off")) }
                    // Rows say open for a live on state and unavailable otherwise; while stale,
                    // every opening is listed as unavailable. distinctBy drops a second row for
                    // the same entity id.
                    sample.distinctBy { it.entityId }.forEach {
                        content.addView(row(title(it), context.getString(if (stale || !it.available || it.state !in setOf("on", "off")) R.string.ha_dashboard_unavailable else R.string.ha_opening_open), if (it.deviceClass == "window") R.drawable.ic_ha_window else R.drawable.ic_ha_door))
                    }
                    // Binary sensors with no device class cannot be judged open or closed, so each
                    // one always reads unavailable.
                    coverage.unclassifiedBinary.forEach { content.addView(row(title(it), context.getString(R.string.ha_dashboard_unavailable), R.drawable.ic_home)) }
                }
                "air" -> {
                    // Which entities qualify is decided by haAirSensor.
                    val air = entities.filter { haAirSensor(it) }
                    if (air.isEmpty()) content.addView(label(context.getString(R.string.ha_home_no_data), 13, Palette.muted))
                    // Two tiles per row; five sensors give rows of two, two and one.
                    air.chunked(2).forEach { pair ->
                        content.addView(LinearLayout(context).apply {
                            pair.forEachIndexed { index, entity -> addView(LinearLayout(context).apply {
                                orientation = VERTICAL; background = surface(); setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8)); minimumHeight = ui.dp(72)
                                tag = "ha-home-air:${entity.entityId}"
                                // The tile shows the localized sensor level unless the data is
                                // stale or the entity is unavailable.
                                addView(label(title(entity), 12, Palette.muted)); addView(label(if (stale || !entity.available) context.getString(R.string.ha_dashboard_unavailable) else haHomeSensorValue(context, entity), 17))
                            }, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { if (index > 0) marginStart = ui.dp(8) }) }
                            // A lone tile gets an equal-weight spacer so it keeps half the width
                            // instead of stretching.
                            if (pair.size == 1) addView(Space(context), LayoutParams(0, 1, 1f).apply { marginStart = ui.dp(8) })
                        }, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = ui.dp(8) })
                    }
                }
                "rooms" -> {
                    // The page whose id matches the document's selectedId is left out of the room
                    // list.
                    val rooms = pages.filter { it.id != doc?.selectedId }
                    if (rooms.isEmpty()) content.addView(label(context.getString(R.string.ha_home_no_rooms), 13, Palette.muted))
                    // At most six tiles, in up to three rows of two; the rest are reachable
                    // through the all-rooms sheet.
                    rooms.take(6).chunked(2).forEach { rowRooms ->
                        content.addView(LinearLayout(context).apply {
                            // Tile height is 56dp scaled by the app text scale and the system font
                            // scale, then truncated: 56 × 1.0 × 1.3 gives 72dp.
                            rowRooms.forEachIndexed { index, page -> addView(LinearLayout(context).apply room@{
                                orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; background = surface()
                                setPadding(ui.dp(10), ui.dp(6), ui.dp(10), ui.dp(6)); minimumHeight = ui.dp(60)
                                tag = "ha-home-room:${page.id}"; isClickable = true; isFocusable = true
                                // Also used as the tile's visible name below, with the home string
                                // used for an empty title.
                                contentDescription = page.title.ifEmpty { context.getString(R.string.ha_organizer_home) }
                                // Taps are ignored while valid() returns false.
                                setOnClickListener { if (valid()) navigate(page.id) }
                                addView(ImageView(context).apply { setImageResource(haDashboardIcon(page.icon, "")); setColorFilter(Palette.muted) },
                                    LayoutParams(ui.dp(23), ui.dp(23)).apply { marginEnd = ui.dp(9) })
                                addView(LinearLayout(context).apply {
                                    orientation = VERTICAL; addView(label(this@room.contentDescription.toString(), 12))
                                    // Modules whose entity has no entry in states are skipped.
                                    val roomEntities = page.layout.modules.filter { !it.local }.mapNotNull { states[it.entityId] }
                                    // A temperature sensor qualifies directly. A climate entity
                                    // qualifies only if its value parses to a finite number, since
                                    // abs of NaN or Infinity fails the MAX_VALUE test.
                                    val metric = roomEntities.firstOrNull {
                                        (it.domain == "sensor" && it.deviceClass == "temperature") ||
                                            (it.domain == "climate" && it.value.toDoubleOrNull()?.let { d -> abs(d) <= Double.MAX_VALUE } == true)
                                    }
                                    // Stale or unavailable metrics show a dash; otherwise the
                                    // value and unit are joined by a space.
                                    if (metric != null) addView(label(when {
                                        stale || !metric.available -> "—"
                                        metric.domain == "climate" -> haClimateMeasurement(metric)
                                        else -> "${metric.value} ${metric.unit}"
                                    }, 11, Palette.muted))
                                }, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                            }, LayoutParams(0, ui.dp((56 * ui.textScale * resources.configuration.fontScale).toInt()), 1f).apply { if (index > 0) marginStart = ui.dp(8) }) }
                            if (rowRooms.size == 1) addView(Space(context), LayoutParams(0, 1, 1f).apply { marginStart = ui.dp(8) })
                        }, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = ui.dp(8) })
                    }
                    // The action appears only past six rooms, and its sheet lists every room,
                    // including those already shown as tiles.
                    if (rooms.size > 6) content.addView(ui.action(context.getString(R.string.ha_home_all_rooms), false) {
                        if (valid()) {
                            // Declared before the sheet so each item's click handler captures the
                            // variable, which is assigned after construction.
                            var dialog: SelectionBottomSheet? = null
                            val sheet = LinearLayout(context).apply {
                                orientation = VERTICAL; setPadding(ui.dp(20), 0, ui.dp(20), ui.dp(20))
                                rooms.forEach { page -> addView(ui.navigation(page.title.ifEmpty { context.getString(R.string.ha_organizer_home) },
                                    haDashboardIcon(page.icon, "")) {
                                    // Only react while this sheet is still the one being shown.
                                    if (valid() && roomDialog === dialog) dialog?.takeIf { it.isShowing }?.let { it.dismiss(); navigate(page.id) }
                                }) }
                            }
                            dialog = SelectionBottomSheet(context, context.getString(R.string.ha_home_all_rooms), sheet)
                            // Replacing roomDialog makes items of any earlier sheet ignore taps,
                            // because their captured dialog no longer matches.
                            roomDialog = dialog
                            dialog.show()
                        }
                    }.apply { tag = "ha-home-all-rooms" })
                }
                "summary" -> {
                    // Lights counted as on come from loaded entities only, while the total also
                    // counts unresolved light modules: two of three loaded lights on plus one
                    // unresolved module gives 2 / 4.
                    val lights = entities.filter { it.domain == "light" }
                    val openings = coverage.openings
                    // Uses the same choice as the room tile metric: the first temperature sensor,
                    // or a climate entity with a finite numeric value.
                    val climate = entities.firstOrNull {
                        (it.domain == "sensor" && it.deviceClass == "temperature") ||
                            (it.domain == "climate" && it.value.toDoubleOrNull()?.let { d -> abs(d) <= Double.MAX_VALUE } == true)
                    }
                    val alarm = entities.firstOrNull { it.domain == "alarm_control_panel" }
                    if (climate != null) content.addView(row(title(climate), if (stale || !climate.available) "—"
                        else if (climate.domain == "climate") haClimateMeasurement(climate) else "${climate.value} ${climate.unit}", R.drawable.ic_ha_temperature))
                    // A known alarm state is shown localized; any other state falls back to the
                    // raw value.
                    if (alarm != null) content.addView(row(title(alarm), if (stale || !alarm.available) "—"
                        else haAlarmStateLabel(alarm.state)?.let { context.getString(it) } ?: alarm.value, R.drawable.ic_settings_lock))
                    if (coverage.lightsTotal > 0) content.addView(row(context.getString(R.string.ha_room_lights),
                        if (stale) "— / ${coverage.lightsTotal}" else "${lights.count { it.available && it.state == "on" }} / ${coverage.lightsTotal}", R.drawable.ic_camera_light))
                    // Counts openings whose state is on against all openings, so one of three open
                    // reads 1 / 3.
                    if (openings.isNotEmpty()) content.addView(row(context.getString(R.string.ha_object_openings),
                        if (stale) "— / ${openings.size}" else "${openings.count { it.state == "on" }} / ${openings.size}", R.drawable.ic_ha_door))
                    val unavailable = coverage.unavailableCount
                    // Uses the same locale-formatted count as the watch block, taken from
                    // coverage.unavailableCount.
                    if (unavailable > 0) content.addView(label(context.getString(R.string.ha_room_unavailable_localized, NumberFormat.getIntegerInstance(resources.configuration.locales[0]).format(unavailable)), 12, Palette.muted))
                    // Shown only when no row or label was added above.
                    if (content.childCount == 0) content.addView(label(context.getString(R.string.ha_home_no_data), 13, Palette.muted))
                }
                else -> {}
            }
            // Content scrolls inside a ScrollView that fills this block; isFillViewport false
            // keeps short content at its natural height.
            addView(ScrollView(context).apply { addView(content); isFillViewport = false },
                LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
    }

    /**
     * Every label wraps to at most two lines and ends in an ellipsis.
     */
    private fun label(value: String, size: Int = 13, color: Int = Palette.text): TextView =
        ui.text(value, size, color).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END }
    /**
     * Rounded 12dp tile background in the palette's surface color.
     */
    private fun surface() = GradientDrawable().apply { setColor(Palette.surface); cornerRadius = ui.dp(12).toFloat() }
    /**
     * Dismisses the room sheet so it does not stay on screen after the block is removed.
     */
    override fun onDetachedFromWindow() { roomDialog?.dismiss(); roomDialog = null; super.onDetachedFromWindow() }
}

/** 環境感測的 enum-like state 翻成在地化標籤;不認得時用原本的 value。 */
fun haHomeSensorValue(context: Context, e: HaDashboardEntity): String {
    // Matching ignores case, so a state of GOOD maps to the good label; unknown states fall back
    // to e.value.
    val tag = when (e.state.lowercase()) {
        "very_low" -> R.string.ha_home_status_very_low
        "low" -> R.string.ha_home_status_low
        "moderate" -> R.string.ha_home_status_moderate
        "high" -> R.string.ha_home_status_high
        "excellent" -> R.string.ha_home_status_excellent
        "good" -> R.string.ha_home_status_good
        "watch" -> R.string.ha_home_watch
        "poor" -> R.string.ha_home_status_poor
        else -> null
    }
    // The unit is appended after a space only when present; for example, moderate with unit ppm
    // gives the moderate label followed by ppm.
    return "${tag?.let { context.getString(it) } ?: e.value}${if (e.unit.isNotEmpty()) " ${e.unit}" else ""}"
}

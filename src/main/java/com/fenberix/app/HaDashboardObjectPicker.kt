/*
 * Builds the bottom-sheet pages for picking entities to add to a dashboard: a category list, an
 * air-metric list, a room-air form and a searchable entity list for each category or metric.
 * create() must run first, because it assigns sheet, and the later page methods navigate through
 * sheet.showPage. Each page builder increments pageVersion and captures the result, so handlers
 * left over from a replaced page do nothing. In batch mode, taps on entity rows toggle them in one
 * shared selection and a footer button submits them together; otherwise a tap immediately calls
 * select, or airSelect on a metric page. The top-level functions sort entities into categories and
 * match them against a search text that ignores case and accents.
 */
package com.fenberix.app

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatCheckBox
import java.text.Normalizer
import java.text.NumberFormat
import java.util.Locale

internal class HaDashboardObjectPicker(
    private val context: Context,
    private val entities: List<HaDashboardEntity>,
    private val allowed: () -> Boolean,
    private val airSelect: ((HaDashboardEntity, String) -> Unit)? = null,
    private val initialAirType: String? = null,
    private val roomAirSelect: ((String, List<HaRoomAirBinding>) -> Unit)? = null,
    private val roomAirTitle: String = "",
    private val roomAirModules: List<HaDashboardModule> = emptyList(),
    private val maxSelection: Int = 30,
    private val selectMany: ((List<HaDashboardEntity>) -> Unit)? = null,
    private val select: (HaDashboardEntity) -> Unit
) {
    private val ui = ConnectionFormUi(context, true)
    /**
     * Created once per picker, so checked entities stay checked while the user moves between
     * pages; maxSelection is passed in as its limit.
     */
    private val selection = HaDashboardPickerSelection(entities, maxSelection)
    /**
     * Used as the root page title and key; in batch mode the category page and the non-metric
     * entity lists also use this key.
     */
    private val rootKey get() = context.getString(R.string.ha_object_add)
    /**
     * True only when selectMany is supplied and the picker was not opened directly on an air
     * metric.
     */
    private val batchMode get() = selectMany != null && initialAirType == null
    /**
     * Assigned in create(); the navigation handlers and the footer button read it, so none of them
     * may run before create() returns.
     */
    private lateinit var sheet: SelectionBottomSheet

    // Bumped on every page change so callbacks from replaced pages are ignored.
    private var pageVersion = 0
    /**
     * Stays null until the sheet asks for its footer, which happens only in batch mode; every use
     * of it is null-safe.
     */
    private var batchFooter: LinearLayout? = null
    private var addButton: Button? = null
    private var footerVisible = false
    /**
     * The pageVersion at the moment the footer was last shown or hidden; the add button works only
     * while this still equals pageVersion.
     */
    private var footerVersion = 0

    private fun dp(value: Int): Int = ui.dp(value)

    private fun column(): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
    }

    /**
     * Returns a new drawable on every call, so each row has its own background instance.
     */
    private fun surface(): GradientDrawable = GradientDrawable().apply {
        setColor(Palette.card)
        cornerRadius = dp(8).toFloat()
    }

    /**
     * If initialAirType resolves to a metric, the sheet opens straight on that metric's sensor
     * list with a metric-specific title; otherwise, including when it yields no metric, it opens
     * on the category list titled with rootKey.
     */
    fun create(): SelectionBottomSheet {
        val metric = initialAirType?.let(HaAirMetric::from)
        val key = metric?.let {
            context.getString(R.string.ha_air_choose_sensor, context.getString(it.label))
        } ?: rootKey
        val content = if (metric == null) categories() else objectContent(HaObjectCategory.Air, metric)
        // The footer is built only in batch mode; other modes get no footer view.
        sheet = object : SelectionBottomSheet(context, key, content) {
            override fun createSheetFooter(): View? = if (batchMode) createBatchFooter() else null
        }
        return sheet
    }

    /**
     * Must be called after the caller has incremented pageVersion, so footerVersion records the
     * new page's version. Outside batch mode, footerVisible always stays false.
     */
    private fun setBatchFooter(visible: Boolean) {
        footerVisible = batchMode && visible
        footerVersion = pageVersion
        updateBatchFooter()
    }

    /**
     * Safe to call before the footer exists. Example: with three entities selected, the label uses
     * the plural form for 3, and the button is enabled only when selection.canSubmit allows it.
     */
    private fun updateBatchFooter() {
        batchFooter?.visibility = if (footerVisible) View.VISIBLE else View.GONE
        addButton?.run {
            text = context.resources.getQuantityString(
                R.plurals.common_dashboard_add_selected,
                selection.size,
                selection.size
            )
            isEnabled = selection.canSubmit
        }
    }

    private fun createBatchFooter(): View {
        val wrap = column().apply {
            setPadding(dp(20), dp(8), dp(20), dp(16))
            batchFooter = this
        }
        // The empty label is replaced by updateBatchFooter when the footer is built.
        addButton = ui.action("") {
            // Only submit from the page that showed the footer, while it is still on screen.
            if (
                allowed() &&
                sheet.isShowing &&
                sheet.activeSheet === sheet &&
                footerVisible &&
                footerVersion == pageVersion &&
                wrap.isAttachedToWindow
            ) {
                val picked = selection.take()
                // Refreshes the label and enabled state from the selection as it stands after
                // take().
                updateBatchFooter()
                // An empty result is not passed to selectMany.
                if (picked.isNotEmpty()) selectMany?.invoke(picked)
            }
        }.apply {
            tag = "ha-dashboard-add-many"
            wrap.addView(this)
        }
        updateBatchFooter()
        return wrap
    }

    /**
     * Builds the category list and stamps a new page version. The Cameras category is never listed
     * here, even though haObjectCategory can return it.
     */
    private fun categories(): LinearLayout {
        val wrap = column()
        val version = ++pageVersion
        // In batch mode the footer is visible on this page, so entities checked on an entity list
        // can be submitted from here.
        setBatchFooter(true)
        wrap.setPadding(dp(20), 0, dp(20), dp(20))
        HaObjectCategory.values()
            .filterNot { it == HaObjectCategory.Cameras }
            .forEach { category ->
            val count = entities.count { entity ->
                if (category == HaObjectCategory.Air) HaAirMetric.entries.any { it.matches(entity) }
                else haObjectCategory(entity) == category
            }
            wrap.addView(ui.navigation(
                wrap.context.getString(category.title),
                category.icon
            ) {
                if (allowed() && version == pageVersion) {
                    if (category == HaObjectCategory.Air) showAirMetrics() else showObjects(category)
                }
            }.apply {
                tag = "ha-dashboard-category:${category.key}"
                background = surface()
                foreground = ui.pressFeedback(8)
                minimumHeight = dp(60)
                setPadding(dp(14), dp(12), dp(14), dp(12))
                // Inserts the formatted count just before the navigation row's last child.
                addView(
                    ui.text(NumberFormat.getIntegerInstance().format(count), 13),
                    childCount - 1
                )
                // A category with zero entities is shown dimmed and cannot be opened.
                isEnabled = count > 0
                alpha = if (isEnabled) 1f else 0.46f
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).also { it.bottomMargin = dp(8) }
            })
        }
        return wrap
    }

    /**
     * Shows the list of air metrics. The footer is hidden here, because metric pages select a
     * single sensor.
     */
    private fun showAirMetrics(forward: Boolean = true) {
        val version = ++pageVersion
        setBatchFooter(false)
        val wrap = column().apply { setPadding(dp(20), 0, dp(20), dp(20)) }
        // The room-air entry appears only when a room callback exists and the picker was not
        // opened directly on a metric.
        if (roomAirSelect != null && initialAirType == null) {
            wrap.addView(ui.navigation(context.getString(R.string.ha_room_air_title), R.drawable.ic_ha_air) {
                if (allowed() && version == pageVersion) showRoomAir()
            }.apply { tag = "ha-air-room" })
        }
        HaAirMetric.entries.forEach { metric ->
            val count = entities.count { metric.matches(it) }
            wrap.addView(ui.navigation(context.getString(metric.label), metric.icon) {
                if (allowed() && version == pageVersion) showObjects(HaObjectCategory.Air, metric)
            }.apply {
                tag = "ha-air-metric:${metric.key}"
                isEnabled = count > 0
                alpha = if (isEnabled) 1f else 0.46f
                addView(ui.text(NumberFormat.getIntegerInstance().format(count), 13), childCount - 1)
            })
        }
        // Going back rebuilds the category page through categories(), which increments pageVersion
        // again, so handlers on this page stop working.
        sheet.showPage(
            context.getString(R.string.ha_air_choose_metric),
            wrap,
            { sheet.showPage(context.getString(R.string.ha_object_add), categories(), forward = false, key = if (batchMode) rootKey else "ha-object-categories", reuseOnBack = false) },
            forward = forward,
            key = "ha-air-metrics",
            reuseOnBack = false
        )
    }

    private fun showRoomAir() {
        val version = ++pageVersion
        setBatchFooter(false)
        // Keeps only the candidates already used by a non-local module with the same entityId, at
        // most 12 of them. If 15 candidates match, only the first 12 reach the form.
        val existing = haRoomAirCandidates(entities, roomAirModules)
            .filter { candidate -> roomAirModules.any { !it.local && it.entityId == candidate.entityId } }
            .take(12)
        // Both callbacks check the captured version, so the form can neither act nor submit once
        // another page has replaced it.
        val form = haRoomAirForm(
            context,
            entities,
            roomAirModules,
            roomAirTitle,
            existing,
            { allowed() && version == pageVersion },
            { title, bindings -> if (allowed() && version == pageVersion) roomAirSelect?.invoke(title, bindings) }
        )
        sheet.showPage(
            context.getString(R.string.ha_room_air_title),
            form,
            { showAirMetrics(forward = false) },
            key = "ha-room-air-form",
            reuseOnBack = false
        )
    }

    /**
     * Builds a search field, a result count and an entity list for one category or one air metric.
     * A metric list filters by the metric alone and never shows the footer. Rows show checkboxes
     * only on non-metric lists in batch mode.
     */
    private fun objectContent(category: HaObjectCategory, metric: HaAirMetric? = null): LinearLayout {
        val version = ++pageVersion
        val batchAir = batchMode && metric == null
        setBatchFooter(metric == null)
        val wrap = column().apply { setPadding(dp(20), 0, dp(20), dp(20)) }
        // For a metric with reference cuts 800 and 1200 and unit ppm, the note would read with
        // "800 / 1200 ppm"; a metric with no cuts gets the no-reference text instead.
        if (metric != null) {
            wrap.addView(ui.text(
                if (metric.cuts.isEmpty()) context.getString(R.string.ha_air_no_reference)
                else context.getString(
                    R.string.ha_air_reference,
                    metric.cuts.joinToString(" / ") + " " + metric.unit
                ),
                12,
                Palette.muted
            ).apply { setPadding(0, 0, 0, dp(12)) })
        }
        val search = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = ui.outline()
            setPadding(dp(12), 0, dp(8), 0)
            addView(ImageView(context).apply {
                setImageResource(R.drawable.ic_search)
                setColorFilter(Palette.muted)
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, LinearLayout.LayoutParams(dp(20), dp(20)).apply { marginEnd = dp(8) })
        }
        wrap.addView(search, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dp(52)
        ))
        val count = ui.text("", 12).apply { setPadding(0, dp(14), 0, dp(10)) }
        wrap.addView(count)
        val rows = column()
        val input = EditText(context).apply {
            tag = "ha-dashboard-object-search"
            setSingleLine(true)
            hint = context.getString(R.string.ha_object_search)
            contentDescription = hint
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            imeOptions = EditorInfo.IME_ACTION_SEARCH or EditorInfo.IME_FLAG_NO_EXTRACT_UI
            textSize = ui.textScale * 15f
            setTextColor(Palette.text)
            setHintTextColor(Palette.muted)
            background = null
            setPadding(0, dp(8), 0, dp(8))
            // Hides the keyboard and drops focus; returning true consumes the action. No extra
            // search runs, because each text change has already re-filtered the list.
            setOnEditorActionListener { _, _, _ ->
                (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .hideSoftInputFromWindow(windowToken, 0)
                clearFocus()
                true
            }
        }
        search.addView(input, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        wrap.addView(rows)
        // Rebuilds every row from scratch on each call; it runs once on page creation and again on
        // every text change.
        fun render() {
            // A metric, when given, replaces the category test; the search text is then applied to
            // the remaining entities.
            val filtered = entities.filter { entity ->
                (metric?.matches(entity) ?: (haObjectCategory(entity) == category)) &&
                    haObjectMatches(entity, input.text.toString())
            }
            count.text = context.resources.getQuantityString(
                R.plurals.ha_object_count,
                filtered.size,
                filtered.size
            )
            rows.removeAllViews()
            // When nothing matches, the list shows a single placeholder text instead of rows.
            if (filtered.isEmpty()) rows.addView(ui.text(context.getString(R.string.ha_object_empty), 15).apply {
                tag = "ha-dashboard-object-empty"
                setPadding(dp(8), dp(24), dp(8), dp(24))
            })
            filtered.forEach { entity ->
                val provider = haDashboardProviderTitle(entity)
                rows.addView(LinearLayout(context).apply {
                    tag = "ha-dashboard-entity:${entity.entityId}"
                    gravity = Gravity.CENTER_VERTICAL
                    minimumHeight = dp(68)
                    setPadding(dp(14), dp(12), dp(14), dp(12))
                    background = surface()
                    foreground = ui.pressFeedback(8)
                    isClickable = true
                    isFocusable = true
                    // The spoken label uses the "select" wording on checkbox rows and the "add"
                    // wording otherwise, and appends the provider title after ". " when there is
                    // one.
                    contentDescription = context.getString(
                        if (batchAir) R.string.common_dashboard_select_named else R.string.ha_object_add_named,
                        entity.name
                    ) + provider?.let { ". $it" }.orEmpty()
                    addView(ImageView(context).apply {
                        setImageResource(category.icon)
                        setColorFilter(Palette.text)
                        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    }, LinearLayout.LayoutParams(dp(22), dp(22)).apply { marginEnd = dp(14) })
                    addView(column().apply {
                        addView(ui.text(entity.name, 15, Palette.text))
                        // Entities with an origin show a provider badge; the others show their
                        // entityId.
                        addView(entity.origin?.let {
                            HaDashboardProviderBadge(context, it).apply { setPadding(0, dp(4), 0, 0) }
                        } ?: ui.text(entity.entityId, 12).apply { setPadding(0, dp(4), 0, 0) })
                    }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    val check = if (batchAir) AppCompatCheckBox(context).apply {
                        tag = "ha-dashboard-object-checked:${entity.entityId}"
                        isChecked = selection.contains(entity)
                        // The checkbox takes no taps or focus of its own; the row's click listener
                        // does the toggling.
                        isClickable = false
                        isFocusable = false
                        setPadding(0, 0, 0, 0)
                        buttonTintList = ColorStateList.valueOf(Palette.accent)
                        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                        // Inside this apply block, addView resolves to the enclosing row while
                        // this is the checkbox, so parent on the next line is that row.
                        addView(this, LinearLayout.LayoutParams(dp(32), dp(48)).apply { marginStart = dp(8) })
                        // The whole row is announced as the checkbox.
                        (parent as ViewGroup).accessibilityDelegate = object : View.AccessibilityDelegate() {
                            override fun onInitializeAccessibilityNodeInfo(
                                host: View,
                                info: AccessibilityNodeInfo
                            ) {
                                super.onInitializeAccessibilityNodeInfo(host, info)
                                info.className = "android.widget.CheckBox"
                                info.isCheckable = true
                                // Reads the selection each time the node info is built, so the
                                // announced state follows the latest toggle.
                                info.isChecked = selection.contains(entity)
                            }
                        }
                    } else null
                    // Rows without a checkbox show an add icon instead.
                    if (check == null) ImageView(context).apply {
                        setImageResource(R.drawable.ic_connection_add)
                        setColorFilter(Palette.accent)
                        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                        addView(this, LinearLayout.LayoutParams(dp(22), dp(22)).apply { marginStart = dp(10) })
                    }
                    setOnClickListener {
                        // Ignores taps from a replaced page or from a row that is no longer on
                        // screen.
                        if (!allowed() || version != pageVersion || !isAttachedToWindow) return@setOnClickListener
                        if (batchAir) {
                            // The toast appears only when the toggle changed nothing, the
                            // selection is full and the entity is still unchecked, that is, when
                            // an addition was refused. With limit 30 and 30 entities checked,
                            // tapping a 31st one shows it.
                            if (!selection.toggle(entity) && selection.size >= selection.limit && !selection.contains(entity)) {
                                Toast.makeText(
                                    context,
                                    context.getString(R.string.common_dashboard_limit, selection.limit),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                            check?.isChecked = selection.contains(entity)
                            // Makes accessibility services read the row's node info again, so they
                            // pick up the new checked state.
                            sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
                            updateBatchFooter()
                            return@setOnClickListener
                        }
                        val sensor = metric
                        // On a metric page with airSelect supplied, the entity is sent along with
                        // the metric key; in every other case it goes to select.
                        if (sensor != null && airSelect != null) airSelect.invoke(
                            entity,
                            sensor.key
                        )
                        else select(entity)
                    }
                }, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).also { it.bottomMargin = dp(8) })
            }
        }
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) = render()
            override fun afterTextChanged(value: Editable?) = Unit
        })
        // Fills the list once before any text is typed; a blank query matches every entity that
        // passes the category or metric test.
        render()
        return wrap
    }

    /**
     * objectContent runs while the arguments are evaluated, so pageVersion and the footer are
     * updated before showPage is called.
     */
    private fun showObjects(category: HaObjectCategory, metric: HaAirMetric? = null) {
        sheet.showPage(
            metric?.let { context.getString(R.string.ha_air_choose_sensor, context.getString(it.label)) }
                ?: context.getString(category.title),
            objectContent(category, metric),
            {
                // Back leads to the metric list from a metric page and to the category list from
                // anywhere else.
                if (metric != null) showAirMetrics(forward = false)
                else sheet.showPage(context.getString(R.string.ha_object_add), categories(), forward = false, key = if (batchMode) rootKey else "ha-object-categories", reuseOnBack = false)
            },
            key = if (batchMode && metric == null) rootKey
                else "ha-object-category:${category.key}:${metric?.key.orEmpty()}"
        )
    }
}

/**
 * Sorts entities by domain. A binary_sensor counts as an opening only for the four listed device
 * classes. A sensor goes to Temperature through its device class or its unit after trimming and
 * lowercasing, so a unit of " °C " becomes "°c" and matches.
 */
fun haObjectCategory(entity: HaDashboardEntity): HaObjectCategory = when (entity.domain) {
    "camera" -> HaObjectCategory.Cameras
    "switch", "input_boolean" -> HaObjectCategory.Switches
    "light" -> HaObjectCategory.Lights
    "cover" -> HaObjectCategory.Covers
    "water_heater", "climate" -> HaObjectCategory.Heating
    "scene", "script", "button", "input_button" -> HaObjectCategory.Scenes
    "alarm_control_panel" -> HaObjectCategory.Alarms
    "weather" -> HaObjectCategory.Weather
    "binary_sensor" -> if (entity.deviceClass in setOf("door", "window", "opening", "garage_door")) HaObjectCategory.Openings else HaObjectCategory.Other
    "sensor" -> when {
        // Checked before temperature, so a sensor that passes haAirSensor never ends up in
        // Temperature.
        haAirSensor(entity) -> HaObjectCategory.Air
        entity.deviceClass == "temperature" || entity.unit.lowercase(Locale.ROOT).trim() in setOf("°c", "°f", "c", "f", "k") -> HaObjectCategory.Temperature
        else -> HaObjectCategory.Other
    }
    else -> HaObjectCategory.Other
}

/**
 * NFD decomposition splits accented letters into a base letter plus combining marks, and the marks
 * are then dropped. For example, "Café" becomes "cafe".
 */
private fun normalizedObjectText(value: String): String =
    Normalizer.normalize(value, Normalizer.Form.NFD)
        .filter { Character.getType(it) != Character.NON_SPACING_MARK.toInt() }
        .lowercase(Locale.ROOT)

/**
 * Both sides are normalized, so "cafe" matches "Café". The entityId is searched only when the
 * entity has no origin; otherwise the origin's title and kind are searched, and the kind is also
 * tried with hyphens turned into spaces, so "air quality" matches a kind of "air-quality".
 */
fun haObjectMatches(entity: HaDashboardEntity, query: String): Boolean {
    val needle = normalizedObjectText(query.trim())
    return needle.isEmpty() ||
        normalizedObjectText(entity.name).contains(needle) ||
        entity.origin == null && normalizedObjectText(entity.entityId).contains(needle) ||
        entity.origin?.let {
            normalizedObjectText(it.title).contains(needle) ||
                normalizedObjectText(it.kind).contains(needle) ||
                normalizedObjectText(it.kind.replace('-', ' ')).contains(needle)
        } == true
}

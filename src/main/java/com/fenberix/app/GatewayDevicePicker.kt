/*
 * Builds a device picker view with a tab bar, a search field, a selection counter, a hint shown
 * when rows are cut off, and a list of checkbox rows. The caller owns the selection: the selected
 * lambda is read whenever the view needs the current state, and toggle is the only way this view
 * asks to change it. renderRows rebuilds the tab labels, the counter and all rows from scratch. It
 * runs at construction, on each tab click and on each change to the search text. Clicking a row
 * asks toggle for the change, then re-reads the selection so the checkbox, its status line and the
 * counter match the caller's state, and then calls onChanged.
 */
package com.fenberix.app

import android.content.Context
import android.content.res.ColorStateList
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.view.ViewCompat
import java.util.LinkedHashMap

class GatewayDevicePicker(
    context: Context,
    providerKind: String,
    providerTitle: String,
    entities: List<HaDashboardEntity>,
    added: Set<String>,
    private val selected: () -> Set<String>,
    private val toggle: (String, Boolean) -> Boolean,
    private val allowed: () -> Boolean,
    rowPrefix: String,
    private val onChanged: () -> Unit,
) : LinearLayout(context) {
    private val ui = ConnectionFormUi(context, true)
    /**
     * These are snapshots taken at construction; the saved set drives the tab counts and the
     * status labels for the life of the view.
     */
    private val catalogue = entities.toList()
    private val saved = added.toSet()
    private val objects = LinearLayout(context).apply {
        orientation = VERTICAL
        tag = "$rowPrefix-objects"
    }
    private val counter = ui.text("", 13).apply {
        tag = "$rowPrefix-picker-count"
        setPadding(0, ui.dp(12), 0, ui.dp(8))
    }
    /**
     * Shown only when the current tab and query match more rows than are drawn.
     */
    private val limitHint = ui.text(
        context.getString(R.string.gateway_more_devices, MAX_VISIBLE_ROWS),
        12,
    ).apply { tag = "$rowPrefix-limit" }
    /**
     * Insertion order keeps the tab buttons in enum order when labels are refreshed.
     */
    private val tabs = LinkedHashMap<GatewayDeviceTab, Button>()
    /**
     * Fallback origin for entities that carry none, used for the badge and the accessibility text.
     */
    private val origin = HaDashboardOrigin(providerKind, providerTitle, providerKind)
    /**
     * Opens on the Added tab when anything was saved before, otherwise on Available.
     */
    private var currentTab = if (saved.isEmpty()) GatewayDeviceTab.Available else GatewayDeviceTab.Added
    private var query = ""

    init {
        // Entity ids must be unique, since they are used as selection keys and in view tags; a
        // duplicate throws here.
        require(catalogue.map { it.entityId }.distinct().size == catalogue.size)
        orientation = VERTICAL
        tag = "$rowPrefix-device-picker"
        val tabBar = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
        }
        // A tab click is ignored while allowed() is false.
        GatewayDeviceTab.entries.forEach { tab ->
            tabs[tab] = ui.action("", false) {
                if (!allowed()) return@action
                currentTab = tab
                renderRows(rowPrefix)
            }.apply {
                tag = "$rowPrefix-tab:${tab.name.lowercase()}"
                minHeight = ui.dp(48)
            }
            tabBar.addView(tabs[tab], LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply {
                marginEnd = ui.dp(6)
            })
        }
        addView(tabBar)
        val search = EditText(context).apply {
            tag = "$rowPrefix-search"
            hint = context.getString(R.string.gateway_search_devices)
            contentDescription = hint
            setSingleLine(true)
            textSize = 15f * ui.textScale
            setTextColor(Palette.text)
            setHintTextColor(Palette.muted)
            // Caps the search query at 120 characters.
            filters = arrayOf(InputFilter.LengthFilter(120))
            inputType = InputType.TYPE_CLASS_TEXT
            imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or
                EditorInfo.IME_ACTION_SEARCH
            background = ui.outline()
            setPadding(ui.dp(14), ui.dp(10), ui.dp(14), ui.dp(10))
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    sequence: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int,
                ) = Unit

                override fun onTextChanged(
                    sequence: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int,
                ) {
                    // Every keystroke rebuilds the rows with the new query.
                    query = sequence?.toString().orEmpty()
                    renderRows(rowPrefix)
                }

                override fun afterTextChanged(value: Editable?) = Unit
            })
        }
        addView(
            search,
            LayoutParams(LayoutParams.MATCH_PARENT, ui.dp(52)).apply {
                topMargin = ui.dp(10)
            },
        )
        addView(counter)
        addView(limitHint)
        addView(objects)
        addView(
            ui.text(context.getString(R.string.gateway_selection_local), 12)
                .apply { setPadding(0, ui.dp(12), 0, 0) },
        )
        renderRows(rowPrefix)
    }

    private fun renderRows(prefix: String) {
        // Tab counts use an empty query, so each label shows the full size of its tab regardless
        // of the search.
        tabs.forEach { (tab, button) ->
            val count = gatewayDeviceRows(catalogue, saved, tab, "").size
            button.text = context.getString(
                if (tab == GatewayDeviceTab.Added) R.string.gateway_added_count
                else R.string.gateway_available_count,
                count,
            )
            button.setTextColor(if (tab == currentTab) Palette.accent else Palette.muted)
            button.isSelected = tab == currentTab
            button.contentDescription = button.text
        }
        counter.text = context.getString(R.string.gateway_selected_count, selected().size)
        objects.removeAllViews()
        val rows = gatewayDeviceRows(catalogue, saved, currentTab, query)
        // For example, 150 matching rows show the hint and draw the first 100.
        limitHint.visibility = if (rows.size > MAX_VISIBLE_ROWS) View.VISIBLE else View.GONE
        val visible = rows.take(MAX_VISIBLE_ROWS)
        if (visible.isEmpty()) {
            objects.addView(
                ui.text(
                    context.getString(
                        when {
                            // An active search takes priority, so the no-match message is shown
                            // before the tab-specific empty messages.
                            query.isNotBlank() -> R.string.gateway_no_match
                            currentTab == GatewayDeviceTab.Added -> R.string.gateway_none_added
                            else -> R.string.gateway_none_available
                        },
                    ),
                    14,
                ),
            )
        }
        visible.forEach { entity ->
            val state = ui.text("", 12)
            val box = AppCompatCheckBox(context).apply {
                tag = "$prefix-object:${entity.entityId}"
                text = entity.name
                isChecked = selected().contains(entity.entityId)
                textSize = 15f * ui.textScale
                setTextColor(Palette.text)
                buttonTintList = ColorStateList.valueOf(Palette.accent)
                minHeight = ui.dp(48)
                // Whether the checkbox is enabled is fixed when the row is drawn and changes only
                // on the next render.
                isEnabled = allowed()
                background = ui.pressFeedback()
                contentDescription = "${entity.name}, ${entity.origin?.title ?: origin.title}"
                setOnClickListener {
                    // The click has already flipped isChecked, so toggle receives the requested
                    // state; re-reading selected() afterwards puts the box back if the caller
                    // refused or ignored the change.
                    if (allowed()) toggle(entity.entityId, isChecked)
                    isChecked = selected().contains(entity.entityId)
                    updateState(entity, state, this)
                    counter.text = context.getString(
                        R.string.gateway_selected_count,
                        selected().size,
                    )
                    onChanged()
                }
            }
            // Fills the status line once for the new row; later updates come from the click
            // handler.
            updateState(entity, state, box)
            val row = LinearLayout(context).apply {
                orientation = VERTICAL
                background = ui.outline()
                setPadding(ui.dp(8), ui.dp(6), ui.dp(12), ui.dp(10))
                addView(box, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
                addView(
                    LinearLayout(context).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        setPadding(ui.dp(12), 0, 0, 0)
                        addView(
                            HaDashboardProviderBadge(context, entity.origin ?: origin),
                            LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f),
                        )
                        addView(state, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
                    },
                )
            }
            objects.addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = ui.dp(10)
            })
        }
    }

    /**
     * Picks one of four labels: saved and checked is added, saved and unchecked is pending
     * removal, new and checked is selected, and anything else is available. It also sets the label
     * as the checkbox's accessibility state description.
     */
    private fun updateState(
        entity: HaDashboardEntity,
        state: TextView,
        checkBox: AppCompatCheckBox,
    ) {
        val checked = selected().contains(entity.entityId)
        state.text = context.getString(
            when {
                entity.entityId in saved -> {
                    if (checked) R.string.gateway_device_added else R.string.gateway_device_remove_pending
                }
                checked -> R.string.gateway_device_selected
                else -> R.string.gateway_device_available
            },
        )
        ViewCompat.setStateDescription(checkBox, state.text)
    }

    companion object {
        /**
         * Upper limit on rows drawn at once; further matches are only reported through the hint.
         */
        const val MAX_VISIBLE_ROWS = 100
    }
}

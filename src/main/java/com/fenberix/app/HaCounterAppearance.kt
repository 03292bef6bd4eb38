/*
 * Lets the user change a counter card's name, icon and tile format while keeping its type, state
 * and ids, and shows a live preview of the result. The constructor decodes the counter spec from
 * the module body, adds the preview first, then the name and icon fields, the format row, the
 * error text and the save button. Any name edit, icon change or format choice calls refresh, which
 * rebuilds the preview tile. Save checks the name, then passes the cleaned title, the icon and a
 * copy of the spec with the chosen format to commit. Format clicks and save do nothing while
 * valid() is false.
 */
package com.fenberix.app

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout

/**
 * Edits how an existing counter card looks (name, icon and tile format), keeping what it counts
 * (type, state and ids) as HaCounterEditor left it. The module must hold a valid counter spec.
 */
@SuppressLint("ViewConstructor")
internal class HaCounterAppearance(
    context: Context,
    existing: HaDashboardModule,
    private val entities: () -> List<HaDashboardEntity>,
    private val valid: () -> Boolean,
    private val stale: () -> Boolean = { false },
    private val commit: (String, String, HaCounterSpec) -> Boolean,
) : LinearLayout(context) {
    private val ui = ConnectionFormUi(context, true)
    // requireNotNull throws IllegalArgumentException when decode returns null, so a module whose
    // body is not a counter spec fails at construction.
    private val spec = requireNotNull(HaCounterSpec.decode(existing.body))
    // Format is the only part of the spec that changes here; spec keeps its decoded value and each
    // use copies it with this one.
    private var format = spec.format
    private val formatRow = LinearLayout(context)
    private val preview = LinearLayout(context).apply {
        orientation = VERTICAL
        tag = "ha-counter-appearance-preview"
        // As in the editor, the live preview is hidden in landscape to leave room for the form.
        val portrait = resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE
        visibility = if (portrait) VISIBLE else GONE
    }
    // The same view shows both the empty-name and the save-failed message; choosing a format hides
    // it again.
    private val validation = ui.text("", 14, Palette.accent).apply {
        tag = "ha-counter-appearance-error"
        visibility = GONE
    }

    // Runs before the name and icon initializers below, so the preview is the first child.
    init {
        orientation = VERTICAL
        setPadding(ui.dp(20), 0, ui.dp(20), ui.dp(20))
        tag = "ha-counter-appearance"
        addView(preview)
    }

    // The LengthFilter stops typing at 80 characters, the same limit cleanHaDashboardText applies
    // when saving.
    private val name = ui.field(
        this,
        context.getString(R.string.ha_counter_name),
        "",
        existing.title,
        key = "ha-counter-appearance-name",
    ).apply { filters = arrayOf<InputFilter>(InputFilter.LengthFilter(80)) }
    // icon is read later as icon(), so refresh and save see the current choice, and every change
    // calls refresh.
    private val icon = haSectionIconField(context, this, existing.icon, valid, true) { refresh() }
    // Assigned once in the init block below and readable from outside the class.
    val saveButton: Button

    init {
        addView(ui.text(context.getString(R.string.ha_counter_format), 14, Palette.muted))
        addView(formatRow)
        addView(validation)
        saveButton = ui.action(context.getString(R.string.ha_modular_save), true) {
            // With valid() false the click is ignored and any earlier message stays as it is.
            if (!valid()) return@action
            // A name that is empty or only whitespace never reaches commit.
            if (name.text.toString().isBlank()) {
                validation.text = context.getString(R.string.ha_counter_required)
                validation.visibility = VISIBLE
            } else if (!commit(cleanHaDashboardText(name.text.toString(), 80), icon(), spec.copy(format = format))) {
                // The form stays open with the save-failed message.
                validation.text = context.getString(R.string.ha_dashboard_save_failed)
                validation.visibility = VISIBLE
            }
        }.also { it.tag = "ha-counter-appearance-save" }
        // Each keystroke rebuilds the preview so its title follows the field; a blank field
        // previews the default card label.
        name.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    refresh()
                }

                override fun afterTextChanged(s: Editable?) {}
            },
        )
        // The format row is built first, then the initial preview, once name and icon both exist.
        formats()
        refresh()
    }

    // Clears and refills the format row, marking as active the entry equal to format.
    private fun formats() {
        formatRow.removeAllViews()
        haCounterFormats.forEach { item ->
            formatRow.addView(
                haCounterChoice(context, context.getString(haCounterFormatLabel(item)), item == format) {
                    // Ignored while valid() is false, so format and the preview stay unchanged.
                    if (valid()) {
                        validation.visibility = GONE
                        format = item
                        // Rebuilt so the active flags follow the new value.
                        formats()
                        refresh()
                    }
                }.also { it.tag = "ha-counter-appearance-format:$item" },
                LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).also {
                    it.setMargins(ui.dp(3), ui.dp(4), ui.dp(3), ui.dp(4))
                },
            )
        }
    }

    // Replaces the preview with a new tile for a placeholder module built from the current name,
    // icon and the spec re-encoded with the chosen format, fed the current entities and staleness.
    private fun refresh() {
        preview.removeAllViews()
        preview.addView(
            HaCounterTile(
                context,
                HaDashboardModule(
                    id = "preview",
                    entityId = "",
                    x = 0,
                    y = 0,
                    width = 1,
                    height = 1,
                    icon = icon(),
                    title = name.text.toString().ifBlank { context.getString(R.string.ha_counter_card) },
                    kind = "counter",
                    body = spec.copy(format = format).encode(),
                ),
                entities().associateBy { it.entityId },
                stale(),
            ),
            LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ui.dp(
                    ((if (format == "detailed") 226 else 188) * ui.textScale * resources.configuration.fontScale).toInt(),
                ),
            ),
        )
    }
}

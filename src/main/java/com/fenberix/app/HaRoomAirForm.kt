/*
 * Builds a vertical form with a name field, one checkbox per candidate air sensor and a save
 * button. Checked bindings live in an insertion-ordered map keyed by entity id. The checkbox
 * listeners update that map and the save action reads it. An error line reports a full or unusable
 * selection, and save hands the cleaned name and the chosen bindings to the callback.
 */
package com.fenberix.app

import android.content.Context
import android.content.res.ColorStateList
import android.text.InputFilter
import android.widget.CheckBox
import android.widget.LinearLayout

/**
 * Form for naming a room-air module and ticking up to 12 valid air sensors; the save action
 * runs only while [valid] holds and a name and a usable selection are present.
 */
fun haRoomAirForm(
    context: Context, entities: List<HaDashboardEntity>, modules: List<HaDashboardModule>, title: String,
    initial: List<HaRoomAirBinding>, valid: () -> Boolean,
    save: (String, List<HaRoomAirBinding>) -> Unit,
): LinearLayout {
    val ui = ConnectionFormUi(context, true)
    val col = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(ui.dp(20), 0, ui.dp(20), ui.dp(20))
    }
    val name = ui.field(col, context.getString(R.string.ha_room_air_name), "", title, key = "ha-room-air-name")
    name.filters = arrayOf(InputFilter.LengthFilter(80))
    col.addView(ui.text(context.getString(R.string.ha_room_air_choose), 13).apply { setPadding(0, ui.dp(18), 0, ui.dp(8)) })
    val error = ui.text("", 12, haAirBad).apply { tag = "ha-room-air-error" }
    val chosen = linkedMapOf<String, HaRoomAirBinding>()
    // Only valid initial bindings start checked; a later duplicate entity id overwrites an earlier
    // one.
    initial.filter { it.valid }.forEach { chosen[it.entityId] = it }
    // Initial bindings come first, so when entity ids repeat, distinctBy keeps the saved binding
    // and its position over a fresh candidate.
    val candidates = (initial + haRoomAirCandidates(entities, modules))
        .filter { it.valid }.distinctBy { it.entityId }
    val entityById = entities.associateBy { it.entityId }
    if (candidates.isEmpty()) col.addView(ui.text(context.getString(R.string.ha_room_air_none), 13))
    candidates.forEach { binding ->
        val entity = entityById[binding.entityId]
        val check = CheckBox(context).apply {
            tag = "ha-room-air-select:${binding.entityId}"
            isChecked = chosen.containsKey(binding.entityId)
            // Two lines: the entity name (or the id when the entity is unknown), then the metric
            // label, with " · unit" appended only for a non-blank unit.
            text = listOf(entity?.name ?: binding.entityId,
                "${context.getString(requireNotNull(binding.metric).label)}${entity?.unit?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""}")
                .joinToString("\n")
            textSize = 13f * ui.textScale; setTextColor(Palette.text)
            buttonTintList = ColorStateList.valueOf(Palette.accent)
            minHeight = ui.dp(60); setPadding(0, ui.dp(8), 0, ui.dp(8))
            setOnCheckedChangeListener { _, selected ->
                // At most 12 sensors can be selected.
                if (selected && chosen.size >= 12 && binding.entityId !in chosen) {
                    // Unchecking runs this listener again with selected false, which does a no-op
                    // remove and clears the error, so the error text must be set after this line.
                    isChecked = false
                    error.text = context.getString(R.string.ha_room_air_required)
                    return@setOnCheckedChangeListener
                }
                if (selected) chosen[binding.entityId] = binding else chosen.remove(binding.entityId)
                error.text = ""
            }
        }
        col.addView(check, LinearLayout.LayoutParams(-1, -2))
    }
    col.addView(error)
    col.addView(ui.action(context.getString(R.string.ha_modular_save), true) {
        // The caller's guard blocks saving outright, and no error is shown here.
        if (!valid()) return@action
        val normalizedName = cleanHaDashboardText(name.text.toString(), 80)
        if (normalizedName.isBlank()) name.error = context.getString(R.string.ha_organizer_name_required)
        else {
            val selected = chosen.values.toList()
            // A null from haRoomAirBody keeps the form open and shows the error line instead of
            // saving.
            if (haRoomAirBody(selected) == null) error.text = context.getString(R.string.ha_room_air_required)
            else save(normalizedName, selected)
        }
    }.apply { tag = "ha-room-air-save" })
    return col
}

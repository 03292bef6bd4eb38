/*
 * Builds a counter card as a form: a type, a counted state, a display format and up to 30 entity
 * ids, which together make a HaCounterSpec. The fields type, counted, format and selected hold the
 * editor's state. choices() rebuilds the option buttons from that state, and refresh() rebuilds
 * the live preview tile, the selection count and the filtered checkbox list. Each option click and
 * checkbox change updates the state first and then calls these rebuilds. The save button encodes
 * the spec and passes the cleaned name, the icon and the spec to commit, and it shows an error
 * text when that fails. Every interaction is ignored while valid() returns false.
 */
package com.fenberix.app

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.widget.CompoundButtonCompat
import java.util.Locale

@SuppressLint("ViewConstructor")
class HaCounterEditor(
context: Context,
existing: HaDashboardModule?,
private val entities: () -> List<HaDashboardEntity>,
private val valid: () -> Boolean,
private val stale: () -> Boolean = { false },
private val commit: (String, String, HaCounterSpec) -> Boolean,
) : LinearLayout(context) {
private val ui = ConnectionFormUi(context, true)
// Without an existing module, or when the body gives no value, the defaults "lights", "on" and
// "square" apply.
private val initial = existing?.body?.let { HaCounterSpec.decode(it) }
private var type = initial?.type ?: "lights"
private var counted = initial?.state ?: "on"
private var format = initial?.format ?: "square"
// A LinkedHashSet keeps ids in the order they were picked, so the spec lists them in that order.
private val selected = initial?.ids?.toMutableSet() ?: linkedSetOf()
private val typeRows = LinearLayout(context).apply { orientation = VERTICAL }
private val stateRow = LinearLayout(context)
private val formatRow = LinearLayout(context)
private val count = ui.text("", 14, Palette.text).also { it.tag = "ha-counter-selection-count" }
private val list = LinearLayout(context).apply { orientation = VERTICAL }
private val preview = LinearLayout(context).apply {
orientation = VERTICAL
tag = "ha-counter-preview"
// The live preview is hidden in landscape to leave room for the form.
val portrait = resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE
visibility = if (portrait) VISIBLE else GONE
}
private val validation = ui.text("", 14, Palette.accent).apply {
tag = "ha-counter-error"
visibility = GONE
}
private val search = EditText(context).apply {
hint = context.getString(R.string.ha_counter_search)
contentDescription = hint
tag = "ha-counter-search"
setTextColor(Palette.text)
setHintTextColor(Palette.muted)
textSize = 14f * ui.textScale
setSingleLine(true)
}

        // Kotlin runs initializers in the order they are declared, so this block runs before name
        // and icon below are created and the preview becomes the first child.
        init {
orientation = VERTICAL
setPadding(ui.dp(20), 0, ui.dp(20), ui.dp(20))
tag = "ha-counter-editor"
addView(preview)
}

private val name = ui.field(
this,
context.getString(R.string.ha_counter_name),
"",
existing?.title ?: "",
key = "ha-counter-name",
).apply { filters = arrayOf<InputFilter>(InputFilter.LengthFilter(80)) }
private val icon = haSectionIconField(
context,
this,
existing?.icon ?: "auto",
valid,
true,
) { refresh() }
val saveButton: Button

        init {
addView(ui.text(context.getString(R.string.ha_counter_type), 14, Palette.muted))
addView(typeRows)
addView(ui.text(context.getString(R.string.ha_counter_state), 14, Palette.muted))
addView(stateRow)
addView(ui.text(context.getString(R.string.ha_counter_format), 14, Palette.muted))
addView(formatRow)
addView(ui.text(context.getString(R.string.ha_counter_equipment), 16, Palette.text))
addView(count)
addView(search, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(52)))
addView(ui.text(context.getString(R.string.ha_counter_hint), 13, Palette.muted))
addView(list)
addView(validation)
// saveButton has no initializer, so it must be assigned here.
saveButton = ui.action(
context.getString(if (existing == null) R.string.ha_counter_add else R.string.ha_modular_save),
true,
) {
// A blank name or a spec that throws while encoding shows the required message. If commit returns
// false, the save-failed message is shown instead.
if (valid()) {
val built = HaCounterSpec(type, counted, format, selected.toList())
if (name.text.toString().isBlank() ||
        runCatching { built.encode() }.isFailure) {
validation.text = context.getString(R.string.ha_counter_required)
validation.visibility = VISIBLE
} else if (!commit(
            cleanHaDashboardText(name.text.toString(), 80),
            icon(),
            built,
        )
) {
validation.text = context.getString(R.string.ha_dashboard_save_failed)
validation.visibility = VISIBLE
}
}
}.also { it.tag = "ha-counter-save" }
// Both watchers call refresh on every keystroke, so the list filter and the preview title stay
// current.
search.addTextChangedListener(
object : TextWatcher {
override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
refresh()
}

override fun afterTextChanged(s: Editable?) {}
},
)
name.addTextChangedListener(
object : TextWatcher {
override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
refresh()
}

override fun afterTextChanged(s: Editable?) {}
},
)
// choices() must build the option rows before refresh() draws the first preview and list.
choices()
refresh()
}

// Clicking an option hides any earlier validation message before it applies the choice.
private fun option(
	key: String,
	label: Int,
	active: Boolean,
	click: () -> Unit,
): Button = haCounterChoice(context, context.getString(label), active) {
	if (valid()) {
validation.visibility = GONE
click()
}
}.also { it.tag = key }

// Zero width with weight 1 makes the buttons in a row share its width equally.
private fun choiceParams() = LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).also {
it.setMargins(ui.dp(3), ui.dp(4), ui.dp(3), ui.dp(4))
}

private fun choices() {
typeRows.removeAllViews()
// Types are laid out two per row; for example, five types give rows of 2, 2 and 1.
haCounterTypes.chunked(2).forEach { row ->
typeRows.addView(
LinearLayout(context).apply {
row.forEach { item ->
addView(
option("ha-counter-type:$item", haCounterTypeLabel(item), item == type) {
// A new type resets the counted state to the type's first state and clears the selection, since
// accepted entities depend on the type. Clicking the active type changes nothing.
if (type != item) {
type = item
counted = haCounterStates(type).first()
selected.clear()
}
choices()
refresh()
},
choiceParams(),
)
}
},
)
}
stateRow.removeAllViews()
haCounterStates(type).forEach { item ->
stateRow.addView(
option("ha-counter-state:$item", haCounterStateLabel(item), item == counted) {
counted = item
choices()
refresh()
},
choiceParams(),
)
}
formatRow.removeAllViews()
haCounterFormats.forEach { item ->
formatRow.addView(
option("ha-counter-format:$item", haCounterFormatLabel(item), item == format) {
format = item
choices()
refresh()
},
choiceParams(),
)
}
}

// Rebuilds the count, the preview and the entity list from the current state.
fun refresh() {
count.text = context.getString(R.string.ha_counter_selection, selected.size)
preview.removeAllViews()
val spec = HaCounterSpec(type, counted, format, selected.toList())
// The preview is drawn only when the spec encodes without throwing.
if (runCatching { spec.encode() }.isSuccess) {
val modulePreview = HaDashboardModule(
id = "preview",
entityId = "",
x = 0,
y = 0,
width = 1,
height = 1,
icon = icon(),
title = name.text.toString().ifBlank { context.getString(R.string.ha_counter_card) },
kind = "counter",
body = spec.encode(),
)
preview.addView(
HaCounterTile(
context,
modulePreview,
entities().associateBy { it.entityId },
stale(),
),
LayoutParams(
ViewGroup.LayoutParams.MATCH_PARENT,
ui.dp(
(
(if (format == "detailed") 226 else 188) * ui.textScale *
resources.configuration.fontScale
).toInt(),
),
),
)
}
list.removeAllViews()
val current = entities().associateBy { it.entityId }
val query = search.text.toString().trim().lowercase(Locale.ROOT)
// Matching entities first, then selected ids that are no longer reported.
(current.values.filter { haCounterAccepts(type, it) }.sortedWith(compareBy(HaDashboardEntity::name, HaDashboardEntity::entityId)).map { it.entityId } + selected)
.distinct()
.filter { id ->
if (query.isBlank()) return@filter true
"${current[id]?.name.orEmpty()} $id".lowercase(Locale.ROOT).contains(query)
}
.forEach { id ->
val item = current[id]
list.addView(
AppCompatCheckBox(context).apply {
// An id missing from the current entities shows the id as its name, followed by the unavailable
// marker.
text = "${item?.name ?: id}\n$id" + if (item == null) " · ${context.getString(R.string.ha_dashboard_unavailable)}" else ""
textSize = 14f * ui.textScale
setTextColor(Palette.text)
minHeight = ui.dp(64)
isChecked = id in selected
tag = "ha-counter-select:$id"
CompoundButtonCompat.setButtonTintList(this, ColorStateList.valueOf(Palette.accent))
setOnCheckedChangeListener { button, checked ->
if (!valid()) {
// This restores the checkbox from selected when the editor is not valid.
button.isChecked = id in selected
return@setOnCheckedChangeListener
}
// A 31st pick is undone and shows the required message; unchecking is always allowed.
if (checked && selected.size >= 30 && id !in selected) {
button.isChecked = false
validation.text = context.getString(R.string.ha_counter_required)
validation.visibility = VISIBLE
} else {
if (checked) selected.add(id) else selected.remove(id)
count.text = context.getString(R.string.ha_counter_selection, selected.size)
// refresh removes this checkbox from the list, so it is posted to run after the listener returns,
// and validity is checked again at that point.
post { if (valid()) refresh() }
}
}
},
LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
)
}
// The empty message is shown when nothing is accepted or nothing matches the query.
if (list.childCount == 0) {
list.addView(ui.text(context.getString(R.string.ha_counter_empty), 14, Palette.muted))
}
}
}

/*
 * Builds the bottom-sheet dialogs for changing a dashboard: adding items, choosing room count
 * kinds, creating, renaming, reordering and deleting tabs, and moving a module to another tab.
 * Every sheet goes through show, which keeps at most one sheet open and gives each builder a
 * validity check and a close callback. At the moment an action runs, it reads the document again
 * through document(), builds a changed copy and passes it to apply or reorder. It closes the sheet
 * only when that call returns true. The class itself holds no dashboard data, only the sheet that
 * is currently open.
 */
package com.fenberix.app

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat

/**
 * Every collaborator is a callback, so each action sees current state. reorder defaults to apply
 * and addCounter defaults to doing nothing.
 */
class HaDashboardOrganizer(
    private val context: Context,
    private val document: () -> HaDashboardDocument?,
    private val scope: () -> String,
    private val allowed: () -> Boolean,
    private val apply: (HaDashboardDocument) -> Boolean,
    private val editing: () -> Boolean,
    private val toggleEditing: () -> Unit,
    private val addModule: () -> Unit,
    private val addText: (String, String, String, String) -> Unit,
    private val reorder: (HaDashboardDocument) -> Boolean = apply,
    private val addCounter: () -> Unit = {},
) {
    // Holds the sheet that is currently open. Each sheet's dismiss listener clears it only while
    // it still points at that same sheet.
    private var dialog: SelectionBottomSheet? = null

    fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }

    // A page with an empty title is shown under the home string.
    private fun label(page: HaDashboardPage): String =
        page.title.ifEmpty { context.getString(R.string.ha_organizer_home) }

    // Does nothing when allowed() is false. It dismisses any open sheet and records the scope at
    // opening time, which the validity check later compares against. While build runs, owned is
    // still null and nothing is showing, so valid() returns false until the sheet has been shown.
    private fun show(title: Int, build: (LinearLayout, () -> Boolean, () -> Unit) -> Unit) {
        if (!allowed()) return
        dismiss()
        val origin = scope()
        var owned: SelectionBottomSheet? = null
        val body = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            val padding = (20 * resources.displayMetrics.density).toInt()
            setPadding(padding, 0, padding, padding)
        }
        // Actions only count while this sheet is still the open one for the same scope.
        build(body, { allowed() && scope() == origin && dialog === owned && owned?.isShowing == true }) {
            // Reads owned when called, not when the lambda is created, so close works even though
            // owned is assigned only after build returns.
            owned?.dismiss()
        }
        owned = SelectionBottomSheet(context, context.getString(title), body)
        dialog = owned
        // Without the identity check, a late dismissal of an older sheet could clear the reference
        // to a newer one.
        owned.setOnDismissListener { if (dialog === owned) dialog = null }
        owned.show()
    }

    fun showAdd() = show(R.string.ha_organizer_add) { body, valid, close ->
        val ui = ConnectionFormUi(context, true)
        listOf(
            Triple("tab", R.string.ha_organizer_tab, R.drawable.ic_home),
            Triple("heading", R.string.ha_organizer_heading, R.drawable.ic_text_size),
            Triple("module", R.string.ha_organizer_module, R.drawable.ic_grid),
            Triple("note", R.string.ha_organizer_note, R.drawable.ic_pencil),
            Triple("counter", R.string.ha_counter_card, R.drawable.ic_grid),
        ).forEach { (kind, name, icon) ->
            body.addView(ui.navigation(context.getString(name), icon) {
                if (!valid()) return@navigation
                // Headings, notes and counters each add a module, so they are capped at 30 modules
                // per page. If there is no document or no selected layout, total falls back to 30.
                // The action is then refused with the limit toast, just as for a page that already
                // has 30 modules.
                if (kind in setOf("heading", "note", "counter")) {
                    val total = document()?.selected?.layout?.modules?.size ?: 30
                    if (total >= 30) return@navigation Toast.makeText(context, R.string.ha_dashboard_limit, Toast.LENGTH_SHORT).show()
                }
                close()
                // The else branch covers heading and note, which share the text form.
                when (kind) {
                    "tab" -> editPage(null)
                    "module" -> addModule()
                    "counts" -> showCounts()
                    "counter" -> addCounter()
                    else -> newText(kind)
                }
            }.apply { tag = "ha-organizer-add-$kind" })
        }
        // The label shows the editing state at the time the sheet is built. The toggle action
        // closes the sheet, so the label never goes stale on screen.
        val toggle = context.getString(if (editing()) R.string.ha_organizer_finish_edit else R.string.ha_organizer_start_edit)
        body.addView(ui.navigation(toggle, R.drawable.ic_pencil) {
            if (valid()) { close(); toggleEditing() }
        }.apply { tag = "ha-organizer-toggle-edit" })
    }

    private fun showCounts() = show(R.string.ha_counts_manage) { body, valid, close ->
        val ui = ConnectionFormUi(context, true)
        // Returning from the builder leaves the body empty, but show still opens the sheet.
        val source = document()?.selected ?: return@show
        // The switches edit this local copy. The document changes only when Save passes the set to
        // counts.
        val kinds = (source.countKinds ?: return@show).toMutableSet()
        body.addView(ui.text(context.getString(R.string.ha_counts_detail), 14, Palette.muted))
        haRoomCountKinds.forEach { kind ->
            body.addView(
                SwitchCompat(context).apply {
                    text = context.getString(
                        when (kind) {
                            "lights" -> R.string.ha_room_lights
                            "doors" -> R.string.ha_room_doors
                            else -> R.string.ha_room_windows
                        },
                    )
                    textSize = 16 * ui.textScale
                    setTextColor(Palette.text)
                    setPadding(0, ui.dp(12), 0, ui.dp(12))
                    minHeight = ui.dp(56)
                    isChecked = kinds.contains(kind)
                    tag = "ha-count-choice:$kind"
                    applyAccentTint()
                    // If the sheet is no longer valid, the switch is set back to match kinds, so
                    // the UI never shows a choice that will not be saved.
                    setOnCheckedChangeListener { switch, checked ->
                        if (valid()) {
                            if (checked) kinds.add(kind) else kinds.remove(kind)
                        } else {
                            switch.isChecked = kinds.contains(kind)
                        }
                    }
                },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT),
            )
        }
        body.addView(
            ui.action(context.getString(R.string.ha_modular_save), true) {
                if (!valid()) return@action
                // Applies the chosen kinds to the newest document rather than to source, which was
                // read when the sheet opened.
                val latest = document() ?: return@action
                if (apply(latest.counts(kinds))) close()
            }.apply { tag = "ha-count-options-save" },
        )
    }

    private fun newText(kind: String) =
        show(if (kind == "heading") R.string.ha_organizer_heading else R.string.ha_organizer_note) { body, valid, close ->
            val ui = ConnectionFormUi(context, true)
            val name = ui.field(body, context.getString(R.string.ha_organizer_name), "", "", false, "ha-organizer-name").apply {
                filters = arrayOf(InputFilter.LengthFilter(80))
            }
            val note = if (kind == "note") {
                ui.field(body, context.getString(R.string.ha_organizer_text), context.getString(R.string.ha_organizer_note_hint), "", false, "ha-organizer-text").apply {
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    isSingleLine = false; minLines = 3; maxLines = 8; filters = arrayOf(InputFilter.LengthFilter(2000))
                }
            } else {
                null
            }
            // Only headings get an icon picker. Notes always pass "auto".
            val icon: () -> String = if (kind == "heading") {
                haSectionIconField(context, body, "auto", valid)
            } else {
                { "auto" }
            }
            body.addView(
                ui.action(context.getString(R.string.ha_modular_save), true) {
                    if (valid()) {
                        if (kind == "heading" && name.text.toString().isBlank()) {
                            name.error = context.getString(R.string.ha_organizer_name_required)
                            return@action
                        }
                        // A note needs a name or body text. The error is shown on the name field
                        // in either case.
                        if (kind == "note" && name.text.toString().isBlank() && note?.text.toString().isBlank()) {
                            name.error = context.getString(R.string.ha_organizer_name_required)
                            return@action
                        }
                        // The sheet closes before addText runs. For a heading, the text argument
                        // is always empty.
                        close()
                        addText(kind, name.text.toString(), note?.text?.toString().orEmpty(), icon())
                    }
                }.apply { tag = "ha-organizer-save" },
            )
        }

    fun manage() = show(R.string.ha_organizer_manage) { body, valid, close ->
        val ui = ConnectionFormUi(context, true)
        val current = document()
        if (current != null) {
            body.addView(
                HaTabOrderView(
                    context,
                    current.pages,
                    { label(it) },
                    valid,
                    { id ->
                        if (valid()) {
                            close()
                            editPage(id)
                        }
                    },
                    { originalIds, targetIds ->
                        val latest = document()
                        // Rejects the drop if the sheet is no longer valid, the document is gone,
                        // the page order changed after the view was built, or the target is not a
                        // permutation of the original ids. For example, [a,b,c] to [c,a,b] passes.
                        // [a,a,c] fails the set check. [a,b,c,c] has the same set but fails the
                        // size check.
                        if (!valid() || latest == null || latest.pages.map { it.id } != originalIds ||
                            originalIds.toSet() != targetIds.toSet() ||
                            originalIds.size != targetIds.size
                        ) return@HaTabOrderView false
                        // Since the target is a permutation of the current ids, first always finds
                        // a page. The page objects come from latest, not from the list the view
                        // was built with.
                        reorder(latest.copy(pages = targetIds.map { id -> latest.pages.first { it.id == id } }))
                    },
                ),
            )
        }
        body.addView(ui.navigation(context.getString(R.string.ha_organizer_tab), R.drawable.ic_connection_add) {
            if (valid()) {
                close()
                editPage(null)
            }
        }.apply { tag = "ha-organizer-new-tab" })
    }

    private fun editPage(id: String?) {
        val latest = document() ?: return
        // A null id means a new tab, and new tabs are capped at 12 pages.
        if (id == null && latest.pages.size >= 12) return Toast.makeText(context, R.string.ha_organizer_tab_limit, Toast.LENGTH_SHORT).show()
        val original = latest.pages.firstOrNull { it.id == id }
        show(R.string.ha_organizer_tab) { body, valid, close ->
            val ui = ConnectionFormUi(context, true)
            val name = ui.field(
                body,
                context.getString(R.string.ha_organizer_name),
                "",
                original?.let(::label).orEmpty(),
                false,
                "ha-organizer-name",
            ).apply { filters = arrayOf(InputFilter.LengthFilter(40)) }
            // The chooser writes the picked icon into this local variable, which is read only on
            // Save.
            var icon = original?.icon ?: "home"
            body.addView(HaIconChooser(context, icon, valid, "ha-organizer-icon") { icon = it })

            body.addView(ui.action(context.getString(R.string.ha_modular_save), true) {
                if (!valid()) return@action
                val title = name.text.toString()
                if (title.isBlank()) return@action run { name.error = context.getString(R.string.ha_organizer_name_required) }
                // Re-reads the document at save time. This shadows the latest read when editPage
                // began.
                val latest = document() ?: return@action
                if (apply(if (id == null) latest.add(title, icon) else latest.rename(id, title, icon))) close()
            }.apply { tag = "ha-organizer-save" })

            if (original != null) {
                // Direction -1 moves the tab left and 1 moves it right. Both go through apply, not
                // the reorder callback.
                listOf(-1 to R.string.ha_organizer_left, 1 to R.string.ha_organizer_right).forEach { (direction, labelId) ->
                    body.addView(ui.action(context.getString(labelId), false) {
                        if (valid()) {
                            val latest = document() ?: return@action
                            if (apply(latest.reorder(original.id, direction))) close()
                        }
                    }.apply { tag = "ha-organizer-reorder:$direction" })
                }
                // Uses the page count from when editPage was called. Deletion is offered only when
                // more than one tab exists.
                if (latest.pages.size > 1) {
                    body.addView(ui.action(context.getString(R.string.ha_organizer_delete), false) {
                        if (valid()) {
                            close()
                            // Closes this sheet, then opens a separate confirmation sheet. The
                            // page is removed only from there.
                            confirmDelete(original.id)
                        }
                    }.apply { tag = "ha-organizer-delete-tab" })
                }
            }
        }
    }

    private fun confirmDelete(id: String) = show(R.string.ha_organizer_delete_tab) { body, valid, close ->
        val ui = ConnectionFormUi(context, true)
        body.addView(TextView(context).apply {
            setText(R.string.ha_organizer_delete_detail)
            setTextColor(Palette.text)
            // These padding values are raw pixels, unlike the density-scaled padding set in show.
            setPadding(20, 12, 20, 20)
        })
        body.addView(ui.action(context.getString(R.string.ha_organizer_cancel), false) {
            if (valid()) close()
        }.apply { tag = "ha-organizer-cancel" })

        // Removes the tab from the newest document and closes only when apply accepts the change.
        // Cancel closes without changing anything.
        body.addView(ui.action(context.getString(R.string.ha_organizer_delete), true) {
            if (valid()) {
                val latest = document() ?: return@action
                if (apply(latest.remove(id))) close()
            }
        }.apply { tag = "ha-organizer-confirm-delete" })
    }

    fun transfer(moduleId: String) = show(R.string.ha_organizer_transfer) { body, valid, close ->
        val ui = ConnectionFormUi(context, true)
        val current = document() ?: return@show
        // Lists every page except the selected one. A target that already holds 30 modules is
        // shown but disabled.
        current.pages.filter { it.id != current.selectedId }.forEach { page ->
            body.addView(ui.navigation(label(page), haDashboardIcon(page.icon, "")) {
                if (valid()) {
                    val latest = document() ?: return@navigation
                    // The move uses the document read at tap time, not current, so pages changed
                    // while the sheet was open are still handled against fresh data.
                    if (apply(latest.transfer(moduleId, page.id))) close()
                }
            }.apply { tag = "ha-organizer-transfer-to:${page.id}"; isEnabled = page.layout.modules.size < 30 })
        }
    }
}

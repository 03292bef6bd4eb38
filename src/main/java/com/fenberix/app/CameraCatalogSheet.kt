/*
 * Shows a bottom sheet that edits either one camera's display alias, when cameraKey is given, or
 * the camera categories: a list, a form for a new category, and a form to rename, reassign or
 * delete an existing one. The fields adding and categoryId pick which view render builds, and the
 * header button switches between the list and a form. Every save goes through commit, which checks
 * allowed and hands a transform to the store. After a change the sheet reloads from the store and
 * redraws. On TV, wireFocus links D-pad focus across the rebuilt controls after start and after
 * each render.
 */
package com.fenberix.app

import android.content.Context
import android.content.res.ColorStateList
import android.text.InputFilter
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.TooltipCompat

import java.util.UUID

/**
 * Each entry in cameras is a camera key and its display text. The key drives membership and view
 * tags. allowed gates every commit and every header icon click.
 */
internal class CameraCatalogSheet(
    context: Context,
    private val store: CameraCatalogStore,
    private val cameraKey: String? = null,
    private val originalName: String = "",
    private val cameras: List<Pair<String, String>> = emptyList(),
    private val allowed: () -> Boolean = { true }
) : SelectionBottomSheet(
    context,
    context.getString(if (cameraKey == null) R.string.camera_categories else R.string.camera_display_name)
) {
    private val rows = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), 0, dp(20), dp(16)) }
    override val maxHeightFraction: Float? = 0.7f
    private var headerAction: View? = null
    // A non-null value shows the edit form for that category. adding shows the new-category form.
    // When both are unset, the category list is shown.
    private var categoryId: String? = null
    private var adding = false
    // Kept so that opening a new confirmation dismisses the old one, and so that onStop can close
    // it.
    private var confirmation: ConfirmationSheet? = null
    override fun createSheetContent(): View = rows.also { render() }
    override fun createHeaderAccessory(): View? = if (cameraKey != null) null else icon(android.R.drawable.ic_input_add, R.string.category_add) {
        // From either form this returns to the list. From the list it opens the new-category form.
        if (adding || categoryId != null) { adding = false; categoryId = null } else adding = true
        render()
    }.apply { tag = "category-add"; headerAction = this }
    override fun onStart() { super.onStart(); wireFocus(true) }
    override fun onStop() { confirmation?.dismiss(); super.onStop() }

    // Rebuilds every row from a fresh store load, so any unsaved input is discarded on each call.
    private fun render() {
        rows.removeAllViews()
        val ui = ConnectionFormUi(context); val error = ui.text("", 13, Palette.accent).apply { tag = "catalog-error" }
        val loaded = runCatching { store.load() }
        // On a failed load only the error text is shown, and the header icon keeps its previous
        // state.
        if (loaded.isFailure) { rows.addView(ui.text(context.getString(R.string.category_error))) ; return }
        val catalog = loaded.getOrThrow()
        (headerAction as ImageButton?)?.apply {
            setImageResource(if (adding || categoryId != null) R.drawable.ic_arrow_back else android.R.drawable.ic_input_add)
            contentDescription = context.getString(if (adding || categoryId != null) R.string.onvif_back else R.string.category_add)
        }
        if (cameraKey != null) {
            val name = ui.field(rows, context.getString(R.string.camera_display_name), originalName, catalog.labels[cameraKey]?.alias.orEmpty(), key = "camera-display-name")
                .apply { filters = arrayOf(InputFilter.LengthFilter(120)) }
            // Clears the field, so the next save passes empty text to label.
            rows.addView(ui.action(context.getString(R.string.camera_restore_name), false) { name.setText("") })
            rows.addView(ui.action(context.getString(R.string.ip_save)) {
                // Keeps the camera's existing categories and closes the sheet once the store write
                // succeeds.
                cameraKey.let { key -> commit(error, { withLabel(key, name, it) }) { dismiss() } }
            }.apply { tag = "camera-label-save" })
        } else if (adding || categoryId != null) {
            val selectedId = categoryId
            val name = ui.field(rows, context.getString(R.string.category_name), "", catalog.categories.firstOrNull { it.id == selectedId }?.name.orEmpty(), key = "category-name").apply { filters = arrayOf(InputFilter.LengthFilter(60)) }
            // A working copy of the category's members. The checkboxes change it, and it is read
            // only when saving.
            val members = cameras.filter { selectedId in (catalog.labels[it.first]?.categories ?: emptySet()) }.map { it.first }.toMutableSet()
            // Checkboxes appear only for an existing category. A new one is saved through add with
            // only its name.
            if (!adding) cameras.forEach { (key, displayName) -> rows.addView(CheckBox(context).apply {
                text = displayName; setTextColor(Palette.text); textSize = textScale * 15f; buttonTintList = ColorStateList.valueOf(Palette.accent); tag = "category-camera:$key"; isChecked = key in members
                setOnCheckedChangeListener { _, checked -> if (checked) members += key else members -= key }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52))) }
            // A new category gets a random UUID. After it saves, the sheet switches to that id's
            // edit form so cameras can be ticked. Saving an existing category returns to the list.
            rows.addView(ui.action(context.getString(R.string.ip_save)) { (selectedId ?: UUID.randomUUID().toString()).let { newId -> commit(error, { withCategory(selectedId, newId, name, members, it) }) { if (selectedId == null) { adding = false; categoryId = newId } else categoryId = null; render() } } }.apply { tag = "category-save" })
            if (selectedId != null) rows.addView(ui.action(context.getString(R.string.category_delete), false) {
                confirmation?.dismiss()
                confirmation = ConfirmationSheet(context, context.getString(R.string.category_delete), name.text.toString()) {
                    // Deletes by the selected id. The typed name is only shown in the prompt. The
                    // sheet then returns to the list.
                    commit(error, { it.delete(selectedId) }) { categoryId = null; render() }
                }.also { it.show() }
            }.apply { tag = "category-delete" })
        } else {
            catalog.categories.forEach { category -> rows.addView(ui.action(category.name, false) { categoryId = category.id; render() }.apply { tag = "catalog-category:${category.id}" }) }
        }
        // Focus wiring is posted so it runs after the rebuilt rows are attached.
        rows.addView(error); TvRemoteSupport.install(rows); rows.post { wireFocus(true) }
    }

    // Does nothing when allowed is false. Any exception from update, including a failed write,
    // shows the error text, and success is skipped.
    private fun commit(error: TextView, transform: (CameraCatalog) -> CameraCatalog, success: () -> Unit) {
        if (!allowed()) return
        if (runCatching { store.update(transform) }.onSuccess { success() }.isFailure) error.text = context.getString(R.string.category_error)
    }

    private fun withLabel(key: String, name: EditText, current: CameraCatalog): CameraCatalog {
        return current.label(key, name.text.toString(), current.labels[key]?.categories.orEmpty())
    }

    private fun withCategory(selectedId: String?, newId: String, name: EditText, members: Set<String>, current: CameraCatalog): CameraCatalog {
        // Passes every sheet camera key together with the chosen members to assign, so both ticked
        // and unticked cameras are given.
        return selectedId?.let { id -> current.rename(id, name.text.toString()).assign(id, cameras.map { it.first }.toSet(), members) } ?: current.add(newId, name.text.toString())
    }

    // Chains D-pad focus through the sheet's controls when running on a TV.
    private fun wireFocus(selectFirst: Boolean) {
        // render can run before the sheet is showing, so focus is wired only once it is visible on
        // a TV.
        if (!TelevisionMode.enabled(context) || !isShowing) return
        val items = mutableListOf<View>(); collectFocusable(items, rows)
        // The close target is the header button in category mode. Otherwise it is found in the
        // window by its cancel description.
        val close = headerAction ?: window?.decorView?.let { findCloseButton(it) }
        (listOfNotNull(close) + items).forEach { if (it.id == View.NO_ID) it.id = View.generateViewId() }
        items.forEachIndexed { index, item ->
            item.nextFocusUpId = items.getOrNull(index - 1)?.id ?: close?.id ?: item.id
            item.nextFocusDownId = items.getOrNull(index + 1)?.id ?: item.id
            // Text fields get an explicit key listener that moves focus along the same chain.
            if (item is EditText) item.setOnKeyListener { _, keyCode, event -> handleKey(items, index, close, keyCode, event) }
        }
        if (close != null) close.nextFocusDownId = items.firstOrNull()?.id ?: close.id
        if (selectFirst) (items.firstOrNull() ?: close)?.requestFocus()
    }

    // Gathers visible, enabled text fields and clickable leaf views in layout order.
    private fun collectFocusable(result: MutableList<View>, view: View) {
        if (view.visibility != View.VISIBLE || !view.isEnabled) return
        // A clickable ViewGroup is not added itself; its children are searched instead.
        if (view is EditText || (view.isClickable && view !is ViewGroup)) result += view else if (view is ViewGroup) for (i in 0 until view.childCount) collectFocusable(result, view.getChildAt(i))
    }

    private fun findCloseButton(view: View): View? = when {
        view.isClickable && view.contentDescription == context.getString(android.R.string.cancel) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findCloseButton(view.getChildAt(it)) }
        else -> null
    }

    private fun handleKey(items: List<View>, index: Int, close: View?, keyCode: Int, event: KeyEvent): Boolean {
        val target = when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> items.getOrNull(index - 1) ?: close
            KeyEvent.KEYCODE_DPAD_DOWN -> items.getOrNull(index + 1)
            else -> null
        } ?: return false
        // Both key-down and key-up are consumed, but focus moves only on key-down. With no target,
        // false leaves the key to the field.
        if (event.action == KeyEvent.ACTION_DOWN) target.requestFocus()
        return true
    }

    private fun icon(icon: Int, description: Int, action: () -> Unit): ImageButton = ImageButton(context).apply {
        setImageResource(icon); setColorFilter(Palette.text); setBackgroundColor(android.graphics.Color.TRANSPARENT); setPadding(dp(12), dp(12), dp(12), dp(12))
        contentDescription = context.getString(description); layoutParams = LinearLayout.LayoutParams(dp(44), dp(44)); isFocusable = true
        TooltipCompat.setTooltipText(this, contentDescription)
        // Clicks are ignored while allowed returns false.
        setOnClickListener { if (allowed()) action() }
    }
}

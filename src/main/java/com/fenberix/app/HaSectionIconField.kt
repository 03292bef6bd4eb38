/*
 * Adds an icon row and a value label to the parent layout and returns a getter for the chosen icon
 * key. Tapping the row opens a bottom sheet holding an HaIconChooser. A choice updates the shared
 * current key and the label, calls onChange and closes the sheet. The sheet also closes when the
 * parent leaves the window.
 */
package com.fenberix.app

import android.content.Context
import android.view.View
import android.widget.LinearLayout

internal fun haSectionIconField(
    context: Context,
    parent: LinearLayout,
    initial: String,
    allowed: () -> Boolean,
    automatic: Boolean = false,
    onChange: (String) -> Unit = {}
): () -> String {
    val ui = ConnectionFormUi(context, true)
    // An initial key outside haDashboardIconKeys starts as "auto".
    var current = if (initial in haDashboardIconKeys) initial else "auto"
    val value = ui.text(sectionIconLabel(context, automatic, current), 13, Palette.muted).apply {
        tag = "ha-section-icon-value"
    }
    // Holds the open sheet, so a new tap dismisses the previous sheet first.
    var chooser: SelectionBottomSheet? = null
    parent.addView(ui.navigation(context.getString(R.string.ha_modular_icon), R.drawable.ic_grid) {
        // Taps are ignored while editing is not allowed or the field is detached.
        if (!allowed() || !parent.isAttachedToWindow) return@navigation
        chooser?.dismiss()
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(20), 0, ui.dp(20), ui.dp(16))
        }
        // Stays null until the sheet exists, so the selection guard fails before then.
        var dialog: SelectionBottomSheet? = null
        // Selections only count while this sheet is still the open one for an attached field.
        content.addView(HaIconChooser(context, current, {
            allowed() && parent.isAttachedToWindow && chooser === dialog && dialog?.isShowing == true
        }, "ha-section-icon-choice", !automatic) { selectedKey ->
            current = selectedKey
            value.text = sectionIconLabel(context, automatic, selectedKey)
            onChange(selectedKey)
            dialog?.dismiss()
        })
        val opened = SelectionBottomSheet(context, context.getString(R.string.ha_modular_icon), content)
        dialog = opened
        chooser = opened
        // Removed again on dismiss, so listeners do not pile up on the parent across openings.
        val dismissWithField = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) {}
            override fun onViewDetachedFromWindow(view: View) {
                opened.dismiss()
            }
        }
        parent.addOnAttachStateChangeListener(dismissWithField)
        opened.setOnDismissListener {
            parent.removeOnAttachStateChangeListener(dismissWithField)
            // Clears the field only if no newer sheet has replaced this one.
            if (chooser === opened) chooser = null
        }
        opened.show()
    }.apply { tag = "ha-section-icon-open" })
    parent.addView(value)
    // The closure reads current at each call, so it sees later selections.
    return { current }
}

/**
 * "auto" shows the no-icon text unless the field is automatic.
 */
private fun sectionIconLabel(context: Context, automatic: Boolean, key: String): String =
    context.getString(if (key == "auto" && !automatic) R.string.ha_section_no_icon else haDashboardIconLabel(key))

/*
 * Builds a confirmation bottom sheet on top of SelectionBottomSheet by filling its header icon,
 * body and footer hooks from a ConfirmationPresentation. The body shows an optional preview box,
 * the message and an optional note. The footer holds a confirm button and a cancel button. The
 * accepted flag is reset in onStart and set by the confirm button, so each showing of the sheet
 * runs the confirm callback at most once. The destructive and preferCancel settings decide the
 * icon colours, which button is filled and how the two buttons are laid out.
 */
package com.fenberix.app

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.core.graphics.ColorUtils

class ConfirmationSheet(
    context: Context,
    title: String,
    private val message: String,
    private val presentation: ConfirmationPresentation = ConfirmationPresentation(),
    private val confirm: () -> Unit
) : SelectionBottomSheet(context, title) {
    /**
     * accepted is shared between onStart and the confirm button's click handler.
     */
    private val ui = ConnectionFormUi(context); private var accepted = false
    /**
     * Clears the flag before the sheet is shown again, so a sheet that is reopened can be
     * confirmed again.
     */
    override fun onStart() { accepted = false; super.onStart() }
    override val maxHeightFraction = 0.96f
    /**
     * Destructive sheets tint the icon with the accent colour on a faint accent circle (alpha 24
     * of 255). Other sheets use text colour on the surface colour. The icon is decorative, so it
     * is hidden from accessibility services.
     */
    override fun createLeadingHeaderView() = ImageView(context).apply {
        setImageResource(presentation.icon); setColorFilter(if (presentation.destructive) Palette.accent else Palette.text)
        setPadding(dp(12), dp(12), dp(12), dp(12))
        background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(if (presentation.destructive) ColorUtils.setAlphaComponent(Palette.accent, 24) else Palette.surface) }
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun createSheetContent() = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), dp(8))
        // The preview box is added only when previewText is non-null, and its small muted title
        // only when previewTitle is also set.
        presentation.previewText?.let { previewText ->
            val preview = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL; tag = "confirmation-preview"; setPadding(dp(14), dp(14), dp(14), dp(14))
                background = GradientDrawable().apply { setColor(Palette.surface); cornerRadius = dp(14).toFloat(); setStroke(dp(1), Palette.border) }; presentation.previewTitle?.let { addView(ui.text(it, 12, Palette.muted).apply { setPadding(0, 0, 0, dp(6)) }) }
                // Making the text selectable lets the user copy the previewed content.
                addView(ui.text(previewText, 15, Palette.text).apply { tag = "confirmation-preview-text"; setTextIsSelectable(true) })
            }; addView(preview, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(14) })
        }
        addView(ui.text(message, 15, Palette.text).apply { tag = "confirmation-message" })
        // The optional information note sits under the message in smaller muted text.
        presentation.information?.let { addView(ui.text(it, 13, Palette.muted).apply { setPadding(0, dp(12), 0, 0) }) }
    }
    /**
     * Takes the view from ui.action, strips its compound drawables and replaces its background. A
     * primary button is filled with the accent colour, and a secondary one gets the surface colour
     * with a 1dp border.
     */
    private fun button(label: String, primary: Boolean, key: String, operation: () -> Unit) = ui.action(label, primary, operation).apply {
        tag = key; minimumHeight = dp(52); setCompoundDrawablesRelative(null, null, null, null)
        background = GradientDrawable().apply { setColor(if (primary) Palette.accent else Palette.surface); cornerRadius = dp(14).toFloat(); if (!primary) setStroke(dp(1), Palette.border) }
    }

    override fun createSheetFooter(): View {
        // The guard lets only the first tap during one showing through. It dismisses the sheet
        // before calling confirm, so a second tap finds accepted set or the sheet gone.
        val confirmButton = button(presentation.confirmText ?: context.getString(android.R.string.ok), !presentation.preferCancel, presentation.confirmTag) { if (isShowing && !accepted) { accepted = true; dismiss(); confirm() } }
        // Cancel only dismisses, and confirm is never called.
        val cancelButton = button(presentation.cancelText ?: context.getString(android.R.string.cancel), presentation.preferCancel, presentation.cancelTag) { dismiss() }
        return LinearLayout(context).apply {
            setPadding(dp(20), dp(12), dp(20), dp(16))
            // Destructive sheets put cancel and confirm side by side. Their weights, 1 and 1.3,
            // give confirm about 57% of the width left after the 10dp gap.
            if (presentation.destructive) {
                orientation = LinearLayout.HORIZONTAL; isBaselineAligned = false; gravity = Gravity.CENTER_VERTICAL
                addView(cancelButton, LinearLayout.LayoutParams(0, -2, 1f)); addView(confirmButton, LinearLayout.LayoutParams(0, -2, 1.3f).apply { marginStart = dp(10) })
            } else {
                orientation = LinearLayout.VERTICAL
                // The preferred button goes first and is the filled one. With preferCancel true,
                // cancel is on top and filled, and confirm sits 10dp below it as the outlined
                // button.
                addView(if (presentation.preferCancel) cancelButton else confirmButton, LinearLayout.LayoutParams(-1, -2))
                addView(if (presentation.preferCancel) confirmButton else cancelButton, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
            }
        }
    }
    override val themedCloseIcon = true
}

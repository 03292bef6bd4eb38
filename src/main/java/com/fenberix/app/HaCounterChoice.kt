/*
 * Builds a rounded choice button that shows whether it is the active option, using a
 * ConnectionFormUi helper for scaled sizes. The background is a GradientDrawable wrapped in a
 * ripple, and tapping runs the supplied callback.
 */
package com.fenberix.app

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.widget.Button
import androidx.core.graphics.ColorUtils

internal fun haCounterChoice(
    context: Context,
    label: String,
    active: Boolean = false,
    click: () -> Unit
): Button = Button(context).apply {
    val ui = ConnectionFormUi(context, true)
    // Active choices get a check-mark prefix, so "Hours" shows as "✓  Hours".
    text = (if (active) "✓  " else "") + label
    isAllCaps = false
    isSelected = active
    textSize = 13f * ui.textScale
    minHeight = ui.dp(48)
    // TextView's minHeight and View's minimumHeight are separate limits, so both are set to 48dp.
    minimumHeight = ui.dp(48)
    setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8))
    setTextColor(Palette.text)
    // Clearing the tint and the state animator keeps the theme from recolouring or elevating the
    // custom background.
    backgroundTintList = null
    stateListAnimator = null
    // Active choices get an accent-tinted fill and a thicker accent stroke.
    val idle = GradientDrawable().apply {
        cornerRadius = ui.dp(9).toFloat()
        setColor(if (active) ColorUtils.blendARGB(Palette.card, Palette.accent, 0.20f) else Palette.card)
        setStroke(
            ui.dp(if (active) 2 else 1),
            if (active) Palette.accent
            else ColorUtils.blendARGB(Palette.border, Palette.text, 0.32f)
        )
    }
    // The ripple uses the text colour at alpha 35 out of 255, drawn over the idle shape.
    background = RippleDrawable(
        ColorStateList.valueOf(ColorUtils.setAlphaComponent(Palette.text, 35)),
        idle,
        null
    )
    setOnClickListener { click() }
}

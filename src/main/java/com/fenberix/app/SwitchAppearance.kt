/*
 * Tints a switch's thumb and track from the app palette, with faded colours when the switch is
 * disabled.
 */
package com.fenberix.app

import android.content.res.ColorStateList
import androidx.appcompat.widget.SwitchCompat
import androidx.core.graphics.ColorUtils

fun SwitchCompat.applyAccentTint() {
    // ColorStateList uses the first state set that matches, so the disabled sets come before the
    // plain checked one and the empty set is the fallback.
    val disabledChecked = intArrayOf(-android.R.attr.state_enabled, android.R.attr.state_checked)
    val disabledUnchecked = intArrayOf(-android.R.attr.state_enabled)
    thumbTintList =
        ColorStateList(
            arrayOf(
                disabledChecked,
                disabledUnchecked,
                intArrayOf(android.R.attr.state_checked),
                intArrayOf(),
            ),
            intArrayOf(
                ColorUtils.setAlphaComponent(Palette.accent, 97),
                ColorUtils.setAlphaComponent(Palette.muted, 97),
                Palette.accent,
                Palette.muted,
            ),
        )
    trackTintList =
        ColorStateList(
            arrayOf(
                disabledChecked,
                disabledUnchecked,
                intArrayOf(android.R.attr.state_checked),
                intArrayOf(),
            ),
            intArrayOf(
                ColorUtils.setAlphaComponent(Palette.accent, 38),
                ColorUtils.setAlphaComponent(Palette.border, 97),
                ColorUtils.setAlphaComponent(Palette.accent, 85),
                Palette.border,
            ),
        )
}

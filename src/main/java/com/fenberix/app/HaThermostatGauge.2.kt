/*
 * Formats a temperature with at most one fraction digit in the default locale plus a degree sign,
 * and maps a climate mode string to its localized label.
 */
package com.fenberix.app

import android.content.Context
import java.text.NumberFormat

/**
 * In a dot-decimal locale, 21.0 gives 21° and 21.46 gives 21.5°.
 */
internal fun formatTemperature(value: Double): String =
    "${NumberFormat.getNumberInstance().apply { maximumFractionDigits = 1; minimumFractionDigits = 0 }.format(value)}°"

/**
 * Any mode outside the listed ones shows the unavailable label.
 */
internal fun haClimateModeLabel(context: Context, mode: String): String = context.getString(
    when (mode) {
        "off" -> R.string.ha_modular_off
        "cool" -> R.string.ha_modular_cool
        "heat" -> R.string.ha_modular_heat
        "dry" -> R.string.ha_modular_dry
        "auto" -> R.string.ha_modular_auto
        "heat_cool" -> R.string.ha_modular_heat_cool
        "fan_only" -> R.string.ha_modular_fan_only
        else -> R.string.ha_dashboard_unavailable
    }
)

/*
 * Maps air levels 0, 1 and 2 to green, amber and red, and any other level to the muted color, and
 * formats readings for display.
 */
@file:JvmName("HaAirTileKt")

package com.fenberix.app

import android.graphics.Color
import java.text.DecimalFormat
import java.text.NumberFormat
import kotlin.math.abs

internal val haAirGood: Int = Color.rgb(66, 211, 145)

internal val haAirWarn: Int = Color.rgb(255, 185, 71)

internal val haAirBad: Int = Color.rgb(255, 94, 104)

internal fun haAirColor(level: Int?): Int = when (level) {
    0 -> haAirGood
    1 -> haAirWarn
    2 -> haAirBad
    else -> Palette.muted
}

/**
 * For example, 2,500,000 becomes "2.5E6". Smaller values use locale grouping with at most three
 * decimals.
 */
internal fun haAirFormat(value: Double): String =
    if (abs(value) >= 1_000_000.0) DecimalFormat("0.##E0").format(value)
    else NumberFormat.getNumberInstance().apply { maximumFractionDigits = 3 }.format(value)

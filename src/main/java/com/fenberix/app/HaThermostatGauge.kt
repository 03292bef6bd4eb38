/*
 * Draws a 260° ring whose accent portion shows where the target temperature lies between the
 * climate's min and max, with the formatted target in the centre, together with helpers for
 * formatting temperatures and naming climate modes. The gauge reads climate only when it draws,
 * and falls back to an empty arc and a dash when data is missing.
 */
package com.fenberix.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View
import java.text.NumberFormat
import kotlin.math.min

class HaThermostatGauge(
    context: Context,
    private val climate: HaClimateState?
) : View(context) {
    /**
     * One paint serves the track, the progress arc and the label; each draw sets the fields that
     * step needs.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val density = resources.displayMetrics.density
        // Leaves 12 dp on each side horizontally and 4 dp vertically, and never goes below 1 px
        // for very small views.
        val diameter = (min(width - 24 * density, height - 8 * density)).coerceAtLeast(1f)
        val arc = RectF(
            (width - diameter) / 2f,
            (height - diameter) / 2f,
            (width + diameter) / 2f,
            (height + diameter) / 2f
        )
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 7 * density
        paint.strokeCap = Paint.Cap.ROUND
        paint.color = Palette.surface
        // Starts at 140° and sweeps 260° clockwise to 40°, leaving a 100° gap centred at the
        // bottom.
        canvas.drawArc(arc, 140f, 260f, false, paint)
        // Progress is 0 unless target, min and max all exist and max is above min; target 21 in
        // the range 16 to 30 gives 5/14 ≈ 0.36, and targets outside the range clamp to 0 or 1.
        val progress = climate
            ?.let { if (it.target != null && it.min != null && it.max != null && it.max > it.min)
                ((it.target - it.min) / (it.max - it.min)).toFloat().coerceIn(0f, 1f)
            else null
            }
            ?: 0f
        paint.color = Palette.accent
        canvas.drawArc(arc, 140f, 260f * progress, false, paint)
        paint.style = Paint.Style.FILL
        paint.color = Palette.text
        paint.textAlign = Paint.Align.CENTER
        // The text is 34 dp, but never more than 28% of the diameter.
        paint.textSize = min(34 * density, diameter * 0.28f)
        paint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        val label = climate?.target?.let(::formatTemperature) ?: "—"
        // drawText takes a baseline, so subtracting half of ascent plus descent centres the glyphs
        // vertically on the view's midpoint.
        canvas.drawText(label, width / 2f, height / 2f - (paint.ascent() + paint.descent()) / 2f, paint)
    }
}

/*
 * Formats a temperature with at most one fraction digit in the default locale plus a degree sign,
 * and maps a climate mode string to its localized label.
 */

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

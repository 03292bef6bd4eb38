/*
 * Builds a weather card from a dashboard entity, showing the condition icon, the title, the
 * condition text and the current temperature, side by side when wide and stacked otherwise, then a
 * row with the last update time. When the tile is wide and the forecast is enabled, it adds a
 * horizontally scrolling row of up to six day columns. A stale or unavailable entity shows dashes
 * and the unavailable text. The constructor stores the forecast row, the paging button and the day
 * count. On every measure pass, onMeasure uses them to widen the row to a font-scaled minimum per
 * day and to show the button only when the row overflows.
 */
package com.fenberix.app

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import kotlin.math.max

internal class HaWeatherTile(
    context: Context,
    title: String,
    entity: HaDashboardEntity?,
    stale: Boolean,
    wide: Boolean = true,
    showForecast: Boolean = true
) : LinearLayout(context) {

    private val ui = ConnectionFormUi(context, true)
    /**
     * These three fields are set only in the branch that builds the wide forecast; otherwise they
     * stay null and zero, so onMeasure skips all forecast sizing.
     */
    private var nextDays: ImageButton? = null
    private var forecastRow: LinearLayout? = null
    private var dayCount = 0

    init {
        orientation = VERTICAL
        gravity = Gravity.TOP
        tag = "ha-weather-tile"
        setPadding(
            ui.dp(if (wide) 14 else 8), ui.dp(12), ui.dp(if (wide) 14 else 8), ui.dp(10)
        )
        // reading is non-null only when the entity exists, is not stale and is available; each
        // live-versus-dash decision below keys off it, so stale data with a full weather block
        // still renders "—".
        val reading = entity?.takeIf { !stale && it.available }
        val weather = entity?.weather
        // The weather condition wins over the raw entity state, and "unavailable" is used whenever
        // there is no live reading; this key drives both the icon and the condition label.
        val state = if (reading != null) weather?.condition ?: reading.state else "unavailable"
        background = HaWeatherBackdrop(resources.displayMetrics.density)

        // The structured weather temperature is preferred; otherwise the entity value is parsed as
        // a number and non-finite results are dropped, leaving null and a dash.
        val temperature = weather?.temperature
            ?: reading?.value?.toDoubleOrNull()?.takeIf { it.isFinite() }
        val unit = weather?.unit ?: reading?.unit.orEmpty()
        val icon = ImageView(context).apply {
            setImageDrawable(HaWeatherSymbol(state))
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            tag = "ha-weather-condition-icon"
        }
        // Wide tiles pass the unit into haWeatherTemperature, while narrow ones format without it
        // and append " unit" only when a unit exists; a null format result falls back to "—".
        val currentText = if (reading != null && temperature != null) {
            if (wide) haWeatherTemperature(temperature, unit) ?: "—"
            else haWeatherTemperature(temperature, "")?.plus(if (unit.isEmpty()) "" else " $unit") ?: "—"
        } else {
            "—"
        }
        val currentView = label(currentText, if (wide) 28 else 20).apply {
            tag = "ha-weather-current"
            maxLines = if (wide) 1 else 2
        }
        val updatedRaw = weather?.updated.orEmpty()
        val titleView = label(title, 14).apply {
            maxLines = if (wide) 1 else 2
            ellipsize = TextUtils.TruncateAt.END
        }
        val conditionText = if (reading != null) haWeatherLabel(context, state)
        else context.getString(R.string.ha_home_unavailable)
        val conditionView = label(conditionText, 12, Palette.muted)
        conditionView.maxLines = 2
        conditionView.tag = "ha-weather-condition"
        // The wide heading is one row: a 38-unit icon, a text column whose weight of 1 takes all
        // leftover width, and the temperature pinned at the end.
        if (wide) {
            val heading = LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
            }
            heading.addView(
                icon,
                LayoutParams(ui.dp(38), ui.dp(38)).apply { marginEnd = ui.dp(10) }
            )
            heading.addView(
                LinearLayout(context).apply {
                    orientation = VERTICAL
                    addView(titleView)
                    addView(conditionView)
                },
                LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
            )
            heading.addView(
                currentView,
                LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                    marginStart = ui.dp(8)
                }
            )
            addView(heading, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        } else {
            addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            addView(currentView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            addView(conditionView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }

        val updatedText = weatherUpdated(context, updatedRaw)
        val updatedView = label(updatedText, 10, Palette.muted).apply {
            tag = "ha-weather-updated"
            maxLines = 2
        }
        // Days are shown only for a live reading on a wide tile with the forecast enabled, and
        // they are capped at the first six entries.
        val displayedForecast = if (reading == null || !showForecast || !wide) emptyList()
        else (weather?.forecast ?: emptyList()).take(6)
        val updatedRow = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        updatedRow.addView(
            updatedView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        )
        addView(
            updatedRow,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = ui.dp(4)
            }
        )
        // The outer check decides whether a forecast area exists at all. Inside it, an empty list
        // gives a single placeholder line that reuses the "ha-weather-forecast" tag: the
        // missing-forecast text for a live reading, or "—" otherwise.
        if (wide && showForecast) if (displayedForecast.isEmpty()) {
            val text = if (reading != null) context.getString(R.string.ha_home_forecast_missing) else "—"
            val empty = label(text, 11, Palette.muted).apply { tag = "ha-weather-forecast" }
            addView(
                empty,
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                    topMargin = ui.dp(8)
                }
            )
        } else {
            // This is the only place dayCount becomes non-zero, which enables the width logic in
            // onMeasure.
            dayCount = displayedForecast.size
            val forecast = LinearLayout(context).apply {
                tag = "ha-weather-forecast"
                gravity = Gravity.TOP
            }
            // Any unit starting with "°" is reduced to the bare sign in the day columns, so "°C"
            // shows as "°", while other units are kept whole.
            val temperatureUnit = if (unit.startsWith("°")) "°" else unit
            for ((index, day) in displayedForecast.withIndex()) {
                val column = LinearLayout(context).apply {
                    orientation = VERTICAL
                    gravity = Gravity.CENTER
                    tag = "ha-weather-day:$index"
                    // Only the first day gets a rounded background, the card colour blended 13%
                    // toward the accent.
                    if (index == 0) {
                        background = GradientDrawable().apply {
                            setColor(ColorUtils.blendARGB(Palette.card, Palette.accent, 0.13f))
                            cornerRadius = ui.dp(12).toFloat()
                        }
                    }
                }
                // The day label is formatted with the first locale of the column's current
                // configuration.
                val dateText = haWeatherDayLabel(
                    day.date, column.resources.configuration.locales[0]
                )
                column.addView(
                    label(dateText, 11, Palette.muted).apply { maxLines = 1 },
                    LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                )
                column.addView(
                    ImageView(context).apply {
                        setImageDrawable(HaWeatherSymbol(day.condition))
                        contentDescription = haWeatherLabel(context, day.condition)
                        tag = "ha-weather-day-icon:$index"
                    },
                    LayoutParams(ui.dp(26), ui.dp(26)).apply {
                        topMargin = ui.dp(5); bottomMargin = ui.dp(5)
                    }
                )
                // A missing high or low shows "—", and each value is also wrapped in its own
                // string for the content description.
                val high = day.high?.let { haWeatherTemperature(it, temperatureUnit) } ?: "—"
                val low = day.low?.let { haWeatherTemperature(it, temperatureUnit) } ?: "—"
                column.addView(
                    label(high, 14).apply {
                        tag = "ha-weather-day-high:$index"
                        contentDescription = context.getString(
                            R.string.ha_weather_high, high
                        )
                        maxLines = 1
                    },
                    LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                )
                column.addView(
                    label(low, 12, Palette.muted).apply {
                        tag = "ha-weather-day-low:$index"
                        contentDescription = context.getString(R.string.ha_weather_low, low)
                        maxLines = 1
                    },
                    LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                )
                // The columns have zero width and equal weight, so they share whatever width
                // onMeasure gives the row.
                forecast.addView(column, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            }
            // isFillViewport stretches the row to the viewport when the days need less width than
            // is available.
            val scroller = HaWeatherForecastScroll(context).apply {
                tag = "ha-weather-forecast-scroll"
                isFillViewport = true
                isHorizontalScrollBarEnabled = false
                isHorizontalFadingEdgeEnabled = true
                setFadingEdgeLength(ui.dp(12))
                addView(forecast, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
            val button = ImageButton(context).apply {
                tag = "ha-weather-next-days"
                background = null
                setImageResource(R.drawable.ic_chevron_right)
                setColorFilter(Palette.text)
                contentDescription = context.getString(R.string.ha_weather_next_days)
                // While more content lies to the right, a tap scrolls by two-thirds of the
                // viewport but at least 44 units; for example, a width of 600 px scrolls 400 px.
                // At the end, a tap jumps back to the start.
                setOnClickListener {
                    if (scroller.canScrollHorizontally(1)) {
                        scroller.smoothScrollBy(
                            max(ui.dp(44), (scroller.width * 2) / 3), 0
                        )
                        return@setOnClickListener
                    }
                    scroller.fullScroll(View.FOCUS_LEFT)
                }
            }
            // After each scroll the icon and description are recomputed, so at the far end the
            // button reads as "previous days" to match the jump back in the click handler.
            scroller.setOnScrollChangeListener { _, _, _, _, _ ->
                val canScrollForward = scroller.canScrollHorizontally(1)
                button.setImageResource(
                    if (canScrollForward) R.drawable.ic_chevron_right else R.drawable.ic_arrow_back
                )
                button.contentDescription = context.getString(
                    if (canScrollForward) R.string.ha_weather_next_days
                    else R.string.ha_weather_previous_days
                )
            }
            // The button sits to the right of the update text, which takes the remaining width
            // through its weight.
            updatedRow.addView(button, LayoutParams(ui.dp(44), ui.dp(44)))
            forecastRow = forecast
            nextDays = button
            addView(
                scroller,
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                    topMargin = ui.dp(8)
                }
            )
        }
        // The whole tile is announced as one comma-joined sentence, with the temperature and
        // update text read back from their views.
        contentDescription = listOf(
            title, conditionText, currentView.text.toString(), updatedView.text.toString()
        ).joinToString(", ")
    }

    private fun label(text: String, size: Int, color: Int = Palette.text): TextView =
        ui.text(text, size, color)

    /**
     * The forecast row is resized before super.onMeasure so the new width applies in this same
     * pass. For example, 300 px available, 6 days and 100 px minimum columns give a 600 px row,
     * and the button becomes visible.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val available = MeasureSpec.getSize(widthMeasureSpec) -
            paddingLeft - paddingRight
        if (dayCount > 0) {
            val effectiveText = resources.configuration.fontScale *
                ui.textScale
            // The column minimum is 44 scaled by the font scale times the app text scale and
            // truncated, so a combined 1.3 gives 57 before conversion.
            val minimumColumn = ui.dp((44 * effectiveText).toInt())
            val minimumWidth = max(available, dayCount * minimumColumn)
            forecastRow?.minimumWidth = minimumWidth
            // Assigning layoutParams requests a new layout, so it is only replaced when the width
            // actually differs.
            if (forecastRow?.layoutParams?.width != minimumWidth) {
                forecastRow?.layoutParams = FrameLayout.LayoutParams(
                    minimumWidth, LayoutParams.WRAP_CONTENT
                )
            }
            // INVISIBLE rather than GONE keeps the button's 44-unit slot reserved, so the update
            // row does not reflow when the button toggles.
            nextDays?.visibility = if (minimumWidth > available) VISIBLE else INVISIBLE
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}

/*
 * Turns weather attributes and forecast responses into bounded, cleaned state, and formats
 * temperatures and weekday labels for display. parseHaWeather reads the current reading and, when
 * the forecast type is daily, the inline forecast through parseHaWeatherDays.
 * parseHaForecastResponse uses parseHaWeatherDays too. Day entries pass through haWeatherDate,
 * whose fixed form lets them be deduplicated and sorted as strings. haAirSensor separately
 * classifies sensor entities as air readings.
 */
package com.fenberix.app

import java.io.IOException
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

data class HaWeatherState(
    val temperature: Double?,
    val unit: String,
    val condition: String,
    val daily: Boolean,
    val updated: String,
    val forecast: List<HaWeatherDay> = emptyList()
)

// Finite numbers within ±10000; anything else is treated as missing.
private fun JSONObject.weatherNumber(key: String): Double? =
    (opt(key) as? Number)?.toDouble()?.takeIf {
        it.isFinite() && abs(it) <= 10_000.0
    }

@Throws(IOException::class)
internal fun parseHaWeather(attrs: JSONObject, condition: String, updated: String): HaWeatherState {
    // Anything but a whole number from 0 to Int.MAX_VALUE becomes 0, so 3.5 or -1 yield no
    // capabilities. The lowest bit sets daily.
    val capabilities = (attrs.opt("supported_features") as? Number)
        ?.toDouble()
        ?.takeIf { it.isFinite() && it in 0.0..Int.MAX_VALUE.toDouble() && it % 1.0 == 0.0 }
        ?.toInt()
        ?: 0
    return HaWeatherState(
        temperature = attrs.weatherNumber("temperature"),
        unit = attrs.optString("temperature_unit").filterNot(Char::isISOControl).take(16),
        condition = condition,
        daily = capabilities and 1 != 0,
        updated = updated.filterNot(Char::isISOControl).take(80),
        forecast = if (attrs.optString("forecast_type") == "daily") parseHaWeatherDays(attrs.optJSONArray("forecast")) else emptyList()
    )
}

@Throws(IOException::class)
internal fun parseHaWeatherDays(array: JSONArray?): List<HaWeatherDay> {
    // A missing array or more than 1000 entries gives an empty list, not a partial one.
    if (array == null || array.length() > 1_000) return emptyList()
    // Items without an object, a valid date, or at least one temperature are dropped. Among
    // duplicate dates the first is kept. Because yyyy-MM-dd strings sort in time order as text,
    // the earliest six days remain.
    return (0 until array.length()).mapNotNull { index ->
        val item = array.optJSONObject(index) ?: return@mapNotNull null
        val date = haWeatherDate(item.optString("datetime").take(80)) ?: return@mapNotNull null
        val high = item.weatherNumber("temperature")
        val low = item.weatherNumber("templow")
        if (high == null && low == null) return@mapNotNull null
        HaWeatherDay(date, item.optString("condition").filterNot(Char::isISOControl).take(80), high, low)
    }.distinctBy { it.date }.sortedBy { it.date }.take(6)
}

@Throws(IOException::class)
internal fun parseHaForecastResponse(root: JSONObject, id: String): List<HaWeatherDay> =
    parseHaWeatherDays(root.optJSONObject("service_response")?.optJSONObject(id)?.optJSONArray("forecast"))

internal fun haAirSensor(entity: HaDashboardEntity): Boolean {
    if (entity.domain != "sensor") return false
    // The pattern matches whole underscore-separated tokens of the object id, so kitchen_co2_level
    // qualifies but co2x does not.
    val object_ = entity.entityId.substringAfter('.')
    return haAirUnit(entity.unit) == "bq/m³" || entity.deviceClass in setOf(
        "radon", "aqi", "carbon_dioxide", "carbon_monoxide", "pm1", "pm25", "pm10",
        "volatile_organic_compounds", "volatile_organic_compounds_parts"
    ) || Regex("(^|_)(radon|pollen|pollens|air_quality|airquality|co2|pm2_5|pm25)($|_)")
        .containsMatchIn(object_)
}

internal fun haWeatherTemperature(value: Double, unit: String): String =
    buildString {
        append(NumberFormat.getNumberInstance().apply {
            maximumFractionDigits = 1
            minimumFractionDigits = 0
        }.format(value))
        // A unit starting with ° joins directly and any other unit follows a space: 21.5 with °C
        // gives 21.5°C, and with K gives 21.5 K.
        append(if (unit.isEmpty()) "" else if (unit.startsWith("°")) unit else " $unit")
    }

internal fun haWeatherDate(raw: String): String? = try {
    // Accepts a date alone or with a time and a Z or numeric offset. The strict round trip then
    // rejects days past the month's end, and any failure yields null.
    require(Regex("""\d{4}-\d{2}-\d{2}(?:T(?:[01]\d|2[0-3]):[0-5]\d:[0-5]\d(?:\.\d{1,9})?(?:Z|[+-](?:[01]\d|2[0-3]):[0-5]\d))?""").matches(raw))
    val date = raw.take(10)
    SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
        isLenient = false
        timeZone = TimeZone.getTimeZone("UTC")
    }.also { require(it.format(it.parse(date) ?: error("Invalid forecast date")) == date) }
    date
} catch (_: Throwable) { null }

internal fun haWeatherDayLabel(day: String, locale: Locale): String = runCatching {
    val zone = TimeZone.getTimeZone("UTC")
    val source = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
        isLenient = false
        timeZone = zone
    }
    val date = source.parse(day)
    // Both formats use UTC, so the weekday matches the stored date. Input that fails to parse
    // comes back unchanged.
    SimpleDateFormat("EEE", locale).apply { timeZone = zone }.format(requireNotNull(date))
}.getOrDefault(day)

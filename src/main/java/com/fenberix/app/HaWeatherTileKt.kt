/*
 * Helpers for the weather tile that compute a font-scaled minimum height, turn a strict ISO-8601
 * timestamp into a localized "updated at" string, and map condition keys to label strings.
 */
@file:JvmName("HaWeatherTileKt")

package com.fenberix.app

import android.content.Context
import android.text.format.DateUtils
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale

internal fun haWeatherMinimumHeight(
    context: Context,
    wide: Boolean = true,
    forecast: Boolean = true
): Int {
    // Only font scaling above 1 adds height. For example, a forecast tile at font scale 1.15 and
    // text scale 1.0 gives 200 + 112 × 0.15 = 216.8, which becomes 433 px at density 2.
    val base = if (forecast) 200 else if (wide) 110 else 140
    val perFontScale = if (forecast) 112 else 92
    val fontAnchor = 1f
    val extraScale = (
        context.resources.configuration.fontScale * Appearance.textScale(
            context.getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE)
                .getString("textSize", null)
        ) - fontAnchor
    ).coerceAtLeast(0f)
    return ((base + perFontScale * extraScale) * context.resources.displayMetrics.density).toInt()
}

internal fun weatherUpdated(context: Context, raw: String): String {
    // The timestamp must include seconds and an explicit zone, either Z or ±hh:mm; anything else
    // yields the unknown-update text.
    val pattern = Regex(
        """^(\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2})""" +
            """(?:\.(\d{1,9}))?(Z|[+-]\d{2}:\d{2})$"""
    )
    val parts = pattern.matchEntire(raw)
        ?: return context.getString(R.string.ha_weather_update_unknown)
    // The fraction is forced to three digits for the SSS field: "5" becomes "500", "123456"
    // becomes "123", and an absent fraction becomes "000".
    val fraction = parts.groupValues[2].padEnd(3, '0').take(3)
    val normalized = "${parts.groupValues[1]}.$fraction${parts.groupValues[3]}"
    val position = ParsePosition(0)
    // Non-lenient parsing rejects out-of-range fields such as hour 25, and the position check also
    // rejects input that is only partly consumed.
    val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).apply { isLenient = false }
    val parsed = parser.parse(normalized, position)?.takeIf { position.index == normalized.length }
        ?: return context.getString(R.string.ha_weather_update_unknown)
    return context.getString(
        R.string.ha_weather_updated_at,
        DateUtils.formatDateTime(
        context, parsed.time, DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_MONTH
        )
    )
}

/**
 * Several keys share one label (pouring and rainy, snowy-rainy and snowy, and so on), and any
 * unlisted key gets the generic home weather string.
 */
internal fun haWeatherLabel(context: Context, state: String): String = context.getString(
    when (state) {
        "clear-night" -> R.string.ha_weather_clear_night
        "cloudy" -> R.string.ha_weather_cloudy
        "fog" -> R.string.ha_weather_fog
        "hail" -> R.string.ha_weather_hail
        "lightning" -> R.string.ha_weather_lightning
        "lightning-rainy" -> R.string.ha_weather_lightning
        "partlycloudy" -> R.string.ha_weather_partlycloudy
        "pouring" -> R.string.ha_weather_rainy
        "rainy" -> R.string.ha_weather_rainy
        "snowy" -> R.string.ha_weather_snowy
        "snowy-rainy" -> R.string.ha_weather_snowy
        "sunny" -> R.string.ha_weather_sunny
        "windy" -> R.string.ha_weather_windy
        "windy-variant" -> R.string.ha_weather_windy
        "exceptional" -> R.string.ha_weather_exceptional
        else -> R.string.ha_home_weather
    }
)

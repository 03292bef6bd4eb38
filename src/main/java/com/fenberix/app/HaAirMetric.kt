/*
 * Classifies sensor entities into air metrics, normalizes unit text and grades readings against
 * per-metric thresholds. haAirMetricFor prefers a module's stored key and otherwise infers from
 * the entity through haAirMetric. haAirMetric tries device class, then entity-id keywords, then a
 * radon unit, then name keywords. haAirReading turns a state into a value, a level and a 0–1
 * position that labelFor and icon map onto resources.
 */
package com.fenberix.app

import androidx.annotation.StringRes
import java.util.Locale

val haRemovedHomeKinds = setOf("rooms", "watch", "summary", "air")

/**
 * Normalizes case, micro-sign variants, cubic-meter spellings and spaces so units compare by
 * equality, e.g. " Bq/m3 " becomes "bq/m³".
 */
fun haAirUnit(value: String): String =
    value.trim()
        .lowercase(Locale.ROOT)
        .replace("μ", "µ")
        .replace("m^3", "m³")
        .replace("m3", "m³")
        .replace(" ", "")

fun haAirMetric(e: HaDashboardEntity): HaAirMetric? {
    if (e.domain != "sensor") return null
    when (e.deviceClass) {
        "carbon_dioxide" -> return HaAirMetric.Co2
        "carbon_monoxide" -> return HaAirMetric.Co
        "volatile_organic_compounds", "volatile_organic_compounds_parts" -> return HaAirMetric.Voc
        "humidity" -> return HaAirMetric.Humidity
        "temperature" -> return HaAirMetric.Temperature
        "pressure", "atmospheric_pressure" -> return HaAirMetric.Pressure
        "pm25" -> return HaAirMetric.Pm25
        "pm10" -> return HaAirMetric.Pm10
        "pm1" -> return HaAirMetric.Pm1
        "aqi" -> return HaAirMetric.Other
    }
    val identity = haAirMetricText(e.entityId)
    if (identity != null) return identity
    if (haAirUnit(e.unit) == "bq/m³") return HaAirMetric.Radon
    // Name keywords count only when the unit is blank or matches the guessed metric.
    return haAirMetricText(e.name)?.takeIf { e.unit.isBlank() || it.unitMatches(e.unit) }
}

private fun haAirMetricText(text: String): HaAirMetric? {
    val value = text.lowercase(Locale.ROOT)
        .replace("pm2_5", "pm25")
        .replace("pm2.5", "pm25")
    // Short tokens such as "co" and "pm1" must be whole words, and underscores split words, so
    // "co2" or "pm10" do not trigger them; longer keywords match anywhere in the text.
    val words = value.split(Regex("[^a-z0-9]+"))
    return when {
        value.contains("radon") -> HaAirMetric.Radon
        value.contains("co2") || value.contains("carbon_dioxide") -> HaAirMetric.Co2
        value.contains("carbon_monoxide") || "co" in words -> HaAirMetric.Co
        value.contains("ch2o") || value.contains("formaldehyde") -> HaAirMetric.Ch2o
        value.contains("tvoc") || "voc" in words || "cov" in words -> HaAirMetric.Voc
        value.contains("pm25") -> HaAirMetric.Pm25
        value.contains("pm10") -> HaAirMetric.Pm10
        "pm1" in words -> HaAirMetric.Pm1
        value.contains("humidity") -> HaAirMetric.Humidity
        value.contains("pressure") -> HaAirMetric.Pressure
        value.contains("air_quality") || value.contains("airquality") || value.contains("pollen") -> HaAirMetric.Other
        else -> null
    }
}

/**
 * Only temperature may be negative, and humidity is capped at 100; NaN, infinities and magnitudes
 * above 1e9 fail for every metric.
 */
fun haAirValidNumber(metric: HaAirMetric, value: Double): Boolean =
    value.isFinite() &&
        kotlin.math.abs(value) <= 1_000_000_000.0 &&
        (metric == HaAirMetric.Temperature || value >= 0.0) &&
        (metric != HaAirMetric.Humidity || value <= 100.0)

fun haAirReading(metric: HaAirMetric, e: HaDashboardEntity?, stale: Boolean): HaAirReading {
    val compatible = e != null && metric.matches(e) && metric.unitMatches(e.unit)
    val value = e?.state?.trim()?.toDoubleOrNull()?.takeIf { haAirValidNumber(metric, it) }
        ?.takeIf { !stale && e?.available == true }
    // Without a usable value, a compatible entity or any cuts (Pm10, Other), no level or position
    // is produced.
    if (value == null || !compatible || metric.cuts.isEmpty()) return HaAirReading(value, null, null, compatible)
    // Band metrics grade distance from a middle range using four cuts: humidity 35 is inside 30–70
    // but below 40, so it gets level 1, and 75 gets level 2. Other metrics grade upward with two
    // cuts: CO2 900 is above 800 but not above 1000, so it gets level 1.
    val level = if (metric.band) when {
        value < metric.cuts[0] || value > metric.cuts[3] -> 2
        value < metric.cuts[1] || value > metric.cuts[2] -> 1
        else -> 0
    } else when {
        value <= metric.cuts[0] -> 0
        value <= metric.cuts[1] -> 1
        else -> 2
    }
    return HaAirReading(
        value,
        level,
        ((value - metric.min) / (metric.max - metric.min)).coerceIn(0.0, 1.0).toFloat(),
        compatible,
    )
}

fun haIndependentCards(doc: HaDashboardDocument): HaDashboardDocument =
    doc.copy(pages = doc.pages.map { page ->
        val modules = page.layout.modules.filterNot { it.local && it.kind in haRemovedHomeKinds }
        val layout = if (modules.size == page.layout.modules.size) {
            page.layout
        } else {
            // Collapse rows left empty by removed modules: each module's new y counts the occupied rows above it.
            val used = modules.flatMap { it.y until it.y + it.height }.toSet()
            // E.g. keeping modules at y 0 and y 3 after dropping one covering rows 1–2 moves the
            // second module to y 1.
            page.layout.copy(modules = modules.map { it.copy(y = (0 until it.y).count(used::contains)) })
        }
        // Every page becomes a custom view, even when nothing was removed.
        page.copy(viewKind = "custom", layout = layout)
    })

fun haAirMetricFor(module: HaDashboardModule, entity: HaDashboardEntity?): HaAirMetric? {
    HaAirMetric.from(module.airType)?.let { return it }
    val e = entity?.takeIf(::haAirSensor) ?: return null
    // Temperature, humidity and pressure are returned here only when named by the module's key,
    // never when inferred.
    return haAirMetric(e)?.takeUnless {
        it in setOf(HaAirMetric.Temperature, HaAirMetric.Humidity, HaAirMetric.Pressure)
    }
}

/**
 * Min and max set the scale for haAirReading's position. Cuts hold two ascending thresholds, or
 * four for band metrics, and an empty list disables grading.
 */
enum class HaAirMetric(
    val key: String,
    @param:StringRes val label: Int,
    val unit: String,
    val min: Double,
    val max: Double,
    val cuts: List<Double>,
    val band: Boolean = false
) {
    Radon("radon", R.string.ha_air_radon, "Bq/m³", 0.0, 400.0, listOf(99.0, 299.0)),
    Co2("co2", R.string.ha_air_co2, "ppm", 400.0, 2000.0, listOf(800.0, 1000.0)),
    Voc("voc", R.string.ha_air_voc, "ppb", 0.0, 3000.0, listOf(250.0, 2000.0)),
    Pm25("pm25", R.string.ha_air_pm25, "µg/m³", 0.0, 150.0, listOf(12.0, 35.4)),
    Pm1("pm1", R.string.ha_air_pm1, "µg/m³", 0.0, 100.0, listOf(10.0, 25.0)),
    Pm10("pm10", R.string.ha_air_pm10, "µg/m³", 0.0, 0.0, emptyList()),
    Co("co", R.string.ha_air_co, "ppm", 0.0, 50.0, listOf(9.0, 35.0)),
    Ch2o("ch2o", R.string.ha_air_ch2o, "mg/m³", 0.0, 0.3, listOf(0.05, 0.1)),
    Temperature(
        "temperature", R.string.ha_object_temperature, "°C", 0.0, 35.0,
        listOf(16.0, 18.0, 24.0, 26.0), band = true
    ),
    Humidity(
        "humidity", R.string.ha_air_humidity, "%", 0.0, 100.0,
        listOf(30.0, 40.0, 60.0, 70.0), band = true
    ),
    Pressure(
        "pressure", R.string.ha_air_pressure, "hPa", 950.0, 1050.0,
        listOf(970.0, 980.0, 1030.0, 1040.0), band = true
    ),
    Other("air", R.string.ha_air_other, "", 0.0, 0.0, emptyList());

    fun unitMatches(raw: String) = this == Other || haAirUnit(raw) == haAirUnit(unit)

    /**
     * A sensor classified as another metric never matches. An unclassified one matches when its
     * non-blank unit fits, and Other matches only sensors classified as Other.
     */
    fun matches(e: HaDashboardEntity) = e.domain == "sensor" &&
        when {
            this == Other -> haAirMetric(e) == Other
            haAirMetric(e).let { it != null && it != this } -> false
            else -> haAirMetric(e) == this ||
                (e.unit.isNotBlank() && unitMatches(e.unit))
        }

    /**
     * Band metrics share three level labels, with a separate level-0 label for Pressure. VOC and
     * the gas metrics say ventilate at level 1, and the rest use good, moderate and poor.
     */
    fun labelFor(level: Int) = when {
        band && level == 0 -> if (this == Pressure) R.string.ha_air_normal else R.string.ha_air_comfort
        band && level == 1 -> R.string.ha_home_watch
        band -> R.string.ha_air_alert
        this == Voc && level == 0 -> R.string.ha_home_status_low
        this == Voc && level == 1 -> R.string.ha_air_ventilate
        this == Voc -> R.string.ha_air_very_high
        this in setOf(Co, Co2, Ch2o) && level == 0 -> R.string.ha_home_status_good
        this in setOf(Co, Co2, Ch2o) && level == 1 -> R.string.ha_air_ventilate
        this in setOf(Co, Co2, Ch2o) -> R.string.ha_home_status_high
        level == 0 -> R.string.ha_home_status_good
        level == 1 -> R.string.ha_home_status_moderate
        else -> R.string.ha_home_status_poor
    }

    val icon
        get() = when (this) {
            Radon -> R.drawable.ic_ha_radon
            Co2, Co, Ch2o -> R.drawable.ic_ha_co2
            Pm1, Pm25, Pm10 -> R.drawable.ic_ha_particles
            Temperature -> R.drawable.ic_ha_temperature
            Humidity -> R.drawable.ic_ha_humidity
            Pressure -> R.drawable.ic_ha_pressure
            else -> R.drawable.ic_ha_air
        }

    companion object {
        /**
         * Unknown keys give null, so haAirMetricFor falls back to inferring from the entity.
         */
        fun from(key: String) = entries.firstOrNull { it.key == key }
    }
}

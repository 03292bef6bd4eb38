package com.fenberix.app

import java.util.Locale

val haRemovedHomeKinds = setOf("rooms", "watch", "summary", "air")

/**
 * Normalises unit spelling, e.g. " µg/m3 " becomes "µg/m³", and Greek mu becomes the micro sign.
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
    // The name is only trusted when the unit is blank or fits the guessed metric.
    return haAirMetricText(e.name)?.takeIf { e.unit.isBlank() || it.unitMatches(e.unit) }
}

private fun haAirMetricText(text: String): HaAirMetric? {
    val value = text.lowercase(Locale.ROOT)
        .replace("pm2_5", "pm25")
        .replace("pm2.5", "pm25")
    // Whole-word checks stop "co" matching inside "controller" and "pm1" matching inside "pm10".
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
 * Only temperature may be negative; humidity is capped at 100.
 */
fun haAirValidNumber(metric: HaAirMetric, value: Double): Boolean =
    value.isFinite() &&
        kotlin.math.abs(value) <= 1_000_000_000.0 &&
        (metric == HaAirMetric.Temperature || value >= 0.0) &&
        (metric != HaAirMetric.Humidity || value <= 100.0)

fun haAirReading(metric: HaAirMetric, e: HaDashboardEntity?, stale: Boolean): HaAirReading {
    val compatible = e != null && metric.matches(e) && metric.unitMatches(e.unit)
    // Stale or unavailable entities yield no value even when the state parses.
    val value = e?.state?.trim()?.toDoubleOrNull()?.takeIf { haAirValidNumber(metric, it) }
        ?.takeIf { !stale && e?.available == true }
    // An incompatible entity keeps its value but gets no level or fraction.
    if (value == null || !compatible || metric.cuts.isEmpty()) return HaAirReading(value, null, null, compatible)
    // Band metrics use four cuts, e.g. cuts 30, 40, 60, 70 give 50→0, 35→1, 25→2.
    val level = if (metric.band) when {
        value < metric.cuts[0] || value > metric.cuts[3] -> 2
        value < metric.cuts[1] || value > metric.cuts[2] -> 1
        else -> 0
    } else when {
        value <= metric.cuts[0] -> 0
        value <= metric.cuts[1] -> 1
        else -> 2
    }
    // E.g. min 0, max 2000 and value 500 give 0.25, clamped to 0..1.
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
            page.layout.copy(modules = modules.map { it.copy(y = (0 until it.y).count(used::contains)) })
        }
        page.copy(viewKind = "custom", layout = layout)
    })

fun haAirMetricFor(module: HaDashboardModule, entity: HaDashboardEntity?): HaAirMetric? {
    // An explicit airType wins over inference from the entity.
    HaAirMetric.from(module.airType)?.let { return it }
    val e = entity?.takeIf(::haAirSensor) ?: return null
    return haAirMetric(e)?.takeUnless {
        it in setOf(HaAirMetric.Temperature, HaAirMetric.Humidity, HaAirMetric.Pressure)
    }
}

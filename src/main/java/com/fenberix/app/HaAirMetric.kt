package com.fenberix.app

import androidx.annotation.StringRes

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

    /**
     * Other accepts any unit.
     */
    fun unitMatches(raw: String) = this == Other || haAirUnit(raw) == haAirUnit(unit)

    /**
     * Only sensors qualify. An entity resolved to a different metric never matches. Other takes
     * only entities resolved as Other.
     */
    fun matches(e: HaDashboardEntity) = e.domain == "sensor" &&
        when {
            this == Other -> haAirMetric(e) == Other
            // With no resolved metric the unit decides. "µg/m³" is shared, so such an entity
            // matches Pm1, Pm25 and Pm10 alike.
            haAirMetric(e).let { it != null && it != this } -> false
            else -> haAirMetric(e) == this ||
                (e.unit.isNotBlank() && unitMatches(e.unit))
        }

    /**
     * Level 0 is the best state. Band metrics have a comfortable middle, and any level from 2 up
     * gets the alert label. Voc and the gas metrics have their own wording.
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
         * Returns null for an unknown key.
         */
        fun from(key: String) = entries.firstOrNull { it.key == key }
    }
}

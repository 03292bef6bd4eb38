/*
 * Builds HaClimateState from a JSON attribute object, keeping only finite numbers, and formats a
 * climate entity's reading for display.
 */
@file:JvmName("HaClimateStateKt")

package com.fenberix.app

import org.json.JSONObject

private fun JSONObject.finiteHaClimate(key: String): Double? {
    val raw = opt(key) as? Number ?: return null
    val value = raw.toDouble()
    return value.takeIf { it.isFinite() }
}

internal fun parseHaClimate(attrs: JSONObject): HaClimateState {
    val minimum = attrs.finiteHaClimate("min_temp")
    val maximum = attrs.finiteHaClimate("max_temp")
    val rawStep = attrs.finiteHaClimate("target_temp_step")
    // The step is kept only if it is positive, both bounds exist with min below max, and the step
    // fits in the range. For example, min 16, max 30 and step 20 give a null step, so accepts
    // rejects every value.
    val step = rawStep?.takeIf {
        it > 0 && minimum != null && maximum != null && minimum < maximum &&
            (maximum - minimum).isFinite() && it <= maximum - minimum
    }
    val allowedModes = setOf("off", "heat", "cool", "heat_cool", "auto", "dry", "fan_only")
    val modeArray = attrs.optJSONArray("hvac_modes")
    // An array longer than 12 gives no modes. Non-strings, unknown names and repeats are dropped.
    val modes = if (modeArray != null && modeArray.length() <= 12) {
        (0 until modeArray.length()).mapNotNull { index ->
            (modeArray.opt(index) as? String)?.takeIf { it in allowedModes }
        }.distinct()
    } else {
        emptyList()
    }
    return HaClimateState(
        target = attrs.finiteHaClimate("temperature"),
        min = minimum,
        max = maximum,
        step = step,
        modes = modes,
        singleTarget = attrs.optInt("supported_features", 0) and 1 != 0,
        action = attrs.optString("hvac_action").take(40),
    )
}

internal fun haClimateMeasurement(entity: HaDashboardEntity): String {
    // Shows a dash unless the entity is available and its value parses to a finite number. If so,
    // it shows the raw value string with the unit after a space.
    entity.takeIf { it.available }?.value?.toDoubleOrNull()?.takeIf(Double::isFinite)
        ?: return "—"
    return if (entity.unit.isEmpty()) entity.value else "${entity.value} ${entity.unit}"
}

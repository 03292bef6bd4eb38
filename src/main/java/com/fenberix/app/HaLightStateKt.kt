/*
 * Turns a Home Assistant light's JSON attributes into a HaLightState, checks a requested
 * HaLightChange against it, and builds the service payload for an accepted option change. Bad or
 * out-of-range attribute values become null instead of failing, so partial data still yields a
 * state.
 */
package com.fenberix.app

import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

internal fun parseHaLight(attrs: JSONObject): HaLightState {
    val source = attrs.optJSONArray("supported_color_modes")
    // More than eight entries yields no modes; non-string or unknown entries are dropped, so
    // ["rgb", 5, "white"] gives {rgb}.
    val modes = if (source != null && source.length() <= 8) (0 until source.length()).mapNotNull { source.opt(it) as? String }.filter { it in setOf("onoff", "brightness", "color_temp", "hs", "xy", "rgb", "rgbw", "rgbww") }.toSet() else emptySet()
    val minKelvin = parseHaLightInteger(attrs, "min_color_temp_kelvin", 1000..40000)
    val maxKelvin = parseHaLightInteger(attrs, "max_color_temp_kelvin", 1000..40000)
    // Bounds are kept only when both parse and min is strictly below max, so 2000 and 2000 drops
    // both along with the current kelvin.
    val orderedKelvinRange = minKelvin != null && maxKelvin != null && minKelvin < maxKelvin
    val rgb = attrs.optJSONArray("rgb_color")?.takeIf { it.length() == 3 }?.let { value ->
        (0..2).map { parseRgbChannel(value.opt(it)) }.takeIf { none -> none.none { it == null } }?.filterNotNull()
    }
    // For example 128 becomes 50, since 128 * 100 / 255 is about 50.2.
    val brightness = parseHaLightInteger(attrs, "brightness", 0..255)
    // Home Assistant reports brightness as 0..255; it is kept as a percentage.
    val brightnessPercent = brightness?.let { (it * 100.0 / 255.0).roundToInt() }
    val kelvin = parseHaLightInteger(attrs, "color_temp_kelvin", 1000..40000)?.takeIf { orderedKelvinRange && it in minKelvin!!..maxKelvin!! }
    return HaLightState(modes, brightnessPercent, rgb, kelvin, minKelvin.takeIf { orderedKelvinRange }, maxKelvin.takeIf { orderedKelvinRange })
}

private fun parseHaLightInteger(attrs: JSONObject, key: String, range: IntRange): Int? {
    val number = attrs.opt(key) as? Number ?: return null
    val value = number.toDouble()
    // Only integral values pass, so 254.0 gives 254 while 254.5 or NaN gives null.
    return value.takeIf { it.isFinite() && it % 1.0 == 0.0 && it in range.first.toDouble()..range.last.toDouble() }?.toInt()
}

private fun parseRgbChannel(value: Any?): Int? {
    val number = value as? Number ?: return null
    val channel = number.toDouble()
    return channel.takeIf { it.isFinite() && it % 1.0 == 0.0 && it >= 0.0 && it <= 255.0 }?.toInt()
}

internal fun HaDashboardEntity.acceptsLight(change: HaLightChange): Boolean {
    // Refuses entities that are not power-capable lights, fail validHaDashboardEntity, or name the
    // object id all or none.
    if (!canPower || domain != "light" || !validHaDashboardEntity(entityId) || entityId.substringAfter('.') in setOf("all", "none")) return false
    // A power change must carry no other values and needs no light state.
    change.enabled?.let { return change.brightness == null && change.rgb == null && change.kelvin == null }
    val state = light ?: return false
    if (!state.hasOptions) return false
    // Brightness is a percentage here, so 0 is refused.
    if (change.brightness != null && (!state.canBrightness || change.brightness !in 1..100)) return false
    if (change.rgb != null && (!state.canColor || change.rgb.size != 3 || change.rgb.any { it !in 0..255 })) return false
    if (change.kelvin != null && (!state.canTemperature || change.kelvin !in state.minKelvin!!..state.maxKelvin!!)) return false
    // Colour and temperature cannot be set in the same change.
    return (change.brightness != null || change.rgb != null || change.kelvin != null) && (change.rgb == null || change.kelvin == null)
}

internal fun haLightPayload(entity: HaDashboardEntity, change: HaLightChange): JSONObject {
    // Throws IllegalArgumentException for power changes or anything acceptsLight refuses.
    require(change.enabled == null && entity.acceptsLight(change) && validHaDashboardEntity(entity.entityId) && entity.entityId.substringAfter('.') !in setOf("all", "none")) { "Failed requirement." }
    return JSONObject().put("entity_id", entity.entityId).apply {
        change.brightness?.let { put("brightness_pct", it) }
        change.rgb?.let { put("rgb_color", JSONArray(it)) }
        change.kelvin?.let { put("color_temp_kelvin", it) }
    }
}

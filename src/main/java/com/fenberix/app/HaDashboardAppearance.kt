/*
 * Maps icon keys to drawables, label strings and picker categories for dashboard tiles.
 * haDashboardIconKeys holds "auto" plus every key that the drawable and label functions match by
 * name, and haCounterNewIconKeys is a subset of it. Any other key falls through to defaults: the
 * drawable comes from the entity domain, the label is the automatic one, and the category is
 * equipment.
 */
package com.fenberix.app

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * 38 keys: "auto" and the 37 matched below. A key added here without a branch in the functions
 * below gets the domain drawable and the automatic label.
 */
internal val haDashboardIconKeys = setOf(
    "auto", "bulb", "pendant", "floor_lamp", "desk_lamp", "radiator", "thermometer", "outlet", "blind", "moon", "sun",
    "home", "camera", "lock", "door", "window", "radon", "co2", "air", "particles", "humidity", "pressure",
    "shield", "shield_check", "motion", "siren", "presence", "garage", "leak", "energy", "garden", "sofa",
    "kitchen", "bed", "bath", "fan", "network", "unlock",
)
/**
 * All 16 entries also appear in haDashboardIconKeys.
 */
internal val haCounterNewIconKeys = setOf(
    "shield", "shield_check", "motion", "siren", "presence", "garage",
    "leak", "energy", "garden", "sofa", "kitchen", "bed", "bath", "fan",
    "network", "unlock",
)

/**
 * An unmatched key, including "auto", picks a drawable by domain, and an unknown domain gets
 * ic_home; key "auto" with domain "cover" yields ic_ha_blind. Some keys share drawables with the
 * domain fallbacks, so "bulb" and an "auto" light look the same.
 */
@DrawableRes
internal fun haDashboardIcon(key: String, domain: String): Int = when (key) {
    "bulb" -> R.drawable.ic_camera_light
    "pendant" -> R.drawable.ic_ha_pendant
    "floor_lamp" -> R.drawable.ic_ha_floor_lamp
    "desk_lamp" -> R.drawable.ic_ha_desk_lamp
    "radiator" -> R.drawable.ic_ha_radiator
    "thermometer" -> R.drawable.ic_ha_temperature
    "outlet" -> R.drawable.ic_ha_switch
    "blind" -> R.drawable.ic_ha_blind
    "moon" -> R.drawable.ic_ha_moon
    "sun" -> R.drawable.ic_ha_sun
    "home" -> R.drawable.ic_home
    "camera" -> R.drawable.ic_videocam
    "lock" -> R.drawable.ic_settings_lock
    "door" -> R.drawable.ic_ha_door
    "window" -> R.drawable.ic_ha_window
    "radon" -> R.drawable.ic_ha_radon
    "co2" -> R.drawable.ic_ha_co2
    "air" -> R.drawable.ic_ha_air
    "particles" -> R.drawable.ic_ha_particles
    "humidity" -> R.drawable.ic_ha_humidity
    "pressure" -> R.drawable.ic_ha_pressure
    "shield" -> R.drawable.ic_ha_shield
    "shield_check" -> R.drawable.ic_ha_shield_check
    "motion" -> R.drawable.ic_ha_motion
    "siren" -> R.drawable.ic_ha_siren
    "presence" -> R.drawable.ic_ha_presence
    "garage" -> R.drawable.ic_ha_garage
    "leak" -> R.drawable.ic_ha_leak
    "energy" -> R.drawable.ic_ha_energy
    "garden" -> R.drawable.ic_ha_garden
    "sofa" -> R.drawable.ic_ha_sofa
    "kitchen" -> R.drawable.ic_ha_kitchen
    "bed" -> R.drawable.ic_ha_bed
    "bath" -> R.drawable.ic_ha_bath
    "fan" -> R.drawable.ic_ha_fan
    "network" -> R.drawable.ic_ha_network
    "unlock" -> R.drawable.ic_unlock_outline
    else -> when (domain) {
        "light" -> R.drawable.ic_camera_light
        "climate" -> R.drawable.ic_ha_radiator
        "switch" -> R.drawable.ic_ha_switch
        "sensor" -> R.drawable.ic_ha_temperature
        "cover" -> R.drawable.ic_ha_blind
        "alarm_control_panel" -> R.drawable.ic_settings_lock
        "camera" -> R.drawable.ic_videocam
        "weather" -> R.drawable.ic_ha_sun
        "scene" -> R.drawable.ic_ha_moon
        else -> R.drawable.ic_home
    }
}

/**
 * Returns a string resource id, not text; any unmatched key, including "auto", gets the automatic
 * label.
 */
@StringRes
internal fun haDashboardIconLabel(key: String): Int = when (key) {
    "bulb" -> R.string.ha_modular_bulb
    "pendant" -> R.string.ha_modular_pendant
    "floor_lamp" -> R.string.ha_modular_floor_lamp
    "desk_lamp" -> R.string.ha_modular_desk_lamp
    "radiator" -> R.string.ha_modular_radiator
    "thermometer" -> R.string.ha_modular_thermometer
    "outlet" -> R.string.ha_modular_outlet
    "blind" -> R.string.ha_modular_blind
    "moon" -> R.string.ha_modular_moon
    "sun" -> R.string.ha_modular_sun
    "home" -> R.string.ha_modular_home
    "camera" -> R.string.ha_modular_camera
    "lock" -> R.string.ha_modular_lock
    "door" -> R.string.ha_icon_door
    "window" -> R.string.ha_icon_window
    "radon" -> R.string.ha_air_radon
    "co2" -> R.string.ha_air_co2
    "air" -> R.string.ha_home_air
    "particles" -> R.string.ha_air_pm25
    "humidity" -> R.string.ha_air_humidity
    "pressure" -> R.string.ha_air_pressure
    "shield" -> R.string.ha_icon_shield
    "shield_check" -> R.string.ha_icon_shield_check
    "motion" -> R.string.ha_icon_motion
    "siren" -> R.string.ha_icon_siren
    "presence" -> R.string.ha_icon_presence
    "garage" -> R.string.ha_icon_garage
    "leak" -> R.string.ha_icon_leak
    "energy" -> R.string.ha_icon_energy
    "garden" -> R.string.ha_icon_garden
    "sofa" -> R.string.ha_icon_sofa
    "kitchen" -> R.string.ha_icon_kitchen
    "bed" -> R.string.ha_icon_bed
    "bath" -> R.string.ha_icon_bath
    "fan" -> R.string.ha_icon_fan
    "network" -> R.string.ha_icon_network
    "unlock" -> R.string.ha_icon_unlock
    else -> R.string.ha_modular_automatic
}

/**
 * Only the security and rooms groups are listed; every other key, such as "auto", "camera", the
 * lamp keys and the air keys, falls into equipment.
 */
internal fun haIconCategory(key: String): String = when (key) {
    "shield", "shield_check", "siren", "motion", "presence",
    "lock", "door", "window", "leak", "unlock" -> "security"
    "sofa", "kitchen", "bed", "bath", "home", "garage", "garden" -> "rooms"
    else -> "equipment"
}

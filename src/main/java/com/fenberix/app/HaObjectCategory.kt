/*
 * Lists the fixed categories that Home Assistant objects are grouped into, each with a key plus a
 * title string and an icon drawable.
 */
package com.fenberix.app

/**
 * key is a plain lowercase identifier, distinct for each entry, while title and icon are Android
 * resource ids rather than literal text or images.
 */
enum class HaObjectCategory(val key: String, val title: Int, val icon: Int) {
    Lights("lights", R.string.ha_object_lights, R.drawable.ic_camera_light),
    Switches("switches", R.string.ha_object_switches, R.drawable.ic_ha_switch),
    Heating("heating", R.string.ha_object_heating, R.drawable.ic_ha_heating),
    Temperature("temperature", R.string.ha_object_temperature, R.drawable.ic_ha_temperature),
    Covers("covers", R.string.ha_improve_covers, R.drawable.ic_ha_window),
    Openings("openings", R.string.ha_object_openings, R.drawable.ic_ha_door),
    Alarms("alarms", R.string.ha_object_alarms, R.drawable.ic_settings_lock),
    Scenes("scenes", R.string.ha_object_scenes, R.drawable.ic_play_outline),
    Cameras("cameras", R.string.ha_object_cameras, R.drawable.ic_videocam),
    Weather("weather", R.string.ha_home_weather, R.drawable.ic_ha_sun),
    Air("air", R.string.ha_home_air, R.drawable.ic_ha_air),
    Other("other", R.string.ha_object_other, R.drawable.ic_more_vertical);
}

/*
 * Lists the camera overlay buttons, each with a preference suffix and a title resource. Visibility
 * is read from the fenberix-settings preferences under cameraButton: plus that suffix, and a
 * button is shown when no value is stored. The companion maps an icon drawable back to its button
 * so callers holding only an icon can check visibility. Icons with no mapping count as visible,
 * and Light, Siren and Ptz have no icon mapping.
 */
package com.fenberix.app

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

enum class CameraButton(val preference: String, @StringRes val titleRes: Int) {
    Sound("sound", R.string.playback_sound),
    Fullscreen("fullscreen", R.string.camera_fullscreen),
    Settings("settings", R.string.settings),
    Events("events", R.string.events_tab),
    More("more", R.string.camera_button_more),
    Microphone("microphone", R.string.microphone),
    Light("light", R.string.accessory_light),
    Siren("siren", R.string.accessory_siren),
    Ptz("ptz", R.string.ptz_title);

    fun visible(context: Context): Boolean = context
        .getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE)
        .getBoolean("cameraButton:$preference", true)

    companion object {
        fun iconVisible(context: Context, @DrawableRes icon: Int): Boolean =
            forIcon(icon)?.visible(context) ?: true

        fun forIcon(@DrawableRes icon: Int): CameraButton? = when (icon) {
            // Both volume icons map to Sound, so hiding Sound hides the button whether it shows
            // muted or not.
            R.drawable.ic_volume, R.drawable.ic_volume_off -> Sound
            R.drawable.ic_fullscreen -> Fullscreen
            R.drawable.ic_settings, R.drawable.ic_info -> Settings
            R.drawable.ic_list -> Events
            R.drawable.ic_more_vertical -> More
            R.drawable.ic_mic -> Microphone
            else -> null
        }
    }
}

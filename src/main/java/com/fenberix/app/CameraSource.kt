/*
 * Lists the supported camera backends with display titles and icons, and builds a tinted, labelled
 * icon view for one of them.
 */
package com.fenberix.app

import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.TooltipCompat

enum class CameraSource(val title: String, val icon: Int) {
    Frigate("Frigate", R.drawable.ic_source_frigate),
    Onvif("ONVIF", R.drawable.ic_source_onvif),
    HomeAssistant("Home Assistant", R.drawable.ic_source_home_assistant),
    Ip("IP / Webcam", R.drawable.ic_videocam),
    Scrypted("Scrypted", R.drawable.ic_source_scrypted),
    Shinobi("Shinobi", R.drawable.ic_source_shinobi),
    Bridge("Fenberix Bridge", R.drawable.ic_settings_link);

    fun iconView(context: Context, tint: Int = Palette.text): ImageView = ImageView(context).apply {
        setImageResource(icon); setColorFilter(tint); contentDescription = title
        // The tag uses the enum name, e.g. camera-source-HomeAssistant.
        tag = "camera-source-$name"; scaleType = ImageView.ScaleType.FIT_CENTER
        // The setting is read once here, so later changes do not update an existing view.
        visibility = if (CameraArrangementStore(context).showSourceIcons) View.VISIBLE else View.GONE
        TooltipCompat.setTooltipText(this, title)
    }
}

/*
 * Builds the dashboard card for a room-air module: it parses the module body into bindings, rates
 * them into a status, and derives one color and one summary from the status level. A round face
 * icon, the title, the summary and a readable-sensor count are stacked vertically, each tagged
 * with the module id. While editing, the face is hidden at a smaller size and the count line is
 * left out. Before initialization, the summary and count text are blank.
 */
package com.fenberix.app

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.graphics.ColorUtils

@SuppressLint("ViewConstructor")
internal class HaRoomAirTile(
    context: Context,
    module: HaDashboardModule,
    states: Map<String, HaDashboardEntity>,
    stale: Boolean,
    editing: Boolean,
    initialized: Boolean = true,
) : LinearLayout(context) {
    private val ui = ConnectionFormUi(context, true)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        tag = "ha-room-air-card:${module.id}"
        // A missing or unparseable body becomes no bindings, so the card shows as unavailable
        // instead of failing.
        val bindings = haRoomAirBindings(module.body).orEmpty()
        val status = haRoomAirStatus(bindings, states, stale)
        val level = status.level
        val color = haRoomAirColor(level)
        // With no level, the summary reads as incomplete when some sensors lack readings and as
        // unavailable otherwise. With a level, it uses the worst sensor's metric label.
        val summary = if (!initialized) "" else if (level == null) {
            context.getString(
                if (status.missing > 0) R.string.ha_room_air_incomplete
                else R.string.ha_dashboard_unavailable,
            )
        } else context.getString(requireNotNull(status.worst?.binding?.metric).labelFor(level))
        val defaultIcon = when (level) {
            0 -> R.drawable.ic_ha_room_air_good
            1 -> R.drawable.ic_ha_room_air_watch
            2 -> R.drawable.ic_ha_room_air_bad
            else -> R.drawable.ic_ha_air
        }
        addView(ImageView(context).apply {
            tag = "ha-room-air-face:${module.id}"
            setImageResource(
                if (module.icon != "auto") haDashboardIcon(module.icon, "")
                else defaultIcon,
            )
            setColorFilter(color)
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            if (editing) visibility = View.GONE
            // The face background is the card color mixed with 12% of the level color, the same
            // wash that haRoomAirColor checks contrast against.
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(ColorUtils.blendARGB(Palette.card, color, .12f)) }
            setPadding(ui.dp(6), ui.dp(6), ui.dp(6), ui.dp(6))
        }, LayoutParams(
            ui.dp(if (editing) 32 else if (module.height > 1) 64 else 52),
            ui.dp(if (editing) 32 else if (module.height > 1) 64 else 52),
        ))
        addView(ui.text(module.title, 13, Palette.text).apply {
            tag = "ha-room-air-title:${module.id}"
            gravity = Gravity.CENTER
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            setPadding(0, ui.dp(5), 0, 0)
        }, LayoutParams(-1, -2))
        addView(ui.text(summary, 12, color).apply {
            tag = "ha-room-air-status:${module.id}"
            gravity = Gravity.CENTER
            maxLines = 2
        }, LayoutParams(-1, -2))
        if (!editing) addView(ui.text(if (initialized) context.getString(R.string.ha_room_air_coverage, status.sensors.size - status.missing, status.sensors.size) else "", 11, Palette.muted).apply {
            tag = "ha-room-air-coverage:${module.id}"; gravity = Gravity.CENTER; maxLines = 2
        }, LayoutParams(-1, -2))
        // Screen readers get the title, summary and coverage as one description, with coverage
        // included even before initialization, because the face is excluded from accessibility.
        contentDescription = listOf(
            module.title,
            summary,
            context.getString(R.string.ha_room_air_coverage, status.sensors.size - status.missing, status.sensors.size),
        ).joinToString(", ")
    }
}

internal fun haRoomAirColor(level: Int?): Int {
    // Darkens the level color toward white on dark palettes or black on light ones in 1% steps. It
    // returns the first opaque shade that passes both thresholds, or pure white or black if none
    // does.
    val base = haAirColor(level)
    val dark = if (Palette.dark) Color.WHITE else Color.BLACK
    for (darken in 0..100) {
        // Alpha is forced to 255 because ColorUtils.calculateContrast rejects a translucent
        // foreground.
        val text = ColorUtils.setAlphaComponent(ColorUtils.blendARGB(base, dark, darken / 100f), 255)
        // Require contrast against both the card and the tinted face background.
        val wash = ColorUtils.blendARGB(Palette.card, text, 0.12f)
        if (ColorUtils.calculateContrast(text, Palette.card) >= 4.5 &&
            ColorUtils.calculateContrast(text, wash) >= 3.0
        ) return text
    }
    return dark
}

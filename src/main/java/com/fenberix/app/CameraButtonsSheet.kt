/*
 * Builds the body of a bottom sheet that shows one row per CameraButton value, each with the
 * button's title and a switch. Each switch starts from the button's visible(context) result. When
 * toggled, it saves the new value as a boolean in the "fenberix-settings" preferences under
 * "cameraButton:" plus the button's preference.
 */
package com.fenberix.app

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.SwitchCompat

internal class CameraButtonsSheet(
    context: Context,
) : SelectionBottomSheet(context, context.getString(R.string.camera_buttons_title)) {
    override val maxHeightFraction = 0.7f

    override fun createSheetContent(): View {
        val layout =
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                tag = "camera-buttons-options"
                setPadding(dp(20), 0, dp(16), dp(16))
            }
        val ui = ConnectionFormUi(layout.context)
        // Rows follow the enum's declaration order.
        for (button in CameraButton.values()) {
            val row =
                LinearLayout(context).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    minimumHeight = dp(56)
                }
            // The title has zero width and weight 1, so it fills the leftover space and pushes the
            // switch to the row's right edge.
            row.addView(
                ui.text(context.getString(button.titleRes), 15, Palette.text).apply {
                    setPadding(0, dp(10), dp(12), dp(10))
                },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
            )
            row.addView(
                SwitchCompat(context).apply {
                    tag = "appearance-camera-button:${button.preference}"
                    contentDescription =
                        context.getString(button.titleRes)
                    // The initial state is set before the listener is attached, so showing the
                    // sheet does not write to the preferences.
                    isChecked = button.visible(context)
                    applyAccentTint()
                    // apply() updates the in-memory preferences at once and writes them to disk in
                    // the background.
                    setOnCheckedChangeListener { _, checked ->
                        context.getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE)
                            .edit()
                            .putBoolean("cameraButton:${button.preference}", checked)
                            .apply()
                    }
                },
            )
            layout.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // Separate rows with a divider, but not after the last one
            if (button != CameraButton.values().last()) {
                // The -1 width is MATCH_PARENT, so each divider is a full-width line one dp high.
                layout.addView(View(context).apply { setBackgroundColor(Palette.divider) }, LinearLayout.LayoutParams(-1, dp(1)))
            }
        }
        return layout
    }
}

/*
 * Builds a bottom sheet of controls for one camera. It holds an optional streams action, a
 * CameraControlsView, and an all-settings action for ONVIF cameras. The streams and settings
 * actions run, and close the sheet, only when allowed() returns true. Closing the sheet closes the
 * controls view first.
 */
package com.fenberix.app

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.LinearLayout

class CameraControlsSheet(
    context: Context,
    private val target: CameraControlTarget,
    private val allowed: () -> Boolean,
    private val respectAppearance: Boolean = false,
    private val streams: (() -> Unit)? = null,
    private val onReconnect: (() -> Unit)? = null,
    private val onOpenCamera: (() -> Unit)? = null
) : SelectionBottomSheet(context, target.name) {
    private var controls: CameraControlsView? = null
    override val maxHeightFraction = 0.7f
    override fun createSheetContent(): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), 0, dp(20), dp(16))
        streams?.let {
            addView(ConnectionFormUi(context).action(context.getString(R.string.camera_streams), false) {
                if (allowed()) {
                    it()
                    dismiss()
                }
            }.apply { tag = "camera-video-streams" })
        }
        controls = CameraControlsView(context, target, respectAppearance, allowed).also {
            it.reconnect = onReconnect
            // The camera page action uses the caller's onOpenCamera when given. Otherwise it
            // closes the sheet and opens ProviderCameraActivity for a provider camera, unless the
            // sheet already sits on that activity.
            it.cameraPage = {
                onOpenCamera?.let { open -> open() } ?: run {
                    dismiss()
                    target.provider?.takeIf { provider -> context.sheetHostActivity() !is ProviderCameraActivity }?.let { provider ->
                        context.startActivity(
                            Intent(context, ProviderCameraActivity::class.java)
                                .putExtra("cameraKey", provider.key)
                        )
                    }
                }
            }
            addView(it)
        }
        target.onvif?.let { camera ->
            addView(ConnectionFormUi(context).action(context.getString(R.string.camera_all_settings), false) {
                if (allowed()) {
                    context.startActivity(
                        Intent(context, OnvifCameraSettingsActivity::class.java)
                            .putExtra("cameraId", camera.id)
                    )
                    dismiss()
                }
            })
        }
    }

    override fun dismiss() {
        // controls stays null until createSheetContent runs, so the safe call skips closing when
        // the content was never built.
        controls?.close()
        super.dismiss()
    }
}

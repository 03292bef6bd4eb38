/*
 * Shows a bottom sheet after a video has been saved, offering to open it, share it or close the
 * sheet. The `allowed` predicate is checked before the sheet appears and again on each tap, and a
 * false result closes the sheet. `sheet` holds the sheet currently shown, so a new `show` replaces
 * the old one. The sheet copies the activity's secure-window flag. Intents come from
 * `documentIntent`, which grants the receiving app read access to the URI.
 */
package com.fenberix.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.Toast

internal class SavedVideoConfirmation(private val activity: Activity) {
    internal var sheet: SelectionBottomSheet? = null
        private set

    fun show(uri: Uri, mime: String, allowed: () -> Boolean) {
        // Closes any earlier sheet first, so at most one confirmation sheet is tracked and
        // visible.
        dismiss()
        if (activity.isFinishing || activity.isDestroyed || !allowed()) return
        // Accepts only content URIs that have an authority; a `file:` URI or one without an
        // authority throws IllegalArgumentException.
        require(uri.scheme == "content" && !uri.authority.isNullOrEmpty())
        require(mime in setOf("video/mp4", "application/octet-stream"))
        val dialog = object : SelectionBottomSheet(activity, activity.getString(R.string.frigate_video_saved)) {
            override val maxHeightFraction: Float = 0.65f

            override fun createSheetContent(): android.view.View {
                val layout = LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(dp(20), 0, dp(20), dp(16))
                }
                val ui = ConnectionFormUi(layout.context)
                layout.addAction(ui, allowed, uri, mime, R.string.ip_media_open, R.drawable.ic_play_outline, "saved-video-open", false)
                layout.addAction(ui, allowed, uri, mime, R.string.gallery_selection_share, R.drawable.ic_media_share, "saved-video-share", true)
                layout.addView(ui.action(layout.context.getString(R.string.ha_improve_close), false) { this@SavedVideoConfirmation.dismiss() }
                    .apply { tag = "saved-video-close" })
                return layout
            }

            private fun LinearLayout.addAction(
                ui: ConnectionFormUi,
                allowed: () -> Boolean,
                uri: Uri,
                mime: String,
                label: Int,
                icon: Int,
                tag: String,
                share: Boolean,
            ) {
                addView(ui.navigation(context.getString(label), icon) {
                    // Re-evaluated when the user taps, because permission may have changed while
                    // the sheet was open. If it has, nothing is launched.
                    if (!allowed()) {
                        this@SavedVideoConfirmation.dismiss()
                        return@navigation
                    }
                    try {
                        val intent = documentIntent(uri, mime, share)
                        activity.startActivity(
                            if (share) Intent.createChooser(intent, context.getString(label)) else intent,
                        )
                        this@SavedVideoConfirmation.dismiss()
                    } catch (_: ActivityNotFoundException) {
                        Toast.makeText(context, R.string.media_transfer_no_application, Toast.LENGTH_LONG).show()
                    } catch (_: Exception) {
                        Toast.makeText(context, R.string.media_transfer_file_failed, Toast.LENGTH_LONG).show()
                    }
                }.apply {
                    this.tag = tag
                    foreground = ui.pressFeedback()
                })
            }
        }
        sheet = dialog
        // Clears `sheet` only if it still points at this dialog. A late dismissal of a replaced
        // sheet then cannot wipe the reference to a newer one.
        dialog.setOnDismissListener {
            if (sheet === dialog) sheet = null
        }
        // If the activity window is marked secure, the sheet window is marked the same way, so its
        // content is protected too.
        if ((activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) != 0) {
            dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        dialog.show()
    }

    fun dismiss() {
        sheet?.dismiss()
        sheet = null
    }

    internal companion object {
        /**
         * SEND carries the URI in EXTRA_STREAM and VIEW carries it as data. Both get a read grant,
         * and the URI is also set as ClipData so the grant reaches the app that receives the
         * intent.
         */
        internal fun documentIntent(uri: Uri, mime: String, share: Boolean): Intent =
            (if (share) {
                Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uri)
            } else {
                Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime)
            }).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).apply {
                clipData = ClipData.newRawUri("Fenberix", uri)
            }
    }
}

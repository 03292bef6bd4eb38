package com.fenberix.app

import android.content.ActivityNotFoundException
import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.ComponentActivity

/**
 * A quick save or share of one event failed: the event's thumbnail and camera, what went wrong,
 * and Retry when the failure may pass (eventTransferCanRetry) and access still holds. A network
 * failure gets its own heading. Cancel gives the flow up.
 */
internal class EventTransferErrorSheet(
    activity: ComponentActivity,
    private val row: GalleryEvent,
    share: Boolean,
    private val thumbnail: Bitmap?,
    private val messageRes: Int,
    private val network: Boolean,
    private val retryable: Boolean,
    private val onRetry: () -> Unit,
    private val onCancel: () -> Unit,
) : SelectionBottomSheet(
    activity,
    activity.getString(if (share) R.string.event_transfer_share_failed else R.string.event_transfer_save_failed),
) {
    private val ui = ConnectionFormUi(activity)

    override val maxHeightFraction: Float = 0.7f

    override val headerSubtitle: String get() = "${row.cameraName} · ${row.event.label} · ${row.event.time}"

    override fun createLeadingHeaderView(): View? = thumbnail?.let { bitmap ->
        ImageView(context).apply {
            tag = "event-transfer-thumbnail"
            scaleType = ImageView.ScaleType.CENTER_CROP
            background = GradientDrawable().apply { setColor(Palette.surface); cornerRadius = dp(8).toFloat() }
            clipToOutline = true
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            setImageBitmap(bitmap)
        }
    }

    override fun createSheetContent(): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(4), dp(20), dp(8))
        if (network) addView(ui.text(context.getString(R.string.event_transfer_network_title), 16, Palette.text).apply {
            tag = "event-transfer-network"
            setPadding(0, 0, 0, dp(8))
        })
        addView(ui.text(context.getString(messageRes), 15, Palette.text).apply {
            tag = "event-transfer-message"
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        })
    }

    override fun createSheetFooter(): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(12), dp(20), dp(16))
        // Retry runs while this sheet is still the flow's panel; the flow closes it itself.
        if (retryable) addView(ui.action(context.getString(R.string.connection_retry), true) {
            if (isShowing) onRetry()
        }.apply { tag = "event-transfer-retry" }, LinearLayout.LayoutParams(-1, -2))
        addView(ui.action(context.getString(android.R.string.cancel), !retryable) {
            onCancel()
            if (isShowing) dismiss()
        }.apply { tag = "event-transfer-cancel" }, LinearLayout.LayoutParams(-1, -2).apply { if (retryable) topMargin = dp(10) })
    }
}

/**
 * Whether trying the same quick transfer again may succeed: a network failure or an unknown
 * one may pass, while a missing recording or clip, a refused or expired access, a certificate, an
 * unsupported format, a cancellation or the lack of an app to share with will not.
 */
internal fun eventTransferCanRetry(error: Throwable): Boolean {
    val causes = connectionFailureCauses(error)
    if (causes.any {
            it is FrigateRecordingUnavailableException || it is MediaSourceMissingException ||
                it is ActivityNotFoundException || (it as? FrigateHttpException)?.status in setOf(404, 410)
        }
    ) return false
    return connectionFailureKind(error) in setOf(ConnectionFailureKind.NETWORK, ConnectionFailureKind.UNKNOWN)
}

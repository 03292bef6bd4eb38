package com.fenberix.app

import android.content.Context
import android.content.Intent
import androidx.core.net.toUri

/**
 * Event slots of the events widget.
 */
internal object CollectionWidgetEvents {
    /**
     * The fields CollectionWidgetReader.latest tells events apart by; null for an item without an
     * event or with a blank event id, which the widget leaves out.
     */
    fun identity(item: CollectionWidgetItem): Any? =
        item.event
            ?.takeIf { it.id.isNotBlank() }
            ?.let { listOf(item.key, it.id, it.camera, it.startTime) }

    /**
     * Opens the event as an alert notification does. The data holds the widget, revision and slot,
     * so each slot keeps its own PendingIntent under the shared request code.
     */
    fun intentFor(
        c: Context,
        widgetId: Int,
        revision: String,
        index: Int,
        item: CollectionWidgetItem
    ): Intent =
        Intent(c, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra(CameraNotifications.EVENT_ID, requireNotNull(item.event).id)
            .setData("fenberix-widget://event/$widgetId/$revision/$index".toUri())
}

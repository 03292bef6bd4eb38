/*
 * Refreshes one camera widget's snapshot in the background. It first checks that the provider
 * still owns the widget and that state is stored for it. If sources are locked or not allowed, it
 * only restores a resting status. Otherwise it marks the widget loading, fetches a JPEG through a
 * CameraWidgetSnapshots reader and writes the result back. Every store update passes the revision
 * read at the start. The reader sits in a volatile field so onStopped, on another thread, can
 * close it.
 */
package com.fenberix.app

import android.appwidget.AppWidgetManager
import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters

class CameraWidgetWorker(c: Context, p: WorkerParameters) :
    Worker(c, p) {
    @Volatile
    private var reader: CameraWidgetSnapshots? = null

    override fun doWork(): Result {
        val widgetId = inputData.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
        if (!CameraWidgetProvider.owns(applicationContext, widgetId))
            return Result.success()
        val store = CameraWidgetStore(applicationContext)
        val state = store.load(widgetId) ?: return Result.success()
        // No fetch happens while locked or not allowed; the status falls back to empty or ready,
        // depending on whether a JPEG is already stored.
        if (CameraWidgetSources.locked(applicationContext) ||
            !CameraWidgetSources.allowed(applicationContext, state.key)
        ) {
            store.update(widgetId, state.revision) {
                it.copy(
                    status = if (it.jpeg == null) "empty" else "ready"
                )
            }
            CameraWidgetProvider.redraw(applicationContext, widgetId)
            return Result.success()
        }
        store.update(widgetId, state.revision) { it.copy(status = "loading") }
        CameraWidgetProvider.redraw(applicationContext, widgetId)
        try {
            CameraWidgetSnapshots(applicationContext).use { active ->
                reader = active
                // Stopped before fetching, so nothing is written; finally still clears the reader
                // and redraws.
                if (isStopped) return Result.success()
                val fresh = active.fetch(state.key)
                // Ownership, lock and permission are checked again because any of them may change
                // while the fetch runs.
                if (!isStopped &&
                    CameraWidgetProvider.owns(applicationContext, widgetId) &&
                    !CameraWidgetSources.locked(applicationContext) &&
                    CameraWidgetSources.allowed(applicationContext, state.key)
                ) {
                    store.update(widgetId, state.revision) {
                        it.copy(
                            jpeg = fresh,
                            at = System.currentTimeMillis(),
                            status = "ready"
                        )
                    }
                } else if (!isStopped &&
                    CameraWidgetProvider.owns(applicationContext, widgetId)
                ) {
                    store.update(widgetId, state.revision) {
                        it.copy(
                            status = if (it.jpeg == null) "empty" else "ready"
                        )
                    }
                }
            }
        } catch (error: Exception) {
            // Failures after a stop are not recorded, so the status stays as it was.
            if (!isStopped)
                store.update(widgetId, state.revision) {
                    it.copy(
                        status = if (error is WidgetSnapshotUnsupported)
                            "unsupported" else "error"
                    )
                }
        } finally {
            reader = null
            CameraWidgetProvider.redraw(applicationContext, widgetId)
        }
        return Result.success()
    }

    /**
     * Closes whichever reader doWork is using at the moment; use also closes it when its block
     * ends.
     */
    override fun onStopped() {
        reader?.close()
        super.onStopped()
    }
}

/*
 * Refreshes one collection widget as a WorkManager job. It checks that the stored state still
 * matches the requested revision, marks the widget loading, then reads camera snapshots (mosaic
 * kind) or events through a reader and writes back a status and items. The shared owner map, the
 * monitor and the fingerprints captured at start gate every write, so a superseded, stopped or
 * reconfigured run never publishes. retireLoading and onStopped release ownership and turn a
 * leftover "loading" status into "error".
 */
package com.fenberix.app

import android.appwidget.AppWidgetManager
import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class CollectionWidgetWorker(c: Context, parameters: WorkerParameters) : Worker(c, parameters) {

    companion object {
        // Run that currently owns each widget; only that run may publish.
        private val activeRuns = ConcurrentHashMap<Int, UUID>()
    }

    /**
     * Read by onStopped, which may run while doWork is still inside the reader, so closing it
     * there can cut a read short.
     */
    @Volatile
    private var reader: CollectionWidgetReader? = null
    @Volatile
    private var widgetRevision: String? = null
    @Volatile
    private var widgetId = -1

    /**
     * Does nothing before doWork has recorded a revision. remove(key, value) drops the entry only
     * while this run still owns it, so a newer run's claim survives and repeated calls are
     * harmless. Store failures are swallowed.
     */
    private fun retireLoading() {
        val widgetRevision = widgetRevision ?: return
        synchronized(ConfigurationAccess.monitor) {
            if (activeRuns.remove(widgetId, id)) {
                runCatching {
                    CollectionWidgetStore(applicationContext).update(widgetId, widgetRevision) { latest ->
                        if (latest.status == "loading") {
                            latest.copy(status = "error")
                        } else latest
                    }
                }
            }
        }
    }

    override fun doWork(): Result {
        val i = inputData.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
        // A missing revision, or stored state with a different revision, ends the job as success
        // without writing anything, so no retry is scheduled.
        val requestedRevision = inputData.getString("widget-revision") ?: return Result.success()
        val store = CollectionWidgetStore(applicationContext)
        val state = store.load(i)?.takeIf { it.revision == requestedRevision } ?: return Result.success()
        widgetId = i
        widgetRevision = requestedRevision
        // Claimed under the monitor that publish and retireLoading also take; a later run for the
        // same id overwrites this entry, and from then on every current() check here fails.
        synchronized(ConfigurationAccess.monitor) {
            if (!isStopped) activeRuns[i] = id
        }
        // Fingerprints are taken once; revisionsMatch compares against them, so a source that
        // changes mid-run blocks every later publish.
        val sourceRevisions = state.choices
            .associate {
                it.key to CollectionWidgetSources.fingerprint(applicationContext, it.key)
            }

        fun current() = !isStopped && activeRuns[i] == id &&
            CollectionWidgetProvider.kind(applicationContext, i) == state.kind &&
            CollectionWidgetSources.allowed(applicationContext, state)

        fun revisionsMatch() = state.choices.all {
            CollectionWidgetSources.fingerprint(applicationContext, it.key) ==
                sourceRevisions[it.key]
        }

        // Returns false, writing nothing, unless ownership, widget kind, source permission and
        // fingerprints all still hold at the moment of the write.
        fun publish(transform: (CollectionWidgetState) -> CollectionWidgetState) =
            synchronized(ConfigurationAccess.monitor) {
                current() && revisionsMatch() && store.update(i, requestedRevision, transform)
            }

        // A run that is already stale still redraws, so the widget reflects whatever the store now
        // holds.
        if (!current()) {
            retireLoading()
            CollectionWidgetProvider.redraw(applicationContext, i)
            return Result.success()
        }
        try {
            // Returning here still runs the finally block, which retires the claim and redraws.
            if (!publish { it.copy(status = "loading") }) return Result.success()
            CollectionWidgetProvider.redraw(applicationContext, i)
            CollectionWidgetReader(applicationContext).use { activeReader ->
                reader = activeReader
                if (!isStopped) {
                    val now = System.currentTimeMillis()
                    if (state.kind == CollectionWidgetKind.MOSAIC) {
                        var loaded = 0
                        var failed = 0
                        var unsupportedCount = 0
                        // A choice reached after the run stops being current counts as failed and
                        // contributes no image.
                        val images = state.choices.mapNotNull { choice ->
                            if (!current()) {
                                failed++
                                null
                            } else {
                                val revision = sourceRevisions[choice.key]
                                // Previous image kept when a fresh snapshot cannot be taken.
                                val previousItem = state.items.find {
                                    it.key == choice.key && it.access == revision
                                }
                                try {
                                    // A require failure throws IllegalArgumentException, handled
                                    // like any other failure below: previousItem is reused only if
                                    // its access matches the captured fingerprint.
                                    require(
                                        revision != null &&
                                            CameraWidgetSources.allowed(applicationContext, choice.key)
                                    )
                                    val jpeg = activeReader.snapshot(choice.key).also { bytes ->
                                        CollectionWidgetStore.validateJpeg(bytes)
                                    }
                                    // Checked again after the slow snapshot, so a permission or
                                    // source change during capture discards the fresh image.
                                    require(
                                        current() &&
                                            CollectionWidgetSources.fingerprint(applicationContext, choice.key) == revision
                                    )
                                    loaded++
                                    CollectionWidgetItem(
                                        choice.key,
                                        choice.name,
                                        jpeg,
                                        System.currentTimeMillis(),
                                        access = revision
                                    )
                                } catch (e: Exception) {
                                    failed++
                                    if (e is WidgetSnapshotUnsupported) unsupportedCount++
                                    previousItem
                                }
                            }
                        }
                        publish { previous ->
                            val succeededAt = if (failed == 0) System.currentTimeMillis() else previous.at
                            // With 3 choices: 3 loaded gives ready, 2 loaded gives partial, none
                            // loaded with all 3 unsupported gives unsupported, and none loaded
                            // with 1 unsupported gives error.
                            val status = when {
                                failed == 0 -> "ready"
                                loaded > 0 -> "partial"
                                unsupportedCount == state.choices.size -> "unsupported"
                                else -> "error"
                            }
                            previous.copy(status = status, at = succeededAt, items = images)
                        }
                    } else {
                        val result = activeReader.events(
                            state.choices, sourceRevisions, now
                        )
                        // Old items for keys that failed this time are kept only while still
                        // visible at now; latest then merges them with the fresh results.
                        val preserved = state.items.filter {
                            it.key in result.failedKeys &&
                                CollectionWidgetSources.visible(applicationContext, state, it, now)
                        }
                        val items = CollectionWidgetReader.latest(result.items + preserved)
                        publish { previous ->
                            val succeededAt = if (result.failedKeys.isEmpty()) {
                                System.currentTimeMillis()
                            } else previous.at
                            previous.copy(
                                status = if (result.failedKeys.isEmpty()) "ready"
                                else if (items.isNotEmpty()) "partial"
                                else "error",
                                at = succeededAt,
                                items = items
                            )
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // A failing error write is ignored, so the finally cleanup still runs.
            runCatching { publish { it.copy(status = "error") } }
        } finally {
            reader = null
            retireLoading()
            runCatching { CollectionWidgetProvider.redraw(applicationContext, i) }
        }
        return Result.success()
    }

    override fun onStopped() {
        // Closing the reader can unblock doWork. The widgetId guard skips the redraw when doWork
        // never recorded an id, because it is still -1.
        reader?.close()
        retireLoading()
        runCatching {
            if (widgetId > 0) CollectionWidgetProvider.redraw(applicationContext, widgetId)
        }
        super.onStopped()
    }
}

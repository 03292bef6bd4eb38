/*
 * Loads device entities from a MaisonHaDevicesBackend, lets the user choose which ones to add
 * through a GatewayDevicePicker, and saves that choice. Each backend call runs through work() on
 * its own single-thread executor. Its result is applied on the main thread only if the generation
 * counter still matches and permitted() still holds. cancelWork() bumps that counter, closes the
 * running Operation and clears busy, so back navigation, pausing and the navigation buttons all
 * invalidate in-flight work. All screen state lives in fields, and renderPage() rebuilds the whole
 * view from them after every change, reusing only the picker.
 */
package com.fenberix.app

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * backendFactory is called on the worker thread once per work() call, so every operation gets its
 * own backend, which its Operation closes when the task ends or is cancelled.
 */
internal class MaisonHaDevicesController(
    activity: AppCompatActivity,
    private val openConnection: () -> Unit,
    private val backendFactory: () -> MaisonHaDevicesBackend = {
        DefaultMaisonHaDevicesBackend(activity)
    },
) : ProviderSetupController(activity, embedded = true) {

    private val handler = Handler(Looper.getMainLooper())
    private var operation: Operation? = null
    private var worker: ExecutorService? = null

    // Volatile because the worker thread reads it through permitted() inside the cancellation
    // check.
    @Volatile
    private var foreground = false

    // Incremented on the main thread when work starts and when it is cancelled, then compared with
    // the value captured at start. For example, a load starts at 1, leaving the screen makes it 2,
    // and the load's result is dropped.
    @Volatile
    private var generation = 0

    // True while a work() task is in flight; it blocks new work and disables every action and
    // toggle.
    private var busy = false
    private var draft: MaisonHaDeviceSelection? = null
    private var snapshot: MaisonHaDevicesSnapshot? = null
    private var picker: GatewayDevicePicker? = null
    private var error: Int? = null
    private var saving = false
    // Set after an interrupted, stale, partial or failed save; it blocks saving and toggling until
    // a successful load() clears it.
    private var reloadRequired = false
    private var done = false
    // Set when the draft refuses a toggle, so the counter shows the limit message instead of the
    // count.
    private var limitReached = false
    // Reassigned on every render so the long-lived picker updates the counter and button of the
    // current page, not those of an earlier one.
    private var selectionChanged: () -> Unit = {}

    private fun permitted() = foreground && !locked() && !isFinishing && !isDestroyed

    override fun onCreate(state: Bundle?) {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                cancelWork()
                finish()
            }
        })
        renderPage()
    }

    override fun onResume() {
        foreground = true
        // Loads on the first resume and after the manage action has cleared the snapshot;
        // otherwise it only redraws the existing state.
        if (snapshot == null && !done) {
            load()
        } else {
            renderPage()
        }
    }

    override fun onPause() {
        foreground = false
        // A save cut off by leaving the screen may have been partly applied, so a reload is
        // required and the cancellation message appears on return.
        if (saving) {
            reloadRequired = true
            error = R.string.maison_ha_devices_cancelled
        }
        cancelWork()
    }

    override fun onDestroy() {
        cancelWork()
        handler.removeCallbacksAndMessages(null)
        picker = null
        draft = null
        snapshot = null
    }

    private fun cancelWork() {
        generation++
        operation?.close()
        operation = null
        worker?.shutdownNow()
        worker = null
        busy = false
        saving = false
    }

    private fun <T> work(
        task: (MaisonHaDevicesBackend, () -> Boolean) -> T,
        accept: (Result<T>) -> Unit,
    ) {
        // Only one operation runs at a time; a request made while busy or not permitted is
        // dropped, not queued.
        if (!permitted() || busy) {
            return
        }
        val myGeneration = ++generation
        val myOperation = Operation().also { operation = it }
        busy = true
        renderPage()
        // Each operation gets a fresh executor, so cancelWork can interrupt it with shutdownNow
        // without affecting later work.
        val executor = Executors.newSingleThreadExecutor()
        worker = executor
        executor.execute {
            val value = runCatching {
                val backend = backendFactory()
                myOperation.backend = backend
                // False once the work was cancelled, superseded or the screen became inactive.
                val check = {
                    !myOperation.cancelled && generation == myGeneration && permitted()
                }
                // Throwing turns the outcome into a failed Result, so a cancelled operation never
                // reaches the task.
                if (!check()) {
                    throw IOException("Cancelled")
                }
                task(backend, check)
            }
            // Closes the backend before posting, so it is released even when the posted result is
            // dropped.
            myOperation.close()
            executor.shutdown()
            handler.post {
                // Results from superseded or cancelled work are ignored, because cancelWork has
                // already reset operation, worker and busy.
                if (generation == myGeneration && permitted()) {
                    operation = null
                    worker = null
                    busy = false
                    accept(value)
                    renderPage()
                }
            }
        }
    }

    private fun load() {
        work(
            task = { backend, _ -> backend.load() },
            accept = { result ->
                result.onSuccess {
                    snapshot = it
                    // The draft starts from the known ids and those already added, so Save stays
                    // disabled until the selection differs from added.
                    draft = MaisonHaDeviceSelection(it.known, it.added)
                    picker = null
                    error = null
                    reloadRequired = false
                    limitReached = false
                }
                result.onFailure {
                    error = R.string.maison_ha_devices_load_error
                }
            },
        )
    }

    private fun save() {
        val current = snapshot ?: return
        val selected = draft?.selected ?: return
        if (!permitted() || busy) {
            return
        }
        saving = true
        work(
            task = { backend, allowed -> backend.save(current, selected, allowed) },
            accept = { result ->
                saving = false
                val status = result.getOrDefault(MaisonHaSaveStatus.FAILED)
                error = when (status) {
                    MaisonHaSaveStatus.SAVED -> {
                        done = true
                        setResult(RESULT_OK)
                        null
                    }

                    MaisonHaSaveStatus.STALE -> R.string.maison_ha_devices_stale
                    MaisonHaSaveStatus.CAPACITY -> R.string.maison_ha_devices_capacity
                    MaisonHaSaveStatus.LIMIT -> R.string.maison_ha_devices_limit
                    MaisonHaSaveStatus.PARTIAL -> R.string.maison_ha_devices_partial
                    MaisonHaSaveStatus.FAILED -> R.string.maison_ha_devices_save_error
                    MaisonHaSaveStatus.CANCELLED -> R.string.maison_ha_devices_cancelled
                }
                reloadRequired = status in setOf(
                    MaisonHaSaveStatus.STALE,
                    MaisonHaSaveStatus.PARTIAL,
                    MaisonHaSaveStatus.FAILED,
                )
            },
        )
    }

    private fun renderPage() {
        if (isDestroyed || isFinishing) {
            return
        }
        val ui = ConnectionFormUi(this, true)
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // The container and page key switch between the selection page and the saved page.
            tag = if (done) "maison-ha-devices-done" else "maison-ha-devices"
            if (!done) {
                addView(ui.text(getString(R.string.maison_ha_devices_intro), 14))
            }
            addView(
                BackupProgressLine(this@MaisonHaDevicesController, "maison-ha-devices-progress")
                    .apply { running = busy },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(3)),
            )
            error?.let {
                addView(
                    ui.text(getString(it), 14).apply {
                        tag = "maison-ha-devices-error"
                        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
                    },
                )
            }
        }
        if (done) {
            container.addView(ui.text(getString(R.string.maison_ha_devices_saved), 20, Palette.text))
            container.addView(
                ui.text(getString(R.string.gateway_saved_count, draft?.selected?.size ?: 0), 14),
            )
            renderAction(container, ui, R.string.maison_ha_devices_open_maison, "maison-ha-devices-open", primary = true) {
                gatewayOpenMaison = true
                setResult(RESULT_OK)
                finish()
            }
            renderAction(container, ui, R.string.gateway_manage, "maison-ha-devices-manage") {
                done = false
                // Clearing the snapshot, draft and picker makes the load start from scratch and
                // build a new picker for the new draft.
                snapshot = null
                draft = null
                picker = null
                load()
            }
        } else {
            val currentSnapshot = snapshot
            val currentDraft = draft
            if (currentSnapshot != null && currentDraft != null) {
                val counter = ui.text("", 13).apply { tag = "maison-ha-devices-selected" }
                val saveButton = ui.action(getString(R.string.maison_ha_devices_save)) {
                    if (permitted() && !busy && !reloadRequired) {
                        save()
                    }
                }
                saveButton.tag = "maison-ha-devices-save"
                selectionChanged = {
                    updateSelection(counter, currentDraft, saveButton)
                }
                // The picker is created only once per draft, so its state survives re-renders;
                // load() and the manage action reset it to null.
                if (picker == null) {
                    picker = GatewayDevicePicker(
                        context = this,
                        providerKind = "home-assistant",
                        providerTitle = "Home Assistant",
                        entities = currentSnapshot.entities,
                        added = currentDraft.added,
                        selected = currentDraft::selected,
                        toggle = { id, add ->
                            if (!permitted() || busy || reloadRequired) {
                                false
                            } else {
                                // A refused toggle sets limitReached, and an accepted one clears
                                // it.
                                currentDraft.toggle(id, add).also { applied ->
                                    limitReached = !applied
                                }
                            }
                        },
                        allowed = { permitted() && !busy && !reloadRequired },
                        rowPrefix = "maison-ha",
                        onChanged = { selectionChanged() },
                    )
                }
                (picker?.parent as? ViewGroup)?.removeView(picker)
                container.addView(picker)
                container.addView(counter)
                updateSelection(counter, currentDraft, saveButton)
                container.addView(saveButton)
                if (reloadRequired) {
                    renderAction(container, ui, R.string.maison_ha_devices_reload, "maison-ha-devices-reload") {
                        load()
                    }
                }
            } else if (!busy) {
                renderAction(container, ui, R.string.retry, "maison-ha-devices-retry") {
                    load()
                }
            }
            renderAction(container, ui, R.string.maison_ha_devices_edit_connection, "maison-ha-devices-connection") {
                cancelWork()
                openConnection()
            }
            renderAction(container, ui, R.string.maison_ha_devices_cancel, "maison-ha-devices-cancel") {
                cancelWork()
                finish()
            }
        }
        present(
            getString(if (done) R.string.maison_ha_devices_done_title else R.string.maison_ha_devices_title),
            container,
            pageKey = if (done) "maison-ha-devices-done" else "maison-ha-devices",
        )
        TvRemoteSupport.install(container)
        TvRemoteSupport.linkForm(container)
    }

    private fun renderAction(
        container: LinearLayout,
        ui: ConnectionFormUi,
        label: Int,
        tag: String,
        primary: Boolean = false,
        enabled: Boolean = true,
        click: () -> Unit,
    ) {
        container.addView(
            ui.action(getString(label), primary) {
                // Checks again at click time, because the enabled state was fixed when the page
                // was last rendered.
                if (permitted() && !busy) {
                    click()
                }
            }.also {
                it.tag = tag
                it.isEnabled = permitted() && !busy && enabled
            },
        )
    }

    private fun updateSelection(
        counter: TextView,
        currentDraft: MaisonHaDeviceSelection,
        saveButton: Button,
    ) {
        counter.text = if (limitReached) {
            getString(R.string.maison_ha_devices_limit)
        } else {
            getString(R.string.maison_ha_devices_selected, currentDraft.selected.size)
        }
        // Save is enabled only when something changed, for example when added is {a}, selected is
        // {a, b}, and no reload is pending.
        saveButton.isEnabled =
            permitted() &&
                !busy &&
                !reloadRequired &&
                currentDraft.selected != currentDraft.added
    }

    private class Operation {
        @Volatile
        var cancelled = false

        @Volatile
        var backend: MaisonHaDevicesBackend? = null

        /**
         * Marks the operation cancelled for the worker's check and closes its backend, ignoring
         * any failure from close; it is called from the worker when the task ends and from
         * cancelWork.
         */
        fun close() {
            cancelled = true
            backend?.let { runCatching { it.close() } }
        }
    }
}

/*
 * Builds a vertical Android panel of camera controls for one CameraControlTarget: an entry that
 * opens a functions sheet, light and siren switches, a PTZ action, and reconnect or retry buttons.
 * Slow calls run on a single-thread executor, and their results are posted back through a
 * main-looper handler. The main thread stores those results in fields and calls render, which
 * rebuilds every child view from the fields. Loading starts on the first attach. close sets a
 * volatile flag that every posted callback checks first, then dismisses sheets, closes clients and
 * shuts the worker down.
 */
package com.fenberix.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import java.io.InterruptedIOException
import java.util.concurrent.Executors

/**
 * The allowed callback is checked again before each user action and before starting functions
 * work, so the host can block interaction without removing the view.
 */
internal class CameraControlsView(
    context: Context,
    private val target: CameraControlTarget,
    private val respectAppearance: Boolean = false,
    private val allowed: () -> Boolean
) : LinearLayout(context) {
    private val ui = ConnectionFormUi(context)
    private val handler = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Only exists when the target has a Home Assistant connection; close releases it.
     */
    private val ha = target.homeAssistant?.let { HomeAssistantClient(it.baseUrl, it.token, context, it.localRoute) }
    private val repository = target.provider?.let { ProviderRepository() }
    /**
     * Because && binds tighter than ||, this is true for a Scrypted provider, or when both the
     * Home Assistant client and an entity exist.
     */
    private val accessoriesImplemented = target.provider?.scrypted != null || ha != null && target.haEntity != null
    private var started = false
    /**
     * Volatile because worker tasks read it while close writes it on the main thread.
     */
    @Volatile private var closed = false
    /**
     * True while an accessory load or change is in flight; load returns early and switches and PTZ
     * are disabled until it clears.
     */
    private var busy = false
    private var ptzImplemented = false
    private var entities = emptyList<CameraAccessory>()
    private var accessoriesError: Throwable? = null
    private var ptzState: CameraPtzState? = null
    private var ptzError: Throwable? = null
    private var functions: CameraFunctionSheet? = null
    private var confirmation: ConfirmationSheet? = null
    private var ptzSheet: CameraPtzSheet? = null
    /**
     * Driver opened by load to discover PTZ state; guarded by synchronized(this) because the
     * worker stores it while close may release it.
     */
    private var probe: CameraPtzDriver? = null
    private var functionCapabilities: ProviderCapabilities? = null
    private var functionsError: Throwable? = null
    private var functionsLoading = target.provider != null
    /**
     * Provider PTZ is shown as loading only after this is set, so it does not read as loading
     * before the functions sheet has ever been opened.
     */
    private var functionsStarted = false
    private var loading = true
    /**
     * When set, openConnection calls this instead of starting an activity; cameraPage works the
     * same way for openProviderPage.
     */
    var reconnect: (() -> Unit)? = null
    var cameraPage: (() -> Unit)? = null

    init {
        orientation = VERTICAL
        tag = "camera-builtins"
        // Rendering here gives the view its rows, in the loading state, before it is attached.
        render()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Only the first attach starts a load.
        if (!started) {
            started = true
            load()
        }
    }

    private fun load() {
        if (closed || busy) return
        loading = true
        busy = true
        render()
        worker.execute {
            // Failures are caught and later shown as accessoriesError. A provider repository takes
            // precedence over Home Assistant, and a missing source yields an empty list.
            val accessories = runCatching {
                when {
                    closed -> emptyList()
                    repository != null && target.provider != null -> repository.accessories(target.provider)
                    ha != null && target.haEntity != null -> ha.cameraBuiltins(target.haEntity)
                    else -> emptyList()
                }
            }
            val ptz = runCatching {
                // The previous probe is closed first, so a retry does not leave an earlier driver
                // open.
                synchronized(this) {
                    probe?.close()
                    probe = null
                }
                if (closed) null else target.ptzDriver(context)?.also {
                    // If close already ran, it could not see this driver, so the driver is closed
                    // here; otherwise it is kept for close to release.
                    synchronized(this) { if (closed) it.close() else probe = it }
                    // A driver existing marks PTZ as implemented even if discover then throws.
                    ptzImplemented = true
                }?.discover()
            }
            // Fields and views are only changed on the main thread.
            handler.post {
                if (closed) return@post
                busy = false
                loading = false
                entities = accessories.getOrElse { emptyList() }
                accessoriesError = accessories.exceptionOrNull()
                ptzState = ptz.getOrNull()
                ptzError = ptz.exceptionOrNull()
                render()
            }
        }
    }

    /**
     * The first matching connection wins. For example, a target with both frigate and onvif
     * reports Frigate.
     */
    private fun source() = when {
        target.frigate != null -> CameraFunctionSource.Frigate
        target.onvif != null -> CameraFunctionSource.Onvif
        target.homeAssistant != null -> CameraFunctionSource.HomeAssistant
        target.provider?.shinobi != null -> CameraFunctionSource.Shinobi
        target.provider?.scrypted != null -> CameraFunctionSource.Scrypted
        target.provider?.reolink != null -> CameraFunctionSource.Reolink
        target.provider?.dahua != null -> CameraFunctionSource.Dahua
        target.ip != null -> CameraFunctionSource.Ip
        target.bridge != null -> CameraFunctionSource.Bridge
        else -> CameraFunctionSource.Unknown
    }

    /**
     * Scrypted and Shinobi providers take PTZ availability from provider capabilities rather than
     * from a driver probe.
     */
    private val providerPtz get() = target.provider?.let { it.scrypted != null || it.shinobi != null } == true
    private val ptzPresentation get() = if (providerPtz) providerPtzPresentation(functionsStarted && functionsLoading, functionCapabilities, functionsError, target.provider?.shinobi?.controlsEnabled) else cameraPtzPresentation(loading, ptzImplemented, ptzState, ptzError)

    /**
     * Falls back to launching ProviderCameraActivity with the provider key, and does nothing
     * without a provider.
     */
    private fun openProviderPage() {
        cameraPage?.let {
            it()
            return
        }
        val camera = target.provider ?: return
        val intent = Intent(context, ProviderCameraActivity::class.java).putExtra("cameraKey", camera.key)
        // Starting an activity from a non-Activity context needs a new task.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * The PTZ error passed here follows the same provider or driver split as ptzPresentation.
     */
    private fun functionRows() = cameraFunctionInfo(
        source(),
        target.recordingEnabled,
        target.provider?.shinobi?.historyEnabled,
        functionCapabilities,
        functionsLoading,
        functionsError,
        ptzPresentation,
        if (providerPtz) functionsError else ptzError,
        PremiumRuntime.pro(),
        target.provider?.shinobi?.controlsEnabled
    )

    /**
     * Without a repository or provider, this finishes at once with no capabilities and no error.
     */
    private fun loadFunctions() {
        if (closed || !allowed()) return
        functionsStarted = true
        // Local copies keep the values non-null inside the worker lambda.
        val repository = repository
        val camera = target.provider
        if (repository == null || camera == null) {
            functionsLoading = false
            // Refreshes an open functions sheet, if any.
            functions?.update(functionRows())
            return
        }
        functionsLoading = true
        functions?.update(functionRows())
        worker.execute {
            val result = runCatching { repository.capabilities(camera) }
            handler.post {
                if (closed) return@post
                functionsLoading = false
                functionCapabilities = result.getOrNull()
                functionsError = result.exceptionOrNull()
                render()
            }
        }
    }

    /**
     * Removes and rebuilds all rows from current state, so any state change followed by render is
     * reflected in full.
     */
    private fun render() {
        removeAllViews()
        addView(ui.navigation(context.getString(R.string.camera_functions_title), R.drawable.ic_info) {
            if (closed || !allowed()) return@navigation
            functions?.dismiss()
            // The sheet's refresh action reloads both functions and accessories or PTZ.
            functions = CameraFunctionSheet(context, target.name, functionRows(), {!closed && allowed()}, ::openConnection) {
                if (closed || !allowed()) return@CameraFunctionSheet
                loadFunctions()
                load()
            }.also {
                it.cameraPage = ::openProviderPage
                // The identity check stops an older, replaced sheet from clearing the reference to
                // the new one when it is dismissed.
                it.setOnDismissListener { _ -> if (functions === it) functions = null }
                it.show()
            }
            // Capabilities are fetched on the first open only; later opens reuse them until a
            // refresh or retry.
            if (!functionsStarted) loadFunctions()
        }.also { it.tag = "camera-functions-open" })
        functions?.update(functionRows())
        listOf("light" to R.string.accessory_light, "siren" to R.string.accessory_siren).forEach { (domain, label) ->
            if (respectAppearance && !(if (domain == "light") CameraButton.Light else CameraButton.Siren).visible(context)) return@forEach
            // Only a domain with exactly one accessory is controllable.
            val entity = entities.singleOrNull { it.domain == domain }
            // For example, while loading, or when more than one light exists, the result is not
            // AVAILABLE and the switch is disabled.
            val presentation = cameraAccessoryPresentation(loading, accessoriesImplemented, entity, accessoriesError)
            val enabled = presentation == CameraCapabilityPresentation.AVAILABLE
            val switch = SwitchCompat(context).apply {
                tag = "builtin-$domain"
                contentDescription = context.getString(label)
                // Set before the listener is attached, so the initial state does not trigger
                // confirmation.
                isChecked = entity?.enabled == true
                isEnabled = enabled && !busy
                applyAccentTint()
                // Rendering first rebuilds the switch from the entity's real state. The visible
                // toggle only changes after the confirmed change and reload.
                setOnCheckedChangeListener { _, checked -> if (enabled && entity != null && !busy && allowed()) { render(); confirm(entity, checked) } }
            }
            addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = ui.dp(66)
                addView(LinearLayout(context).apply {
                    orientation = VERTICAL
                    addView(ui.text(context.getString(label), 15, color = if (enabled) Palette.text else Palette.muted))
                    addView(ui.text(context.getString(
                        if (enabled) if (entity?.enabled == true) R.string.enabled else R.string.disabled
                        else cameraCapabilityMessage(presentation, accessoriesError)), 12))
                    // A read-only accessory still shows its current state below the capability
                    // message.
                    if (presentation == CameraCapabilityPresentation.READ_ONLY && entity?.enabled != null) {
                        addView(ui.text(context.getString(if (entity.enabled == true) R.string.enabled else R.string.disabled), 12))
                    }
                }, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(switch)
            }, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        if (!respectAppearance || CameraButton.Ptz.visible(context)) {
            addView(ui.action(context.getString(R.string.ptz_title), false) {
                // The pro check comes last, so the upgrade prompt appears only when PTZ is
                // otherwise usable.
                if (closed || busy || !allowed() || ptzPresentation != CameraCapabilityPresentation.AVAILABLE || !PremiumRuntime.requirePro(context)) return@action
                if (providerPtz) {
                    openProviderPage()
                    return@action
                }
                // The sheet gets its own new driver, separate from the discovery probe.
                val driver = target.ptzDriver(context) ?: return@action
                ptzSheet?.dismiss()
                ptzSheet = CameraPtzSheet(context, target.name, driver, allowed).also { it.show() }
            }.apply { tag = "builtin-ptz"; isEnabled = !busy && ptzPresentation == CameraCapabilityPresentation.AVAILABLE; alpha = if (isEnabled) 1f else 0.4f })
            // When PTZ is unavailable, a text row gives the reason.
            ptzPresentation.takeIf { it != CameraCapabilityPresentation.AVAILABLE }?.let {
                addView(ui.text(context.getString(cameraCapabilityMessage(it, if (providerPtz) functionsError else ptzError))))
            }
        }
        // An accessory error takes precedence over the PTZ or functions error.
        val capabilityError = accessoriesError ?: if (providerPtz) functionsError else ptzError
        if (!loading && capabilityError != null) {
            // Reconnectable errors get a reconnect button; network or unknown errors get retry;
            // other kinds get no button.
            if (connectionCanReconnect(capabilityError)) {
                addView(ui.action(context.getString(R.string.connection_reconnect), false) {
                    if (!closed && allowed()) openConnection()
                }.apply { tag = "capability-reconnect" })
            } else if (connectionFailureKind(capabilityError) in setOf(
                    ConnectionFailureKind.NETWORK,
                    ConnectionFailureKind.UNKNOWN
                )) {
                addView(ui.action(context.getString(R.string.connection_retry), false) {
                    if (!closed && allowed()) {
                        // Also refetches capabilities when provider PTZ is the part that failed.
                        if (providerPtz && functionsError != null) loadFunctions()
                        load()
                    }
                }.apply { tag = "capability-retry" })
            }
        }
    }

    /**
     * Picks the settings screen in a fixed order of connections. The fallback is IpCameraActivity
     * keyed by provider id, and without a provider nothing opens.
     */
    fun openConnection() {
        reconnect?.let {
            it()
            return
        }
        val intent = when {
            target.frigate != null -> Intent(context, FrigateServersActivity::class.java)
                .putExtra("frigate-reconnect-id", target.frigate.id)
            target.onvif != null -> Intent(context, OnvifActivity::class.java)
                .putExtra("cameraId", target.onvif.id).putExtra("manage", true)
            target.homeAssistant != null -> Intent(context, HomeAssistantActivity::class.java)
                .putExtra("reconnect", true)
            target.provider?.scrypted != null -> Intent(context, ScryptedActivity::class.java)
            target.provider?.shinobi != null -> Intent(context, ShinobiActivity::class.java)
                .putExtra("reauthenticate", true)
            else -> Intent(context, IpCameraActivity::class.java)
                .putExtra("cameraId", target.provider?.id ?: return)
        }
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    private fun confirm(entity: CameraAccessory, enabled: Boolean) {
        if (closed || busy || !allowed()) return
        confirmation?.dismiss()
        confirmation = ConfirmationSheet(
            context,
            context.getString(if (enabled) R.string.accessory_on else R.string.accessory_off) +
                " · " + context.getString(if (entity.domain == "light") R.string.accessory_light else R.string.accessory_siren),
            target.name + if (entity.domain == "siren") "\n\n" + context.getString(R.string.accessory_siren_warning) else ""
        ) { if (closed || busy || !allowed()) return@ConfirmationSheet; busy = true; render()
            worker.execute {
                val result = runCatching {
                    // Once closed, the change fails without contacting the camera.
                    if (closed) throw InterruptedIOException()
                    when {
                        // requireNotNull throws inside runCatching, so a missing client becomes a
                        // failure toast rather than a crash.
                        repository != null && target.provider != null ->
                            repository.setAccessory(target.provider, entity.domain, enabled, true)
                        else -> requireNotNull(ha).setCameraBuiltin(requireNotNull(target.haEntity), entity.entityId, enabled)
                    }
                }
                // busy is cleared before load, which would otherwise return early; the reload
                // resyncs the switch whether or not the change succeeded.
                handler.post { if (closed) return@post; busy = false; if (result.isFailure) Toast.makeText(context, R.string.accessory_failed, Toast.LENGTH_LONG).show(); load() }
            }
        }
        confirmation?.show()
    }

    fun close() {
        closed = true
        functions?.dismiss()
        functions = null
        confirmation?.dismiss()
        ptzSheet?.dismiss()
        // Shares the lock with load, so a probe being stored is closed either here or there.
        synchronized(this) { probe?.close() }
        ha?.close()
        repository?.close()
        // Drops posted results that have not yet run.
        handler.removeCallbacksAndMessages(null)
        // Interrupts a running worker task and rejects later submissions.
        worker.shutdownNow()
    }

    /**
     * closed is never cleared, so after detaching, later loads and actions return early.
     */
    override fun onDetachedFromWindow() {
        close()
        super.onDetachedFromWindow()
    }
}

/*
 * Pairs and manages Fenberix Bridges. A bridge is paired from its QR ticket, scanned with the
 * secure scanner or pasted into the invitation field; the ticket is claimed with the bridge over
 * its direct route (local origin first, then the external one), the connection is saved in
 * BridgeStore, and its cameras and dashboard access are chosen from the bridge's catalogue. Saved
 * bridges can be opened again to change that choice, paired again or removed.
 */
package com.fenberix.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * `hosted` is set when the host lists the saved bridges itself (the Home Assistant screen): this
 * controller then shows no list of its own, and where it would go back to that list it finishes.
 * Every BridgeClient comes from bridgeClientFactory and is closed when its run ends or is cancelled.
 */
class BridgeSetupController(
    activity: AppCompatActivity,
    embedded: Boolean = false,
    intent: Intent = activity.intent,
    private val hosted: Boolean = false,
    private val bridgeClientFactory: () -> BridgeClient = { BridgeClient() },
) : ProviderSetupController(activity, embedded, intent) {
    /**
     * Called whenever the saved bridges change (pairing, camera choice, removal).
     */
    var changed: () -> Unit = {}

    private lateinit var lock: ProviderSetupLock
    private var busy = false
    private var generation = 0
    private var client: BridgeClient? = null
    private var worker: ExecutorService? = null
    // What back does on the page now shown; null closes the controller.
    private var backTo: (() -> Unit)? = null
    private var invitation: EditText? = null
    private var confirmation: ConfirmationSheet? = null
    // The saved bridge a new ticket replaces (re-pairing), kept while its invitation form is shown.
    private var replacing: BridgeConnection? = null
    // Raw scanned text waiting for the lock to open; null means nothing is pending.
    private var pendingInvitation: String? = null
    private var scannerInFlight = false
    // Set when a pause cut a run short; onResume then shows the invitation form or list again.
    private var interrupted = false

    private val scanner = registerForActivityResult(ScanContract()) { result ->
        scannerInFlight = false
        pendingInvitation = result.contents
        window.decorView.post { resumePendingInvitation() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The invitation carries the bridge's pairing code, so the window is always secure.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        if (!embedded) {
            val prefs = getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE)
            val dark = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
            Appearance.loadPalette(prefs, dark)
            WindowCompat.setDecorFitsSystemWindows(window, false)
        }
        lock = createLock {
            resumePendingInvitation()
            if (!busy) overview()
        }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                cancel()
                backTo?.invoke() ?: finish()
            }
        })
        // A hosted controller waits for the host to open an account or start a scan.
        if (!hosted) overview()
    }

    /**
     * An unreadable store is treated as holding no bridges.
     */
    private fun saved(): List<BridgeConnection> = runCatching { BridgeStore(this).load() }.getOrDefault(emptyList())

    private fun cancel() {
        // A result still in flight now fails the generation check and is dropped.
        generation += 1
        client?.close()
        client = null
        worker?.shutdownNow()
        worker = null
        busy = false
    }

    private fun title(connection: BridgeConnection?) =
        if (connection?.direct != null || hosted) "Home Assistant" else "Fenberix Bridge"

    private fun body() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

    private fun page(title: String, content: LinearLayout, key: String) {
        if (embedded) {
            present(title, content, key)
            lock.protectContent()
            return
        }
        val ui = ConnectionFormUi(this)
        val screen = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Palette.background)
            addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(ImageButton(context).apply {
                    setImageResource(R.drawable.ic_arrow_back)
                    setColorFilter(Palette.text)
                    setBackgroundColor(Color.TRANSPARENT)
                    contentDescription = getString(R.string.onvif_back)
                    setOnClickListener { navigateBack() }
                }, LinearLayout.LayoutParams(ui.dp(48), ui.dp(56)))
                addView(ui.text(title, 22, Palette.text))
            })
            addView(ScrollView(context).apply { addView(content) }, LinearLayout.LayoutParams(-1, 0, 1f))
            ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
                val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                val keyboard = insets.getInsets(WindowInsetsCompat.Type.ime())
                // The bottom takes the larger of the navigation bar and keyboard, so the invitation
                // field stays above the keyboard.
                v.setPadding(ui.dp(20) + bars.left, ui.dp(12) + bars.top, ui.dp(20) + bars.right, ui.dp(20) + maxOf(bars.bottom, keyboard.bottom))
                insets
            }
        }
        setContentView(screen)
        ViewCompat.requestApplyInsets(screen)
        lock.protectContent()
    }

    /**
     * The saved bridges with a pair action. With none saved, or when hosted, the invitation form is
     * shown instead.
     */
    private fun overview(message: Int? = null) {
        cancel()
        interrupted = false
        val connections = saved()
        if (hosted || connections.isEmpty()) {
            invitationForm(message)
            return
        }
        replacing = null
        invitation = null
        backTo = null
        val ui = ConnectionFormUi(this)
        val root = body()
        message?.let { root.addView(ui.text(getString(it)).apply { tag = "bridge-error" }) }
        connections.forEachIndexed { index, connection ->
            root.addView(ui.navigation(
                "${title(connection)} · ${index + 1}",
                R.drawable.ic_settings_link,
                getString(R.string.bridge_selected, connection.cameras.size),
            ) { if (!lock.locked) openSavedAccount(connection) }.apply { tag = "bridge-account:${connection.endpoint}" })
        }
        root.addView(ui.action(getString(R.string.bridge_pair)) { if (!lock.locked) invitationForm() }.apply { tag = "bridge-pair" })
        page(title(null), root, "bridge-overview")
    }

    /**
     * The invitation form: a scan action (none in television mode, which has no camera scanner)
     * and a field for a pasted ticket.
     */
    private fun invitationForm(message: Int? = null) {
        cancel()
        interrupted = false
        val ui = ConnectionFormUi(this)
        val root = body()
        backTo = replacing?.let { account -> { openSavedAccount(account) } }
            ?: if (!hosted && saved().isNotEmpty()) ({ overview() }) else null
        message?.let { root.addView(ui.text(getString(it)).apply { tag = "bridge-error" }) }
        if (!TelevisionMode.enabled(this)) {
            root.addView(ui.action(getString(R.string.bridge_scan)) { scanInvitation() }.apply { tag = "bridge-scan" })
        }
        val field = ui.field(root, getString(R.string.bridge_invitation), "FENBERIX-HA:1:", "", true, "bridge-invitation")
        invitation = field
        root.addView(ui.action(getString(R.string.bridge_pair), TelevisionMode.enabled(this)) {
            if (lock.locked || busy) return@action
            // The ticket leaves the field as soon as it is read.
            val value = field.text.toString().trim()
            field.text.clear()
            pair(value)
        }.apply { tag = "bridge-claim" })
        page(title(replacing), root, "bridge-invitation")
    }

    /**
     * Opens the scanner for a bridge QR ticket. It is refused while locked, closing, busy or
     * already scanning; in television mode the invitation form is shown for a pasted ticket.
     */
    fun scanInvitation() {
        if (lock.locked || isFinishing || isDestroyed || busy || scannerInFlight) return
        if (invitation == null) invitationForm()
        if (TelevisionMode.enabled(this)) return
        invitation?.text?.clear()
        pendingInvitation = null
        runCatching {
            scannerInFlight = true
            scanner.launch(ScanOptions()
                .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                .setCaptureActivity(SecureQrCaptureActivity::class.java)
                .setBeepEnabled(false)
                .setBarcodeImageEnabled(false)
                .setOrientationLocked(false)
                .setPrompt(getString(R.string.bridge_scan)))
        }.onFailure {
            scannerInFlight = false
            invitationForm(R.string.bridge_invalid)
        }
    }

    /**
     * Pairs with a scanned ticket that arrived while the lock was closed or the screen was away.
     * The value is taken once; a cancelled scan (null) leaves the form as it is.
     */
    fun resumePendingInvitation() {
        if (isDestroyed || isFinishing || !::lock.isInitialized || lock.locked || busy) return
        val value = pendingInvitation ?: return
        pendingInvitation = null
        pair(value)
    }

    /**
     * Parses the ticket, claims it with the bridge under this device's name and saves the new
     * connection, replacing a saved one with the same endpoint (or the one being re-paired).
     */
    private fun pair(value: String) {
        val ticket = runCatching { BridgePairingTicket.parse(value) }.getOrElse {
            invitationForm(R.string.bridge_invalid)
            return
        }
        val previous = replacing
        execute({ api ->
            val paired = api.claim(ticket, deviceName())
            paired to runCatching { api.catalogue(paired) }.getOrNull()
        }, { error -> invitationForm(pairingFailure(error)) }) { (paired, catalogue) ->
            val connections = saved().filter { it.endpoint != paired.endpoint && it.endpoint != previous?.endpoint }
            runCatching { BridgeStore(this).save(connections + paired) }
                .onSuccess {
                    replacing = null
                    changed()
                    setResult(Activity.RESULT_OK)
                    if (catalogue == null) finish() else choose(paired, catalogue, paired = true)
                }
                .onFailure {
                    invitationForm()
                    Toast.makeText(this, R.string.ha_storage_failed, Toast.LENGTH_LONG).show()
                }
        }
    }

    /**
     * The claim rejects blank, control-character and over-80-character names, so the model name
     * is cut to fit.
     */
    private fun deviceName(): String =
        "${Build.MANUFACTURER} ${Build.MODEL}".filterNot(Char::isISOControl).trim().take(80).ifBlank { "Android" }

    private fun pairingFailure(error: Throwable): Int = when (error) {
        is BridgeDirectRequired -> R.string.bridge_direct_unavailable
        is IllegalArgumentException -> R.string.bridge_invalid
        else -> connectionFailureMessage(error, R.string.bridge_failed)
    }

    /**
     * Shows a saved bridge: its route, how many cameras are chosen, and actions to choose cameras,
     * pair it again and remove it. A connection without a direct profile can only be paired again.
     */
    fun openSavedAccount(account: BridgeConnection) {
        cancel()
        interrupted = false
        replacing = null
        invitation = null
        backTo = if (hosted) null else ({ overview() })
        val ui = ConnectionFormUi(this)
        val root = body()
        root.addView(BridgeRouteStatusView(this, account))
        root.addView(ui.text(getString(R.string.bridge_selected, account.cameras.size)).apply { tag = "bridge-selected" })
        if (account.direct == null) {
            root.addView(ui.text(getString(R.string.bridge_direct_unavailable)))
        } else {
            root.addView(ui.action(getString(R.string.ha_select_cameras)) { if (!lock.locked) fetch(account) }.apply { tag = "bridge-cameras" })
        }
        root.addView(ui.action(getString(R.string.bridge_repair), account.direct == null) {
            if (lock.locked) return@action
            replacing = account
            invitationForm()
            scanInvitation()
        }.apply { tag = "bridge-repair" })
        root.addView(ui.action(getString(R.string.bridge_remove), false) {
            if (lock.locked) return@action
            confirmation?.dismiss()
            confirmation = ConfirmationSheet(this, getString(R.string.bridge_remove), getString(R.string.bridge_remove_detail)) {
                // The sheet can confirm later, so lock and lifecycle are checked again.
                if (lock.locked || isFinishing || isDestroyed) return@ConfirmationSheet
                runCatching { BridgeStore(this).save(saved().filter { it.endpoint != account.endpoint }) }
                    .onSuccess {
                        changed()
                        setResult(Activity.RESULT_OK)
                        if (hosted) finish() else overview()
                    }
                    .onFailure { Toast.makeText(this, R.string.ha_storage_failed, Toast.LENGTH_LONG).show() }
            }.also(ConfirmationSheet::show)
        }.apply { tag = "bridge-remove" })
        page(title(account), root, "bridge-account")
    }

    /**
     * Refreshes the route profile and reads the catalogue; a failure returns to the account with a
     * toast.
     */
    private fun fetch(account: BridgeConnection) = execute({ api ->
        val current = api.refreshConnectivity(account)
        current to api.catalogue(current)
    }, { error ->
        openSavedAccount(account)
        Toast.makeText(this, connectionFailureMessage(error, R.string.bridge_failed), Toast.LENGTH_LONG).show()
    }) { (current, catalogue) -> choose(current, catalogue, paired = false) }

    /**
     * Camera and dashboard choice. Only cameras that can stream can be chosen; dashboard access is
     * offered only when the bridge grants read access.
     */
    private fun choose(connection: BridgeConnection, catalogue: BridgeCatalogue, paired: Boolean) {
        cancel()
        backTo = if (paired) null else ({ openSavedAccount(connection) })
        val ui = ConnectionFormUi(this)
        val root = body()
        val selected = connection.cameras.mapTo(mutableSetOf()) { it.id }
        catalogue.cameras.forEach { camera ->
            val check = CheckBox(this).apply {
                tag = "bridge-camera:${camera.id}"; text = camera.name; textSize = 16f; setTextColor(Palette.text); minHeight = ui.dp(52)
                isChecked = camera.canStream && selected.contains(camera.id); isEnabled = camera.canStream; buttonTintList = ColorStateList.valueOf(Palette.accent)
                setOnCheckedChangeListener { _, checked -> if (checked) selected += camera.id else selected -= camera.id }
            }
            root.addView(FrameLayout(this).apply { addView(check, FrameLayout.LayoutParams(-1, -2)) }, LinearLayout.LayoutParams(-1, -2))
        }
        if (catalogue.cameras.isEmpty()) root.addView(ui.text(getString(R.string.bridge_empty)))
        root.addView(ui.text(getString(R.string.bridge_live_only)))
        val dashboard = if (catalogue.dashboardRead) CheckBox(this).apply {
            tag = "bridge-dashboard"; text = getString(R.string.bridge_dashboard_enable); setTextColor(Palette.text); minHeight = ui.dp(52)
            isChecked = connection.dashboardEnabled; buttonTintList = ColorStateList.valueOf(Palette.accent)
        }.also { root.addView(FrameLayout(this).apply { addView(it) }) } else null
        root.addView(ui.action(getString(R.string.stream_apply)) {
            if (lock.locked) return@action
            val chosen = catalogue.cameras.filter { it.canStream && selected.contains(it.id) }
            val stored = runCatching {
                connection.copy(cameras = chosen).withDashboardAccess(catalogue.dashboardRead, dashboard?.isChecked == true)
            }.getOrElse { overview(R.string.bridge_invalid); return@action }
            val others = saved().filter { it.endpoint != connection.endpoint }
            runCatching { BridgeStore(this).save(others + stored) }
                .onSuccess {
                    changed()
                    setResult(Activity.RESULT_OK)
                    finish()
                }
                .onFailure { Toast.makeText(this, R.string.ha_storage_failed, Toast.LENGTH_LONG).show() }
        }.apply { tag = "bridge-apply" })
        page(title(connection), root, "bridge-cameras")
    }

    /**
     * Runs operation on a worker with a fresh client and shows a loading page meanwhile. A result
     * from a cancelled or superseded run, or one that arrives while locked, is dropped.
     */
    private fun <T> execute(operation: (BridgeClient) -> T, failed: (Throwable) -> Unit, done: (T) -> Unit) {
        if (lock.locked) return
        cancel()
        busy = true
        invitation = null
        val loading = body()
        loading.addView(ConnectionFormUi(this).text(getString(R.string.stream_loading)))
        page(title(replacing), loading, "bridge-loading")
        val current = generation
        val api = bridgeClientFactory().also { client = it }
        val executor = Executors.newSingleThreadExecutor()
        executor.submit {
            val result = runCatching { operation(api) }
            api.close()
            runOnUiThread {
                if (current != generation || lock.locked || isFinishing || isDestroyed) return@runOnUiThread
                client = null; busy = false; worker?.shutdown(); worker = null
                result.onSuccess(done).onFailure(failed)
            }
        }
        // execute runs on the UI thread, so the posted callback cannot read worker before this.
        worker = executor
    }

    override fun onPause() {
        confirmation?.dismiss()
        confirmation = null
        invitation?.text?.clear()
        // A claim cut short may already have used the ticket's code, so the user is told to start
        // again rather than the run being replayed.
        if (busy) {
            cancel()
            interrupted = true
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (!::lock.isInitialized) return
        lock.onForeground()
        if (interrupted && !lock.locked) overview(R.string.bridge_interrupted)
        resumePendingInvitation()
    }

    override fun onStop() { cancel(); if (::lock.isInitialized) lock.onBackground(); super.onStop() }
    override fun onDestroy() { confirmation?.dismiss(); confirmation = null; pendingInvitation = null; cancel(); super.onDestroy() }
}

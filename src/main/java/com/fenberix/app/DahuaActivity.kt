/*
 * Shows a Dahua setup page for a device identity taken from saved state or the launching intent,
 * and offers a native connect screen, an ONVIF screen or a local-network search. onCreate checks
 * every identity field and keeps device and onvif null when a check fails. page() rebuilds the
 * whole view tree and first calls cancel(), which bumps generation and releases the scanner,
 * worker thread and multicast lock, so callbacks from an older search are dropped. A RESULT_OK
 * from either child screen is passed back to the caller and closes this one.
 */
package com.fenberix.app

import android.content.Intent
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class DahuaActivity : AppCompatActivity() {
    private lateinit var lock: BiometricAppLock
    /**
     * Shared by the native connect and ONVIF buttons; only RESULT_OK ends this screen, other
     * results leave the page open.
     */
    private val editor =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == RESULT_OK) {
                setResult(RESULT_OK)
                finish()
            }
        }
    /**
     * Null when the identity is missing or fails any check in onCreate; a picked search result
     * replaces it.
     */
    private var device: DahuaDiscoveredDevice? = null
    /**
     * Kept only while its endpoint host matches the device host, both at load time and when a
     * search result is picked.
     */
    private var onvif: OnvifDiscoveredCamera? = null
    /**
     * Bumped by each cancel(); a search captures the value and ignores callbacks once it differs.
     */
    private var generation = 0
    /**
     * Non-null only while a search runs, which makes the search button act as a cancel button.
     */
    private var scanner: DahuaDiscovery? = null
    private var worker: ExecutorService? = null
    private var multicast: WifiManager.MulticastLock? = null

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        Appearance.loadPalette(
            getSharedPreferences("fenberix-settings", MODE_PRIVATE),
            resources.configuration.uiMode and
                Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        )
        // The saved "identity" bundle wins over the intent extras, so a device picked from search
        // survives recreation.
        val restored = state?.getBundle("identity") ?: intent.extras
        // Any failed require or missing host makes the whole device null rather than partly
        // filled; for example, a 101-character model drops it.
        device = runCatching {
            require(TvPairingTicket.privateIpv4(restored!!.getString("host")!!))
            val model = restored.getString("model").orEmpty()
            require(model.length in 1..100 &&
                model.none(Char::isISOControl))
            val type = restored.getString("deviceClass").orEmpty()
            // A blank class is allowed and is shown as unknown on the page.
            require(type in setOf("", "NVR", "DVR", "XVR", "IPC", "VTO", "VTH"))
            // Optional: an absent key gives null, but a present value outside 1..65535, such as 0,
            // rejects the whole device.
            val httpPort = restored.takeIf { it.containsKey("httpPort") }
                ?.getInt("httpPort")
                ?.also { require(it in 1..65_535) }
            val channels = restored.takeIf { it.containsKey("channels") }
                ?.getInt("channels")
                ?.also { require(it in 0..1_024) }
            DahuaDiscoveredDevice(restored.getString("host")!!, model, type, httpPort, channels)
        }.getOrNull()
        // The name has control characters removed and is cut to 80 characters; a host mismatch or
        // bad endpoint leaves onvif null.
        onvif = runCatching {
            val camera = onvifEndpoint(restored!!.getString("onvifEndpoint")!!)
            require(camera.host == device?.host)
            OnvifDiscoveredCamera(
                restored.getString("onvifName").orEmpty()
                    .filterNot(Char::isISOControl).take(80),
                camera.toASCIIString(),
                camera.host,
            )
        }.getOrNull()
        // page() is handed to the lock as its callback.
        lock = BiometricAppLock(this) { page() }
        // While locked, an empty layout is shown so no device details are visible.
        if (!lock.locked) page() else setContentView(LinearLayout(this))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Writes the current device and onvif under the key that onCreate reads first.
        dahuaSetupIntent(this, device, onvif).extras?.let { outState.putBundle("identity", it) }
    }

    /**
     * Resume rebuilds the page whenever unlocked, so any search stopped in onPause has to be
     * started again.
     */
    override fun onResume() { super.onResume(); if (::lock.isInitialized) { lock.onForeground(); if (!lock.locked) page() } }
    override fun onPause() { cancel(); if (::lock.isInitialized) lock.onBackground(); super.onPause() }
    override fun onDestroy() { cancel(); super.onDestroy() }

    /**
     * Safe to repeat: each step checks for null, and the multicast lock is released only while it
     * is still held.
     */
    private fun cancel() {
        generation += 1
        scanner?.cancel()
        scanner = null
        worker?.shutdownNow()
        worker = null
        multicast?.takeIf(WifiManager.MulticastLock::isHeld)?.release()
        multicast = null
    }

    private fun page() {
        cancel()
        val ui = ConnectionFormUi(this)
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            tag = "dahua-page"
            setPadding(ui.dp(20), ui.dp(16), ui.dp(20), ui.dp(24))
        }
        val scroll = ScrollView(this).apply {
            setBackgroundColor(Palette.background)
            addView(
                FrameLayout(context).apply {
                    addView(
                        column,
                        FrameLayout.LayoutParams(
                            minOf(resources.displayMetrics.widthPixels, ui.dp(640)),
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            Gravity.CENTER_HORIZONTAL,
                        ),
                    )
                },
            )
        }
        // Label and value row followed by a divider line
        fun detail(label: String, value: String, key: String) {
            column.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(0, ui.dp(12), 0, ui.dp(12))
                addView(ui.text(label, 12))
                addView(ui.text(value, 16, Palette.text).apply { tag = key; setPadding(0, ui.dp(4), 0, 0) })
            })
            column.addView(
                View(this).apply { setBackgroundColor(Palette.border) },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(1)),
            )
        }
        column.addView(ui.navigation(getString(R.string.onvif_back), R.drawable.ic_arrow_back) { finish() })
        column.addView(ui.text("Dahua", 24, Palette.text).apply { setPadding(0, ui.dp(12), 0, ui.dp(8)) })
        column.addView(ui.text(getString(R.string.dahua_scope), 13))
        column.addView(
            ui.action(getString(R.string.dahua_native_connect)) {
                // The lock is checked again at click time because it may have locked after the
                // page was built.
                if (!lock.locked) {
                    editor.launch(Intent(this, DahuaConnectActivity::class.java).apply {
                        device?.let { putExtra("endpoint", "http://${it.host}:${it.httpPort ?: 80}") }
                    })
                }
            }.apply { tag = "dahua-native-connect" },
        )
        device?.let { found ->
            column.addView(ui.text(getString(R.string.dahua_detected), 13, Palette.accent).apply { tag = "dahua-detected"; setPadding(0, ui.dp(24), 0, ui.dp(10)) })
            detail(getString(R.string.dahua_model), found.model, "dahua-model")
            detail(getString(R.string.dahua_address), found.host, "dahua-host")
            detail(getString(R.string.dahua_type), found.deviceClass.ifBlank { getString(R.string.dahua_unknown) }, "dahua-type")
            found.channels?.let { detail(getString(R.string.dahua_channels), it.toString(), "dahua-channels") }
            found.httpPort?.let { detail("HTTP", it.toString(), "dahua-http-port") }
            column.addView(ui.text(getString(R.string.dahua_auth_required), 13).apply { setPadding(0, ui.dp(16), 0, 0) })
            // Offered only inside the device block, and only if the ONVIF entry passed the host
            // check.
            onvif?.let { camera ->
                column.addView(
                    ui.action(getString(R.string.dahua_onvif)) {
                        if (!lock.locked) editor.launch(
                            Intent(this, OnvifActivity::class.java)
                                .putExtra("discoveredEndpoint", camera.endpoint)
                                .putExtra("discoveredName", camera.name),
                        )
                    }.apply { tag = "dahua-onvif" },
                )
            }
        }
        val results = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; tag = "dahua-results" }
        val status = ui.text("", 13).apply {
            tag = "dahua-status"
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        lateinit var search: Button
        search = ui.action(getString(R.string.network_search), device == null) {
            if (lock.locked) return@action
            // A second press during a search stops it and restores the label instead of starting a
            // new one.
            if (scanner != null) { cancel(); search.setText(R.string.network_search); return@action }
            cancel()
            results.removeAllViews()
            // The search needs both a chosen network and its link address with that IP; the prefix
            // length sets the scan range.
            val network = onvifDiscoveryNetwork(this)
            val address = network?.let { selected ->
                (getSystemService(ConnectivityManager::class.java)
                    .getLinkProperties(selected.network)
                    ?.linkAddresses
                    ?.firstOrNull { it.address == selected.address })
            }
            // Returns before scanner is set, so the button stays in its search state.
            if (network == null || address == null) {
                status.setText(R.string.frigate_discovery_network)
                return@action
            }
            val discovery = DahuaDiscovery().also { scanner = it }
            // Callbacks from an older search are ignored
            val token = generation
            search.setText(android.R.string.cancel)
            status.setText(R.string.network_searching)
            // Only on Wi-Fi; not reference counted, so one release frees it. A failure here is
            // ignored and the search still runs.
            if (network.wifi) runCatching {
                multicast = applicationContext.getSystemService(WifiManager::class.java)
                    .createMulticastLock("Fenberix.Dahua").apply { setReferenceCounted(false); acquire() }
            }
            // Keyed by host and touched only on the UI thread; putIfAbsent drops repeated replies
            // from the same host.
            val found = linkedMapOf<String, DahuaDiscoveredDevice>()
            worker = Executors.newSingleThreadExecutor().also { executor ->
                executor.submit {
                    val result = runCatching {
                        discovery.search(
                            network.address, address.prefixLength,
                            { socket -> network.network.bindSocket(socket) },
                        ) { runOnUiThread {
                                // A row is added only for the current search, while unlocked and
                                // not finishing, and only for a new host.
                                if (generation == token && !lock.locked && !isFinishing && found.putIfAbsent(it.host, it) == null) {
                                    results.addView(
                                        ui.navigation(
                                            "${it.deviceClass.ifBlank { "Dahua" }} · ${it.model}",
                                            R.drawable.ic_source_shinobi,
                                            it.host,
                                        ) { device = it; onvif = onvif?.takeIf { camera -> camera.host == it.host }; page() },
                                        if (it.deviceClass in setOf("NVR", "DVR", "XVR")) 0 else results.childCount,
                                    )
                                    status.text = getString(R.string.network_found, found.size)
                                    // Run again after each new row is added.
                                    TvRemoteSupport.install(column)
                                }
                            } }
                    }
                    // Runs after search returns or throws; a stale generation means a newer search
                    // or cancel already took over.
                    runOnUiThread {
                        if (generation == token && !lock.locked && !isFinishing) {
                            // Stops the worker and releases the multicast lock, and the generation
                            // bump drops any late row callbacks.
                            cancel()
                            search.setText(R.string.network_search)
                            status.text = getString(when {
                                // A failure keeps the rows already found and shows the partial
                                // message with their count.
                                result.isFailure -> R.string.network_partial
                                found.isEmpty() -> R.string.network_empty
                                else -> R.string.network_found
                            }, found.size)
                        }
                    }
                }
            }
        }.apply { tag = "dahua-search" }
        column.addView(search)
        column.addView(status)
        column.addView(results)
        ViewCompat.setOnApplyWindowInsetsListener(scroll) { view, insets ->
            applyIpCameraFormInsets(view, column, insets)
            insets
        }
        setContentView(scroll)
        // Asks for insets again so the listener runs for the newly set view tree.
        ViewCompat.requestApplyInsets(scroll)
        TvRemoteSupport.install(column)
    }

}

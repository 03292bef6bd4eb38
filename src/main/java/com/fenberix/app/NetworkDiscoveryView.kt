/*
 * Shows a local network search panel that runs five discovery sources at once (HTTP probing of the
 * subnet, NSD advertisements, ONVIF, Scrypted and Dahua), lists each hit as a tappable row and
 * hands the chosen hit to a callback. search() resets all state, records the current network and
 * starts the sources. Their results are posted back to the UI thread carrying a generation ticket,
 * and currentSearch() drops any result from an older search or another network. Each source
 * reports completion through finished(), which counts down pending and shows a summary at zero.
 * cancel() bumps the generation and tears down every source, so it must run before any new search.
 */
package com.fenberix.app

import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.net.ConnectivityManager
import android.net.Network
import android.net.wifi.WifiManager
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import java.net.URI
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import okhttp3.OkHttpClient

/**
 * The default callbacks for Dahua, Shinobi and generic services start setup activities themselves.
 * When resultHost is given, rows go into that container and it is not added to this view. Rows
 * whose keys are in knownResultKeys are counted but never shown.
 */
class NetworkDiscoveryView(
    context: Context,
    private val frigateSelected: (DiscoveredFrigate) -> Unit,
    private val onvifSelected: (OnvifDiscoveredCamera) -> Unit,
    private val scryptedSelected: () -> Unit,
    private val dahuaSelected: (DahuaDiscoveredDevice, OnvifDiscoveredCamera?) -> Unit = { device, camera -> context.startActivity(dahuaSetupIntent(context, device, camera)) },
    private val shinobiSelected: (DiscoveredShinobi) -> Unit = { context.startActivity(shinobiSetupIntent(context, it.endpoint)) },
    private val compact: Boolean = false,
    resultHost: LinearLayout? = null,
    private val knownResultKeys: Set<String> = emptySet(),
    private val scryptedEndpointSelected: ((String) -> Unit)? = null,
    private val localNetwork: () -> OnvifDiscoveryNetwork? = { onvifDiscoveryNetwork(context) },
    private val serviceSelected: (DiscoveredLanService) -> Unit = {
        context.startActivity(discoveredServiceIntent(context, it))
    },
) : LinearLayout(context) {
    private val ui = ConnectionFormUi(context)
    // Either the caller's container or a private one; the tag is set in both cases.
    private val rows = (resultHost ?: LinearLayout(context)).apply { orientation = VERTICAL; tag = "network-results" }
    // Counts hits by role; only the compact status line reads these counts.
    private val inventory = DiscoveryInventory()
    private val headline = ui.text(context.getString(R.string.connections_search_running), 14, Palette.text)
    private val spinner = ImageView(context).apply { setImageResource(if (compact) R.drawable.ic_search else R.drawable.ic_refresh); setColorFilter(Palette.accent) }
    // Used only in compact mode, where it is indeterminate while a search runs and idle otherwise.
    private val progress = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
        tag = "network-search-progress"; isIndeterminate = false; max = 100; progress = 0
        indeterminateTintList = ColorStateList.valueOf(Palette.accent)
        progressTintList = ColorStateList.valueOf(Palette.accent)
        progressBackgroundTintList = ColorStateList.valueOf(Palette.divider)
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    // The polite live region makes screen readers announce each status change.
    private val status = ui.text("", 14).apply { tag = "network-status"; accessibilityLiveRegion = ACCESSIBILITY_LIVE_REGION_POLITE }
    // One control both starts and stops the search, depending on running.
    private val action = ui.action(context.getString(R.string.network_search)) {
        if (running) cancel() else search()
    }.apply { tag = "network-search" }
    // Insertion-ordered set of result keys; it rejects duplicates, and its size feeds the found,
    // stopped and partial messages.
    private val results = linkedSetOf<String>()
    // Latest Dahua and ONVIF reports per host, so the two kinds of report for one host can merge
    // into one row.
    private val dahuaDevices = mutableMapOf<String, DahuaDiscoveredDevice>()
    private val onvifDevices = mutableMapOf<String, OnvifDiscoveredCamera>()
    private var running = false
    // Incremented by every cancel(); callbacks that captured an older value as their ticket are
    // ignored.
    private var generation = 0
    // Number of sources not yet finished; search() sets it to 5.
    private var pending = 0
    private var failures = 0
    private var worker: ExecutorService? = null
    private var interfaces: LanHttpDiscovery? = null
    private var advertisements: LanNsdDiscovery? = null
    private var onvif: OnvifDiscovery? = null
    private var scrypted: ScryptedPairingClient? = null
    private var dahua: DahuaDiscovery? = null
    private var multicast: WifiManager.MulticastLock? = null
    private var rotationAnimator: ObjectAnimator? = null
    // searchNetwork is cleared by cancel(), while resultsNetwork outlives the search so a tap on
    // an old row can still detect a network change.
    private var searchNetwork: Network? = null
    private var resultsNetwork: Network? = null

    init {
        orientation = VERTICAL
        if (compact) {
            val row = LinearLayout(context).apply {
                tag = "network-search"; gravity = Gravity.CENTER_VERTICAL
                minimumHeight = ui.dp(64); isClickable = true; isFocusable = true
                addView(spinner, LayoutParams(ui.dp(24), ui.dp(24)).apply { marginEnd = ui.dp(14) })
                addView(LinearLayout(context).apply {
                    orientation = VERTICAL
                    addView(headline)
                    status.setPadding(0, ui.dp(5), 0, 0)
                    addView(status)
                }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
                setOnClickListener { if (running) cancel() else search() }
                contentDescription = context.getString(R.string.network_search)
            }
            addView(row, LayoutParams(-1, -2))
            addView(progress, LayoutParams(-1, ui.dp(3)))
            // Shows the zero counts straight away, because cameras and recorders are always
            // listed.
            updateCounts()
        } else {
            addView(ui.text(context.getString(R.string.network_scope), 13))
            addView(action)
            addView(status)
        }
        if (resultHost == null) addView(rows)
    }

    // Builds the compact status line, for example "2 cameras · 1 NVR · 1 bridge". Camera and
    // recorder counts always appear, and unknown and bridge counts only when above zero.
    private fun updateCounts() {
        if (!compact) return; val counts = mutableListOf<String>()
        val cameras = inventory.count(DiscoveredRole.Camera); counts += resources.getQuantityString(R.plurals.connections_found_cameras, cameras, cameras)
        val recorders = inventory.count(DiscoveredRole.Recorder); counts += resources.getQuantityString(R.plurals.connections_found_nvrs, recorders, recorders)
        val unknown = inventory.count(DiscoveredRole.Unknown); if (unknown > 0) counts += resources.getQuantityString(R.plurals.connections_found_unknown, unknown, unknown)
        val bridges = inventory.count(DiscoveredRole.Bridge); if (bridges > 0) counts += resources.getQuantityString(R.plurals.connections_found_bridges, bridges, bridges)
        status.text = counts.joinToString(" · ")
    }

    private fun animateSearch(active: Boolean) {
        // Only resets the spinner; in compact mode the progress bar is indeterminate only while
        // active and when the reducedMotion setting is off.
        rotationAnimator?.cancel(); rotationAnimator = null; spinner.rotation = 0f
        if (compact) progress.isIndeterminate = active && !context.getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE).getBoolean("reducedMotion", false)
    }

    // Incrementing generation first stops any callback still in flight from touching the UI. Every
    // source is closed and nulled, so calling this twice is harmless. The multicast lock is
    // released only if it is held.
    fun cancel() {
        generation += 1; running = false; searchNetwork = null
        interfaces?.close(); interfaces = null
        advertisements?.close(); advertisements = null
        onvif?.cancel(); onvif = null
        scrypted?.close(); scrypted = null
        dahua?.cancel(); dahua = null
        worker?.shutdownNow(); worker = null
        multicast?.takeIf(WifiManager.MulticastLock::isHeld)?.release(); multicast = null
        action.setText(R.string.network_search)
        animateSearch(false)
        // When finished() calls this at the end of a search, finished() then replaces the stopped
        // text with its own summary.
        if (localNetwork() == null) showNetworkRequirement() else if (compact) { headline.setText(R.string.connections_search_stopped); updateCounts() }
        else status.text = context.getString(R.string.network_stopped, results.size)
    }

    private fun showNetworkRequirement() {
        if (compact) headline.setText(R.string.connections_wifi_required)
        status.setText(R.string.frigate_discovery_network)
        progress.isIndeterminate = false
    }

    // True only for the current ticket while running and while the view is attached and shown.
    // When the network has changed since the search began, the search is stopped and all results
    // are cleared.
    private fun currentSearch(ticket: Int): Boolean {
        if (ticket != generation || !running || !isAttachedToWindow || !isShown) return false
        // A null localNetwork() also counts as a change here.
        if (searchNetwork != null && localNetwork()?.network != searchNetwork) {
            cancel(); rows.removeAllViews(); results.clear(); inventory.clear()
            if (localNetwork() == null) showNetworkRequirement() else updateCounts()
            return false
        }
        return true
    }

    // Ignores taps on rows that are detached, hidden or no longer the row registered under this
    // key (deviceFound can replace rows). When the network has changed since the results were
    // gathered, the list is wiped instead of calling the handler.
    private fun chooseResult(row: View, key: String, selected: () -> Unit) {
        if (!row.isAttachedToWindow || !row.isShown || rows.findViewWithTag<View>("network-result:$key") !== row) return
        if (resultsNetwork != null && localNetwork()?.network != resultsNetwork) {
            cancel(); rows.removeAllViews(); results.clear(); inventory.clear()
            if (localNetwork() == null) showNetworkRequirement() else updateCounts()
            return
        }
        // The search stops before the handler runs, so no late result arrives after navigation.
        cancel(); selected()
    }

    internal fun add(ticket: Int, key: String, title: String, detail: String, selected: () -> Unit) {
        addResult(ticket, key, title, detail, selected)
    }

    private fun addResult(
        ticket: Int,
        key: String,
        title: String,
        detail: String,
        selected: () -> Unit,
        role: DiscoveredRole? = null,
        icon: Int? = null,
    ) {
        // Stops on a stale ticket or a key already seen, since results.add returns false for
        // duplicates.
        if (!currentSearch(ticket) || !results.add(key)) return
        val endpoint = if (key.startsWith("device:")) key.removePrefix("device:")
        else runCatching { URI(key.substringAfter(':')).host }.getOrNull() ?: key
        // Recorders and bridges are recorded by their full key and other roles by host. Without an
        // explicit role, the role comes from the key prefix.
        inventory.found(if (role == DiscoveredRole.Recorder || role == DiscoveredRole.Bridge) key else endpoint, role ?: when {
            key.startsWith("frigate:") || key.startsWith("shinobi:") -> DiscoveredRole.Recorder
            key.startsWith("scrypted:") -> DiscoveredRole.Bridge
            else -> DiscoveredRole.Unknown
        })
        updateCounts()
        // Known results still count above but get no row. With no explicit role, a Frigate hit is
        // also hidden when the device row for the same host is known.
        if (key in knownResultKeys || (role == null && key.startsWith("frigate:") && "device:$endpoint" in knownResultKeys)) return
        if (compact) {
            // Without an explicit icon, Dahua recorder classes (NVR, DVR, XVR) get the Shinobi
            // drawable and other devices get the ONVIF one.
            val legacyIcon = icon ?: when {
                key.startsWith("frigate:") -> R.drawable.ic_source_frigate
                key.startsWith("shinobi:") -> CameraSource.Shinobi.icon
                key.startsWith("scrypted:") -> CameraSource.Scrypted.icon
                else -> dahuaDevices[endpoint]?.deviceClass?.uppercase(Locale.ROOT).let {
                    if (it == "NVR" || it == "DVR" || it == "XVR") R.drawable.ic_source_shinobi else R.drawable.ic_source_onvif
                }
            }
            // lateinit lets the click lambda pass the entry itself to chooseResult.
            lateinit var entry: ConnectionEntryView
            entry = ConnectionEntryView(context, title, legacyIcon) { chooseResult(entry, key, selected) }
            entry.tag = "network-result:$key"
            // Compact rows show only the part of the detail before the first " · " separator.
            entry.detail.text = detail.substringBefore(" · ")
            entry.status.text = entry.context.getString(R.string.connections_setup)
            entry.status.setTextColor(ConnectionHealthUi.color(DiagnosticState.Authentication))
            rows.addView(entry)
        } else {
            // The click listener is set after construction so it can pass this button to
            // chooseResult.
            val row = ui.action("$title\n$detail", false) {}.apply {
                tag = "network-result:$key"; contentDescription = "$title, $detail"
                setTextColor(Palette.text); gravity = Gravity.START or Gravity.CENTER_VERTICAL; minHeight = ui.dp(68); setOnClickListener { chooseResult(this, key, selected) }
            }
            rows.addView(row)
        }
        if (!compact) status.text = context.getString(R.string.network_found, results.size)
        TvRemoteSupport.install(rootView)
    }

    internal fun serviceFound(ticket: Int, service: DiscoveredLanService) {
        val key = "${service.provider.key}:${service.endpoint.trimEnd('/')}"
        val action: () -> Unit = when (service.provider) {
            LanProvider.Frigate -> { -> frigateSelected(DiscoveredFrigate(service.endpoint, true)) }
            LanProvider.Shinobi -> { -> shinobiSelected(DiscoveredShinobi(service.endpoint)) }
            // invoke returns Unit, so serviceSelected runs only when no Scrypted endpoint callback
            // was supplied.
            LanProvider.Scrypted -> { -> scryptedEndpointSelected?.invoke(service.endpoint) ?: serviceSelected(service) }
            else -> { -> serviceSelected(service) }
        }
        addResult(ticket, key, service.provider.title, service.endpoint, action, role = service.provider.discoveryRole(), icon = service.provider.discoveryIcon())
    }

    // Merges Dahua and ONVIF reports for one host into a single "device:" row, whichever report
    // arrives first. Each later report rebuilds the title, detail and handler from both maps.
    internal fun deviceFound(ticket: Int, device: DahuaDiscoveredDevice? = null, camera: OnvifDiscoveredCamera? = null) {
        if (!currentSearch(ticket)) return
        val endpoint = device?.host ?: camera?.host ?: return
        device?.let { dahuaDevices[endpoint] = it }
        camera?.let { onvifDevices[endpoint] = it }
        // The role comes only from the Dahua device class, so a host seen only through ONVIF
        // counts as Unknown.
        inventory.found(endpoint, when (dahuaDevices[endpoint]?.deviceClass?.uppercase(Locale.ROOT)) {
            "NVR", "DVR", "XVR" -> DiscoveredRole.Recorder
            "IPC" -> DiscoveredRole.Camera
            else -> DiscoveredRole.Unknown
        })
        updateCounts()
        val resolvedDevice = dahuaDevices[endpoint]
        val resolvedCamera = onvifDevices[endpoint]
        // The !! cannot fail, because resolvedDevice is null only when this call had a camera,
        // which was just stored.
        val title = resolvedDevice?.let { "Dahua ${it.deviceClass} · ${it.model}" } ?: resolvedCamera!!.name
        val detail = "$endpoint · ${if (resolvedCamera != null) "ONVIF" else "DHDiscover"}" +
            if (resolvedDevice != null) " · ${context.getString(R.string.connections_detected_setup)}" else ""
        val setup: () -> Unit = { if (resolvedDevice == null) onvifSelected(requireNotNull(resolvedCamera))
            else dahuaSelected(resolvedDevice, resolvedCamera) }
        val key = "device:$endpoint"
        val existing = rows.findViewWithTag<View>("network-result:$key")
        // add goes through addResult, which checks the ticket again and rejects keys already seen.
        if (existing == null) add(ticket, key, title, detail, setup)
        else if (existing is Button) {
            existing.text = "$title\n$detail"; existing.contentDescription = "$title, $detail"
            existing.setOnClickListener { chooseResult(existing, key, setup) }
        } else if (existing is ConnectionEntryView) {
            // Compact entries are rebuilt at the same index so the icon and title can change. The
            // detached old entry then fails the identity check in chooseResult.
            val index = rows.indexOfChild(existing)
            rows.removeViewAt(index)
            val iconId = when (resolvedDevice?.deviceClass?.uppercase(Locale.ROOT)) { "NVR", "DVR", "XVR" -> R.drawable.ic_source_shinobi; else -> R.drawable.ic_source_onvif }
            lateinit var entry: ConnectionEntryView
            entry = ConnectionEntryView(context, title, iconId) { chooseResult(entry, key, setup) }
            entry.tag = "network-result:$key"; entry.detail.text = endpoint
            entry.status.text = entry.context.getString(R.string.connections_setup)
            entry.status.setTextColor(ConnectionHealthUi.color(DiagnosticState.Authentication))
            rows.addView(entry, index)
        }
        // Colours the text from the last occurrence of the setup phrase to the end of the button
        // label.
        if (resolvedDevice != null && !compact) (rows.findViewWithTag<Button>("network-result:$key"))?.let { button ->
            val text = SpannableString(button.text)
            val setupText = context.getString(R.string.connections_detected_setup)
            val start = text.toString().lastIndexOf(setupText)
            if (start >= 0) text.setSpan(ForegroundColorSpan(ConnectionHealthUi.color(DiagnosticState.Authentication)), start, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            button.text = text
        }
    }

    // Ignores stale or stopped tickets. On a network change it lets currentSearch() cancel and
    // clear. When the last pending source ends, the search stops and the summary is shown.
    private fun finished(ticket: Int, failed: Boolean = false) {
        if (ticket != generation || !running) return
        if (searchNetwork != null && localNetwork()?.network != searchNetwork) { currentSearch(ticket); return }
        if (failed) failures += 1
        pending -= 1
        if (pending == 0) {
            cancel()
            if (localNetwork() != null) {
                val message = when {
                    // Any failure takes precedence, so the summary reports partial even if some
                    // results were found.
                    failures > 0 -> context.getString(R.string.network_partial, results.size)
                    results.isEmpty() -> context.getString(R.string.network_empty)
                    else -> context.getString(R.string.network_found, results.size)
                }
                if (compact) {
                    headline.setText(if (failures > 0) R.string.connections_search_partial else R.string.connections_search_done)
                    updateCounts()
                } else status.text = message
            }
        }
    }

    fun search() {
        if (DemoMode.active) { cancel(); DemoMode.notice(context); return }
        // cancel() runs first so that generation moves on before the new ticket is taken below.
        cancel(); rows.removeAllViews(); results.clear(); inventory.clear(); updateCounts(); failures = 0; dahuaDevices.clear(); onvifDevices.clear()
        val network = localNetwork()
        if (network == null) { showNetworkRequirement(); return }
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        // Finds the link address equal to the chosen address to learn its prefix length. Without a
        // match, the scope is empty, onSubnet rejects every host and Dahua discovery is skipped.
        val addressInformation = connectivity.getLinkProperties(network.network)?.linkAddresses?.firstOrNull {
            it.address == network.address
        }
        val scope = addressInformation?.let {
            frigateDiscoveryHosts(network.address.hostAddress.orEmpty(), it.prefixLength)
        }.orEmpty()
        // One pending slot per discovery source: HTTP, NSD, ONVIF, Scrypted and Dahua.
        running = true; pending = 5; searchNetwork = network.network; resultsNetwork = network.network; val ticket = generation
        // While a search runs the action button reads cancel, and cancel() later restores the
        // search label.
        action.setText(android.R.string.cancel)
        if (compact) { headline.setText(R.string.connections_search_running); animateSearch(true) }
        else status.setText(R.string.network_searching)
        // Three threads for the three blocking searches (ONVIF, Scrypted and Dahua); the HTTP and
        // NSD searches are started separately.
        val executor = Executors.newFixedThreadPool(3); worker = executor
        val onSubnet: (String) -> Boolean = { host ->
            addressInformation != null && discoveryOnSubnet(host, network.address.hostAddress.orEmpty(), addressInformation.prefixLength)
        }
        // Using the network's socket factory sends every HTTP probe out through the chosen
        // network.
        val httpDiscovery = LanHttpDiscovery(OkHttpClient.Builder().socketFactory(network.network.socketFactory).build(), onSubnet)
            .also { interfaces = it }
        // Found services are delivered on the UI thread and only while the same network is still
        // current. The completion callback counts one pending slot.
        httpDiscovery.search(scope, { service -> post { if (localNetwork()?.network == network.network) serviceFound(ticket, service) } }) { post { finished(ticket) } }
        // Services found by NSD are also passed to httpDiscovery.offer. Like the HTTP search, this
        // source posts its results and its one completion.
        advertisements = LanNsdDiscovery(
            context, network.network, onSubnet, { localNetwork()?.network == network.network },
            httpDiscovery::offer,
            { service -> post { if (localNetwork()?.network == network.network) serviceFound(ticket, service) } },
        ) { post { finished(ticket) } }.apply { start() }
        val onvifDiscovery = OnvifDiscovery().also { onvif = it }
        // Taken only on Wi-Fi. It is not reference counted, so the single release in cancel()
        // frees it, and a failure to acquire it is ignored.
        if (network.wifi) runCatching {
            multicast = context.applicationContext.getSystemService(WifiManager::class.java)
                .createMulticastLock("Fenberix.NetworkDiscovery").apply { setReferenceCounted(false); acquire() }
        }
        // Each task posts finished exactly once, with failed set when its search threw.
        executor.submit {
            val result = runCatching {
                onvifDiscovery.search(
                    network.address,
                    { socket -> network.network.bindSocket(socket) },
                ) { camera -> post { deviceFound(ticket, camera = camera) } }
            }
            post { finished(ticket, result.isFailure) }
        }
        val client = ScryptedPairingClient().also { scrypted = it }
        executor.submit {
            val result = runCatching {
                client.discover(
                    localAddress = network.address,
                    bindNetwork = { socket -> network.network.bindSocket(socket) },
                ).forEach { discovery ->
                    post { add(ticket, "scrypted:${discovery.endpoint}", "Scrypted", URI(discovery.endpoint).host.orEmpty()) {
                        scryptedEndpointSelected?.invoke(discovery.endpoint) ?: scryptedSelected()
                    } }
                }
            }
            post { finished(ticket, result.isFailure) }
        }
        val discovery = DahuaDiscovery().also { dahua = it }
        executor.submit {
            val result = runCatching {
                // When there is no prefix length, the Dahua search is skipped and reported as a
                // successful finish.
                addressInformation?.let {
                    discovery.search(
                        network.address,
                        addressInformation.prefixLength,
                        { socket -> network.network.bindSocket(socket) },
                    ) { device -> post { deviceFound(ticket, device = device) } }
                }
            }
            post { finished(ticket, result.isFailure) }
        }
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // Losing visibility stops a running search, and currentSearch() already rejects results
        // while the view is hidden.
        if (visibility != View.VISIBLE && running) cancel()
    }

    // Detaching always cancels, which releases the multicast lock and shuts down the worker
    // threads.
    override fun onDetachedFromWindow() { cancel(); super.onDetachedFromWindow() }
}

/*
 * Shows a search button, a live status line and a list of discovered Frigate servers. The button
 * starts a scan on the camera network, or cancels one that is running. Each result row cancels the
 * scan and passes its server to the select callback. Results and completion are posted to the UI
 * thread, and a generation counter shared by search, cancel and those callbacks drops anything
 * from a scan that was cancelled or replaced.
 */
package com.fenberix.app

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import okhttp3.OkHttpClient

internal class FrigateDiscoveryView(
    context: Context,
    private val select: (DiscoveredFrigate) -> Unit,
) : LinearLayout(context) {
    private val ui = ConnectionFormUi(context)
    private val rows = LinearLayout(context).also {
        it.orientation = VERTICAL
        it.tag = "frigate-discovery-results"
    }
    private val status: TextView = ui.text("", 13).also {
        it.tag = "frigate-discovery-status"
        it.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }
    private val action: Button = ui.action(context.getString(R.string.frigate_discover), false) {
        if (scanner == null) search() else cancel()
    }.apply {
        tag = "frigate-discovery-search"
        setTextColor(Palette.text)
        background = ui.outline()
        setCompoundDrawablesRelative(
            context.getDrawable(R.drawable.ic_search)?.mutate()?.apply {
                setTint(Palette.accent)
                setBounds(0, 0, ui.dp(20), ui.dp(20))
            },
            null,
            null,
            null,
        )
        compoundDrawablePadding = ui.dp(10)
    }
    /**
     * Set while a scan runs and cleared on completion or cancel; the button toggle and the
     * visibility check both read it.
     */
    private var scanner: FrigateDiscoveryClient? = null
    private var generation = 0

    init {
        orientation = VERTICAL
        tag = "frigate-discovery"
        addView(action)
        addView(status)
        addView(rows)
    }

    private fun search() {
        if (DemoMode.active) {
            DemoMode.notice(context)
            return
        }
        // Cancelling first bumps the generation, so late callbacks from a previous scan are
        // dropped.
        cancel()
        rows.removeAllViews()
        val route = onvifDiscoveryNetwork(context)
        // Uses the link address that matches the route's own address, so its real prefix length
        // sets the subnet to scan.
        val address = route?.let {
            context.getSystemService(ConnectivityManager::class.java)
                .getLinkProperties(it.network)?.linkAddresses
                ?.firstOrNull { part -> part.address == it.address }
        }
        val hosts = address
            ?.let { frigateDiscoveryHosts(it.address.hostAddress.orEmpty(), it.prefixLength) }
            .orEmpty()
        // With no route or no scannable private hosts, the view stays idle and shows a network
        // hint.
        if (route == null || hosts.isEmpty()) {
            status.setText(R.string.frigate_discovery_network)
            return
        }
        val requestGeneration = generation
        val client = FrigateDiscoveryClient(
            OkHttpClient.Builder().socketFactory(route.network.socketFactory).build(),
        )
        scanner = client
        action.setText(android.R.string.cancel)
        status.setText(R.string.frigate_discovery_searching)
        // Keyed by base URL, so a server reported twice gets one row; its size drives the found
        // count.
        val found = linkedSetOf<String>()
        // Results are ignored while the view is hidden or detached, but completion below still
        // resets the button while the view is attached.
        client.search(hosts, { server -> post { if (requestGeneration != generation || !isAttachedToWindow || !isShown) return@post; if (found.add(server.baseUrl)) { addResult(server); status.text = context.getString(R.string.frigate_discovery_found, found.size); rootView?.let(TvRemoteSupport::install) } } }) {
            post {
                if (requestGeneration != generation || !isAttachedToWindow) return@post
                scanner = null
                action.setText(R.string.frigate_discover)
                status.text = if (found.isEmpty()) context.getString(R.string.frigate_discovery_empty) else context.getString(R.string.frigate_discovery_found, found.size)
            }
        }
    }

    internal fun addResult(server: DiscoveredFrigate) {
        val item = ui.action(server.baseUrl, false) {
            // The scan stops before select runs, and the status changes after it.
            cancel()
            select(server)
            status.setText(R.string.frigate_discovery_selected)
        }
        item.tag = "frigate-discovered:${server.baseUrl}"
        item.contentDescription = "Frigate, ${server.baseUrl}"
        rows.addView(item)
    }

    fun cancel() {
        generation += 1
        scanner?.cancel()
        scanner = null
        action.setText(R.string.frigate_discover)
        status.text = ""
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // Hiding the window or detaching the view stops any running scan.
        if (visibility != VISIBLE && scanner != null) cancel()
    }

    override fun onDetachedFromWindow() { cancel(); super.onDetachedFromWindow() }
}

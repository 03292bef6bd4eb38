/*
 * Describes each place a Home Assistant style dashboard can be loaded from, as a sealed set of
 * sources. Each source gives a stable key, the base string its layouts are stored under, a display
 * title, a client factory and a check that its connection is still saved. The companion's saved
 * builds the list of sources to show, in a fixed order: the direct connection, the Google Home
 * source, cloud sources when that feature is available, then qualifying bridges.
 */
package com.fenberix.app

import android.content.Context

sealed class HaDashboardSource {
    abstract val key: String
    abstract val layoutBase: String
    abstract val title: String

    abstract fun client(context: Context): HaDashboardApi

    abstract fun stillSaved(context: Context): Boolean

    class Direct(
        val connection: HomeAssistantConnection,
    ) : HaDashboardSource() {
        override val key = "ha:${connection.baseUrl}"
        override val layoutBase = connection.baseUrl
        override val title = "Home Assistant"

        override fun client(context: Context) = HaDashboardClient(connection, context)

        /**
         * Any exception from loading the store or comparing access is turned into false.
         */
        override fun stillSaved(context: Context) = runCatching {
            sameHomeAssistantAccess(connection, HomeAssistantStore(context).load())
        }.getOrDefault(false)
    }

    class Bridge(
        val connection: BridgeConnection,
        number: Int,
    ) : HaDashboardSource() {
        override val key = "bridge:${connection.endpoint}:${connection.deviceId}"
        override val layoutBase = "${connection.endpoint}/dashboard/${connection.deviceId}"
        /**
         * The number is the bridge's 1-based position among qualifying bridges, so the second one
         * is titled with "· 2".
         */
        override val title = if (connection.direct != null) {
            "Home Assistant · $number"
        } else {
            "Fenberix Bridge · $number"
        }

        override fun client(context: Context) = BridgeHaDashboardClient(context, connection)

        override fun stillSaved(context: Context) = bridgeDashboardStillSaved(context, connection)
    }

    companion object {
        fun saved(context: Context): List<HaDashboardSource> = buildList {
            HomeAssistantStore(context).load()?.let { add(Direct(it)) }
            GoogleHomeFeature.source(context)?.let(::add)
            if (CloudMaisonFeature.available) addAll(CloudMaisonDashboardSource.saved(context))
            // Numbering happens after filtering, so it stays contiguous: with three stored bridges
            // where only the last two qualify, they get 1 and 2.
            BridgeStore(context).load()
                .filter { it.direct != null && it.dashboardRead && it.dashboardEnabled }
                .forEachIndexed { index, connection -> add(Bridge(connection, index + 1)) }
        }
    }
}

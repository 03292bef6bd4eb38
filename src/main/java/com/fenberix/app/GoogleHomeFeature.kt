package com.fenberix.app

import android.content.Context
import java.io.IOException

/**
 * Google Home as a read-only dashboard source. Off in this build, as CloudMaisonFeature is: no
 * Home APIs are linked in, so nothing could read a home.
 */
internal object GoogleHomeFeature {
    val available = false

    /**
     * The saved home as a dashboard source, or null while the feature is off, nothing is saved or
     * no object is chosen. A store that cannot be read throws, as the other sources' stores do.
     */
    fun source(context: Context): HaDashboardSource? {
        if (!available) return null
        return GoogleHomeConnectionStore(context).load()
            ?.takeIf { it.selected.isNotEmpty() }
            ?.let(::GoogleHomeDashboardSource)
    }
}

private class GoogleHomeDashboardSource(val connection: GoogleHomeConnection) : HaDashboardSource() {
    override val key = connection.sourceKey
    override val layoutBase = "https://google-home.example/${connection.id}"
    override val title = "Google Home"

    /**
     * Reads go through the Home APIs, which this build does not carry; the source is then reported
     * as unavailable.
     */
    override fun client(context: Context): HaDashboardApi = throw IOException("Google Home APIs unavailable")

    /**
     * A store that fails to load counts as the connection being gone.
     */
    override fun stillSaved(context: Context) = runCatching {
        GoogleHomeConnectionStore(context).load() == connection
    }.getOrDefault(false)
}

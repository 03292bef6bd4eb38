/*
 * Turns saved cloud connections that have a non-empty selection into dashboard sources. Each
 * source builds its own client and can check whether its connection is still stored unchanged.
 */
package com.fenberix.app

import android.content.Context

internal sealed class CloudMaisonDashboardSource : HaDashboardSource() {
    class Account(val connection: CloudMaisonConnection) : CloudMaisonDashboardSource() {
        override val key = connection.sourceKey
        override val layoutBase = connection.layoutBase
        override val title = connection.label

        override fun client(context: Context): HaDashboardApi = CloudMaisonDashboardClient(context, connection)
        /**
         * Any exception thrown while loading the store yields false, so an unreadable store makes
         * the source count as no longer saved.
         */
        override fun stillSaved(context: Context) = runCatching {
            sameCloudMaisonDashboardConnection(connection, CloudMaisonConnectionStore(context).load())
        }.getOrDefault(false)
    }

    companion object {
        fun saved(context: Context): List<CloudMaisonDashboardSource> = CloudMaisonConnectionStore(context).load()
            .filter { it.selected.isNotEmpty() }.map(::Account)
    }
}

internal fun sameCloudMaisonDashboardConnection(
    expected: CloudMaisonConnection,
    saved: List<CloudMaisonConnection>,
): Boolean {
    // singleOrNull returns null both when nothing matches and when two or more entries share the
    // provider and id, so duplicates count as not saved. A match must also keep the same selection
    // and broker capability.
    val current = saved.singleOrNull { it.provider == expected.provider && it.id == expected.id }
    return current != null && current.selected == expected.selected &&
        current.brokerCapability == expected.brokerCapability
}

/*
 * Reads Home Assistant entity states from the saved HA sources and writes the chosen devices into
 * dashboard documents 3 and 6. load collects the sources under the configuration monitor and
 * fetches states without holding it. It then checks again under the monitor that the sources are
 * unchanged before returning a snapshot that carries them in an opaque Access. save holds the
 * monitor for its whole run and rejects snapshots whose sources changed. It writes only the
 * documents that differ. close marks the backend closed and closes the live API client.
 */
package com.fenberix.app

import android.content.Context
import java.io.IOException

class DefaultMaisonHaDevicesBackend(
    context: Context,
) : MaisonHaDevicesBackend {
    private val context = context.applicationContext
    @Volatile private var api: CommonHaDashboardApi? = null
    @Volatile private var closed = false

    private fun sources() = synchronized(ConfigurationAccess.monitor) {
        // The direct HA connection comes first. Bridges follow only with a direct link and both
        // dashboard flags set, numbered from 1 in stored order.
        buildList {
            HomeAssistantStore(context).load()?.let {
                add(HaDashboardSource.Direct(it))
            }
            addAll(
                BridgeStore(context).load()
                    .filter { it.direct != null && it.dashboardRead && it.dashboardEnabled }
                    .mapIndexed { index, connection ->
                        HaDashboardSource.Bridge(
                            connection,
                            index + 1,
                        )
                    },
            )
        }
    }

    private fun documents(): Map<Int, HaDashboardDocument> {
        val store = HaDashboardStore(
            MaisonHaReadContext(context),
            COMMON_MAISON_BASE,
        )
        return listOf(3, 6).associateWith(store::document)
    }

    override fun load(): MaisonHaDevicesSnapshot {
        if (closed) throw IOException("Cancelled")
        val sources = sources()
        if (sources.isEmpty()) throw IOException("No saved HA source")
        val client = CommonHaDashboardApi(context, sources)
        // The client is published before closed is checked, so either close() closes it or this
        // check does.
        api = client
        if (closed) {
            client.close()
            throw IOException("Cancelled")
        }
        val known = client.states().map { it.copy(readOnly = false) }
        // A single failed source makes the catalogue incomplete, so load fails rather than return
        // a partial list.
        if (closed || client.failedSourceTitles.isNotEmpty()) throw IOException("HA catalogue incomplete")
        // The sources could change while states were fetched outside the lock, so they are
        // compared again here.
        synchronized(ConfigurationAccess.monitor) {
            if (closed ||
                !sameCommonHaDashboardMembers(sources, sources()) ||
                !sources.all { it.stillSaved(context) }
            ) {
                throw IOException("HA access changed")
            }
            return MaisonHaDevicesSnapshot(known, documents(), Access(sources))
        }
    }

    override fun save(
        snapshot: MaisonHaDevicesSnapshot,
        selected: Set<String>,
        allowed: () -> Boolean,
    ): MaisonHaSaveStatus = synchronized(ConfigurationAccess.monitor) {
        if (closed || !allowed()) return MaisonHaSaveStatus.CANCELLED
        // Access is private to this class, so a snapshot not made by load is treated as stale.
        val saved = snapshot.access as? Access ?: return MaisonHaSaveStatus.STALE
        if (!sameCommonHaDashboardMembers(saved.sources, sources()) ||
            !saved.sources.all { it.stillSaved(context) }
        ) {
            return MaisonHaSaveStatus.STALE
        }
        val existing = documents()
        val plan = maisonHaDevicePlan(snapshot.documents, existing, snapshot.known, selected)
        // Any plan status other than SAVED ends the save before anything is written.
        if (plan.status != MaisonHaSaveStatus.SAVED) return plan.status
        var written = false
        val store = HaDashboardStore(context, COMMON_MAISON_BASE)
        // The documents are written in the order 3, then 6, and unchanged ones are skipped without
        // counting as written. If cancellation or a failed write comes after one write, the result
        // is PARTIAL. Before any write, it is CANCELLED or FAILED.
        listOf(3, 6).forEach { sceneId ->
            if (closed || !allowed()) return if (written) {
                MaisonHaSaveStatus.PARTIAL
            } else {
                MaisonHaSaveStatus.CANCELLED
            }
            val document = plan.documents.getValue(sceneId)
            if (document == existing.getValue(sceneId)) return@forEach
            if (!store.saveDocument(document)) {
                return if (written) MaisonHaSaveStatus.PARTIAL else MaisonHaSaveStatus.FAILED
            }
            written = true
        }
        return MaisonHaSaveStatus.SAVED
    }

    override fun close() {
        closed = true
        api?.close()
        api = null
    }

    private class Access(
        val sources: List<HaDashboardSource>,
    ) {
        /**
         * Keeps the source connections out of logs and string output.
         */
        override fun toString() = "MaisonHaDevicesAccess(redacted)"
    }
}

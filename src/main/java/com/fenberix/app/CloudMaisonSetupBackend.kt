package com.fenberix.app

import java.io.Closeable

/**
 * Storage and broker calls for setup. The controller makes one instance per task and closes it
 * afterwards.
 */
interface CloudMaisonSetupBackend : Closeable {
    fun load(): List<CloudMaisonConnection>

    fun start(
        provider: CloudMaisonProvider,
        proof: CloudMaisonOAuthProof,
        now: Long,
    ): CloudMaisonOAuthSession

    fun redeem(session: CloudMaisonOAuthSession, now: Long): CloudMaisonCredentials

    fun catalogue(
        connection: CloudMaisonConnection,
        saved: Boolean,
    ): List<HaDashboardEntity>

    /**
     * The controller treats false as a stale conflict. It passes null as expected when adding and
     * null as next when removing.
     */
    fun replace(expected: CloudMaisonConnection?, next: CloudMaisonConnection?): Boolean
}

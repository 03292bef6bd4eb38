/*
 * Carries out the cloud setup steps: loading and replacing the saved connection, starting and
 * redeeming the broker sign-in, and reading the catalogue. Each networked step creates a fresh
 * client and passes it through hold. hold records it as the current client so that close() can
 * shut it. If close() already ran, hold closes the new client at once and throws. After close(),
 * the guard passed to the store's replace reports false.
 */
package com.fenberix.app

import android.content.Context
import java.io.Closeable
import java.io.IOException

internal class DefaultCloudMaisonSetupBackend(context: Context) : CloudMaisonSetupBackend {
    private val context = context.applicationContext
    @Volatile private var client: Closeable? = null
    @Volatile private var closed = false
    private fun store() = CloudMaisonConnectionStore(context)
    /**
     * The client is stored before closed is read, while close() sets closed before reading client.
     * With both fields volatile, at least one side sees the other's write and closes this client.
     */
    private fun hold(next: Closeable) {
        client = next
        if (closed) {
            next.close()
            throw IllegalStateException("Cancelled setup")
        }
    }

    /**
     * Each call to store() builds a new store over the application context.
     */
    override fun load() = store().load()
    override fun replace(expected: CloudMaisonConnection?, next: CloudMaisonConnection?) =
        store().replace(expected, next) { !closed }
    override fun start(
        provider: CloudMaisonProvider,
        proof: CloudMaisonOAuthProof,
        now: Long,
    ) = CloudMaisonBrokerClient().also(::hold).start(provider, proof, now)
    override fun redeem(session: CloudMaisonOAuthSession, now: Long) = try {
        val value = CloudMaisonBrokerClient().also(::hold)
            .redeem(session, now)
        CloudMaisonCredentials(
            value.accessToken,
            value.refreshToken,
            value.brokerCapability,
            value.expiresAt,
        )
    } catch (failure: CloudMaisonBrokerException) {
        // Only the pending-authorization reason is converted. Any other broker failure is rethrown
        // unchanged.
        if (failure.reason == CloudMaisonBrokerFailure.AUTHORIZATION_PENDING) {
            throw CloudMaisonSetupAuthorizationPending()
        }
        throw failure
    }

    /**
     * A saved connection gets a context-backed client. An unsaved one gets a transient client
     * built from the connection alone.
     */
    override fun catalogue(connection: CloudMaisonConnection, saved: Boolean) =
        (if (saved) CloudMaisonCatalogueClient(context, connection)
        else CloudMaisonCatalogueClient.transient(connection)).also(::hold).catalogue()

    @Throws(IOException::class)
    override fun close() {
        closed = true
        // Only the most recently held client is closed here. Earlier ones from finished steps are
        // not tracked.
        client?.close()
        client = null
    }
}

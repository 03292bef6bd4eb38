/*
 * Lists and switches a camera's relay outputs over ONVIF SOAP through one shared HTTP client.
 * discover connects to get the clock offset, finds the relay service address in the service list,
 * then reads the relays. set uses that catalog's address and offset and re-reads the list before
 * sending SetRelay. close cancels calls still running.
 */
package com.fenberix.app

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

internal class OnvifRelayClient {
    /**
     * Redirects and silent connection retries are off, and each call is capped at 10 seconds, so a
     * failed request surfaces once.
     */
    private val http = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .callTimeout(10, TimeUnit.SECONDS)
        .build()
    private val reader = OnvifReadOnlyClient(http)
    private val soap = OnvifSoapTransport(http)

    fun discover(camera: OnvifSavedCamera): OnvifRelayCatalog {
        val connected = reader.connect(camera.endpoint, camera.credentials)
        // If no service has the relay namespace or an XAddr, an empty catalog on the camera
        // endpoint is returned instead of an error.
        val relayEndpoint = soap.request(
            camera.endpoint,
            camera.endpoint,
            camera.credentials,
            OnvifSoapOperation.Services,
            connected.clockOffsetMs
        ).descendants("Service")
            .firstOrNull { it.child("Namespace")?.text == OnvifSoapOperation.Relays.namespace }
            ?.child("XAddr")?.text
            ?: return OnvifRelayCatalog(camera.endpoint, connected.clockOffsetMs, emptyList())
        val response = soap.request(
            camera.endpoint,
            relayEndpoint,
            camera.credentials,
            OnvifSoapOperation.Relays,
            connected.clockOffsetMs
        )
        return OnvifRelayCatalog(relayEndpoint, connected.clockOffsetMs, parseOnvifRelays(response))
    }

    fun set(camera: OnvifSavedCamera, catalog: OnvifRelayCatalog, token: String, active: Boolean) {
        // A token not in the catalog throws IllegalArgumentException, which onvifRetryableFailure
        // treats as not retryable.
        require(catalog.relays.any { it.token == token })
        val current = soap.request(
            camera.endpoint,
            catalog.endpoint,
            camera.credentials,
            OnvifSoapOperation.Relays,
            catalog.offset
        )
        // Re-reading first means a relay removed since discovery fails with IOException before any
        // SetRelay is sent.
        if (parseOnvifRelays(current).none { it.token == token }) throw IOException("Relay no longer available")
        soap.request(
            camera.endpoint,
            catalog.endpoint,
            camera.credentials,
            OnvifSoapOperation.SetRelay,
            catalog.offset,
            token,
            active
        )
    }

    fun close() {
        http.dispatcher.cancelAll()
        // Evicting pooled connections runs on the dispatcher's executor, not on the calling
        // thread.
        http.dispatcher.executorService.execute { http.connectionPool.evictAll() }
    }
}

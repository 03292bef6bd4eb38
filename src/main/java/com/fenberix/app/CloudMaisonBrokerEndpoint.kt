package com.fenberix.app

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Addresses on the broker that holds the providers' client secrets: it opens OAuth sessions,
 * receives the providers' redirects, and redeems and refreshes grants for the app.
 */
internal object CloudMaisonBrokerEndpoint {
    /**
     * The broker's base address, the build's CLOUD_MAISON_BROKER_URL unless the host points it
     * elsewhere. Blank leaves the broker unconfigured.
     */
    @Volatile var address: String = BuildConfig.CLOUD_MAISON_BROKER_URL

    /** The redirect_uri the broker registers with the provider. */
    fun callback(provider: CloudMaisonProvider): String =
        route("oauth", provider.key, "callback").toString()

    fun sessions(): HttpUrl = route("oauth", "sessions")

    fun redeem(sessionId: String): HttpUrl = route("oauth", "sessions", sessionId, "redeem")

    fun refresh(): HttpUrl = route("oauth", "refresh")

    private fun route(vararg segments: String): HttpUrl {
        val base = address.trim().toHttpUrlOrNull()
        // An unset or unusable address reads as an unavailable broker.
        if (base == null || base.username.isNotEmpty() || base.password.isNotEmpty() ||
            base.query != null || base.fragment != null
        ) throw CloudMaisonBrokerException(CloudMaisonBrokerFailure.SERVICE_UNAVAILABLE)
        // A trailing slash leaves an empty last segment, which the first added segment replaces.
        return base.newBuilder().apply { segments.forEach(::addPathSegment) }.build()
    }
}

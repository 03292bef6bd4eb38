/*
 * Wraps one camera from exactly one source (Shinobi, Scrypted, Reolink or Dahua) and derives its
 * source, endpoint, keys and request URLs from whichever connection is set. The init checks make
 * that single non-null connection a guarantee that every getter relies on. URLs are built from the
 * endpoint plus encoded path segments. Scrypted media goes through a pinned client that adds a
 * bearer token.
 */
package com.fenberix.app

import java.io.IOException

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

/** Redaction-safe provider camera handle. */
class ProviderCamera(
    val id: String,
    val name: String,
    val shinobi: ShinobiConnection? = null,
    val scrypted: ScryptedConnection? = null,
    val reolink: IpCamera? = null,
    val dahua: IpCamera? = null,
) {
    init {
        // Exactly one connection must be set; with both shinobi and scrypted set the count is 2
        // and construction throws IllegalArgumentException.
        require(listOf(shinobi, scrypted, reolink, dahua).count { it != null } == 1)
        // Because && binds tighter than ||, a Reolink camera must share this id and carry its
        // native config, which the endpoint getter then reads.
        require(reolink == null || reolink.id == id && reolink.reolink != null)
        require(dahua == null || dahua.id == id && dahua.dahua != null)
    }

    val source: CameraSource get() = when {
        reolink != null || dahua != null -> CameraSource.Ip
        shinobi != null -> CameraSource.Shinobi
        else -> CameraSource.Scrypted
    }
    /**
     * Checks Dahua, then Reolink, then Shinobi; the final requireNotNull holds because init
     * guarantees one connection.
     */
    val endpoint: String get() = dahua?.dahua?.endpoint
        ?: reolink?.reolink?.endpoint
        ?: shinobi?.endpoint
        ?: requireNotNull(scrypted).endpoint
    val key: String get() = when {
        // IP cameras use an empty endpoint, so their arrangement key depends only on the id.
        reolink != null || dahua != null -> CameraArrangement.key("ip", "", id)
        else -> CameraArrangement.key(if (shinobi != null) "shinobi" else "scrypted", endpoint, id)
    }
    /** Provider-scoped identity of this camera. */
    val qualifiedId: String get() = providerCameraId(
        if (dahua != null) "dahua" else if (reolink != null) "reolink" else if (shinobi != null) "shinobi" else "scrypted",
        endpoint,
        shinobi?.group.orEmpty(),
        id,
    )

    /**
     * The added slash lets segments follow the endpoint's own path instead of replacing its last
     * segment.
     */
    fun url(vararg parts: String): HttpUrl = "$endpoint/".toHttpUrl().newBuilder().apply {
        parts.forEach(::addPathSegment)
    }.build()

    /** Media client limited to the provider's origin and base path. */
    fun mediaClient(): OkHttpClient {
        require(dahua == null && reolink == null) { "Native recordings use their provider client" }
        shinobi?.let { return it.mediaClient() }
        val credential = requireNotNull(scrypted)
        val origin = endpoint.toHttpUrl()
        return scryptedPinnedClient(endpoint, credential.certificatePin).newBuilder()
            .addInterceptor { chain ->
                val url = chain.request().url
                // The path must sit under the base path: with base /api, /api/x passes but /apix
                // is refused.
                if (
                    url.scheme != origin.scheme ||
                    url.host != origin.host ||
                    url.port != origin.port ||
                    !url.encodedPath.startsWith(
                        "${origin.encodedPath.trimEnd('/')}/",
                    )
                ) throw IOException("Provider origin refused")
                // The token is attached only after the origin check passes.
                chain.proceed(
                    chain.request().newBuilder()
                        .header("Authorization", "Bearer ${credential.token}")
                        .build(),
                )
            }.build()
    }

    /** Exact recording URL; Shinobi credentials remain in the URL. */
    fun recordingUrl(item: ProviderHistoryItem): String {
        require(item.camera == id && item.recording)
        require(dahua == null) { "Dahua recordings must be downloaded and validated first" }
        return when {
            // Reolink returns the bare api.cgi URL, without the item id.
            reolink != null -> url("api.cgi").toString()
            shinobi != null -> shinobi.url(
                shinobi.token,
                "videos",
                shinobi.group,
                id,
                item.id,
            ).toString()
            else -> url("v2", "cameras", id, "clips", item.id, "video").toString()
        }
    }

    /**
     * Only Scrypted recordings yield a thumbnail; every other case returns null.
     */
    fun thumbnailUrl(item: ProviderHistoryItem): String? =
        if (scrypted != null && item.recording) {
            url("v2", "cameras", id, "clips", item.id, "thumbnail").toString()
        } else {
            null
        }

    override fun toString() = "ProviderCamera([redacted])"
}

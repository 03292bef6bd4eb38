/*
 * Limits which provider URLs the catalogue may request and exposes a selected CloudMaison
 * connection as a read-only dashboard. CloudMaisonDashboardClient fetches entities through
 * CloudMaisonCatalogueClient and maps its authorisation failures to ProviderAccessException(401),
 * while cloudMaisonSelectedEntities narrows a list to the connection's chosen sensor ids.
 */
package com.fenberix.app

import android.content.Context
import okhttp3.HttpUrl

internal fun cloudMaisonCatalogueRouteAllowed(provider: String, url: HttpUrl): Boolean {
    // legrand and netatmo share api.netatmo.com; an unknown provider also gets it but is rejected
    // next.
    val host = if (provider == "home-connect") "api.home-connect.com" else "api.netatmo.com"
    if (provider !in setOf("legrand", "netatmo", "home-connect") || url.scheme != "https" || url.host != host ||
        url.port != 443 || url.username.length > 0 || url.password.length > 0 || url.fragment != null
    ) return false
    if (provider != "home-connect") {
        // && binds tighter than ||: either a fixed data path with no query, where legrand may use
        // only /api/homesdata, or /api/homestatus with exactly one non-blank home_id of at most
        // 512 characters and no control characters. For example legrand with /api/getstationsdata
        // is refused.
        return url.encodedPath in setOf("/api/homesdata", "/api/getstationsdata", "/api/gethomecoachsdata") &&
            url.query == null && (provider == "netatmo" || url.encodedPath == "/api/homesdata") ||
            url.encodedPath == "/api/homestatus" && url.queryParameterNames == setOf("home_id") &&
            url.queryParameterValues("home_id").size == 1 && url.queryParameter("home_id")?.let { value ->
                value.isNotBlank() && value.length <= 512 && value.none(Char::isISOControl)
            } == true
    }
    if (url.query != null) return false
    val segments = url.pathSegments
    if (segments == listOf("api", "homeappliances")) return true
    // Only /api/homeappliances or /api/homeappliances/{id}/status pass; the segment is already
    // decoded, so rejecting slash, backslash and percent keeps it one plain segment.
    return segments.size == 4 && segments[0] == "api" && segments[1] == "homeappliances" &&
        segments[3] == "status" && segments[2].let { value ->
            value.isNotBlank() && value.length <= 512 && value !in setOf(".", "..") &&
                value.none { it.isISOControl() || it in "/\\%" }
        }
}

internal fun cloudMaisonSelectedEntities(
    connection: CloudMaisonConnection,
    entities: List<HaDashboardEntity>,
): List<HaDashboardEntity> {
    val domain = if (connection.provider == CloudMaisonProvider.HOME_CONNECT) "homeconnect" else connection.provider.key
    // For example a netatmo connection accepts sensor.cloud_netatmo_ plus 64 lowercase hex digits;
    // the id must also be in connection.selected, and duplicates keep their first entry.
    val pattern = "(?:sensor|binary_sensor)\\.cloud_${domain}_[0-9a-f]{64}".toRegex()
    return entities.filter { it.entityId in connection.selected && pattern.matches(it.entityId) }
        .distinctBy(HaDashboardEntity::entityId).map { it.copy(selected = true) }
}

class CloudMaisonDashboardClient(
    private val connection: CloudMaisonConnection,
    private val catalogue: CloudMaisonCatalogueClient,
) : HaDashboardApi {
    constructor(context: Context, connection: CloudMaisonConnection) :
        this(connection, CloudMaisonCatalogueClient(context, connection))

    @Throws(CloudMaisonAccessException::class, CloudMaisonBrokerException::class, ProviderAccessException::class)
    override fun states(): List<HaDashboardEntity> =
        try {
            catalogue.selectedCatalogue()
        } catch (e: CloudMaisonAccessException) {
            // Status 401 or 403 or an auth-related reason becomes ProviderAccessException(401);
            // other failures propagate unchanged.
            if (e.status in setOf(401, 403) ||
                e.reason in setOf(CloudMaisonAccessFailure.UNAUTHORIZED, CloudMaisonAccessFailure.ACCESS_CHANGED, CloudMaisonAccessFailure.EXPIRED, CloudMaisonAccessFailure.RECONNECT_REQUIRED)
            ) {
                throw ProviderAccessException(401)
            }
            throw e
        } catch (e: CloudMaisonBrokerException) {
            if (e.status in setOf(401, 403) ||
                e.reason in setOf(CloudMaisonBrokerFailure.INVALID_CAPABILITY, CloudMaisonBrokerFailure.SESSION_EXPIRED, CloudMaisonBrokerFailure.AUTHORIZATION_DENIED)
            ) {
                throw ProviderAccessException(401)
            }
            throw e
        }

    override fun setPower(entityId: String, enabled: Boolean) {
        throw UnsupportedOperationException("CloudMaison dashboard is read-only")
    }

    override fun close() {
        catalogue.close()
    }
}

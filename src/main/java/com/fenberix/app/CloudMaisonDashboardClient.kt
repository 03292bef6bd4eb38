package com.fenberix.app

import android.content.Context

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
            // Status 401 or 403, or any re-authorisation reason, becomes
            // ProviderAccessException(401), so callers handle one sign-in signal for both failure
            // types.
            if (e.status in setOf(401, 403) ||
                e.reason in setOf(CloudMaisonAccessFailure.UNAUTHORIZED, CloudMaisonAccessFailure.ACCESS_CHANGED, CloudMaisonAccessFailure.EXPIRED, CloudMaisonAccessFailure.RECONNECT_REQUIRED)
            ) {
                throw ProviderAccessException(401)
            }
            // Other access failures keep their original type and reason.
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
        // Always throws: this dashboard only reports states.
        throw UnsupportedOperationException("CloudMaison dashboard is read-only")
    }

    override fun close() {
        catalogue.close()
    }
}

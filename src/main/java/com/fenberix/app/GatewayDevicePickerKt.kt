/*
 * Keeps entities whose presence in added matches the tab (Added means present) and that match the
 * query.
 */
package com.fenberix.app

internal fun gatewayDeviceRows(
    entities: List<HaDashboardEntity>,
    added: Set<String>,
    tab: GatewayDeviceTab,
    query: String,
): List<HaDashboardEntity> = entities.filter { entity ->
    (entity.entityId in added) == (tab == GatewayDeviceTab.Added) && haObjectMatches(entity, query)
}

/*
 * Holds the list of bridge cameras together with the dashboardRead flag.
 */
package com.fenberix.app

data class BridgeCatalogue(
    val cameras: List<BridgeCamera>,
    val dashboardRead: Boolean
)

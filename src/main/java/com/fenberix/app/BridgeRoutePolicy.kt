/*
 * Enumerates route policies; the session passes one into each authenticated get.
 */
package com.fenberix.app

internal enum class BridgeRoutePolicy {
    AUTO, RELAY_ONLY, LOCAL_ONLY, P2P_ONLY, EXTERNAL_ONLY
}

/*
 * Holds an availability flag that is fixed at false and maps each provider to its display name.
 */
package com.fenberix.app

internal object CloudMaisonFeature {
    val available = false
}

internal val CloudMaisonProvider.displayName: String
    get() = when (this) {
        CloudMaisonProvider.LEGRAND -> "Legrand"
        CloudMaisonProvider.NETATMO -> "Netatmo"
        CloudMaisonProvider.HOME_CONNECT -> "Home Connect"
    }

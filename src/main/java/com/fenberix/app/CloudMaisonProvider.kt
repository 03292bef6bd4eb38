/*
 * Lists each supported provider with its OAuth endpoints, API base and read scopes. Legrand and
 * Netatmo share the Netatmo endpoints and differ only in key and scopes.
 */
package com.fenberix.app

import java.util.Collections
import java.util.LinkedHashSet

enum class CloudMaisonProvider(
    val key: String,
    val authorizationEndpoint: String,
    val tokenEndpoint: String,
    val apiBase: String,
    private val scopeValues: String,
) {
    LEGRAND(
        "legrand",
        "https://api.netatmo.com/oauth2/authorize",
        "https://api.netatmo.com/oauth2/token",
        "https://api.netatmo.com/api",
        "read_magellan",
    ),
    NETATMO(
        "netatmo",
        "https://api.netatmo.com/oauth2/authorize",
        "https://api.netatmo.com/oauth2/token",
        "https://api.netatmo.com/api",
        "read_station read_thermostat read_homecoach",
    ),
    HOME_CONNECT(
        "home-connect",
        "https://api.home-connect.com/security/oauth/authorize",
        "https://api.home-connect.com/security/oauth/token",
        "https://api.home-connect.com/api",
        "IdentifyAppliance Monitor",
    ),
    ;

    /**
     * Splits the scopes on single spaces into an ordered, read-only set; the OAuth proof compares
     * the URL's scope set with it.
     */
    val readScopes: Set<String> =
        Collections.unmodifiableSet(LinkedHashSet(scopeValues.split(' ')))

    companion object {
        // Finds the provider by a linear search on key; an unknown key throws
        // IllegalArgumentException.
        fun fromKey(key: String): CloudMaisonProvider =
            entries.firstOrNull { it.key == key } ?: throw IllegalArgumentException("Invalid CloudMaison provider")
    }
}

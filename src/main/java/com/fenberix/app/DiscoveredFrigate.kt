/*
 * Holds a discovered server's base URL and whether it requires authentication.
 */
package com.fenberix.app

data class DiscoveredFrigate(
    val baseUrl: String,
    val authenticationRequired: Boolean,
)

/*
 * Carries loaded gateway accounts plus provider keys whose storage failed.
 */
package com.fenberix.app

internal data class MaisonGatewaySnapshot(
    val accounts: List<MaisonGatewayAccount>,
    val errors: Set<String> = emptySet(),
)

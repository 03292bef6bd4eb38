/*
 * Records a request's route, whether it succeeded, and its status if known.
 */
package com.fenberix.app

internal data class BridgeRouteObservation(
    val route: BridgeRoute,
    val succeeded: Boolean,
    val status: Int?
)

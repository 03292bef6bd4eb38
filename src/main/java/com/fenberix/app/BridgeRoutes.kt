/*
 * Runs one bridge request over a chosen route and reports each attempt's outcome to the observe
 * callback before returning or rethrowing. If a LOCAL attempt fails, it falls back once to P2P,
 * unless fallback is off or the error is a cancellation or provider access error.
 */
package com.fenberix.app

internal class BridgeRoutes(private val observe: (BridgeRouteObservation) -> Unit) {
    @Throws(BridgeDirectUnavailable::class)
    fun get(
        route: BridgeRoute,
        primary: () -> BridgeReply,
        p2p: () -> BridgeReply,
        fallback: Boolean = true,
    ): BridgeReply {
        // RELAY is refused outright, with no attempt made.
        if (route == BridgeRoute.RELAY) {
            throw BridgeDirectUnavailable()
        }
        try {
            return attempt(route, primary)
        } catch (error: Exception) {
            if (
                error is BridgeCancelled ||
                error is ProviderAccessException ||
                route != BridgeRoute.LOCAL ||
                !fallback
            ) {
                throw error
            }
        }
        // If LOCAL throws an IOException, the observer first gets (LOCAL, false, null) and then
        // the P2P outcome.
        return attempt(BridgeRoute.P2P, p2p)
    }

    private fun attempt(route: BridgeRoute, function: () -> BridgeReply): BridgeReply =
        try {
            function().also {
                observe(BridgeRouteObservation(route, true, it.status))
            }
        } catch (error: Exception) {
            // Only a ProviderAccessException carries a status; any other failure is recorded with
            // null.
            observe(
                BridgeRouteObservation(
                    route,
                    false,
                    (error as? ProviderAccessException)?.status,
                ),
            )
            throw error
        }
}

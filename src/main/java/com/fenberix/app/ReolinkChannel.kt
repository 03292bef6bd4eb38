/*
 * Construction throws unless endpoint is already in reolinkEndpoint form and channel is 0 to 199.
 */
package com.fenberix.app

data class ReolinkChannel(val endpoint: String, val channel: Int) {
    init {
        require(
            endpoint == reolinkEndpoint(endpoint) &&
                channel in 0..<200,
        )
    }
}

/*
 * Groups parsed relays with the service address and clock offset used.
 */
package com.fenberix.app

internal class OnvifRelayCatalog(
    val endpoint: String,
    val offset: Long,
    val relays: List<OnvifRelay>
)

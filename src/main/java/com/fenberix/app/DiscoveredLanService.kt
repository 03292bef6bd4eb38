/*
 * Pairs a LanProvider with the endpoint string where it was found.
 */
package com.fenberix.app

data class DiscoveredLanService(val provider: LanProvider, val endpoint: String)

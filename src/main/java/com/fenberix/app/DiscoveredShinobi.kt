/*
 * Holds one discovered endpoint string, compared by value as a data class.
 */
package com.fenberix.app

data class DiscoveredShinobi(val endpoint: String)

/*
 * One parsed discovery reply, keyed by host for deduplication during search.
 */
package com.fenberix.app

data class DahuaDiscoveredDevice(
    val host: String,
    val model: String,
    val deviceClass: String,
    val httpPort: Int?,
    val channels: Int?,
)

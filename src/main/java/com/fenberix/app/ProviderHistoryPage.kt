/*
 * Holds one history result; items joins events and recordings, drops repeated ids and orders
 * newest first.
 */
package com.fenberix.app

data class ProviderHistoryPage(
    val events: List<ProviderHistoryItem>,
    val recordings: List<ProviderHistoryItem>,
    val recordingsUnavailable: Boolean = false,
    val truncated: Boolean = false,
) {
    val items: List<ProviderHistoryItem>
        get() = (events + recordings).distinctBy { it.id }.sortedByDescending { it.start }
}

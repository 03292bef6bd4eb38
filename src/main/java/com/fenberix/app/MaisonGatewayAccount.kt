/*
 * Holds a gateway account's provider, optional id, title and optional count.
 */
package com.fenberix.app

data class MaisonGatewayAccount(
    val provider: String,
    val id: String?,
    val title: String,
    val count: Int?
)

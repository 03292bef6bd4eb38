/*
 * Holds a Pro verification flag, its time, optional expiry, trial flag.
 */
package com.fenberix.app

data class ProEntitlement(
    val verified: Boolean,
    val verifiedAt: Long,
    val expiresAt: Long?,
    val trial: Boolean = false,
)

/*
 * Verified purchase window; init requires a positive start and a later end.
 */
package com.fenberix.app

data class PremiumGrant(val verifiedAt: Long, val validUntil: Long) {
    init { require(verifiedAt > 0 && validUntil > verifiedAt) }
}

/*
 * Enumerates the states a premium billing flow can be in.
 */
package com.fenberix.app

enum class PremiumBillingStatus {
    Loading,
    Ready,
    Unavailable,
    Pending,
    Cancelled,
    VerificationRequired,
    Disabled,
    Purchased,
}

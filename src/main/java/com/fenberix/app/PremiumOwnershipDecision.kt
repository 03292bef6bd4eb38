/*
 * Possible results of a premium ownership decision: keep, grant, revoke, pending.
 */
package com.fenberix.app

enum class PremiumOwnershipDecision {
    Keep,
    Grant,
    Revoke,
    Pending,
}

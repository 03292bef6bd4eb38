package com.fenberix.app

/**
 * Access state of the one-time unlock with its trial, as premiumState works it out.
 */
enum class PremiumState {
    PrivateAccess,
    Purchased,
    VerificationRequired,
    NotStarted,
    TrialActive,
    TrialExpired,
}

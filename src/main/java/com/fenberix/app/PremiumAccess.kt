/*
 * Derives the premium state from build type, trial and purchase grant, decides from that state
 * whether media may play, and starts the timed trial.
 */
package com.fenberix.app

const val PREMIUM_PRODUCT_ID = "fenberix_full_unlock"
const val PREMIUM_TRIAL_MILLIS = 72L * 60 * 60 * 1000

fun premiumState(privateBuild: Boolean, trial: PremiumTrial?, grant: PremiumGrant?, now: Long) = when {
    privateBuild -> PremiumState.PrivateAccess
    // A grant is checked before any trial; outside its verifiedAt–validUntil window it needs
    // verification.
    grant != null && now in grant.verifiedAt until grant.validUntil -> PremiumState.Purchased
    grant != null -> PremiumState.VerificationRequired
    trial == null -> PremiumState.NotStarted
    // A clock reading earlier than the trial's lastSeenAt needs verification rather than counting
    // as trial time.
    now < trial.lastSeenAt -> PremiumState.VerificationRequired
    now < trial.endsAt -> PremiumState.TrialActive
    else -> PremiumState.TrialExpired
}

fun premiumMayUseMedia(state: PremiumState, live: Boolean) = when {
    // Before a trial exists, only live media is allowed.
    state == PremiumState.NotStarted -> live
    state == PremiumState.PrivateAccess || state == PremiumState.Purchased
        || state == PremiumState.TrialActive -> true
    else -> false
}

fun startPremiumTrial(existing: PremiumTrial?, decodedRealVideo: Boolean, now: Long): PremiumTrial? {
    if (existing != null || !decodedRealVideo) return existing
    require(now > 0 && now <= Long.MAX_VALUE - PREMIUM_TRIAL_MILLIS)
    return PremiumTrial(now, now + PREMIUM_TRIAL_MILLIS)
}

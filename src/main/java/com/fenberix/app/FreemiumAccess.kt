/*
 * Decides what a user may use without Pro, whether a Pro entitlement still counts, what the home
 * banner shows, the annual saving to advertise and whether ads may start. All of these are pure
 * functions of their arguments and the current time, and a private build grants everything.
 */
package com.fenberix.app

internal const val FREE_CAMERA_LIMIT = 3
internal const val FREE_HISTORY_MILLIS = 24L * 60L * 60L * 1_000L
internal const val PRO_CACHE_MAX_AGE_MILLIS = 24L * 60L * 60L * 1_000L
internal const val PRO_VERIFICATION_CLOCK_MARGIN_MILLIS = 5_000L
internal const val PRO_ENTITLEMENT_ID = "fenberix_pro"
internal const val PRO_SUBSCRIPTION_ID = "fenberix_premium"

internal data class FreemiumAccess(
    val privateBuild: Boolean,
    val entitlement: ProEntitlement?,
) {
    /**
     * A verified entitlement counts only for 24 hours after verifiedAt, never when verifiedAt is
     * in the future, and a null expiresAt means no end date.
     */
    fun hasPro(now: Long): Boolean =
        privateBuild ||
            (
                entitlement?.verified == true &&
                    entitlement.verifiedAt > 0 &&
                    now >= entitlement.verifiedAt &&
                    now - entitlement.verifiedAt < PRO_CACHE_MAX_AGE_MILLIS &&
                    (entitlement.expiresAt == null || now < entitlement.expiresAt)
            )

    fun cameraAllowed(key: String, catalog: List<String>, now: Long): Boolean =
        privateBuild || (key.isNotBlank() && (hasPro(now) || key in freeCameraKeys(catalog)))

    fun historyAllowed(timestamp: Long, now: Long): Boolean =
        privateBuild || timestamp > 0 && timestamp <= now &&
            (hasPro(now) || now - timestamp <= FREE_HISTORY_MILLIS)
}

/**
 * Backdates the store's request time by five seconds to allow for clock skew; a request time of
 * five seconds or less gives null.
 */
internal fun verifiedStoreEntitlement(
    requestDate: Long,
    expiresAt: Long?,
    trial: Boolean = false,
): ProEntitlement? =
    requestDate.takeIf { it > PRO_VERIFICATION_CLOCK_MARGIN_MILLIS }
        ?.let { ProEntitlement(true, it - PRO_VERIFICATION_CLOCK_MARGIN_MILLIS, expiresAt, trial) }

internal fun freeCameraKeys(catalog: List<String>): List<String> =
    catalog.asSequence().filter { it.isNotBlank() }.distinct().take(FREE_CAMERA_LIMIT).toList()

internal fun proHomeBanner(
    privateBuild: Boolean,
    entitlement: ProEntitlement?,
    now: Long,
): ProHomeBanner {
    if (privateBuild) return ProHomeBanner.Hidden
    if (!FreemiumAccess(privateBuild = false, entitlement).hasPro(now)) return ProHomeBanner.Free
    val expiry = entitlement?.expiresAt ?: return ProHomeBanner.Hidden
    if (entitlement.trial && expiry > now) {
        // Rounds remaining time up to whole days: 1 ms left gives 1, exactly one day gives 1, and
        // one day plus 1 ms gives 2.
        val days = ((expiry - now - 1) / (24L * 60L * 60L * 1_000L) + 1).coerceAtMost(Int.MAX_VALUE.toLong())
        return ProHomeBanner.Trial(days.toInt())
    }
    return ProHomeBanner.Hidden
}

internal fun annualSavingPercent(monthly: ProOffer?, annual: ProOffer?): Int? {
    if (monthly?.plan != ProPlan.Monthly ||
        annual?.plan != ProPlan.Annual ||
        monthly.currency.isBlank() ||
        monthly.currency != annual.currency ||
        monthly.priceMicros <= 0 ||
        annual.priceMicros <= 0
    ) {
        return null
    }
    // A monthly price of 10,000,000 micros and an annual price of 96,000,000 give 100 - 80 = 20;
    // results outside 1..99 give null.
    return (100 - annual.priceMicros * 100.0 / (monthly.priceMicros * 12)).toInt()
        .takeIf { it in 1..99 }
}

internal fun mayInitializeAds(
    pro: Boolean,
    configured: Boolean,
    consentAllowsAds: Boolean,
): Boolean = !pro && configured && consentAllowsAds

/*
 * Collects every condition an ad request depends on and combines them into one yes/no answer.
 */
package com.fenberix.app

internal data class AdsRequestPolicy(
    val adsEnabled: Boolean,
    val confirmedFree: Boolean,
    val pro: Boolean,
    val demo: Boolean,
    val television: Boolean,
    val optedIn: Boolean,
    val consentAllowsAds: Boolean,
    val foreground: Boolean
) {
    /**
     * All eight flags must hold, so any one of them blocks ads, for example pro=true or
     * foreground=false.
     */
    val allowed: Boolean
        get() = adsEnabled && confirmedFree && !pro && !demo && !television && optedIn &&
            consentAllowsAds && foreground

    /**
     * A response is also rejected once its slot is detached or a newer request generation has
     * started, even if ads are still allowed.
     */
    fun accepts(requestGeneration: Long, currentGeneration: Long, attached: Boolean) =
        allowed && attached && requestGeneration == currentGeneration
}

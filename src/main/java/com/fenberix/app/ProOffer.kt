/*
 * Priced offer for a plan; lifetime offers never report a trial, whatever the eligibility flag
 * says.
 */
package com.fenberix.app

data class ProOffer(
    val plan: ProPlan,
    val formattedPrice: String,
    val priceMicros: Long,
    val currency: String,
    val eligibleSevenDayTrial: Boolean = false
) {
    val hasTrial: Boolean get() = plan != ProPlan.Lifetime && eligibleSevenDayTrial
}

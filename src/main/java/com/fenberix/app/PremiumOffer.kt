/*
 * Pairs a premium plan with its price as already formatted text.
 */
package com.fenberix.app

data class PremiumOffer(val plan: PremiumPlan, val formattedPrice: String)

/*
 * Checks whether an offer is a lifetime offer at one fixed euro price.
 */
package com.fenberix.app

fun isLifetimeLaunchOffer(offer: ProOffer?): Boolean =
    offer?.plan == ProPlan.Lifetime &&
        offer.currency == "EUR" &&
        offer.priceMicros == 39_990_000L &&
        offer.formattedPrice.isNotBlank()

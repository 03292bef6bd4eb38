/*
 * Plans a ProOffer can carry; only Lifetime never reports a trial.
 */
package com.fenberix.app

enum class ProPlan {
    Monthly,
    Annual,
    Lifetime
}

/*
 * Loads an optional ad controller by reflection on first use and forwards slot, settings and
 * eligibility calls to it. With no controller, these calls do nothing or return null.
 */
package com.fenberix.app

import android.app.Activity
import android.view.View

internal object AdsRuntime {
    val available: Boolean
        get() = true
    private var delegate: AdsRuntimeDelegate? = null
    private var attempted = false

    @Synchronized
    private fun controller(): AdsRuntimeDelegate? {
        // Demo mode returns before attempted is set, so loading can still happen once demo mode
        // ends.
        if (!available || DemoMode.active) return null
        // attempted is set before loading, so a missing class, wrong type or failing constructor
        // leaves delegate null and is never retried.
        if (!attempted) {
            attempted = true
            delegate = runCatching {
                Class.forName("com.fenberix.app.PublicAdsController")
                    .getDeclaredConstructor()
                    .newInstance() as AdsRuntimeDelegate
            }.getOrNull()
        }
        return delegate
    }

    fun slot(activity: Activity, placement: String): View? =
        controller()?.slot(activity, placement)

    fun showSettings(activity: Activity) {
        controller()?.showSettings(activity)
    }

    /**
     * Uses the field directly, so it never triggers loading and does nothing until a controller
     * has loaded.
     */
    @Synchronized
    fun refreshEligibility() {
        delegate?.refreshEligibility()
    }
}

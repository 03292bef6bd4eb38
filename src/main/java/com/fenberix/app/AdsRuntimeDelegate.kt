/*
 * Contract for the reflectively loaded ad controller. slot must always return a view.
 */
package com.fenberix.app

import android.app.Activity
import android.view.View

internal interface AdsRuntimeDelegate {
    fun slot(activity: Activity, placement: String): View?
    fun showSettings(activity: Activity)
    fun refreshEligibility()
}

/*
 * Contract for the reflectively loaded billing controller that PremiumRuntime forwards to.
 */
package com.fenberix.app

internal interface PremiumRuntimeDelegate {
    fun supportIdentifier(): String?
    fun adsFreeConfirmed(): Boolean
    fun hasPro(): Boolean
    fun homeBanner(): ProHomeBanner
    fun refresh()
}

/*
 * A Boolean function object that forwards the captured check, view and sheet box to
 * HomeAssistantDashboardView.showCoverValid on each call.
 */
package com.fenberix.app

import kotlin.jvm.internal.Ref

internal class CoverValidCheck(private val current: () -> Boolean, private val view: HomeAssistantDashboardView, private val dialog: Ref.ObjectRef<SelectionBottomSheet?>) : () -> Boolean { 
    override fun invoke(): Boolean {
        return HomeAssistantDashboardView.showCoverValid(current, view, dialog)
    }
}

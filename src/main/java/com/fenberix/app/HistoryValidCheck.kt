/*
 * A Boolean function object that passes the captured check, view and sheet box to
 * HomeAssistantDashboardView.showHistoryValid on each call.
 */
package com.fenberix.app

import kotlin.jvm.internal.Ref

internal class HistoryValidCheck(private val current: () -> Boolean, private val view: HomeAssistantDashboardView, private val dialog: Ref.ObjectRef<SelectionBottomSheet?>) : () -> Boolean { 
    override fun invoke(): Boolean {
        return HomeAssistantDashboardView.showHistoryValid(current, view, dialog)
    }
}

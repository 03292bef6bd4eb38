/*
 * A function object that forwards the captured check, view, sheet box and nullable entity id to
 * HomeAssistantDashboardView.showLightValid on each call.
 */
package com.fenberix.app

import kotlin.jvm.internal.Ref

internal class LightValidCheck(private val current: () -> Boolean, private val view: HomeAssistantDashboardView, private val dialog: Ref.ObjectRef<SelectionBottomSheet?>, private val id: String?) : () -> Boolean { 
    override fun invoke(): Boolean {
        return HomeAssistantDashboardView.showLightValid(current, view, dialog, id)
    }
}

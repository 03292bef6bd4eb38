/*
 * Adapts a HomeAssistantCameraView to a Boolean callback that forwards each active-state change.
 */
package com.fenberix.app

internal class HomeAssistantActiveSetter(private val view: HomeAssistantCameraView) : (Boolean) -> Unit {
    override fun invoke(active: Boolean) {
        view.setActive(active)
    }
}

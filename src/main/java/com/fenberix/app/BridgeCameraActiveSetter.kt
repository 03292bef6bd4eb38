/*
 * Adapts a BridgeCameraView to a Boolean callback that forwards each active-state change to the
 * view.
 */
package com.fenberix.app

internal class BridgeCameraActiveSetter(private val view: BridgeCameraView) : (Boolean) -> Unit {
    override fun invoke(active: Boolean) {
        view.setActive(active)
    }
}

/*
 * Adapts a ScryptedCameraView to a Boolean callback that forwards each active-state change.
 */
package com.fenberix.app

internal class ScryptedCameraActiveSetter(private val view: ScryptedCameraView) : (Boolean) -> Unit {
    override fun invoke(active: Boolean) {
        view.setActive(active)
    }
}

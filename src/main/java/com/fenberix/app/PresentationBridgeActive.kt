/*
 * Forwards each Boolean active flag to the held BridgeCameraView's setActive.
 */
package com.fenberix.app

class PresentationBridgeActive(private val receiver: BridgeCameraView) : Function1<Boolean, Unit> {
    override fun invoke(active: Boolean) {
        receiver.setActive(active)
    }
}

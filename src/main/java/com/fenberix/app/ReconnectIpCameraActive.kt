/*
 * Forwards each Boolean active flag to the held IpCameraCard's setActive.
 */
package com.fenberix.app

class ReconnectIpCameraActive(private val receiver: IpCameraCard) : Function1<Boolean, Unit> {
    override fun invoke(active: Boolean) {
        receiver.setActive(active)
    }
}

/*
 * Forwards each Boolean active flag to the held ScryptedCameraView's setActive.
 */
package com.fenberix.app

class ScryptedManagerCameraActive(private val receiver: ScryptedCameraView) : Function1<Boolean, Unit> {
    override fun invoke(active: Boolean) {
        receiver.setActive(active)
    }
}

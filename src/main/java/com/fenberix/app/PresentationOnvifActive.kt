/*
 * Exposes an OnvifLiveCard's setActive as a one-argument Boolean function value.
 */
package com.fenberix.app

class PresentationOnvifActive(private val receiver: OnvifLiveCard) : Function1<Boolean, Unit> {
    override fun invoke(active: Boolean) {
        receiver.setActive(active)
    }
}

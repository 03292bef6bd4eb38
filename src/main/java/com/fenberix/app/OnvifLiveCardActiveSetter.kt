/*
 * Adapts an OnvifLiveCard to a Boolean callback that forwards each active-state change.
 */
package com.fenberix.app

internal class OnvifLiveCardActiveSetter(private val card: OnvifLiveCard) : (Boolean) -> Unit {
    override fun invoke(active: Boolean) {
        card.setActive(active)
    }
}

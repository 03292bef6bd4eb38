/*
 * Adapts an IpCameraCard to a Boolean callback that forwards each active-state change.
 */
package com.fenberix.app

internal class IpCameraCardActiveSetter(private val card: IpCameraCard) : (Boolean) -> Unit {
    override fun invoke(active: Boolean) {
        card.setActive(active)
    }
}

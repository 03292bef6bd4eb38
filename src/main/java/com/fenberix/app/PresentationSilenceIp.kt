/*
 * Lets MainActivity.silenceForIp be passed as a function taking an IpCameraCard.
 */
package com.fenberix.app

class PresentationSilenceIp(private val receiver: MainActivity) : Function1<IpCameraCard, Unit> {
    override fun invoke(card: IpCameraCard) {
        receiver.silenceForIp(card)
    }
}

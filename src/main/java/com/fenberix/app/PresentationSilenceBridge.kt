/*
 * Lets MainActivity.silenceForBridge be passed as a function taking a BridgeCameraView.
 */
package com.fenberix.app

class PresentationSilenceBridge(private val receiver: MainActivity) : Function1<BridgeCameraView, Unit> {
    override fun invoke(view: BridgeCameraView) {
        receiver.silenceForBridge(view)
    }
}

/*
 * Forwards each Boolean to the bridge camera view's setActive.
 */
package com.fenberix.app

private class HomeBridgeActiveReference(owner: BridgeCameraView) :
    Function1<Boolean, Unit> by (owner::setActive)

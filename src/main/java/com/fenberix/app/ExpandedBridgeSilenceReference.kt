/*
 * Forwards each bridge camera view to the owner's silenceForBridge.
 */
package com.fenberix.app

private class ExpandedBridgeSilenceReference(
    owner: MainActivity,
) : Function1<BridgeCameraView, Unit> by (owner::silenceForBridge)

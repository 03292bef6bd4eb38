/*
 * Wraps MainActivity.silenceForBridge as a function object bound to the activity that takes the
 * BridgeCameraView to act on, so it can be used as a callback.
 */
package com.fenberix.app

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class DashboardBridgeSilenceRef(receiver: Any?) :
    FunctionReferenceImpl(
        1,
        receiver,
        MainActivity::class.java,
        "silenceForBridge",
        "silenceForBridge(Lcom/fenberix/app/BridgeCameraView;)V",
        0,
    ),
    Function1<BridgeCameraView, Any?> {
    override operator fun invoke(p1: BridgeCameraView): Unit =
        (receiver as MainActivity).silenceForBridge(p1)
}

/*
 * Wraps MainActivity.silenceForScrypted as a function object bound to the activity that takes the
 * ScryptedCameraView to act on, so it can be used as a callback.
 */
package com.fenberix.app

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class DashboardScryptedSilenceRef(receiver: Any?) :
    FunctionReferenceImpl(
        1,
        receiver,
        MainActivity::class.java,
        "silenceForScrypted",
        "silenceForScrypted(Lcom/fenberix/app/ScryptedCameraView;)V",
        0,
    ),
    Function1<ScryptedCameraView, Any?> {
    override operator fun invoke(p1: ScryptedCameraView): Unit =
        (receiver as MainActivity).silenceForScrypted(p1)
}

/*
 * Wraps MainActivity.silenceForIp as a function object bound to the activity that takes the
 * IpCameraCard to act on, so it can be used as a callback.
 */
package com.fenberix.app

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class DashboardIpSilenceRef(receiver: Any?) :
    FunctionReferenceImpl(
        1,
        receiver,
        MainActivity::class.java,
        "silenceForIp",
        "silenceForIp(Lcom/fenberix/app/IpCameraCard;)V",
        0,
    ),
    Function1<IpCameraCard, Any?> {
    override operator fun invoke(p1: IpCameraCard): Unit =
        (receiver as MainActivity).silenceForIp(p1)
}

/*
 * Wraps OnvifLiveCard.setActive as a Boolean function object bound to one card, so it can be
 * passed as a callback.
 */
package com.fenberix.app

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class OnStopOnvifActiveRef(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, OnvifLiveCard::class.java, "setActive", "setActive(Z)V", 0),
    Function1<Boolean, Any?> {
    override operator fun invoke(p1: Boolean): Unit =
        (receiver as OnvifLiveCard).setActive(p1)
}

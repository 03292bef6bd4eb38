/*
 * Bound reference to ProviderCameraActivity.returnToLive. Invoke casts the receiver and calls it,
 * which scrolls the live card into view and sets it active when allowed.
 */
package com.fenberix.app

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ReturnToLiveRef(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    ProviderCameraActivity::class.java,
    "returnToLive",
    "returnToLive()V",
    0,
),
    Function0<Any?> {
    override fun invoke() {
        val receiver = this.receiver as ProviderCameraActivity
        receiver.returnToLive()
    }
}

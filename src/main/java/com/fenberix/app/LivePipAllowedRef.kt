/*
 * Bound reference to ProviderCameraActivity.livePipAllowed. Invoke casts the receiver and returns
 * the activity's answer at that moment, so each call re-checks the lock and licence state.
 */
package com.fenberix.app

import kotlin.jvm.internal.FunctionReferenceImpl

internal class LivePipAllowedRef(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    ProviderCameraActivity::class.java,
    "livePipAllowed",
    "livePipAllowed()Z",
    0,
),
    Function0<Any?> {
    override fun invoke(): Boolean {
        val receiver = this.receiver as ProviderCameraActivity
        return receiver.livePipAllowed()
    }
}

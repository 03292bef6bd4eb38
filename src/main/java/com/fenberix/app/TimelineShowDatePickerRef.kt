/*
 * Bound reference to ProviderCameraActivity.showDatePicker, with the same name and signature as
 * HistoryShowDatePickerRef. Invoke casts the receiver to the activity and calls it.
 */
package com.fenberix.app

import kotlin.jvm.internal.FunctionReferenceImpl

internal class TimelineShowDatePickerRef(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    ProviderCameraActivity::class.java,
    "showDatePicker",
    "showDatePicker()V",
    0,
),
    Function0<Any?> {
    override fun invoke() {
        val receiver = this.receiver as ProviderCameraActivity
        receiver.showDatePicker()
    }
}

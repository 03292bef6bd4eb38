/*
 * Two-argument bound reference to ProviderCameraActivity.groupPreview. Invoke casts the stored
 * receiver to the activity and forwards the event and image view unchanged. A receiver of another
 * type fails with ClassCastException.
 */
package com.fenberix.app

import android.widget.ImageView
import kotlin.jvm.internal.FunctionReferenceImpl

internal class GroupPreviewRef(
    receiver: Any,
) : FunctionReferenceImpl(
    2,
    receiver,
    ProviderCameraActivity::class.java,
    "groupPreview",
    "groupPreview(Lcom/fenberix/app/NativeEvent;Landroid/widget/ImageView;)V",
    0,
),
    Function2<NativeEvent, ImageView, Any?> {
    override fun invoke(
        p1: NativeEvent,
        p2: ImageView,
    ) {
        val receiver = this.receiver as ProviderCameraActivity
        receiver.groupPreview(p1, p2)
    }
}

/*
 * One-argument bound reference to ProviderCameraActivity.groupThumbnailRequest. Invoke casts the
 * receiver to the activity and returns the request built for the given URL. The request has not
 * been started yet.
 */
package com.fenberix.app

import android.graphics.Bitmap
import kotlin.jvm.internal.FunctionReferenceImpl

internal class GroupThumbnailRequestRef(
    receiver: Any,
) : FunctionReferenceImpl(
    1,
    receiver,
    ProviderCameraActivity::class.java,
    "groupThumbnailRequest",
    "groupThumbnailRequest(Ljava/lang/String;)Lcom/fenberix/app/ProviderCameraActivity\$groupThumbnailRequest\$1;",
    0,
),
    Function1<String, Any?> {
    override fun invoke(p1: String): TimelineThumbnailLoader.Request<Bitmap> {
        val receiver = this.receiver as ProviderCameraActivity
        return receiver.groupThumbnailRequest(p1)
    }
}

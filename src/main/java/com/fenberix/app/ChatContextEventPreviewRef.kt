/*
 * Exposes MainActivity.loadEventPreview as a function object bound to a receiver that takes an
 * event and an ImageView, so it can be passed as a callback.
 */
package com.fenberix.app

import android.widget.ImageView
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

private class ChatContextEventPreviewRef(receiver: Any?) :
    FunctionReferenceImpl(
        2,
        receiver,
        MainActivity::class.java,
        "loadEventPreview",
        "loadEventPreview(Lcom/fenberix/app/NativeEvent;Landroid/widget/ImageView;)V",
        0,
    ),
    Function2<NativeEvent, ImageView, Any?> {
    /**
     * Casts the receiver to MainActivity.
     */
    override operator fun invoke(p1: NativeEvent, p2: ImageView): Unit =
        (receiver as MainActivity).loadEventPreview(p1, p2)
}

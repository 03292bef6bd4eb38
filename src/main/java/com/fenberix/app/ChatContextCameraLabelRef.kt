/*
 * Exposes MainActivity.cameraLabel as a String-to-String function object bound to a receiver, so
 * it can be passed where a lambda is expected.
 */
package com.fenberix.app

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class ChatContextCameraLabelRef(receiver: Any?) :
    FunctionReferenceImpl(
        1,
        receiver,
        MainActivity::class.java,
        "cameraLabel",
        "cameraLabel(Ljava/lang/String;)Ljava/lang/String;",
        0,
    ),
    Function1<String, Any?> {
    /**
     * Casts the receiver to MainActivity.
     */
    override operator fun invoke(p1: String): String =
        (receiver as MainActivity).cameraLabel(p1)
}

/*
 * Bundles a server with callbacks that supply events and camera labels, check access, load
 * thumbnails and open video; toString hides every value.
 */
package com.fenberix.app

import android.widget.ImageView

class NativeChatContext(
    val server: FrigateServer,
    val events: () -> List<NativeEvent>,
    val cameraLabel: (String?) -> String,
    val sourceValid: () -> Boolean,
    val allowed: (NativeEvent) -> Boolean,
    val cameraAllowed: (String?) -> Boolean,
    val thumbnail: (NativeEvent, ImageView) -> Unit,
    val openVideo: (NativeEvent) -> Unit,
) {
    override fun toString(): String = "NativeChatContext([redacted])"
}

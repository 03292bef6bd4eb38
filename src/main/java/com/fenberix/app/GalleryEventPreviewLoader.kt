/*
 * Forwards a gallery event and its preview ImageView to the activity's loadEventPreview, as a
 * two-argument function value.
 */
package com.fenberix.app

import android.widget.ImageView

internal class GalleryEventPreviewLoader(private val activity: MainActivity) : (NativeEvent, ImageView) -> Unit {
    override fun invoke(event: NativeEvent, preview: ImageView) {
        activity.loadEventPreview(event, preview)
    }
}

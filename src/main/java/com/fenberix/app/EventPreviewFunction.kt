/*
 * Function object that forwards an event and image view to the activity's preview loader.
 */
package com.fenberix.app

import android.widget.ImageView

internal class EventPreviewFunction(private val activity: MainActivity) : (NativeEvent, ImageView) -> Unit {
    override fun invoke(event: NativeEvent, view: ImageView) = activity.loadEventPreview(event, view)
}

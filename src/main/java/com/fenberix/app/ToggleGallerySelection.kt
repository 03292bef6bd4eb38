/*
 * Exposes the activity's toggleGallerySelection as a function that takes the gallery event to
 * toggle.
 */
package com.fenberix.app

internal class ToggleGallerySelection(private val activity: MainActivity) : (NativeEvent) -> Unit {
    override fun invoke(event: NativeEvent) {
        activity.toggleGallerySelection(event)
    }
}

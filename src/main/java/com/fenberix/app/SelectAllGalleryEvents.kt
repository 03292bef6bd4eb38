/*
 * Exposes the activity's selectAllGalleryEvents as a no-argument function value.
 */
package com.fenberix.app

internal class SelectAllGalleryEvents(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.selectAllGalleryEvents()
    }
}

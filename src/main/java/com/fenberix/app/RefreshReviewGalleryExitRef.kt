/*
 * Exposes MainActivity.exitGallerySelection as a no-argument function value.
 */
package com.fenberix.app

class RefreshReviewGalleryExitRef(private val receiver: MainActivity) : () -> Unit {
    override fun invoke() {
        receiver.exitGallerySelection()
    }
}

/*
 * Exposes MainActivity.startGallerySelection as a no-argument function value.
 */
package com.fenberix.app

class RefreshReviewGallerySelectionRef(private val receiver: MainActivity) : () -> Unit {
    override fun invoke() {
        receiver.startGallerySelection()
    }
}

/*
 * Exposes MainActivity.requestGalleryUnmark as a no-argument function value.
 */
package com.fenberix.app

class RefreshGalleryUnmarkRef(private val receiver: MainActivity) : () -> Unit {
    override fun invoke() {
        receiver.requestGalleryUnmark()
    }
}

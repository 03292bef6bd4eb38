package com.fenberix.app

/**
 * Asks the activity to unmark the gallery each time it is invoked.
 */
class RefreshGalleryUnmarkRef(private val receiver: MainActivity) : kotlin.jvm.functions.Function0<Unit> {
    override fun invoke() {
        receiver.requestGalleryUnmark()
    }
}

/*
 * Wraps the activity's showEventReview as a function that opens the review for a gallery event.
 */
package com.fenberix.app

internal class GalleryEventReviewOpener(private val activity: MainActivity) : (NativeEvent) -> Unit {
    override fun invoke(event: NativeEvent) {
        activity.showEventReview(event)
    }
}

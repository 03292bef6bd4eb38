/*
 * Function object that forwards an event to the activity's showEventReview.
 */
package com.fenberix.app

internal class EventReviewFunction(private val activity: MainActivity) : (NativeEvent) -> Unit {
    override fun invoke(event: NativeEvent) = activity.showEventReview(event)
}

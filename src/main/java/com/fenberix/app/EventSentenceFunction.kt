/*
 * Function object that returns the activity's sentence text for an event.
 */
package com.fenberix.app

internal class EventSentenceFunction(private val activity: MainActivity) : (NativeEvent) -> String {
    override fun invoke(event: NativeEvent): String = activity.eventSentence(event)
}

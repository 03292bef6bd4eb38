/*
 * Declares asynchronous event queries that return a Result: one camera's events between two times
 * in seconds, or a search with an EventSearch.
 */
package com.fenberix.app

interface NvrEventHistory {
    fun loadEvents(token: String, cameraName: String, afterSec: Double, beforeSec: Double, callback: (Result<List<NativeEvent>>) -> Unit)

    fun searchEvents(
        token: String,
        search: EventSearch,
        now: Double,
        before: Double?,
        callback: (Result<List<NativeEvent>>) -> Unit,
    )
}

/*
 * Pairs a source string with the list of events grouped under it.
 */
package com.fenberix.app

data class DetectionGroup(val source: String, val events: List<NativeEvent>)

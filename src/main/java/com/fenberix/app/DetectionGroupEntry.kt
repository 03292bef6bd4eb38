/*
 * Pairs one event with its index and source string, compared by value.
 */
package com.fenberix.app

internal data class DetectionGroupEntry(val index: Int, val event: NativeEvent, val source: String)

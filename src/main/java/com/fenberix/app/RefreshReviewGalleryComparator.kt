/*
 * Orders events newest first by startTime, and those with a null startTime come last.
 */
package com.fenberix.app

import kotlin.comparisons.compareValues

class RefreshReviewGalleryComparator : Comparator<NativeEvent> {
    override fun compare(a: NativeEvent, b: NativeEvent): Int = compareValues(b.startTime, a.startTime)
}

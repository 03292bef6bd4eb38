package com.fenberix.app

import org.junit.Assert.assertEquals
import org.junit.Test

class EventReviewEntryTest {
    /** The gallery selects events by GalleryEvent.key, which must name the same review entry. */
    @Test
    fun entryKeyMatchesTheGalleryKeyOfItsEvent() {
        val source = eventReviewSourceKey("""["frigate","http://nvr:5000","porch"]""")
        val event = NativeEvent("1700000000.5-abc", "porch", "Person", "person", null, "10:00", 1_700_000_000.5, null, null)

        val entry = EventReviews().put(source, event, "Porch", now = 1L).entries.single()

        assertEquals(GalleryEvent(source, event, "Porch").key, entry.key)
    }
}

package com.fenberix.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The given R.java ids resolve, through the linked resources apk, to the values in res/. */
@RunWith(RobolectricTestRunner::class)
class AlertLabelResourcesTest {
    @Test
    fun alertLabelsComeFromTheLinkedStrings() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals("Vehicle", localizedAlertLabel(context, "Truck"))
        assertEquals("New event", localizedAlertLabel(context, ""))
        assertEquals("raccoon", localizedAlertLabel(context, "raccoon"))
    }
}

/*
 * Checks, on Robolectric's application context, the pure rules under alerts, widgets and
 * shortcuts: NotificationPolicy's hour windows, label categories and camera filter, its cooldown,
 * the choice of new alerts, the Pro gate on stored filters and the channel choice, shortcut intent
 * targets and the events widget's pick of newest events. Times of day are minutes since midnight
 * and cooldown times are milliseconds. The tests that bind billing rely on unbind running after
 * each one.
 */
package com.fenberix.app

import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules alerts, widgets and shortcuts rest on. */
@RunWith(RobolectricTestRunner::class)
class AlertRulesTest {
    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * Runs after every test, so the bindBilling(true) of one test never reaches the next.
     */
    @After
    fun unbind() = bindBilling(null)

    @Test
    fun windowsWrapMidnightEndExclusiveAndEqualBoundsMeanAllDay() {
        val quiet = NotificationPolicy(quietHours = true)
        // With quietHours on, 23:00 (1380) and 06:59 (419) are silent but 07:00 (420) is not, so
        // the quiet window crosses midnight and its end is exclusive.
        assertTrue(quiet.silent(23 * 60))
        assertTrue(quiet.silent(6 * 60 + 59))
        assertFalse(quiet.silent(7 * 60))
        assertFalse(NotificationPolicy().silent(23 * 60))
        // Active hours 08:00 to 18:00: minute 480 is accepted, minute 1080, the end, is refused.
        val active = NotificationPolicy(activeHours = true, activeStart = 8 * 60, activeEnd = 18 * 60)
        assertTrue(active.accepts("cam", "person", 8 * 60))
        assertFalse(active.accepts("cam", "person", 18 * 60))
        // Equal bounds (600, 600) cover the whole day, so minute 3 is inside.
        assertTrue(minuteInWindow(3, 600, 600))
    }

    @Test
    fun labelsFallIntoCategoriesAndTheCameraSetFilters() {
        // Categories ignore case: "Person" maps to person, "dog" to animal, "truck" to vehicle,
        // and an unknown label such as "package" to other.
        assertEquals(listOf("person", "animal", "vehicle", "other"), listOf("Person", "dog", "truck", "package").map(::notificationCategory))
        val policy = NotificationPolicy(categories = setOf("animal"), cameras = setOf("@home:porch"))
        // A cat on the listed camera passes, a car fails the category and a cat on another camera
        // fails the camera set; the default policy lets anything through.
        assertTrue(policy.accepts("@home:porch", "cat", 0))
        assertFalse(policy.accepts("@home:porch", "car", 0))
        assertFalse(policy.accepts("@home:yard", "cat", 0))
        assertTrue(NotificationPolicy().accepts("any", "package", 0))
    }

    @Test
    fun cooldownHoldsBackTheSameKindUntilItPasses() {
        // The cooldown is 60 s: 100000 − 50000 = 50000 ms is too soon, and 110000 − 50000 = 60000
        // ms is allowed, so the bound is inclusive.
        val policy = NotificationPolicy(cooldownSeconds = 60)
        assertTrue(policy.cooldownAllows(100_000, 0))
        assertFalse(policy.cooldownAllows(100_000, 50_000))
        assertTrue(policy.cooldownAllows(110_000, 50_000))
    }

    @Test
    fun newAlertsDropEarlyHiddenAndPostedOnesOnceEachOldestFirst() {
        val alerts = listOf(
            CameraAlert("b", "porch", "person", 20.0), CameraAlert("a", "porch", "person", 15.0),
            CameraAlert("b", "porch", "car", 25.0), CameraAlert("early", "porch", "person", 5.0),
            CameraAlert("hidden", "yard", "person", 30.0), CameraAlert("posted", "porch", "person", 30.0),
        )
        // From the six alerts: "early" starts at 5.0 before 10.0, "hidden" is on the hidden camera
        // yard, "posted" was already posted, and the second "b" (car, 25.0) repeats an id; what is
        // left comes oldest first, a at 15.0 then b at 20.0.
        val fresh = newCameraAlerts(alerts, 10.0, setOf("yard"), setOf("posted"))
        assertEquals(listOf("a" to "person", "b" to "person"), fresh.map { it.id to it.label })
    }

    @Test
    fun filtersApplyOnlyWithProAndChannelsFollowSoundAndVibration() {
        val settings = context.getSharedPreferences("fenberix-settings", 0)
        settings.edit().putBoolean("alertType:person", false).putBoolean("alertSound", false).commit()
        // Without Pro the stored filters are ignored and the policy equals the default, even with
        // person switched off.
        assertEquals(NotificationPolicy(), CameraNotifications.policy(context))
        bindBilling(true)
        assertFalse("person" in CameraNotifications.policy(context).categories)
        // With alert sound off the vibrating quiet channel is chosen, and a silent alert takes the
        // still one.
        assertEquals("camera-alerts-quiet-vibrate-v2", CameraNotifications.selectedChannel(context))
        assertEquals("camera-alerts-quiet-still-v2", CameraNotifications.selectedChannel(context, silent = true))
    }

    @Test
    fun shortcutIntentsAreTakenOnlyWithTheirActionAndAHashedId() {
        val key = CameraArrangement.key("frigate", "http://nvr", "porch")
        assertEquals(cameraShortcutId(key), CameraShortcuts.target(CameraShortcuts.intentFor(context, key)))
        // A plain, unhashed id is refused with the right action, and the right id is refused under
        // another action.
        assertNull(CameraShortcuts.target(Intent(CameraShortcuts.ACTION).putExtra(CameraShortcuts.EXTRA_ID, "camera-porch")))
        assertNull(CameraShortcuts.target(Intent(Intent.ACTION_VIEW).putExtra(CameraShortcuts.EXTRA_ID, cameraShortcutId(key))))
        assertNull(cameraWidgetTarget("[\"frigate\",\"http://nvr\"]"))
    }

    @Test
    fun eventsWidgetKeepsTheTwoNewestDistinctEvents() {
        fun item(id: String, start: Double) = CollectionWidgetItem("k", "Porch", event = NativeEvent(id, "porch", "person", "person", null, "", start, null, null, null))
        // The duplicate "b" at 3.0 counts once, and the two newest are kept newest first, so "a"
        // at 1.0 falls out; a blank event id has no identity.
        val latest = CollectionWidgetReader.latest(listOf(item("a", 1.0), item("b", 3.0), item("b", 3.0), item("c", 2.0)))
        assertEquals(listOf("b", "c"), latest.map { it.event!!.id })
        assertNull(CollectionWidgetEvents.identity(item(" ", 1.0)))
    }
}

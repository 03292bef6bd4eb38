package com.fenberix.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ServiceInfo
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import java.io.File
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * Alerts against the Frigate stand-in: turned on in Settings → Alerts, a new event on the server
 * is posted by CameraAlertWorker as WorkManager runs it; the filters, active and quiet hours; the
 * test notification; the continuous monitor behind the trial or Pro.
 */
@RunWith(RobolectricTestRunner::class)
class AlertsTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val frigate = FrigateStandIn()
    private lateinit var server: FrigateServer
    private val controllers = mutableListOf<ActivityController<MainActivity>>()
    /**
     * The notifications posted so far, as Robolectric's shadow NotificationManager records them.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun start() {
        TestAndroidKeyStore.install()
        startWorkManager(context)
        server = frigate.signIn(context, "Home")
        // Every test starts with no events on the server.
        events()
    }

    @After
    fun stop() {
        controllers.forEach { it.pause().stop().destroy() }
        bindBilling(null)
        frigate.close()
    }

    // ---- the host ----

    private fun event(id: String, camera: String, label: String, start: Double = System.currentTimeMillis() / 1000.0) =
        JSONObject().put("id", "%.3f-%s".format(Locale.ROOT, start, id)).put("camera", camera).put("label", label)
            .put("sub_label", JSONObject.NULL).put("start_time", start).put("end_time", start + 10).put("has_clip", true)
            .put("has_snapshot", true).put("top_score", 0.8).put("zones", JSONArray()).put("data", JSONObject().put("type", "object"))

    /** The stand-in's events, read again on every request. */
    private fun events(vararg events: JSONObject) = File(frigate.data, "events.json").writeText(JSONArray(events.toList()).toString())

    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().also {
        controllers += it
        // Idles past LOADING_MIN_VISIBLE_MS so the loading view has had its minimum time on
        // screen.
        ShadowLooper.idleMainLooper(LOADING_MIN_VISIBLE_MS, TimeUnit.MILLISECONDS)
    }.get()

    private fun View.click(text: String) {
        // The last view showing the text is taken, then its nearest clickable ancestor is clicked,
        // so a label inside a row clicks the row.
        ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.last()
            .let { view -> generateSequence(view) { it.parent as? View }.first { it.isClickable }.performClick() }
        ShadowLooper.idleMainLooper()
    }

    /** Settings tab → Alerts: the sheet's content. */
    private fun alerts(activity: MainActivity = launch()): View {
        activity.window.decorView.click(Tab.Settings.label)
        activity.window.decorView.click(context.getString(R.string.alerts))
        // The sheet opens as a dialog, so its content is the latest dialog's decor view.
        return ShadowDialog.getLatestDialog().window!!.decorView
    }

    private fun View.tap(tag: String) {
        // Fails with the tag's name when no view carries it, rather than with a bare null error.
        requireNotNull(findViewWithTag<View>(tag)) { "no view $tag" }.performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun allowPosting() = shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    // ---- the jobs ----

    @Test
    fun newEventOnTheServerIsPostedWithItsCameraLabelAndSnapshot() {
        allowPosting()
        // The Cameras tab puts the cameras in the saved order the free tier counts; the first
        // decoded live video (which Robolectric does not decode) starts the trial alerts run under.
        val activity = launch()
        activity.window.decorView.click(Tab.Cameras.label)
        // Waits until the front door camera's key is in the saved order, which the Cameras tab
        // writes.
        until { CameraArrangement.key("frigate", server.baseUrl, "front_door") in CameraArrangementStore(context).savedOrder() }
        PremiumRuntime.decodedLive(context)
        alerts(activity).tap("alert-enabled")
        assertTrue(CameraNotifications.enabled(context))
        val person = event("visitor", "front_door", "person")
        // The event starts now, by the default start.
        events(person)
        // The next start of the app checks at once, through WorkManager.
        launch()
        // reportOnline is called on every pass, so the worker's check is retried until a
        // notification appears.
        until { reportOnline(context); notifications.isNotEmpty() }
        val alert = notifications.single()
        // The title joins the camera name, with its underscore shown as a space, and the server's
        // name "Home".
        assertEquals("front door · Home", alert.title())
        assertTrue(alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains(context.getString(R.string.activity_person)))
        assertNotNull(alert.extras.get(Notification.EXTRA_PICTURE))
        // A tap opens the event in the app.
        assertEquals(server.qualify(person.getString("id")), shadowOf(alert.contentIntent).savedIntent.getStringExtra(CameraNotifications.EVENT_ID))
    }

    @Test
    fun filtersAndActiveHoursWithholdAnAlertAndQuietHoursPostItSilently() {
        allowPosting()
        val settings = context.getSharedPreferences("fenberix-settings", 0)
        CameraNotifications.configure(context, true)
        events(event("dog", "front_door", "dog"))
        // Each check must return true; the count of posted notifications is what the steps below
        // compare.
        fun check(): Int { assertTrue(CameraNotifications.check(context) { false }); return notifications.size }
        // Without Pro or a trial nothing is checked.
        assertEquals(0, check())
        bindBilling(true)
        // The current minute of the day, from the device clock, so the hour windows below are set
        // around the real time.
        val minute = Calendar.getInstance().let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }
        // Wraps past midnight: at minute 1400, later(60) is 1460 % 1440 = 20.
        fun later(minutes: Int) = (minute + minutes) % 1_440
        settings.edit().putBoolean("alertType:animal", false).commit()
        // With the animal category off, the dog event is withheld.
        assertEquals(0, check())
        settings.edit().putBoolean("alertType:animal", true).putBoolean("alertAllCameras", false)
            .putStringSet("alertCameras", setOf(server.qualify("driveway"))).commit()
        // Animals are back on, but only the driveway camera is watched and the event is on
        // front_door.
        assertEquals(0, check())
        settings.edit().putBoolean("alertAllCameras", true).putBoolean("alertActiveHours", true)
            .putInt("alertActiveStart", later(60)).putInt("alertActiveEnd", later(120)).commit()
        // Active hours from one to two hours ahead leave the present minute outside, so nothing
        // posts.
        assertEquals(0, check())
        settings.edit().putBoolean("alertActiveHours", false).putBoolean("alertQuietHours", true)
            .putInt("alertQuietStart", later(1_380)).putInt("alertQuietEnd", later(60)).commit()
        assertEquals(1, check())
        assertEquals("camera-alerts-quiet-still-v2", notifications.single().channelId)
        // Posted once: the next check finds it already posted.
        assertEquals(1, check())
    }

    @Test
    fun testNotificationIsRefusedUntilAndroidLetsTheAppPost() {
        val sheet = alerts()
        sheet.tap("alert-test")
        // Without the POST_NOTIFICATIONS grant the test tap only shows the blocked toast and posts
        // nothing.
        assertEquals(context.getString(R.string.notifications_blocked), ShadowToast.getTextOfLatestToast())
        assertTrue(notifications.isEmpty())
        allowPosting()
        sheet.tap("alert-test")
        // Once granted, the same tap posts the test notification and confirms with a toast.
        assertEquals(context.getString(R.string.alert_test_sent), ShadowToast.getTextOfLatestToast())
        assertEquals(context.getString(R.string.test_title), notifications.single().title())
    }

    @Test
    fun monitorRunsInTheForegroundOnlyWithProAndStopsFromItsNotification() {
        allowPosting()
        // Binding billing as false is the free tier, which this test has no trial for.
        bindBilling(false)
        val sheet = alerts()
        // Alerts are turned on first, before the monitor switch is tried.
        sheet.tap("alert-enabled")
        val monitor = sheet.findViewWithTag<SwitchCompat>("alert-monitor")
        // The free tier without a trial is refused: the paywall opens and no service starts.
        monitor.performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(monitor.isChecked)
        assertEquals("com.fenberix.app.PremiumAccessActivity", shadowOf(context).nextStartedActivity.component?.className)
        assertNull(shadowOf(context).nextStartedService)

        // With Pro the same tap checks the switch and starts the monitor service.
        bindBilling(true)
        monitor.performClick()
        assertTrue(monitor.isChecked)
        val started = shadowOf(context).nextStartedService
        assertEquals(CameraAlertMonitorService::class.java.name, started.component?.className)
        // The service is built from the intent the switch started, so it runs as the app asked for
        // it.
        val service = Robolectric.buildService(CameraAlertMonitorService::class.java, started).create()
        try {
            service.startCommand(0, 1)
            assertTrue(CameraAlertMonitorService.running)
            // It runs in the foreground with the data sync type.
            assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, service.get().foregroundServiceType)
            // The notification's stop action ends it.
            val notification = shadowOf(service.get()).lastForegroundNotification
            // The stop action's saved intent is delivered as the next start command, and the
            // service then stops itself.
            service.withIntent(shadowOf(notification.actions.single().actionIntent).savedIntent).startCommand(0, 2)
            assertTrue(shadowOf(service.get()).isStoppedBySelf)
        } finally {
            // Destroyed in finally, so a failed assertion still releases the service before the
            // running flag is checked.
            service.destroy()
        }
        assertFalse(CameraAlertMonitorService.running)
        // Switching the monitor off stops the service through the context.
        monitor.performClick()
        assertEquals(CameraAlertMonitorService::class.java.name, shadowOf(context).nextStoppedService.component?.className)
    }
}

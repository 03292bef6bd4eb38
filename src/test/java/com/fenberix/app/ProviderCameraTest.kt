package com.fenberix.app

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.net.Uri
import android.view.View
import android.widget.ScrollView
import java.io.File
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The provider camera screen (live, the day's history, thumbnails, the day picker,
 * picture-in-picture) against the Scrypted stand-in, a recording played and exported, and the
 * providers' events as the Events tab, the notifications and the widgets read them.
 */
@RunWith(RobolectricTestRunner::class)
class ProviderCameraTest : LauncherTest() {
    private val scrypted = ScryptedStandIn()
    private var shinobi: ShinobiStandIn? = null
    private val now = System.currentTimeMillis() / 1000.0

    /** Today's history: a person recording of a minute that began three minutes ago, a vehicle seen during it. */
    private val recordingStart = maxOf(providerTimelineDay(System.currentTimeMillis()).start + 1, now - 180).toLong().toDouble()

    @After
    fun stop() {
        bindBilling(null)
        scrypted.close()
        shinobi?.close()
    }

    private fun saveScrypted(): ProviderCamera {
        val row = { label: String, start: Double, duration: Int -> JSONObject().put("label", label).put("start", start).put("duration", duration) }
        File(scrypted.data, "history.json").writeText(JSONObject().put("front", JSONObject()
            .put("events", JSONArray().put(row("vehicle", recordingStart + 10, 5)))
            .put("recordings", JSONArray().put(row("person", recordingStart, 60)))).toString())
        val connection = ScryptedConnection(scrypted.endpoint, scrypted.token, scrypted.pin, listOf(ScryptedCamera("front", "Front Door")))
        ScryptedStore(context).save(connection)
        return ProviderCamera("front", "Front Door", scrypted = connection)
    }

    /** Signs in to the Shinobi stand-in and saves Driveway with a history key, as its setup screen does. */
    private fun saveShinobi(): ProviderCamera {
        val standIn = ShinobiStandIn().also { shinobi = it }
        val key = ShinobiClient(standIn.url, "").use { api ->
            val session = api.login("admin@example.com", "secret")
            api.createLiveKey(session.selected(api.cameras(session).filter { it.id == "driveway" }), history = true)
        }
        ShinobiStore(context).save(key)
        return ProviderCamera("driveway", "Driveway", key)
    }

    /** The camera page as the camera menu opens it for a Pro user. */
    private fun open(camera: ProviderCamera) = bindBilling(true).let {
        start(ProviderCameraActivity::class.java, Intent(context, ProviderCameraActivity::class.java).putExtra("cameraKey", camera.key))
            .also { page -> until { page.shows("person") } }
    }

    @Test
    fun aProUserOpensTheCameraPageFromTheCameraMenu() {
        val camera = saveScrypted()
        bindBilling(true)
        val main = camerasTab()
        until { main.shows("Front Door") }
        main.tap(text(R.string.settings))
        ShadowDialog.getLatestDialog().window!!.decorView.tap(text(R.string.camera_functions_title))
        val functions = ShadowDialog.getLatestDialog().window!!.decorView
        until { functions.shows(text(R.string.capability_open_camera)) }
        functions.tap(text(R.string.capability_open_camera))

        val page = next(ProviderCameraActivity::class.java)
        assertEquals(camera.key, page.intent.getStringExtra("cameraKey"))
        until { page.shows("vehicle") && page.shows("person") }
        assertNotNull(scrypted.printed("stream front ", idle = ::idle))
    }

    @Test
    fun theCameraPageShowsThumbnailsADayPickerAndPictureInPicture() {
        val page = open(saveScrypted())
        page.tap(text(R.string.provider_recordings))
        assertTrue(scrypted.printed("thumbnail front ", idle = ::idle) != null)
        page.tap(text(R.string.timeline_date_title))
        assertTrue(ShadowDialog.getLatestDialog() is TimelineDateSheet)
        ShadowDialog.getLatestDialog().dismiss()

        // Back to live scrolls the live picture into view again.
        val live = page.window.decorView.findViewWithTag<View>("provider-camera-live")
        val scroll = generateSequence(live) { it.parent as? View }.filterIsInstance<ScrollView>().first()
        val liveArea = Rect(0, 0, live.width, live.height).also { scroll.offsetDescendantRectToMyCoords(live, it) }
        scroll.scrollTo(0, 10_000)
        assertTrue(scroll.scrollY > 0)
        page.tap(text(R.string.live))
        // The scroll is animated: it runs as frames are drawn.
        repeat(20) { idle(); scroll.computeScroll() }
        assertTrue(scroll.scrollY <= liveArea.top)

        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        page.tap(text(R.string.live_pip_enter))
        assertTrue(page.isInPictureInPictureMode)
    }

    /** The vehicle seen during the recording opens that recording; its clip downloads, validated, ready to share. */
    @Test
    fun anEventOpensItsRecordingWhoseClipExports() {
        val camera = saveScrypted()
        open(camera).tap("vehicle")
        val player = next(ProviderVideoActivity::class.java)
        val clip = requireNotNull(scrypted.printed("clip front ", idle = ::idle)).substringAfterLast(' ')
        assertEquals(clip, player.intent.getStringExtra("recording"))

        val recording = ProviderRepository().use { it.history(camera, recordingStart, recordingStart + 1) }.recordings.single()
        val file = recordingVideoClient(camera).use { it.download(recording, File(context.cacheDir, "scrypted-video/original")) }
        assertArrayEquals(File(scrypted.data, "media/front.mp4").readBytes(), file.readBytes())
        assertEquals("video/mp4", FrigateVideoSharing.intent(context, file).type)
        assertEquals("content", FrigateVideoSharing.intent(context, file).getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)?.scheme)
    }

    /** A Shinobi event on the Events tab plays the video that began with it. */
    @Test
    fun aProviderEventOnTheEventsTabPlaysItsVideo() {
        saveShinobi()
        val main = launch().apply { tap(Tab.Events.label) }
        // The newest event, the car, comes first.
        val car = { main.shown().firstOrNull { it.contentDescription?.startsWith("Review play · Driveway") == true } }
        until { car() != null }
        main.tap(car()!!.contentDescription.toString())
        until { shadowOf(context).peekNextStartedActivity() != null }
        next(ProviderVideoActivity::class.java)
        assertNotNull(shinobi!!.printed("video driveway ", idle = ::idle))
    }

    /**
     * Frigate fills its page of 100 events within minutes, while the Shinobi events beside them go
     * back 40 minutes: the next page goes on from Frigate's oldest event, so one in between comes in.
     */
    @Test
    fun theNextEventsPageGoesOnFromFrigatesOldestEvent() = FrigateStandIn("--user", "admin", "--password", "pw").use { frigate ->
        saveShinobi()
        val event = { id: String, start: Double ->
            JSONObject().put("id", "%.6f-%s".format(Locale.ROOT, start, id)).put("camera", "front_door").put("label", "person")
                .put("start_time", start).put("end_time", start + 5).put("has_clip", true).put("has_snapshot", true)
                .put("top_score", 0.8).put("zones", JSONArray()).put("data", JSONObject().put("type", "object"))
        }
        val between = event("between", now - 1_500)
        File(frigate.data, "events.json").writeText(JSONArray((1..100).map { event("e$it", now - 5.0 * it) } + between).toString())
        val server = frigate.signIn(context, "Home")
        bindBilling(true)
        val main = launch().apply { tap(Tab.Events.label) }
        val more = { main.window.decorView.findViewWithTag<View>("review-more") }
        until { more() != null }
        more()!!.performClick()
        until { main.window.decorView.findViewWithTag<View>("review-event:${server.qualify(between.getString("id"))}") != null }
    }

    /**
     * The events that notifications and widgets read: both providers' detections newest first,
     * Scrypted's detection recordings among them but not its plain ones; a refused source marks
     * the batch incomplete and keeps the others' events.
     */
    @Test
    fun eventsOfBothProvidersMergeNewestFirst() {
        val cameras = listOf(saveScrypted(), saveShinobi())
        val (events, failed) = ProviderRepository.events(cameras, now - 7200, now + 60)
        assertFalse(failed)
        assertEquals(listOf("vehicle", "person", "car", "motion"), events.map { it.objectLabel })
        assertEquals(cameras.map { it.qualifiedId }, events.map { it.camera }.distinct())

        val refused = ProviderCamera("front", "Front Door", scrypted = ScryptedConnection(scrypted.endpoint, "x".repeat(32), scrypted.pin, emptyList()))
        val batch = ProviderRepository.eventBatch(listOf(refused, cameras[1]), now - 7200, now + 60)
        assertTrue(batch.failed)
        assertEquals(listOf("car", "motion"), batch.events.map { it.objectLabel })
    }

    /** Zooming out sends a step outward, as zooming in sends one inward. */
    @Test
    fun zoomOutSendsAStepOutward() {
        val cameras = File(scrypted.data, "cameras.json")
        cameras.writeText(cameras.readText().replace("\"zoom\": false", "\"zoom\": true"))
        val camera = saveScrypted()
        ProviderRepository().use { it.ptz(camera, "zoom_out") }
        assertEquals("ptz front {\"zoom\": -0.1}", scrypted.printed("ptz front", idle = ::idle))
    }

    /**
     * The day is a calendar day (23 hours when clocks go forward), read in one-day pages; an event
     * opens the last recording covering it; full pages are split until they are not.
     */
    @Test
    fun dayTimelineRules() {
        val paris = TimeZone.getTimeZone("Europe/Paris")
        val springDay = providerTimelineDay(1711843200000L, paris)
        assertEquals(23 * 3600.0, springDay.end - springDay.start, 0.0)
        val pages = mutableListOf<Pair<Double, Double>>()
        providerDayHistory(0.0, 25 * 3600.0) { start, end -> pages += start to end; ProviderHistoryPage(emptyList(), emptyList()) }
        assertEquals(listOf(0.0 to 86_400.0, 86_400.0 to 90_000.0), pages)

        val item = { id: String, start: Double, end: Double, recording: Boolean -> ProviderHistoryItem(id, "c", start, end, "x", recording) }
        val items = listOf(item("a", 0.0, 100.0, true), item("b", 50.0, 80.0, true), item("e", 60.0, 60.0, false))
        assertEquals("b", providerTimelineClipAt(items, 60.0)?.id)
        assertEquals("a", providerTimelineClipAt(items, 90.0)?.id)

        val ranges = mutableListOf<Pair<Double, Double>>()
        scryptedHistory(0.0, 1000.0) { start, end ->
            ranges += start to end
            val rows = (0 until if (end - start > 250) 100 else 10).map { item("$start-$it", start + it, start + it, false) }
            ProviderHistoryPage(rows, emptyList())
        }
        // The later half is read first, so the newest rows come in before any budget runs out.
        assertEquals(listOf(0.0 to 1000.0, 500.0 to 1000.0, 750.0 to 1000.0, 500.0 to 750.0, 0.0 to 500.0, 250.0 to 500.0, 0.0 to 250.0), ranges)
    }
}

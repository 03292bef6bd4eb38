package com.fenberix.app

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.EditText
import android.widget.TextView
import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import java.io.File
import java.io.IOException
import java.net.ConnectException
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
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
import java.util.concurrent.TimeUnit

/**
 * The Events tab against the Frigate stand-in, as a user reaches it from the launcher: the gallery
 * of recent events, the review sheet, the quick save or share of one event, the event player, the
 * camera's recording timeline, the excerpt export and the notifications inbox; then the rules they
 * rest on (the note's length, the free tier's day of history, which failed transfer offers retry).
 */
@RunWith(RobolectricTestRunner::class)
class EventsTabTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val frigate = FrigateStandIn("--user", "admin", "--password", "pw")
    private lateinit var server: FrigateServer
    private val now = System.currentTimeMillis() / 1000.0

    /** Recent events of the stand-in: a group of two on the front door, a car an hour ago, a dog three days ago. */
    private val alice = event("alice", "front_door", "person", now - 600, now - 585, sub = "Alice", description = "A person walks up to the door.")
    private val visitor = event("visitor", "front_door", "person", now - 630, now - 620)
    private val car = event("car", "driveway", "car", now - 3_600, now - 3_570)
    private val old = event("old", "driveway", "dog", now - 3 * 86_400, now - 3 * 86_400 + 20)
    private val noClip = event("noclip", "driveway", "car", now - 7_200, now - 7_190, clip = false)

    @Before
    fun save() {
        TestAndroidKeyStore.install()
        if (!WorkManager.isInitialized()) Robolectric.setupContentProvider(InitializationProvider::class.java)
        clearFileProviderRoots()
        File(frigate.data, "events.json").writeText(JSONArray(listOf(alice, visitor, car, old, noClip)).toString())
        // The driveway camera's clips are the sample clip too.
        File(frigate.data, "media/front_door.mp4").copyTo(File(frigate.data, "media/driveway.mp4"))
        File(frigate.data, "recordings.json").writeText(
            JSONObject().put("front_door", JSONArray().put(JSONArray().put(now - 4 * 86_400).put(now)))
                .put("driveway", JSONArray().put(JSONArray().put(now - 4 * 86_400).put(now))).toString(),
        )
        server = frigate.signIn(context, "Home")
    }

    @After
    fun stop() = frigate.close()

    private fun event(id: String, camera: String, label: String, start: Double, end: Double?, sub: String? = null, description: String? = null, clip: Boolean = true) =
        JSONObject().put("id", "%.6f-%s".format(java.util.Locale.ROOT, start, id)).put("camera", camera).put("label", label)
            .put("sub_label", sub?.let { JSONArray().put(it).put(0.9) } ?: JSONObject.NULL)
            .put("start_time", start).put("end_time", end ?: JSONObject.NULL).put("has_clip", clip).put("has_snapshot", true)
            .put("top_score", 0.8).put("zones", JSONArray()).put("data", JSONObject().put("type", "object").also { data ->
                description?.let { data.put("description", it) }
            })

    /** The id the app gives a stand-in event: qualified by the saved server. */
    private fun id(event: JSONObject) = server.qualify(event.getString("id"))

    // ---- driving the app ----

    private fun launch(intent: Intent = Intent(context, MainActivity::class.java)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also {
            ShadowLooper.idleMainLooper(LOADING_MIN_VISIBLE_MS, TimeUnit.MILLISECONDS)
        }

    /** The launcher on the Events tab, its first page of events loaded. */
    private fun events(launcher: ActivityController<MainActivity> = launch()): MainActivity = launcher.get().also { activity ->
        tapText(activity, Tab.Events.label)
        until { find("review-event:${id(alice)}") != null }
    }

    private fun roots(): List<View> = WindowManagerGlobal.getInstance().windowViews.filter { it.isAttachedToWindow }

    /** The view with a tag in the topmost window that has it. */
    private fun find(tag: String): View? = roots().asReversed().firstNotNullOfOrNull { it.findViewWithTag<View>(tag) }

    private fun view(tag: String): View = requireNotNull(find(tag)) { "no view $tag" }

    private fun tap(tag: String) {
        view(tag).performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun text(tag: String) = (view(tag) as TextView).text.toString()

    private fun tapText(activity: MainActivity, label: String) {
        val found = ArrayList<View>()
        activity.window.decorView.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT)
        (found.last().parent as View).performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    private fun reviews() = EventReviewStore(context).load()

    private fun MainActivity.started(): Intent? = shadowOf(this).nextStartedActivity

    // ---- jobs ----

    /** The gallery lists the last day's events newest first; the older one stays behind the free tier's limit. */
    @Test
    fun galleryListsRecentEventsAndTheHistoryLimit() {
        events()
        val cards = roots().flatMap { it.tagged("review-event:") }
        assertEquals(listOf(alice, visitor, car, noClip).map { "review-event:${id(it)}" }, cards)
        assertNotNull(find("events-history-limit"))
        assertNull(find("review-event:${id(old)}"))
    }

    /** Each list keeps its place: back from the reviewed events, the gallery is where it was left. */
    @Test
    fun galleryKeepsItsPlaceAcrossTheReviewedList() {
        events()
        val scroll = view("events-page").parent.parent as android.widget.ScrollView
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        val place = (scroll.getChildAt(0).height - scroll.height) / 2
        scroll.scrollTo(0, place)
        tap("review-only")
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        tap("review-all")
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        assertTrue(place > 0)
        assertEquals(place, scroll.scrollY)
    }

    /** Filters: the camera and kind chips narrow the list; the reviewed chip lists marked events only. */
    @Test
    fun filtersAndTheReviewedChip() {
        events()
        tap("review-filters")
        tap("event-filter:${server.qualify("driveway")}")
        tap("event-filter:Vehicle")
        tap("event-filters-apply")
        until { find("review-event:${id(alice)}") == null && find("review-event:${id(car)}") != null }
        assertNotNull(find("review-event:${id(noClip)}"))

        tap("review-only")
        assertEquals("Review empty", (roots().flatMap { it.texts() }.first { it.startsWith("Review empty") }))
    }

    /** Selection: select all, mark them reviewed, then unmark after confirming. */
    @Test
    fun selectionMarksAndUnmarksEvents() {
        events()
        tap("gallery-selection-start")
        tap("gallery-selection-all")
        assertEquals(4, roots().flatMap { it.tagged("gallery-card:") }.size)
        tap("gallery-selection-mark")
        assertEquals(4, reviews().entries.size)
        assertNull(find("gallery-selection-actions"))

        tap("gallery-selection-start")
        tap("gallery-select:${selectionKey(alice)}")
        tap("gallery-selection-unmark")
        dialog().window!!.decorView.findViewWithTag<View>("gallery-unmark-confirm").performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(3, reviews().entries.size)
        assertTrue(reviews().entries.none { it.eventId == id(alice) })
    }

    /** Batch share: the selected events' clips are fetched from the server and offered to share together. */
    @Test
    fun selectionIsSharedAsOneBatch() {
        val activity = events()
        tap("gallery-selection-start")
        tap("gallery-select:${selectionKey(alice)}")
        tap("gallery-select:${selectionKey(car)}")
        tap("gallery-selection-share")
        var chooser: Intent? = null
        until { activity.started()?.also { chooser = it } != null }
        val share = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.action)
        assertEquals(2, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.size)
        assertEquals("video/mp4", share.type)
        assertNull(find("gallery-selection-actions"))
    }

    private fun selectionKey(event: JSONObject): String =
        GalleryEvent(
            eventReviewSourceKey(CameraArrangement.key("frigate", server.baseUrl, event.getString("camera"))),
            NativeEvent(id(event), server.qualify(event.getString("camera")), "", "", null, "", event.getDouble("start_time"), null, null),
            "",
        ).key

    /** The review sheet: mark the event, write a note (cut at 200 characters), and the gallery shows both. */
    @Test
    fun reviewSheetMarksAndKeepsANote() {
        events()
        tap("review-options:${id(alice)}")
        tap("review-mark")
        assertEquals(listOf(id(alice)), reviews().entries.map { it.eventId })

        tap("review-options:${id(alice)}")
        tap("review-note")
        (view("review-note-input") as EditText).setText("x".repeat(250))
        assertEquals("Review counter 200", text("review-note-counter"))
        tap("review-note-save")
        assertEquals("x".repeat(200), reviews().entries.single().note)
        assertTrue(roots().flatMap { it.texts() }.contains("x".repeat(200)))
    }

    /** Quick share of one event from its review sheet: its clip is fetched and offered to share. */
    @Test
    fun quickShareOfOneEvent() {
        val activity = events()
        tap("review-options:${id(car)}")
        tap("review-share-video")
        var chooser: Intent? = null
        until { activity.started()?.also { chooser = it } != null }
        val share = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("video/mp4", share.type)
    }

    /** A clip the server does not have fails for good: the error sheet offers no retry. */
    @Test
    fun missingClipFailsWithoutRetry() {
        events()
        tap("review-options:${id(noClip)}")
        tap("review-save-video")
        until { find("event-transfer-message") != null }
        assertNull(find("event-transfer-retry"))
        tap("event-transfer-cancel")
        assertNull(find("event-transfer-message"))
    }

    /** A server out of reach fails with the network hint and Retry. */
    @Test
    fun unreachableServerOffersRetry() {
        events()
        frigate.close()
        tap("review-options:${id(car)}")
        tap("review-share-video")
        until { find("event-transfer-message") != null }
        assertEquals(context.getString(R.string.event_transfer_network_hint), text("event-transfer-message"))
        assertNotNull(find("event-transfer-network"))
        assertNotNull(find("event-transfer-retry"))
    }

    /** Playing an event: the player gets the event's VOD from its server and shows its state; back leaves it. */
    @Test
    fun playbackOfAnEvent() {
        val activity = events()
        (view("review-event:${id(car)}") as ViewGroup).getChildAt(0).performClick()
        ShadowLooper.idleMainLooper()
        val detail = requireNotNull(activity.eventsTab.detail)
        val player = requireNotNull(detail.player)
        assertEquals(
            "${server.baseUrl}/vod/event/${car.getString("id")}/master.m3u8",
            player.currentMediaItem!!.localConfiguration!!.uri.toString(),
        )
        assertTrue(text("event-playback-state").isNotEmpty())

        // Speed: the popup's 2× sets the player's speed.
        tap("event-playback-speed")
        tap("event-speed-2.0")
        assertEquals(2f, player.playbackParameters.speed)

        // Fullscreen: the picture covers the window with the controls floating on it; back returns.
        tap("event-video-fullscreen")
        assertNotNull(find("event-fullscreen"))
        assertNotNull(find("event-fullscreen-overlay"))
        activity.onBackPressedDispatcher.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertNull(find("event-fullscreen"))
        assertNotNull(activity.eventsTab.detail)
        activity.onBackPressedDispatcher.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertNull(activity.eventsTab.detail)
        assertNotNull(find("review-event:${id(car)}"))
    }

    /** A position left in an event is offered back: the player starts there and Restart goes to the start. */
    @Test
    fun playbackResumesWhereItWasLeft() {
        val activity = events()
        val event = activity.eventsTab.events.first { it.id == id(car) }
        val target = EventPlaybackTarget.from(activity.eventsTab.sourceOf(event)!!, event)!!
        EventPlaybackResumeStore(context).record(target, 12_000, 30_000, false)
        (view("review-event:${id(car)}") as ViewGroup).getChildAt(0).performClick()
        ShadowLooper.idleMainLooper()
        val player = activity.eventsTab.detail!!.player!!
        assertEquals(12_000, player.currentPosition)
        assertNotNull(find("event-playback-restart"))
    }

    /** An event video that was playing plays again when the launcher comes back from a pause. */
    @Test
    fun playingEventVideoPlaysAgainAfterAPause() {
        val launcher = launch()
        val activity = events(launcher)
        (view("review-event:${id(car)}") as ViewGroup).getChildAt(0).performClick()
        ShadowLooper.idleMainLooper()
        val player = activity.eventsTab.detail!!.player!!
        assertTrue(player.playWhenReady)
        launcher.pause()
        assertFalse(player.playWhenReady)
        launcher.resume()
        assertTrue(player.playWhenReady)
    }

    /** An event of a detection group shows the group; Next plays the following event in its place. */
    @Test
    fun detectionGroupPlaysItsEventsInTurn() {
        val activity = events()
        (view("review-event:${id(visitor)}") as ViewGroup).getChildAt(0).performClick()
        ShadowLooper.idleMainLooper()
        assertNotNull(find("detection-group-filmstrip"))
        tap("detection-group-next")
        assertEquals(id(alice), activity.eventsTab.detail!!.event.id)
        assertTrue(activity.eventsTab.detail!!.player!!.currentMediaItem!!.localConfiguration!!.uri.toString().contains(alice.getString("id")))
    }

    /** The camera's timeline plays the recording around the event, and the same moment opens on another camera. */
    @Test
    fun timelineOfTheCameraAndTheSameMomentElsewhere() {
        val activity = events()
        (view("review-event:${id(car)}") as ViewGroup).getChildAt(0).performClick()
        ShadowLooper.idleMainLooper()
        tap("event-detail-timeline")
        val timeline = requireNotNull(activity.eventsTab.timeline)
        val window = timelineRecordingWindow(car.getDouble("start_time"))
        assertEquals(window, timeline.currentWindow)
        assertEquals(
            server.baseUrl + recordingVodPath("driveway", window.startSec, window.endSec),
            timeline.currentMedia!!.localConfiguration!!.uri.toString(),
        )
        tap("timeline-same-moment:${server.qualify("front_door")}")
        val other = requireNotNull(activity.eventsTab.timeline)
        assertEquals(server.qualify("front_door"), other.camera)
        assertEquals(car.getDouble("start_time"), other.moment, 1.0)

        tap("timeline-date")
        assertNotNull(find("calendar-confirm"))
    }

    /** Choosing an excerpt in the review sheet opens the event's export screen on its clip. */
    @Test
    fun excerptExportOpensTheEventsExportScreen() {
        val activity = events()
        tap("review-options:${id(car)}")
        tap("review-choose-excerpt")
        val export = requireNotNull(activity.started())
        assertEquals(FrigateVideoActivity::class.java.name, export.component!!.className)
        assertEquals(car.getString("id"), export.getStringExtra("event"))
        assertEquals("driveway", export.getStringExtra("camera"))
        assertEquals(server.id, export.getStringExtra("server"))
    }

    /** The inbox lists the last day's events with their unread dots; reading all clears them for good. */
    @Test
    fun notificationsInboxReadsAll() {
        events()
        assertNotNull(find("events-notifications-unread"))
        tap("events-notifications")
        assertNotNull(find("notification-row:${id(alice)}"))
        assertTrue(roots().flatMap { it.tagged("notification-unread") }.isNotEmpty())
        tap("notifications-filter-Vehicle")
        assertNull(find("notification-row:${id(alice)}"))
        assertNotNull(find("notification-row:${id(car)}"))
        // A row of a detection group opens the group; seen marks its events reviewed.
        tap("notifications-filter-Any")
        tap("notification-row:${id(alice)}")
        assertNotNull(find("detection-group-event:${id(visitor)}"))
        tap("detection-group-read-all")
        assertEquals(setOf(id(alice), id(visitor)), reviews().entries.map { it.eventId }.toSet())
        dialog().dismiss()
        ShadowLooper.idleMainLooper()

        tap("events-notifications")
        tap("notifications-read-all")
        dialog().dismiss()
        ShadowLooper.idleMainLooper()
        tap("events-notifications")
        tap("notifications-filter-Any")
        assertTrue(roots().flatMap { it.tagged("notification-unread") }.isEmpty())
    }

    /** A notification's event opens its review sheet over the Events tab. */
    @Test
    fun notificationOpensTheEventsReview() {
        launch(Intent(context, MainActivity::class.java).putExtra(CameraNotifications.EVENT_ID, id(alice)))
        until { find("review-mark") != null }
        assertTrue(roots().flatMap { it.texts() }.any { it.contains("Alice") })
    }

    // ---- rules ----

    /** An event past the free tier's day of history is refused: the notified old event opens nothing. */
    @Test
    fun freeTierRefusesOlderHistory() {
        assertFalse(PremiumRuntime.history(context, ((now - 2 * 86_400) * 1000).toLong(), false))
        assertTrue(PremiumRuntime.history(context, ((now - 3_600) * 1000).toLong(), false))
        val activity = launch(Intent(context, MainActivity::class.java).putExtra(CameraNotifications.EVENT_ID, id(old))).get()
        until { find("review-event:${id(alice)}") != null }
        // The event is looked up, found older than a day, and the paywall opens instead of its review.
        var paywall: Intent? = null
        until { activity.started()?.also { paywall = it } != null }
        assertEquals(PremiumAccessActivity::class.java.name, paywall!!.component!!.className)
        assertNull(find("review-mark"))
    }

    /** A note is at most 200 characters, and a review needs the event's start time. */
    @Test
    fun reviewNoteLimit() {
        val event = NativeEvent("e1", "front_door", "person", "person", null, "10:00", 1_000.0, 1_010.0, null)
        val source = eventReviewSourceKey("frigate|x|front_door")
        assertEquals(200, EventReviews().put(source, event, "Front", "y".repeat(200), 1).entries.single().note.length)
        assertThrows(IllegalArgumentException::class.java) { EventReviews().put(source, event, "Front", "y".repeat(201), 1) }
        assertThrows(IllegalArgumentException::class.java) { EventReviews().put(source, event.copy(startTime = null), "Front", null, 1) }
    }

    /** Retry is offered for network and unknown failures, not for a missing clip, refused access or a cancellation. */
    @Test
    fun whichFailedTransfersOfferRetry() {
        assertTrue(eventTransferCanRetry(IOException("wrapped", ConnectException("refused"))))
        assertTrue(eventTransferCanRetry(IllegalStateException("Video access changed")))
        assertFalse(eventTransferCanRetry(FrigateHttpException(404, false)))
        assertFalse(eventTransferCanRetry(FrigateRecordingUnavailableException()))
        assertFalse(eventTransferCanRetry(FrigateHttpException(401, false)))
        assertFalse(eventTransferCanRetry(java.io.InterruptedIOException("cancelled")))
    }

    /** Selecting is limited to what one batch takes, and a batch refuses duplicates. */
    @Test
    fun batchSelectionRules() {
        val source = eventReviewSourceKey("k")
        val row = GalleryEvent(source, NativeEvent("e", "c", "l", "l", null, "", 10.0, 20.0, null), "C")
        assertThrows(IllegalArgumentException::class.java) { GalleryBatchTransfer.validateSelection(emptyList()) }
        assertThrows(IllegalArgumentException::class.java) { GalleryBatchTransfer.validateSelection(listOf(row, row)) }
        val many = (0..EventsTab.GALLERY_SELECTION_LIMIT).map { row.copy(event = row.event.copy(id = "e$it")) }
        assertThrows(IllegalArgumentException::class.java) { GalleryBatchTransfer.validateSelection(many) }
        GalleryBatchTransfer.validateSelection(many.take(EventsTab.GALLERY_SELECTION_LIMIT))
    }

    /** Event times read as hours and minutes; an unknown time as dashes. */
    @Test
    fun eventTimes() {
        val noon = java.util.Calendar.getInstance().apply { set(2026, 0, 2, 12, 34, 0) }.timeInMillis / 1000.0
        assertEquals("12:34", formatTime(noon))
        assertEquals("--:--", formatTime(null))
    }

    private fun View.tagged(prefix: String): List<String> =
        listOfNotNull((tag as? String)?.takeIf { it.startsWith(prefix) }) +
            if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).tagged(prefix) } else emptyList()

    private fun View.texts(): List<String> =
        ((this as? TextView)?.text?.toString()?.let(::listOf) ?: emptyList()) +
            if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).texts() } else emptyList()
}

package com.fenberix.app

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.text.Spanned
import android.view.View
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import java.io.File
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * The Home tab against the Frigate stand-in, from the launcher: the recent-activity card (counts,
 * period, unread since the last briefing, links to the Events tab) and the spoken briefing (play,
 * acknowledge, refresh); then the rules of the windows and the summary they rest on.
 */
@RunWith(RobolectricTestRunner::class)
class HomeTabTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val frigate = FrigateStandIn("--user", "admin", "--password", "pw")
    private lateinit var server: FrigateServer
    private val now = System.currentTimeMillis() / 1000.0
    private val events = JSONArray(listOf(
        event("alice", "front_door", "person", now - 600),
        event("visitor", "front_door", "person", now - 1_800),
        event("car", "driveway", "car", now - 3 * 3_600),
        event("old", "driveway", "dog", now - 30 * 3_600),
    ))

    @Before
    fun save() {
        TestAndroidKeyStore.install()
        if (!WorkManager.isInitialized()) Robolectric.setupContentProvider(InitializationProvider::class.java)
        File(frigate.data, "events.json").writeText(events.toString())
        server = frigate.signIn(context, "Home")
        // The last briefing was acknowledged two hours ago.
        native().edit().putLong(HomeTab.CONSULTED_KEY, ((now - 7_200) * 1000).toLong()).commit()
    }

    @After
    fun stop() = frigate.close()

    private fun event(id: String, camera: String, label: String, start: Double) =
        JSONObject().put("id", "%.6f-%s".format(Locale.ROOT, start, id)).put("camera", camera).put("label", label)
            .put("sub_label", JSONObject.NULL).put("start_time", start).put("end_time", start + 10)
            .put("has_clip", true).put("has_snapshot", true).put("data", JSONObject())

    private fun native() = context.getSharedPreferences("fenberix-native", Context.MODE_PRIVATE)

    private fun settings() = context.getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE)

    /** The launcher on the Home tab, its activity loaded. */
    private fun home(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
        ShadowLooper.idleMainLooper(LOADING_MIN_VISIBLE_MS, TimeUnit.MILLISECONDS)
        until { find("activity-summary-card") != null }
    }

    private fun roots(): List<View> = WindowManagerGlobal.getInstance().windowViews.filter { it.isAttachedToWindow }

    private fun find(tag: String): View? = roots().asReversed().firstNotNullOfOrNull { it.findViewWithTag<View>(tag) }

    private fun tap(tag: String) {
        requireNotNull(find(tag)) { "no view $tag" }.performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun text(tag: String) = (find(tag) as TextView).text.toString()

    /** The card's count of detections (its description starts with it). */
    private fun cardCount() = (find("activity-summary-card")!!.findViewWithTag<TextView>("local-event-summary")).contentDescription.toString()

    // ---- jobs ----

    /** The card counts the last day's detections, shows what is new since the briefing, and keeps the period picked. */
    @Test
    fun cardCountsAndPeriod() {
        home()
        assertTrue(cardCount().startsWith("Activity detections 3 · "))
        assertEquals("Activity since visit · Activity detections 2", text("home-activity-unread"))
        assertNotNull(find("activity-summary-preview:${server.qualify(events.getJSONObject(0).getString("id"))}"))
        tap("activity-period-picker")
        tap("activity-period-option:since")
        assertTrue(cardCount().startsWith("Activity detections 2 · "))
        assertEquals("since", settings().getString(HomeTab.PERIOD_KEY, null))
    }

    /** A camera named in the briefing's summary opens the Events tab filtered to that camera. */
    @Test
    fun summaryLinkOpensTheEventsTabFiltered() {
        val activity = home()
        tap("home-activity-briefing")
        val line = find("local-event-summary-line:3") as TextView
        val driveway = server.qualify("driveway")
        (line.text as Spanned).getSpans(0, line.text.length, LocalEventSummarySpan::class.java)
            .first { it.target == LocalEventSummaryTarget.Camera(driveway) }.onClick(line)
        ShadowLooper.idleMainLooper()
        assertEquals(driveway, activity.eventsTab.search.camera)
        until { find("review-event:${server.qualify(events.getJSONObject(2).getString("id"))}") != null }
        assertEquals(null, find("review-event:${server.qualify(events.getJSONObject(0).getString("id"))}"))
    }

    /** Play speaks the summary's sentences; heard to the end, the briefing is acknowledged and nothing is unread. */
    @Test
    fun briefingSpeaksAndAcknowledges() {
        settings().edit().putString(HomeTab.PERIOD_KEY, "since").commit()
        val activity = home()
        assertTrue(cardCount().startsWith("Activity detections 2 · "))
        tap("home-activity-briefing")
        tap("activity-summary-play")
        ShadowTextToSpeech.addVoice(Voice("en", Locale.getDefault(), Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        until { native().getLong(HomeTab.CONSULTED_KEY, 0L) == activity.homeTab.openedAt.element }
        val spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList
        assertEquals(activity.homeTab.speech.element, spoken)
        assertEquals("Activity up to date", text("activity-briefing-unread"))
        tap("sheet-close")
        // Since this consultation nothing has happened.
        assertEquals("Activity up to date", text("home-activity-unread"))
        assertTrue(cardCount().startsWith("Activity detections 0"))
    }

    /** Refresh picks up an event the server got since; with the server gone it shows its error. */
    @Test
    fun briefingRefreshAndItsFailure() {
        home()
        tap("home-activity-briefing")
        assertEquals("Activity detections 3", text("local-event-summary-line:1"))
        File(frigate.data, "events.json").writeText(events.put(event("new", "driveway", "car", now)).toString())
        tap("activity-refresh-button")
        until { text("local-event-summary-line:1") == "Activity detections 4" }
        frigate.close()
        tap("activity-refresh-button")
        until { find("activity-refresh-error")?.visibility == View.VISIBLE }
        assertEquals("Activity detections 4", text("local-event-summary-line:1"))
    }

    // ---- rules ----

    /** Windows: a since-consultation window without a valid consultation falls back, flagged; today starts at midnight; starts never go below 0. */
    @Test
    fun windows() {
        val utc = TimeZone.getTimeZone("UTC")
        val day = 86_400_000L
        val now = 10 * day + 3_600_000L
        assertEquals(LocalEventWindow(LocalEventPeriod.Last24Hours, now - day, now, fallback = true),
            localEventWindow(LocalEventPeriod.SinceConsultation, now, now + 1, utc))
        assertEquals(LocalEventWindow(LocalEventPeriod.Today, 10 * day, now), localEventWindow(LocalEventPeriod.Today, now, null, utc))
        assertEquals(0L, localEventWindow(LocalEventPeriod.Last24Hours, 3_600_000L, null, utc).startMillis)
        // A refresh covers every period: here the consultation three days ago.
        assertEquals(7 * day, activityRefreshStartMillis(now, 7 * day, utc))
        assertEquals(now - day, activityRefreshStartMillis(now, null, utc))
    }

    /** The summary counts each visible event once in its window, by category, and orders cameras by count, then name. */
    @Test
    fun summaryCountsAndOrder() {
        fun item(id: String, camera: String, label: String, start: Double) = ActivityItem(id, camera, start, EventFacts(label, null, null))
        val items = listOf(
            item("1", "b", "person", 900.0), item("1", "b", "person", 900.0), item("2", "a", "car", 950.0),
            item("3", "c", "dog", 960.0), item("4", "b", "cat", 990.0), item("5", "hidden", "person", 990.0),
            item("", "a", "person", 990.0), item("6", "a", "person", 100.0), item("7", "c", "wind", 999.0),
        )
        val summary = summarizeLocalEvents(items, setOf("a", "b", "c"), now = 1_000.0, start = 500.0)
        assertEquals(mapOf(LocalEventCategory.Person to 1, LocalEventCategory.Vehicle to 1, LocalEventCategory.Animal to 2,
            LocalEventCategory.Other to 1), summary.counts)
        assertEquals(listOf("b" to 2, "c" to 2, "a" to 1), summary.cameras.map { it.camera to it.count })
        assertEquals(listOf("4", "3"), localSummaryEvents(items, setOf("a", "b", "c"), 1_000.0, 500.0,
            LocalEventSummaryTarget.Category(LocalEventCategory.Animal)).map { it.id })
        // A window starting after now holds nothing.
        assertEquals(0, summarizeLocalEvents(items, setOf("a", "b", "c"), now = 1_000.0, start = 1_001.0).total)
    }
}

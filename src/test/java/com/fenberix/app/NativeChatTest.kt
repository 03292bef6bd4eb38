package com.fenberix.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.WindowManagerGlobal
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.util.concurrent.TimeUnit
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
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * The chat with the NVR assistant against the Frigate stand-in, opened from the launcher's chat
 * shortcut: the streamed answer, pinned answers, event cards that open the video, search, the
 * server picker, and the unsupported and unavailable paths.
 */
@RunWith(RobolectricTestRunner::class)
class NativeChatTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val frigate = FrigateStandIn("--user", "admin", "--password", "pw", "--chat-pause", "0.2")
    private val others = mutableListOf<FrigateStandIn>()
    private lateinit var server: FrigateServer
    private val now = System.currentTimeMillis() / 1000.0
    private val alice = event("alice", "front_door", "person", now - 600)
    private val car = event("car", "driveway", "car", now - 3_600)

    @Before
    fun save() {
        TestAndroidKeyStore.install()
        File(frigate.data, "events.json").writeText(JSONArray(listOf(alice, car)).toString())
        File(frigate.data, "chat_reply.txt").writeText("Alice came to the door, see /events/${alice.getString("id")} for the clip.")
        server = frigate.signIn(context, "Home")
    }

    @After
    fun stop() {
        frigate.close()
        others.forEach(FrigateStandIn::close)
    }

    private fun event(id: String, camera: String, label: String, start: Double) =
        JSONObject().put("id", "%.6f-%s".format(java.util.Locale.ROOT, start, id)).put("camera", camera).put("label", label)
            .put("start_time", start).put("end_time", start + 15).put("has_clip", true).put("has_snapshot", true)

    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
        ShadowLooper.idleMainLooper(LOADING_MIN_VISIBLE_MS, TimeUnit.MILLISECONDS)
    }

    /** The launcher with its chat open from the heading's shortcut. */
    private fun chat(): MainActivity = launch().also {
        tap("chat-shortcut")
        until { find("native-chat") != null }
    }

    private fun find(tag: String): View? = WindowManagerGlobal.getInstance().windowViews
        .filter { it.isAttachedToWindow }.asReversed().firstNotNullOfOrNull { it.findViewWithTag<View>(tag) }

    private fun view(tag: String): View = requireNotNull(find(tag)) { "no view $tag" }

    private fun text(tag: String) = (view(tag) as TextView).text.toString()

    private fun tap(tag: String) {
        view(tag).performClick()
        ShadowLooper.idleMainLooper()
    }

    /** Sends a question and waits for the whole answer. */
    private fun ask(question: String) {
        (view("chat-message-input") as EditText).setText(question)
        tap("chat-send")
        until { text("chat-status") == context.getString(R.string.chat_native) }
    }

    /** The texts of the chat's bubbles, in order. */
    private fun bubbles(): List<String> = (view("chat-messages") as android.view.ViewGroup).let { list ->
        (0 until list.childCount).mapNotNull { ((list.getChildAt(it) as? android.view.ViewGroup)?.getChildAt(0) as? TextView)?.text?.toString() }
    }

    @Test
    fun shortcutAsksAndTheAnswerStreamsIn() {
        chat()
        val answer = File(frigate.data, "chat_reply.txt").readText()
        (view("chat-message-input") as EditText).setText("Who came by?")
        tap("chat-send")
        val seen = mutableListOf<String>()
        until { bubbles().last().also(seen::add) == answer }
        // The answer grew piece by piece before it was whole.
        assertTrue(seen.any { it != answer && it.isNotEmpty() && answer.startsWith(it) })
        until { text("chat-status") == context.getString(R.string.chat_native) }
        assertEquals(listOf("Who came by?", answer), bubbles())
    }

    @Test
    fun pinnedAnswerIsInThePinSheetUntilRemoved() {
        chat()
        ask("Who came by?")
        tap("chat-pin-response-0")
        tap("chat-pins-open")
        val pin = view("chat-pins").let { (it as android.view.ViewGroup).getChildAt(0) }
        assertTrue((pin.tag as String).startsWith("chat-pin:"))
        assertEquals(File(frigate.data, "chat_reply.txt").readText(), (pin.findViewWithTag<TextView>("chat-pin-text")).text.toString())
        tap("chat-pin-remove")
        assertNotNull(find("chat-pins-empty"))
    }

    @Test
    fun referencedEventsShowCardsThatOpenTheVideo() {
        // The Events tab has listed the cameras (the free tier counts them in), and its events are the chat's.
        val activity = launch()
        ArrayList<View>().also { activity.window.decorView.findViewsWithText(it, Tab.Events.label, View.FIND_VIEWS_WITH_TEXT) }
            .last().let { (it.parent as View).performClick() }
        until { activity.eventsTab.events.size == 2 }
        tap("chat-shortcut")
        until { find("native-chat") != null }
        // The question names the driveway: the stand-in's search row brings the car; the answer links Alice's event.
        ask("Anything on the driveway?")
        val carCard = "chat-event:${server.qualify(car.getString("id"))}"
        until { find(carCard) != null && find("chat-event:${server.qualify(alice.getString("id"))}") != null }
        tap(carCard)
        until { activity.eventsTab.detail != null }
        assertEquals(server.qualify(car.getString("id")), activity.eventsTab.detail!!.event.id)
        assertNull(find("native-chat"))
    }

    @Test
    fun searchStepsThroughMatches() {
        chat()
        ask("Is the door shut?")
        tap("chat-search-open")
        (view("chat-search-input") as EditText).setText("the")
        ShadowLooper.idleMainLooper()
        // "the" once in the question and twice in the answer.
        assertEquals("1/3", text("chat-search-count"))
        tap("chat-search-next")
        assertEquals("2/3", text("chat-search-count"))
        tap("chat-search-previous")
        tap("chat-search-previous")
        assertEquals("3/3", text("chat-search-count"))
    }

    @Test
    fun severalServersOfferAPicker() {
        val second = FrigateStandIn().also(others::add).signIn(context, "Cabin")
        launch()
        tap("chat-shortcut")
        until { find("chat-server:${second.id}") != null }
        assertNotNull(find("chat-server:${server.id}"))
        tap("chat-server:${second.id}")
        until { find("native-chat") != null }
    }

    /** A server whose GenAI has no chat provider is refused with a toast. */
    @Test
    fun withoutGenAiTheChatIsUnsupported() {
        val plain = File(frigate.data, "plain").also { File("stubs/frigate/sample").copyRecursively(it) }
        File(plain, "config.json").let { it.writeText(JSONObject(it.readText()).apply { remove("genai") }.toString()) }
        FrigateServerStore(context).remove(server.id)
        // The later --data wins over the helper's own copy.
        FrigateStandIn("--data", plain.path).also(others::add).signIn(context, "Shed")
        launch()
        tap("chat-shortcut")
        until { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(context.getString(R.string.chat_unsupported), ShadowToast.getTextOfLatestToast())
        assertNull(find("native-chat"))
    }

    /** Opened from a media screen's chat button, with GenAI lacking its answer: unavailable, the question is given back. */
    @Test
    fun chatUnavailableKeepsTheQuestion() {
        File(frigate.data, "chat_reply.txt").delete()
        val activity = launch()
        val media = Intent(context, FrigateVideoActivity::class.java)
        activity.startActivityForResult(media, 1)
        shadowOf(activity).receiveResult(media, Activity.RESULT_OK, Intent().putExtra("frigate-media-destination", "chat"))
        until { find("native-chat") != null }
        (view("chat-message-input") as EditText).setText("Who came by?")
        tap("chat-send")
        until { text("chat-status") == context.getString(R.string.chat_native_unavailable) }
        assertEquals("Who came by?", (view("chat-message-input") as EditText).text.toString())
    }
}

/** The rules of the chat's event references and pinned answers. */
class NativeChatRulesTest {
    private fun row(role: String, content: String) = JSONObject().put("role", role).put("content", content)

    private fun events(vararg ids: String) = JSONArray(ids.map { JSONObject().put("id", it).put("camera", "door").put("label", "person") }).toString()

    @Test
    fun referencesComeFromTheLatestTurnOnly() {
        val history = JSONArray()
            .put(row("user", "first")).put(row("tool", events("old"))).put(row("assistant", "see /events/old2"))
            .put(row("user", "second")).put(row("tool", events("a1", "bad id!", "x".repeat(201))))
            .put(row("assistant", "and (/review?camera=door&id=r1) but not http://host/events/abs"))
        assertEquals(listOf("a1", "r1", "e1"), nativeChatReferencedEventIds(history, "clip: /events/e1"))
        // Without a question there is no turn.
        assertEquals(emptyList<String>(), nativeChatReferencedEventIds(JSONArray().put(row("tool", events("a1"))), "/events/e1"))
        // A row that is no event keeps only its event_id; at most six ids are kept.
        val tool = JSONArray().put(JSONObject().put("id", "not-event").put("event_id", "linked")).toString()
        assertEquals(listOf("linked"), nativeChatReferencedEventIds(JSONArray().put(row("user", "q")).put(row("tool", tool)), ""))
        val many = (1..8).joinToString(" ") { "/events/e$it" }
        assertEquals(6, nativeChatReferencedEventIds(JSONArray().put(row("user", "q")), many).size)
    }

    @Test
    fun pinsAreBounded() {
        var stored: String? = null
        val pins = NativeChatPins({ stored }, { stored = it })
        assertEquals(NativeChatPins.Change.Invalid, pins.toggle(-1, "answer"))
        assertEquals(NativeChatPins.Change.Invalid, pins.toggle(0, " "))
        assertEquals(NativeChatPins.Change.Invalid, pins.toggle(0, "x".repeat(NativeChatPins.MAX_ANSWER_CHARS + 1)))
        repeat(NativeChatPins.MAX_PINS) { assertEquals(NativeChatPins.Change.Added, pins.toggle(it, "answer")) }
        assertEquals(NativeChatPins.Change.Limit, pins.toggle(NativeChatPins.MAX_PINS, "answer"))
        assertEquals(NativeChatPins.Change.Removed, pins.toggle(0, "answer"))
        pins.clear()
        // The store holds at most 512 KiB: the fourth of the longest answers does not fit.
        repeat(3) { assertEquals(NativeChatPins.Change.Added, pins.toggle(it, "y".repeat(NativeChatPins.MAX_ANSWER_CHARS))) }
        assertEquals(NativeChatPins.Change.Limit, pins.toggle(3, "y".repeat(NativeChatPins.MAX_ANSWER_CHARS)))
        // A pin whose id no longer matches its text spoils the stored list.
        stored = JSONArray().put(JSONObject().put("id", "0:00").put("index", 0).put("text", "answer")).toString()
        assertTrue(pins.read().isEmpty())
        assertThrows(IllegalArgumentException::class.java) { nativeChatPinsKey("ABC") }
    }

    @Test
    fun pinnedAnswerKeepsItsQuestion() {
        val history = JSONArray().put(row("user", "who?")).put(JSONObject().put("role", "assistant").put("content", JSONObject.NULL))
            .put(row("tool", "[]")).put(row("assistant", "Alice"))
        assertEquals("who?", NativeChatPins.questionFor(history, 3, "Alice"))
        assertNull(NativeChatPins.questionFor(history, 3, "Bob"))
        assertFalse(NativeChatPins.identity(1, "Alice") == NativeChatPins.identity(3, "Alice"))
    }
}

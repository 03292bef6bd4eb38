/*
 * Drives the Home Assistant screens under Robolectric against HomeAssistantStandIn, and calls the
 * connection and parsing helpers directly. UI tests find views by label (non-blank text, else
 * content description) or by tag, tap their first clickable ancestor and wait with until.
 * ha.printed then checks which request the server printed, running idle meanwhile. Every activity
 * built is kept in controllers so close() tears them down newest first. The server, created
 * lazily, is closed only when standIn() has marked it started. The tests from
 * connectionCodeRefusesWhatItDoesNotExpect on build no activity.
 */
package com.fenberix.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.google.zxing.client.android.Intents
import java.io.File
import java.util.concurrent.TimeUnit
import okio.ByteString.Companion.encodeUtf8
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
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

/**
 * Home Assistant against its stand-in: the connection made from the launcher (URL and token, or a
 * connection code), the chosen cameras on the Cameras tab, their live view and the light and
 * siren beside a camera.
 */
@RunWith(RobolectricTestRunner::class)
class HomeAssistantTest {
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Every activity built through start(), so close() can pause, stop and destroy each one after
     * the test.
     */
    private val controllers = mutableListOf<ActivityController<out Activity>>()
    /**
     * Lazy, so the parsing tests never construct a server; code must reach it through standIn()
     * first, since close() closes it only when started is true.
     */
    private val ha by lazy { HomeAssistantStandIn() }
    private var started = false

    @Before
    fun keys() = TestAndroidKeyStore.install()

    @After
    fun close() {
        // Newest first, so an activity started on top of the launcher is torn down before the
        // launcher beneath it.
        controllers.reversed().forEach { it.pause().stop().destroy() }
        if (started) ha.close()
    }

    /**
     * Any test touching the server must call this before using ha directly, otherwise close()
     * skips it and the server stays open.
     */
    private fun standIn() = ha.also { started = true }
    private fun text(id: Int) = context.getString(id)
    /**
     * Runs main-looper work due within the next 50 ms; passed to ha.printed as its idle step so
     * the app keeps working while the output is awaited.
     */
    private fun idle() = ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)

    /**
     * setup() takes the activity through create, start and resume so its views exist; the
     * controller is recorded for teardown.
     */
    private fun <T : Activity> start(type: Class<T>, intent: Intent) =
        Robolectric.buildActivity(type, intent).setup().also { controllers += it }.get()

    /**
     * Advances the clock by LOADING_MIN_VISIBLE_MS so work posted with up to that delay has run
     * before the test looks at the screen.
     */
    private fun launch(): MainActivity = start(MainActivity::class.java, Intent(context, MainActivity::class.java))
        .also { ShadowLooper.idleMainLooper(LOADING_MIN_VISIBLE_MS, TimeUnit.MILLISECONDS) }

    /**
     * Pre-order walk: the view itself, then each child's subtree in index order.
     */
    private fun View.all(): List<View> = listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else emptyList()
    /**
     * A TextView's blank text falls through to the content description, so icon-only buttons are
     * matched by description; views with neither give an empty string.
     */
    private fun View.label() = ((this as? TextView)?.text?.toString()?.takeIf(String::isNotBlank) ?: contentDescription?.toString()).orEmpty()
    /**
     * isShown is true only when the view and all its ancestors are visible and attached, so views
     * in collapsed sections are skipped.
     */
    private fun Activity.shown() = window.decorView.all().filter { it.isShown }
    private fun Activity.shows(label: String) = shown().any { it.label() == label }

    /** Taps the view showing [label], as a user does: its first clickable ancestor. */
    private fun Activity.tap(label: String) {
        val view = requireNotNull(shown().firstOrNull { it.label() == label }) { "nothing shows $label" }
        // The matching view is the sequence's first element, so a clickable view taps itself;
        // first throws when no ancestor is clickable.
        generateSequence(view) { it.parent as? View }.first { it.isClickable }.performClick()
        idle()
    }

    /** The field with [label] as its hint, else the first field after a label showing it. */
    private fun Activity.field(label: String): EditText = shown().let { views ->
        views.filterIsInstance<EditText>().firstOrNull { it.hint == label }
            ?: views.drop(views.indexOfFirst { it.label() == label }).filterIsInstance<EditText>().first()
    }

    /** The launcher's first start: the welcome screen's home page, then Home Assistant's setup. */
    private fun setup(): HomeAssistantActivity {
        // Two taps on the launcher: the welcome page for the home, then the Home Assistant entry,
        // which starts the setup activity.
        launch().run { tap(text(R.string.welcome_home)); tap("Home Assistant") }
        // Robolectric only records the started intent; the test takes it from the queue and builds
        // HomeAssistantActivity from it itself.
        return start(HomeAssistantActivity::class.java, shadowOf(context).nextStartedActivity)
    }

    /**
     * Every caller in this class uses the default button, selecting cameras.
     */
    private fun HomeAssistantActivity.connect(url: String, token: String, button: Int = R.string.ha_select_cameras) {
        field(text(R.string.ha_internal_url)).setText(url)
        field(text(R.string.ha_token)).setText(token)
        // The advanced section is opened first because tap only searches shown views, and the
        // plain-http box sits inside it.
        tap(text(R.string.connection_advanced))
        tap(text(R.string.ha_allow_local_http))
        tap(text(button))
    }

    /**
     * Matches the key in the tile tag below; going through standIn() marks the server started if
     * no earlier step has.
     */
    private fun key(entity: String) = CameraArrangement.key("ha", standIn().url, entity)

    /** The launcher on the Cameras tab, once it shows [entity]; [name] saves it first as the connection's one camera. */
    private fun camerasTab(entity: String, name: String? = null): MainActivity {
        // standIn().url is evaluated before ha.token, so the server is marked started before it is
        // used; the save precedes launch so the launcher reads it.
        name?.let { HomeAssistantStore(context).save(HomeAssistantConnection(standIn().url, ha.token, listOf(HomeAssistantCamera(entity, it, true)))) }
        val main = launch()
        // findViewsWithText matches text containing the label, case-insensitively; the last match
        // is taken and its parent, not the label, is clicked.
        ArrayList<View>().also { main.window.decorView.findViewsWithText(it, Tab.Cameras.label, View.FIND_VIEWS_WITH_TEXT) }.last().let { (it.parent as View).performClick() }
        // The tile need not exist as soon as the tab opens, so this waits until it does.
        until { main.tile(entity) != null }
        return main
    }

    private fun MainActivity.tile(entity: String): View? = window.decorView.findViewWithTag("camera-tile:${key(entity)}")
    private fun MainActivity.tileButton(entity: String, label: Int) {
        // The first shown view inside the tile whose content description is the given string; !!
        // fails at once when the tile is gone.
        tile(entity)!!.all().first { it.contentDescription == text(label) && it.isShown }.performClick()
        idle()
    }

    /**
     * single fails on zero or several live views, so each caller checks exactly one live player.
     */
    private fun MainActivity.liveView() = window.decorView.all().filterIsInstance<HomeAssistantCameraView>().single { it.live }

    @Test
    fun connectedWithUrlAndTokenTheChosenCameraShowsOnTheCamerasTab() {
        val screen = setup()
        screen.connect(standIn().url, ha.token)
        // The camera's name may not show at once, so the test waits for it before tapping.
        until { screen.shows("Front Door") }
        screen.tap("Front Door")
        // Saving the selection writes the store and finishes the screen, as the asserts below
        // check.
        screen.tap(text(R.string.ha_save_selection))

        val saved = requireNotNull(HomeAssistantStore(context).load())
        assertEquals(listOf(ha.url, ha.token), listOf(saved.baseUrl, saved.token))
        assertEquals(listOf("camera.front_door"), saved.cameras.map { it.entityId })
        assertTrue(screen.isFinishing)
        val main = camerasTab("camera.front_door")
        // camerasTab has already waited for the chosen tile, so the absent garden tile is checked
        // on a loaded tab.
        assertNull(main.tile("camera.garden"))
    }

    @Test
    fun refusedTokenShowsTheErrorAndSavesNothing() {
        val screen = setup()
        screen.connect(standIn().url, "not-the-token")
        // Waits for the session-expired message, the text shown for the refused token.
        until { screen.shows(text(R.string.ha_session_expired)) }
        assertNull(HomeAssistantStore(context).load())
    }

    @Test
    fun scannedConnectionCodeFillsTheFormThatConnects() {
        val screen = setup()
        screen.tap(text(R.string.ha_connection_qr))
        // Tapping the code button starts a scan for a result; its intent is taken from the queue
        // and must target SecureQrCaptureActivity.
        val scan = shadowOf(screen).nextStartedActivityForResult
        assertEquals(SecureQrCaptureActivity::class.java.name, scan.intent.component?.className)
        val json = JSONObject().put("internalUrl", standIn().url).put("externalUrl", "").put("token", ha.token).toString()
        // A connection code is PREFIX followed by the JSON in unpadded base64url; the refusal test
        // shows a padded one is rejected.
        val code = HomeAssistantConnectionQr.PREFIX + json.encodeUtf8().base64Url().trimEnd('=')
        // Returns the code the way the ZXing scanner does, as the Intents.Scan.RESULT extra with
        // RESULT_OK.
        shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, code))
        idle()
        // The scanned token is now in the form; nothing is saved until the server button below.
        assertEquals(ha.token, screen.field(text(R.string.ha_token)).text.toString())

        // Tapping the box here turns plain http on, so scanning left it off.
        screen.tap(text(R.string.connection_advanced))
        screen.tap(text(R.string.ha_allow_local_http))
        screen.tap(text(R.string.ha_save_server))
        // Saving happens after the tap returns, so this waits for the store to hold the
        // connection.
        until { HomeAssistantStore(context).load() != null }
        // Saved without choosing, the connection keeps every camera the server has.
        assertEquals(3, HomeAssistantStore(context).load()!!.cameras.size)
    }

    @Test
    fun expandedCameraPlaysTheStandInsHlsStream() {
        // Passing the name saves a one-camera connection before the launcher opens.
        val main = camerasTab("camera.front_door", "Front Door")
        main.tileButton("camera.front_door", R.string.camera_fullscreen)
        // Opening full screen asks the server for the camera's stream first.
        assertEquals("stream camera.front_door", ha.printed("stream ", idle = ::idle))
        // The player itself loads the stream's segment.
        assertEquals("hls segment0.ts", ha.printed("hls segment", idle = ::idle))
        assertNotNull(main.liveView().player)
    }

    @Test
    fun sirenBesideTheCameraIsTurnedOnInHomeAssistant() {
        val main = camerasTab("camera.front_door", "Front Door")
        main.tileButton("camera.front_door", R.string.settings)
        // The settings sheet's decor view is kept, because the confirmation opened later becomes
        // the latest dialog.
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        // Looked up by tag on each call, so every check sees the view currently under that tag.
        fun siren() = sheet.findViewWithTag<SwitchCompat>("builtin-siren")
        // Waits until the switch can be used before checking it.
        until { siren().isEnabled }
        siren().isChecked = true
        idle()
        // Turning the siren on asks for confirmation in a second dialog, now the latest, whose
        // accept button sends the service call.
        ShadowDialog.getLatestDialog().window!!.decorView.findViewWithTag<View>("confirmation-accept").performClick()

        // The server prints the domain, the service and the siren entity of the camera's device.
        assertEquals("service siren/turn_on siren.front_door_siren", ha.printed("service ", idle = ::idle))
        // The switch is reloaded from the stand-in's state.
        until { siren().isChecked }
    }

    /** A WebRTC camera opens the locked page, whose offer goes over the socket; when the page fails, HLS takes over. */
    @Test
    fun webRtcCameraSignalsFromTheLockedPageAndFallsBackToHls() {
        val main = camerasTab("camera.garden", "Garden")
        main.tileButton("camera.garden", R.string.camera_fullscreen)
        val view = main.liveView()
        // The web view appears after the live view opens, so it is awaited.
        until { view.web != null }
        val web = view.web!!
        // The page may load nothing from the network and no files.
        assertTrue(web.settings.blockNetworkLoads && !web.settings.allowFileAccess)
        val bridge = shadowOf(web).getJavascriptInterface("HomeAssistantRtc")
        // The bridge's type is not referenced here, so its methods are called by reflection; the
        // first method with the name is used.
        fun call(name: String, vararg args: Any) =
            bridge.javaClass.methods.first { it.name == name }.invoke(bridge, *args)
        // A minimal SDP offer string is enough for the server to print the offer.
        call("offer", "v=0")
        assertEquals("offer camera.garden", ha.printed("offer ", idle = ::idle))
        // Candidates are sent only once rtcSession is set, since the server's printed line must
        // include it.
        until { view.rtcSession != null }
        call("candidate", """{"candidate":"candidate:1 1 udp 1 127.0.0.1 9 typ host","sdpMLineIndex":0}""")
        assertEquals("candidate camera.garden ${view.rtcSession}", ha.printed("candidate ", idle = ::idle))

        // Reporting failure makes the view request an HLS stream; the web view is then dropped and
        // a player created.
        call("failed")
        assertEquals("stream camera.garden", ha.printed("stream ", idle = ::idle))
        until { view.player != null && view.web == null }
    }

    /** Mistakes in the form stop before any request: no token, an outside address in plain http, plain http unticked. */
    @Test
    fun formMistakesStopBeforeAnyRequest() {
        val screen = setup()
        // A local address with no token: the token field shows its hint as the error.
        screen.field(text(R.string.ha_internal_url)).setText("http://127.0.0.1:9")
        screen.tap(text(R.string.ha_select_cameras))
        assertEquals(text(R.string.ha_token_hint), screen.field(text(R.string.ha_token)).error)

        screen.field(text(R.string.ha_token)).setText("token")
        // Plain http to a non-local host name is refused as an invalid address, even with a token.
        screen.field(text(R.string.ha_internal_url)).setText("http://ha.example.org:8123")
        screen.tap(text(R.string.ha_select_cameras))
        assertTrue(screen.shows(text(R.string.ha_invalid_address)))

        // A local plain-http address with the box unticked.
        screen.field(text(R.string.ha_internal_url)).setText("http://127.0.0.1:9")
        screen.field(text(R.string.ha_token)).setText("token")
        screen.tap(text(R.string.ha_select_cameras))
        // The advanced section opens on the box that allows it.
        assertTrue(screen.window.decorView.findViewWithTag<View>("connection-ha-advanced-body").isShown)
        // None of the three attempts saved anything.
        assertNull(HomeAssistantStore(context).load())
    }

    @Test
    fun connectionCodeRefusesWhatItDoesNotExpect() {
        fun code(json: String) = HomeAssistantConnectionQr.PREFIX + json.encodeUtf8().base64Url().trimEnd('=')
        val good = """{"internalUrl":"http://192.168.1.5:8123","externalUrl":"https://ha.example.org","token":"abc"}"""
        // With both addresses given, the connection's base URL is the https external one.
        assertEquals("https://ha.example.org", HomeAssistantConnectionQr.parse(code(good)).connection(emptyList()).baseUrl)
        // Each must throw IllegalArgumentException: a payload under another prefix, a padded
        // payload, a plain-http external address, a public internal address, a duplicated
        // internalUrl key, and a token with a space.
        listOf(
            "FENBERIX-HA:1:" + code(good).substringAfterLast(':'),
            code(good) + "=",
            code("""{"internalUrl":"http://192.168.1.5:8123","externalUrl":"http://ha.example.org","token":"abc"}"""),
            code("""{"internalUrl":"http://8.8.8.8:8123","externalUrl":"","token":"abc"}"""),
            code("""{"internalUrl":"http://192.168.1.5:8123","internalUrl":"","token":"abc"}"""),
            code("""{"internalUrl":"http://192.168.1.5:8123","externalUrl":"","token":"a b"}"""),
        ).forEach { assertThrows(it, IllegalArgumentException::class.java) { HomeAssistantConnectionQr.parse(it) } }
    }

    @Test
    fun baseUrlLosesItsTrailingSlashAndRefusesPlainHttpOutsideTheHouse() {
        // A trailing slash is dropped, and surrounding spaces too, with a path kept whole.
        assertEquals("http://192.168.1.5:8123", homeAssistantBaseUrl("http://192.168.1.5:8123/"))
        assertEquals("https://ha.example.org/home", homeAssistantBaseUrl(" https://ha.example.org/home/ "))
        // Refused: plain http to a host name, credentials in the URL, and a query string even over
        // https.
        listOf("http://ha.example.org", "http://user:pw@10.0.0.2", "https://ha.example.org/?a=1")
            .forEach { assertThrows(it, IllegalArgumentException::class.java) { homeAssistantBaseUrl(it) } }
    }

    /** Only the camera's own device and integration count, one light and one siren at most. */
    @Test
    fun builtinsAreTheLightAndSirenOfTheCamerasDevice() {
        // The server's sample registry, read relative to the test's working directory.
        val registry = JSONArray(File("stubs/homeassistant/sample/entity_registry.json").readText())
        // front_door's device carries one light and one siren; garden's has none.
        assertEquals(setOf("light.front_door_floodlight", "siren.front_door_siren"), cameraBuiltinEntityIds("camera.front_door", registry))
        assertEquals(emptySet<String>(), cameraBuiltinEntityIds("camera.garden", registry))
        // Entries share a device and platform by default and are not disabled, so each edit below
        // changes one thing.
        fun entry(id: String, device: String = "d1f0c8a2", platform: String = "reolink") =
            JSONObject().put("entity_id", id).put("device_id", device).put("platform", platform).put("disabled_by", JSONObject.NULL)
        // A second light makes the light ambiguous; another integration's siren is not the camera's.
        val edited = JSONArray(listOf(entry("camera.front_door"), entry("light.a"), entry("light.b"), entry("siren.s", platform = "other")))
        assertEquals(emptySet<String>(), cameraBuiltinEntityIds("camera.front_door", edited))
        // A device with two cameras gives neither its accessories.
        edited.put(entry("camera.back"))
        // Now there is a single siren on the same device and platform, yet with two cameras it
        // still goes to neither.
        edited.put(entry("siren.t"))
        assertEquals(emptySet<String>(), cameraBuiltinEntityIds("camera.front_door", edited))
    }

    @Test
    fun accessoryStatesAndFeaturesDecideWhatCanBeSwitched() {
        // siren.a supports feature 1, light.b is unavailable with a friendly name, and switch.c is
        // neither light nor siren.
        val states = JSONArray("""[
            {"entity_id":"siren.a","state":"off","attributes":{"supported_features":1}},
            {"entity_id":"light.b","state":"unavailable","attributes":{"friendly_name":"Porch"}},
            {"entity_id":"switch.c","state":"on"}]""")
        // switch.c is left out, light.b is named by its friendly name and siren.a by its id, and
        // light.b comes first, unlike the input.
        assertEquals(
            listOf(CameraAccessory("light.b", "Porch", null, true, true), CameraAccessory("siren.a", "siren.a", false, true, false)),
            parseCameraAccessories(states),
        )
    }

    @Test
    fun aWrongTokenIsRefusedOverRestAndTheSocket() {
        // use closes the client, and the inner use the socket, even when an assert throws.
        HomeAssistantClient(standIn().url, "wrong").use { client ->
            assertThrows(HomeAssistantAuthException::class.java) { client.cameras() }
            assertThrows(HomeAssistantAuthException::class.java) { client.socket().use { it.entityRegistry() } }
        }
    }
}

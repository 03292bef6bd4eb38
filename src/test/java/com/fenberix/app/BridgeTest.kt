/*
 * Exercises bridge pairing, routing, media and dashboard code under Robolectric against
 * BridgeStandIn, a local server that prints a line for each claim, HLS file and power command it
 * serves. The tests read those lines back with printed. UI tests go from the launcher's welcome
 * screen to BridgeActivity, feed a ticket in as the scanner's result and tap views found by their
 * visible label. paired() instead claims through BridgeClient and saves the result, so the
 * Cameras-tab and dashboard tests start from a saved bridge. The last tests call the ticket
 * parser, the strict JSON reader, the reply-frame collector and the media client directly with
 * hand-built input.
 */
package com.fenberix.app

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.zxing.client.android.Intents
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Request
import okio.ByteString.Companion.encodeUtf8
import okio.ByteString.Companion.decodeBase64
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowLooper

/**
 * The bridge against its stand-in: pairing from a scanned ticket and the route shown afterwards, the
 * bridge's camera live on the Cameras tab, a dashboard power switch, the external route taking over
 * when the local one is down, and refused tickets; then the ticket and protocol rules.
 */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    /**
     * Read on each use, because each test gets a new application.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Every activity built here; close() destroys them newest first.
     */
    private val controllers = mutableListOf<ActivityController<out Activity>>()
    /**
     * Set by standIn, so close() stops the server, which also clears the SOCKS proxy properties it
     * set.
     */
    private var bridge: BridgeStandIn? = null

    @Before
    fun keys() = TestAndroidKeyStore.install()

    @After
    fun close() {
        controllers.reversed().forEach { it.pause().stop().destroy() }
        bridge?.close()
    }

    /**
     * Every test that needs the server starts it here, so close() can find it.
     */
    private fun standIn(edit: (File) -> Unit = {}) = BridgeStandIn(edit).also { bridge = it }
    private fun text(id: Int) = context.getString(id)
    /**
     * Advances the main looper by 50 ms, running tasks that fall due in that window as well as
     * those already due.
     */
    private fun idle() = ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)

    private fun <T : Activity> start(type: Class<T>, intent: Intent) =
        Robolectric.buildActivity(type, intent).setup().also { controllers += it }.get()

    /**
     * Advanced by LOADING_MIN_VISIBLE_MS so whatever is held that long has passed before anything
     * is tapped.
     */
    private fun launch(): MainActivity = start(MainActivity::class.java, Intent(context, MainActivity::class.java))
        .also { ShadowLooper.idleMainLooper(LOADING_MIN_VISIBLE_MS, TimeUnit.MILLISECONDS) }

    /**
     * Depth-first list of the view and all its descendants, the view itself first.
     */
    private fun View.all(): List<View> = listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else emptyList()
    /**
     * The text when it is not blank, else the content description, else an empty string, so
     * icon-only buttons are found by their description.
     */
    private fun View.label() = ((this as? TextView)?.text?.toString()?.takeIf(String::isNotBlank) ?: contentDescription?.toString()).orEmpty()
    /**
     * isShown needs the view and every ancestor to be visible, so labels on hidden pages do not
     * count.
     */
    private fun Activity.shows(label: String) = window.decorView.all().any { it.isShown && it.label() == label }

    /**
     * single() throws unless the screen holds exactly one EditText.
     */
    private fun Activity.field() = window.decorView.all().filterIsInstance<EditText>().single()

    private fun Activity.tap(label: String) {
        // The first shown view, in depth-first order, whose label matches; the error names the
        // label when none does.
        val view = requireNotNull(window.decorView.all().firstOrNull { it.isShown && it.label() == label }) { "nothing shows $label" }
        // The click goes to the nearest clickable ancestor, since the label view itself may not be
        // clickable.
        generateSequence(view) { it.parent as? View }.first { it.isClickable }.performClick()
        idle()
    }

    /** The launcher's first start: the welcome screen's home page, then the bridge's setup, where [ticket] is scanned. */
    private fun scan(ticket: String): BridgeActivity {
        // The welcome screen's home choice and then the bridge row make MainActivity start
        // BridgeActivity; that intent is read back from the application's recorded starts.
        launch().run { tap(text(R.string.welcome_home)); tap("Fenberix Bridge") }
        val screen = start(BridgeActivity::class.java, shadowOf(context).nextStartedActivity)
        screen.tap(text(R.string.bridge_scan))
        // The scan button must have started the app's own capture activity for a result, which the
        // next line checks.
        val scanner = shadowOf(screen).nextStartedActivityForResult
        assertEquals(SecureQrCaptureActivity::class.java.name, scanner.intent.component?.className)
        // Answers that request as a successful scan whose result text is the ticket.
        shadowOf(screen).receiveResult(scanner.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, ticket))
        idle()
        return screen
    }

    /** The saved bridge's page, opened from the bridge screen's list, once its route status reads [route]. */
    private fun routeShown(route: Int) {
        // Opened without extras, the bridge screen lists saved bridges; the saved entry is tapped
        // by its label.
        val screen = start(BridgeActivity::class.java, Intent(context, BridgeActivity::class.java))
        screen.tap("Home Assistant · 1")
        val status = screen.window.decorView.findViewWithTag<TextView>("bridge-route-status")
        // Polls because the route check ends after the page opens; once it has, the status must
        // also show the connections as verified.
        until { status.text.contains(text(route)) }
        assertTrue(status.text.contains(text(R.string.connections_verified)))
    }

    /** A bridge paired with the stand-in's ticket and saved with its streaming camera and the dashboard. */
    private fun paired(): BridgeConnection {
        // The ticket the server printed under the label new.
        val ticket = BridgePairingTicket.parse(standIn().tickets.getValue("new"))
        // use closes the client once the claim and the camera list are done.
        val connection = BridgeClient().use { client ->
            val claimed = client.claim(ticket, "Test phone")
            // Keeps only cameras that can stream, and turns dashboard access on, before saving.
            claimed.copy(cameras = client.cameras(claimed).filter { it.canStream }).withDashboardAccess(true, true)
        }
        // Saving a one-element list makes this the only saved bridge.
        BridgeStore(context).save(listOf(connection))
        return connection
    }

    @Test
    fun scannedTicketIsClaimedUnderTheDeviceNameAndTheRouteShows() {
        val screen = scan(standIn().tickets.getValue("new"))
        // Camera names appear once the claim reached the server and its camera list came back.
        until { screen.shows("Front Door") }
        screen.tap("Front Door")
        screen.tap(text(R.string.bridge_dashboard_enable))
        // Applies the chosen camera and the dashboard setting; the assertions below expect the
        // bridge saved and the screen finishing.
        screen.tap(text(R.string.stream_apply))

        // idle is passed so the main looper keeps running while the server's claim line is
        // awaited; a null result fails the test through !!.
        val claim = bridge!!.printed("claim ", idle = ::idle)!!
        // The claim line must name the ticket label, carry the device model as the device name and
        // end with the route used, here local.
        assertTrue(claim, claim.startsWith("claim new ") && Build.MODEL in claim && claim.endsWith(" local"))
        val saved = BridgeStore(context).load().single()
        // The saved endpoint is the ticket's local origin followed by /v1/bridges/ and the bridge
        // id.
        assertEquals("https://192.168.50.2:8443/v1/bridges/home-bridge", saved.endpoint)
        // Only the camera tapped above is saved.
        assertEquals(listOf("front_door"), saved.cameras.map { it.id })
        assertTrue(saved.dashboardEnabled && screen.isFinishing)
        routeShown(R.string.bridge_route_local)
    }

    @Test
    fun bridgeCameraOnTheCamerasTabPlaysItsHlsThroughTheBridge() {
        val connection = paired()
        val main = launch()
        // The parent of the last view showing the Cameras tab label gets the click.
        ArrayList<View>().also { main.window.decorView.findViewsWithText(it, Tab.Cameras.label, View.FIND_VIEWS_WITH_TEXT) }.last().let { (it.parent as View).performClick() }
        // Each tile is tagged with CameraArrangement.key of the source kind, the bridge endpoint
        // and the camera id, so this finds the bridge camera's tile.
        until { main.window.decorView.findViewWithTag<View>("camera-tile:${CameraArrangement.key("bridge", connection.endpoint, "front_door")}") != null }
        // The playlist request reaches the server before any segment.
        assertEquals("hls index.m3u8", bridge!!.printed("hls ", idle = ::idle))
        // The player itself asks for the playlist's segment, which the bridge client checked.
        assertEquals("hls segment-0.ts", bridge!!.printed("hls segment", idle = ::idle))
    }

    @Test
    fun dashboardPowerSwitchGoesThroughTheBridge() {
        // paired() saved dashboard access, so HaDashboardSource.saved yields exactly one bridge
        // source.
        paired()
        val source = HaDashboardSource.saved(context).filterIsInstance<HaDashboardSource.Bridge>().single()
        source.client(context).use { client ->
            val porch = client.states().single { it.entityId == "light.porch" }
            // The light can be switched and starts off; the sensor checked next cannot be
            // switched.
            assertTrue(porch.canPower && porch.state == "off")
            assertFalse(client.states().single { it.entityId == "sensor.living_room_temperature" }.canPower)
            client.setPower("light.porch", true)
            // The server records the command as entity id and on or off.
            assertEquals("power light.porch on", bridge!!.printed("power "))
            // A fresh states() read returns the switched state.
            assertEquals("on", client.states().single { it.entityId == "light.porch" }.state)
            // An entity the server does not know is refused with this exception.
            assertThrows(HomeAssistantOperationUnavailableException::class.java) { client.setPower("switch.unknown", true) }
        }
    }

    /** With the house address unreachable, the claim and later reads take the external one; P2P and relay are never tried. */
    @Test
    fun localRouteDownFallsBackToTheExternalRoute() {
        // Edits only the server's copy of bridge.json before it starts, deleting its "local",
        // entry.
        standIn { File(it, "bridge.json").run { writeText(readText().replace("\"local\", ", "")) } }
        val screen = scan(bridge!!.tickets.getValue("new"))
        until { screen.shows(text(R.string.stream_apply)) }
        screen.tap(text(R.string.stream_apply))
        // The claim line ends with the route it came over, here external.
        assertTrue(bridge!!.printed("claim ", idle = ::idle)!!.endsWith(" external"))
        routeShown(R.string.bridge_route_external)

        // testPolicy P2P_ONLY leaves this session only the peer-to-peer route.
        val session = BridgeRouteSession(context, BridgeStore(context).load().single(), testPolicy = BridgeRoutePolicy.P2P_ONLY)
        // With only that route allowed, the request fails with BridgeDirectUnavailable instead of
        // falling back to another route.
        assertThrows(BridgeDirectUnavailable::class.java) { session.get("/v1/cameras", 1024) }
        session.close()
    }

    /** A used or expired code is refused by the bridge; a malformed or relay-only ticket by the app. Nothing is saved. */
    @Test
    fun refusedTicketsSaveNothing() {
        // The expired ticket still gets past the app's checks, so the claim is sent and the server
        // refuses it.
        val screen = scan(standIn().tickets.getValue("expired"))
        assertEquals("claim refused", bridge!!.printed("claim ", idle = ::idle))
        until { screen.shows(text(R.string.connection_permission_denied)) }

        // Relay-only: a relay origin, bridge id and code, with no local or external origin and no
        // certificate.
        val relay = JSONObject().put("relay", "https://relay.example.net").put("bridgeId", "home-bridge").put("code", "A".repeat(43))
        // Each ticket is typed into the screen's single field and paired by hand, without the
        // scanner, and must bring up its message.
        for ((ticket, message) in listOf(
            "FENBERIX-BRIDGE:1:" + relay.toString().encodeUtf8().base64Url().trimEnd('=') to R.string.bridge_direct_unavailable,
            "FENBERIX-HA:1:not a ticket" to R.string.bridge_invalid,
        )) {
            screen.field().setText(ticket)
            screen.tap(text(R.string.bridge_pair))
            until { screen.shows(text(message)) }
        }
        // None of the three attempts may leave a saved bridge.
        assertTrue(BridgeStore(context).load().isEmpty())
    }

    /**
     * The base64 body of the sample PEM certificate: the text after the first line ending in
     * dashes and before the END line, newlines removed.
     */
    private val certificate = File("stubs/bridge/sample/cert.pem").readText()
        .substringAfter("-----\n").substringBefore("-----END").replace("\n", "")
    /**
     * Hex SHA-256 of the decoded certificate bytes, so a ticket carrying both pins that same
     * certificate.
     */
    private val sha256 = requireNotNull(certificate.decodeBase64()).sha256().hex()

    /**
     * Builds a ticket from a valid JSON object; each change replaces the value of a key or adds a
     * new key.
     */
    private fun ticket(vararg changes: Pair<String, Any>): String {
        val json = JSONObject().put("version", 1).put("bridgeId", "home-bridge").put("code", "A".repeat(43))
            .put("localOrigin", "https://192.168.50.2:8443").put("externalOrigin", "https://bridge.example.net:8443")
            .put("certificate", certificate).put("sha256", sha256)
        changes.forEach { (key, value) -> json.put(key, value) }
        // Encoded as unpadded base64url after the prefix, the form parse must accept.
        return "FENBERIX-HA:1:" + json.toString().encodeUtf8().base64Url().trimEnd('=')
    }

    @Test
    fun directTicketsCarryAPrivateHouseAddressAPublicOneAndThePinnedCertificate() {
        val parsed = BridgePairingTicket.parse(ticket())
        // The endpoint is the local origin followed by /v1/bridges/ and the bridge id; the
        // external endpoint is built the same way from the external origin.
        assertEquals("https://192.168.50.2:8443/v1/bridges/home-bridge", parsed.direct!!.endpoint)
        assertEquals("https://bridge.example.net:8443/v1/bridges/home-bridge", parsed.direct!!.externalEndpoint)
        // A public IP literal is accepted as the external origin.
        assertEquals("https://203.0.113.10", BridgePairingTicket.parse(ticket("externalOrigin" to "https://203.0.113.10")).direct!!.externalOrigin)
        // Each variant breaks one rule and must be refused: padding, protocol version 2, a string
        // version, an unknown key, a loopback or public local origin, plain http, a private,
        // .local or shared-range external origin, a hash that does not match the certificate, a
        // 42-character code, and a slash in the bridge id.
        listOf(
            ticket() + "=", ticket().replace("FENBERIX-HA:1:", "FENBERIX-HA:2:"), ticket("version" to "1"), ticket("extra" to 1),
            ticket("localOrigin" to "https://127.0.0.1:8443"), ticket("localOrigin" to "https://8.8.8.8:8443"),
            ticket("localOrigin" to "http://192.168.50.2:8443"), ticket("externalOrigin" to "https://10.0.0.1"),
            ticket("externalOrigin" to "https://bridge.local"), ticket("externalOrigin" to "https://100.64.0.1"),
            ticket("sha256" to "0".repeat(64)), ticket("code" to "A".repeat(42)), ticket("bridgeId" to "home/bridge"),
        ).forEach { assertThrows(it, IllegalArgumentException::class.java) { BridgePairingTicket.parse(it) } }
    }

    @Test
    fun bridgeJsonIsReadStrictly() {
        assertEquals(1.5e3, bridgeJson("""{"a": [1.5e3, -0, true, null, "\"\/\u00e9"]}""".toByteArray()).getJSONArray("a").getDouble(0), 0.0)
        // Refused: a repeated key, a leading zero, an unknown escape, trailing text, a misspelt
        // literal, and an object holding thirteen nested arrays.
        listOf("""{"a":1,"a":2}""", """{"a":01}""", """{"a":"\x"}""", """{"a":1} x""", """{"a":tru}""", "{\"a\":" + "[".repeat(13) + "]".repeat(13) + "}")
            .forEach { assertThrows(it, IllegalArgumentException::class.java) { bridgeJson(it.toByteArray()) } }
    }

    @Test
    fun p2pReplyFramesMustArriveInOrderAsCanonicalBase64() {
        // One reply frame for a request id of 22 A characters; only seq, body and final vary.
        fun frame(seq: Int, body: String, final: Boolean) = JSONObject().put("v", 1).put("id", "A".repeat(22)).put("seq", seq)
            .put("status", 200).put("type", "application/json").put("final", final).put("body", body).toString().toByteArray()
        // Collects frames for that request id; 16 is passed as given.
        val chunks = BridgeChunks("A".repeat(22), 16)
        // A frame that is not final yields null while its body is collected.
        assertNull(chunks.accept(frame(0, "e30=", false)))
        // The final frame returns the reply with the bodies joined in sequence order, so two
        // frames give {}{}.
        assertEquals("{}{}", String(chunks.accept(frame(1, "e30=", true))!!.body))
        // A fresh collector must receive seq 0 first; a first frame with seq 1 is refused.
        assertThrows(IllegalArgumentException::class.java) { BridgeChunks("A".repeat(22), 16).accept(frame(1, "e30=", true)) }
        // A body missing its = padding is not canonical base64 and is refused, even as the only
        // frame.
        assertThrows(IllegalArgumentException::class.java) { BridgeChunks("A".repeat(22), 16).accept(frame(0, "e30", true)) }
    }

    /** The media client asks the route session only for the camera's own HLS files, and checks the playlist. */
    @Test
    fun mediaRequestsStayOnTheCamerasHlsFilesAndPlaylistsAreChecked() {
        val profile = BridgePairingTicket.parse(ticket()).direct!!
        val camera = BridgeCamera("front_door", "Front Door")
        // A connection with the ticket's direct profile and this one camera.
        val connection = BridgeConnection(profile.endpoint, "device-1", "A".repeat(43), listOf(camera), direct = profile)
        // A var the transport reads on every call, so changing it below changes later replies.
        var manifest = "#EXTM3U\n#EXTINF:2.0,\nsegment-0.ts\n"
        val asked = mutableListOf<String>()
        // Records every path asked for and answers each with the current manifest as an HLS
        // playlist.
        val session = object : BridgeMediaTransport {
            override fun get(path: String, limit: Int, cancelled: () -> Boolean) =
                BridgeReply(200, "application/vnd.apple.mpegurl", manifest.toByteArray()).also { asked += path }
        }
        val client = bridgeMediaClient(connection, camera, session = session)
        // Goes through the OkHttp client to the endpoint plus path; a refused request throws
        // IOException from execute.
        fun fetch(path: String) = client.newCall(Request.Builder().url(profile.endpoint + path).build()).execute().use { it.body!!.string() }
        assertEquals(manifest, fetch("/v1/cameras/front_door/hls/index.m3u8"))
        // The playlist request reached the transport by its path alone.
        assertEquals(listOf("/v1/cameras/front_door/hls/index.m3u8"), asked)
        // Another camera's playlist is refused.
        assertThrows(IOException::class.java) { fetch("/v1/cameras/garage/hls/index.m3u8") }
        // A file the playlist does not list is refused.
        assertThrows(IOException::class.java) { fetch("/v1/cameras/front_door/hls/other.ts") }
        manifest = "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"k\"\n#EXTINF:2.0,\nsegment-0.ts\n"
        // A playlist with an EXT-X-KEY line fails the playlist check.
        assertThrows(IOException::class.java) { fetch("/v1/cameras/front_door/hls/index.m3u8") }
        // A connection paired without a direct profile gets no media client at all.
        assertThrows(BridgeDirectRequired::class.java) { bridgeMediaClient(connection.copy(direct = null), camera) }
    }
}

package com.fenberix.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import okio.ByteString.Companion.decodeBase64
import okio.ByteString.Companion.toByteString
import org.junit.After
import org.junit.Assert.assertEquals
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
 * ONVIF cameras against the device stand-in (stubs/onvif): one added from the launcher by address,
 * credentials and profile, its card on the Cameras tab, its settings screen (device information,
 * imaging, relay outputs), PTZ from its menu and WS-Discovery; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner::class)
class OnvifTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val controllers = mutableListOf<ActivityController<out Activity>>()
    private val device by lazy { OnvifStandIn().also { started = true } }
    private var started = false
    private val billing = PremiumRuntime::class.java.getDeclaredField("delegate").apply { isAccessible = true }
    private val unpaid = billing.get(null)

    @Before
    fun keys() = TestAndroidKeyStore.install()

    @After
    fun close() {
        controllers.reversed().forEach { it.pause().stop().destroy() }
        billing.set(null, unpaid)
        if (started) device.close()
    }

    private fun text(id: Int) = context.getString(id)
    private fun idle() = ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)

    private fun <T : Activity> start(type: Class<T>, intent: Intent = generateSequence { shadowOf(context).nextStartedActivity }
        .first { it.component?.className == type.name }) = Robolectric.buildActivity(type, intent).setup().also { controllers += it }.get()

    private fun launch(): MainActivity = start(MainActivity::class.java, Intent(context, MainActivity::class.java))
        .also { ShadowLooper.idleMainLooper(LOADING_MIN_VISIBLE_MS, TimeUnit.MILLISECONDS) }

    private fun View.all(): List<View> = listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else emptyList()
    private fun View.label() = ((this as? TextView)?.text?.toString()?.takeIf(String::isNotBlank) ?: contentDescription?.toString()).orEmpty()
    private fun View.shows(label: String) = all().any { it.isShown && it.label() == label }
    private val Activity.screen: View get() = window.decorView
    private val sheet: View get() = ShadowDialog.getLatestDialog().window!!.decorView

    /** Taps the view showing [label], as a user does: its first clickable ancestor. */
    private fun View.tap(label: String) {
        val view = requireNotNull(all().firstOrNull { it.isShown && it.label() == label }) { "nothing shows $label" }
        generateSequence(view) { it.parent as? View }.first { it.isClickable }.performClick()
        idle()
    }

    private fun View.field(label: Int): EditText = all().filter { it.isShown }.let { views ->
        views.drop(views.indexOfFirst { it.label() == text(label) }).filterIsInstance<EditText>().first()
    }

    private fun View.tagged(tag: String): View = requireNotNull(findViewWithTag(tag)) { "no view $tag" }

    private fun confirm() {
        sheet.tagged("confirmation-accept").performClick()
        idle()
    }

    /** The welcome screen's camera page, ONVIF, then the form of a camera typed in by address. */
    private fun form(password: String): OnvifActivity {
        launch().screen.run { tap(text(R.string.welcome_camera)); tap("ONVIF") }
        return start(OnvifActivity::class.java).apply {
            screen.tap(text(R.string.onvif_manual))
            screen.field(R.string.onvif_address).setText(device.url)
            screen.field(R.string.onvif_name).setText("Porch")
            screen.field(R.string.username).setText("admin")
            screen.field(R.string.password).setText(password)
            screen.tap(text(R.string.onvif_connect))
        }
    }

    private fun saved(profile: String = "main") = OnvifSavedCamera("porch", "Porch", "http://${device.url}/onvif/device_service",
        OnvifCredentials("admin", "secret"), profile).also(OnvifCameraStore(context)::save)

    /** The launcher on the Cameras tab, once it shows the saved camera's card. */
    private fun camerasTab(id: String = saved().id): View {
        val main = launch()
        ArrayList<View>().also { main.screen.findViewsWithText(it, Tab.Cameras.label, View.FIND_VIEWS_WITH_TEXT) }.last().let { (it.parent as View).performClick() }
        until { main.screen.findViewWithTag<View>("camera-tile:${CameraArrangement.key("onvif", "", id)}") != null }
        return main.screen.findViewWithTag("camera-tile:${CameraArrangement.key("onvif", "", id)}")
    }

    /** The card's gear: the camera's menu (CameraControlsSheet). */
    private fun View.menu(): View {
        all().first { it.isShown && it.contentDescription == text(R.string.settings) }.performClick()
        idle()
        return sheet
    }

    /** The settings screen, from the camera's menu, once it has read the device. */
    private fun settings(): OnvifCameraSettingsActivity {
        camerasTab().menu().tap(text(R.string.camera_all_settings))
        return start(OnvifCameraSettingsActivity::class.java).also { until { it.screen.findViewWithTag<View>("onvif-relay:relay0") != null } }
    }

    @Test
    fun addedByAddressWithTheChosenProfileItsCardAsksForThatStream() {
        val screen = form("secret").screen
        until { screen.shows("Sub stream · H265 · 640 × 360") }
        // The device's JPEG profile cannot be played, so it is not offered.
        assertTrue(!screen.shows("Snapshot stream · JPEG · 640 × 360"))
        screen.tap("Sub stream · H265 · 640 × 360")
        screen.tap(text(R.string.onvif_add))

        val camera = OnvifCameraStore(context).load().single()
        assertEquals(listOf("Porch", "http://${device.url}/onvif/device_service", "sub"), listOf(camera.name, camera.endpoint, camera.profileToken))
        assertEquals(OnvifCredentials("admin", "secret"), camera.credentials)
        // On the Cameras tab the card asks for the chosen stream; the host's RTSP fails, so it offers a reconnect.
        val card = camerasTab(camera.id)
        assertEquals("stream sub", device.printed("stream", idle = ::idle))
        until { card.tagged("onvif-reconnect").isShown }
        assertEquals(text(R.string.onvif_connection_failed), (card.tagged("onvif-recovery-message") as TextView).text)
    }

    @Test
    fun aWrongPasswordIsRefusedAndNothingIsSaved() {
        val screen = form("wrong").screen
        until { (screen.tagged("onvif-status") as TextView).text == text(R.string.onvif_session_expired) }
        assertEquals("refused GetServices", device.printed("refused"))
        assertEquals(emptyList<OnvifSavedCamera>(), OnvifCameraStore(context).load())
    }

    @Test
    fun settingsShowTheDeviceAndAnImagingChangeReachesIt() {
        val screen = settings().screen
        screen.tap(text(R.string.device_information))
        assertTrue(screen.shows("Northwind") && screen.shows("ND4020-0017-2291"))
        val brightness = screen.all().filterIsInstance<SeekBar>().first { it.contentDescription == "Brightness" }
        shadowOf(brightness).onSeekBarChangeListener.onProgressChanged(brightness, 700, true)
        (brightness.parent as ViewGroup).let { it.getChildAt(it.indexOfChild(brightness) + 1) }.performClick()
        idle()
        confirm()

        assertEquals("imaging source0 Brightness=70", device.printed("imaging", idle = ::idle))
        until { screen.shows("Brightness · 70.0") }
    }

    @Test
    fun aRelayOutputIsSetFromTheSettings() {
        val screen = settings().screen
        assertTrue(screen.tagged("onvif-relay:relay0").shows("Bistable · ${text(R.string.onvif_relay_state_unknown)}"))
        screen.tagged("onvif-relay-on:relay0").performClick()
        idle()
        confirm()

        assertEquals("relay relay0 active", device.printed("relay", idle = ::idle))
        until { screen.tagged("onvif-relay:relay0").shows("Bistable · ${text(R.string.enabled)}") }
    }

    @Test
    fun ptzMovesAndGoesToAPresetFromTheCamerasMenu() {
        billing.set(null, object : PremiumRuntimeDelegate {
            override fun supportIdentifier(): String? = null
            override fun adsFreeConfirmed() = true
            override fun hasPro() = true
            override fun homeBanner(): ProHomeBanner = ProHomeBanner.Free
            override fun refresh() = Unit
        })
        val menu = camerasTab().menu()
        until { menu.tagged("builtin-ptz").isEnabled }
        menu.tagged("builtin-ptz").performClick()
        idle()
        val ptz = sheet
        until { ptz.findViewWithTag<View>("ptz-left") != null }
        ptz.tagged("ptz-left").performClick()
        assertEquals("ptz move main -0.1 0 0", device.printed("ptz move", idle = ::idle))
        assertEquals("ptz stop main", device.printed("ptz stop", idle = ::idle))
        // The sheet takes a new command once the move has ended.
        until { ptz.tap("Gate"); sheet !== ptz }
        confirm()

        assertEquals("ptz preset main 1 0.5 -0.2 0.3", device.printed("ptz preset", idle = ::idle))
    }

    /** The app's probe reaches the stand-in and is answered; only a LAN sender's match is taken. */
    @Test
    fun discoveryProbesAreAnsweredAndOnlyLanMatchesKept() {
        val loopback = InetAddress.getByName("127.0.0.1") as java.net.Inet4Address
        val search = OnvifDiscovery()
        assertEquals(emptyList<OnvifDiscoveredCamera>(), search.search(loopback, target = InetSocketAddress(loopback, device.port), durationMs = 1_000))
        assertTrue(search.receivedPacketCount >= 1)

        val id = "urn:uuid:${UUID.randomUUID()}"
        val reply = DatagramSocket().use { socket ->
            socket.soTimeout = 5_000
            val probe = onvifDiscoveryProbe(id)
            socket.send(DatagramPacket(probe, probe.size, loopback, device.port))
            DatagramPacket(ByteArray(32_768), 32_768).also(socket::receive).let { it.data.copyOf(it.length) }
        }
        val lan = InetAddress.getByName("192.168.1.20")
        val fromLan = String(reply).replace("127.0.0.1", "192.168.1.20").toByteArray()
        assertEquals(listOf(OnvifDiscoveredCamera("Porch Dome", "http://192.168.1.20:${device.port}/onvif/device_service", "192.168.1.20")),
            onvifDiscoveryMatches(fromLan, lan, id))
        // A loopback sender, or an answer to another probe, is ignored.
        assertEquals(emptyList<OnvifDiscoveredCamera>(), onvifDiscoveryMatches(reply, loopback, id) + onvifDiscoveryMatches(fromLan, lan, "urn:uuid:${UUID.randomUUID()}"))
    }

    @Test
    fun aDeviceWithoutMedia1PlaysThroughMedia2() = OnvifStandIn { it.getJSONObject("services").remove("http://www.onvif.org/ver10/media/wsdl") }.use { media2 ->
        val client = OnvifReadOnlyClient()
        val credentials = OnvifCredentials("admin", "secret")
        val connection = client.connect(media2.url, credentials)
        assertEquals(2 to listOf("main", "sub"), connection.mediaVersion to connection.profiles.map { it.token })
        assertEquals("rtsp://admin:secret@${media2.url}/Streaming/Channels/102", client.stream(connection, connection.profiles[1], credentials).toString())
    }

    /** What the camera cannot do is refused without a command: no PTZ on the profile, an unknown preset or direction. */
    @Test
    fun ptzOutsideTheCamerasAbilitiesIsRefused() {
        OnvifCameraPtzDriver(saved("still")).use { assertTrue(!it.discover().available) }
        OnvifCameraPtzDriver(saved()).use { ptz ->
            ptz.discover()
            assertThrows(IllegalArgumentException::class.java) { ptz.preset("9") }
            assertThrows(IllegalArgumentException::class.java) { ptz.move("sideways") }
        }
        assertNull(device.printed("ptz", seconds = 1))
    }

    /** Each request's UsernameToken: base64(sha1(nonce + created + password)), Created in the device's time. */
    @Test
    fun usernameTokenDigestsNonceCreatedAndPasswordInDeviceTime() {
        val sent = mutableListOf<OnvifXmlNode>()
        val http = OkHttpClient.Builder().addInterceptor { chain ->
            val body = onvifXml(Buffer().also { chain.request().body!!.writeTo(it) }.readUtf8()).also(sent::add).descendant("Body")!!.children.single()
            val answer = "<Envelope xmlns=\"http://www.w3.org/2003/05/soap-envelope\"><Body><${body.name}Response xmlns=\"${body.namespace}\"/></Body></Envelope>"
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK").body(answer.toResponseBody()).build()
        }.build()
        val endpoint = "http://192.168.1.20/onvif/device_service"
        OnvifSoapTransport(http).request(endpoint, endpoint, OnvifCredentials("admin", "pässword"), OnvifSoapOperation.Services, -3_600_000)
        OnvifSoapTransport(http).request(endpoint, endpoint, OnvifCredentials("admin", "pässword"), OnvifSoapOperation.Clock, 0)

        val token = sent[0].descendant("UsernameToken")!!
        val created = token.child("Created")!!.text
        val nonce = token.child("Nonce")!!.text.decodeBase64()!!.toByteArray()
        assertEquals("admin", token.child("Username")!!.text)
        assertEquals((nonce + created.toByteArray() + "pässword".toByteArray()).toByteString().sha1().base64(), token.child("Password")!!.text)
        val time = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(created)!!.time
        assertTrue(Math.abs(time - (System.currentTimeMillis() - 3_600_000)) < 5_000)
        // The clock is read before any token can be trusted, so it carries none.
        assertNull(sent[1].descendant("Security"))
    }

    /** Imaging, PTZ and relay answers keep only usable entries. */
    @Test
    fun parsersKeepOnlyUsableEntries() {
        val settings = onvifXml("<r><ImagingSettings><Brightness>50</Brightness><Contrast>120</Contrast><Sharpness>5</Sharpness>" +
            "<Exposure><Mode>AUTO</Mode></Exposure></ImagingSettings></r>").descendant("ImagingSettings")!!
        val options = onvifXml("<r><Brightness><Min>0</Min><Max>100</Max></Brightness><Contrast><Min>0</Min><Max>100</Max></Contrast>" +
            "<Sharpness><Min>9</Min><Max>9</Max></Sharpness></r>")
        assertEquals(listOf(OnvifImageSetting("Brightness", 50.0, 0.0, 100.0)), parseOnvifImageSettings(settings, options))
        assertEquals(mapOf("Brightness" to "50", "Contrast" to "120", "Sharpness" to "5", "Exposure / Mode" to "AUTO"), onvifSettingValues(settings))

        fun range(name: String, low: String) = "<$name><Min>$low</Min><Max>1</Max></$name>"
        val spaces = onvifXml("<r><RelativePanTiltTranslationSpace><URI>$ONVIF_RELATIVE_PAN_TILT</URI>${range("XRange", "-1")}${range("YRange", "-0.05")}" +
            "</RelativePanTiltTranslationSpace><RelativeZoomTranslationSpace><URI>$ONVIF_RELATIVE_ZOOM</URI>${range("XRange", "-1")}</RelativeZoomTranslationSpace></r>")
        assertEquals(OnvifPtzSpaces(null, ONVIF_RELATIVE_ZOOM), parseOnvifPtzSpaces(spaces))
        val presets = onvifXml("<r><Preset token=\"1\"><Name>Gate</Name></Preset><Preset token=\"1\"><Name>Again</Name></Preset>" +
            "<Preset token=\"2\"><Name> </Name></Preset><Preset token=\" \"><Name>Blank</Name></Preset></r>")
        assertEquals(listOf(OnvifPtzPreset("1", "Gate"), OnvifPtzPreset("2", "2")), parseOnvifPtzPresets(presets))
        val relays = onvifXml("<r><RelayOutputs token=\"a\"><Properties><Mode>Bistable</Mode></Properties></RelayOutputs>" +
            "<RelayOutputs token=\"a\"/><RelayOutputs><Properties><Mode>Monostable</Mode></Properties></RelayOutputs></r>")
        assertEquals(listOf(OnvifRelay("a", "Bistable")), parseOnvifRelays(relays))
    }

    /** Addresses default to the device service; a stream must stay on the device's host and carries the credentials. */
    @Test
    fun addressesAndStreamUris() {
        assertEquals("http://192.168.1.20/onvif/device_service", onvifEndpoint(" 192.168.1.20 ").toString())
        assertEquals("https://cam.local:8443/onvif/dev", onvifEndpoint("https://cam.local:8443/onvif/dev").toString())
        listOf("ftp://cam", "http://user:pw@cam", "http://cam:", "http://cam/?a=1").forEach {
            assertThrows(IllegalArgumentException::class.java) { onvifEndpoint(it) }
        }
        val device = "http://192.168.1.20/onvif/device_service"
        assertEquals("rtsp://admin:p%40ss@192.168.1.20:554/main?x=1",
            onvifStreamUri("rtsp://192.168.1.20:554/main?x=1", device, OnvifCredentials("admin", "p@ss")).toString())
        assertThrows(IllegalArgumentException::class.java) { onvifStreamUri("rtsp://10.0.0.9/main", device, OnvifCredentials("admin", "pw")) }
        assertEquals("rtsp://admin:pw@[fe80::1]:554/main",
            onvifStreamUri("rtsp://[fe80::1]:554/main", "http://[fe80::1]/onvif/device_service", OnvifCredentials("admin", "pw")).toString())
    }
}

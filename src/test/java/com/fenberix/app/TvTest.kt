package com.fenberix.app

import android.app.Activity
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * TV mode, with the television UI mode a TV gives the app: the TV start and its welcome, the
 * camera grid and its views drawer, the events and notifications pages, the settings, and a
 * configuration sent from a phone to a TV; then the pairing ticket's rules.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val controllers = mutableListOf<ActivityController<out Activity>>()
    private val standIns = mutableListOf<FrigateStandIn>()

    @Before
    fun keys() = TestAndroidKeyStore.install()

    @After
    fun close() {
        controllers.forEach { it.pause().stop().destroy() }
        standIns.forEach(FrigateStandIn::close)
    }

    private fun <T : Activity> launch(type: Class<T>): T = Robolectric.buildActivity(type).setup().also { controllers += it }.get()
        .also { ShadowLooper.idleMainLooper(LOADING_MIN_VISIBLE_MS, TimeUnit.MILLISECONDS) }

    private fun <T : View> Activity.find(tag: String): T? = window.decorView.findViewWithTag(tag)
    private fun <T : View> sheet(tag: String): T? = ShadowDialog.getLatestDialog()?.window?.decorView?.findViewWithTag(tag)

    private fun View?.tap() {
        requireNotNull(this).performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun ipCamera() = TvConfigurationStore(context).save(
        TvConfiguration(emptyList(), emptyList(), null, emptyList(), emptySet(), listOf(IpCamera("porch", "Porch", "http://127.0.0.1:9/video.mjpg"))),
    )

    @Test
    fun tvStartShowsTheWelcomeWithoutASource() {
        assertEquals(TvActivity::class.java.name, context.packageManager.getLeanbackLaunchIntentForPackage(context.packageName)?.component?.className)
        // The phone launcher on a TV hands its intent to the TV home.
        val main = launch(MainActivity::class.java)
        assertTrue(main.isFinishing)
        assertEquals(TvActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)

        val tv = launch(TvActivity::class.java)
        assertNotNull(tv.find<View>("tv-welcome"))
        tv.find<View>("tv-pair").tap()
        assertEquals(TransferReceiveSheetActivity::class.java.name, shadowOf(tv).nextStartedActivity.component?.className)
    }

    @Test
    fun gridShowsTheServersCamerasInTheSizeTheViewsDrawerSets() {
        val server = FrigateStandIn().also(standIns::add).signIn(context, "Home")
        val keys = listOf("front_door", "driveway").map { CameraArrangement.key("frigate", server.baseUrl, it) }
        val tv = launch(TvActivity::class.java)
        until { keys.all { tv.find<View>("camera-tile:$it") != null } }
        // Two by two at first: one row holds both cameras.
        assertEquals(1, tv.find<LinearLayout>("camera-grid")!!.childCount)

        tv.find<View>("tv-views").tap()
        sheet<View>("tv-grid-choice:1x1").tap()
        assertEquals("1x1", context.getSharedPreferences("fenberix-settings", 0).getString("tvCameraLayout", null))
        until { keys.all { tv.find<View>("camera-tile:$it") != null } }
        assertEquals(2, tv.find<LinearLayout>("camera-grid")!!.childCount)
    }

    @Test
    fun loadingScreenGoesOnceACameraInViewShowsAFrame() {
        val server = FrigateStandIn().also(standIns::add).signIn(context, "Home")
        val keys = listOf("front_door", "driveway").map { CameraArrangement.key("frigate", server.baseUrl, it) }
        val started = android.os.SystemClock.uptimeMillis()
        val tv = Robolectric.buildActivity(TvActivity::class.java).setup().also { controllers += it }.get()
        // The grid plays under the loading screen, which goes on a tile's first frame, before its time-out.
        until { tv.find<View>("loading-screen") == null }
        assertTrue(keys.any { tv.find<View>("camera-tile:$it")?.findViewWithTag<android.widget.ImageView>("frigate-live-image")?.drawable != null })
        assertTrue(android.os.SystemClock.uptimeMillis() - started < HomeLiveReadiness.TIMEOUT_MS)
    }

    @Test
    fun historyListsTheEventsAndTurnsItsPagesWithTheDpad() {
        // A TV has no touchscreen: the remote moves the focus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val standIn = FrigateStandIn().also(standIns::add)
        // Seven events of today, one a second apart: a page of five, then one of two.
        val now = System.currentTimeMillis() / 1000.0
        val day = java.util.Calendar.getInstance().apply { set(java.util.Calendar.HOUR_OF_DAY, 0); set(java.util.Calendar.MINUTE, 0); set(java.util.Calendar.SECOND, 0) }.timeInMillis / 1000.0
        val first = maxOf(now - 600, day + 1)
        val native = (0 until 7).map { "%.1f-e$it".format(java.util.Locale.ROOT, first + it) }
        File(standIn.data, "events.json").writeText(JSONArray(native.mapIndexed { index, id ->
            JSONObject().put("id", id).put("camera", "front_door").put("label", "person").put("sub_label", JSONObject.NULL)
                .put("start_time", first + index).put("end_time", first + index + 5).put("has_clip", true).put("has_snapshot", true)
        }).toString())
        val server = standIn.signIn(context, "Home")
        // The app names an event by its server and the server's id for it.
        val ids = native.map(server::qualify)
        val tv = launch(TvActivity::class.java)
        tv.find<View>("tv-page-events").tap()
        until { tv.find<View>("tv-history-pages") != null }
        val pages = tv.find<TvHistoryView>("tv-history-pages")!!
        // Newest first; the preview shows the selected event.
        assertNotNull(pages.findViewWithTag<View>("tv-event:${ids[6]}"))
        assertNotNull(tv.find<View>("tv-history-preview"))
        // From the first of five cells, the fifth press of right turns the page.
        repeat(5) {
            assertEquals(0, pages.currentPage)
            listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { action -> tv.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_DPAD_RIGHT)) }
            ShadowLooper.idleMainLooper()
        }
        assertEquals(1, pages.currentPage)
        assertNotNull(pages.findViewWithTag<View>("tv-event:${ids[0]}"))

        // The notifications page lists them as rows, on the page of the event selected last;
        // opening one marks it read.
        tv.find<View>("tv-page-notifications").tap()
        until { tv.find<View>("tv-notification:${ids[0]}") != null }
        tv.find<View>("tv-notification:${ids[0]}").tap()
        assertEquals(setOf(ids[0]), context.getSharedPreferences("fenberix-native", 0).getStringSet("notificationsRead", null))
    }

    @Test
    fun settingsPaneTurnsTheSoundOn() {
        ipCamera()
        val tv = launch(TvActivity::class.java)
        tv.find<View>("tv-page-settings").tap()
        assertNotNull(tv.find<TvSettingsView>("tv-settings-layout"))
        tv.find<View>("tv-settings-sound").tap()
        val sound = tv.find<SwitchCompat>("tv-sound")!!
        assertFalse(sound.isChecked)
        sound.tap()
        assertTrue(context.getSharedPreferences("fenberix-native", 0).getBoolean("soundEnabled", false))
    }

    @Test
    fun phoneSendsTheChosenCamerasToTheTvWhichImportsThem() {
        val phone = TvConfiguration(emptyList(), emptyList(), null, emptyList(), emptySet(),
            listOf(IpCamera("porch", "Porch", "http://192.168.1.5/video.mjpg"), IpCamera("garage", "Garage", "http://192.168.1.6/video.mjpg")))
        // The porch camera is chosen, the garage and the appearance are not.
        val chosen = ConfigurationTransfer.select(phone, CameraCatalog(), setOf(CameraArrangement.key("ip", "", "porch")), null, true).encode()
        val received = LinkedBlockingQueue<ByteArray>()
        TvPairingReceiver(InetAddress.getByName("127.0.0.1"), { received.offer(it) }, {}).use { receiver ->
            receiver.start()
            val ticket = receiver.ticket
            // Without the invitation's secret the TV refuses the transfer.
            val guess = ByteArray(32).toByteString().base64Url()
            assertThrows(Exception::class.java) { TvTransferActivity.send(TvPairingTicket(ticket.host, ticket.port, ticket.pin, guess), chosen) }
            TvTransferActivity.send(ticket, chosen)
            TransferImport.apply(context, ConfigurationTransfer.decode(requireNotNull(received.poll(10, TimeUnit.SECONDS))), replace = false)
        }
        assertEquals(listOf("porch"), TvConfigurationStore(context).load()!!.ip.map { it.id })
    }

    @Test
    fun phoneRefusesAWrongCodeAndOffersTheCamerasForARightOne() {
        ipCamera()
        val ticket = TvPairingTicket("192.168.1.20", 40123, "ab".repeat(32), ByteArray(32) { 7 }.toByteString().base64Url())
        launch(TransferInvitationSheetActivity::class.java)
        sheet<EditText>("transfer-code")!!.setText("FENBERIX-TV:1:wrong")
        sheet<View>("transfer-manual").tap()
        assertEquals(context.getString(R.string.transfer_invitation_invalid), sheet<TextView>("transfer-message")!!.text.toString())

        sheet<EditText>("transfer-code")!!.setText(ticket.manualCode())
        sheet<View>("transfer-manual").tap()
        assertNotNull(sheet<View>("transfer-camera:${CameraArrangement.key("ip", "", "porch")}"))
        sheet<View>("transfer-review").tap()
        // Both devices show the same code before anything is sent.
        assertTrue(sheet<TextView>("transfer-pair-code")!!.text.endsWith(ticket.code()))
    }

    @Test
    fun pairingTicketRules() {
        val pin = "ab".repeat(32)
        val secret = ByteArray(32) { it.toByte() }.toByteString().base64Url()
        val ticket = TvPairingTicket("192.168.1.20", 40123, pin, secret)
        // The manual code and the QR code carry the same ticket.
        val manual = ticket.manualCode()
        assertTrue(manual.startsWith("FENBERIX-TV:1:") && !manual.endsWith("="))
        listOf(manual, ticket.qr()).map(TvPairingTicket::parse).forEach { assertEquals(ticket.qr(), it.qr()) }
        assertTrue(ticket.code().matches(Regex("[0-9]{6}")))
        // Refused: a public or loopback host, a system port, a pin that is not 64 lower-case hex
        // digits, a short secret, an extra key, a truncated manual code.
        listOf(
            TvPairingTicket("8.8.8.8", 40123, pin, secret).qr(),
            TvPairingTicket("127.0.0.1", 40123, pin, secret).qr(),
            TvPairingTicket("192.168.1.20", 80, pin, secret).qr(),
            TvPairingTicket("192.168.1.20", 40123, pin.uppercase(), secret).qr(),
            TvPairingTicket("192.168.1.20", 40123, pin, ByteArray(16).toByteString().base64Url()).qr(),
            JSONObject(ticket.qr()).put("name", "TV").toString(),
            manual.dropLast(4),
        ).forEach { assertThrows(Exception::class.java) { TvPairingTicket.parse(it) } }
        assertEquals(
            listOf(true, true, true, false, false, false, false),
            listOf("10.0.0.1", "172.31.2.3", "192.168.0.9", "172.32.0.1", "192.169.0.1", "10.0.0.256", "10.0.1").map(TvPairingTicket::privateIpv4),
        )
    }
}

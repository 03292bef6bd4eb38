/*
 * Drives MainActivity under Robolectric through start-up, the intents it is started or resumed
 * with, and the Connections sheet opened from Settings. Each test first writes what the app should
 * find into the stores of the shared application context, then starts the activity and works its
 * views through the local helpers. Those helpers walk the view tree, tap the nearest clickable
 * ancestor of a label and idle the main looper, so each assertion sees the screen after the tap
 * has been handled. Sheets are dialogs in their own windows, so they are reached through
 * ShadowDialog rather than the activity's content view.
 */
package com.fenberix.app

import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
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
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.TimeUnit

/** The launcher: start-up to the welcome screen or the tabs, the intents it is started with, and Settings › Connections. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The Robolectric application, whose stores are shared by the tests' setup and the activity.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * Installed before every test, so code that reaches for the Android key store finds a provider
     * under Robolectric.
     */
    @Before
    fun keys() = TestAndroidKeyStore.install()

    private fun start(intent: Intent = Intent(context, MainActivity::class.java)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also {
            // setup() runs the activity to resumed; advancing the main looper by
            // LOADING_MIN_VISIBLE_MS lets the loading screen's minimum time pass, so callers see
            // the welcome screen or the tabs rather than the loading screen.
            ShadowLooper.idleMainLooper(LOADING_MIN_VISIBLE_MS, TimeUnit.MILLISECONDS)
        }

    /**
     * Collects texts depth first, a view's own text before its children's, which is the order
     * heading() depends on.
     */
    private fun View.texts(): List<String> =
        ((this as? TextView)?.text?.toString()?.let(::listOf) ?: emptyList()) +
            if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).texts() } else emptyList()

    /**
     * The activity's content root only, so dialogs in other windows are not searched from here.
     */
    private fun MainActivity.screen(): View = findViewById<ViewGroup>(android.R.id.content)

    /**
     * One saved camera with id "front" is enough for start-up to skip the welcome screen.
     */
    private fun saveSource() = IpCameraStore(context).save(listOf(IpCamera("front", "Front door", "http://127.0.0.1:8080/video")))

    /** The heading of the tab page is the first text; the tab bar's labels follow the page. */
    private fun MainActivity.heading(): String = screen().texts().first()

    @Test
    fun firstStartShowsTheWelcomeScreenAfterLoading() {
        val activity = start().get()
        assertNotNull(activity.screen().findViewWithTag<View>("welcome-screen"))
        // Its transfer choice opens the sheet that receives a configuration from another device.
        val transfer = ArrayList<View>().also { activity.screen().findViewsWithText(it, context.getString(R.string.welcome_transfer), View.FIND_VIEWS_WITH_TEXT) }.first()
        // The label itself need not be clickable, so the tap goes to its first clickable ancestor.
        generateSequence(transfer) { it.parent as? View }.first { it.isClickable }.performClick()
        // nextStartedActivity takes the intent the click started, here the sheet that receives a
        // transfer.
        assertEquals(TransferReceiveSheetActivity::class.java.name, org.robolectric.Shadows.shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun savedSourceShowsTheTabsAndATapSwitchesTab() {
        // Saved before start(), since the activity reads the stores as it starts.
        saveSource()
        val activity = start().get()
        assertNull(activity.screen().findViewWithTag<View>("welcome-screen"))
        // With a saved source, Home is the tab shown first.
        assertEquals(Tab.Home.label, activity.heading())
        (activity.screen().findViewWithText(Tab.Grid.label).parent as View).performClick()
        assertEquals(Tab.Grid.label, activity.heading())
    }

    @Test
    fun cameraShortcutOpensTheCamerasTabOnThatCamera() {
        saveSource()
        // The key names the IP camera saved by saveSource(), through its id "front".
        val key = CameraArrangement.key("ip", "", "front")
        val activity = start(CameraShortcuts.intentFor(context, key)).get()
        assertEquals(Tab.Cameras.label, activity.heading())
        // The Cameras tab opens the shortcut's camera expanded, once.
        assertNull(activity.shortcutCamera)
        assertEquals("Front door", activity.screen().findViewWithTag<TextView>("expanded-camera-title").text.toString())
    }

    @Test
    fun notificationOnTheRunningActivityOpensItsEvent() {
        saveSource()
        val controller = start()
        // newIntent delivers the intent to the running instance rather than starting a new one.
        controller.newIntent(Intent(context, MainActivity::class.java).putExtra(CameraNotifications.EVENT_ID, "1718.5-abc"))
        assertEquals("1718.5-abc", controller.get().notificationEvent)
        assertEquals(Tab.Events.label, controller.get().heading())
    }

    @Test
    fun connectionsListTheSavedSourceWithItsHealthASearchAndItsSetup() = FrigateStandIn().use { frigate ->
        val server = frigate.signIn(context, "Home")
        val activity = start().get()
        activity.screen().tap(Tab.Settings.label)
        activity.screen().tap(context.getString(R.string.settings_connections))
        val sheet = ShadowDialog.getLatestDialog()
        // single() also checks that the signed-in server is the only entry.
        val entry = sheet.window!!.decorView.all().filterIsInstance<ConnectionEntryView>().single()
        assertEquals("Home", entry.searchText)
        // The health check runs off the main thread, so the loop sleeps in real time and idles the
        // looper until the status reads verified or 20 seconds pass; the assertion after it fails
        // if the deadline was reached.
        val deadline = System.currentTimeMillis() + 20_000
        while (entry.status.text.toString() != context.getString(R.string.connections_verified) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50); ShadowLooper.idleMainLooper()
        }
        assertEquals(context.getString(R.string.connections_verified), entry.status.text.toString())
        assertTrue(entry.lastSuccess.isShown)
        val search = sheet.window!!.decorView.findViewWithTag<EditText>("connections-search")
        search.setText("Shed")
        // A name that does not match hides the entry.
        assertFalse(entry.isShown)
        // A lower-case fragment still matches "Home", so the entry is back for the click.
        search.setText("hom")
        entry.performClick()
        val setup = shadowOf(activity).nextStartedActivity
        assertEquals(FrigateServersActivity::class.java.name, setup.component?.className)
        // The entry opens the server setup for reconnecting, carrying this server's id.
        assertEquals(server.id, setup.getStringExtra("frigate-reconnect-id"))
        // Dismissed so the sheet does not outlive the test.
        sheet.dismiss()
    }

    /** The hub's brand search hides the family page's other rows; a source added from it is listed once the app is back. */
    @Test
    fun theHubListsASourceAddedFromItsBrandSearch() {
        saveSource()
        val controller = start()
        controller.get().screen().tap(Tab.Settings.label)
        controller.get().screen().tap(context.getString(R.string.settings_connections))
        ShadowDialog.getLatestDialog().window!!.decorView.tap(context.getString(R.string.connections_add))
        // Opens the NVR family page, which becomes the latest dialog after the looper is idled.
        ShadowDialog.getLatestDialog().window!!.decorView.findViewWithTag<View>("connection-add-nvr").performClick()
        ShadowLooper.idleMainLooper()
        val add = ShadowDialog.getLatestDialog().window!!.decorView
        val search = add.findViewWithTag<EditText>("connections-brand-search")
        search.setText("zzz")
        assertTrue(add.shows(context.getString(R.string.connections_no_brand)))
        // A leading space and a partial lower-case name still find Dahua, while Frigate's row is
        // hidden.
        search.setText(" dah")
        assertEquals(listOf(false, true), listOf("Frigate", "Dahua").map { add.shows(it) })
        add.tap("Dahua")
        assertEquals(DahuaActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component?.className)

        // Saves a second camera directly, standing for what the Dahua screen would save.
        IpCameraStore(context).save(IpCameraStore(context).load() + IpCamera("gate", "Gate", "rtsp://127.0.0.1:554/cam/realmonitor?channel=1&subtype=0"))
        // Taking the activity through stop and restart makes the open hub reload its list when the
        // app is back.
        controller.pause().stop().restart().start().resume()
        ShadowLooper.idleMainLooper()
        val hub = ShadowDialog.getLatestDialog()
        // Listed in the order the store keeps, the new camera after the saved one.
        assertEquals(listOf("Front door", "Gate"), hub.window!!.decorView.all().filterIsInstance<ConnectionEntryView>().map { it.searchText })
        hub.dismiss()
    }

    /** The hub's LAN search lists the camera that answered the ONVIF probe, counted in its header, but not one at a saved source's address. */
    @Test
    fun theHubListsADetectedSourceButNotASavedOne() = OnvifStandIn().use { device ->
        IpCameraStore(context).save(listOf(IpCamera("front", "Front door", "rtsp://192.168.1.30/stream")))
        reportOnline(context)
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        // Gives the active network an address on 192.168.1.x, the subnet of the addresses below.
        shadowOf(connectivity).setLinkProperties(connectivity.activeNetwork, LinkProperties().apply { addLinkAddress(LinkAddress("192.168.1.20/32")) })
        val activity = start().get()
        activity.screen().tap(Tab.Settings.label)
        activity.screen().tap(context.getString(R.string.settings_connections))
        val hub = ShadowDialog.getLatestDialog().window!!.decorView
        // The stand-in's answer to the app's probe, as a camera on the LAN sends it.
        val id = "urn:uuid:${UUID.randomUUID()}"
        val reply = DatagramSocket().use { socket ->
            socket.soTimeout = 5_000
            val probe = onvifDiscoveryProbe(id)
            socket.send(DatagramPacket(probe, probe.size, InetAddress.getLoopbackAddress(), device.port))
            DatagramPacket(ByteArray(32_768), 32_768).also(socket::receive).let { String(it.data, 0, it.length) }
        }
        // Rewrites the reply's loopback address to host and parses it as if that host had
        // answered, expecting one match.
        val found = { host: String -> onvifDiscoveryMatches(reply.replace("127.0.0.1", host).toByteArray(), InetAddress.getByName(host), id).single() }
        val search = hub.all().filterIsInstance<NetworkDiscoveryView>().single()
        search.search()
        // Reads the search's private generation after search() started it, so the reported devices
        // count as part of the current run.
        val ticket = NetworkDiscoveryView::class.java.getDeclaredField("generation").apply { isAccessible = true }.getInt(search)
        // At the saved camera's address, so it is left out of the detected list.
        search.deviceFound(ticket, camera = found("192.168.1.30"))
        search.deviceFound(ticket, camera = found("192.168.1.40"))

        // Only the device at .40 is counted.
        assertTrue(hub.shows(context.getString(R.string.connections_detected_count, 1)))
        assertFalse(hub.shows(context.getString(R.string.network_empty)))
        hub.tap("Porch Dome")
        assertEquals("http://192.168.1.40:${device.port}/onvif/device_service", shadowOf(activity).nextStartedActivity.getStringExtra("discoveredEndpoint"))
    }

    /**
     * The view and all of its descendants, parents before children.
     */
    private fun View.all(): List<View> = listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else emptyList()

    /** Taps the clickable view around the text [text], as a user does. */
    private fun View.tap(text: String) = generateSequence(all().first { (it as? TextView)?.text?.toString() == text }) { it.parent as? View }
        .first { it.isClickable }.performClick().also { ShadowLooper.idleMainLooper() }

    /**
     * Requires isShown, so rows hidden by a search do not count.
     */
    private fun View.shows(text: String) = all().any { (it as? TextView)?.text?.toString() == text && it.isShown }

    /**
     * single() fails when no view or more than one view carries the text.
     */
    private fun View.findViewWithText(text: String): View =
        ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.single()
}

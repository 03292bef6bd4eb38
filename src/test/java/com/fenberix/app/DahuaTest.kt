/*
 * Drives the Dahua flows end to end against a local device served by CameraStandIn: the connect
 * form reached from the welcome screen, importing a chosen channel, a channel's recordings and DAV
 * download, PTZ, and a refused password. The discovery, path, timestamp, zone, DAV and stream
 * helpers are also called directly. The helper search goes through the UI, while saved skips it by
 * fetching the channels with DahuaClient and writing them straight into IpCameraStore and the
 * camera order. The server is closed after every test.
 */
package com.fenberix.app

import android.content.Intent
import java.io.File
import java.net.InetAddress
import java.util.TimeZone
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A Dahua device against its stand-in: a device found by DHIP discovery, its channels added with the
 * Dahua API, a channel's history and DAV download, and PTZ.
 */
@RunWith(RobolectricTestRunner::class)
class DahuaTest : LauncherTest() {
    /**
     * Its url feeds the forms and clients, its data folder holds the media files, and printed
     * reads back what it logged.
     */
    private val dahua = CameraStandIn("dahua")

    /**
     * Runs after each test whether it passed or failed.
     */
    @After
    fun stop() = dahua.close()

    /** Dahua's connect form from the launcher's welcome screen, filled in and searched. */
    private fun search(password: String): DahuaConnectActivity {
        // Welcome › NVR › Dahua leads to DahuaActivity, whose native connect button opens the
        // form.
        launch().run { tap(text(R.string.welcome_nvr)); tap("Dahua") }
        next(DahuaActivity::class.java).tap(text(R.string.dahua_native_connect))
        return next(DahuaConnectActivity::class.java).apply {
            field(text(R.string.ip_address)).setText(dahua.url)
            field(text(R.string.username)).setText("admin")
            field(text(R.string.password)).setText(password)
            // The advanced section is opened before the time zone field is filled, and UTC is
            // typed so recording times are read in a known zone.
            tap(text(R.string.connection_advanced))
            field(text(R.string.dahua_timezone_label)).setText("UTC")
            tap(text(R.string.dahua_native_find))
        }
    }

    /** The device's channels saved with no typed zone, first in the Cameras tab's order. */
    private fun saved(): List<IpCamera> = DahuaClient(dahua.url).use { it.cameras("admin", "secret", 554) }.also { cameras ->
            IpCameraStore(context).save(cameras)
            // Writing the order with the cameras makes the list's first channel lead the Cameras
            // tab; tests pick channels by this index.
            CameraArrangementStore(context).saveOrder(cameras.map { CameraArrangement.key("ip", "", it.id) })
        }

    /**
     * Wraps the channel in a provider camera and fails at once if no PTZ driver comes back for it.
     */
    private fun ptz(camera: IpCamera) =
        requireNotNull(CameraControlTarget(camera.name, provider = ProviderCamera(camera.id, camera.name, dahua = camera)).ptzDriver(context))

    /**
     * Wraps deviceInfo in a DHIP discovery frame; method defaults to the notify method, and
     * another method is passed to see the reply refused.
     */
    private fun reply(info: JSONObject, method: String = "client.notifyDevInfo") =
        dahuaDiscoveryFrame(JSONObject().put("method", method).put("params", JSONObject().put("deviceInfo", info)))

    /**
     * Type, class, HTTP port and channel count; the discovery test expects each one shown, with
     * the class xvr shown as XVR.
     */
    private val recorder = JSONObject().put("DeviceType", "DH-XVR5104").put("DeviceClass", "xvr").put("HttpPort", 8080).put("VideoInputChannels", 4)

    @Test
    fun aDiscoveredDeviceShowsAndOpensTheDahuaFormOnItsAddress() {
        // The reply is parsed as if sent from a LAN address, then handed to DahuaActivity through
        // its setup intent.
        val device = requireNotNull(dahuaDiscoveryReply(reply(recorder), InetAddress.getByName("192.168.1.20")))
        val screen = start(DahuaActivity::class.java, dahuaSetupIntent(context, device))
        assertTrue(listOf("DH-XVR5104", "192.168.1.20", "XVR", "4", "8080").all { screen.shows(it) })
        screen.tap(text(R.string.dahua_native_connect))

        assertEquals("http://192.168.1.20:8080", shadowOf(context).nextStartedActivity.getStringExtra("endpoint"))
    }

    @Test
    fun theChosenChannelIsSavedWithItsZone() {
        val screen = search("secret")
        // Channel rows read number · name and appear only after the search returns, hence the
        // wait.
        until { screen.shows("1 · Gate") }
        screen.tap("1 · Gate")
        screen.tap(text(R.string.reolink_import))

        val camera = IpCameraStore(context).load().single()
        // The saved camera gets the subtype 0 stream URL on the device's host at RTSP port 554,
        // and its Dahua record carries the typed UTC zone.
        assertEquals(listOf("Gate", "rtsp://127.0.0.1:554/cam/realmonitor?channel=1&subtype=0", DahuaChannel(dahua.url, 0, "UTC")),
            listOf(camera.name, camera.url, camera.dahua))
    }

    @Test
    fun aChannelsDavRecordingWithItsFileHeaderIsListedInTheDevicesZoneDownloadedAndOfferedAsDav() {
        // The second saved channel is the one whose history holds the recording asserted below.
        val garden = saved()[1]
        start(IpCameraActivity::class.java, Intent(context, IpCameraActivity::class.java).putExtra("cameraId", garden.id))
            .tap(text(R.string.provider_recordings))
        val history = next(ProviderCameraActivity::class.java)
        until { history.shows("recording") }
        history.tap("recording")
        val video = next(ProviderVideoActivity::class.java)

        // The device must be asked for the exact path it listed; printed is given idle so the
        // app's work can proceed while it waits for that line.
        assertEquals("download /mnt/sd/2024-05-01/002/dav/10/10.12.00-10.12.30[R][0@0][0].dav", dahua.printed("download ", idle = ::idle))
        // A DAV file the player cannot show brings the unsupported-format message followed by the
        // original-DAV note, while saving stays offered.
        until { video.shows(text(R.string.dahua_video_format_unsupported) + "\n" + text(R.string.dahua_video_original_dav)) }
        video.tap(text(R.string.frigate_video_save))
        val document = shadowOf(context).nextStartedActivity
        // Saving opens the system document picker with a generic binary type rather than a video
        // type.
        assertEquals(listOf(Intent.ACTION_CREATE_DOCUMENT, "application/octet-stream"), listOf(document.action, document.type))
    }

    @Test
    fun aPtzChannelMovesAndStops() {
        // The first channel reports PTZ, and one move sends a start and then a stop for channel 1,
        // read back from the device's log in that order.
        ptz(saved().first()).use { driver ->
            assertEquals(CameraPtzState(true, true, emptyList()), driver.discover())
            driver.move("left")
            assertEquals(listOf("ptz 1 start Left", "ptz 1 stop Left"), listOf(dahua.printed("ptz "), dahua.printed("ptz ")))
        }
        // The second channel reports no PTZ, and a move on it throws IllegalArgumentException.
        ptz(saved()[1]).use { driver ->
            assertEquals(CameraPtzState(false, false, emptyList()), driver.discover())
            assertThrows(IllegalArgumentException::class.java) { driver.move("left") }
        }
    }

    @Test
    fun aWrongPasswordIsRefused() {
        val screen = search("wrong")
        until { screen.shows(text(R.string.reolink_auth_error)) }
        // A refused login shows the authentication error and leaves no camera saved.
        assertEquals(emptyList<IpCamera>(), IpCameraStore(context).load())
    }

    /** Only a DHIP reply from a LAN address, of a discovery method, with matching lengths, names a device. */
    @Test
    fun discoveryRepliesAreCheckedBeforeUse() {
        val lan = InetAddress.getByName("192.168.1.20")
        // Loopback is not a LAN address, so an otherwise valid reply is dropped.
        assertNull(dahuaDiscoveryReply(reply(recorder), InetAddress.getByName("127.0.0.1")))
        assertNull(dahuaDiscoveryReply(reply(recorder, "DHDiscover.setConfig"), lan))
        // One extra trailing byte makes the frame's lengths disagree.
        assertNull(dahuaDiscoveryReply(reply(recorder) + 0.toByte(), lan))
        // Without a DeviceType, the reply names no device.
        assertNull(dahuaDiscoveryReply(reply(JSONObject().put("DeviceClass", "IPC")), lan))
        // A doorbell class still yields a device, with only the address and type filled and the
        // other fields empty or null.
        assertEquals(DahuaDiscoveredDevice("192.168.1.20", "IPC-HDW", "", null, null),
            dahuaDiscoveryReply(reply(JSONObject().put("DeviceType", "IPC-HDW").put("DeviceClass", "doorbell")), lan))
    }

    /** Recording paths, times and files are taken as the device writes them, anything else refused. */
    @Test
    fun recordingsAreCheckedAsTheDeviceWritesThem() {
        // An absolute path with single slashes, ending in .dav, passes.
        validateDahuaFile("/mnt/sd/2024-05-01/001/dav/10/10.10.00-10.11.00[R][0@0][0].dav")
        // Refused in turn: relative, a colon, an empty segment, a parent segment with another
        // extension, and a non-DAV extension.
        listOf("mnt/sd/a.dav", "/mnt/sd/a:b.dav", "/mnt//sd/a.dav", "/mnt/../a.mp4", "/mnt/sd/a.avi").forEach {
            assertThrows(it, IllegalArgumentException::class.java) { validateDahuaFile(it) }
        }
        // A space-separated wall time is read in the given zone and returned as epoch seconds; the
        // T-separated form is refused.
        assertEquals(1_714_558_200.0, dahuaTimestamp("2024-05-01 10:10:00", TimeZone.getTimeZone("UTC")), 0.0)
        assertThrows(IllegalArgumentException::class.java) { dahuaTimestamp("2024-05-01T10:10:00", TimeZone.getTimeZone("UTC")) }
        // The device's zone index must agree with its description.
        assertNull(dahuaTimeZone(mapOf("table.NTP.TimeZone" to "13", "table.NTP.TimeZoneDesc" to "GMT+01:00"), mapOf("table.Locales.DSTEnable" to "false")))
        // The device's DAV file passes as served; once its last byte is dropped, the same check
        // throws DahuaVideoFormatException.
        val dav = File(dahua.data, "media/gate.dav")
        validateDahuaDavFile(dav)
        dav.writeBytes(dav.readBytes().dropLast(1).toByteArray())
        assertThrows(DahuaVideoFormatException::class.java) { validateDahuaDavFile(dav) }
    }

    /** The sub stream a user picks for a Dahua channel is its RTSP subtype 1. */
    @Test
    fun theSubStreamIsSubtypeOne() {
        // Only sub rewrites the URL, to subtype 1; main returns the camera unchanged, and so does
        // sub for a camera without Dahua data.
        val gate = saved().first()
        assertEquals("rtsp://127.0.0.1:554/cam/realmonitor?channel=1&subtype=1", dahuaStream(gate, "sub").url)
        assertEquals(gate, dahuaStream(gate, "main"))
        assertEquals(gate.copy(dahua = null), dahuaStream(gate.copy(dahua = null), "sub"))
    }
}

package com.fenberix.app

import android.content.Intent
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A Reolink NVR against its stand-in: its channels added from the launcher, a channel's history and
 * the download of a recording, and PTZ.
 */
@RunWith(RobolectricTestRunner::class)
class ReolinkTest : LauncherTest() {
    private val reolink = CameraStandIn("reolink")

    @After
    fun stop() = reolink.close()

    /** The welcome screen's recorders, then Reolink's form filled in and its search run. */
    private fun search(password: String): ReolinkActivity {
        // tap idles the main looper after each click, so Reolink's entry is showing by the second
        // tap.
        launch().run { tap(text(R.string.welcome_nvr)); tap("Reolink") }
        // next() fails unless the last activity the app started is a ReolinkActivity.
        return next(ReolinkActivity::class.java).apply {
            field(text(R.string.ip_address)).setText(reolink.url)
            field(text(R.string.username)).setText("admin")
            field(text(R.string.password)).setText(password)
            // The search's result comes later, so callers wait for it with until.
            tap(text(R.string.reolink_find))
        }
    }

    /** The NVR's online channels saved, first in the Cameras tab's order as the tab keeps it. */
    private fun saved(): List<IpCamera> = ReolinkClient(reolink.url).use { it.cameras("admin", "secret", 554) }.also { cameras ->
        IpCameraStore(context).save(cameras)
        // The keys are "ip", an empty part and the camera id. Tests index the returned list, so
        // first() and [1] follow the client's order.
        CameraArrangementStore(context).saveOrder(cameras.map { CameraArrangement.key("ip", "", it.id) })
    }

    /**
     * requireNotNull fails the test if no PTZ driver comes back for the wrapped channel.
     */
    private fun ptz(camera: IpCamera) =
        requireNotNull(CameraControlTarget(camera.name, provider = ProviderCamera(camera.id, camera.name, reolink = camera)).ptzDriver(context))

    @Test
    fun theChosenOnlineChannelIsSavedAsACamera() {
        val screen = search("secret")
        until { screen.shows("Gate") }
        // Both channels are listed, but only Gate is tapped, so single() below proves that only
        // the chosen one is saved.
        assertTrue(screen.shows("Garden"))
        screen.tap("Gate")
        screen.tap(text(R.string.reolink_import))

        val camera = IpCameraStore(context).load().single()
        // The stream is the channel's main RTSP path on port 554, and the channel index is 0.
        assertEquals(listOf("Gate", "rtsp://127.0.0.1:554/Preview_01_main", ReolinkChannel(reolink.url, 0)), listOf(camera.name, camera.url, camera.reolink))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aChannelsRecordingIsListedAndDownloaded() {
        val gate = saved().first()
        start(IpCameraActivity::class.java, Intent(context, IpCameraActivity::class.java).putExtra("cameraId", gate.id))
            .tap(text(R.string.provider_recordings))
        val history = next(ProviderCameraActivity::class.java)
        until { history.shows("recording") }
        history.tap("recording")
        next(ProviderVideoActivity::class.java)

        assertEquals("download Mp4Record/2024-05-01/RecM01_20240501_101300_101400_6D28808_1A2B3D.mp4", reolink.printed("download ", idle = ::idle))
    }

    @Test
    fun aPtzChannelMovesAndStops() {
        ptz(saved().first()).use { driver ->
            assertEquals(CameraPtzState(true, true, emptyList()), driver.discover())
            driver.move("left")
            // One move sends Left and then Stop, read in that order from the printed lines.
            assertEquals(listOf("ptz 0 Left", "ptz 0 Stop"), listOf(reolink.printed("ptz "), reolink.printed("ptz ")))
        }
    }

    @Test
    fun aWrongPasswordIsRefused() {
        val screen = search("wrong")
        until { screen.shows(text(R.string.reolink_auth_error)) }
        // A refused search leaves the store empty.
        assertEquals(emptyList<IpCamera>(), IpCameraStore(context).load())
    }

    /** A camera that does not list channels is taken as one, named after itself; an NVR's channel without PTZ refuses moves. */
    @Test
    fun channelsAndAbilitiesFollowTheDevice() {
        // The second channel reports no PTZ, so move throws IllegalArgumentException.
        ptz(saved()[1]).use { driver ->
            assertEquals(CameraPtzState(false, false, emptyList()), driver.discover())
            assertThrows(IllegalArgumentException::class.java) { driver.move("left") }
        }
        File(reolink.data, "channels.json").delete()
        // Without channels.json, devinfo describes one camera, so the client takes it as channel 0
        // named Porch.
        File(reolink.data, "devinfo.json").writeText("""{"type": "IPC", "exactType": "IPC", "channelNum": 1, "name": "Porch"}""")
        val single = ReolinkClient(reolink.url).use { it.cameras("admin", "secret", 554) }.single()
        assertEquals(listOf("Porch", 0), listOf(single.name, single.reolink?.channel))
        assertEquals("rtsp://127.0.0.1:554/Preview_01_sub", reolinkStream(single, "sub").url)
    }
}

package com.fenberix.app

import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Saving or sharing an event clip or a recorded period: FrigateVideoClient as FrigateVideoActivity
 * makes it, and FrigateVideoSharing, against the stand-in. The activity itself does not start under
 * this build's media3 libraries (its ExportExcerptEditor inflates a PlayerView).
 */
@RunWith(RobolectricTestRunner::class)
class FrigateVideoTest {
    private val context = RuntimeEnvironment.getApplication()
    private val frigate = FrigateStandIn("--user", "admin", "--password", "pw")
    private lateinit var server: FrigateServer
    private val originals get() = File(context.cacheDir, "frigate-video/originals")

    @Before
    fun save() {
        TestAndroidKeyStore.install()
        server = frigate.signIn(context, "Home")
    }

    @After
    fun stop() = frigate.close()

    /** The client as FrigateVideoActivity makes it for its downloads. */
    private fun client() = FrigateVideoClient(server, context)

    @Test
    fun anEventClipLandsAsAValidatedFileReadyToShare() {
        val file = client().use {
            it.download("front_door", FrigateVideoInterval(1765800000, 1765800015), "1765800000.123456-abc123", originals)
        }

        validateMp4File(file)
        assertArrayEquals(File(frigate.data, "media/front_door.mp4").readBytes(), file.readBytes())
        val share = FrigateVideoSharing.intent(context, file)
        assertEquals("video/mp4", share.type)
        assertEquals("content", share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)?.scheme)
    }

    /**
     * A recorded period gives its clip; a period without recordings gives the app's "no recordings"
     * message, an event without a clip a 404; neither leaves a file.
     */
    @Test
    fun eachSourceOfAClip() {
        client().use { assertTrue(it.download("front_door", FrigateVideoInterval(1765793000, 1765793060), null, originals).isFile) }
        originals.listFiles()!!.forEach(File::delete)

        val noRecordings = assertThrows(FrigateRecordingUnavailableException::class.java) {
            client().use { it.download("front_door", FrigateVideoInterval(1765700000, 1765700060), null, originals) }
        }
        assertEquals(R.string.media_transfer_no_recordings, mediaTransferFailureMessage(noRecordings, R.string.frigate_video_failed))
        val noClip = assertThrows(FrigateHttpException::class.java) {
            client().use { it.download("driveway", FrigateVideoInterval(1765796400, 1765796431), "1765796400.5-def456", originals) }
        }
        assertEquals(404, noClip.status)
        assertEquals(emptyList<File>(), originals.listFiles()!!.toList())
    }

    /** A period over an hour long, or a camera name that could leave its path, is refused before any request. */
    @Test
    fun invalidRequestsAreRefused() {
        assertThrows(IllegalArgumentException::class.java) { FrigateVideoInterval(1765789200, 1765789200 + 3601) }
        assertThrows(IllegalArgumentException::class.java) {
            client().use { it.download("../front_door", FrigateVideoInterval(1765793000, 1765793060), null, originals) }
        }
    }
}

package com.fenberix.app

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import java.io.File
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * A generic HTTP camera against its stand-in: added from the launcher and live on the Cameras tab,
 * its stream test, and the snapshots and recordings of its media screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1600dp")
class IpCameraLiveTest : LauncherTest() {
    private val ipcam = CameraStandIn("ipcam")
    private val stream get() = ipcam.url + "/live/index.m3u8"

    @After
    fun stop() = ipcam.close()

    /** The camera saved at [url] with [password], first in the Cameras tab's order as the tab keeps it. */
    private fun saved(password: String, url: String = stream) = IpCamera("porch", "Porch", url, "admin", password).also {
        IpCameraStore(context).save(listOf(it))
        CameraArrangementStore(context).saveOrder(listOf(CameraArrangement.key("ip", "", it.id)))
    }

    private fun form(camera: IpCamera) = start(IpCameraActivity::class.java, Intent(context, IpCameraActivity::class.java).putExtra("cameraId", camera.id))

    @Test
    fun aCameraAddedFromTheLauncherPlaysItsStreamOnTheCamerasTab() {
        launch().run { tap(text(R.string.welcome_camera)); tap(text(R.string.ip_cameras)) }
        next(IpCameraActivity::class.java).run {
            tap(text(R.string.ip_add))
            field(text(R.string.onvif_name)).setText("Porch")
            field(text(R.string.ip_address)).setText(stream)
            tap(text(R.string.ip_auth))
            field(text(R.string.username)).setText("admin")
            field(text(R.string.password)).setText("secret")
            tap(text(R.string.ip_save))
        }
        val camera = IpCameraStore(context).load().single()
        assertEquals(listOf("Porch", stream, "admin", "secret"), listOf(camera.name, camera.url, camera.username, camera.password))

        camerasTab()
        assertEquals("get /live/index.m3u8", ipcam.printed("get ", idle = ::idle))
        assertEquals("get /live/segment0.ts", ipcam.printed("get /live/segment", idle = ::idle))
    }

    /** An MJPEG address shows the stand-in's 160 x 90 pictures on the card; a wrong password shows the access failure. */
    @Test
    fun anMjpegCameraShowsItsFramesAndAWrongPasswordItsAccessFailure() {
        saved("secret", ipcam.url + "/porch.mjpg")
        camerasTab().run {
            val image = window.decorView.findViewWithTag<ImageView>("ip-camera-image")
            until { (image.drawable as? BitmapDrawable)?.bitmap?.let { it.width to it.height } == 160 to 90 }
        }
        saved("wrong", ipcam.url + "/porch.mjpg")
        camerasTab().run { until { shows(text(R.string.ip_session_expired)) } }
    }

    /** The stream test reports a refused password, and an address the form cannot take. */
    @Test
    fun theStreamTestReportsAWrongPasswordAndAnInvalidAddress() {
        form(saved("wrong")).run {
            tap(text(R.string.ip_test))
            until { shows(text(R.string.ip_session_expired)) }
            field(text(R.string.ip_address)).setText("ftp://127.0.0.1/live")
            tap(text(R.string.ip_test))
            assertTrue(shows(text(R.string.ip_invalid)))
        }
    }

    @Test
    fun aSnapshotIsListedInTheCamerasGalleryAndOfferedForSaving() {
        val camera = saved("secret")
        // A photo in the camera's media folder, named as a capture names it (the host decodes no video to capture from).
        val photo = File(ipcam.data, "porch.jpg").copyTo(File(IpLiveMediaStore(context, camera.id).directory, "Fenberix-${UUID.randomUUID()}.jpg"))
        form(camera).tap(text(R.string.ip_media_title))
        val media = next(IpLiveMediaActivity::class.java)
        assertEquals("get /live/index.m3u8", ipcam.printed("get ", idle = ::idle))

        until { media.window.decorView.findViewWithTag<View>("ip-gallery-menu-${photo.name}") != null }
        media.window.decorView.findViewWithTag<View>("ip-gallery-menu-${photo.name}").performClick()
        ShadowDialog.getLatestDialog().window!!.decorView.findViewWithTag<View>("ip-gallery-save-${photo.name}").performClick()
        val document = shadowOf(media).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_CREATE_DOCUMENT, "image/jpeg", photo.name),
            listOf(document.action, document.type, document.getStringExtra(Intent.EXTRA_TITLE)))
    }

    /** Addresses are taken as rtsp, http or https with a host; a bare host is http; credentials stay out of them. */
    @Test
    fun cameraAddressesFollowTheFormsRules() {
        assertEquals("http://192.168.0.50:8080/video", ipCameraUrl(" 192.168.0.50:8080/video "))
        assertEquals("rtsp://cam.local:554/live", ipCameraUrl("rtsp://cam.local:554/live"))
        listOf("ftp://cam.local/live", "http://admin:pw@cam.local/", "http://cam.local:0/", "", "http://cam.local/#x").forEach {
            assertThrows(it, IllegalArgumentException::class.java) { ipCameraUrl(it) }
        }
    }
}

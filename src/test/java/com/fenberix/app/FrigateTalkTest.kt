package com.fenberix.app

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Two-way talk (FrigateTalkActivity, FrigateTalkController) against the stand-in. Robolectric's
 * WebView runs no script, so the test does what the page would: it reports the page loaded and
 * hands the controller an offer through the page's TalkBridge. The activity's own preview
 * (FrigateStreamPreview's PlayerView) does not inflate under this build's media3 libraries, so the
 * hold and the permission request are driven on the controller the activity makes.
 */
@RunWith(RobolectricTestRunner::class)
class FrigateTalkTest {
    private val context = RuntimeEnvironment.getApplication()
    private val frigate = FrigateStandIn("--user", "admin", "--password", "pw")
    private lateinit var server: FrigateServer

    @Before
    fun save() {
        TestAndroidKeyStore.install()
        server = frigate.signIn(context, "Home")
        // The camera list saves its order, which the free tier's camera check reads.
        CameraArrangementStore(context).saveOrder(listOf(CameraArrangement.key("frigate", server.baseUrl, "front_door")))
    }

    @After
    fun stop() = frigate.close()

    private var permissionAsked = 0
    private var message: Int? = null

    /**
     * The controller as FrigateTalkActivity makes it (its permission request counted here), with
     * its page reported loaded.
     */
    private fun talk(): FrigateTalkController = FrigateTalkController(context, server, "front_door", "front_door_main", { true }) { permissionAsked++ }.apply {
        onChanged = { _, _, changed -> message = changed }
        activate()
        val web = view as WebView
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadDataWithBaseURL.baseUrl)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun holdingWithoutTheMicrophoneAsksForIt() {
        talk().use {
            it.begin()
            idle()

            assertEquals(1, permissionAsked)
            assertEquals(R.string.frigate_talk_permission, message)
        }
    }

    /** With the microphone granted, holding opens the signalling socket and the page's offer reaches go2rtc. */
    @Test
    fun holdingWithTheMicrophoneSignalsTheStream() {
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        talk().use { talk ->
            talk.begin()
            val web = talk.view as WebView
            // The socket's opening starts the page's session: talk.start(<id>).
            val deadline = System.currentTimeMillis() + 10_000
            while (shadowOf(web).lastEvaluatedJavascript?.startsWith("talk.start(") != true && System.currentTimeMillis() < deadline) {
                Thread.sleep(20)
                idle()
            }
            val session = shadowOf(web).lastEvaluatedJavascript.removePrefix("talk.start(").removeSuffix(")").toInt()
            val bridge = shadowOf(web).getJavascriptInterface("TalkBridge")
            bridge.javaClass.getMethod("send", Int::class.java, String::class.java).apply { isAccessible = true }
                .invoke(bridge, session, """{"type":"webrtc/offer","value":"v=0"}""")
            idle()

            assertEquals("""talk front_door_main {"type": "webrtc/offer", "value": "v=0"}""", frigate.printed("talk "))
        }
    }

    /** A server removed since the screen opened gets no signalling: talk fails. */
    @Test
    fun aRemovedServerGetsNoTalk() {
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        talk().use { talk ->
            FrigateServerStore(context).remove(server.id)
            talk.begin()
            val deadline = System.currentTimeMillis() + 5_000
            while (message == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(20)
                idle()
            }
            assertEquals(R.string.frigate_talk_failed, message)
        }
    }

    /** A camera beyond the free tier's saved order closes the screen before any talk is set up. */
    @Test
    fun aCameraOutsideTheFreeTierClosesTheScreen() {
        val keys = listOf("a", "b", "c").map { CameraArrangement.key("ip", "", it) }
        CameraArrangementStore(context).saveOrder(keys + CameraArrangement.key("frigate", server.baseUrl, "front_door"))
        val intent = Intent(context, FrigateTalkActivity::class.java)
            .putExtra("server", server.id).putExtra("camera", "front_door").putExtra("stream", "front_door_main")
        assertTrue(Robolectric.buildActivity(FrigateTalkActivity::class.java, intent).setup().get().isFinishing)
    }
}

package com.fenberix.app

import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Shinobi against its stand-in: the sign-in from the launcher that makes an API key with the
 * chosen rights, the chosen camera's HLS live on the Cameras tab, a reload of the saved cameras,
 * a refused password, and the history the key may read.
 */
@RunWith(RobolectricTestRunner::class)
class ShinobiTest : LauncherTest() {
    private val shinobi = ShinobiStandIn()

    @After
    fun stop() = shinobi.close()

    private fun setup(): ShinobiActivity {
        launch().run { tap(text(R.string.welcome_nvr)); tap("Shinobi") }
        return next(ShinobiActivity::class.java)
    }

    private fun ShinobiActivity.signIn(password: String) {
        field(text(R.string.scrypted_endpoint)).setText(shinobi.url)
        field(text(R.string.shinobi_user)).setText("admin@example.com")
        field(text(R.string.password)).setText(password)
        window.decorView.findViewWithTag<android.view.View>("shinobi-fetch").performClick()
        idle()
    }

    /** Signs in through the setup screen, keeping Driveway with history and, with [controls], PTZ. */
    private fun connect(controls: Boolean = false): ShinobiConnection {
        val screen = setup()
        screen.signIn("secret")
        until { screen.shows("Driveway") }
        screen.tap("Driveway")
        if (controls) screen.tap(text(R.string.provider_control_access))
        screen.tap(text(R.string.stream_apply))
        until { screen.isFinishing }
        return requireNotNull(ShinobiStore(context).load())
    }

    @Test
    fun signedInWithAnApiKeyTheChosenCameraPlaysOnTheCamerasTab() {
        val saved = connect()
        assertEquals("login admin@example.com ok", shinobi.printed("login "))
        // The saved token is a new key with the live and history rights, not the session.
        assertEquals("key added get_monitors,watch_snapshot,watch_stream,watch_videos", shinobi.printed("key "))
        assertEquals(listOf(shinobi.url, "home", "driveway"), listOf(saved.endpoint, saved.group, saved.cameras.single().id))
        assertTrue(saved.historyEnabled && !saved.controlsEnabled)
        camerasTab()
        assertEquals("hls driveway s.m3u8", shinobi.printed("hls ", idle = ::idle))
    }

    @Test
    fun wrongPasswordIsRefusedAndNothingSaved() {
        val screen = setup()
        screen.signIn("not-the-password")
        until { screen.shows(text(R.string.connection_access_invalid)) }
        assertEquals("login admin@example.com refused", shinobi.printed("login "))
        assertNull(ShinobiStore(context).load())
    }

    /** The saved connection reloads its cameras with its key; reauthentication asks for a new sign-in. */
    @Test
    fun theSavedConnectionReloadsWithItsKeyUnlessReauthenticating() {
        val saved = connect()
        shinobi.printed("key ")
        val screen = start(ShinobiActivity::class.java, shinobiSetupIntent(context, shinobi.url))
        screen.tap(text(R.string.shinobi_fetch))
        until { screen.shows("Porch") }
        screen.tap("Porch")
        screen.tap(text(R.string.stream_apply))
        val reloaded = requireNotNull(ShinobiStore(context).load())
        assertEquals(saved.token, reloaded.token)
        assertEquals(listOf("driveway", "porch"), reloaded.cameras.map { it.id })
        assertNull(shinobi.printed("key ", 1))

        val again = start(ShinobiActivity::class.java, Intent(context, ShinobiActivity::class.java).putExtra("reauthenticate", true))
        assertEquals(1, again.shown().count { it is android.widget.TextView && it.text == text(R.string.shinobi_fetch) })
    }

    /**
     * The key's history: events labelled by their detection, videos named as Shinobi names them;
     * a key without the history right is refused, a deleted key is unknown to the server.
     */
    @Test
    fun historyIsReadWithTheKeysRights() {
        val saved = connect(controls = true)
        val camera = ProviderCamera("driveway", "Driveway", saved)
        val now = System.currentTimeMillis() / 1000.0
        val page = ProviderRepository().use { it.history(camera, now - 7200, now) }
        assertEquals(listOf("car", "motion"), page.events.map { it.label })
        assertEquals(3, page.recordings.size)
        assertTrue(page.recordings.all { ShinobiVideoClient.FILE_NAME.matches(it.id) && it.end - it.start >= 120 })
        assertTrue(ProviderRepository().use { it.capabilities(camera) }.pan)

        val liveOnly = ShinobiClient(shinobi.url, "").use { api ->
            val session = api.login("admin@example.com", "secret")
            api.createLiveKey(session.selected(saved.cameras)).also { assertNotNull(api.cameras(it)) }
        }
        val refused = ProviderCamera("driveway", "Driveway", ShinobiConnection(shinobi.url, liveOnly.token, "home", "", saved.cameras, historyEnabled = true))
        val rejected = assertThrows(ShinobiRequestRejectedException::class.java) { ProviderRepository().use { it.history(refused, now - 60, now) } }
        assertEquals(R.string.shinobi_request_refused, connectionFailureMessage(rejected))

        ShinobiClient(shinobi.url, "").use { api -> api.revoke(api.login("admin@example.com", "secret"), saved) }
        assertThrows(ShinobiAccessException::class.java) { ProviderRepository().use { it.history(camera, now - 60, now) } }
        assertFalse(ProviderRepository.events(listOf(camera), now - 60, now).first.isNotEmpty())
    }
}

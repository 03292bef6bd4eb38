package com.fenberix.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import com.google.zxing.client.android.Intents
import okio.ByteString.Companion.decodeBase64
import okio.ByteString.Companion.encodeUtf8
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Scrypted against its stand-in (HTTPS with its own certificate): the connection made from the
 * launcher with endpoint, token and certificate pin, or paired by scanning the plugin's code; the
 * plugin's install sheet; refused tokens, certificates and codes.
 */
@RunWith(RobolectricTestRunner::class)
class ScryptedTest : LauncherTest() {
    private val standIns = mutableListOf<StandInServer>()

    @After
    fun stop() = standIns.forEach(StandInServer::close)

    private fun standIn(pairAddress: String? = null) = ScryptedStandIn(pairAddress = pairAddress).also(standIns::add)

    /** The launcher's first start: the welcome screen's recorder page, then Scrypted's setup. */
    private fun setup(): ScryptedActivity {
        launch().run { tap(text(R.string.welcome_nvr)); tap("Scrypted") }
        return next(ScryptedActivity::class.java)
    }

    private fun ScryptedActivity.connect(endpoint: String, token: String, pin: String) {
        // The advanced section must be open first, because field() looks only at views that are
        // shown.
        tap(text(R.string.connection_advanced))
        field(text(R.string.scrypted_endpoint)).setText(endpoint)
        field(text(R.string.scrypted_key)).setText(token)
        field(text(R.string.scrypted_certificate)).setText(pin)
        // The fetch button is found by its tag, not its label. It idles once, and callers wait for
        // the outcome with until.
        window.decorView.findViewWithTag<View>("scrypted-fetch").performClick()
        idle()
    }

    private fun ScryptedActivity.choose(camera: String) {
        // If the camera never shows, until fails with the labels the last activity shows.
        until { shows(camera) }
        tap(camera)
        tap(text(R.string.stream_apply))
    }

    @Test
    fun connectedWithEndpointTokenAndPinTheChosenCameraShowsOnTheCamerasTab() {
        val scrypted = standIn()
        val screen = setup()
        // The pin is entered as uppercase colon-separated pairs, for example "ab12cd" as
        // "AB:12:CD", and the bare host and port are typed. The saved values below are the plain
        // pin and the full plugin endpoint.
        screen.connect("https://127.0.0.1:${scrypted.port}", scrypted.token, scrypted.pin.chunked(2).joinToString(":").uppercase())
        screen.choose("Front Door")

        val saved = requireNotNull(ScryptedStore(context).load())
        assertEquals(listOf(scrypted.endpoint, scrypted.token, scrypted.pin), listOf(saved.endpoint, saved.token, saved.certificatePin))
        assertEquals(listOf("front"), saved.cameras.map { it.id })
        assertTrue(screen.isFinishing)
        camerasTab()
        assertEquals("snapshot front", scrypted.printed("snapshot ", idle = ::idle))
    }

    /** The pairing screen scans the plugin's QR ticket and claims the invitation over the LAN (routed to the stand-in). */
    @Test
    fun pairedByScanningThePluginsCodeTheChosenCameraIsSaved() {
        val scrypted = standIn(pairAddress = "10.0.0.5")
        // The route swaps the JVM's default proxy selector until use closes it and puts the
        // previous one back.
        LanRoute("10.0.0.5").use {
            val screen = setup()
            screen.tap(text(R.string.scrypted_pair_scan))
            // The setup screen pauses while the pairing activity runs from the intent it asked a
            // result of, as a real launch would.
            val pairingRequest = shadowOf(screen).nextStartedActivityForResult
            controller(screen).pause()
            val pairing = start(ScryptedPairingActivity::class.java, pairingRequest.intent)
            val scan = shadowOf(pairing).nextStartedActivityForResult
            assertEquals(SecureQrCaptureActivity::class.java.name, scan.intent.component?.className)
            shadowOf(pairing).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, scrypted.ticket))
            until { pairing.isFinishing }
            assertEquals("claim ok", scrypted.printed("claim "))

            // The pairing's result code and intent go back to the setup screen before it resumes.
            shadowOf(screen).receiveResult(pairingRequest.intent, shadowOf(pairing).resultCode, shadowOf(pairing).resultIntent)
            controller(screen).resume()
            screen.choose("Garage")
        }
        val saved = requireNotNull(ScryptedStore(context).load())
        assertEquals("https://10.0.0.5:${scrypted.port}/endpoint/@fenberix/scrypted-bridge/public", saved.endpoint)
        // The token is the one the claim issued, sealed for the app, with the plugin's certificate pin.
        assertNotEquals(scrypted.token, saved.token)
        assertEquals(listOf(scrypted.pin, "garage"), listOf(saved.certificatePin, saved.cameras.single().id))
    }

    @Test
    fun theInstallSheetCopiesThePackageAndOpensItsPage() {
        val screen = setup()
        screen.tap(text(R.string.scrypted_install_title))
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        sheet.tap(text(R.string.scrypted_install_copy))
        // The copy button puts the package name on the clipboard.
        assertEquals(ScryptedInstallSheet.PACKAGE_NAME, screen.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        sheet.tap(text(R.string.scrypted_install_npm))
        val opened = shadowOf(context).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, ScryptedInstallSheet.PLUGIN_URL), listOf(opened.action, opened.dataString))
    }

    /** A wrong token or certificate shows its error; a pin over plain http is refused before any request. */
    @Test
    fun refusedTokensAndCertificatesSaveNothing() {
        val scrypted = standIn()
        val screen = setup()
        screen.connect("https://127.0.0.1:${scrypted.port}", "not-the-token-0123456789abcdef-0000", scrypted.pin)
        until { screen.shows(text(R.string.scrypted_access_invalid)) }
        screen.connect("https://127.0.0.1:${scrypted.port}", scrypted.token, "ab".repeat(32))
        until { screen.shows(text(R.string.scrypted_certificate_failed)) }
        screen.connect("http://127.0.0.1:${scrypted.port}", scrypted.token, scrypted.pin)
        // The http refusal is set on the pin field at once, so there is no until before the
        // assertion.
        assertEquals(text(R.string.scrypted_https_required), screen.field(text(R.string.scrypted_certificate)).error)
        // None of the three attempts saves a connection.
        assertNull(ScryptedStore(context).load())
    }

    /**
     * Tickets name a private https endpoint of the plugin with its pin, id and code and nothing
     * else; codes are twelve letters of the unambiguous alphabet; a wrong code's claim is refused.
     */
    @Test
    fun pairingTicketsAndCodesAreChecked() {
        val scrypted = standIn(pairAddress = "192.168.1.20")
        // The ticket's part after the last colon is base64 JSON, read into fields.
        val fields = JSONObject(scrypted.ticket!!.substringAfterLast(':').decodeBase64()!!.utf8())
        // Each change applies to a copy of fields, and the ticket is rebuilt with its prefix and
        // version as unpadded base64url, so fields stays the same for the next case.
        fun ticket(change: JSONObject.() -> Unit) = "FENBERIX-SCRYPTED:1:" + JSONObject(fields.toString()).apply(change).toString().encodeUtf8().base64Url().trimEnd('=')
        assertEquals(normalizedScryptedCode(scrypted.code!!), ScryptedPairingTicket.parse(ticket {}).code)
        // Each change must make parse throw: an extra key, another host, plain http or a short
        // pin.
        listOf<JSONObject.() -> Unit>(
            { put("extra", 1) },
            { put("endpoint", getString("endpoint").replace("192.168.1.20", "8.8.8.8")) },
            { put("endpoint", getString("endpoint").replace("https:", "http:")) },
            { put("pin", "ab") },
        ).forEach { change -> assertThrows(IllegalArgumentException::class.java) { ScryptedPairingTicket.parse(ticket(change)) } }
        assertThrows(IllegalArgumentException::class.java) { ScryptedPairingTicket.parse(ticket {}.removePrefix("FENBERIX-")) }
        assertEquals("ABCDEFGHJKMN", normalizedScryptedCode("abcd-efgh-jkmn"))
        assertThrows(IllegalArgumentException::class.java) { normalizedScryptedCode("ABCD-EFGH-JKMI") }

        val wrong = ScryptedPairingTicket(ScryptedPairingTicket.parse(ticket {}).descriptor, "ZZZZ-ZZZZ-ZZZZ")
        LanRoute("192.168.1.20").use { assertThrows(Exception::class.java) { ScryptedPairingClient().use { it.claim(wrong) } } }
        assertEquals("claim refused", scrypted.printed("claim "))
    }
}

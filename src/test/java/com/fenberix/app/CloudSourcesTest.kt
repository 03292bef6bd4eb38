package com.fenberix.app

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import java.io.Closeable
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.ByteString.Companion.decodeBase64
import okio.ByteString.Companion.encodeUtf8
import org.junit.After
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * Starts the cloud stand-in (stubs/cloud/cloud_server.py) from a copy of its sample data ([edit] may
 * change it first) and gives the app its settings: the broker address, the SOCKS proxy through which
 * the providers' hosts reach it, and the trust store holding its certificate.
 */
class CloudStandIn(edit: (File) -> Unit = {}) : Closeable {
    val data: File = File.createTempFile("cloud", "").apply { delete() }.also { File("stubs/cloud/sample").copyRecursively(it) }.also(edit)
    private val process = ProcessBuilder("python3", "stubs/cloud/cloud_server.py", "--data", data.path, "--port", "0")
        .redirectErrorStream(true).start()
    private val lines = LinkedBlockingQueue<String>()
    val port: String

    init {
        Thread { runCatching { process.inputStream.bufferedReader().forEachLine(lines::put) } }.apply { isDaemon = true }.start()
        port = requireNotNull(lines.poll(20, TimeUnit.SECONDS)) { "The cloud stand-in did not start" }.substringAfter("listening on ").trim()
        CloudMaisonBrokerEndpoint.address = "http://127.0.0.1:$port"
        System.setProperty("socksProxyHost", "127.0.0.1")
        System.setProperty("socksProxyPort", port)
        System.setProperty("javax.net.ssl.trustStore", File(data, "truststore.p12").path)
        System.setProperty("javax.net.ssl.trustStorePassword", "standin")
    }

    /** A browser's request: the address it is sent on to. */
    fun browse(url: String): String = OkHttpClient.Builder().followRedirects(false).build()
        .newCall(Request.Builder().url(url).build()).execute().use { requireNotNull(it.header("Location")) { "No redirect from $url" } }

    override fun close() {
        listOf("socksProxyHost", "socksProxyPort", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword").forEach(System::clearProperty)
        CloudMaisonBrokerEndpoint.address = BuildConfig.CLOUD_MAISON_BROKER_URL
        // The app's client outlives a test: no pooled connection may reach the next stand-in's port.
        cloudMaisonHttpClient.connectionPool.evictAll()
        process.destroy()
        data.deleteRecursively()
    }
}

/** Switches CloudMaisonFeature.available (a final flag, off in the build) for a test only. */
internal fun cloudFeature(on: Boolean) {
    CloudMaisonFeature.available
    val unsafe = ReflectionHelpers.getStaticField<sun.misc.Unsafe>(sun.misc.Unsafe::class.java, "theUnsafe")
    val field = CloudMaisonFeature::class.java.getDeclaredField("available")
    unsafe.putBoolean(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), on)
}

/** The system delivers the return link to MaisonOAuthReturnActivity, which forwards it to the launcher: that intent. */
internal fun deliver(link: String): Intent? {
    val activity = Robolectric.buildActivity(MaisonOAuthReturnActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).create().get()
    assertTrue(activity.isFinishing)
    return shadowOf(activity).nextStartedActivity?.also { assertEquals(MaisonOAuthReturn.ACTION, it.action) }
}

/**
 * A cloud home account connected from Settings › Gateways through the browser's OAuth page and the
 * return link, with the feature switched on by test code alone; the PKCE and token rules below.
 */
@RunWith(RobolectricTestRunner::class)
class CloudSourcesTest : LauncherTest() {
    @Before fun featureOn() = cloudFeature(true)

    @After fun featureOff() = cloudFeature(false)

    private fun MainActivity.tapTag(tag: String) {
        until { window.decorView.findViewWithTag<View>(tag)?.isShown == true }
        window.decorView.findViewWithTag<View>(tag).performClick()
        idle()
    }

    /**
     * Settings › Gateways › add › Home Connect › connect; the browser's page answered by the stand-in,
     * its return link delivered through MaisonOAuthReturnActivity and forwarded to the running launcher.
     */
    private fun connect(cloud: CloudStandIn): MainActivity {
        val main = launch()
        main.tapTag("welcome-explore")
        main.tap(Tab.Settings.label)
        main.tap(text(R.string.gateway_title))
        main.tapTag("gateway-add")
        main.tapTag("gateway-connect:home-connect")
        main.tapTag("cloud-maison-connect")
        until { main.window.decorView.findViewWithTag<View>("cloud-maison-waiting") != null }
        val browser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        controller(main).pause().stop()
        val forwarded = requireNotNull(deliver(cloud.browse(cloud.browse(browser.data.toString()))))
        controller(main).newIntent(forwarded).start().resume()
        return main
    }

    @Test
    fun connectsACloudAccountFromSettingsGatewaysAndItsDevicesAreADashboardSource() = CloudStandIn().use { cloud ->
        val main = connect(cloud)
        until { main.window.decorView.findViewWithTag<View>("cloud-maison-save") != null }
        main.shown().filter { (it.tag as? String)?.startsWith("cloud-maison-object:") == true && (it as TextView).text.contains("Washer") }
            .also { assertTrue(it.isNotEmpty()) }.forEach { it.performClick() }
        main.tapTag("cloud-maison-save")
        until { main.window.decorView.findViewWithTag<View>("cloud-maison-done") != null }
        val source = HaDashboardSource.saved(context).filterIsInstance<CloudMaisonDashboardSource.Account>().single()
        val states = source.client(context).states()
        assertTrue(states.isNotEmpty() && states.all { it.name.contains("Washer") })
        assertTrue(states.any { it.state == "Run" })
    }

    @Test
    fun aRefusedConsentOrAnExpiredSessionConnectsNothing() {
        CloudStandIn { File(it, "providers.json").writeText(File(it, "providers.json").readText().replace("\"approve\"", "\"deny\"")) }.use { cloud ->
            val main = connect(cloud)
            until { main.window.decorView.findViewWithTag<View>("cloud-maison-error") != null }
            assertTrue(CloudMaisonConnectionStore(context).load().isEmpty())
        }
        CloudStandIn { File(it, "broker.json").writeText("{\"session_seconds\": 1}") }.use { cloud ->
            val proof = CloudMaisonOAuthProof.create("home-connect", System.currentTimeMillis() / 1000)
            val session = CloudMaisonBrokerClient().start(CloudMaisonProvider.HOME_CONNECT, proof, System.currentTimeMillis() / 1000)
            val failure = runCatching { CloudMaisonBrokerClient().redeem(session, session.expiresAt) }.exceptionOrNull()
            assertEquals(CloudMaisonBrokerFailure.SESSION_EXPIRED, (failure as CloudMaisonBrokerException).reason)
        }
        // A link that is not the app's own return is not forwarded.
        assertNull(deliver("fenberix-maison://oauth/return?provider=other"))
    }

    @Test
    fun pkceAndTokenRules() {
        val proof = CloudMaisonOAuthProof.create("netatmo", 1_000)
        assertEquals(43, proof.verifier.length)
        assertEquals(proof.verifier.encodeUtf8().sha256().base64Url().trimEnd('='), proof.challenge)
        val opaque = ByteArray(32) { it.toByte() }.let { okio.ByteString.of(*it).base64Url().trimEnd('=') }
        assertTrue(cloudMaisonOpaque(opaque))
        assertFalse(cloudMaisonOpaque(opaque.dropLast(1) + "="))
        assertTrue(cloudMaisonCapability("$opaque.$opaque"))
        assertFalse(cloudMaisonCapability(opaque))
        assertFalse(cloudMaisonWireSecret("with space"))
        assertNotNull(opaque.decodeBase64())
    }
}

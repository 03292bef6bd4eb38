package com.fenberix.app

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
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
        process.destroy()
        data.deleteRecursively()
    }
}

class CloudSetupHost : ProviderSetupActivity() {
    lateinit var setup: CloudMaisonSetupController
    override fun createController() =
        CloudMaisonSetupController(this, CloudMaisonProvider.HOME_CONNECT, embedded = false).also { setup = it }
}

@RunWith(RobolectricTestRunner::class)
class CloudSourcesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun featureOn() {
        TestAndroidKeyStore.install()
        feature(true)
    }

    @After fun featureOff() = feature(false)

    /** Switches CloudMaisonFeature.available (a final flag, off in the build) for this test only. */
    private fun feature(on: Boolean) {
        CloudMaisonFeature.available
        val unsafe = ReflectionHelpers.getStaticField<sun.misc.Unsafe>(sun.misc.Unsafe::class.java, "theUnsafe")
        val field = CloudMaisonFeature::class.java.getDeclaredField("available")
        unsafe.putBoolean(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), on)
    }

    private fun views(root: View): Sequence<View> =
        sequenceOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().flatMap { views(group.getChildAt(it)) } } ?: emptySequence())

    private fun ActivityController<CloudSetupHost>.find(tag: String, seconds: Long = 15): View? {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (System.nanoTime() < deadline) {
            ShadowLooper.idleMainLooper()
            views(get().window.decorView).firstOrNull { it.tag == tag }?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    /** Opens the setup, taps connect and answers the provider's page in the browser: the return link. */
    private fun authorize(cloud: CloudStandIn, host: ActivityController<CloudSetupHost>): String {
        requireNotNull(host.find("cloud-maison-connect")).performClick()
        requireNotNull(host.find("cloud-maison-waiting"))
        val browser = shadowOf(host.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        host.pause().stop()
        return cloud.browse(cloud.browse(browser.data.toString()))
    }

    /** The system delivers the return link to MaisonOAuthReturnActivity, which forwards the provider to the app. */
    private fun deliver(link: String): String? {
        val activity = Robolectric.buildActivity(MaisonOAuthReturnActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).create().get()
        assertTrue(activity.isFinishing)
        val forwarded = shadowOf(activity).nextStartedActivity ?: return null
        assertEquals(MaisonOAuthReturn.ACTION, forwarded.action)
        return forwarded.getStringExtra(MaisonOAuthReturn.EXTRA_PROVIDER)
    }

    @Test
    fun connectsACloudAccountThroughOAuthAndTheDashboardListsTheChosenDevices() = CloudStandIn().use { cloud ->
        val host = Robolectric.buildActivity(CloudSetupHost::class.java).setup()
        val provider = requireNotNull(deliver(authorize(cloud, host)))
        assertTrue(host.get().setup.acceptOAuthReturn(provider))
        host.start().resume()
        requireNotNull(host.find("cloud-maison-save"))
        views(host.get().window.decorView).filter { (it.tag as? String)?.startsWith("cloud-maison-object:") == true }
            .filter { (it as android.widget.TextView).text.contains("Washer") }.toList().also { assertTrue(it.isNotEmpty()) }.forEach { it.performClick() }
        requireNotNull(host.find("cloud-maison-save")).performClick()
        assertNotNull(host.find("cloud-maison-done"))
        val source = HaDashboardSource.saved(app).filterIsInstance<CloudMaisonDashboardSource.Account>().single()
        val states = source.client(app).states()
        assertTrue(states.isNotEmpty() && states.all { it.name.contains("Washer") })
        assertTrue(states.any { it.state == "Run" })
    }

    @Test
    fun aRefusedConsentOrAnExpiredSessionConnectsNothing() {
        CloudStandIn { File(it, "providers.json").writeText(File(it, "providers.json").readText().replace("\"approve\"", "\"deny\"")) }.use { cloud ->
            val host = Robolectric.buildActivity(CloudSetupHost::class.java).setup()
            val provider = requireNotNull(deliver(authorize(cloud, host)))
            assertTrue(host.get().setup.acceptOAuthReturn(provider))
            host.start().resume()
            assertNotNull(host.find("cloud-maison-error"))
            assertTrue(CloudMaisonConnectionStore(app).load().isEmpty())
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

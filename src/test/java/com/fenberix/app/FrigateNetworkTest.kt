/*
 * Tests two areas. The first is LAN discovery: FrigateDiscoveryClient.probe, which recognises a
 * Frigate page and whether it needs a login, and frigateDiscoveryHosts, which lists the addresses
 * to scan. The second is FrigateSessionInterceptor, which renews a saved server's token and writes
 * it back to FrigateServerStore. The probe and dashboard helpers build a fresh OkHttpClient for
 * each call, and dashboard blocks until its callback answers. Session tests upsert the server
 * before loading, because the interceptor checks the store.
 */
package com.fenberix.app

import java.io.File
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Finding Frigate servers on the LAN, and keeping a saved server's session, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class FrigateNetworkTest {
    /**
     * Getters, so each use makes a new store over the same application context.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    private val store get() = FrigateServerStore(context)

    @Before
    fun keys() = TestAndroidKeyStore.install()

    private fun probe(url: String): DiscoveredFrigate? {
        val client = FrigateDiscoveryClient(OkHttpClient())
        // cancel runs in finally, so the client is stopped even when probe throws.
        return try { client.probe(url) } finally { client.cancel() }
    }

    /** The cameras of [server] as the app loads them, through the session interceptor it adds. */
    private fun dashboard(server: FrigateServer): Result<DashboardData> {
        // The interceptor is made for this one server, as the app adds it.
        val client = OkHttpClient.Builder().addInterceptor(FrigateSessionInterceptor.create(context, server)).build()
        val answer = LinkedBlockingQueue<Result<DashboardData>>()
        FrigateNativeApi(server.baseUrl, client).loadLiveDashboard(server.token) { answer.put(it) }
        // poll returns null after 30 seconds, and requireNotNull turns that into a failure instead
        // of a hang.
        return requireNotNull(answer.poll(30, TimeUnit.SECONDS))
    }

    /**
     * Null when the result succeeded or failed with anything other than an HTTP status.
     */
    private fun Result<*>.status() = (exceptionOrNull() as? FrigateHttpException)?.status

    @Test
    fun probeFindsFrigateAndWhetherItNeedsALogin() {
        // A trailing slash is accepted. The boolean is true only when the instance has a user and
        // password set.
        FrigateStandIn().use { assertEquals(DiscoveredFrigate(it.url, false), probe(it.url + "/")) }
        FrigateStandIn("--user", "admin", "--password", "pw").use { assertEquals(DiscoveredFrigate(it.url, true), probe(it.url)) }
    }

    @Test
    fun probeIgnoresOtherPagesAndPagesWithoutAVersion() = FrigateStandIn().use { frigate ->
        val page = File(frigate.data, "index.html")
        val frigatePage = page.readText()
        // A page without Frigate's markers gives null rather than a match.
        page.writeText("<html><head><title>Router</title><script src=\"/assets/app.js\"></script></head></html>")
        assertNull(probe(frigate.url))

        page.writeText(frigatePage)
        // A Frigate page whose version reads "unknown" is refused too.
        File(frigate.data, "version.txt").writeText("unknown")
        assertNull(probe(frigate.url))
    }

    @Test
    fun discoveryScansOnlyAPrivateSubnet() {
        val hosts = frigateDiscoveryHosts("192.168.1.20", 24)
        assertEquals(253, hosts.size)
        assertEquals(listOf("192.168.1.1", "192.168.1.254"), listOf(hosts.first(), hosts.last()))
        assertFalse("192.168.1.20" in hosts)
        // A public address and a /31 prefix both give no hosts.
        assertEquals(emptyList<String>(), frigateDiscoveryHosts("8.8.8.8", 24) + frigateDiscoveryHosts("192.168.1.20", 31))
    }

    @Test
    fun expiredSessionLogsInAgain() = FrigateStandIn("--user", "admin", "--password", "pw", "--session-seconds", "1").use { frigate ->
        val server = FrigateServer("home", "Home", frigate.url, "admin", "", password = "pw").let { it.copy(token = loginFrigateSession(it)) }
        store.upsert(server)
        // Tokens end on a whole second: calling early in a second leaves the renewed one time to be used.
        while (!frigateSessionExpired(server.token) || System.currentTimeMillis() % 1000 > 300) Thread.sleep(20)

        assertTrue(dashboard(server).getOrThrow().cameras.isNotEmpty())
        // A different stored token shows the interceptor renewed the session and saved it.
        assertNotEquals(server.token, store.load().single().token)
    }

    @Test
    fun rejectedSessionIsRenewedAndTheCallRetried() = FrigateStandIn("--user", "admin", "--password", "pw").use { frigate ->
        val server = FrigateServer("home", "Home", frigate.url, "admin", "unknown", password = "pw")
        store.upsert(server)

        assertTrue(dashboard(server).isSuccess)
        assertFalse(frigateSessionExpired(store.load().single().token))
        assertNotEquals("unknown", store.load().single().token)
    }

    /** No password, a refused password or a removed server: the rejection stands and nothing is stored. */
    @Test
    fun sessionIsNotRenewedWhenItCannotBe() = FrigateStandIn("--user", "admin", "--password", "pw").use { frigate ->
        val server = FrigateServer("home", "Home", frigate.url, "admin", "unknown")
        store.upsert(server)
        // Without a password, renewal is impossible and the 401 comes back unchanged.
        assertEquals(401, dashboard(server).status())

        val refused = server.copy(password = "wrong")
        store.upsert(refused)
        assertEquals(401, dashboard(refused).status())
        // A refused login leaves the stored token as it was.
        assertEquals("unknown", store.load().single().token)

        store.remove("home")
        // Once the server is removed, the call fails with an IOException instead of a 401.
        assertEquals("Frigate connection removed", (dashboard(refused).exceptionOrNull() as IOException).message)
    }
}

/*
 * Checks that MultiFrigateApi merges the cameras of several saved Frigate servers into one list,
 * naming each camera "@<server id>:<camera>", and sends each call back to the server in that name.
 * Each test first signs in to two FrigateStandIn instances with signIn, which saves them in
 * FrigateServerStore. Only then does api() build MultiFrigateApi from what the store loads, so the
 * order of these steps matters. Callback results are awaited with awaitResult.
 */
package com.fenberix.app

import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Several Frigate servers as one camera list (MultiFrigateApi), against two stand-ins. */
@RunWith(RobolectricTestRunner::class)
class FrigateMultiServerTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Both instances take the same credentials, so the two saved servers differ only in id, name
     * and URL.
     */
    private val home = FrigateStandIn("--user", "admin", "--password", "pw")
    private val shop = FrigateStandIn("--user", "admin", "--password", "pw")

    @Before
    fun keys() = TestAndroidKeyStore.install()

    @After
    fun stop() {
        // This runs after every test, even though unreachableServers has already closed both
        // instances itself.
        home.close()
        shop.close()
    }

    /**
     * Reads the store when called, so an api built before a signIn does not include that server.
     */
    private fun api() = MultiFrigateApi(FrigateServerStore(context).load(), OkHttpClient(), context)

    /**
     * Keeps only the camera list and leaves a failed Result failed, so tests can check isFailure
     * on it.
     */
    private fun cameras(api: MultiFrigateApi = api()) =
        awaitResult<DashboardData> { api.loadLiveDashboard("", it) }.map { it.cameras }

    @Test
    fun twoServersGiveOneListOfQualifiedCameras() {
        val a = home.signIn(context, "Home")
        val b = shop.signIn(context, "Shop")

        val cameras = cameras().getOrThrow()

        // The order follows the sign-in order, then each server's own camera order.
        assertEquals(
            listOf("@${a.id}:front_door", "@${a.id}:driveway", "@${b.id}:front_door", "@${b.id}:driveway"),
            cameras.map { it.name },
        )
        // The friendly name gets " · " and the server's name appended.
        assertEquals("Front Door · Home", cameras[0].friendlyName)
        // Stream names are qualified the same way; cameras[2] is Shop's front_door, whose stream
        // is front_door_sub.
        assertEquals("@${b.id}:front_door_sub", cameras[2].streamName)
    }

    /** A call on a qualified camera goes to that camera's server only. */
    @Test
    fun aQualifiedCameraReachesOnlyItsOwnServer() {
        val a = home.signIn(context, "Home")
        val b = shop.signIn(context, "Shop")
        val api = api()

        assertTrue(awaitResult<Unit> { api.setCameraFeature("", "@${b.id}:driveway", "detect", true, it) }.isSuccess)

        // Reading back through the same api shows detect on for Shop's driveway only, while Home's
        // stays false.
        val detect = cameras(api).getOrThrow().associate { it.name to it.detectEnabled }
        assertEquals(true, detect["@${b.id}:driveway"])
        assertEquals(false, detect["@${a.id}:driveway"])
    }

    /** A server's TV camera selection keeps only the selected cameras of that server. */
    @Test
    fun aServersSelectionNarrowsItsCameras() {
        val a = home.signIn(context, "Home")
        val b = shop.signIn(context, "Shop")
        // The selection is keyed by baseUrl, not id. Shop has no entry, so all of its cameras
        // remain.
        TvConfigurationStore(context).save(
            TvConfiguration(listOf(a, b), emptyList(), null, emptyList(), emptySet(), selection = mapOf(a.baseUrl to setOf("driveway"))),
        )

        assertEquals(
            listOf("@${a.id}:driveway", "@${b.id}:front_door", "@${b.id}:driveway"),
            cameras().getOrThrow().map { it.name },
        )
    }

    /** An unreachable server leaves the others' cameras and is named unavailable; with none reachable the list fails. */
    @Test
    fun unreachableServers() {
        val a = home.signIn(context, "Home")
        val b = shop.signIn(context, "Shop")
        // Shop is closed before api() is built, so its load fails from the first call.
        shop.close()
        val api = api()

        assertEquals(listOf("@${a.id}:front_door", "@${a.id}:driveway"), cameras(api).getOrThrow().map { it.name })
        // unavailable holds server ids, not names.
        assertEquals(setOf(b.id), api.unavailable)

        home.close()
        // With no server left, the same api fails the load instead of returning an empty list.
        assertTrue(cameras(api).isFailure)
    }

    /** Sources that would make a qualified name ambiguous are refused, and so is a name of no saved server. */
    @Test
    fun ambiguousSourcesAreRefused() {
        val a = home.signIn(context, "Home")
        val client = OkHttpClient()

        // Two entries that differ only in id are refused when the api is built.
        assertThrows(IllegalArgumentException::class.java) { MultiFrigateApi(listOf(a, a.copy(id = "other")), client) }
        assertThrows(IllegalArgumentException::class.java) {
            // Two legacy entries are refused even with different ids and URLs.
            MultiFrigateApi(listOf(a.copy(legacy = true), a.copy(id = "other", baseUrl = shop.url, legacy = true)), client)
        }
        // An unknown server id in a qualified name passes construction and fails only on the call.
        assertThrows(IllegalStateException::class.java) { MultiFrigateApi(listOf(a), client).latestFrameUrl("@unknown:front_door") }
    }
}

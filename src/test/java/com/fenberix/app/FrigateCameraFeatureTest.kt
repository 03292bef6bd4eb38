package com.fenberix.app

import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Camera feature toggles (FrigateNativeApi.setCameraFeature) as the app's camera list calls them, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class FrigateCameraFeatureTest {
    private val context = RuntimeEnvironment.getApplication()
    private val frigate = FrigateStandIn("--user", "admin", "--password", "pw")
    private lateinit var server: FrigateServer

    @Before
    fun save() {
        TestAndroidKeyStore.install()
        server = frigate.signIn(context, "Home")
    }

    @After
    fun stop() = frigate.close()

    private fun api(client: OkHttpClient = OkHttpClient()) = MultiFrigateApi(listOf(server), client, context)

    private fun MultiFrigateApi.set(camera: String, feature: String, enabled: Boolean) =
        awaitResult<Unit> { setCameraFeature("", server.qualify(camera), feature, enabled, it) }

    /** The camera as the server's config now reports it. */
    private fun camera(name: String) =
        awaitResult<DashboardData> { api().loadLiveDashboard("", it) }.getOrThrow().cameras.single { it.name == server.qualify(name) }

    @Test
    fun recordingsAreSwitchedOffOnTheServer() {
        assertTrue(api().set("front_door", "recordings", false).isSuccess)
        assertEquals(false, camera("front_door").recordingsEnabled)
    }

    /** A server without /api/camera/<camera>/set answers 404 there; the legacy /api/<camera>/set path follows. */
    @Test
    fun anOlderServerIsReachedOnTheLegacyPath() {
        val paths = mutableListOf<String>()
        val older = OkHttpClient.Builder().addInterceptor { chain ->
            val path = chain.request().url.encodedPath.also { if (chain.request().method == "PUT") paths += it }
            if (path.startsWith("/api/camera/")) {
                Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(404).message("Not Found")
                    .body("{}".toResponseBody()).build()
            } else chain.proceed(chain.request())
        }.build()

        assertTrue(api(older).set("driveway", "detect", true).isSuccess)

        assertEquals(listOf("/api/camera/driveway/set/detect", "/api/driveway/set/detect"), paths)
        assertEquals(true, camera("driveway").detectEnabled)
    }

    /** When the HTTP command cannot be sent, the feature is set over the /ws socket and confirmed from the config. */
    @Test
    fun withoutTheHttpCommandTheSocketSetsTheFeature() {
        // A server without the HTTP command answers 404 on both paths.
        val noPut = OkHttpClient.Builder().addInterceptor { chain ->
            if (chain.request().method != "PUT") chain.proceed(chain.request())
            else okhttp3.Response.Builder().request(chain.request()).protocol(okhttp3.Protocol.HTTP_1_1).code(404).message("Not Found")
                .body(okhttp3.ResponseBody.create(null, "")).build()
        }.build()

        assertTrue(api(noPut).set("front_door", "audio", true).isSuccess)

        assertEquals(true, camera("front_door").audioEnabled)
    }

    /** Unknown features and unsafe camera names are refused before any request; the server's refusals are reported. */
    @Test
    fun refusedToggles() {
        val api = api()
        assertEquals("Unsupported Frigate control", api.set("front_door", "reboot", true).exceptionOrNull()?.message)
        assertEquals("Unsupported Frigate control", api.set("front_door/../x", "detect", true).exceptionOrNull()?.message)
        // No such camera: both paths answer 404, and the socket gets no state back.
        assertEquals("Frigate control timed out", api.set("attic", "detect", true).exceptionOrNull()?.message)
        // The driveway has no audio transcription to switch: the server's refusal is reported.
        assertEquals("Frigate HTTP 400", api.set("driveway", "audio_transcription", true).exceptionOrNull()?.message)
    }
}

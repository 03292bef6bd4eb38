package com.fenberix.app

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowLooper

/**
 * The demo in its ":demo" process: DemoActivity on the app's own Frigate code against
 * DemoNvrServer, the guided tour, the network guard, then the server's rules. DemoMode reads the
 * process name once, so the test runs in a sandbox of its own (the extra instrumented package).
 */
/** tools/run-app.sh process=:demo: the app's host started as the ":demo" process (README, Demo mode). */
@Config(application = DemoTest.DemoProcess::class, instrumentedPackages = ["com.fenberix.app.demoprocess"])
class DemoAppHost : AppHost()

@RunWith(RobolectricTestRunner::class)
@Config(application = DemoTest.DemoProcess::class, instrumentedPackages = ["com.fenberix.app.demoprocess"])
class DemoTest : LauncherTest() {
    /** The system starting the ":demo" process: its name, then the manifest's Application. */
    class DemoProcess : Application() {
        override fun onCreate() {
            super.onCreate()
            ShadowApplication.setProcessName("$packageName:demo")
            TestAndroidKeyStore.install()
            val app = FenberixApplication()
            ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
                .apply { isAccessible = true }.invoke(app, baseContext)
            app.onCreate()
        }
    }

    private fun demo(): MainActivity = start(DemoActivity::class.java, Intent(context, DemoActivity::class.java))
        .also { ShadowLooper.idleMainLooper(LOADING_MIN_VISIBLE_MS, TimeUnit.MILLISECONDS) }

    private fun events(query: String): JSONArray = OkHttpClient().newCall(Request.Builder().url("${DemoMode.baseUrl}/api/events$query").build())
        .execute().use { JSONArray(it.body!!.string()) }

    @Test
    fun demoShowsItsCamerasAndEvents() {
        val demo = demo()
        demo.tap(text(R.string.demo_guide_skip))
        demo.tap(text(R.string.demo_guide_continue))
        demo.tap(Tab.Cameras.label)
        until { demo.shows("Outdoor 1") && demo.shows("Indoor 5") }
        demo.tap(Tab.Events.label)
        until { demo.shown().any { it.contentDescription?.startsWith("Review play · Outdoor 1 · ") == true } }
        assertFalse(demo.shows(text(R.string.welcome_demo)))
    }

    @Test
    fun guidedTourAdvances() {
        val demo = demo()
        assertTrue(demo.shows(text(R.string.demo_guide_welcome)))
        demo.tap(text(R.string.demo_guide_start))
        assertTrue(demo.shows(text(R.string.demo_guide_mosaic)) && demo.shows(context.getString(R.string.demo_guide_step, 1)))
        demo.tap(text(R.string.demo_guide_events))
        assertTrue(demo.shows(text(R.string.demo_guide_gallery)))
        demo.tap(text(R.string.demo_guide_skip))
        demo.tap(text(R.string.demo_guide_continue))
        assertFalse(demo.shows(text(R.string.demo_guide_complete)))
    }

    @Test
    fun networkGuardKeepsRequestsOnLoopback() {
        val client = OkHttpClient.Builder().addInterceptor(DemoMode.networkGuard).build()
        val refused = assertThrows(IOException::class.java) {
            client.newCall(Request.Builder().url("http://192.0.2.1:5000/api/config").build()).execute()
        }
        assertEquals("Demo transport is local only", refused.message)
        client.newCall(Request.Builder().url("${DemoMode.baseUrl}/api/config").build()).execute().use { assertTrue(it.isSuccessful) }
    }

    @Test
    fun serverRules() {
        // A new alert only once 35 s have passed since the last, newest first.
        val first = events("?limit=100")
        assertEquals(first.length(), events("?limit=100").length())
        ShadowLooper.idleMainLooper(35, TimeUnit.SECONDS)
        val newest = events("?cameras=outdoor_1&labels=person").getJSONObject(0)
        assertEquals("demo-48" to "outdoor_1", newest.getString("id") to newest.getString("camera"))
        assertEquals(0, events("?labels=bicycle").length())
        // The recording range is the clip's length, never past now.
        val now = System.currentTimeMillis() / 1000
        val (start, end) = DemoMode.recordingRange("indoor_4")
        assertTrue(end in now - 1..now && end - start == 2L)
        assertEquals(1_000L to 1_002L, DemoMode.recordingRangeAt("indoor_4", 1_000.5))
        assertThrows(IllegalArgumentException::class.java) { DemoMode.recordingRange("garage") }
    }
}

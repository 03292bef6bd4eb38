/*
 * Checks two rules of CameraWidgetStore under Robolectric, with the test key store installed
 * before each test. A pin token handed out by pending can be taken back once only, and an update
 * that carries a revision read before the widget was configured again is refused. Every step
 * builds a fresh CameraWidgetStore over the same application context, so what one instance writes
 * is seen by the next and is not held in a single object.
 */
package com.fenberix.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CameraWidgetStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private val key = CameraArrangement.key("frigate", "https://nvr.example", "porch")

    @Before
    fun keys() = TestAndroidKeyStore.install()

    /** A pin callback's token yields its camera once; a repeated callback finds nothing. */
    @Test
    fun pendingTokenIsTakenOnce() {
        val token = CameraWidgetStore(context).pending(key, "Porch")

        assertEquals(CameraWidgetPending(key, "Porch"), CameraWidgetStore(context).takePending(token))
        assertNull(CameraWidgetStore(context).takePending(token))
    }

    /** Work started before the widget was configured again cannot write into the new camera. */
    @Test
    fun updateWithStaleRevisionIsRefused() {
        val store = CameraWidgetStore(context)
        store.configure(7, key, "Porch")
        // The revision of the first configuration, which becomes stale when widget 7 is configured
        // again with the garage camera.
        val stale = store.load(7)!!.revision
        store.configure(7, CameraArrangement.key("ip", "", "garage"), "Garage")

        assertFalse(store.update(7, stale) { it.copy(status = "ready", at = 5L) })
        assertEquals("empty", store.load(7)!!.status)
        // The current revision is accepted, and the transform's at value is then stored.
        assertTrue(store.update(7, store.load(7)!!.revision) { it.copy(status = "ready", at = 5L) })
        assertEquals(5L, store.load(7)!!.at)
    }
}

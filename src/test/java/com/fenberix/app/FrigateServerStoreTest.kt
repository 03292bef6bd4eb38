package com.fenberix.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FrigateServerStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = FrigateServer("home", "Home", "http://192.168.1.2:5000", "admin", "old", password = "pw")

    @Before
    fun keys() = TestAndroidKeyStore.install()

    /** A token renewed for a server that has changed since is not stored (FrigateSessionInterceptor). */
    @Test
    fun renewalOfAChangedServerIsRefused() {
        val store = FrigateServerStore(context)
        store.upsert(server)
        store.upsert(server.copy(password = "changed"))

        assertFalse(store.renew(server, "new"))
        assertEquals("old", store.load().single().token)
    }

    /** Removing a server also drops its camera selection, so the TV configuration still decodes. */
    @Test
    fun removingAServerDropsItsSelection() {
        TvConfigurationStore(context).save(
            TvConfiguration(listOf(server), emptyList(), null, emptyList(), emptySet(), selection = mapOf(server.baseUrl to setOf("porch"))),
        )

        FrigateServerStore(context).remove(server.id)

        assertEquals(emptyMap<String, Set<String>>(), TvConfigurationStore(context).load()!!.selection)
    }
}

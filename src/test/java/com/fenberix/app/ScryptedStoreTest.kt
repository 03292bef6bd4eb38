package com.fenberix.app

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ScryptedStoreTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun keys() = TestAndroidKeyStore.install()

    /**
     * A stored TV configuration without the companion providers does not hold Shinobi yet; saving
     * Scrypted into it brings Shinobi's own copy along, so Shinobi is not lost.
     */
    @Test
    fun savingScryptedIntoTheTvConfigurationKeepsShinobi() {
        val shinobi = ShinobiConnection("http://192.168.1.20:8080", "abcdefghijklmnop", "group", "", listOf(ShinobiCamera("cam", "Cam")))
        ShinobiStore(context).save(shinobi)
        TvConfigurationStore(context).save(TvConfiguration(emptyList(), emptyList(), null, emptyList(), emptySet()))
        val scrypted = ScryptedConnection(scryptedEndpoint("https://192.168.1.10:10443"), "a".repeat(32), "", emptyList())

        ScryptedStore(context).save(scrypted)

        assertEquals(scrypted.endpoint, ScryptedStore(context).load()?.endpoint)
        assertEquals(shinobi.token, ShinobiStore(context).load()?.token)
        assertEquals(shinobi.token, TvConfigurationStore(context).load()?.shinobi?.token)
    }
}

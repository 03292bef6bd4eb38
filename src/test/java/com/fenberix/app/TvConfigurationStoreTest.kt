package com.fenberix.app

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TvConfigurationStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private val home = FrigateServer("home", "Home", "http://192.168.1.2:5000", "admin", "t1")
    private val cabin = FrigateServer("cabin", "Cabin", "http://192.168.1.3:5000", "admin", "t2")

    @Before
    fun keys() = TestAndroidKeyStore.install()

    /**
     * Until a TV configuration is stored, a phone store keeps its own file; once AppBackup or
     * TransferImport stores one through TvConfigurationStore, the phone stores read and write it.
     */
    @Test
    fun phoneStoresFollowTheStoredTvConfiguration() {
        FrigateServerStore(context).upsert(home)
        assertFalse(File(context.noBackupFilesDir, "tv-config.enc").exists())

        TvConfigurationStore(context).save(TvConfiguration(listOf(cabin), emptyList(), null, emptyList(), emptySet()))
        assertEquals(listOf(cabin), FrigateServerStore(context).load())

        FrigateServerStore(context).upsert(home)
        assertEquals(listOf(cabin, home), TvConfigurationStore(context).load()!!.frigate)
        assertEquals(listOf(home), TvConfigurationStore(context, "frigate-servers.enc").load()!!.frigate)
    }

    /** A configuration that would not decode is refused before the file is touched. */
    @Test
    fun undecodableConfigurationIsNotWritten() {
        val store = TvConfigurationStore(context)
        store.save(TvConfiguration(listOf(home), emptyList(), null, emptyList(), emptySet()))

        val duplicate = runCatching { store.update { it.copy(frigate = it.frigate + home.copy(id = "other")) } }

        assertTrue(duplicate.isFailure)
        assertEquals(listOf(home), store.load()!!.frigate)
    }
}

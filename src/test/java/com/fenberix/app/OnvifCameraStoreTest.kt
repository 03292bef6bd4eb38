package com.fenberix.app

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OnvifCameraStoreTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun keys() = TestAndroidKeyStore.install()

    /**
     * OnvifSetupController saves a managed camera under its old id with the newly chosen profile:
     * the entry is replaced in place, not added again, and survives the encrypted file.
     */
    @Test
    fun managedCameraReplacesItsEntryInPlace() {
        val store = OnvifCameraStore(context)
        val porch = OnvifSavedCamera("porch", "Porch", "http://192.168.1.20/onvif/device_service", OnvifCredentials("admin", "pw"), "main")
        val yard = OnvifSavedCamera("yard", "Yard", "http://192.168.1.21/onvif/device_service", OnvifCredentials("admin", "pw"))
        store.save(porch)
        store.save(yard)

        store.save(OnvifSavedCamera("porch", "Porch", porch.endpoint, porch.credentials, "sub"))

        val saved = OnvifCameraStore(context).load()
        assertEquals(listOf("porch", "yard"), saved.map { it.id })
        assertEquals(listOf("sub", null), saved.map { it.profileToken })
    }
}

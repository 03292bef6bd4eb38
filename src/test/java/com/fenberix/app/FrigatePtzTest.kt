package com.fenberix.app

import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Pan, tilt, zoom and presets of a Frigate camera (FrigateCameraPtzDriver), against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class FrigatePtzTest {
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

    /** As CameraControlTarget.ptzDriver builds it for a saved server's camera. */
    private fun driver(camera: String) = FrigateCameraPtzDriver(server, camera, context)

    @Test
    fun movesStopsAndRecallsAPresetOverTheSocket() {
        driver("front_door").use { ptz ->
            assertEquals(CameraPtzState(true, true, listOf(OnvifPtzPreset("gate", "gate"), OnvifPtzPreset("porch", "porch"))), ptz.discover())

            ptz.move("left")
            assertEquals("ptz front_door move_relative_-0.1_0", frigate.printed("ptz "))
            ptz.stop()
            assertEquals("ptz front_door stop", frigate.printed("ptz "))
            ptz.preset("porch")
            assertEquals("ptz front_door preset_porch", frigate.printed("ptz "))
        }
    }

    /** Relative zoom is only trusted from Frigate 0.18 on; before it the camera pans and tilts only. */
    @Test
    fun zoomNeedsFrigate018() {
        File(frigate.data, "version.txt").writeText("0.17.2-abc\n")
        driver("front_door").use { ptz ->
            val state = ptz.discover()
            assertEquals(true to false, state.panTilt to state.zoom)
            assertThrows(IllegalArgumentException::class.java) { ptz.move("in") }
        }
    }

    /** A camera name that could leave its path is refused before any request. */
    @Test
    fun anInvalidCameraNameIsRefused() {
        assertThrows(IllegalArgumentException::class.java) { driver("front_door/../ptz") }
    }

    /** What a camera cannot do is refused without a command: no axes, an unknown preset or direction, no such camera. */
    @Test
    fun commandsOutsideTheCamerasAbilitiesAreRefused() {
        driver("driveway").use { ptz ->
            assertFalse(ptz.discover().available)
            assertThrows(IllegalArgumentException::class.java) { ptz.move("left") }
            assertThrows(IllegalArgumentException::class.java) { ptz.stop() }
        }
        driver("front_door").use { ptz ->
            ptz.discover()
            assertThrows(IllegalArgumentException::class.java) { ptz.preset("attic") }
            assertThrows(IllegalArgumentException::class.java) { ptz.move("sideways") }
        }
        assertEquals(404, assertThrows(FrigateHttpException::class.java) { driver("attic").discover() }.status)
        assertEquals(null, frigate.printed("ptz "))
    }
}

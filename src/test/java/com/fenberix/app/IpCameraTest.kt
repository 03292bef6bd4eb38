/*
 * Writes each IpCamera configuration to JSON text, parses that text back through decode() and
 * checks every decoded camera equals the one written.
 */
package com.fenberix.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs under Robolectric so that org.json has working code instead of the Android jar's stubs.
 */
@RunWith(RobolectricTestRunner::class)
class IpCameraTest {
    /** What json() writes for the configuration, decode() reads back whole, channels included. */
    @Test
    fun jsonRoundTripKeepsChannelsAndMediaType() {
        // A Dahua channel with a time zone and media type, a Reolink channel, and a bare URL
        // without credentials.
        val cameras = listOf(
            IpCamera("a", "Gate", "rtsp://gate.local:554/cam/realmonitor", "admin", "secret",
                dahua = DahuaChannel("https://gate.local", 3, "Europe/Paris"), mediaType = "video/mp4"),
            IpCamera("b", "Yard", "rtsp://yard.local:554/Preview_01_main", "admin", "pw",
                reolink = ReolinkChannel("https://yard.local", 0)),
            IpCamera("c", "Hall", "https://shinobi.example/key/hls/g/c/s.m3u8"),
        )

        assertEquals(cameras, cameras.map { IpCamera.decode(org.json.JSONObject(it.json().toString())) })
    }
}

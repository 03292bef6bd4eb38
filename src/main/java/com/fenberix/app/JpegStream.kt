/*
 * Pulls a single JPEG out of a camera byte stream by skipping bytes until the FF D8 start marker,
 * then collecting bytes through the first FF D9 end marker.
 */
package com.fenberix.app

import java.io.ByteArrayOutputStream
import java.io.InputStream

/** Reads one complete JPEG from an MJPEG/multipart camera stream. */
fun readStreamJpeg(input: InputStream, maxBytes: Int = 4 * 1024 * 1024): ByteArray? {
    var previous = -1
    var started = false
    var body = ByteArrayOutputStream()
    var scannedHeaders = 0
    while (true) {
        val value = input.read()
        // End of stream before any start marker gives null (no image); after it, the frame was cut
        // short and fails.
        if (value == -1) return if (!started) null else throw IllegalArgumentException("Incomplete image")
        if (!started) {
            if (++scannedHeaders > 65_536) throw IllegalArgumentException("Invalid image stream")
            if (previous == 0xff && value == 0xd8) {
                started = true
                body.write(0xff)
                body.write(0xd8)
            }
        } else {
            // The size check runs before each write, so a frame with no end marker stops near
            // maxBytes.
            if (body.size() >= maxBytes) throw IllegalArgumentException("Image too large")
            body.write(value)
            if (previous == 0xff && value == 0xd9) return body.toByteArray()
        }
        previous = value
    }
}

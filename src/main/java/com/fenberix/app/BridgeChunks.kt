/*
 * Reassembles one reply from JSON frames tagged with a 22-character id. accept must receive frames
 * in seq order from 0, each with the same status and media type, carrying base64 body chunks of at
 * most 16 KiB whose total stays within limit. Any failed check throws; the final frame returns the
 * assembled BridgeReply, and every later call fails.
 */
package com.fenberix.app

import java.io.ByteArrayOutputStream
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okio.ByteString.Companion.decodeBase64

class BridgeChunks(private val id: String, private val limit: Int) {
    init {
        require(id.matches(Regex("[A-Za-z0-9_-]{22}")))
        require(limit in 0..8_388_608)
    }
    private val bytes = ByteArrayOutputStream()
    private var next = 0
    private var done = false
    private var status: Int? = null
    private var type: String? = null

    fun accept(frame: ByteArray): BridgeReply? {
        require(!done && frame.size <= 32_768)
        val value = bridgeJson(frame)
        require(value["v"] == 1 && value.bridgeString("id") == id && value["seq"] == next)
        val code = value["status"]
        require(code is Int && code in 100..599)
        val media = value.bridgeString("type")
        require(media.length in 1..128 && media.all { it.code in 0x20..0x7e })
        require(media.toMediaTypeOrNull() != null)
        val known = status
        require(known == null || (known == code && type == media))
        status = code; type = media
        val last = value["final"]
        require(last is Boolean)
        val body = value.bridgeString("body")
        // Longest base64 text of a 16 KiB chunk.
        require(body.length <= ((16_384 + 2) / 3) * 4)
        val chunk = requireNotNull(body.decodeBase64())
        // Re-encoding must reproduce body exactly, so non-canonical base64 is rejected.
        require(chunk.base64() == body && chunk.size <= 16_384 && chunk.size <= limit - bytes.size())
        // An empty chunk is allowed only on the final frame.
        require(chunk.size > 0 || last)
        bytes.write(chunk.toByteArray()); next++; done = last
        return if (done) BridgeReply(code, media, bytes.toByteArray()) else null
    }
}

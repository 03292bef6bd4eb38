/*
 * Keeps small, downscaled copies of camera preview bitmaps in a memory LRU, keyed by a SHA-256
 * digest of fields the caller supplies. Frames go in through remember, which throttles and shrinks
 * them, and come out through get, which hides recycled entries.
 */
package com.fenberix.app

import android.graphics.Bitmap
import android.os.SystemClock
import android.util.LruCache
import java.nio.ByteBuffer
import java.security.MessageDigest

object CameraPreviewCache {
    private data class Preview(val bitmap: Bitmap, val at: Long)

    /**
     * Capacity is counted in bitmap bytes, so the 4 MiB limit holds about eighteen 320x180
     * ARGB_8888 previews at 230,400 bytes each.
     */
    private val memory = object : LruCache<String, Preview>(4 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Preview): Int = value.bitmap.allocationByteCount
    }

    fun key(vararg fields: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        fields.forEach { field ->
            val bytes = field.toByteArray(Charsets.UTF_8)
            // Each field is prefixed with its four-byte length, so ("ab","c") and ("a","bc") hash
            // differently.
            digest.update(ByteBuffer.allocate(Int.SIZE_BYTES).putInt(bytes.size).array())
            digest.update(bytes)
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    fun get(key: String): Bitmap? = memory.get(key)?.bitmap?.takeIf { !it.isRecycled }

    @Synchronized
    fun remember(key: String, bitmap: Bitmap, force: Boolean = false) {
        if (bitmap.isRecycled || bitmap.width <= 0 || bitmap.height <= 0) return
        val now = SystemClock.elapsedRealtime()
        if (!force && memory.get(key)?.let { now - it.at < 1_000L } == true) return
        // The frame is fitted inside 320x180 without upscaling. A 1920x1080 frame gets scale 1/6
        // and becomes 320x180, while a 200x100 frame keeps scale 1 and is copied at full size.
        val scale = minOf(320f / bitmap.width, 180f / bitmap.height, 1f)
        val copy = if (scale == 1f) {
            bitmap.copy(Bitmap.Config.ARGB_8888, false)
        } else {
            Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * scale).toInt().coerceAtLeast(1),
                (bitmap.height * scale).toInt().coerceAtLeast(1),
                true,
            )
        } ?: return
        memory.put(key, Preview(copy, now))
    }

    internal fun clear() = memory.evictAll()
    internal fun byteSize(): Int = memory.size()
}

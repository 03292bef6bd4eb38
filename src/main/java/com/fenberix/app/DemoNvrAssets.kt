/*
 * Loads bundled demo clips and their poster JPEGs from app assets, each read into memory under a
 * size cap, and parses each clip's length from its MP4 bytes. Posters and single video frames are
 * decoded to bitmaps and passed through crop, which emulates a camera pose and re-encodes the
 * result as JPEG. Frames come from a MediaMetadataRetriever built by retriever, which the caller
 * then owns and must release.
 */
package com.fenberix.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

class DemoNvrAssets(private val context: Context) {
    data class Clip(val name: String, val bytes: ByteArray, val duration: Double)

    /**
     * All clips are read eagerly during construction, so a missing or oversized asset makes the
     * constructor throw.
     */
    val clips = listOf("patio-walk", "driveway", "patio-rest", "night-passage").associate {
        val bytes = read("demo/$it.mp4")
        it to Clip(it, bytes, duration(bytes))
    }
    /**
     * Keyed by the same names as clips, so getValue in poster finds an entry for any Clip taken
     * from that map.
     */
    private val posters = clips.keys.associateWith { read("demo/$it.jpg") }

    private fun read(path: String): ByteArray = context.assets.open(path).use { input ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            // Checked before writing, so an asset over 1,048,576 bytes throws
            // IllegalArgumentException and is never returned truncated.
            require(output.size() + count <= 1024 * 1024) { "Demo asset exceeds limit" }
            output.write(buffer, 0, count)
        }
        output.toByteArray()
    }

    fun poster(clip: Clip, pose: DemoPose): ByteArray {
        // decodeByteArray returns null for undecodable data, which requireNotNull turns into an
        // exception. crop recycles the bitmap.
        val image = requireNotNull(BitmapFactory.decodeByteArray(posters.getValue(clip.name), 0, posters.getValue(clip.name).size))
        return crop(image, pose)
    }

    /**
     * The asset is opened by file descriptor with offset and length. If setDataSource fails, the
     * retriever is released before the error is rethrown.
     */
    fun retriever(clip: Clip): MediaMetadataRetriever = MediaMetadataRetriever().apply {
        try {
            context.assets.openFd("demo/${clip.name}.mp4").use { setDataSource(it.fileDescriptor, it.startOffset, it.length) }
        } catch (error: Exception) {
            release()
            throw error
        }
    }

    fun frame(retriever: MediaMetadataRetriever, seconds: Double, pose: DemoPose): ByteArray {
        // Seconds become microseconds, so 2.5 becomes 2,500,000. OPTION_CLOSEST asks for the
        // nearest frame and not only a sync frame.
        val image = requireNotNull(retriever.getFrameAtTime((seconds * 1_000_000).toLong(), MediaMetadataRetriever.OPTION_CLOSEST))
        return crop(image, pose)
    }

    // Simulates pan, tilt and zoom by cutting the matching region out of the source image.
    private fun crop(source: Bitmap, pose: DemoPose): ByteArray = try {
        // Sources above 1920x1080 are rejected, and the outer finally still recycles them.
        require(source.width in 1..1920 && source.height in 1..1080)
        // The extra 1.1 factor crops even at zoom 1. For example, a width of 1920 gives 1745, so x
        // ranges over 0..175 and pan 0 gives 87.
        val scale = 1.1f * pose.zoom
        val width = (source.width / scale).toInt().coerceAtLeast(1)
        val height = (source.height / scale).toInt().coerceAtLeast(1)
        // A pan of -1 maps to the left edge and +1 to the right edge. coerceIn clamps pan values
        // outside that range. Tilt works the same way vertically.
        val x = ((source.width - width) * (pose.pan + 1f) / 2f).toInt().coerceIn(0, source.width - width)
        val y = ((source.height - height) * (pose.tilt + 1f) / 2f).toInt().coerceIn(0, source.height - height)
        val cropped = Bitmap.createBitmap(source, x, y, width, height)
        try {
            ByteArrayOutputStream().let { output ->
                check(cropped.compress(Bitmap.CompressFormat.JPEG, 75, output))
                output.toByteArray()
            }.also { require(it.size <= 1024 * 1024) }
        } finally {
            // createBitmap can return the source itself, which is why only a separate copy is
            // recycled here.
            if (cropped !== source) cropped.recycle()
        }
    } finally {
        source.recycle()
    }

    // Reads the clip length in seconds from the mvhd box inside the MP4 moov box.
    private fun duration(bytes: ByteArray): Double {
        // MP4 box headers are big-endian.
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)
        // Each box starts with a 32-bit size and a 4-character type. The result holds the type,
        // the payload start and the box end.
        fun boxes(start: Int, end: Int): List<Triple<String, Int, Int>> {
            var cursor = start
            return buildList {
                while (cursor + 8 <= end) {
                    // The size is read unsigned. Size 0 or 1, the MP4 markers for "to end" and
                    // 64-bit size, fail the require because they are below 8.
                    val size = buffer.getInt(cursor).toLong() and 0xffff_ffffL
                    require(size in 8..(end - cursor).toLong())
                    add(Triple(String(bytes, cursor + 4, 4, Charsets.US_ASCII), cursor + 8, cursor + size.toInt()))
                    cursor += size.toInt()
                }
                // Trailing bytes too short for a box header fail here.
                require(cursor == end)
            }
        }
        // single throws unless exactly one box of that type exists at this level.
        val moov = boxes(0, bytes.size).single { it.first == "moov" }
        val mvhd = boxes(moov.second, moov.third).single { it.first == "mvhd" }
        val version = bytes[mvhd.second].toInt()
        require(version in 0..1)
        // The offset skips 4 bytes of version and flags plus the creation and modification times,
        // 8 bytes in version 0 or 16 in version 1, to reach the timescale.
        var cursor = mvhd.second + if (version == 1) 20 else 12
        // There must be room for the 4-byte timescale plus a duration of 4 bytes (version 0) or 8
        // bytes (version 1).
        require(cursor + (if (version == 1) 12 else 8) <= mvhd.third)
        val scale = buffer.getInt(cursor).toLong() and 0xffff_ffffL
        cursor += 4
        val units = if (version == 1) buffer.getLong(cursor) else buffer.getInt(cursor).toLong() and 0xffff_ffffL
        require(scale > 0 && units > 0)
        // For example, a timescale of 1000 and a duration of 12500 give 12.5 seconds.
        val seconds = units.toDouble() / scale
        require(seconds in 0.1..30.0)
        return seconds
    }
}

package com.fenberix.app

import android.graphics.Bitmap
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.extractor.AacUtil
import androidx.media3.muxer.BufferInfo
import androidx.media3.muxer.Mp4Muxer
import androidx.media3.muxer.MuxerException
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer

/**
 * Records the IP camera live view to an MP4 at [file]: bitmaps of exactly [width] x [height] are
 * encoded to H.264 and, when [audio] is set, 16-bit PCM to AAC-LC. All calls come from one worker
 * thread. [finish] completes the file; [close] releases the encoders and, unless the file was
 * finished, deletes it.
 */
class IpLiveRecorder(
    private val file: File,
    private val width: Int,
    private val height: Int,
    private val audio: IpLiveAudioFormat?,
    private val fps: Int,
) : Closeable {
    private class Sample(val video: Boolean, val bytes: ByteArray, val timeUs: Long, val flags: Int)

    private val stream: FileOutputStream
    private val muxer: Mp4Muxer
    private val video: MediaCodec
    private val sound: MediaCodec?
    private val pixels = IntArray(width * height)
    // Encoded samples held until the video encoder reports its format, since the muxer needs every
    // track before the first sample.
    private val waiting = mutableListOf<Sample>()
    private var videoFormat: MediaFormat? = null
    private var videoTrack = -1
    private var audioTrack = -1
    private var lastVideoUs = -1L
    // PCM frames fed to the audio encoder; the audio runs without gaps from time 0.
    private var audioFrames = 0L
    private var silence = ByteArray(0)
    private var finished = false
    private var closed = false

    init {
        require(width > 0 && height > 0 && width % 2 == 0 && height % 2 == 0 && fps > 0)
        val opened = mutableListOf<MediaCodec>()
        val output = FileOutputStream(file)
        try {
            muxer = Mp4Muxer.Builder(output).setSampleCopyingEnabled(true)
                .setLastSampleDurationBehavior(
                    Mp4Muxer.LAST_SAMPLE_DURATION_BEHAVIOR_SET_FROM_END_OF_STREAM_BUFFER_OR_DUPLICATE_PREVIOUS,
                ).build()
            video = encoder(MediaFormat.createVideoFormat(MimeTypes.VIDEO_H264, width, height).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
                // About 0.2 bits per pixel: 1280 x 720 at 20 fps gives 3,686,400 bit/s.
                setInteger(MediaFormat.KEY_BIT_RATE, (width.toLong() * height * fps / 5).coerceIn(250_000L, 8_000_000L).toInt())
                setInteger(MediaFormat.KEY_FRAME_RATE, fps)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            }).also { opened += it }
            sound = audio?.let {
                encoder(MediaFormat.createAudioFormat(MimeTypes.AUDIO_AAC, it.sampleRate, it.channelCount).apply {
                    setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                    setInteger(MediaFormat.KEY_BIT_RATE, 64_000 * it.channelCount)
                }).also { codec -> opened += codec }
            }
        } catch (error: Exception) {
            opened.forEach { runCatching { it.release() } }
            output.close()
            file.delete()
            throw IOException("Cannot start IP live recording", error)
        }
        stream = output
    }

    private fun encoder(format: MediaFormat): MediaCodec {
        val codec = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME)!!)
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
        } catch (error: Exception) {
            codec.release()
            throw error
        }
        return codec
    }

    @Throws(IOException::class)
    fun writeFrame(bitmap: Bitmap, timeUs: Long) {
        check(!finished && !closed)
        require(bitmap.width == width && bitmap.height == height && timeUs >= 0 && timeUs > lastVideoUs)
        val index = inputIndex(video)
        val image = video.getInputImage(index) ?: throw IOException("Video encoder input unavailable")
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        fill(image)
        video.queueInputBuffer(index, 0, width * height * 3 / 2, timeUs, 0)
        lastVideoUs = timeUs
        drain(video, false)
    }

    /**
     * [bytes] is 16-bit PCM in the recorder's audio format starting at [timeUs]. A gap before it is
     * filled with silence and any part before audio already written is dropped, so the track stays
     * in step with the video.
     */
    @Throws(IOException::class)
    fun writeAudio(bytes: ByteArray, timeUs: Long) {
        check(!finished && !closed)
        val format = checkNotNull(audio) { "Recording has no audio" }
        val frameSize = format.channelCount * 2
        require(timeUs >= 0 && bytes.size % frameSize == 0)
        // Rounded to the nearest frame: 10,010 µs at 48 kHz is frame 480.
        val startFrame = (timeUs * format.sampleRate + 500_000) / 1_000_000
        if (startFrame > audioFrames) feed(null, 0, ((startFrame - audioFrames) * frameSize).toInt())
        val skip = ((audioFrames - startFrame).coerceAtLeast(0) * frameSize).coerceAtMost(bytes.size.toLong()).toInt()
        feed(bytes, skip, bytes.size - skip)
    }

    /**
     * Ends both streams, writes the MP4 index and returns the file. The audio is padded with
     * silence to the end of the last frame.
     */
    @Throws(IOException::class)
    fun finish(): File {
        check(!finished && !closed)
        if (lastVideoUs < 0) throw IOException("No video frame recorded")
        val endUs = lastVideoUs + 1_000_000L / fps
        val sound = sound
        if (sound != null) {
            val format = audio!!
            val endFrame = endUs * format.sampleRate / 1_000_000
            if (endFrame > audioFrames) feed(null, 0, ((endFrame - audioFrames) * format.channelCount * 2).toInt())
            endStream(sound, audioUs())
        }
        endStream(video, endUs)
        if (videoTrack < 0) start()
        if (videoTrack < 0) throw IOException("Video encoder gave no format")
        muxing { muxer.close() }
        // Forces the data to storage before the file is validated and renamed.
        if (stream.fd.valid()) stream.fd.sync()
        stream.close()
        finished = true
        return file
    }

    override fun close() {
        if (closed) return
        closed = true
        for (codec in listOfNotNull(video, sound)) {
            runCatching { codec.stop() }
            runCatching { codec.release() }
        }
        runCatching { stream.close() }
        if (!finished) file.delete()
    }

    private fun audioUs() = audioFrames * 1_000_000 / audio!!.sampleRate

    private fun feed(source: ByteArray?, offset: Int, length: Int) {
        val codec = sound!!
        val frameSize = audio!!.channelCount * 2
        var position = offset
        val end = offset + length
        while (position < end) {
            val index = inputIndex(codec)
            val buffer = codec.getInputBuffer(index) ?: throw IOException("Audio encoder input unavailable")
            buffer.clear()
            val count = minOf(end - position, buffer.remaining()).let { it - it % frameSize }
            if (count <= 0) throw IOException("Audio encoder input too small")
            if (source != null) buffer.put(source, position, count)
            else {
                if (silence.size < count) silence = ByteArray(count)
                buffer.put(silence, 0, count)
            }
            codec.queueInputBuffer(index, 0, count, audioUs(), 0)
            audioFrames += count / frameSize
            position += count
            drain(codec, false)
        }
    }

    private fun endStream(codec: MediaCodec, timeUs: Long) {
        codec.queueInputBuffer(inputIndex(codec), 0, 0, timeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        drain(codec, true)
    }

    /**
     * Waits up to 5 s for an input buffer, taking encoded output meanwhile so a full encoder can
     * free one.
     */
    private fun inputIndex(codec: MediaCodec): Int {
        val deadline = System.nanoTime() + TIMEOUT_NS
        while (true) {
            val index = codec.dequeueInputBuffer(10_000)
            if (index >= 0) return index
            drain(codec, false)
            if (System.nanoTime() > deadline) throw IOException("Encoder input stalled")
        }
    }

    /**
     * Takes all output ready now or, with [untilEnd], everything up to the end-of-stream buffer.
     */
    private fun drain(codec: MediaCodec, untilEnd: Boolean) {
        val info = MediaCodec.BufferInfo()
        val deadline = System.nanoTime() + TIMEOUT_NS
        while (true) {
            val index = codec.dequeueOutputBuffer(info, if (untilEnd) 10_000 else 0)
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!untilEnd) return
                if (System.nanoTime() > deadline) throw IOException("Encoder did not finish")
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (codec === video) videoFormat = codec.outputFormat
            } else if (index >= 0) {
                val buffer = codec.getOutputBuffer(index)
                // Codec config holds the parameter sets, which reach the muxer through the format.
                if (buffer != null && info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                    buffer.position(info.offset)
                    buffer.limit(info.offset + info.size)
                    // Every AAC frame decodes on its own, so audio samples are all sync samples.
                    val key = codec !== video || info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0
                    write(codec === video, buffer, info.presentationTimeUs, if (key) C.BUFFER_FLAG_KEY_FRAME else 0)
                }
                codec.releaseOutputBuffer(index, false)
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
            }
        }
    }

    private fun write(isVideo: Boolean, data: ByteBuffer, timeUs: Long, flags: Int) {
        if (videoTrack < 0) start()
        if (videoTrack < 0) {
            waiting += Sample(isVideo, ByteArray(data.remaining()).also { data.get(it) }, timeUs, flags)
            return
        }
        val size = data.remaining()
        muxing { muxer.writeSampleData(if (isVideo) videoTrack else audioTrack, data, BufferInfo(timeUs, size, flags)) }
    }

    /** Adds the tracks once the video format is known, then writes the samples held until then. */
    private fun start() {
        val format = videoFormat ?: return
        val csd = (0..1).mapNotNull { index ->
            format.getByteBuffer("csd-$index")?.run {
                // Copying from a duplicate leaves the codec's buffer position untouched.
                val data = duplicate()
                ByteArray(data.remaining()).also(data::get)
            }
        }
        muxing {
            videoTrack = muxer.addTrack(Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264)
                .setWidth(width).setHeight(height).setFrameRate(fps.toFloat())
                .setInitializationData(csd).build())
            audio?.let {
                audioTrack = muxer.addTrack(Format.Builder().setSampleMimeType(MimeTypes.AUDIO_AAC)
                    .setSampleRate(it.sampleRate).setChannelCount(it.channelCount)
                    .setInitializationData(listOf(AacUtil.buildAacLcAudioSpecificConfig(it.sampleRate, it.channelCount)))
                    .build())
            }
        }
        for (sample in waiting) write(sample.video, ByteBuffer.wrap(sample.bytes), sample.timeUs, sample.flags)
        waiting.clear()
    }

    private inline fun muxing(block: () -> Unit) {
        try {
            block()
        } catch (error: MuxerException) {
            throw IOException("Media3 MP4 write failed", error)
        }
    }

    /**
     * Converts the ARGB pixels to BT.601 limited-range YUV 4:2:0 in the encoder's own plane
     * layout; each chroma sample averages a 2 x 2 block.
     */
    private fun fill(image: Image) {
        val planes = image.planes
        val luma = planes[0].buffer
        val lumaRow = planes[0].rowStride
        val lumaStep = planes[0].pixelStride
        val row = ByteArray(width)
        for (y in 0 until height) {
            val base = y * width
            for (x in 0 until width) {
                val p = pixels[base + x]
                val r = p shr 16 and 0xff
                val g = p shr 8 and 0xff
                val b = p and 0xff
                row[x] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte()
            }
            if (lumaStep == 1) {
                luma.position(y * lumaRow)
                luma.put(row)
            } else for (x in 0 until width) luma.put(y * lumaRow + x * lumaStep, row[x])
        }
        val u = planes[1].buffer
        val v = planes[2].buffer
        val uRow = planes[1].rowStride
        val uStep = planes[1].pixelStride
        val vRow = planes[2].rowStride
        val vStep = planes[2].pixelStride
        val block = intArrayOf(0, 1, width, width + 1)
        for (y in 0 until height / 2) {
            for (x in 0 until width / 2) {
                val top = 2 * y * width + 2 * x
                var r = 0
                var g = 0
                var b = 0
                for (offset in block) {
                    val p = pixels[top + offset]
                    r += p shr 16 and 0xff
                    g += p shr 8 and 0xff
                    b += p and 0xff
                }
                r /= 4
                g /= 4
                b /= 4
                u.put(y * uRow + x * uStep, (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte())
                v.put(y * vRow + x * vStep, (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte())
            }
        }
    }

    private companion object {
        const val TIMEOUT_NS = 5_000_000_000L
    }
}

package com.fenberix.app

import com.burgstaller.okhttp.digest.Credentials
import com.burgstaller.okhttp.digest.DigestAuthenticator
import com.fenberix.dhav.DahuaDavFormatException
import com.fenberix.dhav.DhavValidator
import java.io.File
import java.io.IOException
import java.net.URI
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads a Dahua recording file (RPC_Loadfile, digest auth) as it is stored on the device: a
 * DAV file stays DAV, an MP4 file stays MP4. The file is validated for its type before it is kept.
 */
internal class DahuaVideoClient(
    private val camera: ProviderCamera,
    private val progress: (MediaTransferProgress) -> Unit = {},
) : RecordingVideoClient {
    private val saved = requireNotNull(camera.dahua)
    // Redirects are not followed, so the credentials only ever answer the device's own origin.
    // The 600-second call timeout bounds the whole call, including reading the body.
    private val http = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .callTimeout(MEDIA_DOWNLOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .authenticator(DigestAuthenticator(Credentials(saved.username, saved.password), Charsets.ISO_8859_1))
        .build()
    private var active: Call? = null
    private var downloading = false

    @Volatile
    private var closed = false

    override fun download(item: ProviderHistoryItem, directory: File): File {
        require(exportableRecording(camera, item) && item.dahuaClip != null)
        // Checks the clip against the saved channel and builds the device file URL.
        val url = dahuaRecordingUrl(saved, item)
        val type = requireNotNull(item.dahuaClip).type
        check(!closed)
        // mkdirs can return false when another caller created the directory meanwhile, so
        // isDirectory is checked again before failing.
        if (!directory.isDirectory && !directory.mkdirs() && !directory.isDirectory) {
            throw IOException("Cannot create video directory")
        }
        cleanupMediaCache(directory)
        val target = File(directory, "Fenberix-${UUID.randomUUID()}.$type")
        val temporary = File(directory, target.name + ".part")
        synchronized(this) {
            // Only one download per client runs at a time; the flag is cleared in finally.
            check(!closed && !downloading)
            downloading = true
        }
        try {
            // The call is registered under the lock so cancel() can abort it.
            val call = synchronized(this) {
                check(!closed)
                http.newCall(Request.Builder().url(url).build()).also { active = it }
            }
            call.execute().use { response ->
                if (response.code in setOf(401, 403)) throw DahuaAccessException(response.code)
                if (!response.isSuccessful) throw IOException("Video request refused")
                val body = response.body ?: throw IOException("Empty video")
                val total = body.contentLength()
                body.byteStream().use { source ->
                    // Recordings are capped at 250 MiB.
                    writeMediaPart(source, temporary, total, MAX_BYTES, progress) { closed }
                }
                if (type == "dav") validateDahuaDavFile(temporary) else validateMp4File(temporary)
            }
            // cancel() takes the same lock, so closed cannot change between this check and the
            // rename.
            synchronized(this) {
                checkMediaCopyActive { closed }
                if (!temporary.renameTo(target)) throw IOException("Cannot save video")
            }
            return target
        } catch (error: Exception) {
            temporary.delete()
            target.delete()
            throw error
        } finally {
            synchronized(this) {
                active = null
                downloading = false
            }
        }
    }

    override fun cancel() {
        synchronized(this) {
            // Cancelling is permanent; every later download() fails its closed check.
            closed = true
            active?.cancel()
            active = null
        }
    }

    override fun close() {
        cancel()
        http.connectionPool.evictAll()
    }

    private companion object {
        // 250 MiB, the same cap validateDahuaDavFile applies.
        const val MAX_BYTES = 262_144_000L
    }
}

/**
 * runCatching turns every failed check, including URI parsing, into a null result.
 */
internal fun dahuaPlaybackCamera(saved: IpCamera, clip: DahuaClip): IpCamera? = runCatching {
    val channel = requireNotNull(saved.dahua)
    require(clip.endpoint == channel.endpoint && clip.channel == channel.channel)
    validateDahuaFile(clip.filePath)
    val source = URI(saved.url)
    // Only a plain rtsp source with a host and no embedded user info is reused; credentials travel
    // separately in the returned camera.
    require(
        source.scheme.equals("rtsp", true) &&
            source.host != null &&
            source.rawUserInfo == null,
    )
    val url = URI("rtsp", null, source.host, source.port, "/${clip.filePath}", null, null)
        .toASCIIString()
    IpCamera(saved.id, saved.name, url, saved.username, saved.password)
}.getOrNull()

fun dahuaPlaybackCamera(saved: IpCamera, item: ProviderHistoryItem): IpCamera? = runCatching {
    // Called only for its checks; any mismatch throws, so the result is null.
    dahuaRecordingUrl(saved, item)
    dahuaPlaybackCamera(saved, requireNotNull(item.dahuaClip))
}.getOrNull()

@Throws(IOException::class)
internal fun validateDahuaDavFile(file: File) {
    try {
        // Size cap of 250 MiB for the validated recording
        DhavValidator.validate(file, 262_144_000L)
    } catch (_: DahuaDavFormatException) {
        // Callers only ever see the app-level format exception, never the validator's own type.
        throw DahuaVideoFormatException()
    }
}

internal fun dahuaRecordingUrl(camera: IpCamera, item: ProviderHistoryItem): String {
    val saved = requireNotNull(camera.dahua)
    val clip = requireNotNull(item.dahuaClip)
    require(
        item.camera == camera.id &&
            item.recording &&
            item.id.matches(Regex("[a-f0-9]{64}")) &&
            clip.endpoint == saved.endpoint &&
            clip.channel == saved.channel &&
            clip.start == item.start &&
            clip.end == item.end,
    )
    validateDahuaFile(clip.filePath)
    return saved.endpoint.toHttpUrl()
        .newBuilder()
        .addPathSegments("cgi-bin/RPC_Loadfile")
        .also { builder -> clip.filePath.substring(1).split('/').forEach(builder::addPathSegment) }
        .build()
        .toString()
}

package com.fenberix.app

import com.fenberix.dhav.DahuaDavFormatException
import com.fenberix.dhav.DhavValidator
import java.io.File
import java.io.IOException
import java.net.URI
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * runCatching turns every failed check, including URI parsing, into a null result.
 */
internal fun dahuaPlaybackCamera(saved: IpCamera, clip: DahuaClip): IpCamera? = runCatching {
    val endpoint = requireNotNull(saved.dahua)
    require(clip.endpoint == endpoint.endpoint && clip.channel == endpoint.channel)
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

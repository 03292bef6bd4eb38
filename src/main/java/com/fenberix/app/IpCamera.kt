package com.fenberix.app

import android.view.View
import androidx.core.view.WindowInsetsCompat
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import java.net.URI
import org.json.JSONObject

/**
 * An RTSP, HTTP or HTTPS camera. Reolink and Dahua channels carry the device behind the stream;
 * mediaType is the stream's media type once known.
 */
data class IpCamera(
    val id: String,
    val name: String,
    val url: String,
    val username: String = "",
    val password: String = "",
    val reolink: ReolinkChannel? = null,
    val dahua: DahuaChannel? = null,
    val mediaType: String? = null,
) {
    /**
     * Redacted because the fields hold credentials.
     */
    override fun toString() = "IpCamera([redacted])"

    /**
     * The entry TvConfiguration writes under "ip". Every key is written, absent values as null,
     * because decode demands exactly these keys.
     */
    fun json(): JSONObject = JSONObject()
        .put("id", id).put("name", name).put("url", url).put("user", username).put("password", password)
        .put("reolink", reolink?.let { JSONObject().put("endpoint", it.endpoint).put("channel", it.channel) } ?: JSONObject.NULL)
        .put("dahua", dahua?.let {
            JSONObject().put("endpoint", it.endpoint).put("channel", it.channel).put("timeZone", it.timeZone ?: JSONObject.NULL)
        } ?: JSONObject.NULL)
        .put("mediaType", mediaType ?: JSONObject.NULL)

    companion object {
        fun decode(json: JSONObject): IpCamera {
            require(json.keys().asSequence().toSet() == setOf("id", "name", "url", "user", "password", "reolink", "dahua", "mediaType"))
            return IpCamera(
                json.text("id", 160),
                json.text("name", 160, allowBlank = true),
                ipCameraUrl(json.text("url", 4096)),
                json.text("user", 160, allowBlank = true),
                json.text("password", 4096, allowBlank = true),
                if (json.isNull("reolink")) null else json.getJSONObject("reolink").let {
                    require(it.keys().asSequence().toSet() == setOf("endpoint", "channel"))
                    ReolinkChannel(it.getString("endpoint"), it.getInt("channel"))
                },
                if (json.isNull("dahua")) null else json.getJSONObject("dahua").let {
                    require(it.keys().asSequence().toSet() == setOf("endpoint", "channel", "timeZone"))
                    DahuaChannel(it.getString("endpoint"), it.getInt("channel"), if (it.isNull("timeZone")) null else it.text("timeZone", 128))
                },
                if (json.isNull("mediaType")) null else json.text("mediaType", 128),
            )
        }

        private fun JSONObject.text(key: String, maximum: Int, allowBlank: Boolean = false) =
            getString(key).also { require(it.length <= maximum && (allowBlank || it.isNotBlank()) && '\u0000' !in it) }
    }
}

private const val MIN_IP_CAMERA_RETRY_MS = 1_000L
private const val MAX_IP_CAMERA_RETRY_MS = 30_000L

/**
 * Doubles from 1 s, so attempt 4 gives 16,000 ms. Attempts of 5 and above give 32,000 ms, which is
 * capped to 30,000.
 */
internal fun ipCameraRetryDelayMs(attempt: Int): Long =
    (MIN_IP_CAMERA_RETRY_MS shl attempt.coerceIn(0, 5))
        .coerceAtMost(MAX_IP_CAMERA_RETRY_MS)

/**
 * The IP camera forms' insets: the scrolling view clears the system bars, and the form's bottom
 * padding clears the larger of the navigation bar and the keyboard, so the last field scrolls
 * above the keyboard.
 */
fun applyIpCameraFormInsets(view: View, form: View, insets: WindowInsetsCompat) {
    val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
    val keyboard = insets.getInsets(WindowInsetsCompat.Type.ime())
    view.setPadding(bars.left, bars.top, bars.right, 0)
    val bottom = (20 * form.resources.displayMetrics.density).toInt() + maxOf(bars.bottom, keyboard.bottom)
    form.setPadding(form.paddingLeft, form.paddingTop, form.paddingRight, bottom)
}

internal fun ipCameraUrl(value: String): String {
    val clean = value.trim()
    require(clean.isNotEmpty() && clean.length <= 4096)
    require(clean.none { it.code < 0x20 || it.code == 0x7F })
    // A bare host or host:port is read as http.
    val uri = URI(if (clean.contains("://")) clean else "http://$clean")
    require(uri.scheme in setOf("rtsp", "http", "https"))
    require(!uri.host.isNullOrBlank())
    require(uri.rawUserInfo == null && uri.fragment == null)
    // -1 means no port was given. 0 is refused.
    require(uri.port in -1..65535 && uri.port != 0)
    return uri.toASCIIString()
}

internal fun ipCameraVideoMime(contentType: String?): String? =
    when (val type = contentType?.substringBefore(';')?.trim()?.lowercase()) {
        "application/x-mpegurl", "application/vnd.apple.mpegurl" ->
            MimeTypes.APPLICATION_M3U8
        "video/mp4" -> MimeTypes.VIDEO_MP4
        // MJPEG and single JPEG addresses, which IpCameraCard reads frame by frame.
        "multipart/x-mixed-replace", MimeTypes.IMAGE_JPEG -> type
        else -> null
    }

internal fun recoverIpLiveWindow(
    player: Player,
    errorCode: Int
): Boolean {
    if (errorCode != PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
        return false
    }
    // Returns to the live edge and prepares again.
    player.seekToDefaultPosition()
    player.prepare()
    return true
}

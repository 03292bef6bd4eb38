package com.fenberix.app

import java.io.Closeable
import java.io.IOException
import java.util.UUID
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Lists the channels of a Dahua device through its CGI interface (DahuaSession, digest auth). A
 * device whose answers are not in the CGI key=value form, or that reports no channel, is
 * unsupported.
 */
internal class DahuaClient(private val endpoint: String) : Closeable {
    override fun toString() = "DahuaClient([redacted])"
    private val origin = endpoint.toHttpUrl()

    init {
        // The endpoint must already be in the form dahuaEndpoint returns.
        require(endpoint == dahuaEndpoint(endpoint))
    }

    @Volatile
    private var closed = false
    private var session: DahuaSession? = null

    /**
     * @throws DahuaUnsupportedException if the device does not answer as a Dahua CGI device.
     * @throws IllegalArgumentException if the credentials or port are invalid.
     */
    @Throws(IOException::class)
    fun cameras(username: String, password: String, rtspPort: Int): List<IpCamera> {
        require(
            username.isNotBlank() && username.length <= 160 && password.length <= 4096 &&
                rtspPort in 1..65_535,
        )
        require((username + password).none { it.isISOControl() })
        // The session only needs the device endpoint and credentials; channel 0 is a placeholder.
        val device = IpCamera("dahua-device", "Dahua", endpoint, username, password, dahua = DahuaChannel(endpoint, 0))
        val active = synchronized(this) {
            if (closed) throw IOException("Cancelled")
            DahuaSession(device).also { session = it }
        }
        val titles = try {
            active.text(CONFIG, mapOf("action" to "getConfig", "name" to "ChannelTitle"))
        } finally {
            synchronized(this) { session = null }
            active.close()
        }
        val names = try {
            channelNames(titles)
        } catch (error: IllegalArgumentException) {
            throw DahuaUnsupportedException().apply { initCause(error) }
        }
        if (names.isEmpty()) throw DahuaUnsupportedException()
        val host = if (origin.host.contains(':')) "[${origin.host}]" else origin.host
        return names.map { (number, name) ->
            IpCamera(
                id = "dahua-" + UUID.nameUUIDFromBytes("$endpoint/$number".toByteArray()),
                name = name.filterNot(Char::isISOControl).trim().ifBlank { "Dahua ${number + 1}" }.take(160),
                // RTSP channels are one-based; subtype 0 is the main stream.
                url = "rtsp://$host:$rtspPort/cam/realmonitor?channel=${number + 1}&subtype=0",
                username = username,
                password = password,
                dahua = DahuaChannel(endpoint, number),
            )
        }
    }

    override fun close() {
        val active = synchronized(this) {
            closed = true
            session
        }
        active?.close()
    }

    private companion object {
        const val CONFIG = "/cgi-bin/configManager.cgi"
        private val TITLE = Regex("""table\.ChannelTitle\[([0-9]{1,3})]\.([A-Za-z][A-Za-z0-9.\[\]]*)""")

        /** Channel number to title, in channel order; rows are "table.ChannelTitle[n].Name=…". */
        fun channelNames(text: String): Map<Int, String> {
            val names = sortedMapOf<Int, String>()
            for ((key, value) in dahuaFields(text)) {
                val match = requireNotNull(TITLE.matchEntire(key))
                val number = match.groupValues[1].toInt()
                // DahuaChannel accepts channels 0 to 199.
                require(number in 0 until 200)
                if (match.groupValues[2] == "Name") names[number] = value
                else names.putIfAbsent(number, "")
            }
            return names
        }
    }
}

/** Dahua IP cameras are those saved with their Dahua device channel (see DahuaClient.cameras). */
fun isDahuaCamera(camera: IpCamera): Boolean = camera.dahua != null

/**
 * The camera with its main or sub stream, as for reolinkStream: the RTSP address's subtype is 0
 * for the main stream and 1 for the sub stream. Other cameras, or no choice, keep their address.
 */
fun dahuaStream(camera: IpCamera, stream: String?): IpCamera {
    if (!isDahuaCamera(camera) || stream == null) return camera
    require(stream in setOf("main", "sub"))
    return camera.copy(url = camera.url.replace(Regex("([?&]subtype=)[0-9]+"), "$1${if (stream == "main") 0 else 1}"))
}

/*
 * Builds and parses DHIP frames, which are a 32-byte little-endian header followed by a UTF-8 JSON
 * body. The probe is a DHDiscover.search request. dahuaDiscoveryReply validates a received frame
 * field by field and maps its deviceInfo to a DahuaDiscoveredDevice, returning null on any failed
 * check or JSON error.
 */
package com.fenberix.app

import java.net.Inet4Address
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import org.json.JSONObject

/**
 * The header is the int 32, "DHIP", a zero long, then the body length twice, so a 50-byte body
 * gives an 82-byte frame.
 */
fun dahuaDiscoveryFrame(json: JSONObject): ByteArray {
    val body = json.toString().toByteArray(Charsets.UTF_8)
    return ByteBuffer.allocate(32 + body.size).order(ByteOrder.LITTLE_ENDIAN)
        .putInt(32).put("DHIP".toByteArray(Charsets.US_ASCII)).putLong(0)
        .putLong(body.size.toLong()).putLong(body.size.toLong()).put(body).array()
}

fun dahuaDiscoveryProbe(): ByteArray = dahuaDiscoveryFrame(
    JSONObject().put("method", "DHDiscover.search")
        .put("params", JSONObject().put("mac", "").put("uni", 1)),
)

fun dahuaDiscoveryReply(packet: ByteArray, sender: InetAddress): DahuaDiscoveredDevice? = runCatching {
    require(sender is Inet4Address && sender.isSiteLocalAddress && !sender.isLoopbackAddress)
    // 34 is the 32-byte header plus the smallest body, "{}".
    require(packet.size in 34..32_768)
    val header = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN)
    require(header.getInt(0) == 32 && String(packet.copyOfRange(4, 8), Charsets.US_ASCII) == "DHIP")
    val bodyLength = header.getLong(16)
    // Both length fields must agree and match the bytes actually received.
    require(bodyLength in 2..32_736 && bodyLength == header.getLong(24) && packet.size == 32 + bodyLength.toInt())
    val json = JSONObject(String(packet.copyOfRange(32, packet.size), Charsets.UTF_8).trimEnd('\u0000'))
    require(json.optString("method") in setOf("client.notifyDevInfo", "DHDiscover.search"))
    val info = json.getJSONObject("params").getJSONObject("deviceInfo")
    val model = info.deviceText("DeviceType")
    require(model.isNotBlank())
    val deviceClass = info.deviceText("DeviceClass").uppercase(Locale.ROOT)
        .takeIf { it in setOf("NVR", "DVR", "XVR", "IPC", "VTO", "VTH") }.orEmpty()
    // A present but out-of-range port rejects the whole reply.
    val httpPort = if (info.has("HttpPort")) info.getInt("HttpPort").also { require(it in 1..65_535) } else null
    // Gives -1 when both keys are missing, which takeIf turns into null.
    val channels = info.optInt("RemoteVideoInputChannels", info.optInt("VideoInputChannels", -1))
        .takeIf { it in 0..1_024 }
    DahuaDiscoveredDevice(sender.hostAddress.orEmpty(), model, deviceClass, httpPort, channels)
}.getOrNull()

/**
 * Missing keys give an empty string, control characters are removed and the length is capped at
 * 100.
 */
private fun JSONObject.deviceText(key: String): String =
    optString(key).filterNot(Char::isISOControl).trim().take(100)

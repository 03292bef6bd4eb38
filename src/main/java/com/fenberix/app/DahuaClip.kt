/*
 * Holds one recording clip's source, file and time range; construction throws unless every field
 * passes the checks, and toString hides all fields.
 */
package com.fenberix.app

data class DahuaClip(
    val endpoint: String,
    val channel: Int,
    val filePath: String,
    val type: String,
    val start: Double,
    val end: Double,
) {
    init {
        // Endpoint must already equal its own dahuaEndpoint form.
        require(endpoint == dahuaEndpoint(endpoint) && channel in 0 until 200)
        require(type in setOf("dav", "mp4"))
        validateDahuaFile(filePath)
        require(filePath.endsWith(".$type", true))
        require(start.isFinite() && end.isFinite() && start >= 0 && end > start && end - start <= 86_400)
    }

    override fun toString() = "DahuaClip([redacted])"
}

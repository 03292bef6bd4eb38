package com.fenberix.app

/**
 * Picks the requested token, then the last H264 profile, then the last supported one. Unsupported
 * encodings never match, even by token.
 */
fun preferredOnvifProfile(profiles: List<OnvifProfile>, token: String?): OnvifProfile {
  val supported = profiles.filter { onvifSupportedVideoEncoding(it.encoding) }
  return supported.firstOrNull { it.token == token }
    ?: supported.lastOrNull { it.encoding.equals("H264", ignoreCase = true) }
    ?: supported.lastOrNull()
    ?: throw OnvifUnsupportedVideoException()
}

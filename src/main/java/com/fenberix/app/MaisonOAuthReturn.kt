/*
 * Recognises the OAuth return deep link and extracts its provider name. Each allowed provider is
 * accepted through exactly one string, and both overloads end in the string parser, which returns
 * null for anything else.
 */
package com.fenberix.app

import android.net.Uri
import java.net.URI
import java.net.URISyntaxException

internal object MaisonOAuthReturn {
    const val ACTION = "com.fenberix.app.action.MAISON_OAUTH_RETURN"
    const val EXTRA_PROVIDER = "com.fenberix.app.extra.MAISON_OAUTH_PROVIDER"
    private const val PREFIX = "fenberix-maison://oauth/return?provider="
    private val providers = setOf("legrand", "netatmo", "home-connect")

    fun parse(uri: Uri): String? = parse(uri.toString())

    fun parse(raw: String?): String? {
        // The fixed prefix is 40 characters long, so lengths 41 to 52 cover providers of one to
        // twelve characters. For example, "legrand" gives 47 and "home-connect" gives 52.
        if (raw == null || raw.length !in 41..52) return null
        val parsed = try {
            URI(raw)
        } catch (e: URISyntaxException) {
            return null
        }
        if (parsed.isOpaque || parsed.scheme != "fenberix-maison" ||
            parsed.rawAuthority != "oauth" || parsed.host != "oauth" ||
            parsed.rawUserInfo != null || parsed.port != -1 ||
            parsed.rawPath != "/return" || parsed.rawFragment != null
        ) return null
        val query = parsed.rawQuery ?: return null
        val provider = query.removePrefix("provider=")
        // Comparing the raw input with the rebuilt string rejects extra parameters,
        // percent-encoding and any other spelling of an allowed link.
        if (provider !in providers || query != "provider=$provider" ||
            raw != PREFIX + provider
        ) return null
        return provider
    }
}

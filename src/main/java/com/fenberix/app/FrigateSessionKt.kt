/*
 * Reads the exp claim of a three-part dot-separated token to tell an expired session apart from
 * other authentication failures, and maps HTTP statuses to diagnostic states and exceptions.
 */
@file:JvmName("FrigateSessionKt")

package com.fenberix.app

import java.io.IOException
import java.net.HttpURLConnection
import okio.ByteString.Companion.decodeBase64
import org.json.JSONObject

/**
 * Returns true only when the middle part decodes to JSON with a numeric exp in seconds that is
 * finite, positive and at or before now. A parse failure or a missing or non-numeric exp gives
 * false. Example: exp 1000 and now 1_000_500 ms compare as 1000 <= 1000.5, so the token is
 * expired.
 */
fun frigateSessionExpired(token: String, now: Long = System.currentTimeMillis()): Boolean =
    runCatching {
        require(token.isNotEmpty() && token.length < 32_769)
        val parts = token.split('.')
        require(parts.size == 3 && parts[1].length <= 8_192)
        val claims = JSONObject(checkNotNull(parts[1].decodeBase64()).utf8())
        val exp = (claims.opt("exp") as? Number)?.toDouble() ?: return false
        exp.isFinite() && exp > 0 && exp <= now / 1_000.0
    }.getOrDefault(false)

fun frigateAuthenticationState(
    status: Int,
    token: String,
    now: Long = System.currentTimeMillis(),
): DiagnosticState = when {
    // A 401 counts as an expired session only when the token's exp has passed. Otherwise 2xx is
    // Ok, 5xx is Unreachable, and everything else, including 3xx and other 4xx codes, is Error.
    status == HttpURLConnection.HTTP_UNAUTHORIZED && frigateSessionExpired(token, now) ->
        DiagnosticState.SessionExpired
    status == HttpURLConnection.HTTP_FORBIDDEN -> DiagnosticState.Permission
    status == HttpURLConnection.HTTP_UNAUTHORIZED -> DiagnosticState.Authentication
    status in HttpURLConnection.HTTP_OK until HttpURLConnection.HTTP_MULT_CHOICE ->
        DiagnosticState.Ok
    status in HttpURLConnection.HTTP_INTERNAL_ERROR..599 -> DiagnosticState.Unreachable
    else -> DiagnosticState.Error
}

/**
 * The flag records whether the 401 came from an expired token.
 */
fun frigateHttpFailure(status: Int, token: String): IOException =
    FrigateHttpException(
        status,
        status == HttpURLConnection.HTTP_UNAUTHORIZED && frigateSessionExpired(token),
    )

/*
 * Checks that the platform provides the PBKDF2 and AES-GCM algorithms that pairing needs, and
 * canonicalizes the pairing code the user enters.
 */
package com.fenberix.app

import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory

internal fun scryptedPairingAvailable(): Boolean =
    runCatching {
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        Cipher.getInstance("AES/GCM/NoPadding")
    }.isSuccess

internal fun normalizedScryptedCode(value: String): String {
    require(value.length <= 32)
    val normalized = value.replace("-", "").replace(" ", "").uppercase(Locale.ROOT)
    // After dashes and spaces are removed and the text is uppercased, it must be exactly 12 digits
    // or letters other than I, L, O and U, so "abcd-efgh-jkmn" becomes "ABCDEFGHJKMN".
    require(normalized.matches(Regex("[0-9A-HJKMNP-TV-Z]{12}")))
    return normalized
}

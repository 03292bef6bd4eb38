/*
 * Derives a stable key for one configured connection by hashing the provider name with that
 * connection's identifying fields. The result is the 64-character lowercase hex form
 * ConnectionSuccessStore accepts, and null means no such connection exists.
 */
@file:JvmName("ConnectionSuccessStoreKt")

package com.fenberix.app

import java.security.MessageDigest
import org.json.JSONArray

fun connectionSuccessKey(config: TvConfiguration, provider: DiagnosticProvider, number: Int): String? {
    val parts = when (provider) {
        // number is 1-based, so 1 selects the first entry and an out-of-range number yields null.
        DiagnosticProvider.Frigate -> config.frigate.getOrNull(number - 1)?.let { listOf(it.id, frigateServerUrl(it.baseUrl), it.username) }
        DiagnosticProvider.Onvif -> config.onvif.getOrNull(number - 1)?.let { listOf(it.id, it.endpoint, it.credentials.username) }
        DiagnosticProvider.Ip -> config.ip.getOrNull(number - 1)?.let { listOf(it.id, it.url, it.username) }
        // Single-instance providers accept only number 1.
        DiagnosticProvider.HomeAssistant -> config.ha.takeIf { number == 1 }?.let { listOf(it.baseUrl, it.token) }
        DiagnosticProvider.Shinobi -> config.shinobi.takeIf { number == 1 }?.let { listOf(it.endpoint, it.group, it.token) }
        DiagnosticProvider.Scrypted -> config.scrypted.takeIf { number == 1 }?.let { listOf(it.endpoint, it.token) }
        DiagnosticProvider.Application -> null
    } ?: return null
    // Encoding the parts as a JSON array keeps field boundaries unambiguous; the 32 digest bytes
    // become 64 hex digits.
    return MessageDigest.getInstance("SHA-256").digest(JSONArray(listOf(provider.name) + parts).toString().toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}

/*
 * Decides asynchronously whether a server supports native chat by probing three endpoints in
 * sequence and reporting one Boolean. check validates the base URL and fetches "version", then
 * "config", then "profile" only when auth is enabled, with each fetch chaining the next through a
 * continuation. Check holds the in-flight Call and guards cancellation and the one-time result
 * under its lock. After cancellation, no further request starts and the callback does not run.
 * Network errors, non-success statuses, oversized bodies and unparseable content all produce
 * false.
 */
package com.fenberix.app

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

class NativeChatCapability(
    client: OkHttpClient
) {
    /**
     * Shared between the caller's thread and OkHttp threads, so every access to its state is
     * synchronized.
     */
    class Check internal constructor(private val callback: (Boolean) -> Unit) {
        private var active: Call? = null
        private var canceled = false
        private var finished = false

        val isCanceled: Boolean
            @Synchronized get() = canceled

        @Synchronized
        fun cancel() {
            // Setting the flag before canceling makes any later enqueue cancel its Call instead of
            // starting it.
            canceled = true
            active?.cancel()
            active = null
        }

        @Synchronized
        internal fun enqueue(call: Call, callback: Callback) {
            // A stage chained after cancel or finish is canceled without being enqueued, so its
            // Callback never runs.
            if (canceled || finished) {
                call.cancel()
                return
            }
            active = call
            call.enqueue(callback)
        }

        // Reports the result at most once, and never after cancellation.
        @Synchronized
        internal fun finish(supported: Boolean) {
            if (canceled || finished) return
            finished = true
            active = null
            // Runs while holding this Check's lock, on an OkHttp thread.
            callback(supported)
        }
    }

    /**
     * Each timeout is clamped by boundedTimeout, and retries are off, so every probe request fails
     * fast.
     */
    private val http = client.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .connectTimeout(client.connectTimeoutMillis.boundedTimeout(), java.util.concurrent.TimeUnit.MILLISECONDS)
        .readTimeout(client.readTimeoutMillis.boundedTimeout(), java.util.concurrent.TimeUnit.MILLISECONDS)
        .callTimeout(client.callTimeoutMillis.boundedTimeout(), java.util.concurrent.TimeUnit.MILLISECONDS)
        .build()

    fun check(server: FrigateServer, callback: (Boolean) -> Unit): Check {
        val check = Check(callback)
        val base = try {
            val url = server.baseUrl.toHttpUrl()
            // Rejects URLs with credentials, a query or a fragment. Both this and a malformed URL
            // throw IllegalArgumentException.
            require(url.username.isEmpty() && url.password.isEmpty() && url.query == null && url.fragment == null)
            url
        } catch (_: IllegalArgumentException) {
            // Finishing on the dispatcher's executor means the callback never runs inside check()
            // itself, and the caller always receives the Check first.
            http.dispatcher.executorService.execute { check.finish(false) }
            return check
        }
        // Body limits are 4 KiB for version, 1 MiB for config and 64 KiB for profile.
        fetch(base, check, server, "version", 4_096) { version ->
            if (VERSION.matches(version.trim())) {
                fetch(base, check, server, "config", 1_048_576) { raw ->
                    val config = runCatching { JSONObject(raw) }.getOrNull()
                    // "enabled" must be a JSON boolean. If it is missing or has any other type,
                    // the result is null and the server is reported unsupported.
                    val authEnabled = config?.optJSONObject("auth")?.opt("enabled") as? Boolean
                    val supported = config != null && authEnabled != null && hasChatProvider(config)
                    if (!supported) {
                        check.finish(false)
                    } else if (authEnabled == false) {
                        check.finish(true)
                    } else {
                        fetch(base, check, server, "profile", 65_536) { body ->
                            val role = runCatching { JSONObject(body).opt("role") as? String }.getOrNull()
                            // Only the exact role "admin" passes. Unparseable JSON or a missing
                            // role gives false.
                            check.finish(role == "admin")
                        }
                    }
                }
            } else {
                check.finish(false)
            }
        }
        return check
    }

    private fun fetch(
        base: okhttp3.HttpUrl,
        check: Check,
        server: FrigateServer,
        path: String,
        limit: Long,
        next: (String) -> Unit
    ) {
        // For a base path of "/ui/" this builds "/ui/api/version". A bare host has path "/", which
        // trims to "", giving "/api/version".
        val url = base.newBuilder().encodedPath(base.encodedPath.trimEnd('/') + "/api/$path").build()
        val request = Request.Builder()
            .url(url)
            .get()
            .header("Accept", "application/json, text/plain")
            .also { builder -> if (server.token.isNotBlank()) builder.header("Authorization", "Bearer ${server.token}") }
            .build()
        check.enqueue(http.newCall(request), object : Callback {
            // Cancellation also lands here, but finish ignores it once canceled.
            override fun onFailure(call: Call, e: IOException) = check.finish(false)

            override fun onResponse(call: Call, response: Response) {
                val body = try {
                    response.use { result ->
                        if (!result.isSuccessful) throw IOException("Capability unavailable")
                        val value = result.body ?: throw IOException("Missing response")
                        // contentLength is -1 when unknown, so the request(limit + 1) check does
                        // the real bounding. With limit 4,096, a 4,097-byte body is rejected.
                        if (value.contentLength() > limit || value.source().request(limit + 1)) {
                            throw IOException("Response too large")
                        }
                        value.source().readUtf8()
                    }
                } catch (_: Exception) {
                    check.finish(false)
                    return
                }
                // Prevents a canceled check from starting the next stage.
                if (check.isCanceled) return
                next(body)
            }
        })
    }

    // True only when exactly one well-formed provider has the "chat" role and it is a supported type.
    private fun hasChatProvider(config: JSONObject): Boolean {
        val genai = config.optJSONObject("genai") ?: return false
        var found = 0
        val keys = genai.keys()
        while (keys.hasNext()) {
            // Any malformed provider entry makes the whole config unsupported. The same applies to
            // a missing roles array or a non-string or blank role.
            val provider = genai.optJSONObject(keys.next()) ?: return false
            val roles = provider.optJSONArray("roles") ?: return false
            if ((0 until roles.length()).any { index -> roles.opt(index).let { role -> role !is String || role.isBlank() } }) {
                return false
            }
            if ((0 until roles.length()).any { index -> roles.opt(index) == "chat" }) {
                // A missing or non-string "provider" never matches the set.
                if (provider.opt("provider") !in SUPPORTED_PROVIDERS) return false
                found++
            }
        }
        // An empty genai object gives 0, and two chat providers give 2, so both are false.
        return found == 1
    }

    private companion object {
        val VERSION = Regex("0\\.18\\.[012](?:-[0-9a-fA-F]{7,40})?")
        val SUPPORTED_PROVIDERS = setOf("openai", "azure_openai", "gemini", "ollama", "llamacpp")
        /**
         * Zero means no timeout in OkHttp, so it becomes 5,000 ms. 10,000 is clamped to 5,000, and
         * 2,000 stays 2,000.
         */
        fun Int.boundedTimeout(): Long = if (this == 0) 5_000L else minOf(this, 5_000).toLong()
    }
}

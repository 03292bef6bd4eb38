/*
 * Provides the broker client plus the HTTP, validation and parsing helpers that provider reads
 * also use. Every request goes through one lazily built OkHttpClient, whose network interceptor
 * lets each tagged request reach the network once. Response bodies are read under a byte cap and
 * decoded as strict UTF-8. Broker JSON is also pre-scanned for balanced brackets and depth before
 * JSONTokener parses it. CloudMaisonBrokerClient posts JSON to the broker, maps failures to
 * CloudMaisonBrokerException, and checks its closed flag after publishing each call so close() can
 * stop it.
 */
package com.fenberix.app

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import okio.ByteString.Companion.decodeBase64
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

// A tagged request may only be started once; automatic retries are refused.
internal fun checkCloudMaisonHttpAttempt(request: Request) {
    // A request without the tag gets a null attempt and is refused like a second start, so
    // untagged requests never pass this interceptor.
    val attempt = request.tag(CloudMaisonHttpAttempt::class.java)
    // compareAndSet lets exactly one start win, even if two network attempts race on the same
    // request.
    if (attempt?.started?.compareAndSet(false, true) != true) {
        throw IOException("Maison automatic replay refused")
    }
}

internal fun cloudMaisonOpaque(value: String): Boolean {
    // 43 base64url characters without padding carry 258 bits, enough for exactly 32 bytes with 2
    // bits left over.
    if (!Regex("[A-Za-z0-9_-]{43}").matches(value)) return false
    val decoded = value.decodeBase64() ?: return false
    // Re-encoding must give back the same text, which rejects strings whose two leftover bits are
    // not zero.
    return decoded.size == 32 && decoded.base64Url().trimEnd('=') == value
}

internal fun cloudMaisonCapability(value: String): Boolean {
    val parts = value.split('.')
    // A capability is two such values joined by a single dot, e.g. 43 characters, a dot, then 43
    // more, 87 in all.
    return parts.size == 2 && parts.all(::cloudMaisonOpaque)
}

/**
 * Accepts 1 to 8192 printable ASCII characters, with no spaces or control characters; an empty
 * string is refused.
 */
internal fun cloudMaisonWireSecret(value: String): Boolean =
    value.length in 1..8192 && value.all { it.code in 33..126 }

internal fun cloudMaisonBoundedBody(body: ResponseBody?, maximum: Int): String {
    // A declared length over the cap is refused before any read; an unknown length of -1 passes
    // and is bounded by the loop below.
    require(body != null &&
        body.contentLength() <= maximum)
    val bytes = body.byteStream().use { input ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            // Each chunk must still fit, e.g. with maximum 65536 and 65000 bytes already held, a
            // 4096-byte read fails.
            require(count <= maximum - output.size())
            output.write(buffer, 0, count)
        }
        output.toByteArray()
    }
    return try {
        // The strict decoder throws CharacterCodingException on invalid bytes instead of inserting
        // replacement characters.
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
    } finally {
        // The raw bytes are zeroed after decoding, including on failure; the returned String still
        // holds the text.
        bytes.fill(0)
    }
}

internal fun cloudMaisonResponseJson(raw: String): JSONObject {
    // Reject unbalanced or more than 16 levels deep brackets before parsing.
    var inString = false
    var escaped = false
    var structures = 0
    // Characters inside strings, escaped quotes included, are skipped, so brackets that appear in
    // text do not count.
    raw.forEach { character ->
        if (inString) {
            when {
                escaped -> escaped = false
                character == '\\' -> escaped = true
                character == '"' -> inString = false
            }
            return@forEach
        }
        when (character) {
            '"' -> inString = true
            '{', '[' -> {
                structures += 1
                require(structures <= 16)
            }
            '}', ']' -> {
                structures -= 1
                // A closing bracket with nothing open fails at once, e.g. a reply that starts with
                // "]".
                require(structures >= 0)
            }
        }
    }
    // An unterminated string or an unclosed bracket fails here.
    require(!inString && structures == 0)
    val tokener = JSONTokener(raw)
    // The top-level value must be an object; an array or a bare number is refused.
    val value = tokener.nextValue() as? JSONObject ?: throw IllegalArgumentException()
    // nextClean returns the zero character only at the end of input, so any text after the object
    // is refused.
    require(tokener.nextClean() == Char.MIN_VALUE)
    return value
}

/**
 * Shared by the broker and the provider reads: no redirects, no retries, and every tagged request
 * reaches the network at most once.
 */
internal val cloudMaisonHttpClient: OkHttpClient by lazy {
    // Retries and all redirects are off, and the call timeout caps a whole call at 45 seconds.
    OkHttpClient.Builder()
        .retryOnConnectionFailure(false)
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(45, TimeUnit.SECONDS)
        .addNetworkInterceptor { chain ->
            checkCloudMaisonHttpAttempt(chain.request())
            chain.proceed(chain.request())
        }
        .build()
}

/**
 * Talks to the broker at CloudMaisonBrokerEndpoint: opens a PKCE session for a provider, redeems
 * it once the provider has redirected to the broker, and refreshes a saved grant. Failures are
 * CloudMaisonBrokerException with the broker's reason; close() cancels the call in flight.
 */
internal class CloudMaisonBrokerClient : Closeable {
    private val closed = AtomicBoolean()
    @Volatile private var call: Call? = null

    @Throws(IOException::class)
    fun start(
        provider: CloudMaisonProvider,
        proof: CloudMaisonOAuthProof,
        now: Long,
    ): CloudMaisonOAuthSession {
        // The proof must belong to the same provider it opens a session for.
        require(proof.provider == provider.key) { "Invalid CloudMaison provider" }
        val value = post(
            CloudMaisonBrokerEndpoint.sessions(),
            JSONObject()
                .put("provider", provider.key)
                .put("scope", provider.readScopes.joinToString(" "))
                .put("code_challenge", proof.challenge)
                .put("code_challenge_method", "S256"),
        )
        // The proof checks the session id, the expiry and the authorization address it must open.
        return answer {
            // Math.addExact throws on overflow, which answer turns into INVALID_RESPONSE like any
            // other bad field.
            proof.accept(
                value.text("session_id"),
                value.text("authorization_url"),
                Math.addExact(now, value.seconds("expires_in")),
                now,
            )
        }
    }

    @Throws(IOException::class)
    fun redeem(session: CloudMaisonOAuthSession, now: Long): CloudMaisonCredentials {
        // An expired session fails locally, without sending a request.
        if (!session.validAt(now)) throw CloudMaisonBrokerException(CloudMaisonBrokerFailure.SESSION_EXPIRED)
        val value = post(
            CloudMaisonBrokerEndpoint.redeem(session.sessionId),
            JSONObject()
                .put("provider", session.provider)
                .put("code_verifier", session.verifier),
        )
        return credentials(value, now)
    }

    @Throws(IOException::class)
    fun refresh(connection: CloudMaisonConnection, now: Long): CloudMaisonCredentials {
        // A malformed capability is refused locally, before the refresh token is sent anywhere.
        if (!cloudMaisonCapability(connection.brokerCapability)) {
            throw CloudMaisonBrokerException(CloudMaisonBrokerFailure.INVALID_CAPABILITY)
        }
        val value = post(
            CloudMaisonBrokerEndpoint.refresh(),
            JSONObject()
                .put("provider", connection.provider.key)
                .put("capability", connection.brokerCapability)
                .put("refresh_token", connection.refreshToken),
        )
        return credentials(value, now)
    }

    override fun close() {
        // Only the first close cancels; later calls do nothing.
        if (closed.compareAndSet(false, true)) call?.cancel()
    }

    /**
     * Every field must be a string, and expires_in must be a positive whole number; e.g. now 1000
     * and expires_in 3600 give expiresAt 4600.
     */
    private fun credentials(value: JSONObject, now: Long) = answer {
        CloudMaisonCredentials(
            value.text("access_token"),
            value.text("refresh_token"),
            value.text("capability"),
            Math.addExact(now, value.seconds("expires_in")),
        )
    }

    private fun post(url: HttpUrl, body: JSONObject): JSONObject {
        if (closed.get()) throw CloudMaisonBrokerException(CloudMaisonBrokerFailure.CLOSED)
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .tag(CloudMaisonHttpAttempt::class.java, CloudMaisonHttpAttempt())
            .post(body.toString().toRequestBody(JSON))
            .build()
        val next = cloudMaisonHttpClient.newCall(request)
        call = next
        try {
            // Checked after publishing the call, so a racing close() either cancels it or stops it here.
            if (closed.get()) throw CloudMaisonBrokerException(CloudMaisonBrokerFailure.CLOSED)
            next.execute().use { response ->
                val value = try {
                    // The body is parsed on both success and failure, so an error reply's error
                    // field can be read; a body that fails to parse becomes null.
                    cloudMaisonResponseJson(cloudMaisonBoundedBody(response.body, MAX_BODY))
                } catch (_: CharacterCodingException) {
                    null
                } catch (_: IllegalArgumentException) {
                    null
                } catch (_: JSONException) {
                    null
                }
                // A 2xx reply without a parsable JSON object becomes INVALID_RESPONSE with its
                // status.
                if (response.isSuccessful) {
                    return value ?: throw CloudMaisonBrokerException(
                        CloudMaisonBrokerFailure.INVALID_RESPONSE,
                        response.code,
                    )
                }
                val wire = value?.opt("error") as? String
                throw CloudMaisonBrokerException(
                    CloudMaisonBrokerFailure.entries.firstOrNull { it.wire == wire } ?: when {
                        response.code == 429 -> CloudMaisonBrokerFailure.RATE_LIMITED
                        response.code >= 500 -> CloudMaisonBrokerFailure.SERVICE_UNAVAILABLE
                        else -> CloudMaisonBrokerFailure.INVALID_RESPONSE
                    },
                    response.code,
                )
            }
        } catch (failure: CloudMaisonBrokerException) {
            throw failure
        } catch (_: IOException) {
            // close() cancels the call, which shows up as an IOException; the flag reports that as
            // CLOSED rather than TRANSPORT_FAILURE.
            throw CloudMaisonBrokerException(
                if (closed.get()) CloudMaisonBrokerFailure.CLOSED else CloudMaisonBrokerFailure.TRANSPORT_FAILURE,
            )
        } finally {
            call = null
        }
    }

    /**
     * Any exception while reading fields, including IllegalArgumentException and
     * ArithmeticException, becomes INVALID_RESPONSE with no status.
     */
    private inline fun <T> answer(block: () -> T): T = try {
        block()
    } catch (_: Exception) {
        throw CloudMaisonBrokerException(CloudMaisonBrokerFailure.INVALID_RESPONSE)
    }

    private fun JSONObject.text(key: String) =
        (opt(key) as? String) ?: throw IllegalArgumentException()

    /**
     * A JSON number that parses as Int or Long passes; a double such as 3600.0, or a string, is
     * refused.
     */
    private fun JSONObject.seconds(key: String): Long {
        val value = opt(key)
        // Whole numbers only; the range is checked by the session or the credentials.
        require((value is Int || value is Long) && (value as Number).toLong() > 0)
        return (value as Number).toLong()
    }

    private companion object {
        /**
         * Broker replies are capped at 64 KiB, well below the limit for provider reads.
         */
        const val MAX_BODY = 64 * 1024
        val JSON = "application/json".toMediaType()
    }
}

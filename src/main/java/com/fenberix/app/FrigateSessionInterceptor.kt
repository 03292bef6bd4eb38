/*
 * Keeps bearer-token requests to one configured Frigate server working when the session token
 * expires or is rejected. intercept acts only on requests that match the server's scheme, host,
 * port and path prefix and that carry the server's original token. It sends the currently stored
 * token instead, renewing it first if its exp has passed, and it retries a GET or HEAD once after
 * a 401. renew runs logins one at a time per connection through a shared striped lock array,
 * records failures in a shared backoff map, and writes the new token back through replace. current
 * rereads the stored connection and throws if it was removed or if its id, URL or username
 * changed.
 */
package com.fenberix.app

import android.content.Context
import java.io.IOException
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.Response

class FrigateSessionInterceptor(
    private val server: FrigateServer,
    private val load: () -> FrigateServer?,
    private val replace: (FrigateServer, String) -> Boolean,
    private val login: (FrigateServer) -> String = ::loginFrigateSession,
) : Interceptor {
    private val base = server.baseUrl.toHttpUrl()
    /**
     * Keys both the lock stripe and the backoff entry, so interceptors built for the same id, URL
     * and username share them.
     */
    private val identity = "${server.id}:${server.baseUrl}:${server.username}"

    private fun current(): FrigateServer {
        val value = load() ?: throw IOException("Frigate connection removed")
        if (
            value.id != server.id ||
            value.baseUrl != server.baseUrl ||
            value.username != server.username
        ) throw IOException("Frigate connection changed")
        return value
    }

    /**
     * Returns a usable token, or null, which tells intercept to keep the token it already has. The
     * stripe index masks off the sign bit of the hash, so it stays in 0..31.
     */
    private fun renew(rejected: String): String? = synchronized(
        locks[identity.hashCode().and(Int.MAX_VALUE) % locks.size],
    ) {
        val value = current()
        // Another thread may have renewed while this one waited for the lock; a stored token that
        // differs from the rejected one and hasn't expired is returned without a new login.
        if (value.token != rejected && !frigateSessionExpired(value.token)) return value.token
        if (value.password.isEmpty()) return null
        // Uses monotonic milliseconds, so the 30-second backoff ignores wall-clock changes.
        val now = System.nanoTime() / 1_000_000
        if (synchronized(failures) { (failures[identity] ?: 0L) > now }) return null
        try {
            login(value).also {
                require(
                    it.isNotBlank() &&
                        it.length <= 32_768 &&
                        '\n' !in it &&
                        '\r' !in it &&
                        !frigateSessionExpired(it),
                )
            }
        } catch (error: Exception) {
            // Back off from further login attempts for this connection for 30 seconds.
            synchronized(failures) {
                // Caps the map at 64 identities by dropping every entry, which also ends any
                // current backoff.
                if (failures.size >= 64) failures.clear()
                failures[identity] = now + 30_000
            }
            return null
        }.also {
            // replace must confirm it stored the token for this connection; the reread then checks
            // that the password is unchanged and that the stored token is the new one before the
            // backoff entry is cleared.
            if (!replace(value, it)) throw IOException("Frigate connection changed during renewal")
            val latest = current()
            if (latest.password != value.password || latest.token != it)
                throw IOException("Frigate connection changed during renewal")
            synchronized(failures) { failures.remove(identity) }
        }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = request.url
        // Trailing slashes are trimmed, so a base path of /frigate/ matches both /frigate and
        // /frigate/api/x.
        val prefix = base.encodedPath.trimEnd('/')
        // Requests that go elsewhere or lack the configured token pass through untouched, as do
        // all requests for a connection without a password, since renewal needs one.
        if (
            server.password.isEmpty() ||
            url.scheme != base.scheme ||
            url.host != base.host ||
            url.port != base.port ||
            (url.encodedPath != prefix && !url.encodedPath.startsWith("$prefix/")) ||
            request.header("Authorization") != "Bearer ${server.token}"
        ) return chain.proceed(request)
        if (chain.call().isCanceled()) throw IOException("Canceled")
        val current = current().token
        // If renewal yields nothing, the expired token is still sent.
        val active = if (frigateSessionExpired(current)) renew(current) ?: current else current
        if (chain.call().isCanceled()) throw IOException("Canceled")
        val response = chain.proceed(
            request.newBuilder().header("Authorization", "Bearer $active").build(),
        )
        // Only GET and HEAD are retried after a 401; any other response, or a canceled call, is
        // returned as is.
        if (response.code != 401 || request.method !in setOf("GET", "HEAD") ||
            chain.call().isCanceled()
        ) return response
        // The 401 response is closed before a retry or rethrow; a null renewal returns the 401
        // unchanged.
        val replacement = try {
            renew(active)
        } catch (error: Exception) {
            response.close()
            throw error
        } ?: return response
        response.close()
        if (chain.call().isCanceled()) throw IOException("Canceled")
        // Called only for its check: it throws if the connection was removed or changed during
        // renewal.
        current()
        return chain.proceed(
            request.newBuilder().header("Authorization", "Bearer $replacement").build(),
        )
    }

    companion object {
        private val locks = Array(32) { Any() }
        private val failures = mutableMapOf<String, Long>()

        fun create(context: Context, server: FrigateServer): FrigateSessionInterceptor {
            val store = FrigateServerStore(context.applicationContext)
            return FrigateSessionInterceptor(
                server,
                {
                    store.load()
                        .firstOrNull { it.id == server.id }
                },
                store::renew,
            )
        }
    }
}

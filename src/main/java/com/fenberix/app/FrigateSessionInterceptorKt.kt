/*
 * Performs a blocking Frigate login and returns the session token, turning the callback-based
 * FrigateNativeApi.login into a synchronous call with a latch; the interceptor uses it as its
 * default login.
 */
@file:JvmName("FrigateSessionInterceptorKt")

package com.fenberix.app

import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

internal fun loginFrigateSession(server: FrigateServer): String {
    // Uses a dedicated client that follows no redirects and doesn't retry on connection failure.
    val client = OkHttpClient.Builder()
        .callTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
    val done = CountDownLatch(1)
    var result: Result<NativeLogin>? = null
    try {
        FrigateNativeApi(server.baseUrl, client).login(server.username, server.password) {
            result = it
            done.countDown()
        }
        // Waits 2 seconds longer than the 20-second call timeout, so the callback normally arrives
        // first; a missing result or a null token becomes an IOException.
        if (!done.await(22, TimeUnit.SECONDS)) throw IOException("Frigate renewal timed out")
        return result?.getOrThrow()?.token
            ?: throw IOException("Frigate renewal failed")
    } catch (error: InterruptedException) {
        // Restores the interrupt flag before wrapping the interruption as an IOException.
        Thread.currentThread().interrupt()
        throw IOException("Frigate renewal interrupted", error)
    } finally {
        // Cancels any call still running and drops its connections, whether the login finished,
        // failed or timed out.
        client.dispatcher.cancelAll()
        client.connectionPool.evictAll()
    }
}

package com.fenberix.app

import android.content.Context
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * Adds the stand-in as the Frigate setup form does (FrigateServersSetupController): the typed
 * address normalised by frigateServerUrl, a login through FrigateNativeApi, and the server with
 * the login's user and token saved in FrigateServerStore.
 */
internal fun FrigateStandIn.signIn(context: Context, name: String, user: String = "admin", password: String = "pw"): FrigateServer {
    val endpoint = frigateServerUrl(url)
    val login = awaitResult<NativeLogin> { FrigateNativeApi(endpoint, OkHttpClient()).login(user, password, it) }.getOrThrow()
    return FrigateServer(FrigateServerStore.newId(), name, endpoint, login.username, login.token, password = password)
        .also(FrigateServerStore(context)::upsert)
}

/** Waits up to 20 seconds for the result that [call] hands to its callback. */
internal fun <T> awaitResult(call: ((Result<T>) -> Unit) -> Unit): Result<T> {
    val result = CompletableFuture<Result<T>>()
    call { result.complete(it) }
    return result.get(20, TimeUnit.SECONDS)
}

/*
 * Handles the reply to a Frigate login POST and reports one NativeLogin or one failure to the
 * callback. A 404 hands the remaining paths back to postLogin, so paths are tried in list order
 * until one answers. Other error statuses, transport errors, oversized bodies, bad JSON or a
 * missing token end in failure.
 */
package com.fenberix.app

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class PostLoginCallback(
    private val callback: (Result<NativeLogin>) -> Unit,
    private val paths: List<String>,
    private val api: FrigateNativeApi,
    private val username: String,
    private val password: String,
    private val path: String
) : Callback {
    override fun onFailure(call: Call, e: IOException) = callback(Result.failure(e))
    override fun onResponse(call: Call, response: Response) = response.use<Response, Unit> {
        if (response.code == 404 && paths.size > 1) api.postLogin(username, password, paths.drop(1), callback)
        else if (!response.isSuccessful) callback(Result.failure(frigateHttpFailure(response.code, "")))
        else {
            val source = response.body?.source()
            val body = try {
                // request asks for 65,537 bytes and returns true only if the body holds more than
                // 65,536, so a 70,000-byte reply is rejected before it is read.
                if (source != null && source.request(65_537L)) throw IOException("Frigate login response too large")
                source?.readUtf8().orEmpty()
            } catch (e: IOException) { return@use callback(Result.failure(e)) }
            // The token comes from the JSON "token", then "access_token", then the Authorization
            // header, then Set-Cookie, taking the first value that is not blank.
            api.parseJsonObject(body, path, true)
                .onFailure { callback(Result.failure(it)) }
                .onSuccess { json ->
                    val token = json.optString("token").ifBlank { json.optString("access_token") }.ifBlank { api.bearerTokenFromHeader(response.header("Authorization")) }.ifBlank { api.tokenFromCookies(response.headers("Set-Cookie")) }
                    if (token.isBlank()) callback(Result.failure(IOException("Jeton Frigate absent.")))
                    else callback(Result.success(NativeLogin(token, json.optString("username").ifBlank { username })))
                }
        }
    }
}

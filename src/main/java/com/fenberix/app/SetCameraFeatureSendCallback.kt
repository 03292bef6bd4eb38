/*
 * Handles the reply to an HTTP command that switches a camera feature, falling back step by step
 * when the server does not know the route. A 404 on the first path resends to the second path, and
 * a 404 there switches to the websocket. Any accepted command is then checked through verify
 * before the callback hears success. Other statuses and read errors go straight to the callback as
 * failures.
 */
package com.fenberix.app

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.Response

internal class SetCameraFeatureSendCallback(
    private val callback: (Result<Unit>) -> Unit,
    private val index: Int,
    private val api: FrigateNativeApi,
    private val commandClient: OkHttpClient,
    private val token: String,
    private val cameraName: String,
    private val feature: String,
    private val enabled: Boolean,
    private val paths: List<String>,
    private val body: RequestBody
) : Callback {
    override fun onFailure(call: Call, e: IOException) = callback(Result.failure(e))
    override fun onResponse(call: Call, response: Response) = response.use<Response, Unit> {
        when {
            // Resends the same body with index 1, so the next reply is judged against paths[1].
            response.code == 404 && index == 0 -> FrigateNativeApi.send(api, token, paths, body, commandClient, callback, cameraName, feature, enabled, 1)
            response.code == 404 -> api.setFeatureViaSocket(commandClient, token, cameraName, feature, enabled) { result ->
                if (result.isSuccess) FrigateNativeApi.verify(api, token, callback, cameraName, enabled, feature)
                result.exceptionOrNull()?.let { callback(Result.failure(it)) }
            }

            !response.isSuccessful -> callback(Result.failure(frigateHttpFailure(response.code, token)))
            else -> {
                val text = try { response.body?.string().orEmpty() } catch (e: IOException) { return@use callback(Result.failure(e)) }
                val parsed = api.parseJsonObject(text, paths[index], true)
                val json = parsed.getOrNull()
                // A reply counts as accepted when it parses and either has no "success" key or has
                // success true, so {"success": false} is rejected.
                if (parsed.isSuccess && (json == null || !json.has("success") || json.opt("success") == true)) FrigateNativeApi.verify(api, token, callback, cameraName, enabled, feature)
                else callback(Result.failure(IOException("Frigate control rejected")))
            }
        }
    }
}

/*
 * Fetches the NVR version: transport errors and non-success codes fail, otherwise
 * parseVersionPayload extracts the version from the body.
 */
package com.fenberix.app

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class LoadNvrVersionCallback(private val callback: (Result<String>) -> Unit, private val token: String, private val api: FrigateNativeApi) : Callback {

  override fun onFailure(call: Call, e: IOException) = callback(Result.failure(e))
  override fun onResponse(call: Call, response: Response) {
    response.use { value ->
      if (!value.isSuccessful) return callback(Result.failure(frigateHttpFailure(value.code, token)))
      // A blank parsed version counts as missing and becomes a failure rather than an empty
      // success.
      api.parseVersionPayload(value.body?.string().orEmpty()).ifBlank { null }?.let { callback(Result.success(it)) } ?: callback(Result.failure(IOException("Version NVR introuvable.")))
    }
  }
}

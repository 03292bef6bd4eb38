/*
 * Adapts an OkHttp callback into a Result<JSONArray> consumer: transport errors pass straight
 * through, non-success codes become frigateHttpFailure with the token, and a successful body goes
 * to parseJsonArray with the path.
 */
package com.fenberix.app

import java.io.IOException
import org.json.JSONArray
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class GetJsonArrayCallback(private val callback: (Result<JSONArray>) -> Unit, private val token: String, private val api: FrigateNativeApi, private val path: String) : Callback {

  override fun onFailure(call: Call, e: IOException) = callback(Result.failure(e))
  override fun onResponse(call: Call, response: Response) {
    response.use { value ->
      if (!value.isSuccessful) return callback(Result.failure(frigateHttpFailure(value.code, token)))
      // A missing body is parsed as an empty string, so parseJsonArray decides how that is
      // reported.
      api.parseJsonArray(value.body?.string().orEmpty(), path).onSuccess { callback(Result.success(it)) }.onFailure { callback(Result.failure(it)) }
    }
  }
}

/*
 * Turns an OkHttp response into a decoded Bitmap, and delivers null on transport error or
 * non-success status.
 */
package com.fenberix.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class LoadBitmapCallback(private val callback: (Bitmap?) -> Unit) : Callback {

  override fun onFailure(call: Call, e: IOException) = callback(null)
  override fun onResponse(call: Call, response: Response) {
    response.use { value ->
      if (!value.isSuccessful) return callback(null)
      // decodeStream returns null for data it cannot decode, so the callback can still get null
      // here.
      callback(BitmapFactory.decodeStream(value.body?.byteStream()))
    }
  }
}

/*
 * Reads an OkHttp response fully into bytes and builds a looping GifDrawable from them, delivering
 * null on transport failure, non-success status, read error, empty body or decode error.
 */
package com.fenberix.app

import android.graphics.drawable.Drawable
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import pl.droidsonroids.gif.GifDrawable

internal class LoadGifCallback(private val callback: (Drawable?) -> Unit) : Callback {

  override fun onFailure(call: Call, e: IOException) = callback(null)
  override fun onResponse(call: Call, response: Response) {
    response.use { value ->
      if (!value.isSuccessful) return callback(null)
      val bytes = try { value.body?.bytes() } catch (e: IOException) { return callback(null) }
      // loopCount 0 makes the GIF repeat without end; runCatching turns a constructor exception on
      // bad data into null.
      callback(runCatching { if (bytes != null && bytes.isNotEmpty()) GifDrawable(bytes).apply { loopCount = 0 } else null }.getOrNull())
    }
  }
}

/*
 * Turns one thumbnail HTTP result into a small Bitmap, or null on any failure or exception. Either
 * outcome is handed once to GroupThumbnailRequest.startResult, which calls done on the main
 * thread.
 */
package com.fenberix.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class GroupThumbnailCallback(
    private val activity: ProviderCameraActivity,
    private val done: (Bitmap?) -> Unit,
) : Callback {
    override fun onFailure(
        call: Call,
        error: IOException,
    ) {
        GroupThumbnailRequest.startResult(activity, done, null)
    }

    override fun onResponse(
        call: Call,
        response: Response,
    ) {
        val bitmap =
            runCatching {
                response.use {
                    val body = it.body

                    // Rejects cancelled calls, unsuccessful responses and bodies declared larger
                    // than 2 MiB. An unknown length reads as -1 and passes this check.
                    if (call.isCanceled() || !it.isSuccessful || body == null || body.contentLength() > 2L * 1024 * 1024) {
                        null
                    } else {
                        val bytes = body.byteStream().use { stream -> readTimelineThumbnailBytes(stream) }
                        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        // This pass decodes only the header into bounds, so the dimensions are
                        // checked before any pixels are allocated.
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)

                        // Refuses images above 16 Mi pixels; the product is computed in Long so it
                        // cannot overflow.
                        if (call.isCanceled() || bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth.toLong() * bounds.outHeight > 16L * 1024 * 1024) {
                            null
                        } else {
                            var size = 1
                            val maxSize = 256
                            // Doubles the sample size until the longer side fits 256. A 4000x3000
                            // image goes 1, 2, 4, 8, 16 and decodes to about 250x187.
                            while (maxOf(bounds.outWidth, bounds.outHeight) / size > maxSize) size *= 2
                            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = size })
                        }
                    }
                }
            }.getOrNull()

        GroupThumbnailRequest.startResult(activity, done, bitmap)
    }
}

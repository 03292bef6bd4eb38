/*
 * One cancellable thumbnail fetch for TimelineThumbnailLoader. Start enqueues a GET through a
 * client shared on the activity, and GroupThumbnailCallback reports the Bitmap. Cancel aborts that
 * call once it exists.
 */
package com.fenberix.app

import android.graphics.Bitmap
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Request

internal class GroupThumbnailRequest(
    private val activity: ProviderCameraActivity,
    private val url: String,
) : TimelineThumbnailLoader.Request<Bitmap> {
    private var call: Call? = null

    override fun cancel() {
        call?.cancel()
    }

    override fun start(done: (Bitmap?) -> Unit) {
        runCatching {
            // The first request derives the client from the camera's media client, with no
            // redirects and a 10-second call limit, and stores it for later requests.
            val client = activity.groupImageClient ?: activity.camera.mediaClient()
                .newBuilder()
                .followRedirects(false)
                .followSslRedirects(false)
                .callTimeout(10, TimeUnit.SECONDS)
                .build()
                .also { activity.groupImageClient = it }
            // If building the client or request throws, for example on a malformed URL, null is
            // still reported to done.
            call = client.newCall(Request.Builder().url(url).build()).also { it.enqueue(GroupThumbnailCallback(activity, done)) }
        }.onFailure { startResult(activity, done, null) }
    }

    companion object {
        fun startResult(
            activity: ProviderCameraActivity,
            done: (Bitmap?) -> Unit,
            bitmap: Bitmap?,
        ) {
            // Results go through imageResults so that onDestroy can drop the pending ones.
            activity.imageResults.post { done(bitmap) }
        }
    }
}

/*
 * Fetches stills of one Frigate camera over HTTP and shows them over a camera-icon placeholder:
 * the latest frame, or the snapshot for a given recording moment, reloaded every 5 seconds when
 * refresh is set. start cancels earlier work through stop and calls load, whose background
 * callback decodes a size-limited bitmap and passes it to result on the main thread. An epoch
 * counter ties each request and scheduled reload to the start that made it, so late results are
 * discarded and their bitmaps recycled. The view owns the displayed bitmap and recycles it when it
 * is replaced, cleared or detached.
 */
package com.fenberix.app

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit

/** Frigate still-image preview of a camera's latest frame or a recorded moment. */
class FrigateMediaPreview(
    context: Context,
    private val server: FrigateServer,
    private val camera: String,
    private val allowed: () -> Boolean,
) : FrameLayout(context) {
    /**
     * OkHttp callbacks run on background threads, so every view update is posted through this
     * main-thread handler.
     */
    private val main = Handler(Looper.getMainLooper())
    private val image =
        ImageView(context).apply {
            tag = "frigate-media-preview-image"
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
    private val label =
        TextView(context).apply {
            setText(R.string.frigate_media_preview)
            textSize = 12f
            setTextColor(Color.WHITE)
            setPadding(dp(8), dp(4), dp(8), dp(4))
            setBackgroundColor(0x99000000.toInt())
        }
    /**
     * Visible until a frame is shown, and again whenever the image is cleared.
     */
    private val placeholder =
        ImageView(context).apply {
            setImageResource(R.drawable.ic_videocam)
            setColorFilter(Palette.muted)
        }
    /**
     * Redirects and retries are off; the 30-second call timeout bounds the whole request, so a
     * stalled download ends in onFailure or in the decode error path.
     */
    private val http =
        OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .callTimeout(30L, TimeUnit.SECONDS)
            .addInterceptor(FrigateSessionInterceptor.create(context, server))
            .addInterceptor(
                LocalRouteInterceptor.create(
                    context = context,
                    base = server.baseUrl,
                    route = server.localRoute,
                    token = server.token,
                    probe = "/api/version",
                ),
            )
            .build()
    /**
     * The in-flight request, cancelled by stop.
     */
    private var call: Call? = null
    /**
     * Bitmap currently shown; owned here and recycled when replaced or cleared.
     */
    private var bitmap: Bitmap? = null
    /**
     * Generation number: each load carries the value current when it began, and its result is used
     * only if stop has not bumped it since.
     */
    private var epoch = 0
    /**
     * Recording moment to show, or null for the latest frame.
     */
    private var moment: Long? = null
    /**
     * When true, each handled result schedules the next load 5 seconds later.
     */
    private var live = false

    init {
        tag = "frigate-media-preview"
        background =
            GradientDrawable().apply {
                setColor(Palette.card)
                cornerRadius = settingsMenuCornerRadiusDp() * resources.displayMetrics.density
            }
        clipToOutline = true
        addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(placeholder, LayoutParams(dp(32), dp(32), Gravity.CENTER))
        addView(
            label,
            LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.START or Gravity.BOTTOM,
            ).apply { setMargins(dp(8), dp(8), dp(8), dp(8)) },
        )
        contentDescription = context.getString(R.string.frigate_media_preview)
    }

    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int,
    ) {
        val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(
                (MeasureSpec.getSize(widthMeasureSpec) * 9 / 16)
                    .coerceAtMost(dp(200))
                    .coerceAtMost((resources.displayMetrics.heightPixels * if (landscape) 0.2f else 0.27f).toInt())
                    .coerceAtLeast(dp(72)),
                MeasureSpec.EXACTLY,
            ),
        )
    }

    fun start(
        at: Long? = null,
        refresh: Boolean = false,
    ) {
        stop()
        // Changing target clears the old frame; restarting the same target keeps it on screen
        // until a new one arrives.
        if (this.moment != at) clearImage()
        this.moment = at
        this.live = refresh
        // stop has just incremented epoch, so this load belongs to the new generation.
        load(epoch)
    }

    private fun clearImage() {
        // The ImageView drops the bitmap before it is recycled, so it never draws a recycled one.
        image.setImageDrawable(null)
        bitmap?.recycle()
        bitmap = null
        placeholder.visibility = View.VISIBLE
    }

    private fun load(request: Int) {
        // Reloads scheduled by an older generation end here.
        if (request != epoch) return
        if (!allowed()) {
            clearImage()
            label.setText(R.string.frigate_media_preview_unavailable)
            return
        }
        // toHttpUrl throws IllegalArgumentException for a malformed base URL.
        val endpoint = server.baseUrl.trimEnd('/').toHttpUrl()
        val builder = endpoint.newBuilder().addPathSegment("api").addPathSegment(camera)
        // Builds api/<camera>/recordings/<moment>/snapshot.webp for a moment, else
        // api/<camera>/latest.jpg?h=360 with the current time in _, which makes every poll URL
        // distinct; camera and moment are each added as one encoded segment.
        val url =
            moment?.let {
                builder
                    .addPathSegments("recordings")
                    .addPathSegment(it.toString())
                    .addPathSegment("snapshot.webp")
                    .build()
            } ?: builder
                .addPathSegment("latest.jpg")
                .addQueryParameter("h", "360")
                .addQueryParameter("_", System.currentTimeMillis().toString())
                .build()
        val active =
            http.newCall(
                Request.Builder()
                    .url(url)
                    .header("Authorization", "Bearer ${server.token}")
                    .build(),
            )
        call = active
        active.enqueue(
            object : Callback {
                // Failures, including cancellation by stop, become a null frame; result drops it
                // when the epoch has moved on.
                override fun onFailure(
                    call: Call,
                    error: IOException,
                ) = result(request, null)

                override fun onResponse(
                    call: Call,
                    response: Response,
                ) {
                    val frame =
                        runCatching {
                            response.use { current ->
                                val body = current.body
                                val source = body?.source()
                                // Bodies above 4 MiB are rejected.
                                if (!current.isSuccessful || source == null || source.request(4 * 1024 * 1024 + 1L)) {
                                    null
                                } else {
                                    val bytes = source.readByteArray()
                                    val bounds =
                                        BitmapFactory.Options().apply {
                                            inJustDecodeBounds = true
                                        }
                                    // The first pass reads only the dimensions; bytes that are not
                                    // a decodable image leave them at -1 and fail the 1..8192
                                    // check.
                                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                                    if (bounds.outWidth !in 1..8192 || bounds.outHeight !in 1..8192) {
                                        null
                                    } else {
                                        BitmapFactory.decodeByteArray(
                                            bytes,
                                            0,
                                            bytes.size,
                                            BitmapFactory.Options().apply {
                                                // Subsampling keeps the longer side near 960 pixels:
                                                // a 3840x2160 frame gives 3840/960 = 4, while
                                                // anything up to 1919 pixels gives 1, full size.
                                                inSampleSize =
                                                    (maxOf(bounds.outWidth, bounds.outHeight) / 960).coerceAtLeast(1)
                                            },
                                        )
                                    }
                                }
                            }
                        }.getOrNull()
                    result(request, frame)
                }
            },
        )
    }

    private fun result(
        request: Int,
        frame: Bitmap?,
    ) {
        // Everything below runs on the main thread, since it touches views and the shared bitmap.
        main.post {
            if (request != epoch) {
                // A result from an older generation is discarded and its bitmap recycled, since
                // nothing else holds it.
                frame?.recycle()
                return@post
            }
            if (!allowed()) {
                frame?.recycle()
                clearImage()
                label.setText(R.string.frigate_media_preview_unavailable)
                return@post
            }
            if (frame != null) {
                // The new bitmap is attached before the old one is recycled, so the image never
                // draws a recycled bitmap.
                image.setImageBitmap(frame)
                bitmap?.recycle()
                bitmap = frame
                placeholder.visibility = View.GONE
                label.setText(R.string.frigate_media_preview)
            } else if (bitmap == null) {
                label.setText(R.string.frigate_media_preview_unavailable)
            }
            // Polling continues after failures too; stop removes this pending reload, and load
            // drops it if it runs for an old epoch.
            if (live) main.postDelayed({ load(request) }, 5_000L)
        }
    }

    fun stop() {
        // Bumping epoch makes every in-flight or queued result of the previous start stale.
        epoch++
        main.removeCallbacksAndMessages(null)
        call?.cancel()
        call = null
    }

    override fun onDetachedFromWindow() {
        stop()
        // Unlike stop, which leaves the last frame visible, detaching also releases the shown
        // bitmap.
        image.setImageDrawable(null)
        bitmap?.recycle()
        bitmap = null
        super.onDetachedFromWindow()
    }

    /**
     * Converts dp to pixels, truncating toward zero.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}

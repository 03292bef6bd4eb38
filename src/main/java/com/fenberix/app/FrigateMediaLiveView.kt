/*
 * Plays one Frigate camera source in a rounded panel sized near 16:9, with a status label at the
 * bottom left and a retry button in the center. Callers drive it with start and stop, and the
 * active flag lets stream callbacks count only between the two. allowed is rechecked on each
 * start, click and callback. Stream results set the label and show the button when the stream is
 * not live. Failures record the error, so a click either restarts the stream or opens server
 * settings for this server.
 */
package com.fenberix.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import android.view.Gravity
import okhttp3.OkHttpClient

class FrigateMediaLiveView(
    context: Context,
    server: FrigateServer,
    camera: String,
    source: String,
    private val allowed: () -> Boolean,
) : FrameLayout(context) {
    /**
     * Redirects and automatic retries are off, so a redirect response reaches the caller instead
     * of being followed; the session and local-route interceptors run in the order they are added.
     */
    private val http =
        OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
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
    private val label =
        TextView(context).apply {
            tag = "frigate-media-live-status"
            textSize = 12f
            setTextColor(Color.WHITE)
            setPadding(dp(8), dp(4), dp(8), dp(4))
            setBackgroundColor(0x99000000.toInt())
            setText(R.string.frigate_media_live_connecting)
            // A polite live region lets accessibility services announce each status change without
            // interrupting current speech.
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
    private val retry =
        ImageButton(context).apply {
            tag = "frigate-media-live-retry"
            setImageResource(R.drawable.ic_refresh)
            setColorFilter(Palette.text)
            setBackgroundColor(Color.TRANSPARENT)
            contentDescription = context.getString(R.string.frigate_media_live_retry)
            // Hidden until a result reports the stream is not live; start hides it again.
            visibility = View.GONE
            setOnClickListener {
                if (!allowed()) return@setOnClickListener
                val failure = failure
                // Errors that need settings open the server screen with this server's id instead
                // of reconnecting.
                if (failure != null && connectionNeedsSettings(failure)) {
                    val intent =
                        Intent(context, FrigateServersActivity::class.java)
                            .putExtra("frigate-reconnect-id", server.id)
                    // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
                    // context that is not an Activity.
                    if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                    return@setOnClickListener
                }
                // stop must come first because start returns at once while active is still true.
                stop()
                start()
            }
        }
    /**
     * True between start and stop; callbacks from video are ignored while it is false.
     */
    private var active = false
    /**
     * Last stream error, cleared by start; the retry click reads it to choose between settings and
     * restart.
     */
    private var failure: Throwable? = null
    private val video =
        FrigateStreamPreview(
            context = context,
            api = FrigateNativeApi(server.baseUrl, http, server.localRoute),
            token = server.token,
            source = source,
            automatic = false,
            result = { live, _ ->
                if (active) {
                    // A permission lost mid-stream ends playback instead of updating the status.
                    if (!allowed()) stop()
                    else {
                        // isActivated is true only while the stream reports live; start and stop
                        // reset it to false.
                        isActivated = live
                        label.setText(
                            if (live) R.string.frigate_media_live else R.string.frigate_media_live_unavailable,
                        )
                        retry.visibility = if (live) View.GONE else View.VISIBLE
                    }
                }
            },
            accessKey = CameraArrangement.key("frigate", server.baseUrl, camera),
            onFailure = { error ->
                if (active && allowed()) {
                    failure = error
                    label.setText(
                        connectionFailureMessage(error, R.string.frigate_media_live_unavailable),
                    )
                    // Icon and description follow the same error checks the click handler uses, so
                    // they match what a tap will do.
                    retry.setImageResource(
                        if (connectionNeedsSettings(error)) R.drawable.ic_settings
                        else R.drawable.ic_refresh,
                    )
                    retry.contentDescription =
                        context.getString(connectionRecoveryAction(error))
                }
            },
        )

    init {
        tag = "frigate-media-live"
        background =
            GradientDrawable().apply {
                setColor(Color.BLACK)
                cornerRadius = dp(8).toFloat()
            }
        // Clips the video to the rounded background outline.
        clipToOutline = true
        // Children added later draw on top, so the label and button overlay the video.
        addView(
            video,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT),
        )
        addView(
            label,
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.START or Gravity.BOTTOM)
                .apply { setMargins(dp(8), dp(8), dp(8), dp(8)) },
        )
        addView(
            retry,
            LayoutParams(dp(48), dp(48), Gravity.CENTER),
        )
    }

    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int,
    ) {
        // Height is width times 9/16, capped at 200dp and at 20% (landscape) or 27% (portrait) of
        // the screen height, then raised to at least 72dp, which wins over both caps; e.g. width
        // 1080px at density 3 gives 607, cut to 600 by the 200dp cap.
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

    fun start() {
        // Calls made while already running or without permission do nothing.
        if (active || !allowed()) return
        active = true
        failure = null
        isActivated = false
        retry.visibility = View.GONE
        label.setText(R.string.frigate_media_live_connecting)
        video.start()
    }

    fun stop() {
        // active is cleared before video.stop, so any result or failure reported afterwards is
        // ignored.
        active = false
        isActivated = false
        video.stop()
    }

    override fun onDetachedFromWindow() {
        // Ends the stream whenever the view leaves the window.
        stop()
        super.onDetachedFromWindow()
    }

    /**
     * Converts dp to pixels, truncating toward zero.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}

/*
 * Builds a CameraStreamsSheet for each of four camera sources: IP, Home Assistant, ONVIF and
 * Frigate. Each builder passes a storage key, the camera's display name, a lambda that lists the
 * selectable streams, and a factory. The factory turns a purpose, a selection and a status
 * callback into a preview view. That view is wrapped in a StreamPreview together with the actions
 * the sheet runs to start and stop it. The allowed and changed callbacks are passed through to the
 * sheet untouched.
 */
package com.fenberix.app

import android.content.Context
import android.widget.FrameLayout
import android.widget.ImageView
import okhttp3.WebSocket

object CameraStreamsUi {
    /**
     * Reolink cameras are checked before Dahua, so a camera matching both tests gets the Reolink
     * main/sub pair. Any other IP camera falls back to the single configured option.
     */
    fun ip(context: Context, camera: IpCamera, allowed: () -> Boolean, changed: () -> Unit = {}) = CameraStreamsSheet(
        context,
        CameraArrangement.key("ip", "", camera.id),
        camera.name,
        {
            if (isReolinkCamera(camera)) listOf(
                CameraStreamOption("main", "Reolink · Main"),
                CameraStreamOption("sub", "Reolink · Sub")
            ) else if (isDahuaCamera(camera)) listOf(
                CameraStreamOption("main", "Dahua · Main"),
                CameraStreamOption("sub", "Dahua · Sub")
            ) else configured(context)
        },
        { purpose, selected, onStatus ->
            IpCameraCard(
                context,
                camera,
                {},
                onStreamStatus = onStatus,
                streamPurpose = purpose,
                streamSelection = selected
            ).let { preview -> StreamPreview(preview, { preview.setActive(true) }, { preview.setActive(false) }) }
        },
        allowed,
        changed
    )

    /**
     * The key includes the connection's base URL, so the same entity id on two Home Assistant
     * servers is stored separately. The factory ignores purpose and selection because only the
     * configured option is offered.
     */
    fun homeAssistant(context: Context, connection: HomeAssistantConnection, camera: HomeAssistantCamera, allowed: () -> Boolean, changed: () -> Unit = {}) = CameraStreamsSheet(
        context,
        CameraArrangement.key("ha", connection.baseUrl, camera.entityId),
        camera.name,
        { configured(context) },
        { _, _, onStatus ->
            HomeAssistantCameraView(
                context,
                connection,
                camera,
                {},
                {},
                fullscreenMode = true,
                live = true,
                onStreamStatus = onStatus
            ).let { preview ->
                StreamPreview(preview, {
                    // Starting both marks the view active and begins live playback, while stopping
                    // only marks it inactive.
                    preview.setActive(true)
                    preview.startLive()
                }, { preview.setActive(false) })
            }
        },
        allowed,
        changed
    )

    /**
     * When profiles are supplied no connection is made. Otherwise every run of the options lambda
     * connects to the camera. The detail joins resolution and encoding while dropping nulls, so a
     * profile with only an encoding shows just that.
     */
    fun onvif(context: Context, camera: OnvifSavedCamera, allowed: () -> Boolean, changed: () -> Unit = {}, profiles: List<OnvifProfile>? = null) = CameraStreamsSheet(
        context,
        CameraArrangement.key("onvif", "", camera.id),
        camera.name,
        {
            (profiles ?: OnvifReadOnlyClient().connect(camera.endpoint, camera.credentials, false).profiles).map { profile ->
                CameraStreamOption(
                    profile.token,
                    profile.name,
                    listOfNotNull(profile.resolution, profile.encoding).joinToString(" · "),
                    onvifSupportedVideoEncoding(profile.encoding)
                )
            }
        },
        { purpose, selected, onStatus ->
            OnvifLiveCard(context, camera, {}, {}, playerOnly = true, streamPurpose = purpose, streamSelection = selected, onStreamStatus = onStatus)
                .let { preview -> StreamPreview(preview, { preview.setActive(true) }, { preview.setActive(false) }) }
        },
        allowed,
        changed
    )

    /**
     * The caller's key serves as the sheet key, the premium check key and the fullscreen access
     * key.
     */
    fun frigate(context: Context, key: String, camera: NativeCamera, api: FrigateNativeApi, token: String, allowed: () -> Boolean, changed: () -> Unit = {}) = CameraStreamsSheet(
        context,
        key,
        camera.friendlyName,
        { camera.streamOptions() },
        { purpose, selected, onStatus ->
            val configured = if (purpose == StreamPurpose.Fullscreen || TelevisionMode.enabled(context)) {
                camera.tvStreamName
            } else camera.streamName
            val stream = selected.resolve(camera.streamOptions(), configured)
            if (purpose == StreamPurpose.Fullscreen) {
                // The flag is true only when no explicit stream id was selected.
                FrigateStreamPreview(context, api, token, stream, selected.id == null, onStatus, accessKey = key)
                    .let { preview -> StreamPreview(preview, preview::start, preview::stop) }
            } else {
                // Non-fullscreen previews decode an MJPEG socket into an ImageView that fills the
                // frame.
                val frame = FrameLayout(context)
                val image = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
                frame.addView(image, FrameLayout.LayoutParams(-1, -1))
                var live = false
                var socket: WebSocket? = null
                StreamPreview(frame, {
                    // Eligibility is re-read on every start. If it is denied or no stream
                    // resolved, the preview reports offline instead of opening a socket.
                    live = PremiumRuntime.camera(context, key, false)
                    if (live && stream != null) {
                        socket = api.openMjpegStream(token, stream, { bitmap ->
                            image.post {
                                // Frames are delivered by a post, so one can arrive after stop.
                                // Checking live here keeps a late frame from repainting the
                                // cleared image or reporting a status.
                                if (live) {
                                    image.setImageBitmap(bitmap)
                                    onStatus(true, "${bitmap.width} x ${bitmap.height}")
                                }
                            }
                        }) { image.post { if (live) onStatus(false, null) } }
                    } else onStatus(false, null)
                }, {
                    // Clearing live first makes frames and failures that are already queued do
                    // nothing.
                    live = false
                    socket?.cancel()
                    socket = null
                    image.setImageDrawable(null)
                })
            }
        },
        allowed,
        changed
    )

    /**
     * Single-entry option list shared by sources that offer no stream choice.
     */
    private fun configured(context: Context) = listOf(
        CameraStreamOption("configured", context.getString(R.string.stream_configured))
    )
}

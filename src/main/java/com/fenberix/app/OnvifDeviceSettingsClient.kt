/*
 * Reads an ONVIF camera's device information, service list, media profiles and image settings into
 * one OnvifDeviceSettings snapshot, and writes a single image setting back. load connects first to
 * get the clock offset and profiles, then sends each SOAP request with that offset; setImage later
 * needs the imaging endpoint and video source that load stored in the snapshot. cancel and close
 * set volatile flags that active() checks between network steps. One OkHttpClient, with redirects
 * and retries off and a 10-second call timeout, is shared by both transports.
 */
package com.fenberix.app

import java.io.InterruptedIOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

internal class OnvifDeviceSettingsClient {
    @Volatile private var cancelled = false
    @Volatile private var closed = false
    private val http = OkHttpClient.Builder()
        .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false)
        .callTimeout(10, TimeUnit.SECONDS).build()
    private val reader = OnvifReadOnlyClient(http)
    private val soap = OnvifSoapTransport(http)

    /**
     * Called between network steps, so a cancel, close or thread interrupt stops the sequence at
     * the next step with InterruptedIOException instead of sending further requests.
     */
    private fun active() {
        if (closed || cancelled || Thread.currentThread().isInterrupted) throw InterruptedIOException()
    }

    fun load(camera: OnvifSavedCamera): OnvifDeviceSettings {
        // Clears an earlier cancel so the client can be reused; closed is never cleared, so a
        // closed client always fails here.
        cancelled = false
        active()
        // A failed connect is tolerated: the offset falls back to 0, profiles are empty and source
        // becomes null, so the imaging read is skipped.
        val connection = runCatching { reader.connect(camera.endpoint, camera.credentials, false) }.getOrNull()
        active()
        val offset = connection?.clockOffsetMs ?: 0L
        val info = soap.request(camera.endpoint, camera.endpoint, camera.credentials, OnvifSoapOperation.DeviceInfo, offset)
        val device = listOf("Manufacturer", "Model", "SerialNumber", "FirmwareVersion", "HardwareId")
            .associateWith { info.child(it)?.text.orEmpty().take(256) }
        active()
        val services = soap.request(camera.endpoint, camera.endpoint, camera.credentials, OnvifSoapOperation.Services, offset)
        val imaging = services.descendants("Service")
            .firstOrNull { it.child("Namespace")?.text == OnvifSoapOperation.ImageSettings.namespace }
            ?.child("XAddr")?.text
        // With a saved token only the matching profile is used; if none matches there is no
        // fallback to the first profile, and imaging is skipped.
        val profile = if (camera.profileToken != null) connection?.profiles?.firstOrNull { it.token == camera.profileToken }
            else connection?.profiles?.firstOrNull()
        val source = profile?.videoSource
        var observed = emptyMap<String, String>()
        // If the imaging read fails, active() turns a failure caused by cancel, close or interrupt
        // into InterruptedIOException; any other failure yields an empty list with imagingFailed
        // set.
        val image = if (imaging == null || source == null) Result.success(emptyList())
        else runCatching { readImage(camera, imaging, source, offset) { observed = it } }
            .onFailure { active() }
        return OnvifDeviceSettings(
            device,
            connection?.profiles.orEmpty(),
            imaging,
            source,
            offset,
            image.getOrElse { emptyList() },
            image.isFailure,
            services.descendants("Service").mapNotNull { it.child("Namespace")?.text }.distinct().take(32),
            observed
        )
    }
    private fun readImage(
        camera: OnvifSavedCamera,
        endpoint: String,
        source: String,
        offset: Long,
        observed: ((Map<String, String>) -> Unit)? = null
    ): List<OnvifImageSetting> {
        active()
        val values = soap.request(camera.endpoint, endpoint, camera.credentials, OnvifSoapOperation.ImageSettings, offset, source)
        // The observed values are reported before the options request, so the read-only map can be
        // filled even when that second request then fails.
        values.child("ImagingSettings")?.let { current -> observed?.invoke(onvifSettingValues(current)) }
        active()
        return parseOnvifImageSettings(
            values, soap.request(camera.endpoint, endpoint, camera.credentials, OnvifSoapOperation.ImageOptions, offset, source)
        )
    }
    /**
     * Rereads the current values and ranges before writing, so the range check uses the camera's
     * present options rather than the snapshot; for example, with a range of 0..100 a value of 150
     * fails the require before any write is sent.
     */
    fun setImage(camera: OnvifSavedCamera, state: OnvifDeviceSettings, key: String, value: Double) {
        require(key in ONVIF_IMAGE_FIELDS && value.isFinite())
        val endpoint = requireNotNull(state.imagingEndpoint)
        val source = requireNotNull(state.source)
        val setting = readImage(camera, endpoint, source, state.offset).firstOrNull { it.key == key }
            ?: error("Image setting unavailable")
        require(value in setting.min..setting.max)
        active()
        soap.request(
            camera.endpoint, endpoint, camera.credentials, OnvifSoapOperation.SetImage,
            state.offset, source, null, null, null, key to value
        )
    }
    /**
     * cancelAll aborts in-flight calls, which then fail in load or setImage.
     */
    fun cancel() { cancelled = true; http.dispatcher.cancelAll() }
    fun close() {
        closed = true
        cancel()
        // Pool eviction runs on the dispatcher's executor, not on the thread that calls close.
        http.dispatcher.executorService.execute { http.connectionPool.evictAll() }
    }
}

/*
 * Provides live camera controls (a light toggle and pan, tilt and zoom) for one camera target,
 * with blocking work kept off the main thread. discover() creates the clients and driver, queries
 * light and PTZ support and stores the outcome in cached; setLight and movePtz then act only on
 * what cached reports. ensureCurrent is run before and after network steps, so a target whose
 * saved settings changed or whose access is no longer allowed stops with an exception. cancel()
 * may run on another thread: it sets closed under lock and closes the taken clients, while
 * register disposes anything created afterwards. Demo Frigate targets skip the saved-source checks
 * and keep light state in memory.
 */
package com.fenberix.app

import android.content.Context
import android.os.Looper
import java.io.IOException
import java.io.InterruptedIOException

internal class NativeLiveCameraControlAccess(
    private val context: Context,
    private val target: CameraControlTarget
) : LiveCameraControlAccess {
    /**
     * Guards installing and taking driver, ha and provider, so a client is either installed before
     * cancel takes it or disposed by register.
     */
    private val lock = Any()
    /**
     * Volatile because ensureCurrent and stopPtz read it without the lock while cancel may set it
     * from any thread.
     */
    @Volatile private var closed = false
    /**
     * Demo-only light state; discover copies it into cached, so it survives a rediscovery.
     */
    private var demoLight = false
    /**
     * Entity id of the single light row seen by the last readLight; setLight requires it and
     * compares it after refreshing.
     */
    private var lightEntity: String? = null
    private var driver: CameraPtzDriver? = null
    private var ha: HomeAssistantClient? = null
    private var provider: ProviderRepository? = null
    /**
     * Last computed capabilities; setLight and movePtz gate their requests on these values, which
     * discover fills in.
     */
    private var cached = LiveCameraControlsState()
    /**
     * Re-evaluated on each read, so a change to DemoMode.active switches paths between calls.
     */
    private val demo get() = target.frigate != null && DemoMode.active

    private fun workerOnly() {
        // Throws IllegalStateException on the main looper, since store reads and network calls
        // below block.
        check(Looper.myLooper() != Looper.getMainLooper())
    }

    // Verifies the target still matches its saved source and may still be shown.
    private fun ensureCurrent() {
        // isInterrupted does not clear the interrupt flag, so later checks still see it.
        if (closed || Thread.currentThread().isInterrupted) throw InterruptedIOException("Live controls stopped")
        if (demo) return
        val source = when {
            target.frigate != null -> {
                // The Frigate record must match on id, URL, username, route and legacy flag; any
                // difference throws.
                currentFrigate() ?: throw IOException("Camera source changed")
                CameraArrangement.key("frigate", target.frigate.baseUrl, requireNotNull(target.frigateCamera))
            }

            target.homeAssistant != null -> {
                val saved = HomeAssistantStore(context).load()
                val current = saved?.takeIf { sameHomeAssistantAccess(target.homeAssistant, it) }
                    ?.cameras
                    ?.any { camera -> camera.entityId == target.haEntity && camera.available }
                // current is null when nothing is saved, access differs or the camera is gone, and
                // false when it is unavailable; both fail here with IllegalArgumentException.
                require(current == true)
                CameraArrangement.key("ha", target.homeAssistant.baseUrl, requireNotNull(target.haEntity))
            }

            target.provider != null -> {
                val current = target.provider
                val saved = ProviderRepository.cameras(context).singleOrNull { it.key == current.key }
                // Shinobi sources must match the saved copy on every access field; other providers
                // fall back to sameSavedVideoAccess.
                val sameAccess = current.shinobi?.let {
                    saved?.qualifiedId == current.qualifiedId && saved.shinobi != null &&
                        saved.shinobi.endpoint == it.endpoint &&
                        saved.shinobi.token == it.token && saved.shinobi.group == it.group &&
                        saved.shinobi.certificatePin == it.certificatePin &&
                        saved.shinobi.controlsEnabled == it.controlsEnabled
                } ?: sameSavedVideoAccess(current, saved)
                require(sameAccess)
                current.key
            }

            target.onvif != null -> {
                val current = target.onvif
                val saved = OnvifCameraStore(context).load().singleOrNull { it.id == current.id }
                require(sameOnvifAccess(current, saved))
                CameraArrangement.key("onvif", "", current.id)
            }

            target.ip != null -> {
                val current = target.ip
                val saved = IpCameraStore(context).load().singleOrNull { it.id == current.id }
                require(sameIpCameraAccess(current, saved))
                CameraArrangement.key("ip", "", current.id)
            }

            else -> return
        }
        // The key built by each branch, such as CameraArrangement.key("onvif", "", id) for ONVIF,
        // must still be allowed for widgets.
        require(CameraWidgetSources.allowed(context, source)) { "Camera access unavailable" }
    }

    private fun currentFrigate(): FrigateServer? {
        val current = target.frigate ?: return null
        return FrigateServerStore(context).load().singleOrNull {
            it.id == current.id && it.baseUrl == current.baseUrl &&
                it.username == current.username && it.localRoute == current.localRoute &&
                it.legacy == current.legacy
        }
    }

    /**
     * Returns the value so callers can chain on it, as discover does with .discover().
     */
    private fun <T> register(value: T, install: (T) -> Unit, dispose: (T) -> Unit): T {
        synchronized(lock) {
            if (closed) {
                dispose(value)
                throw InterruptedIOException("Live controls stopped")
            }
            install(value)
        }
        return value
    }

    /**
     * requireNotNull fails unless discover has registered the matching client.
     */
    private fun lightRows(): List<CameraAccessory> {
        val all = when {
            target.homeAssistant != null && target.haEntity != null ->
                requireNotNull(ha).cameraBuiltins(target.haEntity)

            target.provider?.scrypted != null -> requireNotNull(provider).accessories(requireNotNull(target.provider))
            else -> emptyList()
        }
        return all.filter { it.domain == "light" }
    }

    private fun readLight(): LiveCameraControlsState {
        // Only a Home Assistant target with an entity, or a Scrypted provider, is queried;
        // anything else reports NOT_IMPLEMENTED and clears lightEntity.
        if (target.homeAssistant == null || target.haEntity == null) {
            if (target.provider?.scrypted == null) {
                lightEntity = null
                return cached.copy(
                    light = CameraCapabilityPresentation.NOT_IMPLEMENTED,
                    lightOn = null
                )
            }
        }
        val rows = lightRows()
        // No rows gives a null row; two or more rows also give null, but report STATE_UNKNOWN
        // since the light is ambiguous.
        val row = rows.singleOrNull()
        lightEntity = row?.entityId
        return cached.copy(
            light = if (rows.size > 1) CameraCapabilityPresentation.STATE_UNKNOWN else
                cameraAccessoryPresentation(
                    loading = false,
                    implemented = true,
                    entity = row,
                    error = null
                ),
            lightOn = row?.enabled
        )
    }

    override fun discover(): LiveCameraControlsState {
        workerOnly()
        ensureCurrent()
        if (demo) {
            // Registered so cancel closes the demo driver as well.
            register(
                DemoCameraPtzDriver(requireNotNull(target.frigateCamera)),
                { driver = it },
                { it.close() }
            ).discover()
            // Demo reports light, PTZ, every axis and talk as available, with light state from
            // demoLight.
            cached = LiveCameraControlsState(
                CameraCapabilityPresentation.AVAILABLE,
                demoLight,
                CameraCapabilityPresentation.AVAILABLE,
                pan = true,
                tilt = true,
                zoom = true,
                talkAvailable = true,
                true
            )
            return cached
        }
        if (target.homeAssistant != null) {
            register(HomeAssistantClient(
                target.homeAssistant.baseUrl,
                target.homeAssistant.token,
                context,
                target.homeAssistant.localRoute
            ), { ha = it }, { it.close() })
        }
        if (target.provider != null) {
            register(ProviderRepository(), { provider = it }, { it.close() })
        }
        // A light failure does not abort discovery; it becomes QUERY_ERROR with a failure message.
        runCatching { readLight() }.fold(
            onSuccess = { cached = it },
            onFailure = {
                cached = cached.copy(
                    light = CameraCapabilityPresentation.QUERY_ERROR,
                    lightOn = null,
                    message = connectionFailureMessage(it, R.string.accessory_failed)
                )
            }
        )
        // Any failure here, including one thrown by ensureCurrent, becomes a result rather than an
        // exception.
        val ptzResult = runCatching {
            ensureCurrent()
            val exposedTarget = if (target.frigate != null) {
                // The driver is built from the freshly loaded Frigate record rather than the
                // stored one.
                target.copy(frigate = requireNotNull(currentFrigate()))
            } else target
            val camera = exposedTarget.ptzDriver(context)
            if (camera != null) register(
                camera,
                { driver = it },
                { it.close() }
            ).discover().run { Triple(panTilt, panTilt, zoom) }
            else {
                val providerTarget = exposedTarget.provider
                when {
                    providerTarget?.shinobi != null || providerTarget?.scrypted != null -> {
                        val state = requireNotNull(provider).capabilities(requireNotNull(providerTarget))
                        Triple(state.pan, state.tilt, state.zoom)
                    }

                    else -> null
                }
            }
        }
        // Example: a failure gives QUERY_ERROR, null gives NOT_IMPLEMENTED, (false, false, false)
        // gives NOT_EXPOSED and (true, true, false) gives AVAILABLE with zoom false.
        cached = cached.copy(
            ptz = when {
                ptzResult.isFailure -> CameraCapabilityPresentation.QUERY_ERROR
                ptzResult.getOrNull() == null -> CameraCapabilityPresentation.NOT_IMPLEMENTED
                !ptzResult.getOrThrow()!!.first && !ptzResult.getOrThrow()!!.second &&
                    !ptzResult.getOrThrow()!!.third -> CameraCapabilityPresentation.NOT_EXPOSED

                else -> CameraCapabilityPresentation.AVAILABLE
            },
            talkAvailable = target.frigate != null && target.frigateCamera != null,
            pan = ptzResult.getOrNull()?.first == true,
            tilt = ptzResult.getOrNull()?.second == true,
            zoom = ptzResult.getOrNull()?.third == true,
            message = ptzResult.exceptionOrNull()?.let {
                // A PTZ error replaces the message; otherwise the light step's message is kept.
                connectionFailureMessage(it, R.string.accessory_failed)
            } ?: cached.message
        )
        // Rethrows a stop or source change that the runCatching above turned into QUERY_ERROR.
        ensureCurrent()
        return cached
    }

    override fun setLight(enabled: Boolean): LiveCameraControlsState {
        workerOnly()
        ensureCurrent()
        // Only a light that discover or a refresh reported as AVAILABLE may be switched.
        require(cached.light == CameraCapabilityPresentation.AVAILABLE)
        if (demo) {
            demoLight = enabled
            cached = cached.copy(lightOn = enabled)
            return cached
        }
        val entity = requireNotNull(lightEntity)
        // Requeries live rows so the same single light must still exist and support both on and
        // off.
        val row = lightRows().singleOrNull() ?: throw IOException("Camera light unavailable")
        require(row.entityId == entity && row.enabled != null && row.canOn && row.canOff)
        ensureCurrent()
        if (target.homeAssistant != null) requireNotNull(ha).setCameraBuiltin(requireNotNull(target.haEntity), entity, enabled)
        else {
            val source = requireNotNull(target.provider)
            require(source.scrypted != null)
            requireNotNull(provider).setAccessory(source, "light", enabled, false)
        }
        ensureCurrent()
        // readLight updates lightEntity; on a mismatch the exception leaves cached unchanged.
        val refreshed = readLight()
        if (lightEntity != entity || refreshed.light != CameraCapabilityPresentation.AVAILABLE ||
            refreshed.lightOn != enabled
        ) throw IllegalArgumentException("Camera light not confirmed")
        cached = refreshed
        return cached
    }

    override fun movePtz(direction: String) {
        workerOnly()
        ensureCurrent()
        // Requires pro access, available PTZ and the axis for the direction; unknown directions
        // fail.
        require(PremiumRuntime.pro() && cached.ptz == CameraCapabilityPresentation.AVAILABLE)
        require(
            when (direction) {
                "left", "right" -> cached.pan
                "up", "down" -> cached.tilt
                "in", "out" -> cached.zoom
                else -> false
            }
        )
        // A driver handles the move when present; otherwise the provider gets "in" and "out" as
        // "zoom_in" and "zoom_out".
        driver?.move(direction) ?: requireNotNull(provider).ptz(
            requireNotNull(target.provider),
            if (direction == "in") "zoom_in" else if (direction == "out") "zoom_out" else direction
        )
        ensureCurrent()
    }

    override fun stopPtz() {
        workerOnly()
        // Skips ensureCurrent, so a stop still goes through after the source changes, but not
        // after closing.
        if (!closed) driver?.stop()
    }

    internal fun cancel() {
        val camera: CameraPtzDriver?
        val home: HomeAssistantClient?
        val source: ProviderRepository?
        synchronized(lock) {
            // Repeated calls return here, so clients are closed at most once.
            if (closed) return
            closed = true
            camera = driver
            home = ha
            source = provider
            driver = null
            ha = null
            provider = null
        }
        // Each close runs separately with errors swallowed, so one failure does not skip the
        // others.
        runCatching { camera?.close() }
        runCatching { home?.close() }
        runCatching { source?.close() }
    }

    override fun close() {
        // Unlike cancel, close must run off the main thread.
        workerOnly()
        cancel()
    }
}

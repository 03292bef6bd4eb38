/*
 * Runs a live camera's light, PTZ and talk controls as a session that publishes one immutable
 * state snapshot, replaced on each change and pushed to onChanged. Most entry points are moved
 * onto the main looper through ui. Slow access work (creating the access, discovery, commands)
 * runs on a one-thread worker and posts its results back. Each activation or suspension bumps
 * generation, and posted results are dropped unless their token still matches and the session is
 * still active, not closing or closed, and allowed. Retired accesses are queued and closed on the
 * worker; activate must precede commands, and close is final.
 */
package com.fenberix.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * The access is built lazily through accessFactory when a generation starts, not at construction;
 * talk is optional and is driven directly unless the session is simulated.
 */
class LiveCameraControlSession(
    private val context: Context,
    private val target: CameraControlTarget,
    private val allowed: () -> Boolean,
    private val talk: LiveCameraTalk? = null,
    private val accessFactory: () -> LiveCameraControlAccess = { NativeLiveCameraControlAccess(context, target) }
) : LiveCameraControlPort {
    private val main = Handler(Looper.getMainLooper())
    // One thread with an unbounded queue, so activation, commands and stopPtz run one at a time in
    // submission order; suspendSession clears this queue.
    private val worker = ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.MILLISECONDS,
        LinkedBlockingQueue()
    )
    // Guards installing access against suspendSession detaching it, and guards the closing flag so
    // close runs only once.
    private val accessLock = Any()
    // Accesses detached by suspendSession wait here until a worker task closes them, off the main
    // thread.
    private val retired = ConcurrentLinkedQueue<LiveCameraControlAccess>()
    @Volatile private var active = false
    @Volatile private var closing = false
    @Volatile private var closed = false
    // Token for the current activation; suspendSession increments it so that work started earlier
    // fails its comparison and is discarded.
    @Volatile private var generation = 0L
    @Volatile private var access: LiveCameraControlAccess? = null
    // Only the most recent submit is tracked, so a command overwrites the activation future and
    // only that one is cancelled on suspend.
    private var pending: Future<*>? = null
    // Set per activation for a frigate target in demo mode; talk is then faked with a timer
    // instead of calling talk.
    private var simulated = false
    @Volatile
    override var state: LiveCameraControlsState = LiveCameraControlsState()
        private set
    override var onChanged: ((LiveCameraControlsState) -> Unit)? = null
    override val auxiliaryView: View?
        get() {
            // Demo mode on a frigate target shows no talk view, matching the simulated talk path.
            if (target.frigate != null && DemoMode.active) return null
            return talk?.view
        }
    

    override fun activate() = ui {
        // Repeated activate calls while active are ignored, as are calls after close starts or
        // while not allowed.
        if (closing || closed || active || !allowedNow()) return@ui
        active = true
        val g = ++generation
        simulated = target.frigate != null && DemoMode.active
        // Loading placeholder; in simulated mode talk is reported ready at once because nothing
        // has to connect.
        emit(
            LiveCameraControlsState(
                busy = true,
                light = CameraCapabilityPresentation.LOADING,
                ptz = CameraCapabilityPresentation.LOADING,
                talkAvailable = simulated || talk != null,
                talkReady = simulated
            )
        )
        // emit runs listener code that may deactivate or close, so the token is checked again
        // before touching talk.
        if (!permitted(g)) return@ui
        if (!simulated) {
            // The callback captures g, so updates from an earlier activation are ignored. When
            // speaking stops with no new message and the shown message was talk_active, it
            // switches to talk_ready; otherwise the old message stays.
            talk?.onChanged = { ready, speaking, message ->
                ui {
                    if (g != generation || closed || !active || !authorized()) return@ui
                    emit(
                        state.copy(
                            talkReady = ready,
                            talking = speaking && ready,
                            message = message ?: if (!speaking && state.message == R.string.frigate_talk_active) {
                                R.string.frigate_talk_ready
                            } else {
                                state.message
                            }
                        )
                    )
                }
            }
            // A talk failure is reported but does not stop light and PTZ discovery below.
            runCatching { talk?.activate() }
                .onFailure {
                    emit(
                        state.copy(
                            talkReady = false,
                            talking = false,
                            message = R.string.frigate_talk_failed
                        )
                    )
                }
        }
        if (!permitted(g)) return@ui
        pending = worker.submit { runActivation(g) }
    }

    private fun runActivation(generation: Long) {
        drainRetired()
        try {
            if (!permitted(generation)) return
            val created = accessFactory()
            // Installing under the lock means suspendSession cannot detach access between the
            // check and the assignment; if the check loses, the new access is closed here instead
            // of leaking.
            val installed = synchronized(accessLock) {
                if (!permitted(generation)) return@synchronized false
                access = created
                true
            }
            if (!installed) {
                created.close()
                return
            }
            // discover may be slow, so the token is checked once more before starting it.
            if (!permitted(generation)) return
            val discovered = created.discover()
            main.post {
                if (generation != this.generation || closed || !active || !authorized()) {
                    return@post
                }
                // Talk support needs both a talk object and discovery's approval, and readiness
                // already set by talk callbacks is kept; for example talkReady true with
                // discovered.talkAvailable false yields false.
                emit(
                    discovered.copy(
                        busy = false,
                        talkAvailable = simulated || (talk != null && discovered.talkAvailable),
                        talkReady = simulated || (state.talkReady && discovered.talkAvailable),
                        talking = false
                    )
                )
            }
        } catch (error: Exception) {
            main.post {
                if (generation != this.generation || closed || !active || !authorized()) {
                    return@post
                }
                emit(
                    state.copy(
                        light = CameraCapabilityPresentation.QUERY_ERROR,
                        lightOn = null,
                        ptz = CameraCapabilityPresentation.QUERY_ERROR,
                        pan = false,
                        tilt = false,
                        zoom = false,
                        busy = false,
                        message = connectionFailureMessage(error, R.string.accessory_failed)
                    )
                )
            }
        } finally {
            // Permission was withdrawn while this generation was running.
            if (generation == this@LiveCameraControlSession.generation && active && !closed && !allowedNow()) {
                main.post {
                    if (generation == this@LiveCameraControlSession.generation && !closed) {
                        suspendSession()
                    }
                }
            }
            drainRetired()
        }
    }

    override fun setLight(enabled: Boolean) = ui {
        // A null lightOn means the state is unknown, so no toggle is sent; asking for the current
        // value is also a no-op.
        if (!authorized() ||
            state.light != CameraCapabilityPresentation.AVAILABLE ||
            state.lightOn == null ||
            state.lightOn == enabled
        ) {
            return@ui
        }
        command(ptz = false) { it.setLight(enabled) }
    }

    override fun movePtz(direction: String) = ui {
        // Each direction needs its own axis capability, such as left or right needing pan; unknown
        // strings are rejected, and the Pro check runs only when everything else passes.
        if (!authorized() ||
            state.busy ||
            state.ptz != CameraCapabilityPresentation.AVAILABLE ||
            !when (direction) {
                "left",
                "right" -> state.pan
                "up",
                "down" -> state.tilt
                "in",
                "out" -> state.zoom
                else -> false
            } ||
            !PremiumRuntime.requirePro(context)
        ) {
            return@ui
        }
        command(ptz = true) {
            it.movePtz(direction)
            // Returning null keeps the current state, with only busy cleared.
            null
        }
    }

    override fun stopPtz() = ui {
        // Stop follows the installed access rather than `state.busy`.
        val current = access ?: return@ui
        // Ignores busy so a stop can follow a running move; it queues behind that move and, being
        // sent with execute, is not tracked in pending.
        if (!worker.isShutdown) worker.execute { runCatching { current.stopPtz() } }
    }

    override fun beginTalk() = ui {
        if (
            !authorized() ||
            state.busy ||
            !state.talkAvailable ||
            !state.talkReady ||
            state.talking
        ) {
            return@ui
        }
        if (simulated) {
            emit(state.copy(talking = true, message = R.string.frigate_talk_active))
            main.removeCallbacks(simulatedTalkEnd)
            // A simulated talk ends by itself after 30 seconds unless endTalk runs first.
            main.postDelayed(simulatedTalkEnd, 30_000L)
        } else {
            runCatching { talk?.begin() }
                .onFailure {
                    emit(state.copy(talking = false, message = R.string.frigate_talk_failed))
                }
        }
    }

    override fun endTalk(): Unit = ui {
        main.removeCallbacks(simulatedTalkEnd)
        if (!simulated) runCatching { talk?.end() }
        if (!closed && state.talking) {
            emit(state.copy(talking = false, message = R.string.frigate_talk_ready))
        }
    }

    override fun onMicrophonePermissionResult() = ui {
        if (!closing && !closed && !simulated) {
            runCatching { talk?.onMicrophonePermissionResult() }
        }
    }

    override fun deactivate() = ui {
        // After close only talk is ended; the state is already cleared.
        if (closed) {
            if (!simulated) runCatching { talk?.end() }
            return@ui
        }
        suspendSession()
    }

    override fun close() {
        // Setting closing under the same lock as access installation makes a racing runActivation
        // see it and close its new access.
        synchronized(accessLock) {
            if (closing) return
            closing = true
        }
        ui {
            if (closed) return@ui
            suspendSession()
            closed = true
            talk?.onChanged = null
            runCatching { talk?.close() }
            onChanged = null
            // Drops every queued post, including the simulated talk timer and worker results not
            // yet run.
            main.removeCallbacksAndMessages(null)
            worker.shutdown()
        }
    }

    // Has a side effect: if permission was withdrawn it suspends the session, so it must run on
    // the main thread.
    private fun authorized(): Boolean {
        if (closing || closed || !active) return false
        if (!allowedNow()) {
            suspendSession()
            return false
        }
        return true
    }

    // An exception from allowed counts as not allowed.
    private fun allowedNow() = runCatching(allowed).getOrDefault(false)

    private fun permitted(token: Long) =
        !closing && !closed && active && token == generation && allowedNow()

    private fun command(
        ptz: Boolean,
        action: (LiveCameraControlAccess) -> LiveCameraControlsState?
    ) {
        if (!authorized() || state.busy) return
        val current = access ?: return
        // The access and token are captured now, so a later suspend makes this command's result
        // stale rather than applying it to a new session.
        val token = generation
        emit(state.copy(busy = true, message = null))
        if (!permitted(token)) return
        pending = worker.submit {
            try {
                // Pro status is checked again on the worker because it may lapse between the tap
                // and execution.
                if (!permitted(token) || (ptz && !PremiumRuntime.pro())) return@submit
                val result = action(current)
                main.post {
                    if (token != generation || closed || !active || !authorized()) return@post
                    // The action result describes only light and PTZ; talk fields are carried over
                    // from the current state.
                    emit(
                        (result ?: state).copy(
                            busy = false,
                            talkAvailable = state.talkAvailable,
                            talkReady = state.talkReady,
                            talking = state.talking
                        )
                    )
                }
            } catch (error: Exception) {
                main.post {
                    if (token != generation || closed || !active || !authorized()) return@post
                    emit(
                        if (ptz) {
                            state.copy(
                                ptz = CameraCapabilityPresentation.QUERY_ERROR,
                                pan = false,
                                tilt = false,
                                zoom = false,
                                busy = false,
                                message = connectionFailureMessage(error, R.string.accessory_failed)
                            )
                        } else {
                            state.copy(
                                light = CameraCapabilityPresentation.STATE_UNKNOWN,
                                lightOn = null,
                                busy = false,
                                message = connectionFailureMessage(error, R.string.accessory_failed)
                            )
                        }
                    )
                }
            } finally {
                // Clears busy when neither branch posted a result, for example a PTZ command
                // skipped because Pro lapsed.
                if (token == generation && active && !closed) {
                    main.post {
                        if (token == generation && !closed &&
                            active && authorized() && state.busy) {
                            emit(state.copy(busy = false))
                        }
                    }
                }
                drainRetired()
            }
        }
    }

    private fun suspendSession() {
        // Deactivating and bumping generation first makes every in-flight post fail its token
        // check.
        active = false
        generation += 1L
        main.removeCallbacks(simulatedTalkEnd)
        pending?.cancel(true)
        pending = null
        // Drops queued commands, including any pending stopPtz.
        worker.queue.clear()
        if (!simulated) {
            runCatching { talk?.end() }
            runCatching { talk?.pause() }
        }
        val current = synchronized(accessLock) {
            access.also { access = null }
        }
        if (current != null) {
            // Cancel a native access before it is drained and closed below.
            (current as? NativeLiveCameraControlAccess)?.cancel()
            retired.add(current)
        }
        // Closing runs on the worker, after whatever task it is currently running.
        if (!worker.isShutdown) worker.execute { drainRetired() }
        emit(LiveCameraControlsState())
    }

    private fun drainRetired() {
        while (true) {
            // Drains until empty; close failures are swallowed so one bad access cannot keep the
            // rest open.
            val current = retired.poll() ?: return
            runCatching { current.close() }
        }
    }

    private fun emit(next: LiveCameraControlsState) {
        state = next
        // The state is assigned before notifying, so listeners that read state see the new
        // snapshot.
        onChanged?.invoke(next)
    }

    private fun ui(action: () -> Unit) {
        // Runs inline on the main thread, so nested calls take effect immediately; from other
        // threads it posts and returns at once.
        if (Looper.myLooper() === Looper.getMainLooper()) action() else main.post(action)
    }

    private val simulatedTalkEnd = Runnable {
        // Checks talking again because the session may have closed or talk already ended before
        // the timer fired.
        if (simulated && !closed && state.talking) endTalk()
    }
}

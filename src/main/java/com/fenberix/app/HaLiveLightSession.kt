/*
 * Throttles live light changes so at most one request is in flight and only the newest pending
 * change is kept. offer stores the change and pump sends it once the clock allows, spacing sends
 * 200 ms apart unless a power change or flush resets the delay. The send callback reports back
 * through complete, which retries busy results after 100 ms and closes the session on failure or
 * when valid() turns false. A pending or active power change makes later option changes be ignored
 * until it is sent.
 */
package com.fenberix.app

internal class HaLiveLightSession(private val clock: HaLightScheduler, private val valid: () -> Boolean, private val send: (HaLightChange, (HaLightResult) -> Unit) -> Unit, private val failed: () -> Unit = {}) {
    private var pending: HaLightChange? = null
    private var active: HaLightChange? = null
    private var lastSent: HaLightChange? = null
    private var inFlight = false
    private var scheduled = false
    private var nextAt = 0L
    private var stopped = false
    private var serial = 0L
    // True while an option change, not a power toggle, is waiting or being sent.
    val hasSettingsWork get() = !stopped && (pending?.let { it.enabled == null } == true || active?.let { it.enabled == null } == true)

    fun offer(change: HaLightChange) {
        if (stopped || (change.enabled == null && (pending?.enabled != null || active?.enabled != null))) return
        // A power command is sent without waiting for the throttle delay.
        if (change.enabled != null) { clock.cancel(); scheduled = false; nextAt = clock.now() }
        pending = change; pump()
    }

    fun flush() {
        if (stopped) return
        nextAt = clock.now(); clock.cancel(); scheduled = false; pump()
    }

    fun close() { stopped = true; pending = null; clock.cancel(); scheduled = false }

    private fun arm(delay: Long) {
        if (scheduled || stopped) return
        scheduled = true
        clock.post(delay) { scheduled = false; pump() }
    }

    private fun pump() {
        if (stopped || inFlight) return
        if (!valid()) { close(); failed(); return }
        val current = pending ?: return
        // Option changes equal to the last one sent are dropped.
        if (current.enabled == null && current == lastSent) { pending = null; return }
        val wait = nextAt - clock.now()
        if (wait > 0) { arm(wait); return }

        pending = null
        inFlight = true
        active = current
        nextAt = clock.now() + 200
        val requestSerial = ++serial
        fun complete(result: HaLightResult) {
            // Ignores late or repeated callbacks, including any from a request older than the
            // latest serial.
            if (!inFlight || serial != requestSerial) return
            inFlight = false; active = null
            if (stopped) return
            when (result) {
                HaLightResult.Success -> { lastSent = current; pump() }
                // A newer pending change wins over the busy one being retried.
                HaLightResult.Busy -> { if (pending == null) pending = current; arm(100) }
                HaLightResult.Failed -> { close(); failed() }
            }
        }
        try { send(current, ::complete) } catch (_: Exception) { complete(HaLightResult.Failed) }
    }
}

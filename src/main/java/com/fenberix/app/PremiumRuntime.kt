/*
 * Answers the app's premium questions. Pro comes only from the billing controller, loaded by
 * reflection at process start; with no controller, pro() is false. The free tier's camera and
 * history limits are FreemiumAccess's, and allow() follows the one-time unlock's trial rules in
 * PremiumAccess.kt, a trial that the first decoded live video starts.
 */
package com.fenberix.app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent

internal object PremiumRuntime {
    @Volatile private var delegate: PremiumRuntimeDelegate? = null
    private var attempted = false

    /**
     * attempted is set before loading, so a missing class, wrong type or failing constructor
     * leaves delegate null and is never retried.
     */
    @Synchronized
    fun initialize(application: Application) {
        if (attempted) return
        attempted = true
        delegate = runCatching {
            Class.forName("com.fenberix.app.PlayAccessController")
                .getDeclaredConstructor(Application::class.java)
                .newInstance(application) as PremiumRuntimeDelegate
        }.getOrNull()
    }

    fun pro(): Boolean = delegate?.hasPro() == true

    fun supportIdentifier(): String? = delegate?.supportIdentifier()

    fun adsFreeConfirmed(): Boolean = delegate?.adsFreeConfirmed() == true

    /**
     * Opens the paywall. It needs the billing controller, so without one nothing opens.
     */
    fun show(context: Context) {
        if (delegate == null) return
        context.startActivity(screen(context, "com.fenberix.app.PremiumAccessActivity"))
    }

    /**
     * True with Pro. Otherwise the paywall opens and the answer is false.
     */
    fun requirePro(context: Context): Boolean = granted(context, pro(), true)

    /**
     * Pro allows any camera; the free tier allows the first cameras of the saved camera order
     * (FreemiumAccess). With prompt, a refusal opens the paywall.
     */
    fun camera(context: Context, key: String, prompt: Boolean = true): Boolean {
        val now = System.currentTimeMillis()
        return granted(
            context,
            key.isNotBlank() && (
                pro() || FreemiumAccess(privateBuild = false, entitlement = null)
                    .cameraAllowed(key, CameraArrangementStore(context).savedOrder(), now)
                ),
            prompt,
        )
    }

    /**
     * Pro lifts the free history window, but as in FreemiumAccess a non-positive or future time
     * is refused even with Pro. With prompt, a refusal opens the paywall.
     */
    fun history(context: Context, timeMs: Long, prompt: Boolean = true): Boolean {
        val now = System.currentTimeMillis()
        return granted(
            context,
            if (pro()) timeMs in 1..now
            else FreemiumAccess(privateBuild = false, entitlement = null).historyAllowed(timeMs, now),
            prompt,
        )
    }

    /**
     * Media use outside a single camera or recording, such as alert monitoring. Pro allows it;
     * otherwise the trial state decides. No grant record exists besides the billing controller, so
     * premiumState gets none and Purchased comes through pro().
     */
    fun allow(context: Context, live: Boolean, prompt: Boolean): Boolean =
        granted(context, pro() || premiumMayUseMedia(trialState(context), live), prompt)

    /**
     * Called on each first decoded frame of live video. The first one starts the trial; demo
     * video is not real video and starts none.
     */
    @Synchronized
    fun decodedLive(context: Context) {
        // A damaged record never lets a new trial start.
        val existing = runCatching { trial(context) }.getOrElse { return }
        val started = startPremiumTrial(existing, !DemoMode.active, System.currentTimeMillis())
        if (started != null && started != existing) save(context, started)
    }

    /**
     * The demo entry's title, or null inside the demo or when this build has no demo server,
     * because the demo process cannot start without one.
     */
    fun demoTitle(context: Context): String? {
        if (DemoMode.active) return null
        if (runCatching { Class.forName("com.fenberix.app.DemoNvrServer") }.isFailure) return null
        return context.getString(R.string.demo_entry)
    }

    /**
     * Starts the demo, whose screen runs in the ":demo" process.
     */
    fun showDemo(context: Context) {
        context.startActivity(screen(context, "com.fenberix.app.DemoActivity"))
    }

    private fun screen(context: Context, name: String): Intent =
        Intent().setClassName(context, name).apply {
            if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

    private fun granted(context: Context, allowed: Boolean, prompt: Boolean): Boolean {
        if (!allowed && prompt) show(context)
        return allowed
    }

    /**
     * Each check records the time seen, so a clock later set back shows as VerificationRequired.
     * A damaged record cannot be trusted either, and gives the same state.
     */
    @Synchronized
    private fun trialState(context: Context): PremiumState {
        val now = System.currentTimeMillis()
        val trial = runCatching { trial(context) }.getOrElse { return PremiumState.VerificationRequired }
        val observed = trial?.observe(now)
        if (observed != null && observed != trial) save(context, observed)
        return premiumState(privateBuild = false, trial = trial, grant = null, now = now)
    }

    /**
     * Null when no trial was ever stored. A record that PremiumTrial refuses, or that is only
     * partly stored, throws.
     */
    private fun trial(context: Context): PremiumTrial? {
        val stored = context.getSharedPreferences("fenberix-premium", Context.MODE_PRIVATE)
        if (listOf("trialStartedAt", "trialEndsAt", "trialLastSeenAt").none(stored::contains)) return null
        return PremiumTrial(
            stored.getLong("trialStartedAt", 0L),
            stored.getLong("trialEndsAt", 0L),
            stored.getLong("trialLastSeenAt", 0L),
        )
    }

    private fun save(context: Context, trial: PremiumTrial) {
        context.getSharedPreferences("fenberix-premium", Context.MODE_PRIVATE).edit()
            .putLong("trialStartedAt", trial.startedAt)
            .putLong("trialEndsAt", trial.endsAt)
            .putLong("trialLastSeenAt", trial.lastSeenAt)
            .apply()
    }
}

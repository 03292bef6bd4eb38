/*
 * Tracks Pro access and home banner state from Play Billing, or from the test override, and
 * rebuilds screens when either changes. Lifecycle callbacks hold the resumed activity weakly and
 * restart a one-second main-thread tick. The tick rechecks access, compares it with the snapshot
 * stored for that activity and recreates the activity on a change. Pausing the foreground activity
 * stops the tick and offer recovery. Billing updates send a completed purchase back to
 * MainActivity.
 */
package com.fenberix.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.lang.ref.WeakReference
import java.util.WeakHashMap

internal class PlayAccessController(private val app: Application) :
    PremiumRuntimeDelegate, Application.ActivityLifecycleCallbacks {
    companion object {
        @Volatile
        internal var instance: PlayAccessController? = null
    }

    private data class AccessSnapshot(val pro: Boolean, val banner: ProHomeBanner)

    private val handler = Handler(Looper.getMainLooper())
    val billing = PlayBillingRepository(app)
    private val offerNetwork = ProBillingNetworkRecovery(app, { billing.recoverAfterNetwork() })
    private var foreground: WeakReference<Activity> = WeakReference(null)
    /**
     * Weak keys let destroyed activities be collected, and each value is the access state the
     * activity last rendered with.
     */
    private val renderedAccess = WeakHashMap<Activity, AccessSnapshot>()
    private val tick = object : Runnable {
        override fun run() {
            val activity = foreground.get() ?: return
            billing.checkAccess()
            AdsRuntime.refreshEligibility()
            val pro = hasPro()
            val banner = homeBanner()
            // put returns the previous snapshot, and when an activity has none yet, the current
            // state is stored without a recreate.
            val old = renderedAccess.put(activity, AccessSnapshot(pro, banner))
            val proChanged = old != null && pro != old.pro
            // Ownership changes recreate any screen; banner changes only recreate the launcher.
            val bannerChanged = old != null && banner != old.banner
            // PremiumAccessActivity is never recreated here, and finishing or destroyed activities
            // are skipped.
            if ((proChanged || (bannerChanged && activity is MainActivity)) &&
                activity !is PremiumAccessActivity && !activity.isFinishing &&
                !activity.isDestroyed
            ) {
                activity.recreate()
            }
            // Reschedules itself, so the chain ends only when onActivityPaused removes it or the
            // early return finds no foreground activity.
            handler.postDelayed(this, 1_000)
        }
    }

    init {
        instance = this
        billing.observe {
            AdsRuntime.refreshEligibility()
            returnHomeAfterPurchase()
        }
        app.registerActivityLifecycleCallbacks(this)
    }

    override fun supportIdentifier(): String? = billing.supportIdentifier()

    // Test Pro access overrides the Billing result.
    override fun adsFreeConfirmed(): Boolean =
        !GithubTestProAccess.enabled(app) && billing.adsFreeConfirmed()

    /**
     * Test access wins, and otherwise the Freemium rules decide from the current entitlement at
     * the current wall-clock time.
     */
    override fun hasPro(): Boolean =
        GithubTestProAccess.enabled(app) ||
            FreemiumAccess(
                privateBuild = false,
                entitlement = billing.entitlement,
            ).hasPro(System.currentTimeMillis())

    override fun homeBanner(): ProHomeBanner =
        if (GithubTestProAccess.enabled(app)) {
            ProHomeBanner.Hidden
        } else {
            proHomeBanner(
                privateBuild = false,
                entitlement = billing.entitlement,
                now = System.currentTimeMillis(),
            )
        }

    override fun refresh() = billing.refresh()

    private fun snapshot() = AccessSnapshot(hasPro(), homeBanner())

    private fun returnHomeAfterPurchase() {
        val current = foreground.get() ?: return
        // Only these three screens navigate, and consumePurchaseCompletion is evaluated last, so
        // the completion is consumed only when the activity is alive to start MainActivity.
        when (current) {
            is PremiumAccessActivity,
            is ProConfirmationActivity,
            is MainActivity,
            -> if (!current.isFinishing && !current.isDestroyed &&
                billing.consumePurchaseCompletion()
            ) {
                // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and drops the
                // activities above it.
                current.startActivity(
                    Intent(current, MainActivity::class.java)
                        .setAction("com.fenberix.app.PRO_PURCHASED")
                        .addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP,
                        ),
                )
                Toast.makeText(app, app.getString(R.string.pro_active), Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onActivityResumed(activity: Activity) {
        foreground = WeakReference(activity)
        // Removing before posting keeps at most one tick chain queued across repeated resumes.
        handler.removeCallbacks(tick)
        handler.post(tick)
        // Offers load and network recovery run only while a purchase screen is in front.
        if (activity is PremiumAccessActivity || activity is ProConfirmationActivity) {
            if (billing.configured) billing.loadOffers()
            offerNetwork.start()
        } else {
            billing.leaveOffers()
            offerNetwork.stop()
        }
        refresh()
        // Posted so the purchase check runs on a later main-loop pass, after this callback
        // returns.
        handler.post { returnHomeAfterPurchase() }
    }

    override fun onActivityPaused(activity: Activity) {
        // Ignores a pause from an activity that is no longer the recorded foreground, so a late
        // pause cannot stop the tick of a newer screen.
        if (foreground.get() === activity) {
            foreground.clear()
            handler.removeCallbacks(tick)
            offerNetwork.stop()
            billing.cancelOfferRecovery()
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // The baseline that the tick compares against for this activity.
        renderedAccess[activity] = snapshot()
    }

    override fun onActivityDestroyed(activity: Activity) {
        renderedAccess.remove(activity)
    }
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
}

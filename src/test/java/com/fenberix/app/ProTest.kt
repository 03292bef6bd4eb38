/*
 * Drives Pro access and ads through the launcher and paywall activities, then checks the pure
 * rules behind them with fixed clocks. Those rules cover ad requests, store entitlement and
 * banner, plan savings, and premium state with a trial and a one-time grant. Activity tests reach
 * Settings through settings() and follow each started activity with next().
 */
package com.fenberix.app

import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Pro access and ads as a user reaches them from Settings, with billing unpaid and no ad served. */
@RunWith(RobolectricTestRunner::class)
class ProTest : LauncherTest() {
    /**
     * Launches MainActivity, leaves the welcome screen through its explore button and opens
     * Settings; each tap idles the main looper.
     */
    private fun settings() = launch().apply { tap(text(R.string.welcome_explore)); tap(Tab.Settings.label) }

    @Test
    fun paywallFromSettingsShowsThePlansOfAnUnconfiguredStore() {
        settings().tap(text(R.string.pro_view))
        // next() fails unless the last requested activity is PremiumAccessActivity, then starts
        // it.
        val paywall = next(PremiumAccessActivity::class.java)
        listOf(R.string.pro_monthly, R.string.pro_annual, R.string.pro_lifetime, R.string.pro_unconfigured)
            .forEach { assertTrue(paywall.shows(text(it))) }
        // With no store key, restore is off; the demo button starts the demo.
        assertFalse(paywall.window.decorView.findViewWithTag<View>("premium-restore").isEnabled)
        paywall.window.decorView.findViewWithTag<View>("premium-demo").performClick()
        assertEquals(DemoActivity::class.java.name, shadowOf(paywall).nextStartedActivity.component?.className)
        paywall.tap(text(R.string.pro_free))
        assertTrue(paywall.isFinishing)
    }

    @Test
    fun aFinishedPurchaseDrawsTheLauncherAgain() {
        val launcher = launch()
        // This is the controller that start() recorded for this exact instance, so newIntent
        // reaches the running launcher.
        val controller = controller(launcher)
        controller.newIntent(Intent(context, MainActivity::class.java).setAction("com.fenberix.app.PRO_PURCHASED"))
        idle()
        // assertNotSame compares identity: after the purchase intent and an idle, the controller
        // holds a new MainActivity.
        assertNotSame(launcher, controller.get())
    }

    @Test
    fun noAdShowsInTheHomeAndThePrivacySheetIsReachable() {
        val launcher = launch().apply { tap(text(R.string.welcome_explore)) }
        // findViewWithTag returns null when no view carries the tag, so the home has no ad slot at
        // all.
        assertNull(launcher.window.decorView.findViewWithTag<View>("ads-native-slot"))
        launcher.tap(Tab.Settings.label)
        launcher.tap(text(R.string.ads_settings_entry))
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        assertTrue(sheet.shows(text(R.string.ads_public_unavailable)))
        assertTrue(sheet.shows(text(R.string.ads_privacy_policy)))
        // Consent was never asked for, so no privacy options are required.
        assertFalse(sheet.shows(text(R.string.ads_privacy_options)))
    }

    @Test
    fun adsRequestPolicyNeedsEveryFlagAndTheCurrentAttachedRequest() {
        // Eight positional flags, and each copy below turns just one of them against ads.
        val open = AdsRequestPolicy(true, true, false, false, false, true, true, true)
        assertTrue(open.allowed)
        listOf(open.copy(adsEnabled = false), open.copy(pro = true), open.copy(demo = true), open.copy(television = true),
            open.copy(consentAllowsAds = false), open.copy(foreground = false)).forEach { assertFalse(it.allowed) }
        // The first two numbers must be equal and the flag true: (3, 3, true) passes, while (2, 3,
        // true) and (3, 3, false) fail.
        assertTrue(open.accepts(3, 3, true))
        assertFalse(open.accepts(2, 3, true))
        assertFalse(open.accepts(3, 3, false))
        // This build serves no public ads.
        assertFalse(open.copy(adsEnabled = BuildConfig.ADS_PUBLIC_SERVING_ENABLED).allowed)
    }

    @Test
    fun storePlansCountAFreshVerificationAndShowTrialDays() {
        val day = 24L * 60 * 60 * 1000
        val now = 10 * day
        // now is 10 days, and the second time is one day and 1 ms later, yet hasPro is already
        // false at now + day.
        val fresh = verifiedStoreEntitlement(now, now + day + 1, trial = true)
        assertTrue(FreemiumAccess(false, fresh).hasPro(now))
        assertFalse(FreemiumAccess(false, fresh).hasPro(now + day))
        assertNull(verifiedStoreEntitlement(5_000L, null))
        // With one day and 1 ms up to that second time, the banner reads Trial(2).
        assertEquals(ProHomeBanner.Trial(2), proHomeBanner(false, fresh, now))
        assertEquals(ProHomeBanner.Free, proHomeBanner(false, null, now))
        // Twelve months at 5,000,000 make 60,000,000, and the annual 48,000,000 saves 12,000,000
        // of that, which is 20 percent.
        assertEquals(20, annualSavingPercent(ProOffer(ProPlan.Monthly, "5 €", 5_000_000, "EUR"), ProOffer(ProPlan.Annual, "48 €", 48_000_000, "EUR")))
        assertFalse(mayInitializeAds(pro = true, configured = true, consentAllowsAds = true))
    }

    @Test
    fun oneTimeUnlockGrantsInItsWindowAndTheTrialEnds() {
        val grant = PremiumGrant(verifiedAt = 100, validUntil = 200)
        // At 150, inside the grant's 100–200 window, the state is Purchased. At 200 it needs
        // verification, though the trial from 1 is still running.
        assertEquals(PremiumState.Purchased, premiumState(false, null, grant, 150))
        assertEquals(PremiumState.VerificationRequired, premiumState(false, PremiumTrial(1, 1 + PREMIUM_TRIAL_MILLIS), grant, 200))
        val trial = startPremiumTrial(null, decodedRealVideo = true, now = 1_000)!!
        assertNull(startPremiumTrial(null, decodedRealVideo = false, now = 1_000))
        assertEquals(PremiumState.TrialActive, premiumState(false, trial, null, 2_000))
        // A trial observed at 5,000 and judged at the earlier time 4,000 needs verification;
        // judged exactly at endsAt, it has expired.
        assertEquals(PremiumState.VerificationRequired, premiumState(false, trial.observe(5_000), null, 4_000))
        assertEquals(PremiumState.TrialExpired, premiumState(false, trial, null, trial.endsAt))
        // Before any trial only live media is allowed, and after it expires not even live.
        assertTrue(premiumMayUseMedia(PremiumState.NotStarted, live = true))
        assertFalse(premiumMayUseMedia(PremiumState.NotStarted, live = false))
        assertFalse(premiumMayUseMedia(PremiumState.TrialExpired, live = true))
    }
}

/*
 * Checks PremiumRuntime's free-tier limits against a Robolectric application's real preferences
 * and saved camera order. The camera limit follows the saved order, and history is bounded by age.
 * The trial is driven by decodedLive and by writing the premium preferences directly. bind writes
 * PremiumRuntime's static delegate field by reflection, and every test ends with
 * bindBilling(null).
 */
package com.fenberix.app

import android.content.Context
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The premium rules through PremiumRuntime while billing answers unpaid: nothing is purchased
 * under test, so pro() is false.
 */
@RunWith(RobolectricTestRunner::class)
class PremiumRuntimeTest {
    /**
     * A getter, so each use asks Robolectric for the running test's application instead of keeping
     * one from construction.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * One hour in milliseconds: 60 × 60 × 1,000 = 3,600,000.
     */
    private val hour = 60L * 60L * 1_000L

    @After
    fun unbind() = bindBilling(null)

    @Test
    fun freeTierAllowsOnlyTheFirstThreeCamerasOfTheSavedOrder() {
        val keys = listOf("a", "b", "c", "d").map { CameraArrangement.key("ip", "", it) }
        CameraArrangementStore(context).saveOrder(keys)
        // With four saved keys, index 2 is the third and is allowed, while index 3, the fourth, is
        // refused.
        assertTrue(PremiumRuntime.camera(context, keys[2], false))
        assertFalse(PremiumRuntime.camera(context, keys[3], false))
    }

    @Test
    fun freeTierHistoryReachesBackOneDayAndNeverIntoTheFuture() {
        val now = System.currentTimeMillis()
        // 23 hours back is allowed and 25 hours back is not, so the limit lies between them; an
        // hour ahead is refused even though it is recent.
        assertTrue(PremiumRuntime.history(context, now - 23 * hour, false))
        assertFalse(PremiumRuntime.history(context, now - 25 * hour, false))
        assertFalse(PremiumRuntime.history(context, now + hour, false))
    }

    @Test
    fun firstDecodedLiveVideoStartsTheTrialThatAllowsMonitoringUntilItEnds() {
        assertFalse(PremiumRuntime.allow(context, false, false))
        PremiumRuntime.decodedLive(context)
        assertTrue(PremiumRuntime.allow(context, false, false))
        // A trial started three days and a minute ago has ended.
        val started = System.currentTimeMillis() - PREMIUM_TRIAL_MILLIS - 60_000L
        // The record now ends one minute before now: ends = started + PREMIUM_TRIAL_MILLIS = now −
        // 60,000, and last seen equals the start.
        context.getSharedPreferences("fenberix-premium", Context.MODE_PRIVATE).edit()
            .putLong("trialStartedAt", started)
            .putLong("trialEndsAt", started + PREMIUM_TRIAL_MILLIS)
            .putLong("trialLastSeenAt", started)
            .commit()
        assertFalse(PremiumRuntime.allow(context, false, false))
    }

    @Test
    fun aDamagedTrialRecordLetsNoNewTrialStart() {
        // Only an end time of 1 is written, with no start time.
        context.getSharedPreferences("fenberix-premium", Context.MODE_PRIVATE).edit()
            .putLong("trialEndsAt", 1L)
            .commit()
        PremiumRuntime.decodedLive(context)
        assertFalse(PremiumRuntime.allow(context, false, false))
    }

    @Test
    fun aPromptedRefusalOpensThePaywall() {
        bind(UnpaidBilling())
        val keys = listOf("a", "b", "c", "d").map { CameraArrangement.key("ip", "", it) }
        CameraArrangementStore(context).saveOrder(keys)
        // nextStartedActivity removes what it returns, so this proves nothing was started earlier
        // and the activity found below comes from camera().
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        // The two-argument call, unlike the calls passing false, starts PremiumAccessActivity when
        // it refuses.
        assertFalse(PremiumRuntime.camera(context, keys[3]))
        assertEquals(
            "com.fenberix.app.PremiumAccessActivity",
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component?.className,
        )
    }

    /** Test-only unpaid billing, bound in place of the controller PremiumRuntime would load. */
    private class UnpaidBilling : PremiumRuntimeDelegate {
        override fun supportIdentifier(): String? = null
        override fun adsFreeConfirmed() = false
        override fun hasPro() = false
        override fun homeBanner(): ProHomeBanner = ProHomeBanner.Free
        override fun refresh() = Unit
    }

    private fun bind(delegate: PremiumRuntimeDelegate?) {
        bindBilling(null)
        // set(null, …) needs delegate to be a static field, and isAccessible lifts its private
        // access for the write.
        PremiumRuntime::class.java.getDeclaredField("delegate").apply { isAccessible = true }
            .set(null, delegate)
    }
}

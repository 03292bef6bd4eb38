/*
 * Wraps shared refresh state and MainActivity into a no-argument function for
 * recentActivitySummaryCancelRefresh. Because the Ref holders are shared objects, a call sees
 * their values at that moment, not at construction.
 */
package com.fenberix.app

import kotlin.jvm.internal.Ref
import java.util.concurrent.Future

class RecentActivitySummaryCancel(
    private val refreshEpoch: Ref.IntRef,
    private val providerRefreshJob: Ref.ObjectRef<Future<*>?>,
    private val refreshTimeout: Ref.ObjectRef<Runnable?>,
    private val activity: MainActivity
) : kotlin.jvm.functions.Function0<Unit> {
    override fun invoke() {
        activity.recentActivitySummaryCancelRefresh(
            refreshEpoch,
            providerRefreshJob,
            refreshTimeout,
            activity
        )
    }
}

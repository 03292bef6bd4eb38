/*
 * Packages everything the recent-activity summary needs to reload into a function that takes a
 * result callback. It forwards that callback, with every captured value, to
 * MainActivity.recentActivitySummaryRefreshActivity. The Ref holders for the epoch, job, timeout,
 * events, activities, period, window, unread items and speech are the caller's own objects. Writes
 * made during a refresh are therefore visible to the caller and to any RecentActivitySummaryCancel
 * built from the same holders.
 */
package com.fenberix.app

import android.widget.FrameLayout
import android.widget.LinearLayout
import java.util.concurrent.Future
import kotlin.jvm.internal.Ref

/**
 * Non-Ref parameters such as key, allowed and previousConsultation are captured once, so every
 * invocation reuses their construction-time values.
 */
class RecentActivitySummaryRefresh(
    private val refreshEpoch: Ref.IntRef,
    private val activity: MainActivity,
    private val panelApi: FrigateNativeApi,
    private val activeSession: NativeSession,
    private val refreshTimeout: Ref.ObjectRef<Runnable?>,
    private val previousConsultation: Long?,
    private val layout: FrameLayout,
    private val providerRefreshJob: Ref.ObjectRef<Future<*>?>,
    private val panelServers: List<FrigateServer>,
    private val panelProviders: String,
    private val allowed: Set<String>,
    private val openedAt: Ref.LongRef,
    private val availableEvents: Ref.ObjectRef<List<NativeEvent>>,
    private val availableActivities: Ref.ObjectRef<List<ActivityItem>>,
    private val currentRequestedPeriod: Ref.ObjectRef<LocalEventPeriod>,
    private val pendingSinceKey: String,
    private val currentWindow: Ref.ObjectRef<LocalEventWindow>,
    private val periodUnread: Ref.ObjectRef<List<ActivityItem>>,
    private val key: String,
    private val rows: LinearLayout,
    private val summarySpeech: Ref.ObjectRef<List<String>>
) : ((Result<Long>) -> Unit) -> Unit {
    /**
     * recentActivitySummaryRefreshActivity decides whether and when the Result<Long> callback
     * runs.
     */
    override fun invoke(callback: (Result<Long>) -> Unit) {
        activity.recentActivitySummaryRefreshActivity(
            refreshEpoch,
            activity,
            panelApi,
            activeSession,
            refreshTimeout,
            previousConsultation,
            layout,
            providerRefreshJob,
            panelServers,
            panelProviders,
            allowed,
            openedAt,
            availableEvents,
            availableActivities,
            currentRequestedPeriod,
            pendingSinceKey,
            currentWindow,
            periodUnread,
            key,
            rows,
            summarySpeech,
            callback
        )
    }
}

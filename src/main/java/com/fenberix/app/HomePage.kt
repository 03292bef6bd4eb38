package com.fenberix.app

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.jvm.internal.Ref

/*
 * The Home tab's members of MainActivity (HomeTab.kt holds its state): the page, the refresh and
 * cancel of the recent-activity summary that its function objects call, and the scroll host.
 */

/** How long a refresh of the recent activity may take before it is reported failed. */
internal const val ACTIVITY_REFRESH_TIMEOUT_MS = 30_000L

/** The Home tab's page, drawn by the launcher for Tab.Home; null when the activity card is turned off. */
internal fun MainActivity.homePage(): View? = homeTab.page()

/** The Home page on a phone: the recent-activity card. */
internal fun MainActivity.eventStrip(): View = homeTab.strip()

/** The same activity content laid out as a side panel on a wide screen. */
internal fun MainActivity.tabletActivitySidebar(): View = homeTab.sidebar()

/** The ScrollView holding the page, if there is one. */
internal fun MainActivity.Companion.recentActivitySummaryScrollHost(page: LinearLayout): ScrollView? =
    generateSequence(page.parent) { it.parent }.filterIsInstance<ScrollView>().firstOrNull()

/** An activity entry of an event; an event without a start time has none. */
internal fun activityItem(event: NativeEvent): ActivityItem? = event.startTime?.let { start ->
    ActivityItem(event.id, event.camera, start, EventFacts(event.objectLabel.ifBlank { event.label }, event.subLabel, event.description))
}

/**
 * Sets the window of the requested period (a since-consultation window starts at the pending start,
 * else at previousConsultation), its items newer than the consultation stored under key as unread,
 * and the sentences that speak its summary.
 */
internal fun MainActivity.applyActivityWindow(
    previousConsultation: Long?,
    pendingSinceKey: String,
    key: String,
    allowed: Set<String>,
    nowMillis: Long,
    items: List<ActivityItem>,
    period: LocalEventPeriod,
    currentWindow: Ref.ObjectRef<LocalEventWindow>,
    periodUnread: Ref.ObjectRef<List<ActivityItem>>,
    summarySpeech: Ref.ObjectRef<List<String>>,
) {
    val prefs = homeTab.prefs()
    val window = ActivityListeningScope.window(period, nowMillis, previousConsultation, prefs.getLong(pendingSinceKey, 0L))
    currentWindow.element = window
    val now = nowMillis / 1000.0
    val start = window.startMillis / 1000.0
    val consulted = prefs.getLong(key, 0L)
    periodUnread.element = localSummaryEvents(items, allowed, now, start).filter { it.startTime * 1000 > consulted }
    summarySpeech.element = localEventSummarySpeech(this, summarizeLocalEvents(items, allowed, now, start), window.period, ::cameraLabel)
}

/**
 * Refreshes the recent activity: the events since the earliest start any period may need are
 * fetched from the Frigate servers on the Home tab's loader, then on the main thread the cells are
 * written, rows drawn again (the page keeping its scroll) and the refresh time reported through
 * callback. A refresh of an older epoch (cancelled, timed out, or replaced) reports nothing; the
 * timeout and any failure report Result.failure.
 */
internal fun MainActivity.recentActivitySummaryRefreshActivity(
    refreshEpoch: Ref.IntRef,
    activity: MainActivity,
    panelApi: FrigateNativeApi,
    activeSession: NativeSession,
    refreshTimeout: Ref.ObjectRef<Runnable?>,
    previousConsultation: Long?,
    layout: FrameLayout,
    providerRefreshJob: Ref.ObjectRef<Future<*>?>,
    panelServers: List<FrigateServer>,
    panelProviders: String,
    allowed: Set<String>,
    openedAt: Ref.LongRef,
    availableEvents: Ref.ObjectRef<List<NativeEvent>>,
    availableActivities: Ref.ObjectRef<List<ActivityItem>>,
    currentRequestedPeriod: Ref.ObjectRef<LocalEventPeriod>,
    pendingSinceKey: String,
    currentWindow: Ref.ObjectRef<LocalEventWindow>,
    periodUnread: Ref.ObjectRef<List<ActivityItem>>,
    key: String,
    rows: LinearLayout,
    summarySpeech: Ref.ObjectRef<List<String>>,
    callback: (Result<Long>) -> Unit,
) {
    // A refresh still running is replaced by this one.
    recentActivitySummaryCancelRefresh(refreshEpoch, providerRefreshJob, refreshTimeout, activity)
    val epoch = refreshEpoch.element
    val timeout = Runnable {
        if (epoch != refreshEpoch.element) return@Runnable
        recentActivitySummaryCancelRefresh(refreshEpoch, providerRefreshJob, refreshTimeout, activity)
        callback(Result.failure(TimeoutException("The recent activity did not arrive in time")))
    }
    refreshTimeout.element = timeout
    activity.mainHandler.postDelayed(timeout, ACTIVITY_REFRESH_TIMEOUT_MS)
    val pending = activity.homeTab.prefs().getLong(pendingSinceKey, 0L)
    providerRefreshJob.element = activity.homeTab.loader.submit {
        val now = System.currentTimeMillis()
        val fetched = runCatching {
            // The summary belongs to the servers it was opened with: a change of servers fails it.
            check(frigateServersSignature(FrigateServerStore(activity).load()) == panelProviders) { "The Frigate servers changed" }
            val since = ActivityListeningScope.refreshStartMillis(now, previousConsultation, pending) / 1000.0
            val result = CompletableFuture<Result<List<NativeEvent>>>()
            panelApi.loadActivityEvents(activeSession.token) { result.complete(it) }
            result.get(ACTIVITY_REFRESH_TIMEOUT_MS, TimeUnit.MILLISECONDS).getOrThrow()
                .filter { (it.startTime ?: 0.0) >= since }
        }
        activity.runOnUiThread {
            if (epoch != refreshEpoch.element || activity.isDestroyed) return@runOnUiThread
            activity.mainHandler.removeCallbacks(timeout)
            refreshTimeout.element = null
            providerRefreshJob.element = null
            fetched.onFailure { callback(Result.failure(it)) }.onSuccess { events ->
                openedAt.element = now
                availableEvents.element = events
                availableActivities.element = events.mapNotNull(::activityItem)
                activity.applyActivityWindow(
                    previousConsultation, pendingSinceKey, key, allowed, now, availableActivities.element,
                    currentRequestedPeriod.element, currentWindow, periodUnread, summarySpeech,
                )
                val page = layout.parent as? LinearLayout
                activity.homeTab.summaryScroll.element = page?.let { MainActivity.recentActivitySummaryScrollHost(it) }?.scrollY ?: 0
                activity.homeTab.redraw(rows)
                if (page != null) layout.post(RecentActivitySummaryScrollTo(layout, activity.homeTab.summaryScroll, page))
                callback(Result.success(now))
            }
        }
    }
}

/** Stops the running refresh: its job and timeout are cancelled and the epoch moves on, so nothing of it arrives. */
internal fun MainActivity.recentActivitySummaryCancelRefresh(
    refreshEpoch: Ref.IntRef,
    providerRefreshJob: Ref.ObjectRef<Future<*>?>,
    refreshTimeout: Ref.ObjectRef<Runnable?>,
    activity: MainActivity,
) {
    refreshEpoch.element++
    providerRefreshJob.element?.cancel(true)
    providerRefreshJob.element = null
    refreshTimeout.element?.let(activity.mainHandler::removeCallbacks)
    refreshTimeout.element = null
}

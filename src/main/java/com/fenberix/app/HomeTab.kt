package com.fenberix.app

import android.content.Context
import android.content.SharedPreferences
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlin.math.ceil
import okhttp3.OkHttpClient

/**
 * The Home tab of the launcher: the recent-activity card (the detections of the saved Frigate
 * servers summarised for the chosen period per category and camera, with the newest previews and
 * what is unread since the last acknowledged briefing) and the spoken activity briefing it opens
 * (ActivityBriefingSheet, with the summary's links, acknowledge, review and the NVR chat).
 * MainActivity keeps one for its lifetime; the page is drawn again from these cells whenever the
 * launcher draws the tab, and each refresh (RecentActivitySummaryRefresh) writes them.
 */
internal class HomeTab(private val activity: MainActivity) : DefaultLifecycleObserver {
    internal val loader: ExecutorService = Executors.newSingleThreadExecutor()
    private val http = OkHttpClient()

    /** The activity shown by the card and the briefing. */
    val openedAt = Ref.LongRef()
    val events = Ref.ObjectRef<List<NativeEvent>>().apply { element = emptyList() }
    val activities = Ref.ObjectRef<List<ActivityItem>>().apply { element = emptyList() }
    val period = Ref.ObjectRef<LocalEventPeriod>().apply { element = LocalEventPeriod.Last24Hours }
    val window = Ref.ObjectRef<LocalEventWindow>().apply { element = LocalEventWindow(LocalEventPeriod.Last24Hours, 0L, 0L) }
    val unread = Ref.ObjectRef<List<ActivityItem>>().apply { element = emptyList() }
    val speech = Ref.ObjectRef<List<String>>().apply { element = emptyList() }

    /** Where the page was scrolled before its card was drawn again. */
    val summaryScroll = Ref.IntRef()

    // The page's own refresh; each briefing has its own.
    private val pageEpoch = Ref.IntRef()
    private val pageJob = Ref.ObjectRef<Future<*>?>()
    private val pageTimeout = Ref.ObjectRef<Runnable?>()

    /** The saved Frigate servers the activity comes from, their API and the cameras the user may see. */
    private class Panel(
        val servers: List<FrigateServer>,
        val api: MultiFrigateApi,
        val session: NativeSession,
        val allowed: Set<String>,
        val signature: String,
    )

    private var panel: Panel? = null
    private var loading = false
    private var failed = false
    private var pageRows: LinearLayout? = null
    private var briefing: ActivityBriefingSheet? = null
    private var briefingRows: LinearLayout? = null
    private var briefingSince: Long? = null
    private var briefingSentences: List<String> = emptyList()

    init {
        activity.lifecycle.addObserver(this)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        RecentActivitySummaryCancel(pageEpoch, pageJob, pageTimeout, activity).invoke()
        briefing?.dismiss()
        loader.shutdownNow()
    }

    internal fun prefs(): SharedPreferences = activity.getSharedPreferences("fenberix-native", Context.MODE_PRIVATE)

    private fun settings(): SharedPreferences = activity.getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE)

    /** The time of the last acknowledged briefing, null before the first. */
    private fun consultation(): Long? = prefs().getLong(CONSULTED_KEY, 0L).takeIf { it > 0L }

    // ---- the page ----

    /** The tab's page: the activity card, or on a wide screen the same as a side panel; null when turned off. */
    fun page(): View? {
        if (!settings().getBoolean("showHomeEvents", !TelevisionMode.enabled(activity))) return null
        period.element = LocalEventPeriod.fromPreference(settings().getString(PERIOD_KEY, null))
        val wide = activity.resources.configuration.smallestScreenWidthDp >= 600
        return (if (wide) RefreshHomeSidebarRef(activity) else RefreshHomeEventStripRef(activity)).invoke()
    }

    /** The activity card in its frame; each visit loads the newest activity unless a load is running. */
    fun strip(): View {
        val layout = FrameLayout(activity).apply { tag = "home-activity" }
        val rows = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            tag = PAGE_ROWS
        }
        layout.addView(rows, FrameLayout.LayoutParams(-1, -2))
        pageRows = rows
        fill(rows)
        if (!loading) load(layout, rows)
        return layout
    }

    /**
     * The Home Assistant blocks below the activity card, when a dashboard source is saved: the
     * summary and the rooms of its dashboard's pages (HaHomeBlockView), from states read on the
     * loader. A room opens the dashboard on its page, behind the dashboard's pro gate.
     */
    fun haBlocks(): View? {
        val source = runCatching { HaDashboardSource.saved(activity).firstOrNull() }.getOrNull() ?: return null
        val ui = ConnectionFormUi(activity)
        val blocks = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            tag = "home-ha-blocks"
            setPadding(0, activity.dp(16), 0, 0)
            addView(ui.text(activity.getString(R.string.ha_home_blocks), 16))
        }
        val columns = if (activity.resources.configuration.screenWidthDp >= 600) 6 else 3
        loader.execute {
            val read = runCatching {
                val store = HaDashboardStore(activity, source.layoutBase)
                val states = source.client(activity).use { it.states() }.associateBy { it.entityId }
                Triple(store, store.document(columns), states)
            }
            activity.runOnUiThread {
                if (activity.isDestroyed || !blocks.isAttachedToWindow) return@runOnUiThread
                val (store, doc, states) = read.getOrElse {
                    blocks.addView(ui.text(activity.getString(R.string.ha_dashboard_failed), 13).apply { tag = "home-ha-blocks-error" })
                    return@runOnUiThread
                }
                val refs = haHomeRefBody(doc.pages)
                listOf("summary" to R.string.ha_home_summary, "rooms" to R.string.ha_home_rooms).forEach { (kind, title) ->
                    blocks.addView(ui.text(activity.getString(title), 13))
                    blocks.addView(HaHomeBlockView(activity, HaDashboardModule(kind, "", 0, 0, columns, 1, title = activity.getString(title), kind = kind, body = refs),
                        doc, states, false, false, { !activity.isDestroyed }, { page ->
                            if (HaDashboardAccess.require(activity) && store.saveDocument(doc.select(page))) {
                                activity.startActivity(android.content.Intent(activity, HomeAssistantDashboardActivity::class.java))
                            }
                        }), LinearLayout.LayoutParams(-1, -2))
                }
            }
        }
        return blocks
    }

    /** The same activity content as a fixed-width panel at the start of a wide screen. */
    fun sidebar(): View = LinearLayout(activity).apply {
        tag = "home-activity-sidebar"
        addView(strip(), LinearLayout.LayoutParams(activity.dp(360), -2))
    }

    private fun load(layout: FrameLayout, rows: LinearLayout) {
        loading = true
        failed = false
        fill(rows)
        loader.execute {
            val prepared = runCatching { preparePanel() }
            activity.runOnUiThread {
                if (activity.isDestroyed) return@runOnUiThread
                panel = prepared.getOrNull()
                val current = panel
                if (current == null) {
                    loading = false
                    failed = prepared.isFailure
                    pageRows?.let(::fill)
                    return@runOnUiThread
                }
                RecentActivitySummaryRefresh(
                    pageEpoch, activity, current.api, current.session, pageTimeout, consultation(), layout, pageJob,
                    current.servers, current.signature, current.allowed, openedAt, events, activities, period,
                    PENDING_SINCE_KEY, window, unread, CONSULTED_KEY, rows, speech,
                ).invoke { result ->
                    loading = false
                    failed = result.isFailure
                    pageRows?.let(::fill)
                }
            }
        }
    }

    /**
     * On the loader thread: the saved Frigate servers, their cameras (joined to the saved camera
     * order as the Events tab does) and which of them are shown and licensed. Null without a server.
     */
    private fun preparePanel(): Panel? {
        val servers = FrigateServerStore(activity).load()
        val api = activity.eventsTab.api(servers) ?: return null
        val result = CompletableFuture<Result<DashboardData>>()
        api.loadLiveDashboard("") { result.complete(it) }
        val keys = result.get(ACTIVITY_REFRESH_TIMEOUT_MS, TimeUnit.MILLISECONDS).getOrThrow().cameras
            .associate { it.name to api.cameraKey(it.name) }
        activity.eventsTab.joinCameraOrder(keys.values.toList())
        val arrangement = CameraArrangementStore(activity)
        val allowed = keys.filterValues { key -> !arrangement.hidden(key) && PremiumRuntime.camera(activity, key, false) }.keys
        val first = servers.first()
        return Panel(servers, api, NativeSession(first.baseUrl, first.token, first.username), allowed, frigateServersSignature(servers))
    }

    /** Draws rows again from the cells: the page's card, or the briefing's details. */
    internal fun fill(rows: LinearLayout) {
        rows.removeAllViews()
        if (rows.tag == BRIEFING_ROWS) return details(rows)
        val ui = ConnectionFormUi(activity)
        val current = panel
        when {
            current != null && openedAt.element > 0L -> card(rows, current)
            loading -> rows.addView(ui.text(activity.getString(R.string.activity_refreshing)).apply { tag = "home-activity-loading" })
            failed -> {
                rows.addView(ui.text(activity.getString(R.string.activity_refresh_failed)).apply { tag = "home-activity-error" })
                rows.addView(ui.action(activity.getString(R.string.retry), false) {
                    (rows.parent as? FrameLayout)?.let { load(it, rows) }
                }.apply { tag = "home-activity-retry" })
            }
            else -> rows.addView(ui.text(activity.getString(R.string.local_summary_empty)).apply { tag = "home-activity-empty" })
        }
    }

    /** After a refresh: rows, and the page's card under an open briefing. */
    internal fun redraw(rows: LinearLayout) {
        fill(rows)
        pageRows?.takeIf { it !== rows }?.let(::fill)
    }

    private fun card(rows: LinearLayout, current: Panel) {
        val ui = ConnectionFormUi(activity)
        val shown = window.element
        val now = openedAt.element / 1000.0
        val start = shown.startMillis / 1000.0
        val summary = summarizeLocalEvents(activities.element, current.allowed, now, start)
        val byId = events.element.associateBy { it.id }
        val newest = localSummaryEvents(activities.element, current.allowed, now, start).mapNotNull { byId[it.id] }.take(2)
        val selector = LocalEventPeriodSelector(activity, period.element, compact = true) { choose(it) }
        val card = ActivitySummaryCard(activity, summary, selector, newest, activity::cameraLabel, activity::loadEventPreview, ::openEvent)
        card.actions.addView(ui.action(activity.getString(R.string.activity_listen), false) { openBriefing() }.apply {
            tag = "home-activity-briefing"
            setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_volume, 0, 0, 0)
        }, LinearLayout.LayoutParams(-2, -2))
        card.actions.addView(ui.text(unreadText(), 12).apply {
            tag = "home-activity-unread"
            setPadding(activity.dp(12), 0, 0, 0)
        }, LinearLayout.LayoutParams(0, -2, 1f))
        rows.addView(card, LinearLayout.LayoutParams(-1, -2))
        if (shown.fallback) rows.addView(ui.text(activity.getString(R.string.local_summary_period_fallback), 12).apply {
            tag = "home-activity-fallback"
            setPadding(0, activity.dp(6), 0, 0)
        })
        if (failed) rows.addView(ui.text(activity.getString(R.string.activity_refresh_failed), 12).apply {
            tag = "home-activity-error"
            setPadding(0, activity.dp(6), 0, 0)
        })
    }

    /** What is unread since the last acknowledged briefing, or that all is read. */
    private fun unreadText(): String = unread.element.size.let { count ->
        if (count > 0) activity.getString(R.string.activity_since_visit) + " · " +
            activity.resources.getQuantityString(R.plurals.activity_detections, count, count)
        else activity.getString(R.string.activity_up_to_date)
    }

    /** A period picked on the card or in the briefing: kept as the preference, and the cells recomputed. */
    private fun choose(next: LocalEventPeriod) {
        period.element = next
        settings().edit().putString(PERIOD_KEY, next.preference).apply()
        val current = panel ?: return
        activity.applyActivityWindow(
            if (briefing != null) briefingSince else consultation(), PENDING_SINCE_KEY, CONSULTED_KEY, current.allowed,
            openedAt.element, activities.element, next, window, unread, speech,
        )
        briefing?.updateSummaryPeriod(next)
        briefingRows?.let(::fill)
        pageRows?.let(::fill)
    }

    // ---- the briefing ----

    /** Opens the spoken briefing of the shown activity; its period, refresh and chat act on the same cells. */
    fun openBriefing() {
        val current = panel ?: return
        if (briefing != null) return
        // The briefed window starts at the last consultation until this briefing is acknowledged.
        val since = consultation()
        prefs().edit().apply { if (since != null) putLong(PENDING_SINCE_KEY, since) else remove(PENDING_SINCE_KEY) }.apply()
        briefingSince = since
        val epoch = Ref.IntRef()
        val job = Ref.ObjectRef<Future<*>?>()
        val timeout = Ref.ObjectRef<Runnable?>()
        val layout = FrameLayout(activity).apply { tag = "activity-briefing-details" }
        val rows = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            tag = BRIEFING_ROWS
            setPadding(activity.dp(16), 0, activity.dp(16), activity.dp(16))
        }
        layout.addView(rows, FrameLayout.LayoutParams(-1, -2))
        val chat = activityChatEnabled(settings(), TelevisionMode.enabled(activity))
        briefingSentences = speech.element
        lateinit var sheet: ActivityBriefingSheet
        sheet = ActivityBriefingSheet(
            activity,
            summary = speech.element.joinToString(" "),
            details = layout,
            sentences = speech.element,
            acknowledge = ::acknowledge,
            review = ::briefingReview,
            chatServers = if (chat) current.servers else emptyList(),
            chatClient = { http },
            chatSourceValid = ::sourceValid,
            chatFactory = { server ->
                NativeChatView(
                    activity, server.baseUrl, server.token, server.username, nativeChatClient(activity, server, http), null,
                    chatContext(server, current) { sheet.dismiss() }, embedded = true,
                )
            },
            initialUpdatedAtMillis = openedAt.element,
            refreshActivity = RecentActivitySummaryRefresh(
                epoch, activity, current.api, current.session, timeout, since, layout, job, current.servers,
                current.signature, current.allowed, openedAt, events, activities, period, PENDING_SINCE_KEY, window,
                unread, CONSULTED_KEY, rows, speech,
            ),
            cancelActivityRefresh = RecentActivitySummaryCancel(epoch, job, timeout, activity)::invoke,
        )
        sheet.setSummaryPeriodControl(LocalEventPeriodSelector(activity, period.element, compact = true, dense = true) { choose(it) })
        sheet.updateSummaryPeriod(period.element)
        sheet.setOnDismissListener {
            if (briefing !== sheet) return@setOnDismissListener
            briefing = null
            briefingRows = null
            // The page shows the window from the consultation as it now stands.
            activity.applyActivityWindow(
                consultation(), PENDING_SINCE_KEY, CONSULTED_KEY, current.allowed, openedAt.element, activities.element,
                period.element, window, unread, speech,
            )
            pageRows?.let(::fill)
        }
        briefing = sheet
        briefingRows = rows
        sheet.show()
        fill(rows)
        sheet.showPage(activity.getString(R.string.activity_unified_title), layout)
    }

    /** The briefing's details: the summary with its links, the fallback note, what is unread, mark read and review. */
    private fun details(rows: LinearLayout) {
        val current = panel ?: return
        val sheet = briefing
        // New sentences replace the spoken ones (and stop the voice) only when they changed.
        if (sheet != null && speech.element != briefingSentences) {
            briefingSentences = speech.element
            sheet.updateSentences(speech.element)
        }
        val ui = ConnectionFormUi(activity)
        val shown = window.element
        val summary = summarizeLocalEvents(activities.element, current.allowed, openedAt.element / 1000.0, shown.startMillis / 1000.0)
        rows.addView(LocalEventSummaryView(activity, summary, shown.period, ::openTarget, cameraLabel = activity::cameraLabel))
        if (shown.fallback) rows.addView(ui.text(activity.getString(R.string.local_summary_period_fallback), 12).apply {
            tag = "activity-briefing-fallback"
            setPadding(0, activity.dp(8), 0, 0)
        })
        rows.addView(ui.text(unreadText(), 13, Palette.text).apply {
            tag = "activity-briefing-unread"
            setPadding(0, activity.dp(12), 0, activity.dp(4))
        })
        unread.element.take(5).forEach { item ->
            events.element.firstOrNull { it.id == item.id }?.let { event ->
                rows.addView(ui.text(activity.eventSentence(event), 13).apply {
                    tag = "activity-unread:${event.id}"
                    setPadding(0, activity.dp(4), 0, activity.dp(4))
                    setOnClickListener { openEvent(event) }
                })
            }
        }
        if (unread.element.isNotEmpty()) rows.addView(ui.action(activity.getString(R.string.activity_mark_read)) {
            briefing?.markRead()
        }.apply { tag = "activity-mark-read" })
        rows.addView(ui.action(activity.getString(R.string.activity_review_all), false) {
            briefingReview()
        }.apply { tag = "activity-review" })
    }

    /** Review: the Events tab with every recent event. */
    private fun briefingReview() {
        briefing?.dismiss()
        activity.eventsTab.filter(EventSearch())
        activity.openTab(Tab.Events)
    }

    /** The briefing was heard to its end or marked read: the shown activity counts as consulted. */
    private fun acknowledge() {
        val at = openedAt.element.takeIf { it > 0L } ?: System.currentTimeMillis()
        prefs().edit().putLong(CONSULTED_KEY, at).remove(PENDING_SINCE_KEY).apply()
        unread.element = emptyList()
        briefingRows?.let(::fill)
        pageRows?.let(::fill)
    }

    /** A summary link opens the Events tab filtered to its camera or category, over the summary's period. */
    private fun openTarget(target: LocalEventSummaryTarget) {
        val span = openedAt.element - window.element.startMillis
        val hours = ceil(span / 3_600_000.0).toInt().coerceAtLeast(1)
        val search = when (target) {
            is LocalEventSummaryTarget.Camera -> EventSearch(camera = target.camera, hours = hours)
            // Motion and other detections have no kind of their own: the period's events of every kind.
            is LocalEventSummaryTarget.Category ->
                EventSearch(kind = EventKind.entries.firstOrNull { it.name == target.category.name } ?: EventKind.Any, hours = hours)
        }
        briefing?.dismiss()
        activity.eventsTab.filter(search)
        activity.openTab(Tab.Events)
    }

    /** A preview or an unread event plays in the Events tab, as a tap in its gallery does. */
    private fun openEvent(event: NativeEvent) {
        briefing?.dismiss()
        activity.openTab(Tab.Events)
        activity.eventsTab.play(event)
    }

    private fun sourceValid(server: FrigateServer): Boolean =
        runCatching { FrigateServerStore(activity).load().any { it.id == server.id && it.baseUrl == server.baseUrl } }.getOrDefault(false)

    private fun chatContext(server: FrigateServer, current: Panel, close: () -> Unit): NativeChatContext {
        fun cameraAllowed(camera: String?) = camera != null && (camera in current.allowed || server.qualify(camera) in current.allowed)
        return NativeChatContext(
            server,
            events = { events.element.filter { server.legacy || it.id.startsWith("@${server.id}:") } },
            cameraLabel = { camera -> camera?.let(activity::cameraLabel).orEmpty() },
            sourceValid = { sourceValid(server) },
            allowed = { event ->
                cameraAllowed(event.camera) &&
                    event.startTime?.let { PremiumRuntime.history(activity, (it * 1000).toLong(), false) } == true
            },
            cameraAllowed = ::cameraAllowed,
            thumbnail = activity::loadEventPreview,
            openVideo = { event -> close(); openEvent(event) },
        )
    }

    companion object {
        const val PAGE_ROWS = "home-activity-rows"
        const val BRIEFING_ROWS = "activity-briefing-rows"
        /** fenberix-settings: the period the card shows (LocalEventPeriod.preference). */
        const val PERIOD_KEY = "activitySummaryPeriod"
        /** fenberix-native: when the last briefing was acknowledged (ms). */
        const val CONSULTED_KEY = "activityConsultedAt"
        /** fenberix-native: the start of the briefed since-consultation window while it is not acknowledged (ms). */
        const val PENDING_SINCE_KEY = "activityPendingSince"
    }
}

/** What identifies the saved Frigate servers a summary was built from. */
internal fun frigateServersSignature(servers: List<FrigateServer>): String =
    servers.joinToString(",") { "${it.id}@${it.baseUrl}" }

/*
 * Keeps the state of the Events tab and rebuilds its page from that state. page() and render()
 * draw into the last FrameLayout page() made, and load() fetches on a single-thread loader. Each
 * result is posted back to the UI thread, where the generation counter drops any result overtaken
 * by a newer load or by onDestroy. Review marks and notes are read and written through
 * EventReviewStore. Batch save and share of the selected rows run on a second single-thread
 * executor, and busy blocks selection changes until the batch ends. As a lifecycle observer, the
 * tab saves and restores its filters, passes resume, pause and stop on to the quick transfer and
 * the player, and shuts both executors down on destroy.
 */
package com.fenberix.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * The Events tab of the launcher: the gallery of recent events from the saved Frigate servers and
 * provider cameras (EventReviewGallery), its filters, the reviewed-only view, selection with batch
 * save, share, mark and unmark (GalleryBatchTransfer), the review sheet of one event with its quick
 * save or share (EventReviewSheet, EventQuickTransfer), the notifications inbox, and the event
 * player (EventDetailPage). MainActivity keeps one for its lifetime; its page is drawn again from
 * this state whenever the launcher draws the tab.
 */
internal class EventsTab(private val activity: MainActivity) : DefaultLifecycleObserver {
    /**
     * One thread runs page loads, provider recording lookups and notified-event lookups, one after
     * another in the order they were submitted.
     */
    private val loader: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Batch video fetches use their own thread, so a long save or share does not hold up page
     * loads queued on the loader.
     */
    private val transfers: ExecutorService = Executors.newSingleThreadExecutor()
    private val http = OkHttpClient()
    /**
     * The server list the cached frigateApi was built for. api() compares against it to decide
     * when to build again.
     */
    private var apiServers: List<FrigateServer>? = null
    private var frigateApi: MultiFrigateApi? = null

    /** Filters of the gallery, and whether it shows only reviewed events. */
    var search = EventSearch()
        private set
    var reviewOnly = false
        private set

    /** Camera keys of a collection widget the tab was opened from; null shows every camera. */
    var widgetCameras: Set<String>? = null
        private set

    /**
     * The loaded events, kept in RefreshReviewGalleryComparator order with one entry per id. A
     * reset load replaces them, and an older page is merged into them.
     */
    internal var events: List<NativeEvent> = emptyList()
        private set
    private var cameras: Map<String, MainActivity.GalleryCameraSnapshot> = emptyMap()
    /**
     * The start time to ask for the next older page, or null when no older page is offered.
     */
    private var before: Double? = null
    /**
     * True from load() until its result is handled on the UI thread. While true, page() and
     * refresh() start no new load and the gallery offers no "more" action.
     */
    private var loading = false
    private var failed = false
    /**
     * Set when the review store cannot be read. It is set together with failed, and load() clears
     * both.
     */
    private var storageFailed = false
    /**
     * Set when the free tier dropped events from a page. A reset load replaces the flag, while an
     * older page can only turn it on.
     */
    internal var historyLimited = false
        private set
    /**
     * Both load() and onDestroy increment this. A load applies its result only if the number it
     * took still matches, so each result is dropped once a later load or destroy has come.
     */
    private var generation = 0
    /**
     * Becomes true once any load result has been handled, failed or not. closeTimeline uses it to
     * start the first load if none ran.
     */
    private var loaded = false

    /** Selected event keys while selection mode is on, else null. */
    internal var selection: LinkedHashSet<String>? = null
        private set
    /**
     * True while a batch transfer runs. Selection changes, unmark and new batches are refused
     * until it clears.
     */
    internal var busy = false
        private set
    /**
     * The text of the batch progress line. The progress callback updates it and also updates the
     * view in place, without a full redraw.
     */
    private var progress: String? = null
    private var batch: GalleryBatchTransfer? = null
    private var batchTask: Future<*>? = null
    /**
     * The rows picked for a batch save, held while the folder picker is open. It is not part of
     * the saved state.
     */
    private var pendingSave: List<GalleryEvent>? = null

    /**
     * The FrameLayout that the latest page() call created. render() draws into it and does nothing
     * while it is null.
     */
    private var container: FrameLayout? = null
    internal var detail: EventDetailPage? = null
        private set
    internal var timeline: CameraTimelinePage? = null
        private set
    /** Where each list was scrolled: the gallery, the reviewed events and the notifications. */
    private val positions = BrowseScrollPositions()

    /**
     * The quick transfer is given rowAllowed and locked, so it can check access to a row's video
     * on its own.
     */
    val quick = EventQuickTransfer(activity, ::rowAllowed, ::locked)
    /**
     * The picker is registered while the tab is constructed, because the Activity Result API
     * requires registration before the activity is started.
     */
    private val treePicker = activity.registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        val rows = pendingSave
        pendingSave = null
        // A null uri means the picker was dismissed, and null rows means no save was pending. For
        // example, after the activity was recreated pendingSave is lost, so the result is ignored.
        if (uri == null || rows == null) return@registerForActivityResult
        // finish returns null, which runBatch takes to mean a save. On success it then shows the
        // saved message instead of launching a share.
        runBatch(rows) { transfer, files -> transfer.save(uri, files); null }
    }

    init {
        activity.lifecycle.addObserver(this)
        // The saved bundle holds the quick transfer's state and then the filters. Camera, name and
        // hours are written only when set, so a missing key reads back as no filter.
        activity.savedStateRegistry.registerSavedStateProvider(STATE) {
            Bundle().also(quick::saveState).apply {
                putBoolean("reviewOnly", reviewOnly)
                search.camera?.let { putString("camera", it) }
                search.name?.let { putString("name", it) }
                putString("kind", search.kind.name)
                search.hours?.let { putInt("hours", it) }
            }
        }
    }

    override fun onCreate(owner: LifecycleOwner) {
        // On a fresh start the restored bundle is null. quick.restore still receives it, and the
        // filters keep their defaults.
        val state = activity.savedStateRegistry.consumeRestoredStateForKey(STATE)
        quick.restore(state)
        state ?: return
        reviewOnly = state.getBoolean("reviewOnly")
        search = EventSearch(
            state.getString("camera"),
            state.getString("name"),
            runCatching { EventKind.valueOf(state.getString("kind").orEmpty()) }.getOrDefault(EventKind.Any),
            state.getInt("hours", -1).takeIf { it > 0 },
        )
    }

    override fun onResume(owner: LifecycleOwner) {
        quick.resume()
        detail?.resume()
    }

    override fun onPause(owner: LifecycleOwner) {
        detail?.pause()
    }

    override fun onStop(owner: LifecycleOwner) = quick.onStop()

    override fun onDestroy(owner: LifecycleOwner) {
        // Incrementing generation first makes any load still in flight drop its result. The player
        // closes without redraw because the page is going away, and shutdownNow interrupts running
        // loader and transfer tasks.
        generation++
        closeDetail(redraw = false)
        timeline?.close()
        timeline = null
        quick.close()
        batch?.close()
        loader.shutdownNow()
        transfers.shutdownNow()
    }

    private fun locked() = activity.appLock.locked

    // ---- the page ----

    /** The tab's page, drawn from the current state; a new load starts unless one is running. */
    fun page(): View {
        val view = FrameLayout(activity).apply { tag = "events-page" }
        // Each call replaces container, so later redraws and the batch progress lookup target the
        // newest page.
        container = view
        activity.collectionWidget?.let { id ->
            activity.collectionWidget = null
            // The filter becomes the keys of the widget's chosen cameras. It is null, meaning
            // every camera, when the store fails or has no widget with that id.
            widgetCameras = runCatching { CollectionWidgetStore(activity).load(id)?.choices?.map { it.key }?.toSet() }.getOrNull()
        }
        // The page is drawn from the current state first, so it shows the previous list, or the
        // loading state, before the new load answers.
        render()
        // Each visit shows the newest events again.
        if (!loading && detail == null && timeline == null) load(reset = true)
        return view
    }

    /** Draws the page again from the state: the player, the timeline or the gallery. */
    fun render() {
        // Clearing the cached sources makes this drawing read the saved servers and provider
        // cameras once, fresh.
        forgetSaved()
        val host = container ?: return
        host.removeAllViews()
        // The ScrollView is looked for two levels above the host. If none is there, scroll
        // positions are simply not bound.
        val scroll = host.parent?.parent as? android.widget.ScrollView
        (detail?.view ?: timeline?.view)?.let { page ->
            // The list keeps the place it had while the player or the timeline shows.
            scroll?.setOnScrollChangeListener(null)
            (page.parent as? android.view.ViewGroup)?.removeView(page)
            // Returning here skips the gallery entirely while the player or the timeline is shown.
            return host.addView(page)
        }
        host.addView(gallery())
        // Back from a camera's timeline, the player or the other list puts the list where it was.
        scroll?.let { positions.bind(if (reviewOnly) "gallery-review" else "gallery-all", it) }
    }

    private fun gallery(): View {
        // When the store cannot be read, the gallery is still drawn, with no marks, and the page
        // is flagged failed.
        val reviews = runCatching { EventReviewStore(activity).load() }
        if (reviews.isFailure) { failed = true; storageFailed = true }
        val stored = reviews.getOrNull() ?: EventReviews()
        // Seconds since the epoch, the same unit as review entry times.
        val now = System.currentTimeMillis() / 1000.0
        val reviewed = stored.matching(search, now).filter(::entryVisible)
        // The reviewed-only list is rebuilt from the stored entries. It can therefore show events
        // that are not in the loaded pages.
        val shown = if (reviewOnly) reviewed.map(::entryEvent) else events
        // Each row carries its review entry. The entry is null when the event's camera has no
        // saved key or the event was not marked.
        val rows = shown.map { event -> event to sourceOf(event)?.let { stored.find(it, event) } }
        // The names are computed only when the gallery asks. Cameras already known keep their
        // stored snapshot, and only cameras new to this list get one made here.
        val names = lazy { cameras + shown.associate { it.camera to snapshotOf(it.camera) }.filterKeys { it !in cameras } }
        val active = selection
        val view = EventReviewGallery(
            activity,
            reviewOnly,
            reviewed.size,
            rows,
            GalleryCameraNameLookup(names),
            GalleryEventPreviewLoader(activity),
            select = { only -> if (only != reviewOnly) { reviewOnly = only; selection = null; render() } },
            filters = { showFilters() },
            play = ::play,
            options = GalleryEventReviewOpener(activity),
            export = ::export,
            more = if (!reviewOnly && before != null && !loading) ({ load(reset = false) }) else null,
            loading = loading,
            failed = failed,
            storageFailed = storageFailed,
            retry = { load(reset = true) },
            selection = GallerySelectionUi(
                active = active != null,
                busy = busy,
                selected = active.orEmpty(),
                toggle = ToggleGallerySelection(activity),
                start = RefreshReviewGallerySelectionRef(activity),
                exit = RefreshReviewGalleryExitRef(activity),
                selectAll = SelectAllGalleryEvents(activity),
                key = ::selectionKey,
            ),
        )
        // The bell is inserted just before the filters button in the same header row, as a 48dp
        // touch target.
        view.findViewWithTag<View>("review-filters")?.let { filter ->
            val header = filter.parent as LinearLayout
            header.addView(inboxButton(), header.indexOfChild(filter), LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)))
        }
        // The selection's actions sit under its header; the limit note and the widget's filter
        // under the chips.
        if (active != null) view.addView(selectionBar(active), 1)
        // The chips sit at index 1 without a selection bar and at index 2 with one. Extra rows
        // therefore start at 2 or 3, and the widget filter pushes the limit note one further down.
        var index = if (active != null) 3 else 2
        widgetCameras?.let {
            view.addView(ConnectionFormUi(activity).action(activity.getString(R.string.filter_reset), false) {
                // Dropping the widget filter needs a fresh load, because fetch already left the
                // other cameras out.
                widgetCameras = null
                load(reset = true)
            }.apply { tag = "events-widget-filter" }, index++)
        }
        // The note appears only on the all-events list. Tapping it opens the premium screen.
        if (historyLimited && !reviewOnly) view.addView(ConnectionFormUi(activity).text(activity.getString(R.string.pro_history_limit)).apply {
            tag = "events-history-limit"
            setPadding(0, activity.dp(12), 0, 0)
            setOnClickListener { PremiumRuntime.show(activity) }
        }, index)
        return view
    }

    private fun inboxButton(): View = FrameLayout(activity).apply {
        tag = "events-notifications"
        contentDescription = activity.getString(R.string.notifications)
        isClickable = true
        background = ConnectionFormUi(activity).pressFeedback(24)
        setOnClickListener { showNotifications() }
        addView(ImageView(activity).apply {
            setImageResource(R.drawable.ic_bell)
            setColorFilter(Palette.muted)
        }, FrameLayout.LayoutParams(activity.dp(22), activity.dp(22), Gravity.CENTER))
        // The dot shows when any inbox event's id is missing from the stored read set.
        if (unreadNotifications().isNotEmpty()) addView(View(activity).apply {
            tag = "events-notifications-unread"
            background = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.OVAL
                setColor(Palette.accent)
            }
        }, FrameLayout.LayoutParams(activity.dp(8), activity.dp(8), Gravity.TOP or Gravity.END).apply {
            topMargin = activity.dp(10); marginEnd = activity.dp(10)
        })
    }

    // ---- loading ----

    /** Loads the newest page of events again (reset), or the page before the oldest shown. */
    fun load(reset: Boolean) {
        // The request number is taken on the UI thread. The result handler compares it with
        // generation.
        val request = ++generation
        // The filters are copied now, so the worker uses them as they were at the call, even if
        // they change while it runs.
        val query = search
        val widget = widgetCameras
        // A reset asks for the newest events. Otherwise the request reaches back from the oldest
        // start the last page gave.
        val olderThan = if (reset) null else before
        loading = true
        failed = false
        storageFailed = false
        // A reset drops the remembered scroll positions of the event lists before the list is
        // replaced.
        if (reset) positions.clearEvents()
        // Drawing now shows the loading state, and the "more" action disappears because loading is
        // true.
        render()
        loader.execute {
            val result = runCatching { fetch(query, olderThan, widget) }
            activity.runOnUiThread {
                // The result is dropped when a later load or onDestroy changed generation, or when
                // the activity is already destroyed.
                if (request != generation || activity.isDestroyed) return@runOnUiThread
                loading = false
                // loaded turns true even when the load failed.
                loaded = true
                result.onSuccess { page ->
                    cameras = cameras + page.cameras
                    // distinctBy keeps the first occurrence in the sorted merge. An event returned
                    // on both pages is therefore listed once.
                    events = (if (reset) page.events else (events + page.events).sortedWith(RefreshReviewGalleryComparator())).distinctBy { it.id }
                    before = page.before
                    if (reset) historyLimited = page.limited else historyLimited = historyLimited || page.limited
                    // Events gone from the list leave the selection.
                    selection?.retainAll(events.mapNotNull(::selectionKey).toSet())
                }.onFailure { failed = true }
                // openNotified runs after each handled load, even a failed one. A pending
                // notification event is first looked for among the events just loaded.
                render()
                openNotified()
            }
        }
    }

    /**
     * Shows the newest events again while the list is on screen; an open player or timeline, or
     * a load under way, is left alone.
     */
    fun refresh() {
        // The container is detached when the tab is not on screen. Then refresh does nothing.
        if (container?.isAttachedToWindow == true && !loading && detail == null && timeline == null) load(reset = true)
    }

    /**
     * Cameras seen for the first time join the end of the saved camera order, which the free
     * tier's camera limit counts in, as the Cameras tab does.
     */
    internal fun joinCameraOrder(keys: List<String>) = runCatching {
        // A store failure is swallowed by runCatching. Empty keys, which snapshotOf gives for
        // unknown cameras, and repeats are skipped. For example, a saved order [a, b] and keys [b,
        // c, c, ""] give [a, b, c].
        val arrangement = CameraArrangementStore(activity)
        val saved = arrangement.savedOrder()
        val added = keys.filter { it.isNotEmpty() && it !in saved }.distinct()
        if (added.isNotEmpty()) arrangement.saveOrder(saved + added)
    }

    private class Page(
        val events: List<NativeEvent>,
        val cameras: Map<String, MainActivity.GalleryCameraSnapshot>,
        val before: Double?,
        val limited: Boolean,
    )

    /** One page of events on the loader thread: Frigate's search and the provider cameras' events. */
    private fun fetch(query: EventSearch, olderThan: Double?, widget: Set<String>?): Page {
        /**
         * One now is used for both the Frigate search and the provider window, so the two end at
         * the same moment.
         */
        val now = System.currentTimeMillis() / 1000.0
        forgetSaved()
        val (servers, providers) = saved()
        val found = mutableListOf<NativeEvent>()
        val names = linkedMapOf<String, MainActivity.GalleryCameraSnapshot>()
        var full = false
        var frigateFailure: Throwable? = null
        var frigateOldest: Double? = null
        /**
         * Without saved Frigate servers, api() is null and only provider cameras are asked.
         */
        api(servers)?.let { api ->
            runCatching {
                // The dashboard is read only for friendly camera names. Its failure is ignored and
                // does not fail the page.
                await<DashboardData> { api.loadLiveDashboard("", it) }.cameras.forEach { camera ->
                    names[camera.name] = snapshotOf(camera.name, camera.friendlyName)
                }
            }
            val page = runCatching { await<List<NativeEvent>> { api.searchEvents("", query, now, olderThan, it) } }
            // A page of 100 or more events is taken as a sign that older ones exist. Its oldest
            // start then becomes the next before.
            page.onSuccess { full = it.size >= 100; frigateOldest = it.mapNotNull { event -> event.startTime }.minOrNull(); found += it }.onFailure { frigateFailure = it }
        }
        /**
         * Provider cameras are narrowed to the camera filter when one is set.
         */
        val chosen = providers.filter { query.camera == null || it.qualifiedId == query.camera }
        /**
         * Provider events are fetched only for the newest page. Older pages come from Frigate
         * alone.
         */
        if (chosen.isNotEmpty() && olderThan == null) {
            chosen.forEach { names[it.qualifiedId] = MainActivity.GalleryCameraSnapshot(it.key, displayName(it.key, it.name)) }
            // The window reaches hours back from now, 24 by default. For example, hours = 168
            // gives now − 604800 s.
            val start = now - (query.hours ?: 24) * 3600.0
            // The name filter must match the sub-label exactly. The kind's labels are a
            // comma-separated list, and the object label must equal one entry.
            ProviderRepository.events(chosen, start, now).first.filter { event ->
                (query.name == null || event.subLabel == query.name) &&
                    (query.kind.labels == null || query.kind.labels.split(',').contains(event.objectLabel))
            }.let(found::addAll)
        }
        joinCameraOrder(names.values.map { it.key })
        // Without any source answering, the page failed.
        frigateFailure?.let { if (providers.isEmpty() || found.isEmpty()) throw it }
        /**
         * An event is dropped when its camera has no saved key, lies outside the widget's cameras,
         * is hidden in the arrangement, or is refused by PremiumRuntime.camera.
         */
        val visible = found.filter { event ->
            val key = cameraKey(event.camera) ?: return@filter false
            (widget == null || key in widget) && !CameraArrangementStore(activity).hidden(key) &&
                PremiumRuntime.camera(activity, key, false)
        }.sortedWith(RefreshReviewGalleryComparator())
        // The free tier keeps the last day of history: older events are left out and no older page
        // is offered.
        val allowed = visible.filter { event -> event.startTime?.let { PremiumRuntime.history(activity, (it * 1000).toLong(), false) } == true }
        val limited = allowed.size < visible.size
        return Page(
            allowed,
            names,
            if (full && !limited) frigateOldest else null,
            limited,
        )
    }

    /**
     * Turns a callback call into a blocking one. In this class it is called only on the loader
     * thread.
     */
    private fun <T> await(call: ((Result<T>) -> Unit) -> Unit): T {
        val result = CompletableFuture<Result<T>>()
        call { result.complete(it) }
        // get throws a TimeoutException after 30 s without an answer. getOrThrow rethrows a
        // failure the callback delivered, and callers wrap both in runCatching.
        return result.get(30, TimeUnit.SECONDS).getOrThrow()
    }

    /** The API over the saved Frigate servers, built again when they change; null without any. */
    @Synchronized
    internal fun api(servers: List<FrigateServer> = saved().first): MultiFrigateApi? {
        // api() is called from the loader thread (fetch) and from the UI thread (loadPreview,
        // openNotified), which is why it is @Synchronized.
        if (servers.isEmpty()) return null
        // The server lists are compared by equality. If the build fails, frigateApi stays null
        // until the list changes, because apiServers is updated either way.
        if (servers != apiServers) {
            frigateApi = runCatching { MultiFrigateApi(servers, http, activity) }.getOrNull()
            apiServers = servers
        }
        return frigateApi
    }

    // ---- identities ----

    /**
     * The saved sources, read once per drawing or load rather than once per event; access checks
     * (batchAccess, CameraWidgetSources) read the stores themselves.
     */
    @Volatile private var saved: Pair<List<FrigateServer>, List<ProviderCamera>>? = null

    /**
     * If reading either store fails, that half is an empty list. The pair is cached until the next
     * forgetSaved, which render and fetch call.
     */
    private fun saved(): Pair<List<FrigateServer>, List<ProviderCamera>> = saved ?: (
        runCatching { FrigateServerStore(activity).load() }.getOrDefault(emptyList()) to
            runCatching { ProviderRepository.cameras(activity) }.getOrDefault(emptyList())
        ).also { saved = it }

    private fun forgetSaved() { saved = null }

    /** The saved camera key of an event's camera: a provider camera, else a Frigate camera. */
    internal fun cameraKey(camera: String): String? = runCatching {
        // A provider camera with that qualified id wins. Otherwise the Frigate key is built from
        // the server's baseUrl and the native name, and any failure gives null.
        saved().second.firstOrNull { it.qualifiedId == camera }?.key
            ?: frigateOf(camera)?.let { (server, native) -> CameraArrangement.key("frigate", server.baseUrl, native) }
    }.getOrNull()

    /** The Frigate server and native camera name of a qualified camera name. */
    internal fun frigateOf(camera: String): Pair<FrigateServer, String>? {
        val servers = saved().first
        // A name of the form "@id:camera" belongs to the server with that id. An unprefixed name
        // belongs to the legacy server, if one is saved.
        val server = if (camera.startsWith("@")) servers.firstOrNull { camera.startsWith("@${it.id}:") }
        else servers.firstOrNull { it.legacy }
        // A legacy server keeps the name whole. For example, "@2:porch" on server 2 gives "porch".
        return server?.let { it to if (it.legacy) camera else camera.removePrefix("@${it.id}:") }
    }

    /** The review source an event's notes are filed under: the hash of its camera's key. */
    internal fun sourceOf(event: NativeEvent): String? = cameraKey(event.camera)?.let(::eventReviewSourceKey)

    /**
     * Only the cameras seen in loaded pages are used, so no snapshot is built here.
     */
    internal fun cameraName(camera: String): String =
        MainActivity.galleryCameraName(lazyOf(cameras), camera)

    private fun displayName(key: String, original: String) =
        runCatching { CameraCatalogStore(activity).load().displayName(key, original) }.getOrDefault(original)

    private fun snapshotOf(camera: String, friendly: String? = null): MainActivity.GalleryCameraSnapshot {
        val key = cameraKey(camera).orEmpty()
        val frigate = frigateOf(camera)
        val servers = saved().first
        // Without a friendly name, the native name is made readable. The server's name is added
        // only when more than one server is saved.
        val original = friendly ?: frigate?.let { (server, native) ->
            titleFromName(native) + if (servers.size > 1) " · ${server.name}" else ""
        } ?: titleFromName(camera)
        // The catalog's display name is applied only when the camera has a saved key.
        return MainActivity.GalleryCameraSnapshot(key, if (key.isEmpty()) original else displayName(key, original))
    }

    /** The row an event is saved, shared or selected as; null when it cannot be. */
    internal fun galleryEvent(event: NativeEvent): GalleryEvent? = runCatching {
        // requireNotNull throws when the camera has no source. runCatching turns that into null,
        // so such an event cannot be saved, shared or selected.
        GalleryEvent(requireNotNull(sourceOf(event)), event, cameraName(event.camera))
    }.getOrNull()

    private fun selectionKey(event: NativeEvent): String? = galleryEvent(event)?.key

    /** Access to a row's video: its camera still saved, shown and licensed, and its time in history. */
    internal fun rowAllowed(row: GalleryEvent): Boolean {
        val key = cameraKey(row.event.camera) ?: return false
        // The validity check passed to batchAccess fails while the app is locked or the activity
        // is finishing.
        return batchAccess(activity, row, key) { !locked() && !activity.isFinishing }
    }

    /**
     * While a widget filter is active, an entry whose camera has no saved key is hidden, because
     * null is not in the set.
     */
    private fun entryVisible(entry: EventReviewEntry): Boolean =
        (widgetCameras == null || cameraKey(entry.camera) in widgetCameras.orEmpty())

    /**
     * An event is rebuilt from the stored entry. Its time text is formatted from the stored start.
     */
    private fun entryEvent(entry: EventReviewEntry) = NativeEvent(
        entry.eventId, entry.camera, entry.label, entry.objectLabel, entry.subLabel,
        formatTime(entry.start), entry.start, entry.end, null,
    )

    // ---- previews and texts ----

    /** Shows an event's preview in image: its thumbnail at once, then Frigate's animated preview or snapshot. */
    fun loadPreview(event: NativeEvent, image: ImageView) {
        // The event's own thumbnail, or null, is shown until a better picture arrives and also
        // serves as the fallback.
        val fallback = event.thumbnail?.let { BitmapDrawable(activity.resources, it) }
        val frigate = frigateOf(event.camera)
        if (frigate == null) {
            (image.getTag(R.id.event_preview_binding) as? EventPreviewBinding)?.close()
            image.setImageDrawable(fallback)
            return
        }
        // With no API available, only the thumbnail is shown.
        val api = api() ?: return run { image.setImageDrawable(fallback) }
        val key = cameraKey(event.camera).orEmpty()
        EventPreviewBinding(
            activity,
            image,
            fallback,
            valid = { !locked() && CameraWidgetSources.allowed(activity, key) },
        ) { deliver ->
            val token = frigate.first.token
            // The animated preview is tried first. A null gif falls back to the snapshot, and a
            // null snapshot delivers null.
            api.loadGif(token, api.eventPreviewUrl(event.id)) { gif ->
                if (gif != null) deliver(gif)
                else api.loadBitmap(token, api.eventSnapshotUrl(event.id)) { bitmap ->
                    deliver(bitmap?.let { BitmapDrawable(activity.resources, it) })
                }
            }
        }
    }

    /** What an event shows as its title: the recognised name, else the kind of detection. */
    fun displayText(event: NativeEvent): String =
        event.subLabel?.takeIf { it.isNotBlank() }
            ?: activity.getString(EventFacts(event.objectLabel.ifBlank { event.label }, null, null).getSubjectRes())

    /** One sentence telling what happened where and when. */
    fun sentence(event: NativeEvent): String = eventNarrative(
        activity,
        EventFacts(event.objectLabel.ifBlank { event.label }, event.subLabel, event.description),
        cameraName(event.camera),
        event.startTime,
    )

    // ---- review ----

    private fun reviews(): EventReviews? = runCatching { EventReviewStore(activity).load() }.getOrNull()

    /** The review sheet of an event: mark or unmark it, write its note, save or share its video. */
    fun showReview(event: NativeEvent) {
        // Events whose camera has no saved key cannot take a mark.
        val source = sourceOf(event) ?: return toast(R.string.review_unavailable)
        val name = cameraName(event.camera)
        val row = galleryEvent(event)
        val store = EventReviewStore(activity)
        // Every change goes through store.update. A failure shows a toast, and a success redraws
        // the gallery and refreshes the marks in an open player.
        fun change(update: (EventReviews) -> EventReviews): Boolean = runCatching { store.update(update) }
            .onFailure { toast(R.string.review_storage_error) }.isSuccess.also { if (it) { render(); detail?.refreshReviews() } }
        val sheet = EventReviewSheet(
            activity,
            event,
            name,
            current = { reviews()?.find(source, event) },
            preview = { image -> loadPreview(event, image) },
            mark = { on ->
                val now = System.currentTimeMillis()
                change { if (on) it.put(source, event, name, null, now) else it.find(source, event)?.let { entry -> it.remove(entry.key) } ?: it }
            },
            saveNote = { note -> change { it.put(source, event, name, note, System.currentTimeMillis()) } },
            export = { export(event) },
            saveVideo = row?.let { { thumbnail: Bitmap? -> quick.start(it, false, thumbnail) } },
            shareVideo = row?.let { { thumbnail: Bitmap? -> quick.start(it, true, thumbnail) } },
        )
        sheet.show()
    }

    /** Whether an event is marked reviewed. */
    fun reviewed(event: NativeEvent): Boolean = sourceOf(event)?.let { reviews()?.find(it, event) } != null

    /** Marks an event reviewed, or removes its mark (and note). */
    fun setReviewed(event: NativeEvent, on: Boolean): Boolean {
        // Works like the sheet's change, but without a redraw. readAll in openFromInbox redraws
        // once after the whole list.
        val source = sourceOf(event) ?: return false
        return runCatching {
            EventReviewStore(activity).update { reviews ->
                if (on) reviews.put(source, event, cameraName(event.camera), null, System.currentTimeMillis())
                else reviews.find(source, event)?.let { reviews.remove(it.key) } ?: reviews
            }
        }.onFailure { toast(R.string.review_storage_error) }.isSuccess
    }

    /**
     * The export screen of an event's clip (FrigateVideoActivity), where an excerpt can be chosen;
     * a provider event is saved whole. startSec and endSec narrow it to an excerpt of the clip.
     */
    fun export(event: NativeEvent, startSec: Long? = null, endSec: Long? = null) {
        val start = event.startTime ?: return toast(R.string.review_unavailable)
        // Events older than the history the tier allows go no further.
        if (!PremiumRuntime.history(activity, (start * 1000).toLong())) return
        val frigate = frigateOf(event.camera)
        if (frigate == null) {
            // Provider events have no export screen, so the whole clip goes to a quick save.
            galleryEvent(event)?.let { quick.start(it, false) } ?: toast(R.string.review_unavailable)
            return
        }
        val (server, camera) = frigate
        // When the event has no end, the clip is taken as 30 s from its start.
        val end = event.endTime ?: (start + 30)
        // The server's "@id:" prefix is stripped from the event id unless the server is legacy.
        val nativeId = if (server.legacy) event.id else event.id.removePrefix("@${server.id}:")
        activity.startActivity(
            FrigateVideoActivity.intent(
                activity, server, camera,
                start = startSec ?: start.toLong(),
                end = endSec ?: kotlin.math.ceil(end).toLong(),
                event = nativeId.takeIf { startSec == null },
                label = cameraName(event.camera),
            ),
        )
    }

    // ---- playback ----

    /** Plays an event: a Frigate event in the tab's player, a provider event's recording in its screen. */
    fun play(event: NativeEvent) {
        // Playback is refused when the event has no start, lies outside the allowed history, or
        // its camera has no key or is not licensed.
        val start = event.startTime ?: return toast(R.string.review_unavailable)
        if (!PremiumRuntime.history(activity, (start * 1000).toLong())) return
        val key = cameraKey(event.camera) ?: return toast(R.string.review_unavailable)
        if (!PremiumRuntime.camera(activity, key)) return
        if (frigateOf(event.camera) == null) return playProvider(event)
        // Any open player is closed before a new one takes its place.
        detail?.close()
        detail = EventDetailPage(activity, this, event)
        render()
    }

    /** Plays another event of the shown event's detection group in its place. */
    fun switchDetail(event: NativeEvent) {
        // Only the history is checked here. The camera was already checked when the player opened.
        val start = event.startTime ?: return
        if (!PremiumRuntime.history(activity, (start * 1000).toLong())) return
        detail?.close()
        detail = EventDetailPage(activity, this, event)
        render()
    }

    private fun playProvider(event: NativeEvent) {
        // The provider cameras are read fresh here, not from the saved cache. The lookup matches
        // on the qualified id and then passes the camera's id.
        val camera = ProviderRepository.cameras(activity).firstOrNull { it.qualifiedId == event.camera } ?: return toast(R.string.review_unavailable)
        loader.execute {
            // Any failure in the lookup counts as no recording found.
            val recording = runCatching {
                ProviderRepository().use { repository ->
                    findEventReviewRecording(event, camera.id) { start, end -> repository.history(camera, start, end) }
                }
            }.getOrNull()
            // The result is shown on the UI thread: a toast when nothing covers the start,
            // otherwise the provider video screen.
            activity.runOnUiThread {
                if (recording == null) toast(R.string.provider_no_recording)
                else activity.startActivity(ProviderVideoActivity.intent(activity, camera, recording))
            }
        }
    }

    /** Leaves the player for the gallery. */
    fun closeDetail(redraw: Boolean = true) {
        detail?.close()
        detail = null
        if (redraw) render()
    }

    /** Opens the recording timeline of a camera at a moment (seconds), over the gallery. */
    fun showTimeline(camera: String, focusSec: Double) {
        // A timeline exists only for Frigate cameras, so a provider camera gets the unavailable
        // toast.
        val frigate = frigateOf(camera) ?: return toast(R.string.review_unavailable)
        val key = cameraKey(camera) ?: return
        if (!PremiumRuntime.camera(activity, key)) return
        // The timeline replaces the player. Both are closed without redraw, and one render
        // follows.
        closeDetail(redraw = false)
        timeline?.close()
        timeline = CameraTimelinePage(activity, this, camera, frigate.first, frigate.second, focusSec)
        render()
    }

    fun closeTimeline() {
        timeline?.close()
        timeline = null
        render()
        // page() skips loading while a timeline shows. If the tab opened straight onto one, the
        // first load starts here.
        if (!loaded) load(reset = true)
    }

    /** The cameras of the saved Frigate servers that the tab knows of, qualified, in name order. */
    fun knownCameras(): List<String> = cameras.keys.filter { frigateOf(it) != null }

    // ---- the notified event ----

    /** Opens the review of the event a notification or the events widget was tapped for. */
    private fun openNotified() {
        val id = activity.notificationEvent ?: return
        // The id is consumed once, so later loads do not open the review again.
        activity.notificationEvent = null
        // An event found in the loaded pages opens at once, without a request.
        events.firstOrNull { it.id == id }?.let { return showReview(it) }
        // An event older than the loaded page is looked up around the time its Frigate id holds.
        val api = api()
        // If the API or the time read from the native name is missing, or the parse fails, the
        // event cannot be looked up.
        val frigateStart = runCatching { api?.nativeName(id)?.substringBefore('-')?.toDouble() }.getOrNull()
        if (api == null || frigateStart == null) return toast(R.string.review_unavailable)
        loader.execute {
            val found = runCatching {
                // The search covers one hour and reaches back from one second after the event's
                // start, so the event itself falls inside it.
                await<List<NativeEvent>> { api.searchEvents("", EventSearch(hours = 1), frigateStart + 1, frigateStart + 1, it) }
                    .firstOrNull { it.id == id }
            }.getOrNull()
            activity.runOnUiThread {
                val key = found?.let { cameraKey(it.camera) }
                when {
                    // The event is refused when it was not found, its camera has no key, or the
                    // camera is not licensed.
                    found == null || key == null || !PremiumRuntime.camera(activity, key, false) -> toast(R.string.review_unavailable)
                    // The history check may refuse the event, and then nothing more is shown.
                    !PremiumRuntime.history(activity, ((found.startTime ?: 0.0) * 1000).toLong()) -> Unit
                    else -> showReview(found)
                }
            }
        }
    }

    // ---- filters ----

    private fun showFilters() {
        val ui = ConnectionFormUi(activity)
        // The chips edit these local copies. search changes only when Apply or Reset is tapped.
        var camera = search.camera
        var kind = search.kind
        var hours = search.hours
        // The actions refer to the sheet, which can only be built after its content, so the sheet
        // is declared lateinit.
        lateinit var sheet: SelectionBottomSheet
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(activity.dp(20), 0, activity.dp(20), activity.dp(16))
        }
        fun chips(title: Int, options: List<Pair<String, String>>, selected: () -> String, choose: (String) -> Unit) {
            content.addView(ui.text(activity.getString(title), 13, Palette.muted).apply { setPadding(0, activity.dp(12), 0, activity.dp(6)) })
            val row = LinearLayout(activity)
            fun paint() = (0 until row.childCount).forEach { index ->
                val chip = row.getChildAt(index) as TextView
                // A chip counts as selected when its tag ends with the value that selected()
                // returns right now.
                val on = chip.tag == "event-filter:${selected()}"
                chip.isSelected = on
                chip.setTextColor(if (on) android.graphics.Color.WHITE else Palette.text)
                chip.background = android.graphics.drawable.GradientDrawable().apply {
                    cornerRadius = activity.dp(18).toFloat()
                    setColor(if (on) Palette.accent else Palette.card)
                    if (!on) setStroke(activity.dp(1), Palette.border)
                }
            }
            options.forEach { (value, label) ->
                row.addView(ui.action(label, false) { choose(value); paint() }.apply { tag = "event-filter:$value" })
            }
            paint()
            content.addView(android.widget.HorizontalScrollView(activity).apply {
                isHorizontalScrollBarEnabled = false
                addView(row)
            })
        }
        // The empty value stands for all cameras. The chooser maps it back to null.
        val cameraOptions = listOf("" to activity.getString(R.string.event_panel_all_cameras)) +
            cameras.keys.map { it to cameraName(it) }
        chips(R.string.event_panel_filter_title, cameraOptions, { camera.orEmpty() }) { camera = it.ifEmpty { null } }
        chips(R.string.filter_type, EventKind.entries.map { it.name to activity.getString(if (it == EventKind.Any) R.string.event_panel_all_types else it.titleRes) }, { kind.name }) {
            kind = EventKind.valueOf(it)
        }
        // The value 0 stands for any time and is turned into null hours. 24, 168 and 720 are one
        // day, one week and 30 days, in hours.
        val periods = listOf(0 to R.string.filter_any_time, 24 to R.string.filter_day, 168 to R.string.filter_week, 720 to R.string.filter_month)
        chips(R.string.filter_period, periods.map { (value, label) -> value.toString() to activity.getString(label) }, { (hours ?: 0).toString() }) {
            hours = it.toInt().takeIf { value -> value > 0 }
        }
        val name = ui.field(content, activity.getString(R.string.filter_name), "", search.name.orEmpty(), key = "event-filter-name")
        content.addView(ui.action(activity.getString(R.string.event_panel_apply)) {
            // The name is trimmed, and a blank name means no name filter.
            search = EventSearch(camera, name.text.toString().trim().ifEmpty { null }, kind, hours)
            // The selection is cleared, since the filtered list will hold other events.
            selection = null
            sheet.dismiss()
            load(reset = true)
        }.apply { tag = "event-filters-apply" }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = activity.dp(16) })
        content.addView(ui.action(activity.getString(R.string.filter_reset), false) {
            search = EventSearch()
            selection = null
            sheet.dismiss()
            load(reset = true)
        }.apply { tag = "event-filters-reset" })
        sheet = SelectionBottomSheet(activity, activity.getString(R.string.event_filters_title), content)
        sheet.show()
    }

    /** Shows the gallery's events filtered by next (the Home tab's summary links and review open it so). */
    fun filter(next: EventSearch) {
        // Shows the all-events list and leaves the player and the timeline, then reloads with the
        // new filters.
        search = next
        reviewOnly = false
        selection = null
        closeDetail(redraw = false)
        timeline?.close()
        timeline = null
        load(reset = true)
    }

    // ---- selection ----

    fun startSelection() {
        // The selection cannot change while a batch runs.
        if (busy) return
        selection = linkedSetOf()
        render()
    }

    fun exitSelection() {
        if (busy) return
        selection = null
        render()
    }

    fun toggleSelection(event: NativeEvent) {
        val selected = selection ?: return
        if (busy) return
        val key = selectionKey(event) ?: return
        // A selected key is removed. An unselected one is added only while fewer than
        // GALLERY_SELECTION_LIMIT (100) keys are selected.
        if (!selected.remove(key)) {
            if (selected.size >= GALLERY_SELECTION_LIMIT) return toast(R.string.gallery_selection_limit)
            selected += key
        }
        render()
    }

    fun selectAll() {
        val selected = selection ?: return
        if (busy) return
        // All shown events that can be selected, in list order. Only the first 100 are kept, and a
        // toast tells when more were left out.
        val keys = shownEvents().mapNotNull(::selectionKey)
        selected.clear()
        selected += keys.take(GALLERY_SELECTION_LIMIT)
        if (keys.size > GALLERY_SELECTION_LIMIT) toast(R.string.gallery_selection_limit)
        render()
    }

    /**
     * Matches the list the gallery draws, so select-all and the selected rows see the same events.
     */
    private fun shownEvents(): List<NativeEvent> =
        if (!reviewOnly) events else reviews()?.matching(search, System.currentTimeMillis() / 1000.0)?.filter(::entryVisible)?.map(::entryEvent).orEmpty()

    private fun selectedRows(): List<GalleryEvent> {
        val keys = selection.orEmpty()
        // Rows keep the shown order. Selected keys whose events are no longer shown drop out.
        return shownEvents().mapNotNull(::galleryEvent).filter { it.key in keys }.distinctBy { it.key }
    }

    /** Asks before taking the review mark, and any note, off the selected events. */
    fun requestUnmark() {
        val rows = selectedRows()
        if (busy) return
        if (rows.isEmpty()) return toast(R.string.gallery_selection_empty)
        ConfirmationSheet(
            activity,
            activity.getString(R.string.gallery_selection_remove_confirm),
            activity.getString(R.string.gallery_selection_remove_detail),
            ConfirmationPresentation(
                confirmText = activity.getString(R.string.gallery_selection_unmark),
                confirmTag = "gallery-unmark-confirm",
                icon = R.drawable.ic_review_bookmark,
                destructive = true,
            ),
        ) {
            val done = runCatching {
                // All the removals happen in one update, so either every unmark is written or none
                // is.
                EventReviewStore(activity).update { reviews ->
                    rows.fold(reviews) { current, row -> current.find(row.source, row.event)?.let { current.remove(it.key) } ?: current }
                }
            }.isSuccess
            toast(if (done) R.string.gallery_selection_unmarked else R.string.review_storage_error)
            // The selection survives a failed write, so the same rows can be tried again.
            if (done) selection = null
            render()
        }.show()
    }

    private fun mark() {
        val rows = selectedRows()
        if (rows.isEmpty()) return toast(R.string.gallery_selection_empty)
        val now = System.currentTimeMillis()
        val done = runCatching {
            // All selected rows are marked in one update with the same timestamp.
            EventReviewStore(activity).update { reviews -> rows.fold(reviews) { current, row -> current.put(row.source, row.event, row.cameraName, null, now) } }
        }.isSuccess
        toast(if (done) R.string.gallery_selection_marked else R.string.review_storage_error)
        if (done) selection = null
        render()
    }

    private fun saveSelection() {
        val rows = selectedRows()
        if (rows.isEmpty()) return toast(R.string.gallery_selection_empty)
        // A single row without access refuses the whole save.
        if (rows.any { !rowAllowed(it) }) return toast(R.string.gallery_selection_unavailable)
        pendingSave = rows
        toast(R.string.gallery_selection_save_hint)
        // If no app can pick a folder, launch throws. The pending rows are then dropped and a
        // toast shows.
        runCatching { treePicker.launch(null) }.onFailure { pendingSave = null; toast(R.string.media_transfer_no_application) }
    }

    private fun shareSelection() {
        val rows = selectedRows()
        if (rows.isEmpty()) return toast(R.string.gallery_selection_empty)
        if (rows.any { !rowAllowed(it) }) return toast(R.string.gallery_selection_unavailable)
        // All rows are fetched first. The chooser wraps the share intent, and the files are
        // retained for the receiving app before the UI thread launches it.
        runBatch(rows) { transfer, files ->
            val intent = transfer.shareIntent(files)
            transfer.retainSharedFiles()
            Intent.createChooser(intent, activity.getString(R.string.gallery_selection_share))
        }
    }

    /**
     * Fetches the selected rows' videos on the transfer thread, then hands them to finish (save
     * them, or give the share intent to launch). One batch runs at a time; Cancel closes it.
     */
    private fun runBatch(rows: List<GalleryEvent>, finish: (GalleryBatchTransfer, List<File>) -> Intent?) {
        if (busy) return
        val transfer = runCatching {
            // The progress callback runs on the transfer thread and posts to the UI thread. It is
            // ignored once batch is null, after cancel or completion.
            GalleryBatchTransfer(activity, ::rowAllowed) { done, total ->
                activity.runOnUiThread {
                    if (batch != null) {
                        progress = activity.getString(R.string.gallery_selection_progress, done, total)
                        container?.findViewWithTag<TextView>("gallery-selection-progress")?.text = progress
                    }
                }
            }
        }.getOrElse { return toast(R.string.gallery_selection_failed) }
        batch = transfer
        busy = true
        progress = activity.getString(R.string.gallery_selection_loading)
        render()
        batchTask = transfers.submit {
            val result = runCatching { finish(transfer, transfer.fetch(rows)) }
            activity.runOnUiThread {
                // A cancelled batch has already been cleared and closed by cancelBatch, so its
                // late result is dropped here.
                if (batch !== transfer) return@runOnUiThread
                batch = null
                batchTask = null
                busy = false
                progress = null
                result.onSuccess { share ->
                    if (share != null) {
                        // When no app can take the share, the retained files are released through
                        // abandonUnlaunchedShare.
                        runCatching { activity.startActivity(share) }.onFailure {
                            transfer.abandonUnlaunchedShare()
                            toast(R.string.media_transfer_no_application)
                        }
                    } else toast(R.string.gallery_selection_saved)
                    selection = null
                }.onFailure { error ->
                    if (connectionFailureKind(error) == ConnectionFailureKind.CANCELLED) toast(R.string.gallery_selection_cancelled)
                    else toast(mediaTransferFailureMessage(error, R.string.gallery_selection_failed))
                }
                // The transfer is closed only after its files were saved or handed to the share
                // intent.
                transfer.close()
                render()
            }
        }
    }

    private fun cancelBatch() {
        val transfer = batch ?: return
        batch = null
        // cancel(true) interrupts the transfer thread. Closing the transfer and clearing batch
        // make the pending result handler drop its outcome.
        batchTask?.cancel(true)
        batchTask = null
        transfer.close()
        busy = false
        progress = null
        toast(R.string.gallery_selection_cancelled)
        render()
    }

    private fun selectionBar(selected: Set<String>): View {
        val ui = ConnectionFormUi(activity)
        return LinearLayout(activity).apply {
            tag = "gallery-selection-actions"
            orientation = LinearLayout.VERTICAL
            setPadding(0, activity.dp(8), 0, 0)
            // While busy, the bar shows only the progress and Cancel, so no other batch can start.
            if (busy) {
                addView(ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply { isIndeterminate = true }, LinearLayout.LayoutParams(-1, activity.dp(3)))
                addView(ui.text(progress ?: activity.getString(R.string.gallery_selection_busy), 13, Palette.text).apply {
                    tag = "gallery-selection-progress"
                    accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
                    setPadding(0, activity.dp(8), 0, activity.dp(8))
                })
                addView(ui.action(activity.getString(R.string.gallery_selection_cancel), false) { cancelBatch() }.apply { tag = "gallery-selection-cancel" })
                return@apply
            }
            // With nothing selected, the actions are disabled, and their clicks also check
            // enabled.
            val enabled = selected.isNotEmpty()
            val row = LinearLayout(activity)
            listOf(
                Triple(R.string.gallery_selection_save, "gallery-selection-save", ::saveSelection),
                Triple(R.string.gallery_selection_share, "gallery-selection-share", ::shareSelection),
                Triple(R.string.gallery_selection_mark, "gallery-selection-mark", ::mark),
                Triple(R.string.gallery_selection_unmark, "gallery-selection-unmark", RefreshGalleryUnmarkRef(activity)::invoke),
            ).forEach { (label, viewTag, action) ->
                row.addView(ui.action(activity.getString(label), false) { if (enabled) action() }.apply {
                    tag = viewTag
                    isEnabled = enabled
                    isSingleLine = false
                }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = activity.dp(4) })
            }
            addView(row)
            addView(ui.text(activity.getString(R.string.gallery_selection_share_hint), 12).apply { setPadding(0, activity.dp(6), 0, 0) })
        }
    }

    // ---- the notifications inbox ----

    private val readPrefs get() = activity.getSharedPreferences("fenberix-native", android.content.Context.MODE_PRIVATE)

    /** The last day's events of the shown cameras, newest first, as the inbox lists them. */
    private fun inboxEvents(): List<NativeEvent> = recentNotifications(
        events,
        events.map { it.camera }.toSet(),
        System.currentTimeMillis() / 1000.0,
    )

    private fun unreadNotifications(): Set<String> {
        // The ids already read are stored as a string set in the app's private preferences.
        val read = readPrefs.getStringSet(READ_KEY, emptySet()).orEmpty()
        return inboxEvents().map { it.id }.filter { it !in read }.toSet()
    }

    fun showNotifications() {
        NotificationsSheet(
            activity,
            inboxEvents(),
            unreadNotifications(),
            title = ::displayText,
            cameraName = { cameraName(it.camera) },
            narrative = ::sentence,
            thumbnail = ::loadPreview,
            onReadAll = { read ->
                val stored = readPrefs.getStringSet(READ_KEY, emptySet()).orEmpty()
                readPrefs.edit().putStringSet(READ_KEY, trimReadIds(stored + read.map { it.id }, events)).apply()
                render()
            },
            onOpen = { event -> openFromInbox(event) },
            onHistory = {
                reviewOnly = false
                search = EventSearch()
                load(reset = true)
            },
            onSettings = {
                runCatching {
                    activity.startActivity(
                        Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, activity.packageName),
                    )
                }
            },
        ).apply { show() }.window?.decorView?.findViewWithTag<View>("notifications-rows")
            // The inbox opens where it was last scrolled, until a reload.
            ?.let { rows -> generateSequence(rows.parent) { it.parent }.filterIsInstance<android.widget.ScrollView>().firstOrNull() }
            ?.let { positions.bind("notifications", it) }
    }

    /** An inbox row opens its detection group when it has one, else the event's player. */
    private fun openFromInbox(event: NativeEvent) {
        val read = readPrefs.getStringSet(READ_KEY, emptySet()).orEmpty()
        readPrefs.edit().putStringSet(READ_KEY, trimReadIds(read + event.id, events)).apply()
        val group = groupOf(event)
        if (group.events.size < 2) return play(event)
        DetectionGroupSheet(
            activity,
            group,
            cameraName(event.camera),
            reviewed = ::reviewed,
            hasUnread = { group.events.any { !reviewed(it) } },
            preview = ::loadPreview,
            open = ::play,
            options = ::showReview,
            readAll = { list -> list.forEach { setReviewed(it, true) }; render() },
        ).show()
    }

    /** The detection group of an event among the loaded ones (itself alone when it has none). */
    fun groupOf(event: NativeEvent): DetectionGroup =
        groupDetections(events.filter { it.camera == event.camera }) { sourceOf(it).orEmpty() }
            .firstOrNull { group -> group.events.any { it.id == event.id } }
            ?: DetectionGroup(sourceOf(event).orEmpty(), listOf(event))

    internal fun toast(message: Int) = Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()

    companion object {
        private const val STATE = "events-tab"
        private const val READ_KEY = "notificationsRead"
        const val GALLERY_SELECTION_LIMIT = 100
    }
}

/** Keeps at most 1000 read ids, keeping those of the [shown] events first. */
internal fun trimReadIds(ids: Set<String>, shown: List<NativeEvent>): Set<String> {
    val shownIds = shown.map { it.id }.toSet()
    // sortedBy is stable and puts false before true, so ids of shown events end up last and
    // survive takeLast. For example, 1200 ids with 50 shown keep those 50 plus the last 950 of the
    // others.
    return ids.sortedBy { it in shownIds }.takeLast(1_000).toSet()
}

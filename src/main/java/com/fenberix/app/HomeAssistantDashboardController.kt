/*
 * Drives the home dashboard screen. It builds the views once, picks a source, and opens that
 * source's store, document and client on a single worker thread. It then reads entity states in a
 * poll loop that reschedules itself on the main handler. Each background reply is checked against
 * a generation counter that cancelWork bumps, so a reply meant for an older connection is dropped
 * and any client it just opened is released. Edits come back from the grid, organizer and search
 * as new documents, which apply saves through the store before showing them and recording them for
 * undo, and render redraws the toolbar, messages, tabs and grid from the shared fields.
 */
package com.fenberix.app

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The home dashboard: the saved sources (one Home Assistant, a bridge, or all of them together as
 * the common dashboard), the pages of the chosen source's document as tabs, and the selected page
 * as a grid of tiles (HomeAssistantDashboardView). States are read every few seconds while shown;
 * edits go through the store at once, and the layout undo steps back through this page's edits.
 */
class HomeAssistantDashboardController(activity: AppCompatActivity) : ProviderSetupController(activity) {
    /**
     * Every worker result is posted back through this handler, and the poll loop is scheduled on
     * it, so all fields except the worker-only caches are read and written on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Single thread for opening sources, reading states and saving duplicates; its tasks run one
     * at a time, so decorate's caches are only touched by that thread.
     */
    private var worker: ExecutorService? = null
    /**
     * Separate single thread for closing clients and the grid's background tasks, so a slow close
     * does not delay the next state read on the worker.
     */
    private var commands: ExecutorService? = null
    /**
     * Each background task captures this value, and its main-thread callback drops its result when
     * cancelWork has bumped the value in the meantime.
     */
    private var generation = 0
    private var foreground = false
    /**
     * True while a state read is in flight, so a second read is not started on top of it; the
     * current generation's callback or cancelWork clears it.
     */
    private var polling = false
    private var searching = false
    /**
     * Grid width passed to the store when the document is read: 6 on screens at least 600dp wide,
     * else 3, fixed once in onCreate.
     */
    private var columns = 3
    private var sources = emptyList<HaDashboardSource>()
    private var source: HaDashboardSource? = null
    private var api: HaDashboardApi? = null
    private var store: HaDashboardStore? = null
    private var document: HaDashboardDocument? = null
    /**
     * The last states read, before duplicate filtering; a failed read keeps them, so the last
     * known values stay on screen.
     */
    private var raw = emptyList<HaDashboardEntity>()
    private var duplicates = MaisonDuplicateState()
    /**
     * String resource for the first message line; null means no message is shown.
     */
    private var status: Int? = R.string.ha_dashboard_loading
    /**
     * True until a read succeeds and again after any failed or closed read; it is passed to the
     * grid, and while it is set the duplicates banner stays hidden.
     */
    private var stale = true
    /**
     * Set by the first poll reply of the current connection, whether or not the read succeeded,
     * and handed to the grid.
     */
    private var initialized = false
    private val undo = HaLayoutUndo()
    /** Forecasts and sensor history read by the worker, with the time each was read; worker only. */
    private val forecasts = HashMap<String, Pair<Long, List<HaWeatherDay>>>()
    /**
     * Keyed by entity id; a null history is cached too, so a failed read is only retried once ten
     * minutes have passed.
     */
    private val histories = HashMap<String, Pair<Long, HaAirHistory?>>()
    /**
     * A single Runnable instance, so removeCallbacks can cancel whichever poll is pending.
     */
    private val pollTask = Runnable { poll() }
    /** Clients opened by the worker and not yet taken on the main thread; guarded by itself. */
    private val opening = Collections.newSetFromMap(IdentityHashMap<HaDashboardApi, Boolean>())
    /**
     * The bottom sheet last opened by showMenu or showSources; it is dismissed when another sheet
     * opens and when the screen pauses.
     */
    private var menu: SelectionBottomSheet? = null
    /**
     * renderTabs compares its new signature against this value to skip rebuilding the tabs; it is
     * empty when there is no document.
     */
    var tabsSignature = ""
        private set
    lateinit var tabButtons: LinearLayout
        private set
    private lateinit var view: HomeAssistantDashboardView
    private lateinit var frame: HaDashboardPageFrame
    private lateinit var scroller: ScrollView
    private lateinit var subtitle: TextView
    private lateinit var message: LinearLayout
    private lateinit var banner: TextView
    private lateinit var tools: List<ImageButton>
    private lateinit var organizer: HaDashboardOrganizer
    private lateinit var search: HaDashboardSearchView
    private lateinit var duplicatesUi: MaisonDuplicatesUi

    override fun onCreate(savedInstanceState: Bundle?) {
        // A gateway's "open Maison" asks for the common dashboard, where its device picks went.
        if (intent.getBooleanExtra(OPEN_MAISON, false)) getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit().putString(SOURCE, "common-maison-v1").apply()
        // The palette must be loaded before build reads any Palette color, using night mode when
        // the current configuration is night.
        Appearance.loadPalette(
            getSharedPreferences("fenberix-settings", MODE_PRIVATE),
            resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES,
        )
        // Content draws behind the system bars; the insets listener on the root, set up in build,
        // pads it back.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // The dashboard is a Pro feature: without Pro the paywall opens instead.
        if (!HaDashboardAccess.require(activity)) return finish()
        columns = if (resources.configuration.screenWidthDp >= 600) 6 else 3
        // Both executors are created only after the access check, so a refused launch starts no
        // threads; onDestroy shuts them both down.
        worker = Executors.newSingleThreadExecutor()
        commands = Executors.newSingleThreadExecutor()
        build()
        // Back first closes the search, then leaves editing, and only after that finishes the
        // screen.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = when {
                searching -> closeSearch()
                view.editing -> toggleEditing()
                else -> finish()
            }
        })
        connect()
    }

    override fun onResume() {
        foreground = true
        // onResume also runs after onCreate; when onCreate finished early, view was never built,
        // so nothing is started.
        if (!::view.isInitialized) return
        // Without a source it calls connect, which rereads the saved sources; otherwise it resumes
        // polling, which returns at once when a read is in flight or no client is open.
        if (source == null) connect() else poll()
    }

    override fun onPause() {
        foreground = false
        // Only the next scheduled poll is cancelled; a read already in flight still finishes, but
        // its callback does not reschedule because foreground is now false.
        handler.removeCallbacks(pollTask)
        if (::organizer.isInitialized) organizer.dismiss()
        menu?.dismiss()
    }

    override fun onDestroy() {
        // Bumps the generation so any pending callback drops its result, and queues the current
        // client's close before commands shuts down; shutdown still runs queued tasks, while
        // shutdownNow interrupts the worker.
        cancelWork()
        worker?.shutdownNow()
        commands?.shutdown()
        handler.removeCallbacksAndMessages(null)
        // Clients opened but not yet claimed by their callback are taken here under the lock; the
        // later callback then finds them gone and does not release them a second time.
        synchronized(opening) { opening.toList().also { opening.clear() } }.forEach(::release)
    }

    private fun release(client: HaDashboardApi) {
        // Closes the client on commands; if that executor rejects the task, for example after
        // shutdown, the close runs on a new thread instead. Errors from close are ignored either
        // way.
        if (runCatching { commands!!.execute { runCatching { client.close() } } }.isFailure) Thread { runCatching { client.close() } }.start()
    }

    /**
     * Guard checked by every user action: the screen is in front, not finishing or destroyed, and
     * the dashboard is still allowed.
     */
    private fun permitted() = foreground && !isFinishing && !isDestroyed && HaDashboardAccess.allowed()

    private fun build() {
        val ui = ConnectionFormUi(this, true)
        // Builds a toolbar button whose tag identifies it; a click does nothing unless permitted.
        fun tool(icon: Int, label: Int, key: String, click: () -> Unit) = ImageButton(this).apply {
            setImageResource(icon)
            setColorFilter(Palette.text)
            setBackgroundColor(Color.TRANSPARENT)
            contentDescription = getString(label)
            tag = key
            setOnClickListener { if (permitted()) click() }
        }
        // The grid reads api through a lambda, so it always sees the current client, even after a
        // reconnect.
        view = HomeAssistantDashboardView(this, ::permitted, { api }, ::background, ::applyLayout, ::select, ::transfer, ::pollSoon)
        // The organizer's key joins the source key and the selected page id.
        organizer = HaDashboardOrganizer(this, { document }, { "${source?.key}:${document?.selectedId}" }, ::permitted, ::apply,
            { view.editing }, ::toggleEditing, view::addModule, view::addText, addCounter = { view.counter(null, true) })
        // Every query change redraws the results. Picking one closes the search and switches page,
        // then after 300 ms scrolls to the card's top when the grid can find that card.
        search = HaDashboardSearchView(this, { search.render(results(it)) }, ::closeSearch) { found ->
            closeSearch()
            select(found.pageId)
            scroller.postDelayed({ view.reveal(found.moduleId)?.let { scroller.smoothScrollTo(0, it.top) } }, 300)
        }
        // The duplicates sheet only acts while the common source is shown.
        duplicatesUi = MaisonDuplicatesUi(this, { raw }, { duplicates }, { permitted() && source is CommonHaDashboardSource }, { it.show() }, ::saveDuplicates)
        subtitle = ui.text("", 12)
        // The order matters: render shows or hides these buttons by index (0 search, 1 add, 2
        // undo, 3 edit, 4 more).
        tools = listOf(
            tool(R.drawable.ic_search, R.string.maison_search_action, "ha-dashboard-search", ::openSearch),
            tool(R.drawable.ic_connection_add, R.string.ha_dashboard_add, "ha-dashboard-add") { organizer.showAdd() },
            tool(R.drawable.ic_event_replay, R.string.ha_improve_undo, "ha-dashboard-undo", ::undoLayout),
            tool(R.drawable.ic_pencil, R.string.ha_dashboard_edit, "ha-dashboard-edit", ::toggleEditing),
            tool(R.drawable.ic_more_vertical, R.string.ha_dashboard_options, "ha-dashboard-more", ::showMenu),
        )
        val bar = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(ImageButton(context).apply {
                setImageResource(R.drawable.ic_arrow_back)
                setColorFilter(Palette.text)
                setBackgroundColor(Color.TRANSPARENT)
                contentDescription = getString(R.string.onvif_back)
                // The back arrow goes through the dispatcher, so it follows the same search, edit,
                // finish order as the system back.
                setOnClickListener { onBackPressedDispatcher.onBackPressed() }
            }, LinearLayout.LayoutParams(ui.dp(48), ui.dp(56)))
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(ui.text(getString(R.string.ha_dashboard_title), 20, Palette.text))
                addView(subtitle)
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            tools.forEach { addView(it, LinearLayout.LayoutParams(ui.dp(44), ui.dp(48))) }
        }
        tabButtons = LinearLayout(this).apply {
            tag = "ha-dashboard-tabs"
            setPadding(ui.dp(12), ui.dp(4), ui.dp(12), ui.dp(8))
        }
        banner = ui.text(getString(R.string.maison_duplicates_banner), 13, Palette.accent).apply {
            tag = "maison-duplicates-banner"
            setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(8))
            visibility = View.GONE
            setOnClickListener { if (permitted()) duplicatesUi.show() }
        }
        message = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(16), 0, ui.dp(16), 0)
        }
        scroller = ScrollView(this).apply {
            isFillViewport = true
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
                addView(search.results, LinearLayout.LayoutParams(-1, -2).apply { marginStart = ui.dp(16); marginEnd = ui.dp(16) })
                addView(message)
                addView(view, LinearLayout.LayoutParams(-1, -2))
            })
        }
        frame = HaDashboardPageFrame(this).apply { addView(scroller) }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Palette.background)
            addView(bar)
            addView(HorizontalScrollView(context).apply {
                isHorizontalScrollBarEnabled = false
                addView(tabButtons)
            })
            addView(search.field, LinearLayout.LayoutParams(-1, -2).apply { marginStart = ui.dp(16); marginEnd = ui.dp(16) })
            addView(banner)
            // A height of 0 with weight 1 gives the page frame all the height left below the bar,
            // tabs, search field and banner.
            addView(frame, LinearLayout.LayoutParams(-1, 0, 1f))
        }
        // Pads the root by the system bar insets, since the decor no longer fits them.
        ViewCompat.setOnApplyWindowInsetsListener(root) { target, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            target.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            insets
        }
        setContentView(root)
        ViewCompat.requestApplyInsets(root)
        TvRemoteSupport.install(root)
    }

    /** Every saved source, then all of them together: Maison, where the gateways' device picks go. */
    private fun choices(): List<HaDashboardSource> =
        sources + listOfNotNull(sources.takeIf { it.isNotEmpty() }?.let { runCatching { CommonHaDashboardSource(it) }.getOrNull() })

    /**
     * Opens the chosen source (the last one chosen, else the common dashboard, else the only one):
     * its store and document on the worker, then its client, and starts reading states.
     */
    private fun connect() {
        // Stops polling, closes the old client and makes any reply still pending for the previous
        // source be ignored.
        cancelWork()
        // If reading the saved sources fails, the list is empty, which leads to the connect
        // prompt.
        sources = runCatching { HaDashboardSource.saved(this) }.getOrDefault(emptyList())
        val choices = choices()
        // Example: with two saved sources, choices holds them plus the common dashboard at index
        // 2, and with nothing remembered index 2 (lastIndex) is picked. With one source, index 0
        // is that source. With none, chosen is null.
        val chosen = choices.firstOrNull { it.key == getSharedPreferences(PREFERENCES, MODE_PRIVATE).getString(SOURCE, null) } ?: choices.getOrNull(if (sources.size > 1) choices.lastIndex else 0)
        source = chosen
        document = null
        store = null
        raw = emptyList()
        stale = true
        initialized = false
        // Without a source, status is null, so the message area shows only the prompt to connect.
        status = chosen?.let { R.string.ha_dashboard_loading }
        render()
        chosen ?: return
        val token = generation
        worker?.execute {
            // The caches are cleared on the worker, the only thread that touches them, so a new
            // source never reuses another source's forecasts.
            forecasts.clear()
            histories.clear()
            // The store, document, duplicate state and client are opened together, so a failure in
            // any one of them fails the whole open. The duplicate state is only loaded for the
            // common source, and a failed load falls back to an empty state.
            val opened = runCatching {
                val common = chosen as? CommonHaDashboardSource
                val saved = if (common != null) commonDashboardStore(this, common.members, columns) else HaDashboardStore(this, chosen.layoutBase)
                val merged = if (common != null) runCatching { MaisonDuplicateStore(this).load() }.getOrDefault(MaisonDuplicateState()) else MaisonDuplicateState()
                Triple(saved, saved.document(columns), merged) to chosen.client(this)
            }
            val fresh = opened.getOrNull()?.second
            // The client is registered before the callback is posted, so onDestroy can release it
            // if the callback never claims it.
            fresh?.let { synchronized(opening) { opening.add(it) } }
            handler.post {
                // Removing the client under the lock decides who owns it: if onDestroy took it
                // first, owned is false, and the generation has also changed, so the callback
                // returns.
                val owned = fresh != null && synchronized(opening) { opening.remove(fresh) }
                if (token != generation) {
                    // A reply for an older connection closes the client it opened.
                    if (owned) release(fresh!!)
                    return@post
                }
                opened.onSuccess { (loaded, client) ->
                    store = loaded.first
                    document = loaded.second
                    duplicates = loaded.third
                    // Undo starts from the selected page's layout as loaded.
                    undo.reset(loaded.second.selected.layout)
                    api = client
                }.onFailure { status = R.string.ha_dashboard_failed }
                render()
                poll()
            }
        }
    }

    private fun cancelWork() {
        generation += 1
        polling = false
        handler.removeCallbacks(pollTask)
        // The old client is closed on the commands thread, not on the main thread.
        api?.let { client -> background { runCatching { client.close() } } }
        api = null
    }

    private fun background(task: () -> Unit) {
        // A null executor or a rejected task, such as after shutdown, is ignored.
        runCatching { commands?.execute(task) }
    }

    private fun pollSoon() {
        handler.removeCallbacks(pollTask)
        // Replaces any pending poll with one 400 ms away, so several quick requests collapse into
        // a single read.
        handler.postDelayed(pollTask, 400)
    }

    /** Reads the states (with forecasts and history for the cards that show them) and draws them. */
    private fun poll() {
        // Removes any pending poll, so at most one is ever scheduled.
        handler.removeCallbacks(pollTask)
        val client = api ?: return
        val chosen = source ?: return
        // Skipped while a read is in flight or while the screen is in the background.
        if (polling || !foreground) return
        polling = true
        val token = generation
        // Only the selected page's modules are captured, on the main thread, so forecasts and
        // history are fetched only for cards on that page.
        val modules = document?.selected?.layout?.modules.orEmpty()
        worker?.execute {
            val result = runCatching {
                // A source that is no longer saved gives success with null, which is kept apart
                // from a failed read.
                if (!runCatching { chosen.stillSaved(this) }.getOrDefault(false)) null else decorate(client, client.states(), modules)
            }
            handler.post {
                // After cancelWork, polling was already cleared there, so a stale reply has
                // nothing left to do.
                if (token != generation) return@post
                polling = false
                initialized = true
                val states = result.getOrNull()
                // A closed source stops here without rescheduling, so the loop ends until the user
                // reconnects.
                if (result.isSuccess && states == null) {
                    stale = true
                    status = R.string.ha_dashboard_closed
                    return@post render()
                }
                if (states != null) {
                    raw = states
                    stale = false
                    // An empty list shows the no-entities message; a non-empty one clears the
                    // message.
                    status = if (states.isEmpty()) R.string.ha_dashboard_no_entities else null
                } else {
                    val failure = result.exceptionOrNull()
                    stale = true
                    status = when {
                        // An auth exception, or an access exception with status 401 or 403, shows
                        // the auth message. Any other failure keeps the last known states when
                        // there are some.
                        failure is HomeAssistantAuthException || (failure as? ProviderAccessException)?.status in setOf(401, 403) -> R.string.ha_dashboard_auth
                        raw.isNotEmpty() -> R.string.ha_dashboard_last_known
                        else -> R.string.ha_dashboard_failed
                    }
                }
                render()
                // The next read comes 5 s after a success and 15 s after a failure; nothing is
                // scheduled in the background, and onResume restarts the loop.
                if (foreground) handler.postDelayed(pollTask, if (states != null) 5_000L else 15_000L)
            }
        }
    }

    /**
     * Adds the daily forecast to tall weather cards (read at most every 30 minutes) and the last
     * day's history to tall air cards (every 10 minutes). Runs on the worker.
     */
    private fun decorate(client: HaDashboardApi, states: List<HaDashboardEntity>, modules: List<HaDashboardModule>): List<HaDashboardEntity> {
        val now = System.currentTimeMillis()
        val byId = states.associateBy { it.entityId }
        // Only tall cards (height over 1) that are bound to an entity, not local ones, get extra
        // data.
        modules.filter { it.height > 1 && !it.local }.forEach { module ->
            val entity = byId[module.entityId] ?: return@forEach
            // Fetched only when the state carries no forecast. Example: a read at minute 0 is
            // reused until minute 30 (1 800 000 ms). A failed read is cached as an empty list and
            // retried after the same wait.
            if (entity.weather?.forecast?.isEmpty() == true && (forecasts[entity.entityId]?.first ?: 0L) < now - 1_800_000L) {
                forecasts[entity.entityId] = now to runCatching { client.forecast(entity.entityId) }.getOrDefault(emptyList())
            }
            // History covers the last 24 hours (86 400 000 ms) and is refreshed at most every 600
            // 000 ms, only for cards that show an air metric.
            if (haAirMetricFor(module, entity) != null && (histories[entity.entityId]?.first ?: 0L) < now - 600_000L) {
                histories[entity.entityId] = now to runCatching { client.history(entity.entityId, entity.unit, now - 86_400_000L, now) }.getOrNull()
            }
        }
        // Cached data is merged into each state: a forecast only fills an empty one, and history
        // is added under the metric key of the first selected-page module on that entity that has
        // an air metric.
        return states.map { entity ->
            val days = forecasts[entity.entityId]?.second.orEmpty()
            val history = histories[entity.entityId]?.second
            val metric = modules.firstNotNullOfOrNull { if (it.entityId == entity.entityId) haAirMetricFor(it, entity) else null }
            entity.copy(
                weather = entity.weather?.let { if (it.forecast.isEmpty() && days.isNotEmpty()) it.copy(forecast = days) else it },
                airHistory = if (history != null && metric != null) entity.airHistory + (metric.key to history) else entity.airHistory,
            )
        }
    }

    /**
     * For the common source, the duplicate state hides duplicates, and a failure shows all raw
     * states; associateBy keeps the last state for a repeated id.
     */
    private fun visibleStates(): Map<String, HaDashboardEntity> =
        (if (source is CommonHaDashboardSource) runCatching { duplicates.visible(raw) }.getOrDefault(raw) else raw).associateBy { it.entityId }

    private fun render() {
        // render can be reached from callbacks before build has run or after destroy, so it
        // returns early in those cases.
        if (!::view.isInitialized || isDestroyed) return
        val ui = ConnectionFormUi(this, true)
        val doc = document
        subtitle.text = source?.title.orEmpty()
        tools.forEachIndexed { index, button ->
            button.visibility = when (index) {
                // Undo shows only while editing with steps to undo, More always shows, and the
                // other buttons need a document.
                2 -> if (view.editing && undo.size > 0) View.VISIBLE else View.GONE
                4 -> View.VISIBLE
                else -> if (doc != null) View.VISIBLE else View.GONE
            }
        }
        tools[3].contentDescription = getString(if (view.editing) R.string.ha_dashboard_done else R.string.ha_dashboard_edit)
        tools[3].setColorFilter(if (view.editing) Palette.accent else Palette.text)
        // The banner shows only for the common source, after a successful read, when the duplicate
        // state finds candidates; an error counts as none.
        banner.visibility = if (source is CommonHaDashboardSource && !stale &&
            runCatching { duplicates.candidates(raw).isNotEmpty() }.getOrDefault(false)) View.VISIBLE else View.GONE
        message.removeAllViews()
        fun line(text: String, size: Int, color: Int = Palette.muted) =
            message.addView(ui.text(text, size, color).apply { setPadding(0, ui.dp(6), 0, ui.dp(6)) })
        status?.let { line(getString(it), 14) }
        // Member sources of the common dashboard that failed are listed only when no other status
        // message is showing.
        val failed = (api as? CommonHaDashboardApi)?.failedSourceTitles.orEmpty()
        if (status == null && failed.isNotEmpty()) line("${getString(R.string.common_dashboard_partial)} · ${failed.joinToString()}", 13)
        if (view.editing) line(getString(R.string.ha_dashboard_edit_help), 13)
        if (source == null) {
            line(getString(R.string.ha_dashboard_choose), 16, Palette.text)
            message.addView(ui.action(getString(R.string.ha_dashboard_connect)) {
                activity.startActivity(Intent(activity, HomeAssistantActivity::class.java))
            }.apply { tag = "ha-dashboard-connect" })
        } else if (doc != null && doc.selected.layout.modules.isEmpty()) {
            line(getString(R.string.ha_dashboard_empty), 18, Palette.text)
            line(getString(R.string.ha_dashboard_empty_detail), 14)
            message.addView(ui.action(getString(R.string.ha_organizer_module)) { if (permitted()) view.addModule() }.apply { tag = "ha-dashboard-empty-add" })
        }
        message.visibility = if (searching) View.GONE else View.VISIBLE
        renderTabs(doc)
        // For the common source, the layout goes through the duplicate state's projection before
        // it is drawn.
        if (doc != null) view.show(
            doc,
            if (source is CommonHaDashboardSource) duplicates.project(doc.selected.layout) else doc.selected.layout,
            visibleStates(),
            stale,
            initialized,
        )
        view.visibility = if (doc == null || searching) View.GONE else View.VISIBLE
    }

    private fun label(page: HaDashboardPage) = page.title.ifEmpty { getString(R.string.ha_organizer_home) }

    /** One tab a page; they are built again only when the pages or the selection change. */
    private fun renderTabs(doc: HaDashboardDocument?) {
        // Example: pages a "Home" with icon x and b "" with icon y, with b selected, give
        // "a:Home:x|b::y#b".
        val signature = doc?.let { d -> d.pages.joinToString("|") { "${it.id}:${it.title}:${it.icon}" } + "#" + d.selectedId }.orEmpty()
        if (signature == tabsSignature) return
        tabsSignature = signature
        tabButtons.removeAllViews()
        // With no document the signature is empty and the tabs stay cleared.
        doc ?: return
        val ui = ConnectionFormUi(this, true)
        doc.pages.forEach { page ->
            val selected = page.id == doc.selectedId
            val color = if (selected) Palette.accent else Palette.text
            tabButtons.addView(LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                tag = "ha-dashboard-tab:${page.id}"
                isSelected = selected
                isClickable = true
                minimumHeight = ui.dp(44)
                setPadding(ui.dp(12), ui.dp(6), ui.dp(14), ui.dp(6))
                background = GradientDrawable().apply {
                    cornerRadius = ui.dp(22).toFloat()
                    setColor(if (selected) ColorUtils.blendARGB(Palette.card, Palette.accent, 0.2f) else Palette.card)
                }
                addView(ImageView(context).apply {
                    setImageResource(haDashboardIcon(page.icon, ""))
                    setColorFilter(color)
                }, LinearLayout.LayoutParams(ui.dp(18), ui.dp(18)).apply { marginEnd = ui.dp(8) })
                addView(ui.text(label(page), 14, color))
                setOnClickListener { if (permitted()) select(page.id) }
                setOnLongClickListener { if (permitted()) organizer.manage(); true }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginEnd = ui.dp(8) })
        }
        // Posted, so it runs once the new tabs have been laid out.
        tabButtons.post(HaDashboardSelectedTabScroll(tabButtons, this, signature, doc))
    }

    /** Saves a changed document; a refused save keeps the one shown. */
    private fun apply(next: HaDashboardDocument): Boolean {
        val current = document ?: return false
        if (!permitted()) return false
        // An unchanged document counts as saved without writing it.
        if (next == current) return true
        // A refused save leaves both the document and the undo history unchanged.
        if (store?.saveDocument(next) != true) {
            Toast.makeText(this, R.string.ha_dashboard_save_failed, Toast.LENGTH_SHORT).show()
            return false
        }
        // Undo steps back through this page's own layouts; a change reaching other pages starts anew.
        if (next.selectedId != current.selectedId || next.pages.filter { it.id != next.selectedId } != current.pages.filter { it.id != current.selectedId }) {
            // Example: moving a card to another page changes that page too, so the history
            // restarts from the new layout instead of recording a step.
            undo.reset(next.selected.layout)
        } else undo.record(next.selected.layout)
        document = next
        render()
        return true
    }

    /**
     * A layout edit replaces only the selected page's layout; with no document it fails.
     */
    private fun applyLayout(layout: HaDashboardLayout): Boolean = document?.let { apply(it.update(it.selectedId, layout)) } ?: false

    private fun undoLayout() {
        val doc = document ?: return
        val previous = undo.previous ?: return
        val next = doc.update(doc.selectedId, previous)
        // Saved directly rather than through apply, so the undo step is not recorded as a new
        // edit; a failed save toasts and keeps the history.
        if (store?.saveDocument(next) != true) return Toast.makeText(this, R.string.ha_dashboard_save_failed, Toast.LENGTH_SHORT).show()
        // The history steps back only after the save has succeeded.
        undo.didUndo()
        document = next
        render()
    }

    /** Shows another page, sliding towards it; the choice is saved with the document. */
    private fun select(id: String) {
        val doc = document ?: return
        if (id == doc.selectedId || doc.pages.none { it.id == id }) return
        // Example: going from the page at index 0 to the one at index 2 passes 2, and the sign
        // gives the slide direction. The callback reports whether the switch was saved.
        frame.showPage(doc.pages.indexOfFirst { it.id == id } - doc.pages.indexOfFirst { it.id == doc.selectedId }) {
            // The document is read again when the callback runs, since it may have changed during
            // the slide.
            val latest = document
            (latest != null && apply(latest.select(id))).also { if (it) scroller.scrollTo(0, 0) }
        }
    }

    private fun transfer(moduleId: String) {
        // A card can only be moved when there is at least one other page.
        if ((document?.pages?.size ?: 0) < 2) Toast.makeText(this, R.string.ha_organizer_no_target, Toast.LENGTH_SHORT).show()
        else organizer.transfer(moduleId)
    }

    private fun toggleEditing() {
        // Toggling in either direction resets undo, so steps never carry over into a new session.
        view.editing = !view.editing
        // Undo covers one editing session.
        document?.let { undo.reset(it.selected.layout) }
        render()
    }

    private fun openSearch() {
        if (document == null) return
        searching = true
        search.open()
        render()
    }

    private fun closeSearch() {
        searching = false
        search.close()
        render()
    }

    /** Cards of every page whose title, entity or source matches the query. */
    private fun results(query: String): List<HaDashboardSearchResult> {
        val doc = document ?: return emptyList()
        // A blank query gives no results rather than every card.
        if (query.isBlank()) return emptyList()
        val states = visibleStates()
        return doc.pages.flatMap { page ->
            page.layout.modules.mapNotNull { module ->
                val entity = states[module.entityId]?.takeIf { !module.local }
                val title = module.title.ifBlank { entity?.name ?: module.entityId }
                // Without a state, a placeholder entity carrying only the title is used, so the
                // match still runs on the shown title.
                val probe = (entity ?: HaDashboardEntity("", title, "", "", "", "")).copy(name = title)
                if (title.isBlank() || !haObjectMatches(probe, query)) null
                else HaDashboardSearchResult(page.id, module.id, title, label(page), module.entityId, entity?.origin,
                    haDashboardIcon(module.icon, module.entityId.substringBefore('.')))
            }
        }.take(100)
    }

    private fun showMenu() {
        val ui = ConnectionFormUi(this, true)
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(20), 0, ui.dp(20), ui.dp(20))
        }
        var sheet: SelectionBottomSheet? = null
        fun row(label: String, icon: Int, key: String, click: () -> Unit) = body.addView(ui.navigation(label, icon) {
            // Checking that the sheet is still showing makes a fast double tap run the action only
            // once.
            if (permitted() && sheet?.isShowing == true) {
                sheet?.dismiss()
                click()
            }
        }.apply { tag = key })
        if (sources.isNotEmpty()) row(getString(R.string.ha_sources), R.drawable.ic_server_filter, "ha-dashboard-sources") {
            // The current source is listed first.
            showSources(choices().sortedWith(HaDashboardActiveSourceFirst(source?.key.orEmpty())))
        }
        if (document != null) row(getString(R.string.ha_organizer_manage), R.drawable.ic_list, "ha-dashboard-manage") { organizer.manage() }
        if (source is CommonHaDashboardSource) row(getString(R.string.maison_duplicates_title), R.drawable.ic_plugin_copy, "ha-dashboard-duplicates") { duplicatesUi.show() }
        // Refresh reconnects when no client is open; otherwise it reads in 400 ms.
        row(getString(R.string.ha_dashboard_refresh), R.drawable.ic_refresh, "ha-dashboard-refresh") { if (api == null) connect() else pollSoon() }
        // Any sheet already open is closed before the new one is shown.
        menu?.dismiss()
        sheet = SelectionBottomSheet(this, getString(R.string.ha_dashboard_options), body).also { menu = it; it.show() }
    }

    /** The sources to show, the current one first; choosing one is remembered. */
    private fun showSources(choices: List<HaDashboardSource>) {
        val ui = ConnectionFormUi(this, true)
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(20), 0, ui.dp(20), ui.dp(20))
        }
        val sheet = SelectionBottomSheet(this, getString(R.string.ha_dashboard_source), body)
        choices.forEach { choice ->
            val mark = if (choice is CommonHaDashboardSource) R.drawable.ic_home
            else runCatching { haDashboardProviderMark(commonOrigin(choice).kind) }.getOrDefault(R.drawable.ic_home)
            // The current source is marked with the ready label; when the provider mark cannot be
            // found, the home icon is used instead.
            body.addView(ui.navigation(choice.title, mark, if (choice.key == source?.key) getString(R.string.ha_dashboard_ready) else "") {
                if (!permitted() || !sheet.isShowing) return@navigation
                sheet.dismiss()
                // The choice is remembered even when it is the current source, so the next connect
                // picks it again.
                getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit().putString(SOURCE, choice.key).apply()
                // It reconnects only when a different source was picked.
                if (choice.key != source?.key) connect()
            }.apply { tag = "ha-dashboard-source:${choice.key}" })
        }
        menu?.dismiss()
        menu = sheet
        sheet.show()
    }

    /** Stores the merged duplicates when nothing changed them meanwhile; done gets the outcome. */
    fun saveDuplicates(before: MaisonDuplicateState, after: MaisonDuplicateState, done: (Boolean) -> Unit) {
        // Without a worker, the save is reported as failed at once.
        val executor = worker ?: return done(false)
        runCatching {
            executor.execute {
                val saved = MaisonDuplicateStore(this).save(before, after)
                // The shown state changes only after a successful save, posted back to the main
                // thread.
                if (saved) handler.post {
                    duplicates = after
                    render()
                }
                // done runs on the worker thread, not on the main thread.
                done(saved)
            }
        }.onFailure { done(false) }
    }

    companion object {
        /**
         * Intent extra checked in onCreate to open the common dashboard.
         */
        const val OPEN_MAISON = "openMaison"
        private const val PREFERENCES = "fenberix-ha-dashboard"
        /**
         * Preference key holding the key of the last chosen source, which connect reads to pick it
         * again.
         */
        private const val SOURCE = "dashboard-source"
    }
}

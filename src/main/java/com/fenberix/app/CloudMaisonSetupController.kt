/*
 * Drives a four-page setup for one provider: intro, waiting for browser OAuth, entity catalogue,
 * and done. Each backend call goes through `task`, which runs one action on its own single-thread
 * executor and posts the result to the main thread. A result is dropped when `generation` moved on
 * or the screen is no longer `permitted`. The flow is: `connect` builds a proof, starts a session
 * and opens the browser. The return then reaches `continueOAuth` through `oauthReturn`, which
 * redeems a grant and fetches the catalogue. `save` writes the result with a compare-and-replace.
 */
package com.fenberix.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max

/**
 * The default `now` is in seconds, the unit that the OAuth proof's ten-minute window expects.
 */
class CloudMaisonSetupController(
    activity: AppCompatActivity,
    private val provider: CloudMaisonProvider,
    embedded: Boolean = true,
    initial: Intent = Intent(),
    private val backendFactory: () -> CloudMaisonSetupBackend =
        { DefaultCloudMaisonSetupBackend(activity) },
    private val openBrowser: (Intent) -> Unit = { activity.startActivity(it) },
    private val now: () -> Long = { System.currentTimeMillis() / 1000 },
    private val importSelection: (GatewaySetupSelection) -> Boolean = {
        importGatewayDevices(activity.applicationContext, it)
    },
) : ProviderSetupController(activity, embedded, initial) {

    private enum class Page { INTRO, WAITING, CATALOGUE, DONE }

    private val handler = Handler(Looper.getMainLooper())
    // When this id is set, load requires a saved connection with this id and provider and fails
    // otherwise.
    private val connectionId = initial.getStringExtra("cloudMaisonConnectionId")

    // cancelWork increments this counter; a posted result whose request number differs is ignored.
    // It is volatile because checkCurrent reads it on the worker thread.
    @Volatile private var generation = 0
    @Volatile private var foreground = false
    // Stays null until onCreate passes the feature check, and renderPage draws nothing while it is
    // null.
    private var appLock: ProviderSetupLock? = null
    private var worker: ExecutorService? = null
    private var activeOperation: Operation? = null
    private var loaded = false
    // True while a task runs. It blocks new tasks and disables every page action.
    private var busy = false
    // True only while a redemption task runs; a pause or a result that arrives when the screen is
    // not permitted then drops the pending session.
    private var redeeming = false
    // Set when the browser was opened; onPause turns it into a departure signal on the return
    // gate.
    private var browserLaunched = false
    private var page = Page.INTRO
    // The saved connection being edited, or null when a new one is being added.
    private var original: CloudMaisonConnection? = null
    private var draft = CloudMaisonSetupDraft(null)
    private var pending: CloudMaisonOAuthSession? = null
    // A connection built from a fresh grant and not yet saved; save and the catalogue retry use it
    // in place of original.
    private var reconnected: CloudMaisonConnection? = null
    private var label = provider.displayName
    // Becomes true only after the draft accepted the fetched entities; save requires it.
    private var catalogueReady = false
    private var importPartial = false
    private var confirmation: ConfirmationSheet? = null
    private var error: Int? = null
    // Decides when a return from the browser may continue redemption. It is reset whenever the
    // pending session is dropped.
    private val oauthReturn = CloudMaisonSetupReturnGate()

    override fun onCreate(savedInstanceState: Bundle?) {
        // With the feature off the screen closes at once; appLock stays null, so renderPage draws
        // nothing.
        if (!CloudMaisonFeature.available) {
            finish()
            return
        }
        // Only the standalone screen loads the palette here, picking night mode from the current
        // uiMode.
        if (!embedded) Appearance.loadPalette(
            getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE),
            (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES,
        )
        // The lock callback acts only while foreground: it loads on the first pass, and otherwise
        // redraws and tries a pending OAuth return.
        appLock = createLock {
            if (!foreground) return@createLock
            if (!loaded) load()
            else {
                renderPage()
                continueOnReturn()
            }
        }
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Cancelling first bumps generation, so a late result cannot land on the state
                    // reset below.
                    cancelWork()
                    if (page == Page.DONE) finish()
                    else if (page == Page.INTRO) {
                        clearDraft()
                        finish()
                    } else {
                        oauthReturn.reset()
                        browserLaunched = false
                        pending = null
                        redeeming = false
                        reconnected = null
                        catalogueReady = false
                        draft = CloudMaisonSetupDraft(original)
                        label = original?.label ?: provider.displayName
                        page = Page.INTRO
                        error = null
                        renderPage()
                    }
                }
            },
        )
        renderPage()
    }

    // Every task, click and result is gated on this: feature on, screen in front and alive, and
    // app lock open.
    private fun permitted() =
        CloudMaisonFeature.available && foreground && !isDestroyed && !isFinishing &&
            appLock?.locked == false

    // Incrementing generation invalidates results already posted. Closing the operation shuts its
    // backend mid-call, and shutdownNow interrupts the worker thread that checkCurrent watches.
    private fun cancelWork() {
        generation += 1
        activeOperation?.close()
        activeOperation = null
        worker?.shutdownNow()
        worker = null
        busy = false
    }

    // Aborts background work once the request is superseded, cancelled or the screen left the foreground.
    private fun checkCurrent(operation: Operation, request: Int) {
        if (
            operation.cancelled ||
                request != generation ||
                !foreground ||
                Thread.currentThread().isInterrupted
        ) {
            // The runCatching in task catches this; the result is then ignored because generation
            // has moved on, or shown as an error.
            throw IllegalStateException("Cancelled setup")
        }
    }

    // Runs one backend action off the main thread and hands its result to success, or to failed,
    // or else shows errorRes. The action gets a check callback to call between steps, so it stops
    // once the request is superseded.
    private fun <T> task(
        errorRes: Int,
        action: (CloudMaisonSetupBackend, () -> Unit) -> T,
        failed: ((Throwable) -> Unit)? = null,
        success: (T) -> Unit,
    ) {
        // The call is dropped silently while not permitted or while another task runs; callers get
        // no signal.
        if (!permitted() || busy) return
        cancelWork()
        busy = true
        error = null
        // Captures the request number the result must still match when posted.
        val request = generation
        val operation = Operation()
        activeOperation = operation
        renderPage()
        val executor = Executors.newSingleThreadExecutor()
        worker = executor
        executor.execute {
            var backend: CloudMaisonSetupBackend? = null
            val result =
                runCatching {
                    checkCurrent(operation, request)
                    // The backend is recorded on the operation so cancelWork can close it during a
                    // blocking call.
                    backend = backendFactory()
                    operation.backend = backend
                    checkCurrent(operation, request)
                    action(requireNotNull(backend)) { checkCurrent(operation, request) }
                }
            // The backend is closed whatever the outcome; errors from closing are ignored.
            runCatching { backend?.close() }
            handler.post {
                // A superseded request changes nothing, leaving busy and worker to the newer task.
                if (request != generation) return@post
                activeOperation = null
                worker = null
                busy = false
                // A result that arrives while the screen is not permitted is dropped. A redemption
                // also forgets its pending session, so the user must connect again.
                if (!permitted()) {
                    if (redeeming) {
                        pending = null
                        redeeming = false
                    }
                    return@post
                }
                result.fold(
                    success,
                    {
                        if (failed != null) failed(it)
                        else {
                            error = errorRes
                            renderPage()
                        }
                    },
                )
            }
            // shutdown after posting lets the worker thread end once this runnable returns.
            executor.shutdown()
        }
    }

    // Yields the saved connection for connectionId, or null when no id was given. A missing match
    // makes requireNotNull throw, which shows the storage error with Retry.
    private fun load() {
        task(
            R.string.cloud_maison_storage_error,
            { backend, check ->
                val connections = backend.load()
                check()
                connectionId?.let { id ->
                    requireNotNull(
                        connections.firstOrNull { it.id == id && it.provider == provider }
                    )
                }
            },
        ) {
            original = it
            draft = CloudMaisonSetupDraft(it)
            label = it?.label ?: provider.displayName
            loaded = true
            renderPage()
        }
    }

    // The proof is made before the task, so backend.start and the accept check below use the same
    // verifier and challenge.
    private fun connect() {
        if (!loaded || !permitted()) return
        val proof = CloudMaisonOAuthProof.create(provider.key, now())
        task(
            R.string.cloud_maison_failed,
            { backend, check ->
                backend.start(provider, proof, now()).also { check() }
            },
        ) { next ->
            val opened =
                runCatching {
                    // Any rejection by accept, such as a wrong host, scope set or expiry, shows
                    // the failure and leaves the page unchanged.
                    proof.accept(
                        next.sessionId,
                        next.authorizationUrl,
                        next.expiresAt,
                        now(),
                    )
                }.getOrNull() ?: run {
                    error = R.string.cloud_maison_failed
                    renderPage()
                    return@task
                }
            // The pending session and the WAITING page are set before the browser opens, so a
            // quick return finds them.
            pending = opened
            oauthReturn.reset()
            browserLaunched = true
            page = Page.WAITING
            renderPage()
            // If no browser activity can be started, the session and launch flag are rolled back.
            runCatching {
                openBrowser(
                    Intent(Intent.ACTION_VIEW, Uri.parse(opened.authorizationUrl))
                        .addCategory(Intent.CATEGORY_BROWSABLE)
                )
            }.onFailure {
                pending = null
                browserLaunched = false
                oauthReturn.reset()
                error = R.string.cloud_maison_failed
                renderPage()
            }
        }
    }

    // Accepts the browser redirect for a provider key. It returns false when no session is
    // pending, the key differs, a task runs, the session has expired, the screen is closing, or
    // the page is not WAITING. Otherwise it hints the gate and posts the continuation to the main
    // thread.
    fun acceptOAuthReturn(provider: String): Boolean {
        val session = pending ?: return false
        if (
            provider != this.provider.key ||
                busy ||
                !session.validAt(now()) ||
                isDestroyed ||
                isFinishing ||
                page != Page.WAITING
        ) return false
        oauthReturn.hint()
        handler.post { continueOnReturn() }
        return true
    }

    // Continues only when the gate's take agrees; it is reached from onResume, the lock callback
    // and acceptOAuthReturn.
    private fun continueOnReturn() {
        if (page == Page.WAITING && pending != null && permitted() && !busy &&
            oauthReturn.take()
        ) continueOAuth()
    }

    // The Continue button calls this directly, without asking the return gate.
    private fun continueOAuth() {
        if (!permitted() || busy) return
        val session = pending ?: return
        // An expired session is dropped, so the user has to connect again.
        if (!session.validAt(now())) {
            pending = null
            error = R.string.cloud_maison_failed
            renderPage()
            return
        }
        oauthReturn.consume()
        // Original and label are read on the main thread before the worker captures them.
        val previous = original
        val name = label
        redeeming = true
        task(
            R.string.cloud_maison_failed,
            { backend, check ->
                check()
                val grant = backend.redeem(session, now())
                check()
                // A new connection starts with an empty selection; an existing one keeps its data
                // and only rotates its tokens.
                if (previous == null) {
                    CloudMaisonConnection.create(
                        provider,
                        name,
                        emptySet(),
                        grant.accessToken,
                        grant.refreshToken,
                        grant.brokerCapability,
                        grant.expiresAt,
                    )
                } else {
                    previous.rotate(
                        grant.accessToken,
                        grant.refreshToken,
                        grant.brokerCapability,
                        grant.expiresAt,
                    )
                }
            },
            failed = {
                redeeming = false
                val transient = it is CloudMaisonSetupAuthorizationPending
                if (!transient) pending = null
                error =
                    if (transient) R.string.cloud_maison_wait
                    else R.string.cloud_maison_failed
                renderPage()
            },
        ) { connection ->
            redeeming = false
            // The new connection is not saved yet; it is kept in reconnected and its catalogue is
            // fetched as unpersisted.
            pending = null
            reconnected = connection
            fetchCatalogue(connection, persisted = false)
        }
    }

    // The page switches before the task, so the progress view shows on the catalogue page. The
    // flag tells the backend whether the connection is already stored.
    private fun fetchCatalogue(connection: CloudMaisonConnection, persisted: Boolean) {
        page = Page.CATALOGUE
        catalogueReady = false
        task(
            R.string.cloud_maison_failed,
            { backend, check ->
                val entities = backend.catalogue(connection, persisted)
                check()
                entities
            },
        ) { entities ->
            runCatching { draft.catalogue(entities) }
                .onSuccess { catalogueReady = true }
                .onFailure { error = R.string.cloud_maison_failed }
            renderPage()
        }
    }

    // Returns without a message if the catalogue is not ready, the trimmed label is blank or
    // nothing is selected.
    private fun save() {
        if (!catalogueReady || !permitted()) return
        val selection = draft.selected
        val name = label.trim()
        val previous = original
        val rotated = reconnected
        if (name.isBlank() || selection.isEmpty()) return
        task(
            R.string.cloud_maison_save_stale,
            { backend, check ->
                check()
                // For an edit the stored record is reloaded; if it has gone, the save fails as
                // stale.
                val latest =
                    previous?.let { current ->
                        backend.load()
                            .firstOrNull { it.id == current.id && it.provider == provider }
                            ?: throw Stale()
                    }
                // A new connection needs the redeemed one from reconnected. An edit is merged by
                // cloudMaisonSetupEdit, which returns null on a conflict.
                val next =
                    if (previous == null) {
                        requireNotNull(rotated).withSelection(selection, name)
                    } else {
                        cloudMaisonSetupEdit(
                            previous,
                            requireNotNull(latest),
                            name,
                            selection,
                            rotated,
                        ) ?: throw Stale()
                    }
                check()
                // Replace succeeds only against the record just read; for a new connection the
                // expected value is null.
                if (!backend.replace(latest, next)) throw Stale()
                // Carries the previous and the new selection, so the import can tell which
                // entities were added or removed.
                val sourceSelection =
                    GatewaySetupSelection(
                        next.sourceKey,
                        previous?.selected.orEmpty(),
                        next.selected,
                    )
                // A failing or throwing import does not fail the save; it only marks the result as
                // partial.
                Triple(
                    next,
                    sourceSelection,
                    runCatching { importSelection(sourceSelection) }.getOrDefault(false),
                )
            }
        ) { (next, sourceSelection, imported) ->
            gatewaySelection = sourceSelection
            // Set when the import returned false or threw, so the done page shows the partial
            // notice.
            importPartial = !imported
            setResult(Activity.RESULT_OK)
            original = next
            reconnected = null
            pending = null
            browserLaunched = false
            oauthReturn.reset()
            page = Page.DONE
            renderPage()
        }
    }

    // Asks for confirmation and then deletes the saved connection with replace(current, null). If
    // the stored record no longer matches, the stale message shows.
    private fun remove() {
        val current = original ?: return
        if (!permitted() || busy) return
        // Only one confirmation sheet is shown at a time.
        confirmation?.dismiss()
        confirmation =
            ConfirmationSheet(
                this,
                getString(R.string.cloud_maison_remove),
                getString(R.string.cloud_maison_remove_confirm, provider.displayName),
                confirm = {
                    task(
                        R.string.cloud_maison_save_stale,
                        { backend, check ->
                            check()
                            if (!backend.replace(current, null)) throw Stale()
                        },
                    ) {
                    setResult(Activity.RESULT_OK)
                    clearDraft()
                    finish()
                    }
                },
            ).also { it.show() }
    }

    // Rebuilds the whole view tree from the current fields on every call; no view carries state
    // between renders.
    private fun renderPage() {
        if (isFinishing || isDestroyed || appLock == null) return
        val formUi = ConnectionFormUi(this)
        val content =
            android.widget.LinearLayout(this).apply {
                orientation = android.widget.LinearLayout.VERTICAL
                tag = "cloud-maison-${page.name.lowercase()}"
                addView(
                    formUi.text(
                        getString(R.string.cloud_maison_read_only, provider.displayName),
                        size = 14,
                    )
                )
                addView(
                    BackupProgressLine(this@CloudMaisonSetupController, "cloud-maison-progress")
                        .also { it.running = busy },
                    android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                        formUi.dp(3),
                    ).apply { topMargin = formUi.dp(12) },
                )
                if (busy) addView(formUi.text(getString(R.string.cloud_maison_wait, provider.displayName)))
                error?.let {
                    addView(formUi.text(getString(it, provider.displayName), size = 14).apply {
                        tag = "cloud-maison-error"
                        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
                    })
                }
                // Until the first load succeeds, only Retry is shown, and only when no task runs.
                if (!loaded) {
                    if (!busy) renderPageAction(
                        formUi = formUi,
                        text = getString(R.string.retry),
                        tag = "cloud-maison-retry",
                    ) { load() }
                    return@apply
                }
                when (page) {
                    Page.INTRO -> {
                        // The step-by-step intro shows only when adding a new connection.
                        if (original == null) {
                            addView(
                                formUi.text(
                                    getString(R.string.cloud_gateway_intro_title, provider.displayName),
                                    size = 20,
                                    color = Palette.text,
                                )
                            )
                            addView(formUi.text(getString(R.string.cloud_gateway_intro_detail), size = 14))
                            addView(
                                formUi.text(
                                    getString(R.string.cloud_gateway_step_account, provider.displayName),
                                    size = 15,
                                )
                            )
                            addView(formUi.text(getString(R.string.cloud_gateway_step_authorize), size = 15))
                            addView(formUi.text(getString(R.string.cloud_gateway_step_choose), size = 15))
                        }
                        original?.let {
                            addView(
                                formUi.text(
                                    getString(R.string.cloud_maison_saved, it.label, it.selected.size),
                                    size = 16,
                                    color = Palette.text,
                                )
                            )
                            // Edit skips OAuth and fetches the catalogue with the saved
                            // connection.
                            renderPageAction(
                                formUi = formUi,
                                text = getString(R.string.cloud_maison_edit),
                                tag = "cloud-maison-edit",
                            ) { fetchCatalogue(it, persisted = true) }
                        }
                        renderPageAction(
                            formUi = formUi,
                            text =
                                getString(
                                    if (original == null) R.string.cloud_maison_connect
                                    else R.string.cloud_maison_reconnect,
                                    provider.displayName,
                                ),
                            tag =
                                if (original == null) "cloud-maison-connect"
                                else "cloud-maison-reconnect",
                            primary = true,
                        ) { connect() }
                        if (original != null) renderPageAction(
                            formUi = formUi,
                            text = getString(R.string.cloud_maison_remove),
                            tag = "cloud-maison-remove",
                        ) { remove() }
                    }
                    Page.WAITING -> {
                        addView(
                            formUi.text(
                                getString(R.string.cloud_gateway_waiting_title),
                                size = 20,
                                color = Palette.text,
                            )
                        )
                        addView(
                            formUi.text(
                                getString(R.string.cloud_gateway_waiting_detail, provider.displayName),
                                size = 14,
                            )
                        )
                        // Continue appears only with a pending session, as a manual fallback when
                        // the browser return is not detected.
                        if (pending != null) {
                            renderPageAction(
                                formUi = formUi,
                                text = getString(R.string.cloud_maison_continue),
                                tag = "cloud-maison-continue",
                                primary = true,
                            ) { continueOAuth() }
                        }
                        // Reconnect starts OAuth again with a new proof, replacing any pending
                        // session.
                        renderPageAction(
                            formUi = formUi,
                            text = getString(R.string.cloud_maison_reconnect, provider.displayName),
                            tag = "cloud-maison-reconnect",
                        ) { connect() }
                    }
                    Page.CATALOGUE -> {
                        if (catalogueReady) {
                            val editText =
                                formUi.field(
                                    this,
                                    getString(R.string.name),
                                    provider.displayName,
                                    label,
                                    key = "cloud-maison-label",
                                )
                            // The label is capped at 160 characters.
                            editText.filters =
                                arrayOf(android.text.InputFilter.LengthFilter(160))
                            editText.isEnabled = !busy
                            // Typing updates label without redrawing the page; the second watcher
                            // below refreshes the count and the save button.
                            editText.addTextChangedListener(watcher { label = it })
                            val count =
                                formUi.text("", 13).apply { tag = "cloud-maison-selected" }
                            addView(count)
                            val save =
                                formUi.action(
                                    getString(R.string.cloud_maison_save),
                                    click = {
                                        if (permitted() && !busy) save()
                                    },
                                ).apply { tag = "cloud-maison-save" }
                            val initial = original?.selected.orEmpty()
                            val picker =
                                GatewayDevicePicker(
                                    this@CloudMaisonSetupController,
                                    provider.key,
                                    provider.displayName,
                                    draft.visible(""),
                                    initial,
                                    { draft.selected },
                                    { identity, selected ->
                                        permitted() &&
                                            !busy &&
                                            draft.toggle(identity, selected)
                                    },
                                    { permitted() && !busy },
                                    "cloud-maison",
                                ) {
                                    updateCount(count, save)
                                }
                            addView(picker)
                            editText.addTextChangedListener(watcher { updateCount(count, save) })
                            updateCount(count, save)
                            addView(save)
                        } else if (!busy) renderPageAction(
                            formUi = formUi,
                            text = getString(R.string.retry),
                            tag = "cloud-maison-retry",
                        ) {
                            // Retry prefers the unsaved reconnected connection over the saved one.
                            reconnected?.let { fetchCatalogue(it, persisted = false) }
                                ?: original?.let { fetchCatalogue(it, persisted = true) }
                        }
                    }
                    Page.DONE -> {
                        addView(
                            formUi.text(
                                getString(R.string.cloud_gateway_done_title),
                                size = 20,
                                color = Palette.text,
                            )
                        )
                        // After save, original holds the connection just written, so this count is
                        // the saved selection.
                        addView(
                            formUi.text(
                                getString(
                                    R.string.cloud_gateway_done_count,
                                    original?.selected?.size ?: 0,
                                ),
                                size = 16,
                            ).apply { tag = "cloud-maison-done-count" }
                        )
                        if (importPartial) {
                            addView(
                                formUi.text(
                                    getString(R.string.gateway_import_partial),
                                    size = 14,
                                ).apply {
                                    tag = "cloud-maison-import-partial"
                                    accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
                                }
                            )
                        }
                        renderPageAction(
                            formUi = formUi,
                            text = getString(R.string.cloud_gateway_open_maison),
                            tag = "cloud-maison-open-maison",
                            primary = true,
                        ) {
                            gatewayOpenMaison = true
                            finish()
                        }
                        renderPageAction(
                            formUi = formUi,
                            text = getString(R.string.cloud_gateway_manage),
                            tag = "cloud-maison-manage",
                        ) { original?.let { fetchCatalogue(it, persisted = true) } }
                    }
                }
            }
        // The embedded screen is handed to the host. The standalone one builds its own header with
        // a back button and a scrolling body.
        if (embedded) {
            present(provider.displayName, content, "cloud-maison-${provider.key}-${page.name.lowercase()}")
        } else {
            val screen =
                android.widget.LinearLayout(this).apply {
                    orientation = android.widget.LinearLayout.VERTICAL
                    setBackgroundColor(Palette.background)
                    addView(
                        android.widget.LinearLayout(context).apply {
                            gravity = android.view.Gravity.CENTER_VERTICAL
                            addView(
                                android.widget.ImageButton(context).apply {
                                    setImageResource(R.drawable.ic_arrow_back)
                                    setColorFilter(Palette.text)
                                    background = formUi.pressFeedback()
                                    contentDescription = getString(R.string.onvif_back)
                                    setOnClickListener { navigateBack() }
                                },
                                android.widget.LinearLayout.LayoutParams(
                                    formUi.dp(48),
                                    formUi.dp(48),
                                ),
                            )
                            addView(
                                formUi.text(provider.displayName, size = 22, color = Palette.text),
                                android.widget.LinearLayout.LayoutParams(
                                    0,
                                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                                    1f,
                                ),
                            )
                        }
                    )
                    addView(
                        android.widget.ScrollView(context).apply { addView(content) },
                        android.widget.LinearLayout.LayoutParams(
                            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                            0,
                            1f,
                        ),
                    )
                    // The padding adds 20dp on both sides, and the bottom takes the larger of the
                    // system bar and the keyboard. With a 48px bar and an 800px keyboard, the
                    // padding is 800px.
                    ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
                        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                        val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
                        view.setPadding(
                            bars.left + formUi.dp(20),
                            bars.top,
                            bars.right + formUi.dp(20),
                            max(bars.bottom, ime.bottom),
                        )
                        insets
                    }
                }
            setContentView(screen)
            ViewCompat.requestApplyInsets(screen)
        }
        // TV remote support and app-lock protection are applied on every render, since the content
        // is new each time.
        TvRemoteSupport.install(content)
        TvRemoteSupport.linkForm(content)
        appLock?.protectContent()
    }

    // Adds a button that is disabled while busy. Its click checks permitted and busy again,
    // because the view may be stale by then.
    private inline fun LinearLayout.renderPageAction(
        formUi: ConnectionFormUi,
        text: String,
        tag: String,
        primary: Boolean = false,
        enabled: Boolean = true,
        crossinline onClick: () -> Unit,
    ) {
        formUi.action(
            text,
            primary,
            click = {
                if (permitted() && !busy) onClick()
            },
        ).apply {
            this.tag = tag
            isEnabled = enabled && !busy
            minHeight = formUi.dp(48)
            this@renderPageAction.addView(this)
        }
    }

    // Save is enabled only with at least one entity selected and a non-blank label.
    private fun updateCount(count: TextView, save: Button) {
        count.text = getString(R.string.cloud_maison_selected, draft.selected.size)
        save.isEnabled = permitted() && !busy && draft.selected.isNotEmpty() && label.isNotBlank()
    }

    private fun watcher(changed: (String) -> Unit) = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            changed(s?.toString().orEmpty())
        }

        override fun afterTextChanged(s: Editable?) = Unit
    }

    // Drops all OAuth progress and the saved and draft data; label and page are left as they are.
    private fun clearDraft() {
        oauthReturn.reset()
        browserLaunched = false
        pending = null
        reconnected = null
        original = null
        draft = CloudMaisonSetupDraft(null)
    }

    // Sets foreground first, because permitted and the lock callback both depend on it.
    override fun onResume() {
        foreground = true
        appLock?.onForeground()
        if (!permitted()) return
        if (!loaded && !busy) {
            load()
            return
        }
        renderPage()
        continueOnReturn()
    }

    override fun onPause() {
        // After the browser was opened for a pending session, leaving the screen counts as the
        // departure the return gate waits for.
        if (browserLaunched && page == Page.WAITING && pending != null && !redeeming) {
            browserLaunched = false
            oauthReturn.departed()
        }
        foreground = false
        // A redemption interrupted by a pause is abandoned with an error instead of being resumed.
        if (redeeming) {
            pending = null
            redeeming = false
            error = R.string.cloud_maison_failed
        }
        cancelWork()
        confirmation?.dismiss()
        confirmation = null
    }

    override fun onStop() {
        appLock?.onBackground()
    }

    // Removing queued callbacks keeps a posted continuation or result from running after
    // destruction.
    override fun onDestroy() {
        cancelWork()
        clearDraft()
        handler.removeCallbacksAndMessages(null)
    }

    // Marks a conflict with stored data; the tasks that throw it show the save_stale text.
    private class Stale : Exception()

    // Shared between the main thread and the worker, so both fields are volatile.
    private class Operation {
        @Volatile var cancelled = false
        @Volatile var backend: CloudMaisonSetupBackend? = null

        /**
         * Closing the backend aborts a blocking call; errors from closing are ignored.
         */
        fun close() {
            cancelled = true
            backend?.let { runCatching { it.close() } }
        }
    }
}

/**
 * Merges an edit with the stored record. It returns null if id, provider, label or selection
 * changed since the editor loaded original. With a reconnection, the revision must also be
 * unchanged and the new connection must share id and provider; it then takes the label and
 * selection. Otherwise they are applied to current.
 */
fun cloudMaisonSetupEdit(
    original: CloudMaisonConnection,
    current: CloudMaisonConnection,
    label: String,
    selected: Set<String>,
    reconnected: CloudMaisonConnection? = null,
): CloudMaisonConnection? {
    if (current.id != original.id || current.provider != original.provider ||
        current.label != original.label || current.selected != original.selected
    ) return null
    return reconnected?.let {
        if (current.revision != original.revision || it.id != original.id || it.provider != original.provider) return null
        it.withSelection(selected, label)
    } ?: current.withSelection(selected, label)
}

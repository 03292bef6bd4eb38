/*
 * Runs a setup screen that lists saved Frigate servers, checks each one in the background, and
 * offers a form to add, edit, rename or remove an entry. onCreate picks the first screen: a
 * restored form, a reconnect target, the add form, or the list. showServers and showForm each
 * rebuild the content through page, which also cancels any running discovery. A shared generation
 * counter, together with cancelAll on the shared client's dispatcher, turns late network callbacks
 * into no-ops: screen changes, back, pause and destroy all bump the counter, and each callback
 * compares it with the value it captured. Writes go through save, which reports success with
 * RESULT_OK and reschedules camera notifications.
 */
package com.fenberix.app

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * embedded defaults to false and intent defaults to the activity's own intent. Embedded mode skips
 * theming, the header row and inset padding, and it changes where back and a successful connect
 * lead.
 */
internal class FrigateServersSetupController(
    activity: AppCompatActivity,
    embedded: Boolean = false,
    intent: Intent = activity.intent
) : ProviderSetupController(activity, embedded, intent) {
    /**
     * Created on first use, which happens in load, save or the store calls inside the form
     * actions.
     */
    private val store by lazy { FrigateServerStore(this) }
    /**
     * Base client with a 20-second call timeout and no redirect following. The per-server clients
     * in showServers come from newBuilder, so they share this dispatcher, and cancelAll on it also
     * stops the list checks.
     */
    private val client = OkHttpClient.Builder()
        .callTimeout(20, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()

    // Bumped whenever the screen changes so that late network callbacks are ignored.
    private var generation = 0
    /**
     * True only while a login started from the form is running. Screen changes, back and onPause
     * all reset it to false.
     */
    private var busy = false
    /**
     * Created in onCreate. onStop and onResume check isInitialized before using it.
     */
    private lateinit var lock: ProviderSetupLock
    /**
     * Set by page once content is installed. The lock callback uses it to avoid building a first
     * screen when one already exists.
     */
    private var ready = false
    /**
     * inForm and editing record which screen is showing. onSaveInstanceState stores them, and back
     * reads them to choose between the list and finishing.
     */
    private var inForm = false
    private var editing: FrigateServer? = null
    /**
     * Kept so onPause can re-enable the connect button and clear the form's status line.
     */
    private var connectButton: Button? = null
    private var confirmation: ConfirmationSheet? = null
    private var formStatus: TextView? = null
    /**
     * Only the add form creates one. page, onPause and onDestroy cancel it.
     */
    private var discovery: FrigateDiscoveryView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The night mode must be on the delegate before super.onCreate so the activity is created
        // with it. "light" and "dark" force a mode; any other value, including the default
        // "system", follows the system. Embedded hosts keep their own theme.
        if (!embedded) {
            val night = getSharedPreferences("fenberix-settings", MODE_PRIVATE)
                .getString("theme", "system")
            delegate.localNightMode = when (night) {
                "light" -> AppCompatDelegate.MODE_NIGHT_NO
                "dark" -> AppCompatDelegate.MODE_NIGHT_YES
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            }
        }
        super.onCreate(savedInstanceState)
        if (!embedded) {
            val appearance = getSharedPreferences("fenberix-settings", MODE_PRIVATE)
            // Masks uiMode to its night bits, so only UI_MODE_NIGHT_YES counts as dark.
            val systemDark =
                resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
                    Configuration.UI_MODE_NIGHT_YES
            Appearance.loadPalette(appearance, systemDark)
            // Draws behind the system bars; the inset listener in page pads the screen back out.
            WindowCompat.setDecorFitsSystemWindows(window, false)
            WindowCompat.getInsetsController(window, window.decorView).apply {
                // A dark palette turns off light bar icons, so the icons stay visible against the
                // background.
                isAppearanceLightStatusBars = !Palette.dark
                isAppearanceLightNavigationBars = !Palette.dark
            }
        }
        // The lock callback builds the same default screen as the end of onCreate, but only if
        // page has not run yet (ready is false).
        lock = createLock {
            if (ready) return@createLock
            if (embedded && !intent.getBooleanExtra("manageSaved", false)) showForm(null)
            else showServers()
        }
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() = back()
            }
        )
        // After recreation, the form is rebuilt for the saved id; an unknown or missing id gives
        // the add form. Saved field texts are then written back by tag, and null values or missing
        // views are skipped. The password is not among these tags. return skips the reconnect and
        // default branches.
        if (savedInstanceState?.getBoolean("frigate-form") == true) {
            val saved = load()?.firstOrNull { it.id == savedInstanceState.getString("frigate-edit") }
            showForm(saved)
            listOf(
                "frigate-name",
                "frigate-server",
                "frigate-user",
                "local-route-url",
                "local-route-network"
            ).forEach { tag ->
                val value = savedInstanceState.getString(tag) ?: return@forEach
                findViewById<ViewGroup>(android.R.id.content)?.findViewWithTag<EditText>(tag)?.setText(value)
            }
            return
        }
        // An id from the reconnect extra opens that server's form. An unknown id, or a failed
        // load, falls through to the default screen.
        intent.getStringExtra("frigate-reconnect-id")?.let { identifier ->
            val server = load()?.firstOrNull { it.id == identifier }
            if (server != null) {
                showForm(server)
                return
            }
        }
        // Embedded without manageSaved goes straight to the add form; every other case shows the
        // list.
        if (embedded && !intent.getBooleanExtra("manageSaved", false)) showForm(null)
        else showServers()
    }

    private fun back() {
        // The password text is cleared before leaving so it does not linger in the view. Bumping
        // generation and cancelling calls makes pending login and status callbacks drop out.
        findViewById<ViewGroup>(android.R.id.content)
            ?.findViewWithTag<EditText>("frigate-password")
            ?.text
            ?.clear()
        generation += 1
        client.dispatcher.cancelAll()
        busy = false
        // From a form, back returns to the list. The exception is an embedded add flow started
        // without manageSaved: it opened on the form, so back finishes instead.
        if (inForm && (!embedded || editing != null || intent.getBooleanExtra("manageSaved", false))) {
            showServers()
        } else finish()
    }

    /**
     * Any Throwable from the store becomes a toast and null. Every caller treats null as "stop
     * here".
     */
    private fun load() = try {
        store.load()
    } catch (_: Throwable) {
        error()
        null
    }

    private fun error() {
        Toast.makeText(this, R.string.frigate_storage_error, Toast.LENGTH_LONG).show()
    }

    /**
     * Runs the write, then sets RESULT_OK and schedules notifications. A throw anywhere in these
     * steps yields false and the storage-error toast.
     */
    private fun save(operation: () -> Unit): Boolean {
        val saved = try {
            operation()
            setResult(android.app.Activity.RESULT_OK)
            CameraNotifications.schedule(this)
            true
        } catch (failure: Throwable) {
            false
        }
        if (!saved) error()
        return saved
    }

    private fun page(title: String): Pair<ConnectionFormUi, LinearLayout> {
        // Every rebuild cancels discovery first, so a search started for the add form cannot call
        // into a replaced screen.
        discovery?.cancel()
        discovery = null
        val ui = ConnectionFormUi(this)
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, ui.dp(12), 0, ui.dp(20))
        }
        // Embedded hosts supply their own frame through present, so the method returns here
        // without a header, scroll view or inset handling.
        if (embedded) {
            present(title, content)
            ready = true
            TvRemoteSupport.install(content)
            TvRemoteSupport.linkForm(content)
            lock.protectContent()
            return ui to content
        }

        val screen = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Palette.background)
        }
        // The header row is a back button of fixed size plus a title that takes the remaining
        // width through weight 1.
        screen.addView(
            LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(
                    ImageButton(context).apply {
                        setImageResource(R.drawable.ic_arrow_back)
                        setColorFilter(Palette.text)
                        setBackgroundColor(Color.TRANSPARENT)
                        contentDescription = getString(R.string.onvif_back)
                        setOnClickListener { back() }
                    },
                    LinearLayout.LayoutParams(ui.dp(44), ui.dp(52))
                )
                addView(
                    ui.text(title, 22, Palette.text),
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                )
            }
        )
        // The -1 width is MATCH_PARENT. A height of 0 with weight 1 lets the scroll view fill the
        // space under the header.
        screen.addView(
            ScrollView(this).apply {
                isVerticalScrollBarEnabled = false
                addView(content)
            },
            LinearLayout.LayoutParams(-1, 0, 1f)
        )
        // Padding is the base margin plus the bar insets. The bottom takes the larger of the nav
        // bar and the keyboard, so with a 48px bar and an 800px keyboard it becomes 20dp plus 800
        // and fields stay above the keyboard.
        ViewCompat.setOnApplyWindowInsetsListener(screen) { view, windowInsets ->
            val bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            val keyboard = windowInsets.getInsets(WindowInsetsCompat.Type.ime())
            view.setPadding(
                ui.dp(20) + bars.left,
                ui.dp(12) + bars.top,
                ui.dp(20) + bars.right,
                ui.dp(20) + maxOf(bars.bottom, keyboard.bottom)
            )
            windowInsets
        }
        setContentView(screen)
        ready = true
        TvRemoteSupport.install(screen)
        ViewCompat.requestApplyInsets(screen)
        // Sends the current root insets again once the screen is posted, in case the request above
        // delivered none.
        screen.post {
            ViewCompat.getRootWindowInsets(window.decorView)?.let {
                ViewCompat.dispatchApplyWindowInsets(screen, it)
            }
        }
        lock.protectContent()
        return ui to content
    }

    /**
     * Captures a fresh generation, so status callbacks from an earlier list, or from a list that a
     * later screen replaced, are ignored.
     */
    private fun showServers() {
        inForm = false
        editing = null
        busy = false
        val requestGeneration = ++generation
        val (ui, content) = page(getString(R.string.frigate_servers))
        // If the load fails, the page keeps only its title, after load's toast.
        val servers = load() ?: return
        content.addView(
            ui.text(getString(R.string.frigate_servers_detail), 14)
                .apply { setPadding(0, 0, 0, ui.dp(14)) }
        )

        // Each row carries tags keyed by server id, and its state label starts as "checking" until
        // the version call answers.
        servers.forEach { server ->
            val state = ui.text(getString(R.string.frigate_checking), 12).apply {
                tag = "frigate-state:${server.id}"
            }
            content.addView(
                LinearLayout(this).apply {
                    tag = "frigate-server:${server.id}"
                    gravity = Gravity.CENTER_VERTICAL
                    minimumHeight = ui.dp(90)
                    setPadding(0, ui.dp(12), 0, ui.dp(12))
                    isFocusable = true
                    addView(
                        ImageView(context).apply {
                            setImageResource(R.drawable.ic_source_frigate)
                            setColorFilter(Palette.text)
                        },
                        LinearLayout.LayoutParams(ui.dp(24), ui.dp(24)).apply {
                            marginEnd = ui.dp(16)
                        }
                    )
                    addView(
                        LinearLayout(context).apply {
                            orientation = LinearLayout.VERTICAL
                            addView(ui.text(server.name, 16, Palette.text))
                            addView(ui.text(server.baseUrl, 12).apply { maxLines = 2 })
                            addView(ServerRouteStatusView(this@FrigateServersSetupController, server.baseUrl, "/api/version", server.localRoute))
                            addView(state)
                        },
                        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    )
                    addView(
                        ImageView(context).apply {
                            setImageResource(R.drawable.ic_chevron_right)
                            setColorFilter(Palette.muted)
                        },
                        LinearLayout.LayoutParams(ui.dp(18), ui.dp(18))
                    )
                    setOnClickListener { showForm(server) }
                }
            )
            content.addView(
                View(this).apply { setBackgroundColor(Palette.divider) },
                LinearLayout.LayoutParams(-1, ui.dp(1))
            )

            // Each server gets its own client derived from the base one, with session and
            // local-route interceptors. The local route is probed with the same "/api/version"
            // path that the route status view uses.
            val serverClient = client.newBuilder()
                .addInterceptor(FrigateSessionInterceptor.create(this, server))
                .addInterceptor(
                    LocalRouteInterceptor.create(
                        context = this,
                        base = server.baseUrl,
                        route = server.localRoute,
                        token = server.token,
                        probe = "/api/version"
                    )
                )
                .build()
            // The callback can arrive off the main thread, so it hops to the UI thread. It then
            // drops the result if the generation moved on, the row left the window, or the lock is
            // engaged.
            FrigateNativeApi(server.baseUrl, serverClient)
                .loadNvrVersion(server.token) { result ->
                    runOnUiThread {
                        if (
                            requestGeneration != generation ||
                            !state.isAttachedToWindow ||
                            lock.locked
                        ) return@runOnUiThread
                        state.text = if (result.isSuccess) {
                            getString(R.string.connected, server.name)
                        } else {
                            // A failure without an exception is replaced by a plain Exception for
                            // diagnosticFailure. Only SessionExpired gets its own message; any
                            // other result shows offline.
                            getString(
                                if (
                                    diagnosticFailure(result.exceptionOrNull() ?: Exception()) ==
                                    DiagnosticState.SessionExpired
                                ) {
                                    R.string.frigate_session_expired
                                } else {
                                    R.string.frigate_offline
                                }
                            )
                        }
                        state.setTextColor(if (result.isSuccess) Palette.muted else Palette.accent)
                    }
                }
        }

        content.addView(
            ui.action(getString(R.string.frigate_add_server)) { showForm(null) }
                .apply {
                    tag = "frigate-add"
                    // The add button is disabled once 20 servers are stored.
                    isEnabled = servers.size < 20
                }
        )
    }

    private fun showForm(server: FrigateServer?) {
        // Opening the form invalidates and cancels every in-flight call, including the list's
        // status checks.
        generation += 1
        client.dispatcher.cancelAll()
        busy = false
        inForm = true
        editing = server
        val (ui, content) = page(
            server?.name ?: getString(R.string.frigate_add_server)
        )
        server?.let {
            content.addView(ServerRouteStatusView(this, it.baseUrl, "/api/version", it.localRoute))
        }
        val name = ui.field(
            content,
            getString(R.string.frigate_server_name),
            getString(R.string.frigate_server_name_hint),
            server?.name.orEmpty(),
            key = "frigate-name"
        )
        // An endpoint passed in by a discovery extra is normalized through frigateServerUrl. If
        // that throws, the field starts empty. A server being edited always uses its own baseUrl.
        val discoveredEndpoint = intent.getStringExtra("discoveredEndpoint")
        val nativeEndpoint = discoveredEndpoint
            ?.let { runCatching { frigateServerUrl(it) }.getOrNull().orEmpty() }
            .orEmpty()
        val endpoint = ui.field(
            content,
            getString(R.string.frigate_server),
            "https://frigate.example.com",
            server?.baseUrl ?: nativeEndpoint,
            key = "frigate-server"
        )
        if (server == null) {
            // Discovery sits at index 0, above the fields. A pick fills the endpoint, sets the
            // name to "Frigate" only when the name is blank, and moves focus to the username.
            discovery = FrigateDiscoveryView(this) { found ->
                endpoint.setText(found.baseUrl)
                if (name.text.isBlank()) name.setText("Frigate")
                content.findViewWithTag<EditText>("frigate-user")?.requestFocus()
            }.also { content.addView(it, 0) }
        }
        val localRoute = LocalRouteFields(this, content, server?.localRoute)
        val username = ui.field(
            content,
            getString(R.string.username),
            "admin",
            server?.username.orEmpty(),
            key = "frigate-user"
        )
        val password = ui.field(
            content,
            getString(R.string.password),
            getString(R.string.password_hint),
            server?.password.orEmpty(),
            secret = true,
            key = "frigate-password"
        )
        val status = ui.text("", 13, Palette.accent).apply { tag = "frigate-status" }
        formStatus = status
        content.addView(status)
        // An expired token shows the session detail. Focus goes to the password when the token is
        // expired or this server is the reconnect target; post defers the focus until the field is
        // laid out.
        if (server != null && frigateSessionExpired(server.token)) {
            status.text = getString(R.string.frigate_session_detail)
        }
        if (
            server != null &&
            (frigateSessionExpired(server.token) ||
                intent.getStringExtra("frigate-reconnect-id") == server.id)
        ) {
            password.post { password.requestFocus() }
        }

        // Declared before assignment so the click lambda can disable the button it is building.
        lateinit var connect: Button
        // The click does nothing while busy or locked. It fails fast, in order: invalid local
        // route; unnormalizable endpoint; blank name or one over 160 characters; blank username;
        // blank password, one over 4096 characters, or one containing a NUL; failed load; and
        // another server with the same normalized URL. Only then does it mark busy and log in.
        // Login uses the base client, without the per-server interceptors.
        connect = ui.action(
            getString(if (server == null) R.string.onvif_connect else R.string.save_reconnect),
            click = {
                if (busy || lock.locked) return@action
                val nextEndpoint = runCatching { frigateServerUrl(endpoint.text.toString()) }.getOrNull()
                val nextName = name.text.toString().trim()
                val nextUsername = username.text.toString().trim()
                val nextPassword = password.text.toString()
                val nextRoute = try {
                    localRoute.value()
                } catch (_: Exception) {
                    status.text = getString(R.string.local_route_invalid)
                    return@action
                }
                if (
                    nextEndpoint == null ||
                    nextName.isBlank() ||
                    nextName.length > 160 ||
                    nextUsername.isBlank() ||
                    nextPassword.isBlank() ||
                    nextPassword.length > 4096 ||
                    nextPassword.any { character -> character == '\u0000' }
                ) {
                    status.text = getString(R.string.frigate_bad_fields)
                    return@action
                }
                val servers = load() ?: return@action
                if (
                    servers.any { current ->
                        current.id != server?.id && current.baseUrl == nextEndpoint
                    }
                ) {
                    status.text = getString(R.string.frigate_duplicate)
                    return@action
                }
                val requestGeneration = ++generation
                busy = true
                connect.isEnabled = false
                status.text = getString(R.string.connecting)
                FrigateNativeApi(nextEndpoint, client)
                    .login(nextUsername, nextPassword) { result ->
                        runOnUiThread {
                            // A stale generation, a detached form or a finishing activity drops
                            // the result. If the lock is engaged, busy and the disabled button are
                            // left as they are; onPause resets both.
                            if (
                                requestGeneration != generation ||
                                !status.isAttachedToWindow ||
                                isFinishing ||
                                isDestroyed
                            ) return@runOnUiThread
                            if (lock.locked) return@runOnUiThread
                            busy = false
                            connect.isEnabled = true
                            // An edit keeps its id and legacy flag. The stored username comes from
                            // the login result rather than the typed text.
                            result.onSuccess { login ->
                                val saved = FrigateServer(
                                    id = server?.id ?: FrigateServerStore.newId(),
                                    name = nextName,
                                    baseUrl = nextEndpoint,
                                    username = login.username,
                                    token = login.token,
                                    legacy = server?.legacy == true,
                                    localRoute = nextRoute,
                                    password = nextPassword
                                )
                                // The password field is cleared only after a successful write.
                                // Embedded flows then finish; others return to the list.
                                if (save { store.upsert(saved) }) {
                                    password.text.clear()
                                    if (embedded) finish() else showServers()
                                }
                            }.onFailure {
                                status.text = getString(
                                    connectionFailureMessage(it, R.string.login_failed)
                                )
                            }
                        }
                    }
            }
        ).apply { tag = "frigate-connect" }
        connectButton = connect
        content.addView(connect)

        // Rename changes only the name and route on a freshly loaded copy, so the stored token and
        // password stay as they are. It does nothing while busy or for an empty name or one over
        // 160 characters, and it shows no message in those cases.
        if (server != null) {
            content.addView(
                ui.action(getString(R.string.frigate_save_name), primary = false) {
                    val nextName = name.text.toString().trim()
                    val nextRoute = try {
                        localRoute.value()
                    } catch (_: Exception) {
                        status.text = getString(R.string.local_route_invalid)
                        return@action
                    }
                    val servers = load() ?: return@action
                    val current = servers.firstOrNull { it.id == server.id } ?: return@action
                    if (!busy && nextName.isNotEmpty() && nextName.length <= 160) {
                        if (save { store.upsert(current.copy(name = nextName, localRoute = nextRoute)) }) showServers()
                    }
                }.apply { tag = "frigate-rename" }
            )
            // Any earlier sheet is dismissed first. The confirm handler re-checks busy, the lock
            // and the activity state, because it runs later than the tap.
            content.addView(
                ui.action(getString(R.string.frigate_remove_server), primary = false) {
                    if (busy || lock.locked) return@action
                    confirmation?.dismiss()
                    confirmation = ConfirmationSheet(
                        this,
                        getString(R.string.frigate_remove_server),
                        getString(R.string.frigate_remove_confirm, server.name),
                        confirm = {
                            if (busy || lock.locked || isFinishing || isDestroyed) {
                                return@ConfirmationSheet
                            }
                            if (save { store.remove(server.id) }) showServers()
                        }
                    ).also(ConfirmationSheet::show)
                }.apply { tag = "frigate-remove" }
            )
        }
        TvRemoteSupport.install(content)
        TvRemoteSupport.linkForm(content)
    }

    /**
     * Leaving the screen drops the open sheet and discovery, wipes the typed password, cancels
     * calls and restores the button and status line. onResume refills the password.
     */
    override fun onPause() {
        confirmation?.dismiss()
        confirmation = null
        discovery?.cancel()
        findViewById<ViewGroup>(android.R.id.content)
            ?.findViewWithTag<EditText>("frigate-password")
            ?.text
            ?.clear()
        generation += 1
        client.dispatcher.cancelAll()
        busy = false
        connectButton?.isEnabled = true
        formStatus?.text = ""
        super.onPause()
    }

    /**
     * Field texts are saved only for a form, under the same tags that onCreate restores. The
     * password is not saved.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("frigate-form", inForm)
        outState.putString("frigate-edit", editing?.id)
        if (inForm) listOf(
            "frigate-name",
            "frigate-server",
            "frigate-user",
            "local-route-url",
            "local-route-network"
        ).forEach { tag ->
            outState.putString(
                tag,
                findViewById<ViewGroup>(android.R.id.content)
                    ?.findViewWithTag<EditText>(tag)
                    ?.text
                    ?.toString()
            )
        }
        super.onSaveInstanceState(outState)
    }

    override fun onStop() {
        if (::lock.isInitialized) lock.onBackground()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        if (::lock.isInitialized) lock.onForeground()
        // When the lock is not engaged and the password field is empty, it is refilled from the
        // stored copy of the edited server, or with an empty string on the add form. The masking
        // is then applied again.
        if (inForm && ::lock.isInitialized && !lock.locked) {
            findViewById<ViewGroup>(android.R.id.content)
                ?.findViewWithTag<EditText>("frigate-password")
                ?.let { password ->
                    val empty = password.text?.isEmpty() == true
                    if (empty) {
                        val storedPassword =
                            editing?.let { edited ->
                                load()?.firstOrNull { it.id == edited.id }?.password
                            }.orEmpty()
                        password.setText(storedPassword)
                        password.transformationMethod = PasswordTransformationMethod.getInstance()
                    }
                }
        }
    }

    override fun onDestroy() {
        confirmation?.dismiss()
        confirmation = null
        discovery?.cancel()
        // Bumping generation before cancelling ensures that callbacks still queued on the UI
        // thread return early.
        generation += 1
        client.dispatcher.cancelAll()
        super.onDestroy()
    }
}

/*
 * Runs a setup flow that connects the app to a Shinobi server. A form collects the endpoint, user,
 * password and an optional certificate pin, and a background run logs in and lists cameras. A
 * selection page then lets the user pick cameras and history and control permissions before a
 * connection is saved. form, choose and execute each build a vertical body and pass it to page,
 * which either hands it to the embedding host or builds a standalone screen. A generation counter
 * bumped by cancel makes results from superseded runs go to a discard callback instead of the UI,
 * and the lifecycle callbacks cancel work and clear the password.
 */
package com.fenberix.app

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The embedded and intent arguments are handed to ProviderSetupController, and page branches on
 * embedded.
 */
class ShinobiSetupController(
    activity: AppCompatActivity,
    embedded: Boolean = false,
    intent: Intent = activity.intent,
) : ProviderSetupController(activity, embedded, intent) {
    /**
     * True while a run started by execute is in flight; back then returns to the form instead of
     * finishing.
     */
    private var busy = false
    /**
     * True while the camera selection page is shown; it picks the embedded page key and makes back
     * return to the form.
     */
    private var choosing = false
    /**
     * execute captures this value, and a result whose captured value no longer matches is dropped
     * from the UI.
     */
    private var generation = 0
    private var client: ShinobiClient? = null
    private var worker: ExecutorService? = null
    /**
     * Created in onCreate before the first form, because page and the button handlers read it; the
     * lifecycle callbacks check isInitialized.
     */
    private lateinit var lock: ProviderSetupLock
    /**
     * Set in onPause when loading or selection was showing, so that onResume rebuilds the form.
     */
    private var resetOnResume = false
    /**
     * The current password field, kept so onPause can wipe its text.
     */
    private var secret: EditText? = null
    /**
     * The open disconnect sheet, dismissed before a new one is shown and on pause or destroy.
     */
    private var confirmation: ConfirmationSheet? = null

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        if (!embedded) {
            // The palette is loaded before form runs, because the views read Palette colours when
            // they are built.
            val prefs = getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE)
            val dark = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
            Appearance.loadPalette(prefs, dark)
            WindowCompat.setDecorFitsSystemWindows(window, false)
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        lock = createLock(::form)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Calls form rather than going back, and form's cancel abandons any pending run.
                if (choosing || busy) form() else finish()
            }
        })
        form()
    }

    /**
     * Any exception while loading gives null, so the form then acts as if nothing were saved.
     */
    private fun saved(): ShinobiConnection? = runCatching { ShinobiStore(this).load() }.getOrNull()

    private fun cancel() {
        // Bumping the counter first means a result already queued for the UI thread fails the
        // generation check in execute.
        generation += 1
        client?.close()
        client = null
        // shutdownNow interrupts the running task; the client was closed just before.
        worker?.shutdownNow()
        worker = null
        busy = false
    }

    private fun page(content: LinearLayout) {
        if (embedded) {
            // The page key follows the choosing flag, so set choosing before calling this.
            present("Shinobi", content, if (choosing) "shinobi-selection" else "shinobi-form")
            TvRemoteSupport.install(content)
            TvRemoteSupport.linkForm(content)
            lock.protectContent()
            return
        }
        val ui = ConnectionFormUi(this)
        val screen = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Palette.background)
            val header = LinearLayout(context)
            header.gravity = Gravity.CENTER_VERTICAL
            val back = ImageButton(header.context).apply {
                setImageResource(R.drawable.ic_arrow_back)
                setColorFilter(Palette.text)
                setBackgroundColor(Color.TRANSPARENT)
                contentDescription = getString(R.string.onvif_back)
                setOnClickListener { onBackPressedDispatcher.onBackPressed() }
            }
            header.addView(back, LinearLayout.LayoutParams(ui.dp(48), ui.dp(56)))
            header.addView(ui.text("Shinobi", 22, Palette.text))
            addView(header)
            val scroll = ScrollView(context)
            scroll.addView(content)
            // Width matches the parent and height is zero with weight 1, so the scroll view fills
            // the space under the header.
            addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
            ViewCompat.setOnApplyWindowInsetsListener(this) { v, windowInsets ->
                val bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
                val keyboard = windowInsets.getInsets(WindowInsetsCompat.Type.ime())
                // Bottom padding takes the larger of the system bar and keyboard insets, so with a
                // 48px bar and an 800px keyboard it is 20dp plus 800px and the fields stay above
                // the keyboard.
                v.setPadding(ui.dp(20) + bars.left, ui.dp(12) + bars.top, ui.dp(20) + bars.right, ui.dp(20) + maxOf(bars.bottom, keyboard.bottom))
                windowInsets
            }
        }
        setContentView(screen)
        // Asks for insets again so the listener runs on the newly set screen.
        ViewCompat.requestApplyInsets(screen)
        lock.protectContent()
        TvRemoteSupport.install(content)
        TvRemoteSupport.linkForm(content)
    }

    private fun body() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

    private fun form(message: Int? = null) {
        // Stops any pending run before the fields are rebuilt.
        cancel()
        choosing = false
        resetOnResume = false
        val saved = saved()
        val ui = ConnectionFormUi(this)
        val root = body()
        message?.let { root.addView(ui.text(getString(it)).apply { tag = "shinobi-access-error" }) }
        // Offers a quick fetch with the saved connection, which skips login, unless the intent
        // asks to reauthenticate.
        if (saved != null && !intent.getBooleanExtra("reauthenticate", false)) {
            root.addView(ui.action(getString(R.string.shinobi_fetch)) { fetch(saved, reauthenticate = false) })
        }
        // A discovered endpoint is normalised by shinobiEndpoint; if that throws, it is ignored
        // and the saved endpoint or an empty value is used.
        val discovered = intent.getStringExtra("discoveredEndpoint")?.let { runCatching { shinobiEndpoint(it) }.getOrNull() }
        val endpoint = ui.field(root, getString(R.string.scrypted_endpoint), "https://shinobi.local:443", discovered ?: saved?.endpoint.orEmpty(), false, "shinobi-server")
        val user = ui.field(root, getString(R.string.shinobi_user), "", null, false, "shinobi-user")
        val password = ui.field(root, getString(R.string.password), "", null, true, "shinobi-password").also { secret = it }
        val advanced = ui.advanced(root, "shinobi-advanced")
        val pin = ui.field(advanced, getString(R.string.scrypted_certificate), "SHA-256", saved?.certificatePin.orEmpty(), false, "shinobi-certificate")
        root.addView(ui.text(getString(R.string.shinobi_key_notice)))
        root.addView(ui.action(getString(R.string.shinobi_fetch)) {
            if (lock.locked || busy) return@action
            // The checks run in order: address, pin format, https for a non-empty pin, then
            // credentials. The first failure marks its field and stops.
            val address = runCatching { shinobiEndpoint(endpoint.text.toString()) }.getOrElse { endpoint.error = getString(R.string.onvif_invalid_address); return@action }
            val certificate = runCatching { scryptedCertificatePin(pin.text.toString()) }.getOrElse { pin.error = getString(R.string.scrypted_invalid_certificate); return@action }
            if (certificate.isNotEmpty() && !address.startsWith("https://")) { pin.error = getString(R.string.scrypted_https_required); return@action }
            if (user.text.isBlank() || password.text.isBlank()) { password.error = getString(R.string.shinobi_user); return@action }
            // The password is copied and the field cleared before the network run starts.
            val account = user.text.toString(); val secretValue = password.text.toString(); password.text.clear()
            // Logs in, lists cameras with the returned connection, and opens selection with
            // reauthenticate true so the permission boxes can be edited.
            execute(address, certificate, { api -> api.login(account, secretValue).let { it to api.cameras(it) } }) { (connection, cameras) -> choose(connection, cameras, reauthenticate = true) }
        }.apply { tag = "shinobi-fetch" })
        if (saved != null) root.addView(ui.action(getString(R.string.shinobi_disconnect), false) {
            if (lock.locked) return@action
            confirmation?.dismiss()
            confirmation = ConfirmationSheet(this, getString(R.string.shinobi_disconnect), getString(R.string.shinobi_disconnect_confirm)) {
                // The sheet's callback runs later, so the lock and activity state are checked
                // again before the stored connection is cleared.
                if (lock.locked || isFinishing || isDestroyed) return@ConfirmationSheet
                ShinobiStore(this).save(null)
                CameraNotifications.schedule(this)
                setResult(android.app.Activity.RESULT_OK)
                finish()
            }.also(ConfirmationSheet::show)
        }.apply { tag = "shinobi-disconnect" })
        page(root)
    }

    /**
     * discard gets results that finish after the run was superseded or the screen was locked or
     * finishing; done gets current successes on the UI thread.
     */
    private fun <T> execute(endpoint: String, certificate: String, operation: (ShinobiClient) -> T, discard: (T) -> Unit = {}, done: (T) -> Unit) {
        if (lock.locked) return
        cancel()
        busy = true
        val loading = body()
        val ui = ConnectionFormUi(this)
        loading.addView(ui.text(getString(R.string.stream_loading)))
        page(loading)
        val current = generation
        // Stored in client so cancel can close it while the run is pending.
        val api = ShinobiClient(endpoint, certificate).also { client = it }
        val executor = Executors.newSingleThreadExecutor()
        executor.submit {
            // Exceptions are kept in the Result, and the client is closed on the worker thread
            // whatever the outcome.
            val result = runCatching { operation(api) }
            api.close()
            runOnUiThread {
                // A superseded or locked run hands its result to discard off the UI thread.
                if (current != generation || lock.locked || isFinishing) { result.getOrNull()?.let { value -> Thread { discard(value) }.start() }; return@runOnUiThread }
                // On a current result the executor is shut down without interrupting, since its
                // only task is ending.
                client = null; busy = false; worker?.shutdown(); worker = null
                // A failure goes back to the form with a message from connectionFailureMessage.
                result.onSuccess(done).onFailure { form(connectionFailureMessage(it, R.string.shinobi_failed)) }
            }
        }
        // Stored after submit so a later cancel can shut it down.
        worker = executor
    }

    /**
     * Lists cameras with the saved connection itself; results from a superseded run are dropped by
     * the default no-op discard.
     */
    private fun fetch(connection: ShinobiConnection, reauthenticate: Boolean) = execute(connection.endpoint, connection.certificatePin, { it.cameras(connection) }) { choose(connection, it, reauthenticate) }

    private fun choose(connection: ShinobiConnection, cameras: List<ShinobiCamera>, reauthenticate: Boolean) {
        choosing = true
        val ui = ConnectionFormUi(this)
        val root = body()
        // Earlier choices are reused only when the saved connection has the same endpoint and
        // group.
        val saved = saved()?.takeIf { it.endpoint == connection.endpoint && it.group == connection.group }
        val selected = saved?.cameras.orEmpty().mapTo(mutableSetOf()) { it.id }
        cameras.forEach { camera ->
            val check = CheckBox(this).apply {
                tag = "shinobi-camera:${camera.id}"; text = camera.name; textSize = 16f; setTextColor(Palette.text); minHeight = ui.dp(52)
                // Cameras that cannot stream are disabled and never preselected.
                isChecked = camera.canStream && selected.contains(camera.id); isEnabled = camera.canStream; buttonTintList = ColorStateList.valueOf(Palette.accent)
                setOnCheckedChangeListener { _, checked -> if (checked) selected += camera.id else selected -= camera.id }
            }
            root.addView(FrameLayout(this).apply { addView(check, FrameLayout.LayoutParams(-1, -2)) }, LinearLayout.LayoutParams(-1, -2))
        }
        if (cameras.isEmpty()) root.addView(ui.text(getString(R.string.shinobi_empty)))
        if (cameras.any { !it.canStream }) root.addView(ui.text(getString(R.string.shinobi_hls_required)))
        // A saved value wins. Otherwise history starts checked when reauthenticating or when the
        // connection already allows it; with nothing saved and reauthenticate true, it is checked.
        val savedHistory = saved?.historyEnabled ?: (reauthenticate || connection.historyEnabled)
        val history = choosePermission(ui, reauthenticate, root, R.string.provider_history_access, savedHistory)
        // Both permission boxes can be edited only after a fresh login.
        val controls = choosePermission(ui, reauthenticate, root, R.string.provider_control_access, saved?.controlsEnabled ?: connection.controlsEnabled)
        root.addView(ui.action(getString(R.string.stream_apply)) {
            if (lock.locked) return@action
            // Filters again on canStream, so ids left in the set for cameras that cannot stream
            // are not stored.
            val chosen = cameras.filter { it.canStream && selected.contains(it.id) }
            val stored = connection.selected(chosen)
            val allowHistory = history.isChecked
            val allowControls = controls.isChecked
            // Revokes a key through a new client and ignores any failure; it serves as execute's
            // discard and as cleanup when saving fails.
            val disposeKey: (ShinobiConnection) -> Unit = { key -> runCatching { ShinobiClient(connection.endpoint, connection.certificatePin).use { it.revoke(connection, key) } } }
            // Creates a live key with the chosen permissions and checks it by listing cameras. If
            // that check throws, the key is revoked and the error is passed on, so the run ends on
            // the form.
            if (reauthenticate) execute(connection.endpoint, connection.certificatePin, { api -> api.createLiveKey(stored, allowHistory, allowControls).let { key ->
                try { api.cameras(key) } catch (e: Exception) { runCatching { api.revoke(connection, key) }; throw e }; key
            } }, disposeKey) { key ->
                runCatching { ShinobiStore(this).save(key) }
                    .onSuccess {
                        CameraNotifications.schedule(this)
                        setResult(android.app.Activity.RESULT_OK)
                        finish()
                    }
                    .onFailure {
                        // Revokes the key that could not be stored on a background thread, then
                        // returns to the form.
                        Thread { disposeKey(key) }.start()
                        form()
                        Toast.makeText(this, R.string.ha_storage_failed, Toast.LENGTH_LONG).show()
                    }
            } else {
                // Without reauthentication, only the selected subset is saved, with no network
                // call.
                runCatching { ShinobiStore(this).save(stored) }
                    .onSuccess {
                        CameraNotifications.schedule(this)
                        setResult(android.app.Activity.RESULT_OK)
                        finish()
                    }
                    .onFailure { Toast.makeText(this, R.string.ha_storage_failed, Toast.LENGTH_LONG).show() }
            }
        }.apply { tag = "shinobi-apply" })
        page(root)
    }

    /**
     * Wraps the box in a FrameLayout added to root and returns the box itself, so the caller can
     * read isChecked later.
     */
    private fun choosePermission(
        ui: ConnectionFormUi,
        enabled: Boolean,
        root: LinearLayout,
        label: Int,
        selected: Boolean,
    ) = CheckBox(this).apply {
        text = getString(label)
        setTextColor(Palette.text)
        minHeight = ui.dp(52)
        isChecked = selected
        isEnabled = enabled
        buttonTintList = ColorStateList.valueOf(Palette.accent)
    }.also { root.addView(FrameLayout(this).apply { addView(it) }) }

    override fun onPause() {
        confirmation?.dismiss()
        confirmation = null
        // Records whether loading or selection was showing before cancel and the reset clear busy
        // and choosing.
        secret?.text?.clear(); resetOnResume = busy || choosing; cancel(); choosing = false
        if (resetOnResume) {
            // Replaces the page with an empty frame in the background colour, so the camera list
            // or loading text is not left on screen.
            if (embedded) present("Shinobi", FrameLayout(this).apply { setBackgroundColor(Palette.background) }) else setContentView(FrameLayout(this).apply { setBackgroundColor(Palette.background) })
        }
        super.onPause()
    }

    /**
     * The lock hears of the return to the foreground before the form is rebuilt, and the rebuild
     * is skipped while it is locked.
     */
    override fun onResume() { super.onResume(); if (::lock.isInitialized) { lock.onForeground(); if (resetOnResume && !lock.locked) form() } }
    /**
     * Any pending run is abandoned when the activity stops, and the lock is told it went to the
     * background.
     */
    override fun onStop() { cancel(); if (::lock.isInitialized) lock.onBackground(); super.onStop() }
    override fun onDestroy() { confirmation?.dismiss(); confirmation = null; cancel(); super.onDestroy() }
}

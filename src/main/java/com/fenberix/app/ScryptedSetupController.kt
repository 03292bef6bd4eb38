/*
 * Runs the Scrypted server setup screen, either as its own activity or embedded in a host through
 * `present`. The user starts on the form, where they can install the plugin, pair through
 * `ScryptedPairingActivity` by scan or code, or type an endpoint, key and certificate pin by hand.
 * Each path leads to `fetch`, which loads the camera list on a worker thread, then to `choose`,
 * where the user picks cameras and the result is saved to `ScryptedStore`. The `generation`
 * counter, bumped by `cancel`, makes stale worker results drop themselves. The `choosing`,
 * `fetching` and `resetOnResume` flags let the lifecycle callbacks and the back handler return the
 * user to the right page.
 */
package com.fenberix.app

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Takes the activity, whether it is embedded, and the intent whose `discoveredEndpoint` extra can
 * prefill the endpoint field.
 */
class ScryptedSetupController(
    activity: AppCompatActivity,
    embedded: Boolean = false,
    intent: Intent = activity.intent,
) : ProviderSetupController(activity, embedded, intent) {

    /**
     * Single-thread executor for the camera fetch in progress, or null when nothing is loading;
     * only `cancel` shuts it down.
     */
    private var worker: ExecutorService? = null
    private var client: ScryptedClient? = null
    /**
     * Connection most recently passed to `fetch`. `form` prefers it over the saved one, so after a
     * failed fetch the user sees what they tried.
     */
    private var draft: ScryptedConnection? = null
    /**
     * Incremented by `cancel` and by `fetch`. A worker result is applied only if the value it
     * captured still matches.
     */
    private var generation = 0
    private var fetching = false
    private var choosing = false
    private var resetOnResume = false
    private var connectionError: Throwable? = null
    /**
     * Connection returned by the pairing activity. It is held until `resumePairing` consumes it,
     * because the result can arrive while the screen is paused or locked.
     */
    private var paired: ScryptedConnection? = null
    private lateinit var lock: ProviderSetupLock
    private var confirmation: ConfirmationSheet? = null
    private var installSheet: SelectionBottomSheet? = null

    /**
     * On RESULT_OK, builds a connection from the `endpoint`, `token` and `certificatePin` extras.
     * Any missing extra throws inside `runCatching`, which leaves `paired` null so nothing
     * happens. Cameras stay empty until the fetch fills them in.
     */
    private val pairing = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            paired = runCatching {
                ScryptedConnection(
                    endpoint = result.data!!.getStringExtra("endpoint")!!,
                    token = result.data!!.getStringExtra("token")!!,
                    certificatePin = result.data!!.getStringExtra("certificatePin")!!,
                    cameras = emptyList(),
                )
            }.getOrNull()
        }
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Only the standalone activity loads the palette from the settings preferences and the
        // current night mode and draws edge to edge; when embedded, the host owns the window.
        if (!embedded) {
            Appearance.loadPalette(
                getSharedPreferences("fenberix-settings", MODE_PRIVATE),
                resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
                    Configuration.UI_MODE_NIGHT_YES,
            )
            WindowCompat.setDecorFitsSystemWindows(window, false)
        }
        // When the lock invokes this lambda, it rebuilds the form, or continues with a pending
        // pairing result if one is held.
        lock = createLock {
            if (paired == null) form() else resumePairing()
        }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back from the camera list returns to the form instead of closing the screen.
                if (choosing) form() else finish()
            }
        })
        form()
    }

    private fun page(body: LinearLayout) {
        // Embedded mode hands the body to the host with a page key that depends on whether the
        // camera list is showing, then skips the standalone chrome below.
        if (embedded) {
            present("Scrypted", body, if (choosing) "scrypted-selection" else "scrypted-form")
            TvRemoteSupport.install(body)
            TvRemoteSupport.linkForm(body)
            lock.protectContent()
            return
        }
        val ui = ConnectionFormUi(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Palette.background)
            addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(ImageButton(context).apply {
                    setImageResource(R.drawable.ic_arrow_back)
                    setColorFilter(Palette.text)
                    setBackgroundColor(Color.TRANSPARENT)
                    contentDescription = getString(R.string.onvif_back)
                    setOnClickListener { onBackPressedDispatcher.onBackPressed() }
                }, LinearLayout.LayoutParams(ui.dp(48), ui.dp(56)))
                addView(ui.text("Scrypted", 22, Palette.text))
            })
            // A height of 0 with weight 1 makes the scroll view fill whatever space the toolbar
            // leaves.
            addView(
                ScrollView(context).apply {
                    isVerticalScrollBarEnabled = false
                    addView(body)
                },
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    1f,
                ),
            )
        }
        // Pads by the system bars plus a margin. The bottom uses the larger of the navigation bar
        // and the keyboard inset, so fields stay above the on-screen keyboard.
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val keyboard = insets.getInsets(WindowInsetsCompat.Type.ime())
            view.setPadding(
                systemBars.left + ui.dp(20),
                systemBars.top + ui.dp(12),
                systemBars.right + ui.dp(20),
                ui.dp(20) + maxOf(systemBars.bottom, keyboard.bottom),
            )
            insets
        }
        setContentView(root)
        // The root is new on each call, so insets are requested again for the listener to run.
        ViewCompat.requestApplyInsets(root)
        lock.protectContent()
        TvRemoteSupport.install(body)
        TvRemoteSupport.linkForm(body)
    }

    /**
     * Bumping `generation` first means a worker that is still running will find its captured value
     * stale and discard its result. `shutdownNow` interrupts the worker's task.
     */
    private fun cancel() {
        generation += 1
        client?.close()
        client = null
        worker?.shutdownNow()
        worker = null
    }

    /**
     * A store that fails to load is treated the same as having no saved connection.
     */
    private fun saved(): ScryptedConnection? = runCatching { ScryptedStore(this).load() }.getOrNull()

    /**
     * Reference to the key field so `onPause` can wipe a typed key; it is set to null once the key
     * has been used.
     */
    private var keyField: EditText? = null

    private fun form() {
        // Going back to the form abandons any running fetch and resets every phase flag.
        cancel()
        choosing = false
        fetching = false
        resetOnResume = false
        val current = draft ?: saved()
        val ui = ConnectionFormUi(this)
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, ui.dp(12), 0, ui.dp(24))
        }
        // Shows the error from the last failed fetch. It stays on the form until the next `fetch`
        // clears it.
        connectionError?.let { error ->
            body.addView(ui.text(getString(scryptedFailureMessage(error))).apply { tag = "scrypted-error" })
        }
        body.formHeading(ui, R.string.scrypted_install_first)
        body.addView(
            ui.navigation(
                getString(R.string.scrypted_install_title),
                R.drawable.ic_plugin_download,
                getString(R.string.scrypted_install_subtitle),
            ) {
                if (!lock.locked) {
                    // Only one install sheet is open at a time. The identity check in the dismiss
                    // listener stops an old sheet's late dismissal from clearing the reference to
                    // the new one.
                    installSheet?.dismiss()
                    val sheet = ScryptedInstallSheet(this)
                    sheet.setOnDismissListener { if (installSheet === sheet) installSheet = null }
                    sheet.show()
                    installSheet = sheet
                }
            }.apply { tag = "scrypted-install-plugin" },
        )
        body.formDivider(ui)
        body.formHeading(ui, R.string.scrypted_install_pair)
        val pairingAvailable = scryptedPairingAvailable()
        if (!pairingAvailable) {
            body.addView(ui.text(getString(R.string.scrypted_pair_unsupported)))
        }
        // On TV the scan option is left out along with its divider, and only code entry remains.
        if (!TelevisionMode.enabled(this)) {
            body.addView(
                ui.navigation(
                    getString(R.string.scrypted_pair_scan),
                    R.drawable.ic_welcome_qr,
                ) {
                    if (!lock.locked) {
                        pairing.launch(
                            Intent(this, ScryptedPairingActivity::class.java)
                                .putExtra("scan", true),
                        )
                    }
                }.apply {
                    tag = "scrypted-scan"
                    // Both pairing options stay visible but are dimmed and disabled when pairing
                    // is unavailable.
                    isEnabled = pairingAvailable
                    alpha = if (pairingAvailable) 1f else 0.4f
                },
            )
        }
        if (!TelevisionMode.enabled(this)) body.formDivider(ui)
        body.addView(
            ui.navigation(
                getString(R.string.scrypted_pair_enter),
                R.drawable.ic_plugin_keyboard,
            ) {
                if (!lock.locked) {
                    pairing.launch(Intent(this, ScryptedPairingActivity::class.java))
                }
            }.apply {
                tag = "scrypted-enter-code"
                isEnabled = pairingAvailable
                alpha = if (pairingAvailable) 1f else 0.4f
            },
        )
        body.formDivider(ui)
        // When a draft or saved connection exists, it can be fetched again directly, skipping the
        // manual fields.
        current?.let { connection ->
            body.addView(
                ui.action(getString(R.string.scrypted_fetch), false) {
                    if (!lock.locked) fetch(connection)
                },
            )
        }
        val manual = ui.advanced(body, "scrypted-manual")
        // The manual section is expanded from the start when pairing is unavailable, since it is
        // then the only way to connect.
        if (!pairingAvailable) manual.visibility = View.VISIBLE
        manual.addView(ui.text(getString(R.string.scrypted_companion)))
        // An invalid discovered endpoint is ignored. A valid one takes precedence over the saved
        // endpoint.
        val discovered = intent.getStringExtra("discoveredEndpoint")
            ?.let { runCatching { scryptedEndpoint(it) }.getOrNull() }
        val endpoint = ui.field(
            manual,
            getString(R.string.scrypted_endpoint),
            "https://scrypted.local:10443",
            discovered ?: current?.endpoint.orEmpty(),
            key = "scrypted-server",
        )
        // The key is never prefilled. With an existing connection the hint reads as keep-password,
        // because a blank key reuses the stored token.
        val key = ui.field(
            manual,
            getString(R.string.scrypted_key),
            getString(if (current == null) R.string.scrypted_key else R.string.onvif_keep_password),
            secret = true,
            key = "scrypted-key",
        )
        keyField = key
        val pin = ui.field(
            manual,
            getString(R.string.scrypted_certificate),
            "SHA-256",
            current?.certificatePin.orEmpty(),
            key = "scrypted-certificate",
        )
        manual.addView(ui.text(getString(R.string.scrypted_local_only)))
        manual.addView(
            ui.action(getString(R.string.scrypted_fetch)) {
                if (lock.locked) return@action
                val baseUrl = runCatching { scryptedEndpoint(endpoint.text.toString()) }.getOrDefault(null)
                if (baseUrl == null) {
                    endpoint.error = getString(R.string.onvif_invalid_address)
                    return@action
                }
                val typed = key.text.toString()
                val token = typed.ifBlank { current?.takeIf { it.endpoint == baseUrl }?.token.orEmpty() }
                // A null result means the pin text failed to parse. An empty pin is allowed and
                // means no pinning.
                val certificate = runCatching { scryptedCertificatePin(pin.text.toString()) }
                    .getOrDefault(null)
                if (certificate == null) {
                    pin.error = getString(R.string.scrypted_invalid_certificate)
                    return@action
                }
                // A pin is accepted only for an https endpoint.
                if (certificate.isNotEmpty() && !baseUrl.startsWith("https://")) {
                    pin.error = getString(R.string.scrypted_https_required)
                    return@action
                }
                val connection = runCatching {
                    ScryptedConnection(baseUrl, token, certificate, emptyList())
                }.getOrNull()
                // When the constructor throws, the error is shown on the key field.
                if (connection == null) {
                    key.error = getString(R.string.scrypted_key)
                    return@action
                }
                // The typed key is wiped from the field before the fetch, so it does not stay in
                // the view.
                key.text.clear()
                keyField = null
                fetch(connection)
            }.apply { tag = "scrypted-fetch" },
        )
        // Disconnect is offered only when a connection is actually saved, not for a draft.
        if (saved() != null) {
            body.addView(
                ui.action(getString(R.string.scrypted_disconnect), false) {
                    if (lock.locked) return@action
                    confirmation?.dismiss()
                    confirmation = ConfirmationSheet(
                        this,
                        getString(R.string.scrypted_disconnect),
                        getString(R.string.scrypted_disconnect_confirm),
                    ) {
                        // The confirmation can fire after a lock or while the activity is closing,
                        // so both are checked again before the saved connection is erased,
                        // notifications are rescheduled and RESULT_OK is returned.
                        if (!lock.locked && !isFinishing && !isDestroyed) {
                            ScryptedStore(this).save(null)
                            CameraNotifications.schedule(this)
                            setResult(Activity.RESULT_OK)
                            finish()
                        }
                    }.apply { show() }
                }.apply { tag = "scrypted-disconnect" },
            )
        }
        page(body)
    }

    private fun LinearLayout.formHeading(ui: ConnectionFormUi, resource: Int) {
        addView(ui.text(getString(resource), 12).apply {
            setPadding(0, ui.dp(20), 0, ui.dp(12))
        })
    }

    private fun LinearLayout.formDivider(ui: ConnectionFormUi) {
        addView(View(context).apply {
            setBackgroundColor(Palette.border)
            layoutParams = LinearLayout.LayoutParams(MATCH, ui.dp(1))
        })
    }

    /**
     * Cancels any earlier fetch, clears the shown error, records the draft and shows a loading
     * page before starting.
     */
    private fun fetch(connection: ScryptedConnection) {
        cancel()
        connectionError = null
        fetching = true
        draft = connection
        page(
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                addView(ConnectionFormUi(this@ScryptedSetupController).text(getString(R.string.stream_loading)))
            },
        )
        // Taken after `cancel`, so it is always fresh: with `generation` at 4, `cancel` makes it 5
        // and `expected` becomes 6.
        val expected = ++generation
        // If the client cannot be built, the user is sent back to the form with a toast, and no
        // worker is started.
        runCatching { ScryptedClient(connection) }.fold(
            onSuccess = { nextClient ->
                client = nextClient
                worker = Executors.newSingleThreadExecutor().apply {
                    submit {
                        // The network call runs on the worker, and its outcome is passed to the UI
                        // thread as a `Result`.
                        val result = runCatching { nextClient.cameras() }
                        runOnUiThread {
                            // A newer fetch or a cancel has superseded this one.
                            if (expected != generation || lock.locked || isFinishing) return@runOnUiThread
                            // The client is used for this one call only, so it is closed once the
                            // result is accepted.
                            nextClient.close()
                            client = null
                            result.onSuccess { choose(connection, it) }
                            result.onFailure {
                                // Storing the error before calling `form` makes the form show it,
                                // and `draft` prefills the failed connection.
                                connectionError = it
                                form()
                            }
                        }
                    }
                }
            },
            onFailure = {
                form()
                Toast.makeText(this, R.string.scrypted_failed, Toast.LENGTH_LONG).show()
            },
        )
    }

    private fun choose(connection: ScryptedConnection, cameras: List<ScryptedCamera>) {
        choosing = true
        fetching = false
        // Cameras saved earlier for the same endpoint start out checked; for any other endpoint
        // nothing is preselected.
        val existing = saved()?.takeIf { it.endpoint == connection.endpoint }?.cameras.orEmpty()
        val selected = existing.map(ScryptedCamera::id).toMutableSet()
        val ui = ConnectionFormUi(this)
        val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        cameras.forEach { camera ->
            body.addView(
                CheckBox(this).apply {
                    tag = "scrypted-camera:${camera.id}"
                    text = camera.name
                    textSize = 16f
                    setTextColor(Palette.text)
                    minHeight = ui.dp(52)
                    // Checked state is set before the listener is attached, so the initial state
                    // does not pass through it.
                    isChecked = camera.id in selected
                    // A camera that cannot stream is disabled, but if it was saved earlier it
                    // stays checked and remains in the set that gets saved.
                    isEnabled = camera.canStream
                    buttonTintList = ColorStateList.valueOf(Palette.accent)
                    setOnCheckedChangeListener { _, enabled ->
                        if (enabled) selected += camera.id else selected -= camera.id
                    }
                },
                LinearLayout.LayoutParams(MATCH, WRAP),
            )
        }
        if (cameras.isEmpty()) body.addView(ui.text(getString(R.string.scrypted_empty)))
        body.addView(
            ui.action(getString(R.string.stream_apply)) {
                if (lock.locked) return@action
                // Keeps the fetched endpoint, token and pin, and stores only the checked cameras,
                // in server order.
                val nextConnection = ScryptedConnection(
                    endpoint = connection.endpoint,
                    token = connection.token,
                    certificatePin = connection.certificatePin,
                    cameras = cameras.filter { it.id in selected },
                )
                // If saving fails, the user stays on the selection page with a toast. On success
                // the draft is dropped and the screen finishes with RESULT_OK.
                runCatching { ScryptedStore(this).save(nextConnection) }.fold(
                    onSuccess = {
                        draft = null
                        CameraNotifications.schedule(this)
                        setResult(Activity.RESULT_OK)
                        finish()
                    },
                    onFailure = {
                        Toast.makeText(
                            this,
                            R.string.ha_storage_failed,
                            Toast.LENGTH_LONG,
                        ).show()
                    },
                )
            }.apply { tag = "scrypted-apply" },
        )
        page(body)
    }

    /**
     * Does nothing while locked, so the pending result stays for the unlock. Otherwise it consumes
     * `paired` once and fetches with it.
     */
    private fun resumePairing() {
        if (lock.locked) return
        val connection = paired ?: return
        paired = null
        fetch(connection)
    }

    /**
     * Closes the confirmation, wipes a typed key, stops any fetch and drops the draft and pairing
     * data when the screen leaves the foreground.
     */
    override fun onPause() {
        confirmation?.dismiss()
        confirmation = null
        keyField?.text?.clear()
        cancel()
        draft = null
        paired = null
        // Mid-fetch or mid-selection, the content is swapped for a blank placeholder so the
        // loading or camera page is not left showing, and a rebuild is flagged.
        if (fetching || choosing) {
            resetOnResume = true
            fetching = false
            choosing = false
            val placeholder = FrameLayout(this).apply { setBackgroundColor(Palette.background) }
            if (embedded) present("Scrypted", placeholder) else setContentView(placeholder)
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (::lock.isInitialized) {
            lock.onForeground()
            // A pairing result that arrived while paused is handled first. Otherwise a flagged
            // reset rebuilds the form only when unlocked.
            if (paired != null) {
                resumePairing()
            } else if (resetOnResume && !lock.locked) {
                form()
            }
        }
    }

    /**
     * Closes the install sheet, stops any fetch and tells the lock the screen is in the
     * background.
     */
    override fun onStop() {
        installSheet?.dismiss()
        installSheet = null
        cancel()
        if (::lock.isInitialized) lock.onBackground()
        super.onStop()
    }

    /**
     * Closes the confirmation and cancels once more in case teardown skipped the earlier
     * callbacks.
     */
    override fun onDestroy() {
        confirmation?.dismiss()
        confirmation = null
        cancel()
        super.onDestroy()
    }

    /**
     * Short names for the layout sizes used by the helpers and the camera rows.
     */
    private companion object {
        private const val MATCH = LinearLayout.LayoutParams.MATCH_PARENT
        private const val WRAP = LinearLayout.LayoutParams.WRAP_CONTENT
    }
}

/*
 * Builds a setup screen that collects a Dahua device address, a username and password, an RTSP
 * port and an optional time zone, then asks the device for its camera channels on a background
 * thread. The user ticks channels and saves them into the camera store. form() builds the views,
 * and the find action validates the input, calls cancel() and starts a single-thread worker. The
 * worker posts its result back to the UI thread, where it is dropped if generation has moved on,
 * the lock is locked or the activity is finishing. Pausing wipes the password and cancels any
 * search, and resuming rebuilds the form once the lock allows it.
 */
package com.fenberix.app

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class DahuaConnectSetupController(
    activity: AppCompatActivity,
    embedded: Boolean = false,
    intent: Intent = activity.intent,
) : ProviderSetupController(activity, embedded, intent) {
    private lateinit var lock: ProviderSetupLock
    private var client: DahuaClient? = null
    /**
     * Counter raised by every cancel(). Each search and its import button capture the value and
     * ignore their work once it differs: a search that captured 3 is dropped after onPause makes
     * it 4.
     */
    private var generation = 0
    private var worker: ExecutorService? = null
    /**
     * Kept so onPause can clear the password after form() has returned.
     */
    private var secret: EditText? = null
    /**
     * Set in onPause, so the next unlocked onResume builds a fresh, empty form.
     */
    private var resetOnResume = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!embedded) {
            // FLAG_SECURE marks the window content as secure, which blocks screenshots while the
            // password is shown.
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            WindowCompat.setDecorFitsSystemWindows(window, false)
            Appearance.loadPalette(
                getSharedPreferences("fenberix-settings", MODE_PRIVATE),
                resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES,
            )
        }
        // Hands form() to createLock as its callback.
        lock = createLock { form() }
        // While locked, only an empty layout is shown and no form is built here.
        if (lock.locked) {
            val lockView = LinearLayout(this)
            if (embedded) present("Dahua", lockView) else setContentView(lockView)
            return
        }
        form()
    }

    private fun form() {
        // Cancelling first invalidates any search started by a previously built form.
        cancel()
        val ui = ConnectionFormUi(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            if (!embedded) setPadding(ui.dp(20), ui.dp(16), ui.dp(20), ui.dp(24))
        }
        if (!embedded) root.addView(ui.navigation("Dahua", R.drawable.ic_arrow_back) { finish() })
        root.addView(ui.text(getString(R.string.dahua_native_scope)))
        // A supplied endpoint pre-fills the host only if dahuaEndpoint accepts it; a parse failure
        // leaves the field empty rather than throwing.
        val endpoint = intent.getStringExtra("endpoint")?.let { runCatching { dahuaEndpoint(it) }.getOrNull() }.orEmpty()
        val host = ui.field(root, getString(R.string.ip_address), "https://192.168.1.100", endpoint, key = "dahua-server").also { it.isSaveEnabled = false }
        val user = ui.field(root, getString(R.string.username), "", key = "dahua-user").also { it.isSaveEnabled = false }
        val pass = ui.field(root, getString(R.string.password), "", secret = true, key = "dahua-password").also { secret = it }
        val advanced = ui.advanced(root, "dahua-advanced")
        val port = ui.field(advanced, getString(R.string.reolink_rtsp_port), "554", "554", key = "dahua-port").apply { inputType = InputType.TYPE_CLASS_NUMBER }
        val timezone = ui.field(advanced, getString(R.string.dahua_timezone_label), TimeZone.getDefault().id, key = "dahua-timezone")
        val status = ui.text("", color = Palette.accent).apply { tag = "dahua-native-status" }
        val results = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; tag = "dahua-native-results" }
        // Declared before assignment so the click lambda can disable and re-enable this same
        // button.
        lateinit var find: Button
        find = ui.action(getString(R.string.dahua_native_find)) {
            if (lock.locked) return@action
            val endpointResult = runCatching { dahuaEndpoint(host.text.toString()) }.getOrNull()
            val rtspPort = port.text.toString().toIntOrNull()
            val zone = timezone.text.toString().trim().ifEmpty { null }
            // Rejects an unparseable address, a non-numeric port or one outside 1..65535 (for
            // example "70000"), a blank username, or a non-empty zone missing from TimeZone's IDs.
            // A blank zone becomes null and passes.
            if (endpointResult == null || rtspPort == null || rtspPort !in 1..65535 || user.text.isBlank() || (zone != null && zone !in TimeZone.getAvailableIDs())) {
                results.removeAllViews()
                status.setText(R.string.ip_invalid)
                return@action
            }
            // Only one search runs at a time, and run captures the generation this cancel just
            // produced.
            cancel()
            results.removeAllViews()
            find.isEnabled = false
            status.setText(R.string.reolink_searching)
            val run = generation
            // Field text is read here on the UI thread, before the work moves to the executor.
            val username = user.text.toString()
            val password = pass.text.toString()
            val endpointClient = DahuaClient(endpointResult)
            client = endpointClient
            worker = Executors.newSingleThreadExecutor().also { executor ->
                executor.submit {
                    // Any exception from the device call or the mapping ends up as a failure
                    // result. Each camera is rebuilt with its Dahua details carrying the entered
                    // zone, or null when the field was blank.
                    val cameras = runCatching {
                        endpointClient.cameras(username, password, rtspPort).map { camera ->
                            val dahua = camera.dahua!!
                            IpCamera(camera.id, camera.name, camera.url, camera.username, camera.password, dahua = dahua.copy(timeZone = zone))
                        }
                    }
                    // Closed on the worker once the call ends, whether it succeeded or failed.
                    endpointClient.close()
                    runOnUiThread {
                        // Stale results are discarded, so a search cancelled by pause or a new
                        // search never touches the current views.
                        if (run != generation || lock.locked || isFinishing) return@runOnUiThread
                        find.isEnabled = true
                        cameras.onSuccess { found ->
                            status.setText(if (found.isEmpty()) R.string.dahua_native_empty else R.string.dahua_native_choose)
                            // Every channel gets an unchecked box labelled one-based, so channel 0
                            // shows as "1 · name", while the tag keeps the zero-based channel.
                            val checks = found.map { camera ->
                                CheckBox(this).apply {
                                    text = "${camera.dahua!!.channel + 1} · ${camera.name}"
                                    setTextColor(Palette.text)
                                    minHeight = ui.dp(48)
                                    isChecked = false
                                    tag = "dahua-channel:${camera.dahua!!.channel}"
                                    buttonTintList = ColorStateList.valueOf(Palette.accent)
                                    results.addView(this)
                                } to camera
                            }
                            // The import button is added only when at least one channel was found.
                            if (checks.isNotEmpty()) {
                                ui.action(getString(R.string.reolink_import)) {
                                    if (lock.locked || run != generation) return@action
                                    val chosen = checks.filter { it.first.isChecked }.map { it.second }
                                    if (chosen.isEmpty()) return@action
                                    runCatching {
                                        val store = IpCameraStore(this)
                                        val ids = chosen.map { it.id }.toSet()
                                        // Stored cameras with the same ids are removed before the
                                        // chosen ones are appended, so importing again replaces
                                        // entries instead of duplicating them.
                                        store.save(store.load().filterNot { it.id in ids } + chosen)
                                    }.onSuccess {
                                        // After a successful save, the password is wiped before
                                        // the screen finishes with RESULT_OK. A failed save only
                                        // shows the storage error and leaves the screen open.
                                        pass.text.clear()
                                        setResult(Activity.RESULT_OK)
                                        finish()
                                    }.onFailure { status.setText(R.string.onvif_storage_error) }
                                }.also { it.tag = "dahua-import"; results.addView(it) }
                            }
                            TvRemoteSupport.install(root)
                        }.onFailure {
                            status.setText(
                                when {
                                    // A 403 access error maps to the forbidden message and any
                                    // other access error to the auth message. An unsupported
                                    // device gets its own message, and anything else shows the
                                    // generic error.
                                    it is ProviderAccessException && it.status == 403 -> R.string.dahua_native_forbidden
                                    it is ProviderAccessException -> R.string.reolink_auth_error
                                    it is DahuaUnsupportedException -> R.string.dahua_native_unsupported
                                    else -> R.string.reolink_error
                                }
                            )
                        }
                    }
                }
            }
        }.apply { tag = "dahua-native-find" }
        root.addView(find)
        root.addView(status)
        root.addView(results)
        // Embedded forms are handed to present() as they are, without the scroll view or inset
        // handling, and the lock is asked to protect the content.
        if (embedded) {
            present("Dahua", root)
            TvRemoteSupport.install(root)
            TvRemoteSupport.linkForm(root)
            lock.protectContent()
            return
        }
        // Content width is the smaller of the screen width and 640dp, centred horizontally.
        val scroll = ScrollView(this).apply { setBackgroundColor(Palette.background); addView(FrameLayout(context).apply { addView(root, FrameLayout.LayoutParams(minOf(resources.displayMetrics.widthPixels, ui.dp(640)), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL)) }) }
        // The listener returns the insets it received, leaving them unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(scroll) { v, i -> applyIpCameraFormInsets(v, root, i); i }
        setContentView(scroll)
        ViewCompat.requestApplyInsets(scroll)
        TvRemoteSupport.install(root)
    }

    override fun onPause() {
        resetOnResume = true
        secret?.text?.clear()
        cancel()
        // The lock may not be assigned yet, hence the initialization check.
        if (::lock.isInitialized) lock.onBackground()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (!::lock.isInitialized) return
        lock.onForeground()
        // If the lock is still locked, the flag stays set, so a later unlocked resume still
        // rebuilds.
        if (resetOnResume && !lock.locked) {
            resetOnResume = false
            form()
        }
    }

    override fun onDestroy() {
        cancel()
        super.onDestroy()
    }

    private fun cancel() {
        // Raised before closing the client and interrupting the worker, so any callback already
        // queued sees a newer generation and does nothing.
        generation++
        client?.close()
        client = null
        worker?.shutdownNow()
        worker = null
    }
}

/*
 * Pairs the app with a Scrypted server, either from a typed code or a scanned QR ticket, and
 * returns the endpoint, token and certificate pin to the caller as the activity result. form
 * builds the input view and page wraps any body in the shared header, insets handling and content
 * protection, replacing the whole content view each time. pair swaps in a searching view and runs
 * discovery or a direct claim on a single worker thread. A generation counter, bumped per attempt
 * and on pause, lets stale worker results be dropped. Every entry point checks the biometric lock
 * and the busy flag, so a pending QR or requested scan is replayed only once unlocked and idle.
 */
package com.fenberix.app

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.net.URI
import java.util.concurrent.Executors

class ScryptedPairingActivity : AppCompatActivity() {
    private lateinit var lock: BiometricAppLock
    /**
     * One thread, so pairing attempts run one at a time off the UI thread; it is shut down in
     * onDestroy.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private var client: ScryptedPairingClient? = null
    /**
     * Each attempt captures ++generation as its session; a result is applied only while the two
     * still match.
     */
    private var generation = 0
    private var field: EditText? = null
    /**
     * Raw scanned text held until the lock is open and nothing is busy; cleared when consumed or
     * on pause.
     */
    private var pendingQr: String? = null
    /**
     * Makes the launch-time scan request fire at most once per fresh launch.
     */
    private var scanRequested = false
    private var busy = false
    private val scanner: ActivityResultLauncher<ScanOptions> = registerForActivityResult(ScanContract()) { result ->
        pendingQr = result.contents
        window.decorView.post(::resumeQr)
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Keeps the pairing code out of screenshots and recent-app thumbnails.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Drawing goes edge to edge; the insets listener in page supplies the padding instead.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val preferences = getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE)
        Appearance.loadPalette(
            preferences,
            resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
                Configuration.UI_MODE_NIGHT_YES,
        )
        // Only a fresh launch honours the "scan" extra, so recreating the activity does not reopen
        // the scanner.
        scanRequested = state == null && intent.getBooleanExtra("scan", false)
        // The callback rebuilds the form, then replays a pending QR, then a requested scan, in
        // that order.
        lock = BiometricAppLock(this) {
            form()
            resumeQr()
            maybeScan()
        }
        form()
        // maybeScan also runs from onResume; clearing scanRequested on the first run stops a
        // second launch.
        window.decorView.post(::maybeScan)
    }

    @Suppress("LongMethod")
    private fun page(body: LinearLayout) {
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
                    setOnClickListener { finish() }
                }, LinearLayout.LayoutParams(ui.dp(48), ui.dp(56)))
                addView(ui.text(getString(R.string.scrypted_pair_title), 22, Palette.text))
            })
            addView(ScrollView(context).also { scroll -> scroll.addView(body) },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0,
                    1f,
                ))
            // Side padding is 20dp plus the bar inset, and the bottom uses the larger of
            // navigation bar and keyboard so the form stays above the IME; insets are returned
            // unconsumed.
            ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
                val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                val keyboard = insets.getInsets(WindowInsetsCompat.Type.ime())
                view.setPadding(
                    ui.dp(20) + bars.left,
                    bars.top,
                    ui.dp(20) + bars.right,
                    ui.dp(20) + maxOf(bars.bottom, keyboard.bottom),
                )
                insets
            }
        }
        setContentView(root)
        ViewCompat.requestApplyInsets(root)
        // Repeated on every rebuild because each call replaces the content view.
        lock.protectContent()
        TvRemoteSupport.install(body)
        TvRemoteSupport.linkForm(body)
    }

    @Suppress("LongMethod")
    private fun form(error: Boolean = false) {
        // Showing the form always means no pairing is in flight.
        busy = false
        val ui = ConnectionFormUi(this)
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(ui.text(getString(R.string.scrypted_pair_intro)))
            val code = ui.field(
                this,
                getString(R.string.scrypted_pair_code),
                "ABCD-EFGH-JKMP",
                key = "scrypted-pair-code",
            )
            // Uppercase with no suggestions, capped at 24 characters, with state saving and
            // autofill off, so the code is not kept across recreation.
            code.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or
                InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            code.filters = arrayOf(InputFilter.LengthFilter(24))
            code.isSaveEnabled = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                code.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
            }
            field = code
            if (error) {
                addView(
                    ui.text(
                        getString(R.string.scrypted_pair_failed),
                        14,
                        Palette.accent,
                    ),
                )
            }
            val connect = ui.action(getString(R.string.scrypted_pair_connect)) {
                // Ignores taps while locked or while a pairing runs.
                if (!lock.locked && !busy) {
                    // normalizedScryptedCode throws on bad input; the failure only marks the field
                    // with an error and does not pair.
                    runCatching { normalizedScryptedCode(code.text.toString()) }
                        .onSuccess { value ->
                            code.text.clear()
                            pair(null, value)
                        }
                        .onFailure { code.error = getString(R.string.scrypted_pair_code) }
                }
            }
            connect.tag = "scrypted-pair-connect"
            addView(connect)
            // Television mode gets no scan button, matching the guard in scan.
            if (!TelevisionMode.enabled(this@ScryptedPairingActivity)) {
                addView(ui.action(getString(R.string.scrypted_pair_scan), false, ::scan))
            }
        }
        page(body)
    }

    private fun scan() {
        if (!lock.locked && !busy && !TelevisionMode.enabled(this)) {
            scanner.launch(
                ScanOptions()
                    .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                    .setBeepEnabled(false)
                    .setBarcodeImageEnabled(false)
                    .setOrientationLocked(false)
                    .setPrompt(getString(R.string.scrypted_pair_scan))
                    .setCaptureActivity(SecureQrCaptureActivity::class.java),
            )
        }
    }

    private fun maybeScan() {
        if (!lock.locked && !busy && scanRequested) {
            scanRequested = false
            scan()
        }
    }

    private fun resumeQr() {
        if (lock.locked || busy) {
            return
        }
        val value = pendingQr ?: return
        pendingQr = null
        // A parse failure rebuilds the form with the error line; success pairs with the ticket and
        // its own code.
        val parsed = runCatching { ScryptedPairingTicket.parse(value) }
        parsed.getOrNull()?.let { ticket -> pair(ticket, ticket.code) }
        if (parsed.exceptionOrNull() != null) {
            form(true)
        }
    }

    @Suppress("LongMethod")
    private fun pair(ticket: ScryptedPairingTicket?, code: String) {
        // Without support the user gets a toast and the current view stays as is.
        if (!scryptedPairingAvailable()) {
            Toast.makeText(this, R.string.scrypted_pair_unsupported, Toast.LENGTH_LONG).show()
            return
        }
        // Closing the earlier client stops any older attempt from using it.
        client?.close()
        busy = true
        val current = ScryptedPairingClient()
        client = current
        val session = ++generation
        val ui = ConnectionFormUi(this)
        page(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(ui.text(getString(R.string.scrypted_pair_search)))
        })
        worker.submit {
            val result = runCatching {
                // With only a typed code, discovery looks for invitations and each one is claimed
                // with that code; the first claim that succeeds wins and failed claims are
                // skipped.
                if (ticket == null) {
                    // Hosts of the already known servers, passed to the discovery
                    val local = runCatching {
                        // A failing store load yields no hosts instead of failing the attempt.
                        listOfNotNull(ScryptedStore(this).load()?.endpoint) +
                            FrigateServerStore(this).load()
                                .flatMap { listOfNotNull(it.baseUrl, it.localRoute?.localUrl) }
                    }.getOrDefault(emptyList())
                    // Endpoints that do not parse, or have no host, are dropped.
                    val hosts = local.mapNotNull { endpoint ->
                        runCatching { URI(endpoint).host }.getOrNull()
                    }
                    val matched = current.discover(hosts).firstNotNullOfOrNull { invite ->
                        runCatching {
                            current.claim(ScryptedPairingTicket(invite, code))
                        }.getOrNull()
                    }
                    // When no invitation accepted the code, this throws and the result becomes a
                    // failure.
                    checkNotNull(matched) { "No matching invitation" }
                } else {
                    current.claim(ticket)
                }
            }
            // The client is closed whether the claim succeeded or failed.
            current.close()
            runOnUiThread {
                // Stale results are dropped: an attempt with session 3 is ignored once a pause has
                // raised generation to 4.
                if (session != generation || isFinishing || isDestroyed || lock.locked) {
                    return@runOnUiThread
                }
                busy = false
                client = null
                result.onSuccess { connection ->
                    setResult(
                        RESULT_OK,
                        Intent()
                            .putExtra("endpoint", connection.endpoint)
                            .putExtra("token", connection.token)
                            .putExtra("certificatePin", connection.certificatePin),
                    )
                    finish()
                }
                // Any failure returns to the form with the error line shown.
                result.exceptionOrNull()?.let { form(true) }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Lock state is refreshed first, so the checks below see the current state.
        lock.onForeground()
        if (!lock.locked) {
            form()
            resumeQr()
            maybeScan()
        }
    }

    override fun onPause() {
        // Invalidates any in-flight attempt and wipes the typed code, the pending QR and the
        // client.
        generation++
        field?.text?.clear()
        pendingQr = null
        client?.close()
        client = null
        busy = false
        super.onPause()
    }

    override fun onStop() {
        lock.onBackground()
        super.onStop()
    }

    override fun onDestroy() {
        // shutdownNow interrupts a running attempt and discards queued ones.
        worker.shutdownNow()
        super.onDestroy()
    }
}

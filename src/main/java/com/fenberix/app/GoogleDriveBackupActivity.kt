/*
 * Runs a bottom-sheet hub for backing up app data to Google Drive or to the phone, and its Drive
 * flows follow a fixed path. A user action records what should follow in `requestedAction` or
 * `automaticEnablePending`, then `dispatchAuthorization` asks the Identity authorization client
 * for access. `resumeAuthorization` builds a Drive client from the token on the single worker
 * thread, and `execute` hands the outcome back as `pendingCompletion`. Authorization results and
 * completions wait until the activity is in front and the biometric lock is open. Every
 * stored-settings change happens under `DriveBackupStore.operationMonitor` and raises
 * `generation`, so work begun against an older account or generation fails with
 * `DriveBackupAccessException`.
 */
package com.fenberix.app

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputFilter
import android.text.format.Formatter
import android.text.method.PasswordTransformationMethod
import android.util.AtomicFile
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.security.NoSuchAlgorithmException
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONException

class GoogleDriveBackupActivity : AppCompatActivity() {
    private lateinit var store: DriveBackupStore
    internal lateinit var lock: BiometricAppLock
    /**
     * Every Drive and store job runs one at a time on this thread. `shutdownNow` in onDestroy
     * interrupts it, and `ensureActive` then sees the interrupt and stops the job.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * True while an authorization or an `execute` job is in flight. Most handlers, and `back`,
     * return early while it is set; it is only changed through `setBusy` so the progress line
     * stays in step.
     */
    internal var busy = false
    internal var progressLine: BackupProgressLine? = null
    private var sheet: SelectionBottomSheet? = null
    private var status: TextView? = null
    /**
     * Main-thread callback from a finished job. It is held until `deliverPendingCompletion` finds
     * the activity in front and unlocked. While it is non-null, `execute` refuses to start another
     * job.
     */
    private var pendingCompletion: (() -> Unit)? = null
    /**
     * String resource shown in the status line. `page` reads it when it builds each new status
     * view, so the message survives page rebuilds until something sets it to null.
     */
    private var message: Int? = null
    /**
     * Read on the worker thread by `ensureActive` and `withAccess`, so the main thread's write in
     * onDestroy must be visible there.
     */
    @Volatile
    internal var destroyed = false

    private fun setBusy(value: Boolean) {
        busy = value
        updateProgress()
    }

    /**
     * Drive operation the current authorization is for: "connect", "save" or "restore".
     * `resumeAuthorization` copies it when the token arrives.
     */
    private var action = "connect"
    /**
     * Result of BackupActivity. On RESULT_OK this activity passes the result data on to its own
     * caller and closes. Any other result leaves the hub open.
     */
    private val local = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        setResult(RESULT_OK, result.data)
        finish()
    }
    /**
     * Set in onResume and cleared in onPause. Held authorization results and completions are only
     * acted on while it is true.
     */
    private var foreground = false

    /**
     * Result of the consent screen. A cancel shows backup_cancelled. A result that can't be read
     * asks the user to reconnect. A readable result is stored in `pendingAuth` and resumed, so it
     * still waits for the foreground and the unlock.
     */
    private val authorization = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
        if (result.resultCode != RESULT_OK) {
            authorizationFailed(R.string.backup_cancelled)
            return@registerForActivityResult
        }
        runCatching {
            Identity.getAuthorizationClient(this).getAuthorizationResultFromIntent(result.data)
        }.onSuccess {
            pendingAuth = it
            resumeAuthorization()
        }.onFailure { authorizationFailed(R.string.drive_backup_reconnect) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val preferences = getSharedPreferences("fenberix-settings", MODE_PRIVATE)
        // The night mode must be set on the delegate before super.onCreate so the first layout
        // already uses the chosen theme. "dark" and "light" force a mode; any other stored value
        // follows the system.
        delegate.localNightMode = when (preferences.getString("theme", "system")) { "dark" -> AppCompatDelegate.MODE_NIGHT_YES; "light" -> AppCompatDelegate.MODE_NIGHT_NO; else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM }
        super.onCreate(savedInstanceState)
        // Read after super.onCreate so the configuration reflects the system night mode. The
        // palette then picks its colours from the stored preference and this flag.
        val systemDark = resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        Appearance.loadPalette(preferences, systemDark)
        // FLAG_SECURE keeps the window out of screenshots and the recent-apps preview, since the
        // page can show password fields.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Draws edge to edge. Bar icons are dark on a light palette and light on a dark one.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = !Palette.dark
            isAppearanceLightNavigationBars = !Palette.dark
        }
        // The activity's own content is an empty frame; every page is shown inside the bottom
        // sheet.
        setContentView(FrameLayout(this))
        store = DriveBackupStore(applicationContext)
        // Runs when the lock opens. A held completion is delivered first and builds its own page.
        // Otherwise the password form is rebuilt when it was open and no job runs, or the menu
        // when no subpage is shown, and then any held authorization result is resumed.
        lock = BiometricAppLock(this) {
            showSheetIfUnlocked()
            if (!deliverPendingCompletion()) {
                when {
                    passwordPage && !busy -> passwordForm(passwordAutomatic, passwordFollowUp)
                    !subpage -> menu()
                }
                resumeAuthorization()
            }
        }
        // Saved strings are accepted only when they are one of the known values. Anything else
        // falls back to "connect", or to null for the requested action and the password follow-up.
        action = savedInstanceState?.getString("drive-action")
            ?.takeIf { it in setOf("connect", "save", "restore") } ?: "connect"
        automaticPage = savedInstanceState?.getBoolean("drive-automatic-page") == true
        requestedAction = savedInstanceState?.getString("drive-requested-action")
            ?.takeIf { it == "save" || it == "restore" }
        automaticEnablePending = savedInstanceState?.getBoolean("drive-enable-pending") == true
        passwordPage = savedInstanceState?.getBoolean("drive-password-page") == true
        passwordAutomatic = savedInstanceState?.getBoolean("drive-password-automatic") == true
        passwordFollowUp = savedInstanceState?.getString("drive-password-follow-up")
            ?.takeIf { it == "save" }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = back()
        })
        // `menu` resets `passwordPage` and `passwordFollowUp`, so the restored values are copied
        // first and put back after the first menu is built.
        val restoredPasswordPage = passwordPage
        val restoredPasswordFollowUp = passwordFollowUp
        menu()
        if (restoredPasswordPage) {
            passwordPage = true
            passwordFollowUp = restoredPasswordFollowUp
            // While locked, the form is not built here. `passwordPage` stays true, so the unlock
            // callback or onResume builds it later.
            if (!lock.locked) passwordForm(passwordAutomatic, passwordFollowUp)
        }
        // Tracks the scheduled background upload so the page can reflect its progress and outcome.
        WorkManager.getInstance(applicationContext)
            .getWorkInfosForUniqueWorkLiveData("fenberix-drive-backup")
            .observe(this) { work ->
                val running = work.any { it.state == WorkInfo.State.RUNNING }
                // The observer fires on every change to the work list. Only changes of the running
                // flag are handled, so repeated updates while running do nothing.
                if (running == automaticRunning) return@observe
                automaticRunning = running
                if (running) {
                    // Remembers `lastSuccess` when the background run starts. When it ends, a
                    // larger value means that run saved: for example, 1000 at start and 2000 at
                    // the end gives drive_backup_saved, while 1000 at both with no error gives no
                    // message.
                    automaticStartedSuccess = runCatching { store.load().lastSuccess }
                        .getOrDefault(0L)
                }
                updateProgress()
                enable(!busy && !automaticRunning)
                if (automaticRunning && !busy) showStatus(R.string.backup_direct_automatic_running)
                else if (!automaticRunning && !busy) {
                    val state = runCatching { store.load() }.getOrNull()
                    message = when {
                        state == null -> R.string.drive_backup_error
                        state.error.isNotBlank() -> driveError(state)
                        state.lastSuccess > automaticStartedSuccess -> R.string.drive_backup_saved
                        else -> null
                    }
                    // On a subpage or while locked, only the status text changes so the page the
                    // user is on is not replaced. On the menu, the whole menu is rebuilt to show
                    // the new state.
                    if (subpage || lock.locked) status?.apply {
                        text = message?.let { getString(it) }.orEmpty()
                        visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
                    } else menu()
                }
            }
    }

    /**
     * The keys must match those read back in onCreate. Field values and the busy flag are not
     * saved, so a recreated activity only reopens the page.
     */
    override fun onSaveInstanceState(out: Bundle) {
        out.putString("drive-action", action)
        out.putBoolean("drive-automatic-page", automaticPage)
        out.putString("drive-requested-action", requestedAction)
        out.putBoolean("drive-enable-pending", automaticEnablePending)
        out.putBoolean("drive-password-page", passwordPage)
        out.putBoolean("drive-password-automatic", passwordAutomatic)
        out.putString("drive-password-follow-up", passwordFollowUp)
        super.onSaveInstanceState(out)
    }

    /**
     * True for any page built by `page()` other than the menu; `back` returns from it to the menu.
     */
    private var subpage = false
    /**
     * When set, `menu` shows the automatic-backup settings instead of the home hub.
     */
    private var automaticPage = false
    /**
     * "save" or "restore" to carry out once connecting or setting a password is done.
     * `continueConnected` and the password form pick it up.
     */
    private var requestedAction: String? = null
    /**
     * Set when the automatic switch was turned on with no account connected. After the connect
     * succeeds, `continueConnected` either enables automatic backup or opens the password form.
     */
    private var automaticEnablePending = false
    private var passwordPage = false
    private var passwordAutomatic = false
    private var passwordFollowUp: String? = null
    /**
     * Root of the current page. `enable` walks it to turn controls on and off.
     */
    private var body: LinearLayout? = null
    private var password: EditText? = null
    private var confirmation: EditText? = null
    @Volatile
    private var activeClient: DriveBackupClient? = null
    /**
     * Authorization result waiting until `resumeAuthorization` finds the activity in front and
     * unlocked.
     */
    private var pendingAuth: AuthorizationResult? = null

    /**
     * Ignored while busy. Clears any pending follow-up, then steps out one level: subpage to menu,
     * automatic settings to home, home to closing the activity.
     */
    internal fun back() {
        if (busy) return
        requestedAction = null
        automaticEnablePending = false
        if (subpage) menu()
        else if (automaticPage) {
            automaticPage = false
            message = null
            menu()
        } else finish()
    }

    /**
     * The bar shows for this page's own jobs and for the scheduled background upload alike.
     */
    private fun updateProgress() {
        progressLine?.running = busy || automaticRunning
    }

    /**
     * Only the two in-progress messages are removed. A saved or error message set by the finished
     * job stays visible.
     */
    private fun clearTransientMessage() {
        if (message == R.string.backup_working || message == R.string.drive_backup_loading) {
            message = null
            status?.apply { text = ""; visibility = View.GONE }
        }
    }

    /**
     * Returns true only when it ran a completion; callers use false to rebuild the page
     * themselves. The field is cleared before the call so a completion that starts a new `execute`
     * isn't refused by the `pendingCompletion` check.
     */
    private fun deliverPendingCompletion(): Boolean {
        if (destroyed || isFinishing || !foreground || lock.locked) return false
        val completion = pendingCompletion ?: return false
        pendingCompletion = null
        clearTransientMessage()
        // Controls come back on unless the background upload is still running.
        enable(!automaticRunning)
        completion()
        return true
    }

    /**
     * Maps the stored error code to a message. "auth" asks for a reconnect, "cleanup" reports that
     * old backups weren't pruned, and any other non-blank code gives the generic error.
     */
    private fun driveError(state: DriveBackupState) = when (state.error) {
        "auth" -> R.string.drive_backup_reconnect
        "cleanup" -> R.string.drive_backup_prune
        else -> R.string.drive_backup_error
    }

    private fun showStatus(value: Int) {
        message = value
        status?.apply { setText(value); visibility = View.VISIBLE }
    }

    /**
     * The sheet is never shown over the lock or while the activity is closing.
     */
    private fun showSheetIfUnlocked() {
        if (!destroyed && !isFinishing && !lock.locked) sheet?.show()
    }

    private var automaticRunning = false
    /**
     * `lastSuccess` seen when the background run started; compared when it stops.
     */
    private var automaticStartedSuccess = 0L

    /**
     * Builds an empty page in the sheet and returns its layout and form helper. Typed passwords
     * from the previous page are wiped first. The back handler is passed only on subpages and the
     * automatic page, and `lock.protectContent` runs after every rebuild.
     */
    private fun page(isMenu: Boolean = false): Pair<LinearLayout, ConnectionFormUi> {
        wipeFields()
        subpage = !isMenu
        val ui = ConnectionFormUi(this)
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(20), ui.dp(6), ui.dp(20), ui.dp(24))
            tag = "drive-backup-content"
        }
        body = layout
        // Built from `message`, so a status set before the rebuild still shows on the new page.
        // The live region lets screen readers announce later changes.
        status = ui.text(message?.let { getString(it) }.orEmpty()).apply {
            tag = "drive-backup-status"
            visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        layout.addView(status)
        val title = getString(
            if (automaticPage && !subpage) R.string.backup_direct_options
            else R.string.backup_hub_title
        )
        // The sheet is made once and reused by later pages through `showPage`. Dismissing it
        // closes the activity unless that is already under way.
        if (sheet == null) sheet = GoogleDriveBackupSheet(this, title, layout, ui)
            .apply { setOnDismissListener { if (!destroyed && !isFinishing) finish() } }
        showSheetIfUnlocked()
        sheet?.showPage(title, layout, if (automaticPage || subpage) ::back else null, false, "drive-backup", false)
        updateProgress()
        lock.protectContent()
        return layout to ui
    }
    /**
     * Rounded panel in the palette's card colour, appended to `parent` with a 14 dp top gap, and
     * returned so rows can be added.
     */
    private fun card(parent: LinearLayout, ui: ConnectionFormUi) =
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(8))
            background = GradientDrawable().apply { setColor(Palette.card); cornerRadius = ui.dp(10).toFloat() }
            parent.addView(this, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                topMargin = ui.dp(14)
            })
        }

    /**
     * Rebuilds the menu; `note` replaces the status message when given. Leaving the password page
     * clears its saved state. If the store can't be read, the home page is still built with a null
     * state, while the automatic page shows only the error.
     */
    private fun menu(note: Int? = null) {
        if (destroyed || isFinishing) return
        if (note != null) message = note
        passwordPage = false
        passwordFollowUp = null
        val (layout, ui) = page(true)
        val state = runCatching { store.load() }
        if (automaticPage) {
            state.onSuccess { automaticSettings(layout, ui, it) }
            state.onFailure { showStatus(R.string.drive_backup_error) }
        } else {
            home(layout, ui, state.getOrNull())
        }
        // Controls stay off while a job or the background upload runs.
        enable(!busy && !automaticRunning)
        updateProgress()
        if (automaticRunning && !busy) showStatus(R.string.backup_direct_automatic_running)
    }

    private fun home(root: LinearLayout, ui: ConnectionFormUi, state: DriveBackupState?) {
        // With no readable state, the card below shows "not connected" and "never" next to the
        // error.
        if (state == null) showStatus(R.string.drive_backup_error)
        val drive = card(root, ui).apply { tag = "drive-direct-block" }
        drive.addView(ui.text(getString(R.string.drive_backup_google), 20, Palette.text).apply {
            setTypeface(typeface, Typeface.BOLD)
            ViewCompat.setAccessibilityHeading(this, true)
        })
        val account = if (state == null) getString(R.string.backup_direct_not_connected)
            else state.account.takeIf { it.isNotBlank() } ?: getString(R.string.backup_direct_not_connected)
        drive.addView(ui.text(account, 14, Palette.text).apply {
            setPaddingRelative(0, ui.dp(8), 0, ui.dp(4))
            tag = "drive-account"
        })
        // A `lastSuccess` of zero or less means no backup has been saved.
        ui.text(
            if (state == null || state.lastSuccess <= 0L) getString(R.string.drive_backup_never)
            else getString(R.string.drive_backup_last, DateFormat.getDateTimeInstance(
                DateFormat.SHORT,
                    DateFormat.SHORT
                ).format(Date(state.lastSuccess))),
            12
        ).apply { tag = "drive-last-success" }.also(drive::addView)
        if (state != null && state.error.isNotBlank()) {
            ui.text(getString(driveError(state)), 12).apply {
                tag = "drive-last-error"
            }.also(drive::addView)
        }
        // Each Drive action goes through `requestDriveAction`, which connects or asks for a
        // password first when needed.
        drive.addView(ui.action(getString(R.string.backup_direct_drive_save)) {
            requestDriveAction("save")
        }.apply { tag = "drive-save"; minimumHeight = ui.dp(56); isSingleLine = false })
        drive.addView(ui.action(getString(R.string.backup_direct_drive_restore), false) {
            requestDriveAction("restore")
        }.apply { tag = "drive-restore"; minimumHeight = ui.dp(56); isSingleLine = false })
        drive.addView(SwitchCompat(this).apply {
            tag = "drive-automatic"; text = getString(R.string.drive_backup_automatic)
            textSize = 15 * ui.textScale; setTextColor(Palette.text)
            isChecked = state?.automatic == true; minimumHeight = ui.dp(56)
            setPaddingRelative(0, ui.dp(12), 0, ui.dp(12))
            // Ignored while busy, during a background run or while locked. With no account, it
            // connects first and enables automatic backup afterwards. With no password, it opens
            // the password form set to enable automatic backup. Otherwise it stores the new value
            // directly.
            setOnCheckedChangeListener { _, value ->
                if (busy || automaticRunning || lock.locked) return@setOnCheckedChangeListener
                val current = runCatching { store.load() }.getOrElse {
                    menu(R.string.drive_backup_error); return@setOnCheckedChangeListener
                }
                if (value && current.account.isBlank()) {
                    automaticEnablePending = true
                    requestedAction = null
                    dispatchAuthorization("connect")
                } else if (value && current.password.isEmpty()) {
                    passwordForm(true)
                } else configure { it.copy(automatic = value) }
            }
        })
        drive.addView(ui.navigation(
            getString(R.string.backup_direct_options), R.drawable.ic_settings
        ) {
            // Opens the automatic-backup settings as the menu's second mode, not as a subpage, so
            // `back` returns to home.
            if (busy || automaticRunning || lock.locked) return@navigation
            automaticPage = true
            message = null
            menu()
        }.apply { tag = "drive-hub-automatic"; foreground = ui.pressFeedback() })
        val phone = card(root, ui).apply { tag = "backup-phone-block" }
        phone.addView(ui.text(getString(R.string.backup_direct_phone_title), 18, Palette.text).apply {
            setTypeface(typeface, Typeface.BOLD)
            ViewCompat.setAccessibilityHeading(this, true)
        })
        ui.text(getString(R.string.backup_direct_phone_detail), 13).apply {
            setPaddingRelative(0, ui.dp(8), 0, 0)
        }.also(phone::addView)
        // Phone backups go to BackupActivity with the action in "backupAction"; its result is
        // handled by `local`.
        listOf("save" to R.string.backup_direct_phone_save, "restore" to R.string.backup_direct_phone_restore)
            .forEach { (kind, label) ->
            phone.addView(ui.action(getString(label), false) {
                if (!busy && !automaticRunning && !lock.locked) {
                    local.launch(Intent(this, BackupActivity::class.java).putExtra("backupAction", kind))
                }
            }.apply { tag = "backup-simple-$kind"; minimumHeight = ui.dp(56); isSingleLine = false })
        }
        ui.text(getString(R.string.backup_hub_no_videos), 12).apply {
            setPaddingRelative(0, ui.dp(16), 0, 0)
            gravity = Gravity.CENTER
        }.also(root::addView)
    }

    /**
     * Records the action and calls through `authorizationAction`, which is `authorize` unless
     * reassigned.
     */
    private fun dispatchAuthorization(next: String) {
        action = next
        authorizationAction(next)
    }

    /**
     * Only "save" and "restore" are accepted. Without an account it connects first and keeps
     * `requestedAction` for afterwards. A save with no stored password opens the password form
     * with a "save" follow-up. Otherwise it authorizes the action itself; restore needs no stored
     * password here.
     */
    private fun requestDriveAction(next: String) {
        if (next !in setOf("save", "restore") || busy || lock.locked) return
        message = null
        requestedAction = next
        automaticEnablePending = false
        val state = runCatching { store.load() }.getOrElse {
            requestedAction = null
            menu(R.string.drive_backup_error)
            return
        }
        when {
            state.account.isBlank() -> dispatchAuthorization("connect")
            next == "save" && state.password.isEmpty() -> passwordForm(state.automatic, "save")
            else -> dispatchAuthorization(next)
        }
    }

    /**
     * Plain connect from the settings page. Follow-ups are cleared, so a successful connect
     * returns to the menu.
     */
    private fun connectFromOptions() {
        if (!busy && !automaticRunning && !lock.locked) {
            requestedAction = null
            automaticEnablePending = false
            dispatchAuthorization("connect")
        }
    }

    /**
     * Without an account only the connect entry is shown; the early return skips all
     * account-dependent rows.
     */
    private fun automaticSettings(root: LinearLayout, ui: ConnectionFormUi, state: DriveBackupState) {
        root.addView(ui.text(getString(R.string.drive_backup_google), 18, Palette.text).apply { setTypeface(typeface, Typeface.BOLD) })
        ui.text(getString(R.string.drive_backup_storage)).apply { setPadding(0, ui.dp(8), 0, 0) }.also(root::addView)
        var drive = card(root, ui)
        if (state.account.isBlank()) {
            drive.addView(ui.navigation(
                getString(R.string.drive_backup_connect), R.drawable.ic_backup_cloud,
                getString(R.string.drive_backup_connect_detail)
            ) { connectFromOptions() }.apply { tag = "drive-connect" })
            return
        }
        drive.addView(ui.text(state.account, 15, Palette.text).apply {
            setPadding(0, ui.dp(12), 0, ui.dp(8))
            tag = "drive-account"
        })
        drive.addView(ui.text(
            if (state.lastSuccess <= 0L) getString(R.string.drive_backup_never)
            else getString(R.string.drive_backup_last, DateFormat.getDateTimeInstance(
                DateFormat.SHORT, DateFormat.SHORT
            ).format(Date(state.lastSuccess)))
        ).apply { tag = "drive-last-success" })
        if (state.error.isNotBlank()) drive.addView(ui.text(getString(when (state.error) {
            "auth" -> R.string.drive_backup_reconnect
            "cleanup" -> R.string.drive_backup_prune
            else -> R.string.drive_backup_error
        })).apply { tag = "drive-last-error" })
        // The label asks to reconnect when the last error was "auth", and to change account
        // otherwise; both start a plain connect.
        drive.addView(ui.navigation(
            getString(if (state.error == "auth") R.string.drive_backup_account_reconnect else R.string.drive_backup_account_change),
            R.drawable.ic_refresh
        ) { connectFromOptions() }.apply { tag = "drive-reconnect" })

        drive = card(root, ui)
        drive.addView(ui.navigation(
            getString(R.string.drive_backup_save), R.drawable.ic_plugin_download
        ) { requestDriveAction("save") }.apply { tag = "drive-save" })
        drive.addView(ui.navigation(
            getString(R.string.drive_backup_restore), R.drawable.ic_pro_history
        ) { requestDriveAction("restore") }.apply { tag = "drive-restore" })
        // The password row shows whether a password is stored, never the password itself.
        drive.addView(ui.navigation(
            getString(R.string.drive_backup_password), R.drawable.ic_settings_lock,
            getString(if (state.password.isEmpty()) R.string.drive_backup_password_configure else R.string.drive_backup_password_saved),
        ) { passwordForm(state.automatic) }.apply { tag = "drive-password-configure" })

        drive = card(root, ui)
        // Turning automatic on without a stored password opens the password form instead of saving
        // the switch.
        drive.automaticSettingsToggle(ui, R.string.drive_backup_automatic,
            state.automatic, "drive-automatic") { value ->
            if (value && state.password.isEmpty()) passwordForm(true)
            else configure { it.copy(automatic = value) }
        }
        // Frequency and Wi-Fi rows appear only while automatic backup is on.
        if (state.automatic) {
            drive.addView(ui.navigation(
                getString(R.string.drive_backup_frequency), R.drawable.ic_pro_history,
                getString(if (state.weekly) R.string.drive_backup_weekly else R.string.drive_backup_daily)
            ) { frequency() }.apply { tag = "drive-frequency" })
            drive.automaticSettingsToggle(ui, R.string.drive_backup_wifi,
                state.wifiOnly, "drive-wifi") { value ->
                configure { it.copy(wifiOnly = value) }
            }
        }
        ui.text(getString(R.string.drive_backup_schedule_detail)).apply {
            setPadding(0, ui.dp(8), 0, ui.dp(10))
        }.also(drive::addView)

        // Opens a confirmation page rather than disconnecting at once.
        ui.action(getString(R.string.drive_backup_disconnect), false) { disconnect() }
            .apply { tag = "drive-disconnect" }.also(root::addView)
    }

    /**
     * Adds a labelled switch to this layout. Changes made while busy or locked are not passed to
     * `onChange`.
     */
    private fun LinearLayout.automaticSettingsToggle(
        ui: ConnectionFormUi,
        label: Int,
        enabled: Boolean,
        tag: String,
        onChange: (Boolean) -> Unit
    ) {
        addView(SwitchCompat(this@GoogleDriveBackupActivity).apply {
            text = getString(label)
            textSize = 15 * ui.textScale
            setTextColor(Palette.text)
            this.tag = tag
            isChecked = enabled
            setPadding(0, ui.dp(12), 0, ui.dp(12))
            minimumHeight = ui.dp(56)
            setOnCheckedChangeListener { _, value ->
                if (!busy && !lock.locked) onChange(value)
            }
        })
    }

    /**
     * Needs a connected account; without one it returns to the menu asking for a reconnect. The
     * page flags are set before building so onSaveInstanceState and onResume can rebuild the same
     * form.
     */
    private fun passwordForm(enableAutomatic: Boolean, followUp: String? = null) {
        if (busy || lock.locked) return
        val state = runCatching { store.load() }.getOrElse {
            menu(R.string.drive_backup_error); return
        }
        if (state.account.isBlank()) {
            menu(R.string.drive_backup_reconnect); return
        }
        passwordPage = true
        passwordAutomatic = enableAutomatic
        passwordFollowUp = followUp
        message = null
        val (layout, ui) = page()
        layout.addView(ui.text(getString(R.string.drive_backup_password_help)))
        password = ui.field(layout, getString(R.string.drive_backup_password), "", secret = true, key = "drive-password")
        confirmation = ui.field(layout, getString(R.string.backup_confirm_password), "", secret = true, key = "drive-confirm")
        listOfNotNull(password, confirmation).forEach {
            // Typing is capped at 1024 characters, the same upper bound checked on save and in
            // `save()`.
            it.filters = arrayOf(InputFilter.LengthFilter(1024))
        }
        layout.addView(ui.action(getString(R.string.drive_backup_password_keep)) {
            if (busy || lock.locked) return@action
            val first = password?.text?.toString().orEmpty()
            val second = confirmation?.text?.toString().orEmpty()
            // The password must be 12 to 1024 characters and match its confirmation. For example,
            // 11 characters is rejected, and 12 identical characters in both fields is accepted.
            if (first.length !in 12..1024 || first != second) {
                showStatus(R.string.backup_password_invalid)
                return@action
            }
            // Copied before `configure` because `menu` or a rebuilt page can reset
            // `passwordFollowUp` before the completion runs.
            val continueWith = passwordFollowUp
            // Clears the text from the views; `first` still holds the password for the store
            // update.
            wipeFields()
            configure({
                passwordPage = false
                passwordFollowUp = null
                if (continueWith == "save") requestDriveAction("save") else menu()
            }) {
                // If the account or generation changed since the form opened, the update is
                // refused. `execute` turns the exception into a reconnect message.
                if (it.account != state.account || it.generation != state.generation)
                    throw DriveBackupAccessException()
                it.copy(password = first, automatic = enableAutomatic)
            }
        }.apply { tag = "drive-password-save" })
        layout.addView(ui.action(getString(R.string.backup_back), false) {
            requestedAction = null
            automaticEnablePending = false
            menu()
        }.apply { tag = "drive-password-back" })
    }

    /**
     * Read-modify-write of the stored state on the worker, under the shared monitor. It refuses
     * when no account is stored, always raises `generation` by one, and reschedules the background
     * worker with the new state. `after` runs on the main thread and defaults to `menu`.
     */
    private fun configure(after: () -> Unit = ::menu, change: (DriveBackupState) -> DriveBackupState) {
        execute({
            synchronized(DriveBackupStore.operationMonitor) {
                val current = store.load()
                if (current.account.isEmpty()) throw DriveBackupAccessException()
                val updated = change(current).copy(generation = current.generation + 1)
                // Checked before writing so a destroyed activity or an interrupted job stores
                // nothing.
                ensureActive()
                store.save(updated)
                DriveBackupWorker.schedule(applicationContext, updated)
            }
        }) { after() }
    }

    /**
     * Each choice stores the new frequency and returns to the menu through `configure`'s default.
     */
    private fun frequency() {
        if (busy || lock.locked) return
        val (layout, ui) = page()
        layout.addView(ui.text(getString(R.string.drive_backup_frequency), 18, Palette.text))
        layout.addView(ui.navigation(
            getString(R.string.drive_backup_daily), R.drawable.ic_pro_history
        ) { configure { it.copy(weekly = false) } }.apply { tag = "drive-daily" })
        layout.addView(ui.navigation(
            getString(R.string.drive_backup_weekly), R.drawable.ic_pro_history
        ) { configure { it.copy(weekly = true) } }.apply { tag = "drive-weekly" })
    }

    /**
     * The confirmed job clears the store and reschedules the worker with an empty default state,
     * which has no account.
     */
    private fun disconnect() {
        if (busy || lock.locked) return
        val (layout, ui) = page()
        layout.addView(ui.text(getString(R.string.drive_backup_disconnect_detail)))
        layout.addView(ui.action(getString(R.string.drive_backup_confirm_yes)) {
            execute({
                synchronized(DriveBackupStore.operationMonitor) {
                    val removed = store.load().account
                    ensureActive()
                    store.clear()
                    DriveBackupWorker.schedule(applicationContext, DriveBackupState())
                    removed
                }
            }) { message = null; menu() }
        }.apply { tag = "drive-disconnect-confirm" })
        layout.addView(ui.action(getString(android.R.string.cancel), false) { menu() }
            .apply { tag = "drive-disconnect-cancel" })
    }

    /**
     * Held in a variable; `dispatchAuthorization` always calls through it.
     */
    private var authorizationAction: (String) -> Unit = ::authorize

    /**
     * Ends a failed authorization. It drops the held result and all follow-ups, so the menu shown
     * with `message` has nothing left to continue.
     */
    private fun authorizationFailed(message: Int) {
        setBusy(false)
        pendingAuth = null
        requestedAction = null
        automaticEnablePending = false
        menu(message)
    }

    /**
     * Runs after a successful connect. A requested save or restore goes first, then a pending
     * automatic enable, otherwise the menu.
     */
    private fun continueConnected() {
        requestedAction?.let { requestDriveAction(it); return }
        if (automaticEnablePending) {
            automaticEnablePending = false
            runCatching { store.load() }
                .onSuccess {
                    if (it.password.isEmpty()) passwordForm(true)
                    else configure { state -> state.copy(automatic = true) }
                }
                .onFailure { menu(R.string.drive_backup_error) }
            return
        }
        menu()
    }

    /**
     * A connect passes an empty account so the user can choose one. Other actions pass the stored
     * account, or an empty one if the store can't be read. A failure to start or complete the
     * request shows the cloud-setup message.
     */
    internal fun authorize(next: String) {
        if (busy || lock.locked) return
        action = next
        message = null
        setBusy(true)
        enable(false)
        showStatus(R.string.drive_backup_loading)
        val account = if (next == "connect") "" else runCatching {
            store.load().account
        }.getOrDefault("")
        runCatching {
            Identity.getAuthorizationClient(this)
                .authorize(GoogleDriveAccess.request(account))
                .addOnSuccessListener { result ->
                    if (destroyed) return@addOnSuccessListener
                    pendingAuth = result
                    resumeAuthorization()
                }
                .addOnFailureListener { if (!destroyed) authorizationFailed(R.string.drive_backup_cloud_setup) }
        }.onFailure { authorizationFailed(R.string.drive_backup_cloud_setup) }
    }

    /**
     * Waits for the foreground and the unlock; the caller that brings those back calls it again.
     * The result is taken and cleared before use so it runs only once. A result needing consent
     * launches `authorization`, whose callback stores the next result and comes back here.
     */
    private fun resumeAuthorization() {
        if (!foreground || lock.locked || destroyed) return
        val result = pendingAuth
        pendingAuth = null
        if (result == null) return
        if (result.hasResolution()) {
            runCatching {
                authorization.launch(
                    IntentSenderRequest.Builder(result.pendingIntent!!.intentSender).build()
                )
            }.onFailure { authorizationFailed(R.string.drive_backup_cloud_setup) }
            return
        }
        val token = runCatching {
            GoogleDriveAccess.accessToken(result)
        }.getOrElse {
            authorizationFailed(R.string.drive_backup_reconnect)
            return
        }
        // Captured now so a later change to `action` cannot redirect this job.
        val requested = action
        // Cleared here because `execute` refuses to start while `busy` is set; `execute` sets it
        // again.
        setBusy(false)
        // Snapshot used on the worker to notice any change to account or generation during the
        // job.
        val state = runCatching { store.load() }.getOrElse {
            authorizationFailed(R.string.drive_backup_error)
            return
        }
        execute({
            val client = client(token)
            // A connect has no stored account to mark, so the email is read without `withAccess`.
            val account = if (requested == "connect") {
                client.accountEmail()
            } else withAccess(state, token) { client.accountEmail() }
            if (requested == "connect") {
                synchronized(DriveBackupStore.operationMonitor) {
                    val current = store.load()
                    // If another change landed since the snapshot, `check` throws and the job ends
                    // with the generic error.
                    check(
                        current.generation == state.generation &&
                            current.account == state.account
                    )
                    // Reconnecting the same account keeps its settings and clears the error. A
                    // different account starts from a fresh state holding only the account and the
                    // next generation.
                    val updated = if (current.account == account) current.copy(
                        error = "", generation = current.generation + 1
                    ) else DriveBackupState(account, generation = current.generation + 1)
                    ensureActive()
                    store.save(updated)
                    DriveBackupWorker.schedule(applicationContext, updated)
                }
                DriveBackupPasswords.bind(store.load()) to emptyList<DriveBackupFile>()
            } else withAccess(state, token) {
                // A token for an account other than the stored one is refused.
                if (account != state.account) throw DriveBackupAccessException()
                val files: List<DriveBackupFile> = if (requested == "save") {
                    save(client, state, token); emptyList()
                } else client.list()
                DriveBackupPasswords.bind(state) to files
            }
        }) { (binding, files) ->
            if (!currentBindingMatches(binding)) {
                requestedAction = null
                automaticEnablePending = false
                menu(R.string.drive_backup_reconnect)
                return@execute
            }
            when (requested) {
                "restore" -> {
                    requestedAction = null
                    showFiles(files, binding)
                }
                "save" -> {
                    requestedAction = null
                    val current = store.load()
                    // After a save, a prune or auth problem recorded by `save()` is reported
                    // instead of success.
                    menu(if (current.error.isBlank()) R.string.drive_backup_saved
                        else driveError(current))
                }
                else -> continueConnected()
            }
        }
    }

    /**
     * Runs on the worker under the shared monitor. It captures the app data, encrypts it with the
     * stored password, uploads it, prunes old backups to the count of 5, and records the outcome.
     * A failed prune still records the upload as a success, with an error code.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    private fun save(
        client: DriveBackupClient,
        expected: DriveBackupState,
        token: String
    ) {
        synchronized(DriveBackupStore.operationMonitor) {
            val state = store.load()
            // Refused if the stored state moved on since the snapshot taken before authorization.
            if (!store.isCurrent(expected)) throw DriveBackupAccessException()
            // A stored password outside 12 to 1024 characters makes `require` throw, which ends in
            // the generic error.
            require(state.password.length in 12..1024)
            val archive = AppBackup.capture(applicationContext)
            val password = state.password.toCharArray()
            var encrypted: ByteArray? = null
            try {
                encrypted = BackupCipher.encrypt(archive, password)
                ensureActive()
                client.upload(encrypted)
                ensureActive()
                // Held as a Result so a failed prune doesn't undo the upload that already
                // succeeded.
                val cleanup = runCatching {
                    ensureActive()
                    client.prune(5)
                }
                ensureActive()
                val failure = cleanup.exceptionOrNull()
                // A prune refused for access reasons also invalidates the token, so the next
                // request gets a fresh one.
                if (failure is DriveBackupAccessException)
                    GoogleDriveAccess.invalidate(applicationContext, token)
                ensureActive()
                val current = store.load()
                // If the account or generation changed during the upload, success is not recorded.
                if (current.generation != state.generation || current.account != state.account)
                    throw DriveBackupAccessException()
                val updated = current.copy(
                    lastSuccess = System.currentTimeMillis(),
                    error = when {
                        failure is DriveBackupAccessException -> "auth"
                        cleanup.isFailure -> "cleanup"
                        else -> ""
                    }
                )
                store.save(updated)
                DriveBackupWorker.schedule(applicationContext, updated)
            } finally {
                // Plain archive, password and ciphertext are wiped whether or not the upload succeeded.
                archive.fill(0)
                password.fill('\u0000')
                encrypted?.fill(0)
            }
        }
    }

    /**
     * False when the store can't be read, so a broken store is treated like a changed account.
     */
    private fun currentBindingMatches(binding: DriveBackupPasswords.Binding) =
        runCatching { DriveBackupPasswords.bind(store.load()) == binding }.getOrDefault(false)

    private fun showFiles(files: List<DriveBackupFile>) =
        showFiles(files, DriveBackupPasswords.bind(store.load()))

    /**
     * Lists the Drive backups by date and size. Tapping one downloads it on the worker into a
     * pending file, then opens BackupActivity to import it. The binding is checked before listing,
     * before and after the download, and again before the launch.
     */
    private fun showFiles(
        files: List<DriveBackupFile>,
        binding: DriveBackupPasswords.Binding
    ) {
        if (!currentBindingMatches(binding)) {
            menu(R.string.drive_backup_reconnect)
            return
        }
        val (layout, ui) = page()
        layout.addView(ui.text(getString(R.string.drive_backup_choose), 18, Palette.text))
        if (files.isEmpty()) layout.addView(ui.text(getString(R.string.drive_backup_empty)))
        files.forEach { file ->
            layout.addView(ui.navigation(
                backupDate(file.createdTime), R.drawable.ic_pro_history,
                Formatter.formatShortFileSize(this, file.size)
            ) {
                if (busy || lock.locked) return@navigation
                execute({
                    synchronized(DriveBackupStore.operationMonitor) {
                        // Both the binding's own check and a fresh binding of the stored state
                        // must agree before any download.
                        if (!DriveBackupPasswords.isCurrent(applicationContext, binding))
                            throw DriveBackupAccessException()
                        val state = store.load()
                        if (DriveBackupPasswords.bind(state) != binding) throw DriveBackupAccessException()
                        // The token is fetched on the worker for the stored account, not taken
                        // from the earlier authorization.
                        val token = GoogleDriveAccess.token(applicationContext, state.account)
                        val client = client(token)
                        val bytes = withAccess(state, token) {
                            // The token must belong to the stored account.
                            if (client.accountEmail() != state.account) throw DriveBackupAccessException()
                            client.download(file.id)
                        }
                        try {
                            ensureActive()
                            // Checked again after the download, which can take long, so a change
                            // made meanwhile stops the file from being written.
                            if (!DriveBackupPasswords.isCurrent(applicationContext, binding) ||
                                !store.isCurrent(state)
                            ) throw DriveBackupAccessException()
                            // AtomicFile either replaces the whole file or leaves the previous
                            // one. `failWrite` removes a partial write before the error is
                            // rethrown.
                            val pending = AtomicFile(File(noBackupFilesDir, "drive-backup-pending.enc"))
                            val output = pending.startWrite()
                            try {
                                output.write(bytes)
                                pending.finishWrite(output)
                            } catch (error: Exception) {
                                pending.failWrite(output)
                                throw error
                            }
                        } finally {
                            // The downloaded bytes are wiped once written, whether or not the
                            // write succeeded.
                            bytes.fill(0)
                        }
                    }
                }) {
                    if (!currentBindingMatches(binding)) {
                        menu(R.string.drive_backup_reconnect)
                    } else {
                        // The binding goes into the intent with the import flag.
                        local.launch(Intent(this, BackupActivity::class.java)
                            .putExtra("driveBackupImport", true)
                            .also { DriveBackupPasswords.put(it, binding) })
                    }
                }
            }.apply { tag = "drive-backup-file" })
        }
        layout.addView(ui.action(getString(R.string.backup_back), false) { menu() })
    }

    /**
     * Parses a Drive timestamp into a short local date and time, falling back to the raw string. A
     * fractional part such as ".123" before "Z" or an offset is removed first because the pattern
     * has no fraction field. Parsing is strict, so any other format keeps the raw text.
     */
    private fun backupDate(value: String) = runCatching {
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT).apply { isLenient = false }
            .parse(value.replace(Regex("\\.[0-9]+(?=Z|[+-])"), ""))!!
            .let { DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(it) }
    }.getOrDefault(value)

    /**
     * Only clickable views and text fields are switched, so labels keep their normal look. Child
     * views are visited recursively.
     */
    private fun enableVisit(value: Boolean, view: View) {
        if (view.isClickable || view is EditText) view.isEnabled = value
        if (view is ViewGroup) for (i in 0 until view.childCount)
            enableVisit(value, view.getChildAt(i))
    }

    private fun enable(value: Boolean) {
        body?.let { enableVisit(value, it) }
        updateProgress()
    }

    /**
     * Starts background `work` unless busy, a completion is waiting, or the lock is shut. The
     * result is marshalled to the main thread and wrapped in `pendingCompletion`, so `done` runs
     * only in front and unlocked. An error thrown from `done` is turned into a menu message as
     * well.
     */
    private fun <T> execute(work: () -> T, done: (T) -> Unit) {
        if (busy || pendingCompletion != null || lock.locked) return
        message = null
        setBusy(true)
        enable(false)
        showStatus(R.string.backup_working)
        worker.execute {
            // Checked first so a job queued after destroy does nothing.
            val result = runCatching { ensureActive(); work() }
            activeClient = null
            runOnUiThread {
                // Results arriving after destroy or during finish are dropped.
                if (destroyed || isFinishing) return@runOnUiThread
                setBusy(false)
                clearTransientMessage()
                // An AppBackupRecoveryException is rethrown on the main thread instead of becoming
                // a status message.
                result.exceptionOrNull()?.let { if (it is AppBackupRecoveryException) throw it }
                // The outcome is delivered only while the activity is in front and unlocked.
                if (result.isSuccess) {
                    pendingCompletion = {
                        runCatching { done(result.getOrThrow()) }.onFailure {
                            requestedAction = null
                            automaticEnablePending = false
                            menu(if (it is DriveBackupAccessException) R.string.drive_backup_reconnect
                                else R.string.drive_backup_error)
                        }
                    }
                }
                result.exceptionOrNull()?.let {
                    // An access failure asks for a reconnect; any other failure, including
                    // cancellation, shows the generic error.
                    val failureMessage = if (it is DriveBackupAccessException)
                        R.string.drive_backup_reconnect else R.string.drive_backup_error
                    pendingCompletion = {
                        requestedAction = null
                        automaticEnablePending = false
                        menu(failureMessage)
                    }
                }
                deliverPendingCompletion()
            }
        }
    }

    /**
     * Runs `work`. On an access failure it invalidates the token and marks the stored state
     * "auth", but only if that state is still the expected one and the job isn't being cancelled.
     * The exception is always rethrown.
     */
    private fun <T> withAccess(
        expected: DriveBackupState,
        token: String,
        work: () -> T
    ): T = try {
        work()
    } catch (error: DriveBackupAccessException) {
        if (!destroyed && !Thread.currentThread().isInterrupted) {
            GoogleDriveAccess.invalidate(applicationContext, token)
            synchronized(DriveBackupStore.operationMonitor) {
                store.updateIfCurrent(expected) { it.copy(error = "auth") }
            }
        }
        throw error
    }

    /**
     * Cancellation check for worker jobs. InterruptedIOException is an IOException, so a cancelled
     * job ends like any other failure.
     */
    private fun ensureActive() {
        if (destroyed || Thread.currentThread().isInterrupted)
            throw InterruptedIOException("Drive operation cancelled")
    }

    /**
     * Registers the client so onDestroy can cancel its request. Checked before and after, so
     * nothing starts once the activity is gone.
     */
    private fun client(token: String): DriveBackupClient {
        ensureActive()
        return DriveBackupClient(token).also {
            activeClient = it
            ensureActive()
        }
    }

    /**
     * Clears the text and puts the field back into hidden-password mode.
     */
    private fun EditText.wipe() {
        text.clear()
        transformationMethod = PasswordTransformationMethod.getInstance()
    }
    /**
     * Dropping the references also tells onResume that the password form must be rebuilt.
     */
    private fun wipeFields() {
        listOfNotNull(password, confirmation).forEach { it.wipe() }
        password = null
        confirmation = null
    }
    /**
     * Order matters: mark the foreground, let the lock react, show the sheet, then deliver a held
     * completion, which builds its own page. Otherwise it resumes a held authorization and
     * rebuilds the page only when nothing is in flight.
     */
    override fun onResume() {
        super.onResume()
        foreground = true
        lock.onForeground()
        showSheetIfUnlocked()
        if (deliverPendingCompletion()) return
        resumeAuthorization()
        updateProgress()
        if (busy || pendingAuth != null || lock.locked) return
        // The fields were wiped in onPause, so a null field means the form must be rebuilt with
        // its saved options.
        if (passwordPage && password == null) passwordForm(passwordAutomatic, passwordFollowUp)
        else if (!subpage) menu()
    }
    /**
     * Typed passwords are wiped whenever the activity leaves the foreground, and the sheet is
     * hidden when the app lock is enabled.
     */
    override fun onPause() {
        foreground = false
        wipeFields()
        if (lock.enabled) sheet?.hide()
        lock.onBackground()
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * The dismiss listener is removed first because it would call `finish` again.
     */
    override fun finish() {
        sheet?.setOnDismissListener(null)
        super.finish()
        sheet?.dismiss()
        sheet = null
    }
    /**
     * `destroyed` is set first so worker checks see it. The in-flight request is then cancelled
     * and `shutdownNow` interrupts the worker thread.
     */
    override fun onDestroy() {
        destroyed = true
        sheet?.setOnDismissListener(null)
        sheet?.dismiss()
        sheet = null
        pendingCompletion = null
        progressLine?.running = false
        progressLine = null
        pendingAuth = null
        wipeFields()
        activeClient?.cancelAsync()
        activeClient = null
        worker.shutdownNow()
        super.onDestroy()
    }
}

/*
 * Runs a backup screen flow: it creates an encrypted backup file through a document picker, or
 * takes one from a picker or a staged Drive file, asks for its password, shows a summary and
 * restores it on confirmation. Picker results, a requested action, a Drive import and completion
 * messages are queued in fields, and resumeReady consumes them one per call, only while the
 * activity is in the foreground and unlocked. Blocking work goes through task(), which runs it on
 * one background thread and uses a generation token to drop results that no longer belong to the
 * current screen. A restore commit is mirrored into a BackupRestoreCompletion view model so its
 * outcome survives recreation. Plaintext, ciphertext and password buffers are zero-filled when
 * screens change and on pause, stop, finish and destroy.
 */
package com.fenberix.app

import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.text.InputFilter
import android.text.method.PasswordTransformationMethod
import android.util.AtomicFile
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.ViewModelProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

class BackupActivity : AppCompatActivity() {
    /**
     * Holds decrypted archive bytes with their validated summary; toString keeps the bytes out of
     * any string form of the object.
     */
    private class Prepared(val clear: ByteArray, val summary: BackupSummary) {
        override fun toString(): String = "Prepared([redacted])"
    }
    /**
     * A null uri means the picker was cancelled; creating tells the save picker's result apart
     * from the open picker's.
     */
    private data class PickerResult(val uri: Uri?, val creating: Boolean)

    private lateinit var host: TransferSheetHost
    private lateinit var lock: BiometricAppLock
    /**
     * One thread, so background tasks run one at a time in submission order.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private var body: LinearLayout? = null
    private var password: EditText? = null
    private var confirmation: EditText? = null
    private var status: TextView? = null
    private var progress: BackupProgressLine? = null
    /**
     * proposal is validated plaintext waiting for the restore button; ciphertext is either a new
     * backup waiting for its save location or an opened file waiting for its password.
     */
    private var proposal: ByteArray? = null
    private var ciphertext: ByteArray? = null
    private var pendingPicker: PickerResult? = null
    private var pendingSimpleAction: String? = null
    private var completionMessage: Int? = null
    private var pendingDriveImport = false
    private var driveBinding: DriveBackupPasswords.Binding? = null
    /**
     * Raised by each task start and by onStop, finish and onDestroy; a task whose token no longer
     * matches has its result wiped and ignored.
     */
    private var generation = 0
    private var busy = false
    private var foreground = false
    private var closing = false
    /**
     * True from a picker launch until its callback, so onStop keeps the state the callback needs.
     */
    private var picking = false
    /** True while the new-backup password form is shown, so it can be reopened after recreation. */
    private var creationForm = false
    /**
     * Set when an action starts from the menu or a requested action; it changes the submit label
     * and shows the storage help on the new-backup form.
     */
    private var cloud = false
    /**
     * True from the restore tap until its task ends; it blocks finish and keeps onStop from
     * discarding state.
     */
    private var committing = false
    private var restorationCompleted = false
    private lateinit var restoreCompletion: BackupRestoreCompletion


    /**
     * Picker callbacks only queue the result; resumeReady consumes it once the activity is in the
     * foreground and unlocked.
     */
    private val create = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        picking = false; pendingPicker = PickerResult(uri, true); resumeReady()
    }
    private val open = registerForActivityResult(
        ActivityResultContracts.OpenDocument()) { uri ->
        picking = false; pendingPicker = PickerResult(uri, false); resumeReady()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val preferences = getSharedPreferences("fenberix-settings", MODE_PRIVATE)
        // Applied before super.onCreate, ahead of any view being built.
        delegate.localNightMode = when (preferences.getString("theme", "system")) {
            "light" -> AppCompatDelegate.MODE_NIGHT_NO
            "dark" -> AppCompatDelegate.MODE_NIGHT_YES
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }
        super.onCreate(savedInstanceState)
        restoreCompletion = ViewModelProvider(this)[BackupRestoreCompletion::class.java]
        restorationCompleted = savedInstanceState?.getBoolean("backup-restoration-completed") == true
        // Repeats the result after recreation so the caller still receives RESULT_OK.
        if (restorationCompleted) setResult(RESULT_OK)
        Appearance.loadPalette(
            preferences,
            resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK == android.content.res.Configuration.UI_MODE_NIGHT_YES
        )
        val insets = WindowCompat.getInsetsController(window, window.decorView)
        insets.isAppearanceLightStatusBars = !Palette.dark
        insets.isAppearanceLightNavigationBars = !Palette.dark
        // Keeps these screens out of screenshots and non-secure displays.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        host = TransferSheetHost(this)
        // After unlocking, queued work resumes; with nothing queued the menu is rebuilt.
        lock = BiometricAppLock(this) { if (pendingPicker != null || pendingDriveImport || pendingSimpleAction != null || completionMessage != null) resumeReady() else menu() }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (busy) return
                // The menu has neither a password field nor a proposal, so back there finishes; on
                // the form or review screen it returns to the menu.
                if (password == null && proposal == null) finish() else menu()
            }
        })
        menu()
        pendingDriveImport = intent.getBooleanExtra("driveBackupImport", false)
        driveBinding = if (pendingDriveImport) {
            // The binding from saved state wins over the one in the launching intent.
            DriveBackupPasswords.read(savedInstanceState ?: Bundle())
                ?: DriveBackupPasswords.read(intent)
        } else null
        // Only the save and restore actions are accepted.
        pendingSimpleAction = (savedInstanceState?.getString("backup-simple-action")
            ?: intent.getStringExtra("backupAction"))
            ?.takeUnless { restorationCompleted }
            ?.takeIf { it == "save" || it == "restore" }
        // Removed so the intent cannot repeat it; from here on saved state carries the action.
        intent.removeExtra("backupAction")
        // A commit started by an earlier instance is still running, so this screen starts busy.
        if (restoreCompletion.running) {
            committing = true; setBusy(true)
        }
        restoreCompletion.result.observe(this) { result ->
            // Ignore an empty result or one arriving after completion was already recorded.
            if (result == null || restorationCompleted) return@observe
            committing = false; restorationCompleted = result
            // Reset so the same outcome is not handled again by a later observer.
            restoreCompletion.result.value = null
            completionMessage = if (result) R.string.backup_restored
                else R.string.backup_restore_failed
            if (result) setResult(RESULT_OK)
            setBusy(false); resumeReady()
        }
    }

    private fun resumeReady() {
        // Nothing is consumed until the activity is in the foreground, unlocked and not closing.
        if (!foreground || lock.locked || closing || isFinishing || isDestroyed) return
        // Order: Drive import, requested action, picker result, completion message; each call
        // handles one and returns, and the rest wait for the next call.
        if (pendingDriveImport && !busy) {
            consumeDriveImport(); return
        }
        pendingSimpleAction?.takeIf { !busy }?.also { action ->
            pendingSimpleAction = null
            cloud = true
            // "save" opens the new-backup password form and "restore" launches the open picker.
            if (action == "save") form(false) else openBackup(true)
            return
        }
        pendingPicker?.also { picked ->
            pendingPicker = null
            consumePicker(picked.uri, picked.creating)
            return
        }
        val message = completionMessage ?: return
        completionMessage = null
        menu(message)
    }

    private fun consumePicker(uri: Uri?, creating: Boolean) {
        if (creating) {
            // Taken out of the field so the same ciphertext cannot be written twice.
            val encrypted = ciphertext
            ciphertext = null
            if (uri == null || encrypted == null) {
                // A null uri means the user cancelled; a uri without ciphertext gets its created
                // document removed and a failure message.
                encrypted?.fill(0); uri?.let { removeCreatedMediaDocument(this, it) }; menu(if (uri == null) R.string.backup_cancelled else R.string.backup_failed); return
            }
            task({ try {
                // Verify the document is external before opening it in truncating "wt" mode.
                requireExternalDocument(uri)
                // "wt" truncates an existing document before writing; a null stream counts as a
                // failure.
                contentResolver.openOutputStream(uri, "wt")?.use { output ->
                    output.write(encrypted); output.flush()
                } ?: throw IOException()
            } catch (exception: Exception) { removeCreatedMediaDocument(this, uri); throw exception
            } finally { encrypted.fill(0) } }, { menu(R.string.backup_saved) })
            return
        }
        if (uri == null) {
            menu(R.string.backup_cancelled); return
        }
        task({ requireExternalDocument(uri); contentResolver.openInputStream(uri)?.use { input ->
            val output = ByteArrayOutputStream(); val buffer = ByteArray(8 * 1024)
            while (true) { val read = input.read(buffer); if (read < 0) break
                // Caps input at 16,778,240 bytes: once 16,777,216 bytes are held, only 1,024
                // remain, so a 2,048-byte read fails; a zero-length read fails too.
                if (read == 0 || read > 16 * 1024 * 1024 + 1024 - output.size()) throw IOException()
                output.write(buffer, 0, read) }
            output.toByteArray() } ?: throw IOException() }, {
            // Any earlier ciphertext is wiped before being replaced, then the password form opens
            // in import mode.
            ciphertext?.fill(0); ciphertext = it; form(true)
        })
    }

    private fun consumeDriveImport() {
        val atomic = AtomicFile(File(noBackupFilesDir, "drive-backup-pending.enc"))
        val binding = driveBinding
        task({
            // An empty staged file fails the require and takes the failure path.
            val encrypted = atomic.openRead().use { readBytesBounded(it, BackupCipher.MAX_BYTES).also { bytes ->
                require(bytes.isNotEmpty()) } }
            // With no binding, or no automatic unlock, unlocked is null and the ciphertext is
            // passed on as it is.
            val unlocked = try { binding?.let {
                DriveBackupPasswords.tryUnlock(applicationContext, it, encrypted)
            } } catch (exception: Exception) { encrypted.fill(0); throw exception }
            // Without an automatic unlock the ciphertext goes to the password form.
            if (unlocked == null) encrypted else {
                encrypted.fill(0)
                // If validation fails, the plaintext is wiped before rethrowing.
                try { Prepared(unlocked, AppBackup.validate(unlocked)) } catch (exception: Exception) {
                    unlocked.fill(0); throw exception
                }
            }
        }, { staged ->
            pendingDriveImport = false
            intent.removeExtra("driveBackupImport")
            atomic.delete()
            // Prepared goes straight to review, while raw ciphertext still needs a password.
            when (staged) {
                is Prepared -> {
                    proposal = staged.clear; review(staged.summary)
                }
                is ByteArray -> {
                    ciphertext = staged; form(true)
                }
                else -> menu(R.string.backup_failed)
            }
        }, failure = { exception ->
            pendingDriveImport = false
            intent.removeExtra("driveBackupImport")
            atomic.delete()
            menu(
                if (exception is DriveBackupAccessException) R.string.drive_backup_reconnect
                else R.string.backup_failed
            )
        })
    }

    /**
     * Each read must be positive and fit the remaining room: with limit 10 and 8 bytes held, a
     * 4-byte read fails the require.
     */
    private fun readBytesBounded(input: java.io.InputStream, limit: Int): ByteArray {
        val output = ByteArrayOutputStream(); val buffer = ByteArray(8 * 1024)
        while (true) { val read = input.read(buffer); if (read < 0) break
            require(read > 0 && read <= limit - output.size()); output.write(buffer, 0, read) }
        return output.toByteArray()
    }

    private fun requireExternalDocument(uri: Uri) {
        require(uri.scheme == "content" && !uri.authority.isNullOrBlank() &&
            uri.authority?.startsWith(packageName) != true)
    }

    private fun page(title: Int = R.string.backup_title): Pair<LinearLayout, ConnectionFormUi> {
        // Each screen is built here, so switching screens always clears the password fields first.
        wipeFields(); val ui = ConnectionFormUi(this)
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(ui.dp(20), 0, ui.dp(20), ui.dp(24))
            tag = "backup-content"
        }
        body = content; status = ui.text("", 13).apply { tag = "backup-status"; accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
        // The progress line is built with the current busy state, so a rebuild during work still
        // shows it running.
        val nextProgress = BackupProgressLine(this, "backup-progress").apply { running = busy }
        progress = nextProgress
        content.addView(nextProgress, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(3)))
        content.addView(status); host.show(getString(title), content); lock.protectContent()
        return content to ui
    }

    private fun menu(message: Int? = null) {
        creationForm = false
        if (restorationCompleted) {
            showRestorationCompleted(); return
        }
        // Leaving to the menu resets the cloud choice and drops the plaintext and ciphertext.
        cloud = false
        // Outside a pending Drive import the Drive binding is dropped.
        if (!pendingDriveImport) driveBinding = null
        wipePayloads()
        val (content, ui) = page()
        if (message != null) status?.setText(message)
        content.addView(ui.text(getString(R.string.backup_detail)))
        content.addView(ui.text(getString(R.string.backup_reviews_included)).apply {
            tag = "backup-reviews-included"
        })
        content.addView(ui.text(getString(R.string.simple_backup_storage)).apply {
            tag = "backup-storage-help"
        })
        // The create button checks busy and the lock itself; the open button leaves those checks
        // to openBackup.
        content.addView(ui.navigation(getString(R.string.backup_create), R.drawable.ic_plugin_download) { if (!busy && !lock.locked) { cloud = true; form(false) } }.apply { tag = "backup-create" })
        content.addView(ui.navigation(getString(R.string.backup_open), R.drawable.ic_pro_history) { openBackup(true) }.apply { tag = "backup-open" })
    }

    /** Shown once a backup has been restored. */
    private fun showRestorationCompleted() {
        wipePayloads()
        driveBinding = null
        val (content, ui) = page(R.string.backup_completed_title)
        status?.visibility = View.GONE
        content.addView(ui.text(getString(R.string.backup_completed_detail), 16, Palette.text).apply {
            tag = "backup-completed-detail"
            setPadding(0, ui.dp(12), 0, ui.dp(8))
        })
        content.addView(ui.action(getString(R.string.backup_completed_home)) {
            if (!busy && !lock.locked) {
                // The RETURN_HOME extra asks the caller to return to its home screen.
                setResult(RESULT_OK, Intent().putExtra(RETURN_HOME, true)); finish()
            }
        }.apply { tag = "backup-completed-home" })
    }

    private fun openBackup(fromCloud: Boolean) {
        if (busy || lock.locked) return
        // picking is set before launching so onStop keeps the state; a failed launch resets it.
        cloud = fromCloud; picking = true
        runCatching { open.launch(arrayOf("application/octet-stream", "application/x-fenberix-backup")) }
            .onFailure { picking = false; status?.setText(R.string.backup_failed) }
    }

    private fun form(importing: Boolean) {
        creationForm = !importing
        // Opening a form discards any proposal waiting for review.
        proposal?.fill(0); proposal = null
        val (content, ui) = page()
        content.addView(ui.text(getString(if (importing) R.string.backup_import_detail else R.string.backup_password_detail)))
        if (cloud && !importing) {
            content.addView(ui.text(getString(R.string.simple_backup_storage)).apply {
                tag = "backup-cloud-help"
            })
        }
        if (importing && driveBinding != null) {
            content.addView(ui.text(getString(R.string.backup_direct_drive_password_needed)).apply {
                tag = "backup-drive-password-needed"
            })
        }
        if (driveBinding == null) content.addView(ui.text(getString(
            R.string.backup_direct_file_protection_explanation
        )))
        // The label names the Drive password when a binding exists, otherwise the file password.
        password = ui.field(content, getString(
            if (driveBinding != null) R.string.drive_backup_password
            else R.string.backup_direct_file_password
        ), "", null, true, "backup-password")
        if (!importing) confirmation = ui.field(content, getString(R.string.backup_confirm_password), "", null, true, "backup-confirm")
        // The 1024-character filter matches the upper length bound checked on submit.
        listOfNotNull(password, confirmation).forEach { it.filters = arrayOf(InputFilter.LengthFilter(1024)) }
        content.addView(ui.action(getString(if (importing) R.string.backup_unlock else if (cloud) R.string.backup_cloud_choose else R.string.backup_create)) {
            if (busy || lock.locked) return@action
            val typed = password?.text?.toString() ?: return@action
            // Char arrays are used so the password can be zero-filled on every exit path below.
            val passwordChars = typed.toCharArray()
            val confirmationChars = confirmation?.text?.toString()?.toCharArray()
            // Only a new backup's password is checked for length and confirmation.
            if (!importing && (passwordChars.size !in 12..1024 || confirmationChars == null || !passwordChars.contentEquals(confirmationChars))) {
                passwordChars.fill('\u0000'); confirmationChars?.fill('\u0000')
                status?.setText(R.string.backup_password_invalid); return@action
            }
            confirmationChars?.fill('\u0000')
            creationForm = false; wipeFields()
            if (importing) {
                // The task works on a copy, so a failed unlock can show the form again with the
                // original ciphertext still held.
                val encrypted = ciphertext?.copyOf() ?: run {
                    passwordChars.fill('\u0000'); menu(R.string.backup_failed); return@action
                }
                val activeBinding = driveBinding
                // The Drive binding is checked before decrypting and again after validation, so a
                // binding that stops being current while decrypting stops the flow before review.
                task({ try {
                    // Check the Drive binding before decrypting and again before
                    // staging the plaintext.
                    if (activeBinding != null && !DriveBackupPasswords.isCurrent(
                            applicationContext, activeBinding)
                    ) throw DriveBackupAccessException()
                    val clear = BackupCipher.decrypt(encrypted, passwordChars)
                    try {
                        val summary = AppBackup.validate(clear)
                        if (activeBinding != null && !DriveBackupPasswords.isCurrent(
                                applicationContext, activeBinding)
                        ) throw DriveBackupAccessException()
                        Prepared(clear, summary)
                    } catch (exception: Exception) {
                        clear.fill(0); throw exception
                    }
                } finally { encrypted.fill(0); passwordChars.fill('\u0000') } }, {
                    // On success the ciphertext is wiped and the plaintext becomes the proposal
                    // shown for review.
                    ciphertext?.fill(0); ciphertext = null; proposal = it.clear; review(it.summary)
                }, R.string.backup_unlock_failed, failure = {
                    if (it is DriveBackupAccessException) menu(R.string.drive_backup_reconnect)
                    else { form(true); status?.setText(R.string.backup_unlock_failed) }
                })
            } else {
                // The captured archive is wiped once encrypted; the ciphertext is kept until the
                // save picker returns.
                task({ var archive: ByteArray? = null; try { archive = AppBackup.capture(applicationContext); BackupCipher.encrypt(archive, passwordChars) }
                finally { archive?.fill(0); passwordChars.fill('\u0000') } },
                    { encrypted -> ciphertext = encrypted; picking = true
                        // The file name carries a yyyyMMdd-HHmmss stamp formatted with
                        // Locale.ROOT.
                        runCatching { create.launch("Fenberix-${SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(Date())}.fenberix") }.onFailure { picking = false; menu(R.string.backup_failed) } })
            }
        }.apply { tag = "backup-submit" })
        content.addView(ui.action(getString(R.string.backup_back), false) { if (!busy) menu() }.apply { tag = "backup-back" })
    }

    private fun review(summary: BackupSummary) {
        creationForm = false
        val (content, ui) = page()
        content.addView(ui.text(getString(R.string.backup_summary, summary.connectionCount, summary.cameraCount, summary.dashboardCount), 15, Palette.text) .apply { tag = "backup-summary" })
        content.addView(ui.text(getString(R.string.backup_merge_detail)))
        // The review section appears only when the backup contains reviews.
        if (summary.reviewCount > 0) {
            content.addView(ui.text(getString(R.string.backup_reviews_summary,
                summary.reviewCount, summary.noteCount), 15, Palette.text).apply {
                tag = "backup-reviews-summary"
            })
            content.addView(ui.text(getString(R.string.backup_reviews_merge)))
            content.addView(ui.text(getString(R.string.backup_reviews_retention)))
        }
        content.addView(ui.action(getString(R.string.backup_restore)) {
            if (busy || lock.locked) return@action
            val binding = driveBinding
            val plaintext = proposal ?: return@action
            // The proposal is cleared before the task, and the task wipes the plaintext in finally
            // whether the restore succeeds or fails.
            proposal = null; committing = true
            task({ try {
                if (binding != null && !DriveBackupPasswords.isCurrent(applicationContext, binding)) {
                    throw DriveBackupAccessException()
                }
                AppBackup.restore(applicationContext, plaintext)
            } finally { plaintext.fill(0) } }, {
                committing = false; setResult(RESULT_OK); showRestorationCompleted()
            }, failure = { committing = false; menu(R.string.backup_restore_failed) })
        }.apply { tag = "backup-restore" })
        content.addView(ui.action(getString(android.R.string.cancel), false) { if (!busy) menu() }.apply { tag = "backup-back" })
    }

    /**
     * Runs work on the worker and returns to the UI thread with done or failure; without a failure
     * handler, errors go to the menu with the error message.
     */
    private fun <T> task(work: () -> T, done: (T) -> Unit,
                         @StringRes error: Int = R.string.backup_failed,
                         failure: ((Throwable) -> Unit)? = null) {
        val token = ++generation
        val commitOwnedTask = committing
        // A commit task registers in the view model so a recreated instance can see that it is
        // running and receive its outcome.
        if (commitOwnedTask) restoreCompletion.run { running = true; result.value = null }
        setBusy(true)
        worker.execute {
        val outcome = runCatching { work() }
            runOnUiThread {
                // An AppBackupRecoveryException is rethrown on the UI thread rather than handled
                // here.
                outcome.exceptionOrNull()?.let { if (it is AppBackupRecoveryException) throw it }
                // A commit outcome is recorded even if this screen has moved on; on success the
                // observer then ignores the result, because restorationCompleted is already set.
                if (commitOwnedTask) {
                    committing = false
                    // Fallback for when the Activity is absent or being recreated.
                    if (outcome.isSuccess) restorationCompleted = true
                    completionMessage = if (outcome.isSuccess) R.string.backup_restored
                        else R.string.backup_restore_failed
                    if (outcome.isSuccess && !isDestroyed) setResult(RESULT_OK)
                    restoreCompletion.run { running = false; result.value = outcome.isSuccess }
                }
                // A stale result (a newer token, finishing, destroyed, locked or backgrounded) has
                // its bytes wiped; unless the token changed or the activity is destroyed, busy is
                // cleared and non-commit tasks queue a cancelled message.
                if (token != generation || isFinishing || isDestroyed || lock.locked || !foreground) {
                    (outcome.getOrNull() as? ByteArray)?.fill(0)
                    (outcome.getOrNull() as? Prepared)?.clear?.fill(0)
                    if (token != generation || isDestroyed) return@runOnUiThread
                    setBusy(false)
                    if (!commitOwnedTask && !isFinishing) completionMessage = R.string.backup_cancelled
                    return@runOnUiThread
                }
                setBusy(false)
                // This commit is handled here directly, so its queued message is dropped.
                if (commitOwnedTask) completionMessage = null
                outcome.onSuccess(done).onFailure { if (failure != null) failure(it) else menu(error) }
            }
        }
    }

    private fun setBusy(value: Boolean) {
        busy = value
        progress?.running = value
        if (value) {
            // Drop focus, hide the keyboard and bring the progress line into view.
            window.currentFocus?.clearFocus()
            WindowInsetsControllerCompat(window, window.decorView)
                .hide(WindowInsetsCompat.Type.ime())
            // Posted so the progress line is laid out before asking to show it.
            progress?.post {
                progress?.requestRectangleOnScreen(
                    Rect(0, 0, progress?.width ?: 0, progress?.height ?: 0), false)
            }
        }
        // Disables every control on the current screen while busy and enables them again
        // afterwards.
        body?.let { it.enableRecursively(!value) }
        if (value) status?.setText(R.string.backup_working)
    }

    private fun android.view.View.enableRecursively(enabled: Boolean) {
        // Only buttons, text fields and clickable views change state; groups pass the flag on to
        // their children.
        if (this is Button || this is EditText || isClickable) isEnabled = enabled
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).enableRecursively(enabled)
    }
    private fun wipeFields() { listOfNotNull(password, confirmation).forEach { it.transformationMethod = PasswordTransformationMethod.getInstance(); it.text.clear() }; password = null; confirmation = null }
    private fun wipePayloads() { proposal?.fill(0); proposal = null; ciphertext?.fill(0); ciphertext = null }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("backup-restoration-completed", restorationCompleted)
        // Saves the pending action, or "save" while the new-backup form is open, so recreation
        // reopens that form empty; nothing is saved after a completed restore.
        outState.putString(
            "backup-simple-action",
            if (restorationCompleted) null else pendingSimpleAction
                ?: if (creationForm && !pendingDriveImport) "save" else null
        )
        DriveBackupPasswords.save(outState, driveBinding)
        super.onSaveInstanceState(outState)
    }

    /**
     * foreground and the lock are updated before resumeReady, which checks both.
     */
    override fun onResume() { super.onResume(); foreground = true; lock.onForeground(); resumeReady() }
    override fun onPause() {
        foreground = false
        // Plaintext waiting for review is dropped on pause, and the user comes back to the menu
        // with a cancelled message.
        if (proposal != null) { proposal?.fill(0); proposal = null; completionMessage = R.string.backup_cancelled }
        listOfNotNull(password, confirmation).forEach { it.transformationMethod = PasswordTransformationMethod.getInstance(); it.text.clear() }
        lock.onBackground(); super.onPause()
    }

    override fun onStop() {
        super.onStop()
        // Read before menu(), which clears creationForm.
        val rotating = isChangingConfigurations && creationForm
        // A launched picker or a running commit keeps the current state.
        if (picking || pendingPicker != null || committing) return
        // Raising the generation makes any running task's result stale.
        generation++; busy = false; wipePayloads()
        if (!isFinishing) menu()
        // Set again so saved state still asks to reopen the new-backup form after a configuration
        // change.
        if (rotating) creationForm = true
    }

    // Wipe first; finish once the sheet has been dismissed.
    override fun finish() {
        // Finishing is ignored while a commit runs or after closing has started.
        if (closing || committing) return
        closing = true; generation++; wipeFields(); wipePayloads()
        host.dismiss { host.close(); super.finish() }
    }

    override fun onDestroy() {
        generation++; wipeFields(); wipePayloads()
        // A running commit is allowed to finish.
        if (committing) worker.shutdown() else worker.shutdownNow()
        host.close(); super.onDestroy()
    }

    companion object {
        const val RETURN_HOME = "backup-return-home"
    }
}

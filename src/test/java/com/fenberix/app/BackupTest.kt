/*
 * Drives the Settings screens under Robolectric to check local and Google Drive backup end to end,
 * then calls BackupCipher, DriveBackupStore and DriveBackupSchedule directly. Each UI test starts
 * MainActivity, walks to a Settings row and builds the activity that row started. It then drives
 * that activity's dialogs through views found by tag in the newest shown dialog. After each step
 * it polls with until, because the work behind a tap finishes later. Every built activity is kept
 * in controllers so teardown can stop them, and the DriveStandIn server, when a test starts one,
 * is closed with them.
 */
package com.fenberix.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.work.NetworkType
import androidx.work.WorkManager
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * Backup and restore from Settings: a password-protected backup written to a document the system
 * picker gives and merged back into another state (a wrong password refused); Google Drive backup
 * against the Drive stand-in: authorise, back up now (older backups pruned to five), list and
 * restore, the automatic schedule with Wi-Fi only; then the cipher and settings rules.
 */
@RunWith(RobolectricTestRunner::class)
class BackupTest {
    /**
     * Read fresh on each use, since Robolectric gives each test a new application.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Every activity this test built, in build order; close() tears them down newest first.
     */
    private val controllers = mutableListOf<ActivityController<out Activity>>()
    /**
     * Set only by the Drive test, so close() closes a server just when one was started.
     */
    private var drive: DriveStandIn? = null

    /**
     * Installs TestAndroidKeyStore before every test, ahead of any store or cipher the test
     * builds.
     */
    @Before
    fun keys() = TestAndroidKeyStore.install()

    @After
    fun close() {
        // Newest first, each inside runCatching, so an activity that fails to pause, stop or
        // destroy does not keep the rest, or the Drive server, from being closed.
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        drive?.close()
    }

    // ---- the host ----

    private fun until(condition: () -> Boolean) = until(30, condition = condition)

    /**
     * Looks only in dialogs Robolectric recorded as shown, newest first, skipping any no longer
     * showing; the first dialog holding a view with that tag wins, so an older dialog's view with
     * the same tag is not reached while a newer one has it.
     */
    private fun <T : View> find(tag: String): T? = ShadowDialog.getShownDialogs().reversed()
        .firstNotNullOfOrNull { it.takeIf { it.isShowing }?.window?.decorView?.findViewWithTag<T>(tag) }
    /**
     * Waits until the tagged view exists and is enabled, clicks it, then drains the main looper so
     * the click's posted work runs before the next step.
     */
    private fun tap(tag: String) {
        until { find<View>(tag)?.isEnabled == true }
        find<View>(tag)!!.performClick()
        ShadowLooper.idleMainLooper()
    }
    /**
     * Throws through !! when no shown dialog has an EditText with that tag.
     */
    private fun type(tag: String, value: String) = find<EditText>(tag)!!.setText(value)
    /**
     * Null while no shown dialog holds the tag, so waits built on it simply keep polling.
     */
    private fun status(tag: String) = find<TextView>(tag)?.text?.toString()
    /**
     * Compares against the resolved string, so the wait ends only on that exact message.
     */
    private fun waitStatus(tag: String, message: Int) = until { status(tag) == context.getString(message) }

    /** Launcher → Settings tab → [row]: the activity that row starts, started as the system would. */
    private fun fromSettings(row: Int): Activity {
        // setup takes the activity through create, start and resume; the looper is then advanced
        // by LOADING_MIN_VISIBLE_MS so whatever is held for that long has passed before the
        // Settings tab is searched.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().also { controllers += it }.get()
        ShadowLooper.idleMainLooper(LOADING_MIN_VISIBLE_MS, TimeUnit.MILLISECONDS)
        // First the tab label, then the row label: findViewsWithText also returns views that
        // merely contain the text, so the last view whose text equals it exactly is taken, and its
        // nearest clickable ancestor gets the click because the label itself may not be clickable.
        listOf(Tab.Settings.label, context.getString(row)).forEach { text ->
            ArrayList<View>().also { main.window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.last { (it as TextView).text.toString() == text }
                .let { view -> generateSequence(view) { it.parent as? View }.first { it.isClickable }.performClick() }
            // Lets the tab switch settle before the row is searched.
            ShadowLooper.idleMainLooper()
        }
        // The row only asks for an activity to be started; the shadow recorded that intent, and
        // start builds it as the system would.
        return start(shadowOf(main).nextStartedActivity)
    }

    private fun start(intent: Intent): Activity {
        // The intent must name an explicit component; its class is loaded and must be an Activity
        // subclass.
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        // The intent goes to buildActivity so the new activity sees its extras just as after a
        // real start.
        return Robolectric.buildActivity(type, intent).setup().also { controllers += it }.get()
            .also { ShadowLooper.idleMainLooper() }
    }

    /** The next activity [activity] started for a result that [wanted] picks (earlier starts are passed over). */
    private fun startedForResult(activity: Activity, wanted: (Intent) -> Boolean): Intent {
        var started: Intent? = null
        // Each poll drains the queue of recorded starts-for-result; intents that wanted rejects
        // are consumed and lost, and the first match is kept for the return.
        until { generateSequence { shadowOf(activity).nextStartedActivityForResult?.intent }.firstOrNull(wanted)?.also { started = it } != null }
        return started!!
    }

    /** Answers the document picker [activity] opened with [uri], as the system picker does. */
    private fun pick(activity: Activity, action: String, uri: Uri) {
        // Matched by action alone, e.g. ACTION_CREATE_DOCUMENT when backing up and
        // ACTION_OPEN_DOCUMENT when restoring.
        val started = startedForResult(activity) { it.action == action }
        // Delivers RESULT_OK with the uri as data to that same request.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, Intent().setData(uri))
        ShadowLooper.idleMainLooper()
    }

    /**
     * Replaces the whole stored configuration with one holding only IP cameras, each with its
     * given name and a lowercased id, so a later save drops the earlier save's cameras.
     */
    private fun save(vararg names: String) = TvConfigurationStore(context).save(
        TvConfiguration(emptyList(), emptyList(), null, emptyList(), emptySet(), names.map { IpCamera(it.lowercase(), it, "http://127.0.0.1:9/$it.mjpg") }),
    )
    /**
     * Names of the stored IP cameras; load()!! throws if nothing is stored.
     */
    private fun cameras() = TvConfigurationStore(context).load()!!.ip.map { it.name }.toSet()

    // ---- the jobs ----

    @Test
    fun localBackupWithAPasswordIsWrittenToADocumentAndMergedBackWrongPasswordRefused() {
        save("Porch")
        val document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3AFenberix.fenberix")
        val written = ByteArrayOutputStream()
        // Anything the app writes to this uri through the content resolver lands in written, which
        // the test reads back.
        shadowOf(context.contentResolver).registerOutputStream(document, written)
        val backup = fromSettings(R.string.backup_title)
        tap("backup-create")
        type("backup-password", "correct horse battery")
        type("backup-confirm", "correct horse battery")
        // Submitting asks the system for a document to create; pick answers that request below.
        tap("backup-submit")
        pick(backup, Intent.ACTION_CREATE_DOCUMENT, document)
        waitStatus("backup-status", R.string.backup_saved)
        // The first eight bytes written must read as the asserted eight-character text.
        assertTrue(String(written.toByteArray().copyOf(8)) == "CAMTBKUP")

        // Another state: the restore merges the backup's camera into it.
        save("Garage")
        // The same bytes are served when the restore opens the document.
        shadowOf(context.contentResolver).registerInputStream(document, ByteArrayInputStream(written.toByteArray()))
        val restore = fromSettings(R.string.backup_title)
        tap("backup-open")
        pick(restore, Intent.ACTION_OPEN_DOCUMENT, document)
        // The password field appears only once the opened document has been read.
        until { find<View>("backup-password") != null }
        type("backup-password", "wrong horse battery")
        tap("backup-submit")
        // A wrong password leaves the dialog up showing the unlock-failed message, so the right
        // one is typed into the same field.
        waitStatus("backup-status", R.string.backup_unlock_failed)
        type("backup-password", "correct horse battery")
        tap("backup-submit")
        until { find<View>("backup-summary") != null }
        tap("backup-restore")
        // Garage was saved over Porch above, so both names showing proves the restore merged
        // rather than replaced.
        until { cameras() == setOf("Porch", "Garage") }
    }

    @Test
    fun driveBackupNowPrunesToFiveThenListsRestoresAndSchedulesOnWifi() {
        // WorkManager must be set up for this test's application before the schedule can queue
        // work, and reportOnline lets network-bound work see a Wi-Fi network.
        startWorkManager(context)
        reportOnline(context)
        val stand = DriveStandIn().also { drive = it }
        // Five older backups already on Drive.
        File(stand.data, "appDataFolder").apply { mkdirs() }.let { folder ->
            (1..5).forEach { day ->
                File(folder, "old$day.bin").writeBytes(byteArrayOf(day.toByte()))
                // Each old backup is a content file plus a JSON file with its name and creation
                // time, one day apart, so old1 is the oldest.
                File(folder, "old$day.json").writeText("""{"name": "Fenberix-2026010${day}-120000.fenberix", "createdTime": "2026-01-0${day}T12:00:00.000Z"}""")
            }
        }
        save("Porch")
        val hub = fromSettings(R.string.drive_backup_title)
        // Back up now: the stand-in authorises its account, then the password is asked once.
        tap("drive-save")
        until { find<View>("drive-password") != null }
        type("drive-password", "drive password 123")
        type("drive-confirm", "drive password 123")
        tap("drive-password-save")
        waitStatus("drive-backup-status", R.string.drive_backup_saved)
        // The account that authorised Drive is stored with the backup settings.
        assertEquals("owner@example.com", DriveBackupStore(context).load().account)
        val files = stand.files()
        // Five old backups plus the new one make six; five remain, so exactly one was removed.
        assertEquals(files.toString(), 5, files.size)
        // The oldest went; the new one stays.
        assertEquals(files.toString(), setOf("old2", "old3", "old4", "old5"), files.keys.filter { it.startsWith("old") }.toSet())

        // List and restore the newest into another state.
        save("Garage")
        tap("drive-restore")
        until { find<View>("drive-backup-file") != null }
        tap("drive-backup-file")
        // Tapping a listed backup starts an activity for result carrying the driveBackupImport
        // flag; Robolectric does not run it, so it is built here from that intent.
        start(startedForResult(hub) { it.getBooleanExtra("driveBackupImport", false) })
        // The account's password unlocks it without asking.
        until { find<View>("backup-summary") != null }
        tap("backup-restore")
        until { cameras() == setOf("Porch", "Garage") }

        // The automatic backup: queued daily, on Wi-Fi only by default, then on any network.
        start(Intent(context, GoogleDriveBackupActivity::class.java))
        until { find<View>("drive-automatic") != null }
        // Setting isChecked fires the switch's listener, which queues the periodic work.
        find<SwitchCompat>("drive-automatic")!!.isChecked = true
        // single() throws until exactly one work item exists under the unique name.
        fun queued() = WorkManager.getInstance(context).getWorkInfosForUniqueWork(DriveBackupSchedule.UNIQUE_NAME).get().single()
        // runCatching turns that throw into false, so the wait keeps polling until the work is
        // queued with an unmetered-network constraint.
        until { runCatching { queued().constraints.requiredNetworkType == NetworkType.UNMETERED }.getOrDefault(false) }
        // Daily means 24 hours between runs.
        assertEquals(TimeUnit.HOURS.toMillis(24), queued().periodicityInfo!!.repeatIntervalMillis)
        tap("drive-hub-automatic")
        until { find<View>("drive-wifi") != null }
        find<SwitchCompat>("drive-wifi")!!.isChecked = false
        // Turning Wi-Fi only off re-queues the same unique work, now needing any connected
        // network.
        until { queued().constraints.requiredNetworkType == NetworkType.CONNECTED }
    }

    // ---- the rules ----

    @Test
    fun cipherRoundTripsAndRefusesWrongPasswordTamperingAndShortPasswords() {
        val clear = "backup".toByteArray()
        // A twelve-character password is accepted.
        val sealed = BackupCipher.encrypt(clear, "twelve chars".toCharArray())
        assertArrayEquals(clear, BackupCipher.decrypt(sealed, "twelve chars".toCharArray()))
        // One changed character must fail with an IOException rather than return wrong plaintext.
        assertThrows(IOException::class.java) { BackupCipher.decrypt(sealed, "twelve charz".toCharArray()) }
        // Changes the last sealed byte in place, so the decrypt below sees tampered data with the
        // right password.
        sealed[sealed.size - 1] = (sealed.last() + 1).toByte()
        assertThrows(IOException::class.java) { BackupCipher.decrypt(sealed, "twelve chars".toCharArray()) }
        // A five-character password is refused at encryption with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { BackupCipher.encrypt(clear, "short".toCharArray()) }
    }

    @Test
    fun driveSettingsAreValidatedAndTheScheduleFollowsThem() {
        // The valid base that each invalid case below changes in one field.
        val valid = DriveBackupState("owner@example.com", "drive password 123", automatic = true)
        // In turn: a five-character password, a leading space in the account, an error text, a
        // negative generation.
        listOf(valid.copy(password = "short"), valid.copy(account = " owner@example.com"), valid.copy(error = "odd"), valid.copy(generation = -1))
            .forEach { state -> assertThrows(IllegalArgumentException::class.java) { DriveBackupStore.validate(state) } }
        DriveBackupStore(context).save(valid)
        // Save then load must give an equal state, so every field survives the round trip.
        assertEquals(valid, DriveBackupStore(context).load())
        // For the valid state: enabled, every 24 hours, unmetered, Wi-Fi only being the default.
        assertEquals(DriveBackupSchedule.Policy(true, 24, NetworkType.UNMETERED, true), DriveBackupSchedule.policy(valid))
        // Weekly gives 7 × 24 = 168 hours.
        assertEquals(168L, DriveBackupSchedule.policy(valid.copy(weekly = true, wifiOnly = false)).hours)
        // An authorisation error, or no password, keeps automatic backup off.
        assertTrue(!DriveBackupSchedule.policy(valid.copy(error = "auth")).enabled && !DriveBackupSchedule.policy(valid.copy(password = "")).enabled)
    }
}

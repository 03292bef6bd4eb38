/*
 * Drives the Diagnostics screen and several Settings pages through the launcher against local
 * servers, then calls the crash journal, crash handler and update helpers directly. Tests add the
 * servers they start to closing, which stop drains, and the update test points release lookups at
 * its own server through the fenberix.updatesApi system property, which stop also clears. Settings
 * pages open as dialogs, so sheet and tagged search only the latest dialog still showing. UI steps
 * that finish later, such as checks, downloads and toasts, are awaited with until.
 */
package com.fenberix.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import java.io.File
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.hardware.biometrics.BiometricManager
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Settings › Diagnostics against the Frigate stand-in (checks, a source's settings, the video targets,
 * the shared report, the crash journal); the Settings pages: appearance, language, app lock, the
 * update check against the release stand-in, licences; then the crash journal's and updates' rules.
 */
@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest : LauncherTest() {
    /**
     * Servers started by a test, closed afterwards whether it passed or failed.
     */
    private val closing = mutableListOf<AutoCloseable>()
    /**
     * The app's settings file, read directly to confirm that choices made in the UI were stored.
     */
    private val prefs get() = context.getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE)

    @After
    fun stop() {
        closing.forEach { it.close() }
        System.clearProperty("fenberix.updatesApi")
    }

    /**
     * Throws if no dialog is showing, so a sheet must be opened first.
     */
    private fun sheet(): View = ShadowDialog.getShownDialogs().last { it.isShowing }.window!!.decorView
    /**
     * Searches only the current sheet, not the activity behind it.
     */
    private fun <T : View> tagged(tag: String): T = sheet().findViewWithTag(tag)

    /** The launcher with a Frigate server saved, on Settings, after tapping [row]. */
    private fun settings(row: Int? = null): MainActivity {
        // Each call starts a fresh Frigate server, signed in as Home and registered for closing.
        val frigate = FrigateStandIn().also(closing::add)
        frigate.signIn(context, "Home")
        // With row null, the launcher stays on the Settings tab itself.
        return launch().apply { tap(Tab.Settings.label); row?.let { tap(text(it)) } }
    }

    @Test
    fun diagnosticsCheckEachSourceAndShareTheReport() {
        val main = settings(R.string.diagnostics_title)
        // A second server, Shed, is added before the screen opens; the wait below ends only once
        // its row appears, and then Home's result is checked.
        FrigateServerStore(context).upsert(FrigateServer(FrigateServerStore.newId(), "Shed", "http://127.0.0.1:9", "admin", "t", password = "pw"))
        // A crash saved beforehand makes the screen report its last crash as Camera and Runtime.
        CrashJournal(context).save(CrashTrace(DiagnosticScreen.Camera, CrashCategory.Runtime, 7, System.currentTimeMillis()))
        val diagnostics = next(DiagnosticsActivity::class.java)
        diagnostics.tap(text(R.string.diagnostics_check))
        until { diagnostics.shown().any { (it as? android.widget.TextView)?.text?.startsWith("Shed") == true } }
        // Home's row reads name · kind · OK, with the route used on the next line.
        assertTrue(diagnostics.shows("Home · Frigate · ${text(R.string.diagnostics_ok)}\n${text(R.string.route_primary)}"))
        assertTrue(diagnostics.shows(context.getString(R.string.diagnostics_last_crash, "Camera", "Runtime")))
        diagnostics.tap(text(R.string.diagnostics_open_settings))
        // Open settings starts FrigateServersActivity for a result.
        assertEquals(FrigateServersActivity::class.java.name, shadowOf(diagnostics).nextStartedActivityForResult.intent.component?.className)
        diagnostics.tap(text(R.string.diagnostics_share))
        // Sharing wraps the send intent in a chooser, and the report goes out as a FileProvider
        // URI under cache/diagnostics.
        val shared = shadowOf(diagnostics).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = shared.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://com.fenberix.app.fileprovider/diagnostics/Fenberix-diagnostic.json", uri.toString())
        val report = File(context.cacheDir, "diagnostics/Fenberix-diagnostic.json").readText()
        // The written report names the source kind and the crashed screen.
        assertTrue(report, "Frigate" in report && "Camera" in report)
        diagnostics.tap(text(R.string.diagnostics_video_test))
        until { ShadowDialog.getShownDialogs().any { it.isShowing } }
        // The video test sheet holds a target tagged with the Frigate source.
        assertTrue(sheet().findViewWithTag<View>("diagnostics-target-Frigate-1") != null)
        diagnostics.tap(text(R.string.diagnostics_clear_crash))
        // Clearing deletes the journal, so read returns null.
        assertNull(CrashJournal(context).read())
        main.finish()
    }

    @Test
    fun crashHandlerJournalsTheCrashAndHandsItOn() {
        val handed = mutableListOf<Throwable>()
        // Arguments in order: the next handler, the journal writer, the current screen and the
        // playback code recorded with the crash.
        val handler = DiagnosticCrashHandler({ _, error -> handed += error }, CrashJournal(context)::save, { DiagnosticScreen.Events }, { 404 })
        val crash = OutOfMemoryError()
        handler.uncaughtException(Thread.currentThread(), crash)
        assertEquals(listOf<Throwable>(crash), handed)
        // OutOfMemoryError is journaled as Memory with the supplied code 404, and the same error
        // object is still handed on.
        assertEquals(CrashCategory.Memory to 404, CrashJournal(context).read()!!.let { it.category to it.playbackCode })
        // A journal that cannot be written still hands the crash on.
        DiagnosticCrashHandler({ _, error -> handed += error }, { error("disk full") }, { DiagnosticScreen.Main }, { null })
            .uncaughtException(Thread.currentThread(), IllegalStateException())
        // Two errors handed on in total: the throwing writer did not stop the second.
        assertEquals(2, handed.size)
    }

    @Test
    fun crashJournalRules() {
        val now = System.currentTimeMillis()
        val trace = CrashTrace(DiagnosticScreen.Home, CrashCategory.Other, null, now)
        // A trace survives encode and decode when decoded at its own time.
        assertEquals(trace, CrashTrace.decode(trace.encode(), now))
        // A trace 8 days old (691,200,000 ms) is rejected, and so is one 60 s in the future.
        assertNull(CrashTrace.decode(trace.copy(time = now - 8L * 24 * 3600_000).encode(), now))
        assertNull(CrashTrace.decode(trace.copy(time = now + 60_000).encode(), now))
        // One unknown field makes decode reject the whole trace.
        assertNull(CrashTrace.decode(trace.encode().replace("}", ",\"extra\":1}"), now))
        // An oversized or undecodable journal is deleted unread.
        val file = File(context.noBackupFilesDir, "diagnostic-crash.json")
        // 2,000 bytes of junk: read returns null and deletes the file.
        file.writeText("x".repeat(2_000))
        assertNull(CrashJournal(context).read())
        assertTrue(!file.exists())
        // A socket timeout maps to Timeout, and a RuntimeException with cancelled set maps to
        // Cancelled.
        assertEquals(DiagnosticState.Timeout, diagnosticFailure(java.net.SocketTimeoutException()))
        assertEquals(DiagnosticState.Cancelled, diagnosticProbeFailure(RuntimeException(), cancelled = true))
    }

    @Test
    fun appearanceLanguageAndLicencesFromSettings() {
        val main = settings(R.string.appearance)
        sheet().tap(text(R.string.accent_color))
        sheet().tap(text(R.string.accent_blue))
        // Picking blue both stores the key and changes Palette.accent to the blue accent.
        assertEquals("blue", prefs.getString("accent", null))
        assertEquals(Appearance.accent("blue"), Palette.accent)
        launch().apply { tap(Tab.Settings.label); tap(text(R.string.language)) }
        sheet().tap("Deutsch")
        // Picking Deutsch sets the app-wide locale through AppCompatDelegate and also stores the
        // tag.
        assertEquals("de", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        assertEquals("de", prefs.getString("language", null))
        // The locale is reset to the empty list so the remaining steps and later tests run in the
        // default language.
        AppCompatDelegate.setApplicationLocales(androidx.core.os.LocaleListCompat.getEmptyLocaleList())
        launch().apply { tap(Tab.Settings.label); tap(text(R.string.settings_licenses)) }
        // The licence row opens a notice whose text is checked for the licence name.
        sheet().tap("OkHttp 4.12.0 · Public Suffix List")
        assertTrue(tagged<android.widget.TextView>("license-notice-text").text.contains("Apache License"))
        // The source kit is not bundled: the export says so.
        sheet().tap(text(R.string.license_source_export))
        // The failed export is shown as a toast, which is awaited.
        until { ShadowToast.getTextOfLatestToast() == text(R.string.license_source_export_failed) }
    }

    @Test
    fun appLockTurnedOnAfterAuthenticationLocksTheApp() {
        val main = settings()
        val lock = main.window.decorView.findViewWithTag<SwitchCompat>("settings-biometric-lock")
        val biometrics = Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java))
        // With biometrics unavailable, a tap shows a toast and leaves the switch off and nothing
        // stored.
        biometrics.setCanAuthenticate(false)
        lock.performClick()
        assertEquals(text(R.string.biometric_unavailable), ShadowToast.getTextOfLatestToast())
        assertTrue(!lock.isChecked && !prefs.getBoolean("biometricLock", false))
        biometrics.setCanAuthenticate(true)
        // With biometrics available, a tap starts a prompt, and the switch turns on and is stored
        // only once the prompt succeeds.
        lock.performClick()
        idle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        assertTrue(lock.isChecked && prefs.getBoolean("biometricLock", false))
        // A new launch with the lock on shows the locked screen.
        assertTrue(launch().shows(text(R.string.locked)))
    }

    @Test
    fun updateCheckAgainstTheReleaseStandIn() {
        val releases = StandInServer("updates", emptyList()).also(closing::add)
        // Release lookups go to the local server for this test; stop clears the property.
        System.setProperty("fenberix.updatesApi", "http://127.0.0.1:${releases.port}")
        val main = settings(R.string.updates)
        sheet().tap(text(R.string.updates_heading))
        // The public check reports version 9.1.0 and reveals the install button.
        until { tagged<android.widget.TextView>("update-status").text == "Mise a jour 9.1.0 disponible." }
        assertEquals(View.VISIBLE, tagged<View>("update-install").visibility)
        // A token this short is refused at once with the invalid message.
        tagged<EditText>("update-private-token").setText("short")
        sheet().tap(text(R.string.update_private_save))
        assertEquals(text(R.string.update_private_invalid), tagged<android.widget.TextView>("update-status").text)
        // A private release newer than the app downloads and goes to the installer.
        tagged<EditText>("update-private-token").setText("ghp_" + "a".repeat(36))
        sheet().tap(text(R.string.update_private_save))
        // A well-formed token triggers a private lookup that finds the same 9.1.0 release.
        until { tagged<android.widget.TextView>("update-status").text == "${text(R.string.update_available)} 9.1.0" }
        sheet().tap(text(R.string.update_install))
        var installer: Intent? = null
        // Keeps the first started activity once one appears; it must be the package installer.
        until { shadowOf(main).nextStartedActivity?.also { installer = it } != null }
        assertEquals("application/vnd.android.package-archive", installer!!.type)
    }

    @Test
    fun privateUpdatesRules() {
        val token = "ghp_" + "a".repeat(36)
        // The release server is started with the token that requests must carry.
        val releases = StandInServer("updates", listOf("--token", token)).also(closing::add)
        val updates = PrivateUpdates(OkHttpClient(), "http://127.0.0.1:${releases.port}/".toHttpUrl())
        // latest finds 9.1.0 for the token, and download writes the asset to the file, compared
        // byte for byte with the server's copy.
        val latest = updates.latest(token)!!
        assertEquals("9.1.0", latest.version)
        val apk = File.createTempFile("update", ".apk")
        updates.download(latest, token, apk)
        assertEquals(File(releases.data, "assets/9001").readText(), apk.readText())
        // Another well-formed token is refused with UpdateAccessDenied.
        assertThrows(UpdateAccessDenied::class.java) { updates.latest("ghp_" + "b".repeat(36)) }
        // When the sha256 is replaced by another value, download throws IllegalArgumentException
        // and the target file is deleted.
        assertThrows(IllegalArgumentException::class.java) { updates.download(latest.copy(sha256 = "0".repeat(64)), token, apk) }
        assertTrue(!apk.exists())
        // v1.10 ranks above 1.9.9 because components compare as numbers, and 1.79 compares equal
        // to V1.79.0-beta.
        assertTrue(compareVersions("v1.10", "1.9.9") > 0 && compareVersions("1.79", "V1.79.0-beta") == 0)
        // No version is found in release-1, so an empty string comes back.
        assertEquals("", extractVersion("release-1"))
        // A short token fails validation, and a plain http asset URL is not trusted.
        assertTrue(!validUpdateToken("ghp_short") && !trustedUpdateAsset("http://api.github.com/repos/example-owner/example-app/releases/assets/1"))
    }
}

/*
 * Shows one provider recording and exports it: it checks camera and premium access, confirms the
 * clip still appears in the provider history, downloads it into a per-provider cache as an
 * editable original, lets the user pick an excerpt, then clips that excerpt to save into a
 * user-created document or to share. Every background step goes through work() on a single-thread
 * executor, and a shared generation counter makes the UI thread discard results of any superseded
 * request and delete the files it produced. Flags such as busy, catalogued, invalidSelection and
 * failureAction, together with the recorded length and modified time of the original and cached
 * files, gate every action, so startPreview, video and savePending re-check them and call each
 * other until each prerequisite holds. Pausing cancels all work and forgets the catalogue check,
 * and state saved across recreation is reused only while the saved source identity matches the
 * current clip.
 */
package com.fenberix.app

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import java.io.File
import java.io.IOException
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class ProviderVideoActivity : AppCompatActivity() {
    private lateinit var camera: ProviderCamera
    private lateinit var clip: ProviderHistoryItem
    private lateinit var status: TextView
    private var retryAction: View? = null
    private var cancelAction: View? = null
    private var reconnect: View? = null
    private lateinit var editor: ExportExcerptEditor
    private lateinit var lock: BiometricAppLock
    /**
     * Single thread, so background actions run one at a time in submission order; onDestroy shuts
     * it down with interruption.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Source file kept under originalDirectory(); originalLength and originalModified hold the
     * length and modified time recorded when it was prepared, which originalUnchanged() compares
     * against.
     */
    private var original: File? = null
    /**
     * Excerpt file last produced by video(); it is reused only while cachedIdentity equals
     * cacheIdentity() and its length and modified time still match cachedLength and
     * cachedModified.
     */
    private var cached: File? = null
    private var client: RecordingVideoClient? = null
    private var task: Future<*>? = null
    /**
     * cacheIdentity() taken when the save picker opens; savePending writes only while it still
     * equals the current cacheIdentity().
     */
    private var destinationIdentity: String? = null
    private var periodDetail: TextView? = null
    private var transferLine: ProgressBar? = null
    /**
     * sourceIdentity() of the source loaded into the editor, or null when the editor must be
     * reloaded; startPreview and canExport treat the preview as current only when it matches.
     */
    private var editorSource: String? = null
    private var excerpt: EventExcerptRange? = null
    private var originalDurationMs = 0L
    /**
     * True when the selection does not fit the original's duration, or when a DAV original has an
     * excerpt; it disables export and the editor.
     */
    private var invalidSelection = false
    private var originalLength = 0L
    private var originalModified = 0L
    private var cachedIdentity: String? = null
    private var cachedLength = 0L
    private var cachedModified = 0L
    private val savedVideoConfirmation by lazy { SavedVideoConfirmation(this) }
    private val buttons = mutableListOf<View>()
    /**
     * Document created by the picker and not yet written; clearPendingDestination deletes it when
     * the save is abandoned.
     */
    private var pendingDestination: Uri? = null
    private var reviewingConnection = false
    /**
     * Written on the worker thread by prepareCatalogue and read by cancelWork on the UI thread, so
     * the history query can be cancelled from there.
     */
    @Volatile private var catalogue: ProviderRepository? = null
    /**
     * True only after prepareCatalogue found this exact clip in the provider history; onCreate and
     * onPause reset it, so each resume checks again.
     */
    private var catalogued = false
    private var failureAction = ProviderFailureAction.RETRY
    /**
     * Incremented by every work() call and by cancelWork; callbacks compare the value they
     * captured with it, and any mismatch marks their result as stale.
     */
    @Volatile private var generation = 0
    /**
     * True from the start of work() until its result is handled on the UI thread or cancelWork
     * runs; while set, no other action starts.
     */
    private var busy = false
    /**
     * Document being written right now; cancelWork deletes it so a partial file is not left
     * behind.
     */
    private var activeDocument: Uri? = null

    /**
     * For MP4 output, a null result means the picker was dismissed, so the pending document is
     * dropped; otherwise savePending is posted to run after this callback, and if ready() still
     * fails then, onPostResume posts it again.
     */
    private val document = registerForActivityResult(ActivityResultContracts.CreateDocument("video/mp4")) { created ->
        if (created == null) clearPendingDestination() else {
            pendingDestination = created
            window.decorView.post { savePending() }
        }
    }
    /**
     * Same flow as the MP4 picker, used for whole DAV originals with a generic binary type.
     */
    private val originalDocument = registerForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { created ->
        if (created == null) clearPendingDestination() else {
            pendingDestination = created
            window.decorView.post { savePending() }
        }
    }

    /**
     * In an event export the period toggle is hidden and does nothing.
     */
    private fun isEventExport() = intent.getBooleanExtra("event-export", false)

    private fun providerName() = when {
        camera.dahua != null -> "Dahua"
        camera.reolink != null -> "Reolink"
        camera.scrypted != null -> "Scrypted"
        else -> "Shinobi"
    }

    /**
     * Per-provider cache folder named by tagPrefix(); a fresh download first runs
     * cleanupMediaCache on it.
     */
    private fun cacheDirectory() = File(cacheDir, tagPrefix())

    private fun tagPrefix() = when {
        camera.dahua != null -> "dahua-video"
        camera.reolink != null -> "reolink-video"
        camera.scrypted != null -> "scrypted-video"
        else -> "shinobi-video"
    }

    private fun originalDirectory() = File(cacheDirectory(), "original")

    private fun excerptDirectory() = File(cacheDirectory(), "excerpts")

    /**
     * Key of the current camera and clip; compared with the saved value to decide whether saved
     * files, durations and destinations still apply.
     */
    private fun sourceIdentity() = mediaCacheIdentity(camera, clip)

    /**
     * Binds a cached excerpt or pending destination to both the source and the excerpt, so
     * changing the selection changes this value and invalidates them.
     */
    private fun cacheIdentity() = "${sourceIdentity()}:${VideoExcerptExport.identity(excerpt)}"

    override fun onCreate(state: Bundle?) {
        // The saved theme sets the night mode before super.onCreate, so the activity is created
        // with it.
        delegate.localNightMode = when (getSharedPreferences("fenberix-settings", MODE_PRIVATE).getString("theme", "system")) {
            "light" -> AppCompatDelegate.MODE_NIGHT_NO
            "dark" -> AppCompatDelegate.MODE_NIGHT_YES
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }
        super.onCreate(state)
        // An unknown camera key ends onCreate and closes the screen.
        camera = ProviderRepository.cameras(this).firstOrNull { it.key == intent.getStringExtra("cameraKey") } ?: return finish()
        // A missing recording extra throws in requireNotNull and closes the screen; missing start
        // or end extras become NaN.
        clip = runCatching {
            ProviderHistoryItem(
                requireNotNull(intent.getStringExtra("recording")), camera.id,
                intent.getDoubleExtra("start", Double.NaN), intent.getDoubleExtra("end", Double.NaN), "recording", true)
        }.getOrElse { return finish() }
        // Saved state counts only if it was written for this same camera and clip.
        val sameSource = state?.getString("sourceIdentity") == sourceIdentity()
        // A saved selection is restored only for the same source with both keys present; otherwise
        // the intent is read with 86_400_000 as the limit, and any exception shows a toast and
        // closes the screen.
        excerpt = try {
            if (sameSource && state != null && state.containsKey("selectionStart") && state.containsKey("selectionEnd")) {
                EventExcerptRange(state.getLong("selectionStart"), state.getLong("selectionEnd"))
            } else VideoExcerptExport.read(intent, 86_400_000L)
        } catch (e: Exception) {
            Toast.makeText(this, R.string.excerpt_unavailable, Toast.LENGTH_LONG).show()
            return finish()
        }
        // When camera.reolink or camera.dahua is set only the clip ID pattern is checked here,
        // because a clip built from intent extras has no provider clip; other providers go through
        // exportableRecording.
        val recoverablePlayback = if (camera.reolink != null || camera.dahua != null) ScryptedVideoClient.CLIP_ID.matches(clip.id)
        else exportableRecording(camera, clip)
        // Closes the screen when the clip cannot be played back, history is off for
        // camera.shinobi, or premium access is missing.
        if (!recoverablePlayback || camera.shinobi?.historyEnabled == false || !allowed()) return finish()
        catalogued = false
        Appearance.loadPalette(
            getSharedPreferences("fenberix-settings", MODE_PRIVATE),
            (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        )
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = !Palette.dark
            isAppearanceLightNavigationBars = !Palette.dark
        }
        // A saved original name is reused only for the same source and only after restoredOriginal
        // accepts it.
        original = if (state != null && sameSource) state.getString("original")?.let(::restoredOriginal) else null
        // A document created for a different source is deleted, since its content would not match
        // this clip.
        if (state != null && !sameSource) {
            state.getString("destination")?.let { runCatching { removeCreatedMediaDocument(this, Uri.parse(it)) } }
        }
        if (sameSource) state?.let {
            originalLength = it.getLong("originalLength", 0L)
            originalModified = it.getLong("originalModified", 0L)
            // A duration outside 250..86_400_000 ms becomes 0, which makes startPreview measure
            // the source again.
            originalDurationMs = it.getLong("originalDuration", 0L).takeIf { duration -> duration in 250..86_400_000 } ?: 0L
        }
        pendingDestination = if (sameSource) state?.getString("destination")?.let(Uri::parse) else null
        destinationIdentity = if (sameSource) state?.getString("destinationIdentity") else null
        // The lock's callback posts startPreview and then savePending, so preview and any pending
        // save resume once the callback fires.
        lock = BiometricAppLock(this) {
            window.decorView.post {
                startPreview()
                savePending()
            }
        }
        val ui = FrigateMediaUi(this, getString(R.string.frigate_video), false)
        // The editor is usable only when ready(), catalogued and the selection is valid; each
        // selection it reports goes through selectionChanged.
        editor = ExportExcerptEditor(
            this,
            { ready() && catalogued && !invalidSelection }
        ) { selectionChanged(it) }.apply { tag = "${tagPrefix()}-editor" }
        ui.body.addView(editor, LinearLayout.LayoutParams(-1, -2))
        // Starts indeterminate and hidden; work() shows it and progressFor switches it to a
        // percent when one is reported.
        val bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            tag = "export-editor-progress"
            max = 100
            visibility = View.GONE
            progressTintList = ColorStateList.valueOf(Palette.accent)
            indeterminateTintList = ColorStateList.valueOf(Palette.accent)
        }
        ui.body.addView(bar, LinearLayout.LayoutParams(-1, ui.dp(2)))
        transferLine = bar
        ui.body.addView(ui.group(
            ui.row(camera.name, R.drawable.ic_videocam, providerName())
        ))
        val period = ui.row(getString(R.string.provider_video_original), R.drawable.ic_pro_history, " ")
        periodDetail = period.findViewWithTag("row-value")
        val details = ui.group(period).apply {
            tag = "${tagPrefix()}-period-details"
            visibility = View.GONE
        }
        // Shows or hides the period details; ignored in an event export, where the toggle itself
        // is hidden.
        val toggle = ui.row(getString(R.string.frigate_media_period), R.drawable.ic_pro_history) {
            if (!isEventExport()) details.visibility = if (details.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }.apply {
            tag = "${tagPrefix()}-period-toggle"
            visibility = if (isEventExport()) View.GONE else View.VISIBLE
        }
        ui.body.addView(ui.group(toggle))
        ui.body.addView(details)
        updatePeriod()
        ui.section(getString(R.string.frigate_media_actions))
        // video() yields the export file first; the identity is recorded before the picker opens,
        // a DAV file from a camera.dahua source uses the .dav picker, and the file name uses the
        // clip ID for camera.shinobi and the start second otherwise.
        val save = ui.row(getString(R.string.frigate_video_save), R.drawable.ic_plugin_download) { video { file ->
            destinationIdentity = cacheIdentity()
            if (camera.dahua != null && isDahuaDavFile(file)) originalDocument.launch("Fenberix-${clip.start.toLong()}.dav")
            else document.launch(if (camera.shinobi == null) "Fenberix-${clip.start.toLong()}.mp4" else "Fenberix-${clip.id}")
        } }.apply { tag = "${tagPrefix()}-save" }
        // Shares the exported file through a chooser, with the intent built by DahuaVideoSharing
        // for camera.dahua and FrigateVideoSharing otherwise.
        val share = ui.row(getString(R.string.frigate_video_share), R.drawable.ic_media_share) { video {
            startActivity(Intent.createChooser(
                if (camera.dahua != null) DahuaVideoSharing.intent(this, it) else FrigateVideoSharing.intent(this, it),
                getString(R.string.frigate_video_share)))
        } }.apply { tag = "${tagPrefix()}-share" }
        buttons += listOf(save, share)
        ui.body.addView(ui.group(save, share))
        status = ui.text("", 13).apply {
            tag = "${tagPrefix()}-status"
            setPadding(0, ui.dp(12), 0, 0)
        }
        ui.body.addView(status)
        // Retry clears the failure; for a non-DAV original with no editor selection, clearing
        // editorSource skips startPreview's early return, so the existing file is prepared and
        // loaded into the editor again.
        val retry = ui.row(getString(R.string.filter_retry), R.drawable.ic_refresh) { if (ready() && !busy) {
            failureAction = ProviderFailureAction.RETRY
            if (hasOriginal() && !isOriginalDav() && editor.selection == null) editorSource = null
            startPreview()
        } }.apply {
            tag = "${tagPrefix()}-retry"
            visibility = View.GONE
        }
        retryAction = retry
        ui.body.addView(retry)
        // Drops the pending document, stops all work, and shows the cancelled state with retry
        // visible.
        val cancel = ui.row(getString(R.string.media_transfer_cancel), R.drawable.ic_stop) {
            clearPendingDestination()
            cancelWork()
            status.setText(R.string.media_transfer_cancelled)
            editor.showCancelled()
            status.visibility = View.GONE
            retryAction?.visibility = View.VISIBLE
        }.apply {
            tag = "${tagPrefix()}-cancel"
            visibility = View.GONE
        }
        cancelAction = cancel
        ui.body.addView(cancel)
        // Opens the matching provider setup screen; reviewingConnection makes onResume clear the
        // failure state on return.
        reconnect = ui.row(getString(R.string.connection_reconnect), R.drawable.ic_settings) { if (ready()) {
            reviewingConnection = true
            startActivity(
                if (camera.reolink != null || camera.dahua != null) Intent(this, IpCameraActivity::class.java).putExtra("cameraId", camera.id)
                else if (camera.shinobi != null) Intent(this, ShinobiActivity::class.java).putExtra("reauthenticate", true)
                else Intent(this, ScryptedActivity::class.java)
            )
        } }.apply {
            tag = "${tagPrefix()}-reconnect"
            visibility = View.GONE
        }
        ui.body.addView(requireNotNull(reconnect))
        // The editor's recovery action clicks the retry row.
        editor.setRecovery("${tagPrefix()}-retry") { retryAction?.performClick() }
        editor.availabilityChanged = { updateButtons() }
        updateButtons()
        ui.install()
        lock.protectContent()
    }

    /**
     * Needs both premium checks; the history check gets the clip start converted to milliseconds.
     */
    private fun allowed() = PremiumRuntime.camera(this, camera.key, false) && PremiumRuntime.history(this, (clip.start * 1000).toLong(), false)

    /**
     * Compares the camera this screen opened with the one stored now; any exception counts as lost
     * access. Worker threads call it too.
     */
    private fun savedAccess() = runCatching {
        val opened = camera
        val current = ProviderRepository.cameras(this).firstOrNull { it.key == opened.key }
        sameSavedVideoAccess(opened, current)
    }.getOrDefault(false)

    /**
     * The lock check lets this run before onCreate has created the lock; it also requires the
     * RESUMED state, so nothing starts while paused.
     */
    private fun ready() = ::lock.isInitialized && !lock.locked && !isFinishing &&
        lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && allowed() && savedAccess()
    /**
     * Accepts only a name matching the pattern, a .dav name only for a camera.dahua source, and a
     * file of 1 to 262_144_000 bytes whose canonical path lies directly in originalDirectory();
     * anything else, or an I/O exception, gives null.
     */
    private fun restoredOriginal(name: String) = runCatching {
        if (!Regex("""Fenberix-[a-f0-9-]+\.(mp4|dav)""").matches(name)) return@runCatching null
        if ((!name.endsWith(".mp4") && camera.dahua == null)) return@runCatching null
        File(originalDirectory(), name).takeIf {
            it.isFile && it.length() in 1..262_144_000L &&
                it.canonicalFile == File(originalDirectory().canonicalFile, it.name)
        }
    }.getOrNull()
    private fun hasOriginal() = original?.let { it.isFile && it.length() > 0L } == true
    /**
     * Any write to the original after it was recorded changes its length or modified time and
     * makes this false, which blocks export and stops a running clip or save.
     */
    private fun originalUnchanged() = hasOriginal() &&
        original?.let { it.length() == originalLength && it.lastModified() == originalModified } == true
    /**
     * Same check for the cached excerpt, plus its size must lie between 1 and 262_144_000 bytes.
     */
    private fun cachedUnchanged() = cached?.let {
        it.isFile && it.length() in 1..262_144_000L &&
            it.length() == cachedLength && it.lastModified() == cachedModified
    } == true
    /**
     * Deletes the created document before forgetting it, so an abandoned save leaves no empty
     * file.
     */
    private fun clearPendingDestination() {
        pendingDestination?.let { removeCreatedMediaDocument(this, it) }
        pendingDestination = null
        destinationIdentity = null
    }
    /**
     * Returns false when no save is pending, or when the original is unchanged and its duration
     * equals expectedDurationMs if given; otherwise it drops the pending save, the cached excerpt
     * and all original state, shows a source-missing failure and returns true so the caller stops.
     */
    private fun rejectChangedDestinationSource(expectedDurationMs: Long? = null): Boolean {
        if (pendingDestination == null && destinationIdentity == null || originalUnchanged() &&
            (expectedDurationMs == null || expectedDurationMs == originalDurationMs)
        ) return false
        clearPendingDestination()
        invalidateSelectionCache()
        original = null
        originalDurationMs = 0L
        originalLength = 0L
        originalModified = 0L
        editorSource = null
        editor.pause()
        showFailure(MediaSourceMissingException(), R.string.frigate_media_preview_unavailable)
        return true
    }
    private fun isOriginalDav() = camera.dahua != null && original?.let { isDahuaDavFile(it) } == true

    /**
     * A DAV original exports only whole, so any excerpt blocks it; otherwise the editor must show
     * this source and its selection must equal an excerpt that fits originalDurationMs.
     */
    private fun canExport() = catalogued && originalUnchanged() && !invalidSelection &&
        if (isOriginalDav()) excerpt == null else editorSource == sourceIdentity() &&
            excerpt?.validFor(originalDurationMs) == true && ::editor.isInitialized &&
            editor.selection == excerpt

    private fun updateButtons() {
        // Buttons stay disabled while busy, after a failure that needs reconnect, or when
        // canExport() fails.
        buttons.forEach { it.isEnabled = !busy && failureAction == ProviderFailureAction.RETRY && canExport() }
    }

    private fun formatPeriodDate(seconds: Double) =
        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM)
            .format(Date((seconds * 1_000).toLong()))

    /**
     * The end uses the excerpt end, else the measured duration, else the clip span; with
     * clip.start 1000 and excerpt 5000..20000 ms the period runs from second 1005 to 1020.
     */
    private fun updatePeriod() {
        val duration = excerpt?.endMs ?: originalDurationMs.takeIf { it > 0L }
            ?: ((clip.end - clip.start) * 1_000).toLong()
        periodDetail?.text =
            formatPeriodDate(clip.start + (excerpt?.startMs ?: 0L) / 1_000.0) + " – " +
                formatPeriodDate(clip.start + duration / 1_000.0)
    }

    /**
     * Never deletes the original, even if the cached reference points to it.
     */
    private fun invalidateSelectionCache() {
        cached?.let { if (it != original) it.delete() }
        cached = null
        cachedIdentity = null
        cachedLength = 0L
        cachedModified = 0L
    }

    /**
     * An invalid selection blocks export and drops its cache and destination; a new valid one
     * replaces excerpt and drops what was built for the old one, while a destination still pending
     * for the same selection is saved on the next frame.
     */
    private fun selectionChanged(selection: EventExcerptRange) {
        if (!selection.validFor(originalDurationMs)) {
            invalidSelection = true
            clearPendingDestination()
            invalidateSelectionCache()
            showFailure(IllegalArgumentException("Invalid excerpt"), R.string.excerpt_unavailable)
            return
        }
        invalidSelection = false
        if (excerpt != selection) {
            invalidateSelectionCache()
            clearPendingDestination()
            excerpt = selection
        }
        retryAction?.visibility = View.GONE
        updatePeriod()
        updateButtons()
        if (pendingDestination != null) window.decorView.post { savePending() }
    }

    /**
     * DAV originals are not previewed, so the editor is hidden, and an excerpt marks the selection
     * invalid because only the whole file can be exported.
     */
    private fun showOriginalDav() {
        editor.visibility = View.GONE
        invalidSelection = excerpt != null
        status.text = getString(R.string.dahua_video_format_unsupported) + "\n" +
            getString(R.string.dahua_video_original_dav)
        updateButtons()
    }

    private fun startPreview() {
        // A pending save whose original changed stops here through rejectChangedDestinationSource.
        if (!ready() || busy || failureAction != ProviderFailureAction.RETRY || rejectChangedDestinationSource()) return
        // The history check runs first; on success it re-enters startPreview and then savePending.
        if (!catalogued) return prepareCatalogue {
            startPreview()
            savePending()
        }
        // The preview is current already, so only the editor is resumed and no download runs.
        if (originalUnchanged() && (isOriginalDav() || originalDurationMs > 0L && editorSource == sourceIdentity())) {
            if (!invalidSelection && !isOriginalDav()) editor.resume()
            if (isOriginalDav()) showOriginalDav() else updateButtons()
            return
        }
        // An existing original is reused even if its recorded length or time no longer matches;
        // preparing it measures it again.
        val source = original?.takeIf { it.isFile && it.length() > 0L }
        // A changed or missing original voids the cache and the editor's source before a new one
        // is loaded.
        if (!originalUnchanged()) {
            invalidateSelectionCache()
            editorSource = null
            originalDurationMs = 0L
            editor.pause()
        }
        // Equals the generation that work() assigns to this request, so prepare stops once a newer
        // request or cancelWork increments it.
        val request = generation + 1
        // On success a pending save is rejected if the duration differs from the recorded one; a
        // DAV original only shows its notice; a duration outside 250..86_400_000 ms or an excerpt
        // that does not fit marks the selection invalid; otherwise the editor loads the file with
        // the excerpt.
        work<OriginalVideo>(
            done = {
                if (rejectChangedDestinationSource(it.durationMs)) return@work
                original = it.file
                originalDurationMs = it.durationMs
                originalLength = it.length
                originalModified = it.modified
                if (isOriginalDav()) {
                    showOriginalDav()
                    savePending()
                    return@work
                }
                editor.visibility = View.VISIBLE
                if (it.durationMs !in 250..86_400_000 || excerpt?.validFor(it.durationMs) == false) {
                    invalidSelection = true
                    return@work showFailure(
                        IllegalArgumentException("Excerpt outside original duration"),
                        R.string.excerpt_unavailable
                    )
                }
                invalidSelection = false
                editorSource = sourceIdentity()
                editor.showSource(it.file, sourceIdentity(), it.durationMs, excerpt)
                editor.resume()
                retryAction?.visibility = View.VISIBLE
                updatePeriod()
                updateButtons()
                savePending()
            },
            fallback = R.string.frigate_media_preview_unavailable
        ) { client ->
            val seed = source ?: run {
                // A fresh download first cleans the provider cache, then stores the recording in
                // originalDirectory().
                cleanupMediaCache(cacheDirectory())
                client.download(clip, originalDirectory())
            }
            var file: File? = null
            try {
                // A DAV file from a camera.dahua source is kept as is; any other seed goes through
                // EditableVideoSource.prepare, which may return a new file and is stopped when the
                // request is stale or access is lost.
                file = if (camera.dahua != null && isDahuaDavFile(seed)) seed else EditableVideoSource.prepare(
                    this,
                    seed,
                    originalDirectory()
                ) { request != generation || !savedAccess() || !allowed() }
                // DAV files get duration 0 because they are not measured.
                val durationMs =
                    if (camera.dahua != null && isDahuaDavFile(file)) 0L else
                        LocalVideoExcerptClipper.durationMs(file)
                // When prepare produced a new file, the seed is no longer needed.
                if (file != seed) seed.delete()
                OriginalVideo(file, durationMs)
            } catch (e: Exception) {
                // Remove only the files this attempt created; a reused original stays.
                file?.takeIf { it != source && it != seed }?.delete()
                if (seed != source) seed.delete()
                throw e
            }
        }
    }

    /**
     * Produces the file to save or share and passes it to done, either from the cache, as the DAV
     * original itself, or by clipping the excerpt on the worker.
     */
    private fun video(done: (File) -> Unit) {
        if (!ready() || busy || failureAction != ProviderFailureAction.RETRY) return
        if (!catalogued) return prepareCatalogue { video(done) }
        // When export is blocked, the message is shown and startPreview tries to rebuild the
        // preview.
        if (!canExport()) {
            status.setText(R.string.excerpt_unavailable)
            startPreview()
            return
        }
        val identity = cacheIdentity()
        // A cached excerpt for the same identity whose length and modified time match is used
        // without clipping.
        cached?.takeIf { cachedIdentity == identity && cachedUnchanged() }?.let { return done(it) }
        invalidateSelectionCache()
        val source = requireNotNull(original)
        // The DAV original is handed over directly and is never stored as the cache.
        if (isOriginalDav()) return done(source)
        val range = requireNotNull(excerpt)
        // Same value that work() will assign, used by the clip's stop check.
        val build = generation + 1
        work<File>(done = {
            cached = it
            cachedIdentity = identity
            cachedLength = it.length()
            cachedModified = it.lastModified()
            done(it)
        }) { _ ->
            LocalVideoExcerptClipper.clip(this, source, range, excerptDirectory()) {
                // Clipping stops on a newer request, lost access or any change to the original.
                build != generation || !savedAccess() || !allowed() || !originalUnchanged()
            }
        }
    }

    /**
     * Queries the provider history for the clip's time range and accepts only an item whose ID,
     * camera, start and end all match exactly; that item then replaces clip, and no match raises
     * RecordingRemovedException.
     */
    private fun prepareCatalogue(done: () -> Unit) {
        work<ProviderHistoryItem>(
            done = {
                clip = it
                catalogued = true
                done()
            },
            action = {
                if (Thread.currentThread().isInterrupted) throw IOException("Cancelled")
                val reader = ProviderRepository()
                catalogue = reader
                try {
                    if (Thread.currentThread().isInterrupted) throw IOException("Cancelled")
                    // The end is raised to at least start + 1, so a clip with start 100 and end
                    // 100 queries 100 to 101.
                    val recordings = reader.history(
                        camera,
                        clip.start,
                        clip.end.coerceAtLeast(clip.start + 1)
                    ).recordings
                    recordings.firstOrNull {
                        it.id == clip.id && it.camera == clip.camera && it.start == clip.start &&
                            it.end == clip.end
                    } ?: throw RecordingRemovedException()
                } finally {
                    // The reader is closed and cleared whatever the outcome, so cancelWork never
                    // cancels a finished query.
                    reader.close()
                    catalogue = null
                }
            }
        )
    }

    /**
     * Runs action on the worker with a new client while showing progress, then on the UI thread
     * either discards a stale result or hands the outcome to done or showFailure.
     */
    private fun <T> work(
        done: (T) -> Unit,
        onDiscard: () -> Unit = {},
        fallback: Int = R.string.provider_video_failed,
        action: (RecordingVideoClient) -> T
    ) {
        // Nothing starts while another request is running, after a failure that needs reconnect,
        // or when ready() fails.
        if (!ready() || busy || failureAction != ProviderFailureAction.RETRY) return
        // Incrementing first makes any earlier callback still in flight stale.
        val request = ++generation
        busy = true
        editor.setBusy(true)
        editor.showLoading(R.string.frigate_video_working)
        updateButtons()
        status.setText(R.string.frigate_video_working)
        status.visibility = View.GONE
        retryAction?.visibility = View.GONE
        transferLine?.run {
            isIndeterminate = true
            progress = 0
            visibility = View.VISIBLE
        }
        cancelAction?.visibility = View.VISIBLE
        // Progress from this client is shown only while this request stays current.
        val videoClient = recordingVideoClient(camera, progressFor(request, false))
        client = videoClient
        task = worker.submit {
            val result = runCatching {
                // A request made stale, interrupted or without access before starting fails
                // instead of running.
                if (request != generation || Thread.currentThread().isInterrupted || !savedAccess()) {
                    throw IOException("Source changed or cancelled")
                }
                action(videoClient)
            }
            // The client is closed whether the action succeeded or failed.
            videoClient.close()
            runOnUiThread {
                // A stale result, or one arriving when the screen is not usable, is discarded, and
                // any file it produced is deleted unless it is the cached excerpt or the original.
                if (request != generation || isFinishing || !ready()) {
                    onDiscard()
                    (result.getOrNull() as? File).let { produced ->
                        if (produced != null && produced != cached && produced != original) {
                            produced.delete()
                        }
                    }
                    (result.getOrNull() as? OriginalVideo)?.file?.let { produced ->
                        if (produced != cached && produced != original) produced.delete()
                    }
                    // Only a request that is still current clears the busy state here, since
                    // cancelWork already reset it for superseded ones; lost access closes the
                    // screen.
                    if (request == generation) {
                        client = null
                        busy = false
                        editor.setBusy(false)
                        transferLine?.visibility = View.GONE
                        cancelAction?.visibility = View.GONE
                        updateButtons()
                        if (!savedAccess()) finish()
                    }
                    return@runOnUiThread
                }
                client = null
                busy = false
                cancelAction?.visibility = View.GONE
                transferLine?.visibility = View.GONE
                editor.setBusy(false)
                updateButtons()
                // An exception thrown by done is reported like a failed action.
                result.onSuccess {
                    failureAction = ProviderFailureAction.RETRY
                    reconnect?.visibility = View.GONE
                    status.text = ""
                    status.visibility = View.VISIBLE
                    editor.clearStatus()
                    runCatching { done(it) }.onFailure { showFailure(it, fallback) }
                }.onFailure {
                    onDiscard()
                    showFailure(it, fallback)
                }
            }
        }
    }

    /**
     * A missing source voids the cache and, when the original file is gone too, resets its state;
     * then the failure kind picks the message and an editor action that clicks either the
     * reconnect or the retry row, whose own rows stay hidden.
     */
    private fun showFailure(error: Throwable, fallback: Int) {
        if (connectionFailureCauses(error).any { it is MediaSourceMissingException }) {
            invalidateSelectionCache()
            if (!hasOriginal()) {
                original = null
                originalDurationMs = 0L
                editorSource = null
                editor.pause()
            }
        }
        failureAction = providerFailureAction(error)
        val message = when {
            connectionFailureCauses(error).any { it is RecordingRemovedException } -> R.string.media_transfer_no_recordings
            camera.dahua != null && connectionFailureCauses(error).any { it is DahuaVideoFormatException } -> R.string.dahua_video_format_unsupported
            else -> mediaTransferFailureMessage(error, fallback)
        }
        status.setText(message)
        status.visibility = View.GONE
        val reconnectAction = failureAction == ProviderFailureAction.RECONNECT
        val actionLabel = if (reconnectAction) R.string.connection_reconnect else R.string.connection_retry
        val suffix = if (reconnectAction) "-reconnect" else "-retry"
        editor.showFailure(message, actionLabel, "${tagPrefix()}$suffix") {
            (if (reconnectAction) reconnect else retryAction)?.performClick()
        }
        reconnect?.visibility = View.GONE
        retryAction?.visibility = View.GONE
        updateButtons()
    }

    /**
     * Writes the pending document once every prerequisite holds; each unmet condition either drops
     * the save or starts the step that builds the missing piece, which calls back here.
     */
    private fun savePending() {
        val destination = pendingDestination ?: return
        val expected = destinationIdentity
        // Lost access or a selection changed since the picker opened abandons the save.
        if (!savedAccess() || !allowed() || expected == null || expected != cacheIdentity()) {
            clearPendingDestination()
            return
        }
        if (!ready() || busy || failureAction != ProviderFailureAction.RETRY || rejectChangedDestinationSource()) return
        if (!catalogued) return prepareCatalogue {
            startPreview()
            savePending()
        }
        if (!canExport()) {
            startPreview()
            return
        }
        // video() may finish later, so the destination and identity are checked again before
        // writing.
        video { file ->
            if (
                pendingDestination != destination || destinationIdentity != expected ||
                cacheIdentity() != expected
            ) {
                // When another destination replaced this one, only this document is removed and
                // the newer pending one is kept.
                if (pendingDestination == destination) clearPendingDestination()
                else removeCreatedMediaDocument(this, destination)
                return@video
            }
            if (rejectChangedDestinationSource()) return@video
            // The pending fields are cleared before the write so it cannot start twice, and
            // activeDocument lets cancelWork delete a partial document.
            pendingDestination = null
            destinationIdentity = null
            activeDocument = destination
            val request = generation + 1
            // Length and modified time captured now let saveStopped end the write if the file
            // changes while it is copied.
            val identityLength = file.length()
            val identityModified = file.lastModified()
            // The write stops when saveStopped reports a change; a discarded write deletes the
            // document, and a finished one shows the saved confirmation.
            work(
                done = { _: Unit ->
                    activeDocument = null
                    status.setText(R.string.frigate_video_saved)
                    savedVideoConfirmation.show(
                        destination,
                        if (isDahuaDavFile(file)) "application/octet-stream" else "video/mp4"
                    ) { !busy && ready() && allowed() }
                },
                onDiscard = {
                    if (activeDocument == destination) activeDocument = null
                    removeCreatedMediaDocument(this, destination)
                }
            ) { _ ->
                writeMediaDocument(this, destination, file, 262_144_000L,
                    progressFor(request, true)) { saveStopped(request, this, file, identityLength, identityModified) }
            }
        }
    }

    /**
     * Updates are dropped for a stale request, or when not busy, locked, finishing or not resumed;
     * a null percent shows the bar as indeterminate.
     */
    private fun progressFor(request: Int, saving: Boolean) = { progress: MediaTransferProgress ->
        runOnUiThread {
            if (request == generation && busy && !isFinishing && !lock.locked &&
                lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            ) {
                status.text = mediaTransferText(this, progress, saving)
                transferLine?.run {
                    isIndeterminate = progress.percent == null
                    progress.percent?.let { this.progress = it.toInt() }
                    visibility = View.VISIBLE
                }
            }
        }
    }

    private fun cancelWork() {
        // Incrementing the generation makes the running task's result stale, so its callback
        // deletes what it produced and leaves the state reset here alone.
        generation++
        client?.cancel()
        client = null
        task?.cancel(true)
        task = null
        busy = false
        // The history query is cancelled as well, and a document being written is deleted.
        catalogue?.cancel()
        catalogue = null
        activeDocument?.let { removeCreatedMediaDocument(this, it) }
        activeDocument = null
        cancelAction?.visibility = View.GONE
        transferLine?.visibility = View.GONE
        // These checks are needed because onDestroy runs this even when onCreate ended early.
        if (::editor.isInitialized) editor.setBusy(false)
        if (::camera.isInitialized && ::clip.isInitialized) updateButtons()
    }

    /**
     * Returning with changed camera access or lost premium access drops any pending save and
     * closes the screen.
     */
    override fun onResume() {
        super.onResume()
        if (!::lock.isInitialized) return
        val updated = ProviderRepository.cameras(this).firstOrNull { it.key == camera.key }
        if (!sameSavedVideoAccess(camera, updated) || !allowed()) {
            clearPendingDestination()
            return finish()
        }
        // After the reconnect screen, the failure is cleared so the actions can run again.
        if (reviewingConnection) {
            reviewingConnection = false
            failureAction = ProviderFailureAction.RETRY
            reconnect?.visibility = View.GONE
            retryAction?.visibility = View.GONE
            updateButtons()
        }
        lock.onForeground()
    }

    /**
     * Posted so preview and any pending save resume after resuming has finished.
     */
    override fun onPostResume() {
        super.onPostResume()
        window.decorView.post {
            if (!::lock.isInitialized || isFinishing) return@post
            startPreview()
            savePending()
        }
    }

    /**
     * All work stops on pause, and catalogued is reset so the history is checked again on the next
     * resume.
     */
    override fun onPause() {
        savedVideoConfirmation.dismiss()
        if (::editor.isInitialized) editor.pause()
        cancelWork()
        catalogued = false
        updateButtons()
        if (::lock.isInitialized) lock.onBackground()
        super.onPause()
    }

    override fun onSaveInstanceState(out: Bundle) {
        if (::camera.isInitialized && ::clip.isInitialized) {
            // A selection the editor holds that was not yet applied goes through selectionChanged
            // first, so the saved excerpt is the current one.
            if (::editor.isInitialized) editor.selection.takeIf { it != excerpt }?.let(::selectionChanged)
            out.putString("sourceIdentity", sourceIdentity())
            out.putString("original", original?.name)
            out.putLong("originalLength", originalLength)
            out.putLong("originalModified", originalModified)
            out.putLong("originalDuration", originalDurationMs)
            excerpt?.let {
                out.putLong("selectionStart", it.startMs)
                out.putLong("selectionEnd", it.endMs)
            }
            // The pending document is saved so it survives recreation; onCreate deletes it if the
            // source then differs.
            out.putString("destination", pendingDestination?.toString())
            out.putString("destinationIdentity", destinationIdentity)
        }
        super.onSaveInstanceState(out)
    }

    override fun onDestroy() {
        savedVideoConfirmation.dismiss()
        // A pending document is kept across a configuration change for restoration and deleted
        // otherwise.
        if (!isChangingConfigurations) clearPendingDestination()
        cancelWork()
        if (::editor.isInitialized) editor.close()
        worker.shutdownNow()
        super.onDestroy()
    }

    /**
     * Raised when the clip is missing from the provider history; showFailure maps it to the
     * no-recordings message.
     */
    private class RecordingRemovedException : IOException("Recording no longer available")

    /**
     * length and modified default to the file's values at construction on the worker, and done
     * records them as the original's identity.
     */
    private data class OriginalVideo(
        val file: File,
        val durationMs: Long,
        val length: Long = file.length(),
        val modified: Long = file.lastModified()
    )

    companion object {
        /**
         * The stop check of a save in progress: a newer request, lost access, or a change to the
         * original or to the exported file (length, modified time) ends the write.
         */
        internal fun saveStopped(request: Int, activity: ProviderVideoActivity, file: File, length: Long, modified: Long) =
            with(activity) {
                // Compared with the length and modified time captured just before the write
                // started.
                request != generation || !savedAccess() || !allowed() ||
                    !originalUnchanged() || !file.isFile ||
                    file.length() != length || file.lastModified() != modified
            }

        /**
         * Puts the extras that onCreate reads; event-export defaults to false.
         */
        internal fun intent(
            context: Context,
            camera: ProviderCamera,
            clip: ProviderHistoryItem,
            eventExport: Boolean = false
        ) = Intent(context, ProviderVideoActivity::class.java)
            .putExtra("cameraKey", camera.key)
            .putExtra("recording", clip.id)
            .putExtra("start", clip.start)
            .putExtra("end", clip.end)
            .putExtra("event-export", eventExport)
    }
}

/**
 * Checks only the extension, ignoring case, so clip.DAV counts and the content is never read.
 */
internal fun isDahuaDavFile(file: File): Boolean =
    file.extension.equals("dav", ignoreCase = true)

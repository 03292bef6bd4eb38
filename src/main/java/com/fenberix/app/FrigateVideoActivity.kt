/*
 * Shows one Frigate camera recording period, downloads it once into the app cache as an editable
 * source, and lets the user trim it, save or share it, or ask the server to export it. Every
 * background job goes through work(), which increments generation, marks the screen busy and runs
 * the action on the single worker thread. Results are applied on the UI thread only while
 * generation still matches and ready() holds; otherwise the job's onDiscard cleanup runs. cancel()
 * increments generation so running jobs become stale, and onPause calls it, so jobs only live
 * while the screen is resumed. The downloaded original and any trimmed excerpt are tracked by
 * name, length and modification time, and the saved-state identity strings decide whether onCreate
 * may reuse them.
 */
package com.fenberix.app

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.WindowCompat
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import java.io.File
import java.io.IOException
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Opened through the companion intent(). onCreate finishes at once when the server id, camera
 * name, origin or selection extras do not check out.
 */
open class FrigateVideoActivity : DemoSafeActivity() {
    /**
     * A single thread, so download, clipping, export polling and document writing never overlap.
     * onDestroy shuts it down.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val savedVideoConfirmation by lazy { SavedVideoConfirmation(this) }
    private lateinit var body: LinearLayout
    private var status: TextView? = null
    private var retryAction: View? = null
    private var reconnectAction: View? = null
    private var cancelAction: View? = null
    private var serverExportRow: View? = null
    private var exportCheck: View? = null
    private var editor: ExportExcerptEditor? = null
    private var transferLine: ProgressBar? = null
    /**
     * Refreshes both time rows. It is set in onCreate and called whenever the editor reports a
     * changed excerpt.
     */
    private var timesUpdate: (() -> Unit)? = null
    private var periodSheet: SelectionBottomSheet? = null
    private var server: FrigateServer? = null
    private var camera: String? = null
    private var eventId: String? = null
    /**
     * start and end are epoch seconds, while excerpt offsets are milliseconds counted from start.
     */
    private var start = 0L
    private var end = 0L
    /**
     * The chosen part of the downloaded original, in milliseconds from its beginning. Null means
     * the whole period. It is internal so the time-row formatter can read it.
     */
    internal var excerpt: EventExcerptRange? = null
    private var periodExpanded = false
    /**
     * Written by the export job on the worker thread and read on the UI thread.
     */
    @Volatile
    private var exportId: String? = null

    /**
     * True from work() until its result is applied or cancel() runs. It keeps a second job from
     * starting.
     */
    private var busy = false
    private var reviewingConnection = false
    /**
     * Set by showFailure when the error allows a reconnect. It keeps ready() false and actions
     * disabled until onResume runs after the reconnect screen.
     */
    private var accessFailure = false
    private var transferring = false
    private lateinit var lock: BiometricAppLock
    /**
     * Job counter. work() increments it for each job and cancel() increments it to make the
     * running job stale. Workers and progress callbacks compare their captured value with it. It
     * is volatile because worker threads read it.
     */
    @Volatile
    private var generation = 0
    private var task: Future<*>? = null
    private var client: FrigateVideoClient? = null
    /**
     * The document currently being written. cancel() hands it to removeCreatedMediaDocument.
     */
    private var activeDocument: Uri? = null
    private var original: File? = null
    /**
     * Duration, size and modification time recorded when the original was prepared.
     * originalUnchanged() compares the size and time with the file on disk.
     */
    private var originalDurationMs = 0L
    private var originalLength = 0L
    private var originalModified = 0L
    private var cached: File? = null
    private var cachedLength = 0L
    private var cachedModified = 0L
    private var confirmation: androidx.appcompat.app.AlertDialog? = null
    /**
     * A document that has been picked but not yet written. It is kept across recreation through
     * the saved state.
     */
    private var pendingDestination: Uri? = null
    private val buttons = mutableListOf<View>()
    /**
     * A cancelled picker gives a null uri, so savePending returns at once. The call is posted so
     * it runs after the current callback returns.
     */
    private val document = registerForActivityResult(ActivityResultContracts.CreateDocument("video/mp4")) { uri ->
        pendingDestination = uri
        window.decorView.post { savePending() }
    }

    /**
     * Originals and trimmed excerpts live in separate cache subfolders. restoredFile only accepts
     * files from the folder it is given.
     */
    private val sourceDirectory get() = File(cacheDir, "frigate-video/originals")
    private val selectedDirectory get() = File(cacheDir, "frigate-video/excerpts")
    /**
     * An explicit event-export extra wins. Without it, the presence of an event extra counts as
     * event export.
     */
    private fun isEventExport() = intent.getBooleanExtra(
        "event-export",
        intent.hasExtra("event"),
    )

    /**
     * Identifies the downloaded source by server, camera, period and event. onCreate reuses a
     * saved original only when this string matches.
     */
    private fun sourceIdentity() = buildString {
        append("export-editor-v1:")
        append(mediaCacheIdentity(server!!, camera!!, start, end, eventId))
    }

    /**
     * Accepts only names shaped like Fenberix-<hex or dashes>.mp4 that resolve to a non-empty file
     * directly inside the directory. The canonical parent check rejects any path leading
     * elsewhere. In every other case it returns null.
     */
    private fun restoredFile(name: String?, directory: File): File? {
        val safeName = name.takeIf { it?.matches(Regex("Fenberix-[a-f0-9-]+\\.mp4")) == true }
        val file = safeName?.let(directory::resolve) ?: return null
        return file.takeIf {
            it.isFile && it.length() > 0 && it.canonicalFile.parentFile == directory.canonicalFile
        }
    }

    /**
     * Like sourceIdentity, but it also covers the excerpt, so a restored trimmed file is dropped
     * once the selection differs.
     */
    private fun cacheIdentity() = buildString {
        append("bounded-recording-v2:")
        append(mediaCacheIdentity(server!!, camera!!, start, end, eventId))
        append(':')
        append(VideoExcerptExport.identity(excerpt))
    }

    /**
     * Example: start 1000 s with excerpt 5000..20000 ms displays 1,005,000 to 1,020,000 ms. With
     * no excerpt the end falls back to end × 1000.
     */
    internal fun displayStartMs() = start * 1_000 + (excerpt?.startMs ?: 0L)
    internal fun displayEndMs() = excerpt?.let { start * 1_000 + it.endMs } ?: end * 1_000

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so the first inflation already uses the
        // chosen night mode.
        val appTheme = getSharedPreferences("fenberix-settings", MODE_PRIVATE)
            .getString("theme", "system")
        delegate.localNightMode = when (appTheme) {
            "light" -> AppCompatDelegate.MODE_NIGHT_NO
            "dark" -> AppCompatDelegate.MODE_NIGHT_YES
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }
        super.onCreate(savedInstanceState)
        val systemDark =
            resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        Appearance.loadPalette(getSharedPreferences("fenberix-settings", MODE_PRIVATE), systemDark)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = !Palette.dark
            isAppearanceLightNavigationBars = !Palette.dark
        }
        // An unknown server id closes the screen before any other state is set.
        server = FrigateServerStore(this).load()
            .firstOrNull { it.id == intent.getStringExtra("server") } ?: run {
                finish()
                return
            }
        // The camera name must be 1 to 128 letters, digits, underscores or dashes. It feeds the
        // cache identities and the camera key.
        camera = intent.getStringExtra("camera")?.takeIf {
            it.matches(Regex("[a-zA-Z0-9_-]{1,128}"))
        } ?: run {
            finish()
            return
        }
        // A saved origin takes precedence over the launch one. If the stored server now has a
        // different origin, the screen closes instead of loading from it.
        val launchedOrigin = savedInstanceState?.getString("origin")
            ?: intent.getStringExtra("origin")
        if (launchedOrigin != null && launchedOrigin != frigateServerUrl(server!!.baseUrl)) {
            finish()
            return
        }
        // Saved state always wins, because getLong on a non-null bundle is never null. Without
        // extras the period is the 60 seconds ending one second before now: at now = 10,000 s, end
        // is 9,999 and start is 9,939.
        end = savedInstanceState?.getLong("end") ?: intent.getLongExtra(
            "end",
            System.currentTimeMillis() / 1_000 - 1,
        )
        start = savedInstanceState?.getLong("start")
            ?: intent.getLongExtra("start", end - 60)
        // Demo mode only replaces the range on a fresh launch that carries no start extra.
        if (DemoMode.active && savedInstanceState == null &&
            !intent.hasExtra("start")
        ) {
            val range = DemoMode.recordingRange(camera!!)
            start = range.first
            end = range.second
        }
        // After recreation the saved event id is used even when it is null. changePeriod clears it
        // before recreate().
        eventId = if (savedInstanceState != null) savedInstanceState.getString("event")
            else intent.getStringExtra("event")
        // Saved state with a selection restores that selection; saved state without one means the
        // whole period. A fresh launch reads the selection from the intent, capped at
        // MAX_DURATION_MS. Any exception shows the invalid message and closes the screen.
        excerpt = try {
            if (savedInstanceState != null && savedInstanceState.containsKey("selectionStart")) {
                EventExcerptRange(
                    savedInstanceState.getLong("selectionStart"),
                    savedInstanceState.getLong("selectionEnd"),
                )
            } else if (savedInstanceState != null) {
                null
            } else {
                VideoExcerptExport.read(intent, EventExcerptRange.MAX_DURATION_MS)
            }
        } catch (_: Exception) {
            Toast.makeText(this, R.string.frigate_video_invalid, Toast.LENGTH_LONG).show()
            finish()
            return
        }
        periodExpanded = savedInstanceState?.getBoolean("periodExpanded") == true
        exportId = savedInstanceState?.getString("export")
        // Files are reused only when the identity string matches and the size and modification
        // time still agree. Otherwise they are forgotten and downloaded again later.
        if (savedInstanceState != null && savedInstanceState.getString("sourceIdentity") == sourceIdentity()) {
            original = restoredFile(savedInstanceState.getString("original"), sourceDirectory)
            originalDurationMs = savedInstanceState.getLong("originalDuration")
            originalLength = savedInstanceState.getLong("originalLength")
            originalModified = savedInstanceState.getLong("originalModified")
            // This comparison uses the length and time just restored, so it must follow those
            // reads.
            if (!originalUnchanged()) {
                original = null
                originalDurationMs = 0
            }
            // The trimmed file also needs a matching cacheIdentity, meaning the same source and
            // the same selection.
            if (savedInstanceState.getString("cacheIdentity") == cacheIdentity()) {
                cached = restoredFile(savedInstanceState.getString("cached"), selectedDirectory)
                cachedLength = savedInstanceState.getLong("cachedLength")
                cachedModified = savedInstanceState.getLong("cachedModified")
                if (!cachedUnchanged()) cached = null
            }
        }
        pendingDestination = savedInstanceState?.getString("destination")?.let(Uri::parse)
        // The unlock callback posts resumeExport to the next main-loop pass.
        lock = BiometricAppLock(this) { window.decorView.post { resumeExport() } }
        val ui = FrigateMediaUi(this, getString(R.string.frigate_video))
        body = ui.body
        // A changed excerpt deletes the trimmed file unless it is the original itself. It then
        // refreshes the time rows and the export availability.
        val exportEditor = ExportExcerptEditor(this, ::ready) { changedExcerpt ->
            if (excerpt != changedExcerpt) {
                cached?.takeIf { it != original }?.delete()
                cached = null
                excerpt = changedExcerpt
            }
            timesUpdate?.invoke()
            updateServerExportAvailability()
        }
        body.addView(exportEditor, LinearLayout.LayoutParams(-1, -2))
        editor = exportEditor
        // A 2 dp bar shown only while a job runs. progressFor switches it between indeterminate
        // and percent mode.
        transferLine = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            tag = "export-editor-progress"
            max = 100
            visibility = View.GONE
            progressTintList = android.content.res.ColorStateList.valueOf(Palette.accent)
            indeterminateTintList = android.content.res.ColorStateList.valueOf(Palette.accent)
            body.addView(this, LinearLayout.LayoutParams(-1, ui.dp(2)))
        }
        val label = intent.getStringExtra("label") ?: camera!!
        body.addView(ui.row(label, R.drawable.ic_videocam, "Frigate · ${server!!.name}"))

        // The period panel holds the time rows, the server export row and the export check row. It
        // is always hidden for event exports.
        val details = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            tag = "frigate-video-details"
            visibility = if (isEventExport() || !periodExpanded) View.GONE else View.VISIBLE
        }
        // Each time row adds its refresh callback here, and timesUpdate runs them all.
        val updates = mutableListOf<() -> Unit>()
        val timeRow = LinearLayout(this).apply {
            addView(
                timeButton(ui, updates, R.string.frigate_video_start, true),
                LinearLayout.LayoutParams(0, -2, 1f),
            )
            View(context).apply {
                setBackgroundColor(Palette.divider)
                addView(this, LinearLayout.LayoutParams(1, -1))
            }
            addView(
                timeButton(ui, updates, R.string.frigate_video_end, false),
                LinearLayout.LayoutParams(0, -2, 1f),
            )
        }
        timesUpdate = { updates.forEach { it() } }
        details.addView(ui.group(timeRow).apply { tag = "frigate-video-period-group" })

        ui.section(getString(R.string.frigate_media_actions))
        val fileActions = mutableListOf<View>()
        // Save first ensures a local file, then opens the picker. The chosen uri comes back
        // through document and savePending.
        action(ui, details, fileActions, R.string.frigate_video_save, R.drawable.ic_plugin_download, "frigate-video-save") {
            video { document.launch("Fenberix-$start.mp4") }
        }
        action(ui, details, fileActions, R.string.frigate_video_share, R.drawable.ic_media_share, "frigate-video-share") {
            video { file ->
                startActivity(Intent.createChooser(
                    FrigateVideoSharing.intent(this, file),
                    getString(R.string.frigate_video_share),
                ))
            }
        }
        action(
            ui, details, fileActions, R.string.frigate_video_export,
            R.drawable.ic_source_shinobi, "frigate-video-export",
        ) {
            // Server export needs a whole-period selection and a valid, permitted interval, and it
            // asks for confirmation. Any earlier dialog is dismissed so only one is tracked.
            if (!canExportOnServer() || interval() == null) return@action
            confirmation?.dismiss()
            confirmation = androidx.appcompat.app.AlertDialog.Builder(this)
                .setMessage(R.string.frigate_video_confirm)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.frigate_video_export) { _, _ ->
                    val range = interval() ?: return@setPositiveButton
                    // The id is stored before polling, so the check row can resume waiting if
                    // polling ends without completion.
                    work { client ->
                        val id = client.export(camera!!, range)
                        exportId = id
                        waitForExport(client, id)
                    }
                }.create().also(androidx.appcompat.app.AlertDialog::show)
        }
        body.addView(ui.group(*fileActions.toTypedArray()).apply { tag = "frigate-video-actions-group" })

        // Only acts when an export id exists, and then polls again in a new job.
        exportCheck = ui.row(getString(R.string.frigate_video_check), R.drawable.ic_refresh) {
            exportId?.let { id -> work { client -> waitForExport(client, id) } }
        }.apply {
            tag = "frigate-video-check"
            isVisible = exportId != null
            details.addView(this)
        }
        // Added to buttons so work() disables it while busy.
        buttons += requireNotNull(exportCheck)

        body.addView(ui.row(
            getString(R.string.frigate_media_period),
            R.drawable.ic_pro_history,
        ) {
            // The toggle does nothing in event mode, where the row is also hidden.
            if (!isEventExport()) {
                periodExpanded = !periodExpanded
                details.isVisible = periodExpanded
            }
        }.apply {
            tag = "frigate-video-details-toggle"
            isVisible = !isEventExport()
        })
        body.addView(details)

        status = ui.text("", 13).apply {
            tag = "frigate-video-status"
            setPadding(ui.dp(4), ui.dp(12), ui.dp(4), 0)
            body.addView(this)
        }
        retryAction = ui.row(getString(R.string.connection_retry), R.drawable.ic_refresh) {
            // Retry does nothing while a job runs or the screen is not ready. Otherwise it clears
            // the status and restarts the preview.
            if (!busy && ready()) {
                status?.text = ""
                retryAction?.isVisible = false
                startPreview()
            }
        }.apply {
            tag = "frigate-video-retry"
            isVisible = false
            body.addView(this)
        }
        // Opens server settings for this server. reviewingConnection lets onResume clear the
        // access failure when the user returns.
        reconnectAction = ui.row(getString(R.string.connection_reconnect), R.drawable.ic_settings) {
            if (!lock.locked) {
                reviewingConnection = true
                startActivity(Intent(this, FrigateServersActivity::class.java).putExtra(
                    "frigate-reconnect-id", server!!.id,
                ))
            }
        }.apply {
            tag = "frigate-video-reconnect"
            isVisible = false
            body.addView(this)
        }
        cancelAction = ui.row(getString(R.string.frigate_video_cancel), R.drawable.ic_stop) {
            // The message is picked before cancel(), because cancel() resets transferring.
            val message = if (transferring) R.string.media_transfer_cancelled
            else R.string.frigate_video_stopped
            clearPendingDestination()
            cancel()
            status?.setText(message)
            editor?.showCancelled(message)
            status?.isVisible = false
            retryAction?.isVisible = true
        }.apply {
            tag = "frigate-video-cancel"
            isVisible = false
            body.addView(this)
            ((getChildAt(1) as LinearLayout).getChildAt(0) as TextView).tag = "frigate-video-cancel-label"
        }
        // The editor's own recovery button reuses the retry row's click handler.
        editor?.setRecovery("frigate-video-retry") { retryAction?.performClick() }
        editor?.availabilityChanged = { updateServerExportAvailability() }
        updateServerExportAvailability()
        ui.install()
        lock.protectContent()
    }

    /**
     * Tapping opens a date sheet and then a time sheet. The picked day keeps the current hour and
     * minute before the time sheet refines it, and the result goes to changePeriod.
     */
    private fun timeButton(
        ui: FrigateMediaUi,
        updates: MutableList<() -> Unit>,
        label: Int,
        first: Boolean,
    ): LinearLayout {
        val row = ui.row(getString(label), R.drawable.ic_pro_history, " ") {}
            .apply { tag = if (first) "frigate-video-start" else "frigate-video-end" }
        row.setOnClickListener {
            val initial = Calendar.getInstance().apply {
                timeInMillis = if (first) displayStartMs() else displayEndMs()
            }
            periodSheet = TimelineDateSheet(
                this, initial.timeInMillis, android.R.string.ok,
            ) { day ->
                val hour = initial[Calendar.HOUR_OF_DAY]
                val minute = initial[Calendar.MINUTE]
                // Hour and minute are read before the picked day replaces timeInMillis, then
                // written back onto that day.
                initial.timeInMillis = day
                initial[Calendar.HOUR_OF_DAY] = hour
                initial[Calendar.MINUTE] = minute
                periodSheet = FrigateTimeSheet(
                    this, getString(label), initial.timeInMillis,
                ) { changePeriod(first, it) }
                    .also(SelectionBottomSheet::show)
            }.also(SelectionBottomSheet::show)
        }

        // Run once now to fill the row, and later through timesUpdate.
        val update = FrigateVideoTimeButtonUpdate(this, first, row, label)
        updates += update
        update()
        buttons += row
        return row
    }

    private fun action(
        ui: FrigateMediaUi,
        details: LinearLayout,
        fileActions: MutableList<View>,
        label: Int,
        icon: Int,
        tag: String,
        click: () -> Unit,
    ) {
        // Only the server export row gets the local-only footnote and is placed in the period
        // panel. The other rows go to the actions group. Every row joins buttons so jobs can
        // disable it.
        val footnote = if (tag == "frigate-video-export") {
            getString(R.string.excerpt_local_only)
        } else {
            ""
        }
        ui.row(getString(label), icon, footnote, click).apply {
            this.tag = tag
            if (tag == "frigate-video-export") {
                serverExportRow = this
                details.addView(ui.group(this))
            } else fileActions += this
            buttons += this
        }
    }

    /**
     * Passes the picked but unwritten document to removeCreatedMediaDocument before forgetting it.
     */
    private fun clearPendingDestination() {
        pendingDestination?.let { removeCreatedMediaDocument(this, it) }
        pendingDestination = null
    }

    /**
     * Builds the new period from the displayed bounds, so a trimmed selection becomes the new
     * period. Example: start 1000 s with excerpt 5000..20000 ms, then a new end of 1,030,000 ms,
     * gives start 1005 and end 1030. All source state is dropped and recreate() reloads with no
     * selection.
     */
    private fun changePeriod(first: Boolean, changed: Long) {
        val oldStart = displayStartMs() / 1_000
        val oldEnd = displayEndMs() / 1_000
        clearPendingDestination()
        cancel()
        start = if (first) changed / 1_000 else oldStart
        end = if (first) oldEnd else changed / 1_000
        eventId = null
        cached = null
        original = null
        originalDurationMs = 0
        excerpt = null
        exportId = null
        editor?.close()
        editor = null
        recreate()
    }

    /**
     * Server export covers the whole period. It is only offered outside event mode, and only with
     * no selection or a selection spanning exactly 0..(end − start) × 1000 ms that also equals the
     * downloaded duration. Example: a 60 s period needs 0..60,000 ms and originalDurationMs
     * 60,000.
     */
    private fun canExportOnServer() =
        !isEventExport() && excerpt.let { selection ->
            selection == null || selection.startMs == 0L && selection.endMs == (end - start) * 1_000 &&
                originalDurationMs == selection.endMs
        }

    private fun updateServerExportAvailability() {
        serverExportRow?.let { row ->
            row.isEnabled = canExportOnServer() && !busy && !accessFailure
            row.alpha = if (row.isEnabled) 1f else 0.5f
            // The local-only footnote is visible exactly when server export is not allowed.
            row.findViewWithTag<TextView>("row-value")
                ?.isVisible = !canExportOnServer()
        }
        editor?.setBusy(busy)
        // Save and share need an editor selection and an intact original, besides being idle
        // without an access failure.
        val original = editor?.selection != null && originalUnchanged()
        buttons.filter {
            it.tag == "frigate-video-save" || it.tag == "frigate-video-share"
        }.forEach { it.isEnabled = original && !busy && !accessFailure }
    }

    private fun startPreview() {
        if (!ready() || busy) return
        ensureOriginal { file ->
            if (!ready()) return@ensureOriginal
            editor?.showSource(file, sourceIdentity(), originalDurationMs, excerpt)
            editor?.resume()
        }
    }

    /**
     * Returns null and shows the invalid message when FrigateVideoInterval rejects the period. It
     * also returns null, with no message here, when either PremiumRuntime check fails.
     */
    private fun interval(): FrigateVideoInterval? {
        val range = runCatching { FrigateVideoInterval(start, end) }.getOrElse {
            status?.setText(R.string.frigate_video_invalid)
            return null
        }
        return range.takeIf {
            PremiumRuntime.history(this, start * 1_000) &&
                PremiumRuntime.camera(
                    this,
                    CameraArrangement.key("frigate", server!!.baseUrl, camera!!),
                )
        }
    }

    /**
     * A trimmed file counts only while it exists, is 1 byte to 250 MiB, and keeps its recorded
     * size and modification time.
     */
    private fun cachedUnchanged(): Boolean {
        val file = cached ?: return false
        return file.isFile && file.length() in 1L..250L * 1024 * 1024 &&
            file.length() == cachedLength && file.lastModified() == cachedModified
    }

    /**
     * The same check for the original, bounded by FrigateVideoClient.MAX_BYTES.
     */
    private fun originalUnchanged(): Boolean {
        val file = original ?: return false
        return file.isFile && file.length() in 1L..FrigateVideoClient.MAX_BYTES &&
            file.length() == originalLength && file.lastModified() == originalModified
    }

    /**
     * Calls complete at once with a still-valid original. Otherwise it downloads, prepares and
     * measures the period in one job. A trimmed file is deleted first, since it was cut from the
     * old source.
     */
    private fun ensureOriginal(complete: (File) -> Unit) {
        if (!ready() || busy || interval() == null) return
        original?.takeIf { originalUnchanged() && originalDurationMs > 0 }?.let {
            complete(it)
            return
        }
        cached?.delete()
        cached = null
        var file: File? = null
        var prepared: File? = null
        var preparedDurationMs = 0L
        val identity = sourceIdentity()
        // work() will give this job generation + 1. prepare's stop check compares against that
        // value, so a later cancel() or job stops it.
        val request = generation + 1
        work(
            done = {
                if (identity == sourceIdentity()) {
                    original = prepared
                    originalDurationMs = preparedDurationMs
                    originalLength = prepared?.length() ?: 0
                    originalModified = prepared?.lastModified() ?: 0
                    prepared?.let(complete)
                } else {
                    prepared?.delete()
                    Unit
                }
            },
            onDiscard = {
                file?.delete()
                if (prepared != file) prepared?.delete()
            },
            fallback = R.string.export_editor_load_failed,
        ) { client ->
            val root = File(cacheDir, "frigate-video")
            cleanupMediaCache(root)
            file = client.download(
                camera!!,
                FrigateVideoInterval(start, end),
                eventId,
                sourceDirectory,
            )
            // prepare may return the downloaded file itself or a new one. The download is deleted
            // afterwards only when they differ.
            prepared = EditableVideoSource.prepare(this, requireNotNull(file), sourceDirectory) {
                request != generation || !savedAccess() || !PremiumRuntime.history(
                    this,
                    start * 1_000,
                    false,
                ) || !PremiumRuntime.camera(
                    this,
                    CameraArrangement.key("frigate", server!!.baseUrl, camera!!),
                    false,
                )
            }
            preparedDurationMs = LocalVideoExcerptClipper.durationMs(requireNotNull(prepared))
            // Sources shorter than 250 ms or longer than MAX_DURATION_MS fail. A restored
            // selection must fit inside the measured duration.
            require(preparedDurationMs in 250L..EventExcerptRange.MAX_DURATION_MS) { "Unsupported media duration" }
            excerpt?.let { require(it.validFor(preparedDurationMs)) { "Selection outside original media" } }
            if (file != prepared) file?.delete()
            ""
        }
    }

    /**
     * Resolves the file to save or share from the editor selection, then the stored excerpt, then
     * the whole original. A full-length range uses the original directly. Otherwise a still-valid
     * trimmed file is reused, or a new clip is cut in a job.
     */
    private fun video(complete: (File) -> Unit) {
        if (!ready() || busy) return
        ensureOriginal { source ->
            if (!ready() || busy) return@ensureOriginal
            val range = editor?.selection ?: excerpt
            ?: EventExcerptRange(0, originalDurationMs)
            if (!range.validFor(originalDurationMs)) {
                status?.setText(R.string.frigate_video_invalid)
                return@ensureOriginal
            }
            // A different range makes the trimmed file stale, so it is deleted before excerpt is
            // updated.
            if (excerpt != range) {
                cached?.delete()
                cached = null
            }
            excerpt = range
            cached?.takeIf { cachedUnchanged() }?.let {
                complete(it)
                return@ensureOriginal
            }
            cached = null
            if (range.startMs == 0L && range.endMs == originalDurationMs) {
                complete(source)
                return@ensureOriginal
            }
            var file: File? = null
            // Captured as the id work() will assign, so the clipper stops once this job is stale.
            val request = generation + 1
            work(
                done = {
                    cached = file
                    cachedLength = file?.length() ?: 0
                    cachedModified = file?.lastModified() ?: 0
                    file?.let(complete)
                },
                onDiscard = { file?.delete() },
                fallback = R.string.export_editor_cut_failed,
            ) {
                file = LocalVideoExcerptClipper.clip(
                    this, source, range, selectedDirectory,
                ) {
                    request != generation || !savedAccess() || !PremiumRuntime.history(
                        this,
                        start * 1_000,
                        false,
                    ) || !PremiumRuntime.camera(
                        this,
                        CameraArrangement.key("frigate", server!!.baseUrl, camera!!),
                        false,
                    )
                }
                ""
            }
        }
    }

    /**
     * Polls up to 30 times, two seconds apart (about a minute), and returns the pending text if
     * the export is still not done. A cancel, interrupt or lost access throws, so work() discards
     * the result.
     */
    private fun waitForExport(client: FrigateVideoClient, id: String): String {
        val request = generation
        // Posted because this runs on the worker thread.
        runOnUiThread {
            if (request == generation && busy && ready()) {
                status?.setText(R.string.frigate_video_waiting)
            }
        }
        repeat(30) {
            if (request != generation || Thread.currentThread().isInterrupted ||
                !savedAccess()
            ) {
                throw IOException("Source changed or cancelled")
            }
            if (client.exportComplete(camera!!, id)) {
                return getString(R.string.frigate_video_complete)
            }
            Thread.sleep(2_000)
        }
        return getString(R.string.frigate_video_pending)
    }

    /**
     * Compares the in-memory server with the freshly loaded stored entry. Any exception from
     * loading or comparing counts as no access.
     */
    private fun savedAccess() = runCatching {
        sameFrigateRecordingAccess(
            server!!,
            FrigateServerStore(this).load().firstOrNull { it.id == server!!.id },
        )
    }.getOrDefault(false)

    /**
     * The gate for starting every job and applying every result: no access failure, unlocked, not
     * finishing, resumed, unchanged stored access, and both PremiumRuntime checks passing.
     */
    private fun ready() = !accessFailure && !lock.locked && !isFinishing &&
        lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && savedAccess() &&
        PremiumRuntime.history(this, start * 1_000, false) &&
        PremiumRuntime.camera(
            this,
            CameraArrangement.key("frigate", server!!.baseUrl, camera!!),
            false,
        )

    /**
     * Runs action on the worker thread with a new client and shows its returned string as status.
     * On success done runs, and if done throws, the error is shown with fallback. A failure or a
     * stale result runs onDiscard instead.
     */
    private fun work(
        done: (String) -> Unit = {},
        onDiscard: () -> Unit = {},
        @StringRes fallback: Int = R.string.frigate_video_failed,
        action: (FrigateVideoClient) -> String,
    ) {
        // Only one job at a time, and only while ready.
        if (busy || !ready()) return
        val request = ++generation
        busy = true
        transferring = false
        editor?.setBusy(true)
        editor?.showLoading(R.string.frigate_video_working)
        retryAction?.isVisible = false
        transferLine?.apply {
            isIndeterminate = true
            progress = 0
            isVisible = true
        }
        cancelAction?.findViewWithTag<TextView>("frigate-video-cancel-label")
            ?.setText(R.string.frigate_video_cancel)
        // All rows are disabled while busy. updateServerExportAvailability reapplies the finer
        // rules once the job ends.
        buttons.forEach { it.isEnabled = false }
        status?.setText(R.string.frigate_video_working)
        status?.isVisible = false
        cancelAction?.isVisible = true
        val serverSnapshot = server!!
        val progress = progressFor(request, saving = false)
        val nextClient = FrigateVideoClient(serverSnapshot, this, progress = progress)
        // Kept so cancel() can close it from the UI thread.
        client = nextClient
        task = worker.submit {
            val result = runCatching {
                // Rechecked on the worker thread, since a cancel may land between submit and
                // start.
                if (request != generation || Thread.currentThread().isInterrupted ||
                    !savedAccess()
                ) {
                    throw IOException("Source changed or cancelled")
                }
                action(nextClient)
            }
            // The worker closes its own client whatever the outcome.
            nextClient.close()
            runOnUiThread {
                // A newer job, a cancel, or a screen that is no longer ready skips every UI update
                // and only cleans up.
                if (request == generation && ready()) {
                    client?.close()
                    client = null
                    busy = false
                    buttons.forEach { it.isEnabled = true }
                    updateServerExportAvailability()
                    transferLine?.isVisible = false
                    cancelAction?.isVisible = false
                    exportCheck?.isVisible = exportId != null
                    result.onSuccess {
                        status?.text = it
                        status?.isVisible = true
                        editor?.clearStatus()
                        runCatching { done(it) }
                            .onFailure { t -> showFailure(t, fallback) }
                    }
                    result.onFailure {
                        onDiscard()
                        showFailure(it, fallback)
                    }
                } else {
                    onDiscard()
                    // When the job is still current but the screen is not ready, busy is cleared
                    // so a later resume can start again.
                    if (request == generation) {
                        client = null
                        busy = false
                        // Only a lost server access closes the screen here.
                        if (!savedAccess()) finish()
                    }
                }
            }
        }
    }

    /**
     * Progress arrives from the worker and is ignored once the job is stale or the screen is
     * locked, finishing or not resumed. A null percent makes the bar indeterminate.
     */
    private fun progressFor(
        request: Int,
        saving: Boolean,
    ): (MediaTransferProgress) -> Unit = { transfer ->
        runOnUiThread {
            if (request == generation && busy && !isFinishing && !lock.locked &&
                lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            ) {
                // Marks a real transfer, so the cancel row switches its label and later its
                // message.
                transferring = true
                cancelAction?.findViewWithTag<TextView>("frigate-video-cancel-label")
                    ?.setText(R.string.media_transfer_cancel)
                status?.text = mediaTransferText(this, transfer, saving)
                transferLine?.let { line ->
                    line.isIndeterminate = transfer.percent == null
                    transfer.percent?.let(line::setProgress)
                }
            }
        }
    }

    private fun showFailure(
        error: Throwable,
        @StringRes fallback: Int = R.string.frigate_video_failed,
    ) {
        // Any cause of the type MediaSourceMissingException, among the causes
        // connectionFailureCauses returns, clears the trimmed file. HTTP 404 or 410 among them
        // shows the missing-media text.
        val causes = connectionFailureCauses(error)
        // A missing source makes the cached excerpt unusable.
        if (causes.any { it is MediaSourceMissingException }) cached = null
        // Reconnectable errors point the editor's button at the reconnect row. Other errors point
        // it at retry.
        accessFailure = connectionCanReconnect(error)
        val message = if (causes.any {
                it is FrigateHttpException && it.status in setOf(404, 410)
            }) {
            R.string.media_transfer_missing
        } else {
            mediaTransferFailureMessage(error, fallback)
        }
        status?.setText(message)
        status?.isVisible = false
        editor?.showFailure(
            message,
            if (accessFailure) R.string.connection_reconnect else R.string.connection_retry,
            if (accessFailure) "frigate-video-reconnect" else "frigate-video-retry",
        ) {
            (if (accessFailure) reconnectAction else retryAction)?.performClick()
        }
        // Both rows stay hidden; the editor's button triggers them through performClick.
        reconnectAction?.isVisible = false
        retryAction?.isVisible = false
        buttons.forEach { it.isEnabled = !accessFailure }
        updateServerExportAvailability()
    }

    /**
     * generation goes up first, so the running worker and its progress callbacks see themselves as
     * stale before the client is closed and the thread is interrupted.
     */
    private fun cancel() {
        generation++
        client?.close()
        client = null
        task?.cancel(true)
        task = null
        busy = false
        transferring = false
        activeDocument?.let { removeCreatedMediaDocument(this, it) }
        activeDocument = null
        buttons.forEach { it.isEnabled = true }
        updateServerExportAvailability()
        cancelAction?.isVisible = false
        transferLine?.isVisible = false
    }

    /**
     * Writes the picked document from the best local file. Lost access drops the document. Busy or
     * not ready leaves it pending for resumeExport. A changed original fails with a missing-source
     * error. With no usable file, it calls video() and runs again once the clip exists.
     */
    private fun savePending() {
        val uri = pendingDestination ?: return
        if (!savedAccess()) {
            pendingDestination = null
            removeCreatedMediaDocument(this, uri)
            return
        }
        if (busy || !ready()) return
        if (!originalUnchanged()) {
            cached?.delete()
            cached = null
            original = null
            originalDurationMs = 0
            clearPendingDestination()
            showFailure(
                MediaSourceMissingException(),
                R.string.export_editor_load_failed,
            )
            return
        }
        val selection = editor?.selection ?: excerpt
        val trimmed = cached?.takeIf { cachedUnchanged() }
        // The original is used directly only when the selection covers it exactly.
        val whole = original
            ?.takeIf { selection != null && selection.startMs == 0L && selection.endMs == originalDurationMs }
        val source = (trimmed ?: whole)?.takeIf { it.isFile && it.length() > 0 }
        if (source == null) {
            video { savePending() }
            return
        }
        // The uri moves from pending to active, so cancel() takes over its cleanup.
        pendingDestination = null
        activeDocument = uri
        // Matches the id work() assigns, so progress and the stop check follow this job.
        val request = generation + 1
        work(
            done = {
                activeDocument = null
                savedVideoConfirmation.show(uri, "video/mp4") { !busy && ready() }
            },
            onDiscard = { removeCreatedMediaDocument(this, uri) },
        ) {
            // Writes at most 250 MiB and stops when the job goes stale or access is lost.
            writeMediaDocument(
                this,
                uri,
                source,
                250L * 1024 * 1024,
                progressFor(request, saving = true),
            ) { request != generation || !savedAccess() }
            getString(R.string.frigate_video_saved)
        }
    }

    /**
     * Rechecks the stored server. A removed server closes the screen. Changed access drops the
     * files and either closes the screen on a new origin or recreates it.
     */
    override fun onResume() {
        super.onResume()
        server?.let { saved ->
            val current = runCatching {
                FrigateServerStore(this).load().firstOrNull { it.id == saved.id }
            }.getOrNull()
            if (current == null) {
                finish()
                return
            }
            if (!sameFrigateRecordingAccess(saved, current)) {
                // Changed access: drop the saved state and rebuild; a changed origin closes the screen.
                clearPendingDestination()
                cached = null
                original = null
                if (frigateServerUrl(saved.baseUrl) != frigateServerUrl(current.baseUrl)) {
                    finish()
                    return
                }
                recreate()
                return
            }
        }
        // Returning from the reconnect screen clears the access failure so the actions work again.
        if (reviewingConnection) {
            reviewingConnection = false
            accessFailure = false
            reconnectAction?.isVisible = false
            buttons.forEach { it.isEnabled = true }
            updateServerExportAvailability()
        }
        if (::lock.isInitialized) lock.onForeground()
    }

    /**
     * The first savePending deals with a pending document whose original is gone: it removes the
     * document and shows a failure. Only then does startPreview download again; the last call
     * writes a pending document when the original is intact.
     */
    private fun resumeExport() {
        if (!ready()) return
        if (pendingDestination != null && !originalUnchanged()) {
            savePending()
        }
        startPreview()
        savePending()
    }

    override fun onPostResume() {
        super.onPostResume()
        // Posted so it runs after resuming completes. The lock check covers an onCreate that
        // finished early.
        window.decorView.post { if (::lock.isInitialized) resumeExport() }
    }

    /**
     * Jobs and results require the RESUMED state, so any running job is cancelled here and sheets,
     * dialogs and the editor are paused or dismissed.
     */
    override fun onPause() {
        savedVideoConfirmation.dismiss()
        periodSheet?.dismiss()
        periodSheet = null
        editor?.pause()
        cancel()
        if (::lock.isInitialized) lock.onBackground()
        super.onPause()
    }

    /**
     * Files are saved by name only, together with size and modification time. The identities and
     * origin are written only when server and camera exist, so onCreate can compare them.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putLong("start", start)
        outState.putLong("end", end)
        outState.putString("event", eventId)
        outState.putString("export", exportId)
        (editor?.selection ?: excerpt)?.let {
            outState.putLong("selectionStart", it.startMs)
            outState.putLong("selectionEnd", it.endMs)
        }
        outState.putBoolean("periodExpanded", periodExpanded)
        outState.putString("original", original?.name)
        outState.putLong("originalDuration", originalDurationMs)
        outState.putLong("originalLength", originalLength)
        outState.putLong("originalModified", originalModified)
        outState.putString("cached", cached?.name)
        outState.putLong("cachedLength", cachedLength)
        outState.putLong("cachedModified", cachedModified)
        outState.putString("destination", pendingDestination?.toString())
        if (server != null && camera != null) {
            outState.putString("cacheIdentity", cacheIdentity())
            outState.putString("sourceIdentity", sourceIdentity())
            outState.putString("origin", frigateServerUrl(server!!.baseUrl))
        }
        super.onSaveInstanceState(outState)
    }

    /**
     * Closes the editor and dialogs, cancels any job, then stops the worker thread for good.
     */
    override fun onDestroy() {
        savedVideoConfirmation.dismiss()
        editor?.close()
        editor = null
        confirmation?.dismiss()
        confirmation = null
        cancel()
        worker.shutdownNow()
        super.onDestroy()
    }

    companion object {
        /**
         * Builds the launch intent. The origin extra lets onCreate refuse to open when the stored
         * server later points elsewhere. eventExport defaults to true whenever an event is given.
         */
        internal fun intent(
            context: Context,
            server: FrigateServer,
            camera: String,
            start: Long? = null,
            end: Long? = null,
            event: String? = null,
            label: String? = null,
            stream: String? = null,
            eventExport: Boolean = event != null,
        ) = Intent(context, FrigateVideoActivity::class.java)
            .putExtra("server", server.id)
            .putExtra("camera", camera)
            .putExtra("origin", frigateServerUrl(server.baseUrl))
            .putExtra("event-export", eventExport)
            .also { value -> start?.let { value.putExtra("start", it) } }
            .also { value -> end?.let { value.putExtra("end", it) } }
            .also { value -> event?.let { value.putExtra("event", it) } }
            .also { value -> label?.let { value.putExtra("label", it) } }
            .also { value -> stream?.let { value.putExtra("stream", it) } }
    }
}

/** Shows the start or end time of the period on its row. */
internal fun onCreateTimeButtonUpdate(activity: FrigateVideoActivity, first: Boolean, row: LinearLayout, label: Int) = with(activity) {
    // Uses the MEDIUM time style in demo mode or when an excerpt exists, and SHORT otherwise. The
    // date style is always SHORT.
    val value = DateFormat
        .getDateTimeInstance(
            DateFormat.SHORT,
            if (DemoMode.active || excerpt != null) DateFormat.MEDIUM
                else DateFormat.SHORT,
        )
        .format(Date(if (first) displayStartMs() else displayEndMs()))
    // Targets the value view of the row that timeButton created with a placeholder value. The
    // content description pairs the label with the formatted time.
    row.findViewWithTag<TextView>("row-value").text = value
    row.contentDescription = "${getString(label)}, $value"
}

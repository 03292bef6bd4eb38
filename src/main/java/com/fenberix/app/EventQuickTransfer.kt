/*
 * Runs a one-event video transfer: the event's files are fetched on a single background thread,
 * then either handed to a share chooser or written into a document the user creates through the
 * system picker. At most one Request is active at a time, and a Failure holds what the error sheet
 * shows and what Retry needs to restart. Each step that returns to the UI thread first checks that
 * its Request is still the active one and still authorized, so stale worker results are dropped.
 * Only the picker-outstanding flag is kept across activity recreation, through restore and
 * saveState.
 */
package com.fenberix.app

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.lifecycle.Lifecycle
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * allowed and locked gate every step. factory builds the transfer from the event and a validity
 * predicate; the default passes a no-op callback.
 */
internal class EventQuickTransfer(
    private val activity: ComponentActivity,
    private val allowed: (GalleryEvent) -> Boolean,
    private val locked: () -> Boolean,
    private val factory: (GalleryEvent, (GalleryEvent) -> Boolean) -> GalleryBatchTransfer =
        { _, valid -> GalleryBatchTransfer(activity, valid) { _, _ -> } },
) {
    // Snapshot of a failed request. It keeps share, thumbnail and the access predicate from the
    // start, so a retry can rebuild the same request without taking a new access snapshot.
    private data class Failure(
        val row: GalleryEvent,
        val share: Boolean,
        val thumbnail: Bitmap?,
        val access: () -> Boolean,
        val messageRes: Int,
        val network: Boolean,
        val retryable: Boolean,
    )

    // Mutable state for one transfer, changed on the UI thread. Callers compare its identity with
    // request to tell whether it is still the active one.
    private class Request(
        val row: GalleryEvent,
        val share: Boolean,
        val thumbnail: Bitmap?,
        val access: () -> Boolean,
    ) {
        /**
         * lateinit because factory may throw before it is assigned; closeTransfer checks
         * isInitialized for that case.
         */
        lateinit var transfer: GalleryBatchTransfer
        var files: List<File> = emptyList()
        var destination: Uri? = null
        /**
         * saved is set only after a successful save, so cancel does not delete that document.
         * saving blocks a second save, and fail uses it to choose the message.
         */
        var saved = false
        var saving = false

        fun closeTransfer() {
            if (::transfer.isInitialized) transfer.close()
        }
    }

    // A single thread, so fetches, saves and document removals run one at a time in the order they
    // were submitted.
    private val worker = Executors.newSingleThreadExecutor()
    private val confirmation = SavedVideoConfirmation(activity)
    // Volatile because current() reads it from the worker thread, both in the save-progress path
    // and through the transfer's validity predicate.
    @Volatile private var request: Request? = null
    private var failure: Failure? = null
    private var panel: SelectionBottomSheet? = null
    private var status: TextView? = null
    private var task: Future<*>? = null
    // pickerOutstanding survives recreation through saveState, but awaitingPicker and request do
    // not. After recreation, a picker result is consumed and then ignored.
    private var pickerOutstanding = false
    private var awaitingPicker = false
    @Volatile private var closed = false

    private val picker =
        activity.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
        ) { result ->
            if (!pickerOutstanding) return@registerForActivityResult
            pickerOutstanding = false
            val pending = awaitingPicker
            awaitingPicker = false
            val current = request
            if (!pending || current == null) return@registerForActivityResult
            val uri = result.data?.data
            if (result.resultCode != Activity.RESULT_OK || uri == null) {
                cancel()
                return@registerForActivityResult
            }
            // Only a content URI with a non-blank authority that does not start with this app's
            // package name is accepted as the destination.
            if (
                uri.scheme != ContentResolver.SCHEME_CONTENT ||
                uri.authority.isNullOrBlank() ||
                uri.authority!!.startsWith(activity.packageName)
            ) {
                fail(current, IOException("Invalid document destination"))
                return@registerForActivityResult
            }
            current.destination = uri
            // Posted so that resume runs after this callback returns. If the activity is not yet
            // RESUMED, resume returns early and the stored destination waits for a later resume
            // call.
            activity.window.decorView.post(::resume)
        }

    fun restore(state: Bundle?) {
        pickerOutstanding =
            state?.getBoolean(STATE_PICKER, false) == true
    }

    fun saveState(state: Bundle) {
        state.putBoolean(STATE_PICKER, pickerOutstanding)
    }

    // An exception thrown by allowed or by access counts as not authorized. A locked state
    // short-circuits before either of them runs.
    private fun authorized(row: GalleryEvent, access: () -> Boolean): Boolean =
        !locked() && runCatching { allowed(row) && access() }.getOrDefault(false)

    // False once close has run, once cancel or another request has replaced this one, while the
    // activity is finishing or destroyed, or when access has been lost.
    private fun current(candidate: Request): Boolean =
        !closed &&
            request === candidate &&
            !activity.isFinishing &&
            !activity.isDestroyed &&
            authorized(candidate.row, candidate.access)

    // Ignored silently while any request, error sheet or picker is pending. If the access snapshot
    // throws, the unavailable error is shown with Retry disabled.
    fun start(row: GalleryEvent, share: Boolean, thumbnail: Bitmap? = null) {
        if (
            closed ||
            request != null ||
            failure != null ||
            pickerOutstanding ||
            locked() ||
            !allowed(row)
        ) return
        val access = runCatching {
            GalleryBatchTransfer.accessSnapshot(activity, row)
        }.getOrNull()
        if (access == null || !authorized(row, access)) {
            showError(Failure(row, share, thumbnail, { false }, R.string.review_unavailable, false, false))
            return
        }
        startOwned(row, share, thumbnail, access)
    }

    // Shared by start and retry, so the gates are checked again here.
    private fun startOwned(
        row: GalleryEvent,
        share: Boolean,
        thumbnail: Bitmap?,
        access: () -> Boolean,
    ) {
        if (closed || request != null || pickerOutstanding || !authorized(row, access)) return
        // Clears any confirmation left from an earlier save before the new transfer begins.
        confirmation.dismiss()
        val current = Request(row, share, thumbnail, access)
        request = current
        try {
            // The transfer's predicate accepts only this event, and only while this request stays
            // current.
            current.transfer = factory(row) { record -> record == row && current(current) }
        } catch (error: Exception) {
            fail(current, error)
            return
        }
        showProgress(current, saving = false)
        task =
            worker.submit {
                val fetched =
                    runCatching { current.transfer.fetch(listOf(row)) }
                activity.runOnUiThread {
                    // A superseded request only has its transfer closed; the UI belongs to
                    // whatever replaced it.
                    if (request !== current) {
                        current.closeTransfer()
                        return@runOnUiThread
                    }
                    task = null
                    if (!current(current)) {
                        fail(current, IllegalStateException("Video access changed"))
                        return@runOnUiThread
                    }
                    fetched.onSuccess { files ->
                        current.files = files
                        runCatching {
                            if (share) {
                                // The files are retained before the chooser launches, and
                                // abandonUnlaunchedShare is called if launching throws. On
                                // success, finish closes the transfer.
                                val intent = current.transfer.shareIntent(files, single = true)
                                current.transfer.retainSharedFiles()
                                try {
                                    activity.startActivity(
                                        Intent.createChooser(
                                            intent,
                                            activity.getString(R.string.frigate_video_share),
                                        ),
                                    )
                                } catch (error: Exception) {
                                    current.transfer.abandonUnlaunchedShare()
                                    throw error
                                }
                                finish(current)
                            } else {
                                // Both flags are set before launch so the result callback accepts
                                // the result. hidePanel clears panel first, so the sheet's dismiss
                                // listener does nothing.
                                pickerOutstanding = true
                                awaitingPicker = true
                                hidePanel()
                                try {
                                    picker.launch(
                                        Intent(Intent.ACTION_CREATE_DOCUMENT)
                                            .addCategory(Intent.CATEGORY_OPENABLE)
                                            .setType(GalleryBatchTransfer.mime(files))
                                            .putExtra(Intent.EXTRA_TITLE, files.single().name),
                                    )
                                } catch (error: Exception) {
                                    pickerOutstanding = false
                                    awaitingPicker = false
                                    throw error
                                }
                            }
                        }.onFailure { error -> fail(current, error) }
                    }
                    fetched.onFailure { error -> fail(current, error) }
                }
            }
    }

    // Proceeds only once a destination is set, the picker has closed, no save is running, the app
    // is unlocked and the activity is RESUMED.
    fun resume() {
        val current = request ?: return
        if (
            awaitingPicker ||
            current.destination == null ||
            current.saving ||
            locked() ||
            !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        ) return
        if (!current(current)) {
            fail(current, IllegalStateException("Video access changed"))
            return
        }
        current.saving = true
        showProgress(current, saving = true)
        task =
            worker.submit {
                val saved =
                    runCatching {
                        // Each progress update hops to the UI thread and is dropped once the
                        // request is stale.
                        current.transfer.saveDocument(requireNotNull(current.destination), current.files) { progress ->
                            activity.runOnUiThread {
                                if (current(current)) {
                                    status?.text = mediaTransferText(activity, progress, saving = true)
                                }
                            }
                        }
                        // Throws IllegalStateException if access changed during the save, which
                        // turns the result into a failure.
                        check(current(current))
                    }
                activity.runOnUiThread {
                    if (request !== current) {
                        current.closeTransfer()
                        return@runOnUiThread
                    }
                    task = null
                    if (!current(current)) {
                        fail(current, IllegalStateException("Video access changed"))
                        return@runOnUiThread
                    }
                    saved.onSuccess {
                        val document = requireNotNull(current.destination)
                        val type = GalleryBatchTransfer.mime(current.files)
                        current.saved = true
                        finish(current)
                        // The confirmation receives an authorization check instead of a fixed
                        // value, so it can check access again later.
                        confirmation.show(document, type) { authorized(current.row, current.access) }
                    }
                    saved.onFailure { error -> fail(current, error) }
                }
            }
    }

    private fun showProgress(current: Request, saving: Boolean) {
        hidePanel()
        val ui = ConnectionFormUi(activity)
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(20), 0, ui.dp(20), ui.dp(20))
        }
        // The bar is indeterminate. Save progress appears only as text, written into status from
        // the progress callback.
        val progress = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            isIndeterminate = true
            indeterminateTintList = ColorStateList.valueOf(Palette.accent)
        }
        // -1 is MATCH_PARENT, so the bar spans the full width and is 3dp tall.
        content.addView(progress, LinearLayout.LayoutParams(-1, ui.dp(3)))
        val label =
            if (saving) activity.getString(R.string.media_transfer_save_percent, 0)
            else activity.getString(R.string.frigate_video_working)
        val text = ui.text(label).apply {
            tag = "event-quick-progress"
            setPadding(0, ui.dp(12), 0, ui.dp(12))
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        status = text
        content.addView(text)
        content.addView(
            ui.action(
                activity.getString(R.string.media_transfer_cancel),
                primary = true,
            ) {
                cancel()
                message(R.string.media_transfer_cancelled)
            }.apply { tag = "event-quick-cancel" },
        )
        val sheet =
            SelectionBottomSheet(
                activity,
                activity.getString(
                    if (current.share) R.string.frigate_video_share
                    else R.string.frigate_video_save,
                ),
                content,
            )
        panel = sheet
        // Acts only while this sheet is still the panel. A user dismissal cancels the request,
        // except while the document picker is open.
        sheet.setOnDismissListener {
            if (panel === sheet) {
                panel = null
                status = null
                if (request === current && !awaitingPicker) cancel()
            }
        }
        protect(sheet)
        sheet.show()
    }

    // References are cleared before dismiss, so the dismissed sheet's listener sees it is no
    // longer current.
    private fun hidePanel() {
        val current = panel
        panel = null
        status = null
        current?.dismiss()
    }

    // Copies FLAG_SECURE from the activity window to the sheet's own window.
    private fun protect(sheet: SelectionBottomSheet) {
        if ((activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) != 0)
            sheet.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    // The success path. Unlike cancel, it never deletes the destination document.
    private fun finish(current: Request) {
        if (request !== current) return
        request = null
        task = null
        awaitingPicker = false
        hidePanel()
        current.closeTransfer()
    }

    // Picks the message. Unreachable gives review_unavailable. A network error while fetching
    // gives the network hint, but the same error while saving falls through to
    // mediaTransferFailureMessage. Retry is offered only if the event is reachable and
    // eventTransferCanRetry accepts the error.
    private fun fail(current: Request, error: Throwable) {
        if (request !== current) return
        val reachable = authorized(current.row, current.access)
        val kind = connectionFailureKind(error)
        val network = reachable && kind == ConnectionFailureKind.NETWORK
        val messageRes =
            when {
                !reachable -> R.string.review_unavailable
                network && !current.saving -> R.string.event_transfer_network_hint
                else -> mediaTransferFailureMessage(error, R.string.gallery_selection_failed)
            }
        val failed = Failure(
            current.row,
            current.share,
            current.thumbnail,
            current.access,
            messageRes,
            network,
            reachable && eventTransferCanRetry(error),
        )
        // cancel runs first, which deletes an unsaved destination document. The sheet is skipped
        // when closed, when locked, when the activity is not RESUMED, or when the failure was a
        // cancellation.
        cancel()
        if (
            closed ||
            locked() ||
            !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) ||
            kind == ConnectionFailureKind.CANCELLED
        ) return
        showError(failed)
    }

    // Setting failure blocks start until the sheet is dismissed or Retry is used. Retry is enabled
    // only if access still holds at this moment.
    private fun showError(initial: Failure) {
        if (closed || locked() || activity.isFinishing || activity.isDestroyed) return
        hidePanel()
        failure = initial
        val sheet =
            EventTransferErrorSheet(
                activity,
                initial.row,
                initial.share,
                initial.thumbnail,
                initial.messageRes,
                initial.network,
                initial.retryable && authorized(initial.row, initial.access),
                onRetry = { retry(initial) },
                onCancel = { if (failure === initial) cancel() },
            )
        panel = sheet
        sheet.setOnDismissListener {
            if (panel === sheet) {
                panel = null
                if (failure === initial) failure = null
            }
        }
        protect(sheet)
        sheet.show()
    }

    // If access was lost since the failure, the sheet is replaced by a non-retryable unavailable
    // error instead of restarting.
    private fun retry(initial: Failure) {
        if (
            failure !== initial ||
            request != null ||
            pickerOutstanding ||
            closed ||
            locked() ||
            !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) ||
            !initial.retryable
        ) return
        if (!authorized(initial.row, initial.access)) {
            showError(
                initial.copy(
                    messageRes = R.string.review_unavailable,
                    network = false,
                    retryable = false,
                ),
            )
            return
        }
        failure = null
        hidePanel()
        startOwned(initial.row, initial.share, initial.thumbnail, initial.access)
    }

    // Safe to call when idle; it clears all state and interrupts a running task. Removal of a
    // created but unsaved document is queued on the worker, and runCatching absorbs the rejection
    // that execute throws once the worker has been shut down.
    fun cancel() {
        val current = request
        request = null
        failure = null
        awaitingPicker = false
        task?.cancel(true)
        task = null
        hidePanel()
        if (current != null) {
            current.closeTransfer()
            if (!current.saved) {
                current.destination?.let { destination ->
                    runCatching {
                        worker.execute { removeCreatedMediaDocument(activity, destination) }
                    }
                }
            }
        }
    }

    // A saved-video confirmation is dismissed on every stop, even while the picker is open.
    fun onStop() {
        confirmation.dismiss()
        // While the document picker is open, keep the request and its fetched files.
        if (!awaitingPicker) cancel()
    }

    // closed is set first so every pending callback and validity predicate fails current().
    // shutdown still lets the removal queued by cancel run.
    fun close() {
        closed = true
        cancel()
        confirmation.dismiss()
        worker.shutdown()
    }

    // A toast is skipped while the activity is finishing or destroyed.
    private fun message(@StringRes id: Int) {
        if (!activity.isFinishing && !activity.isDestroyed)
            Toast.makeText(activity, id, Toast.LENGTH_LONG).show()
    }

    companion object {
        /**
         * Bundle key for pickerOutstanding.
         */
        private const val STATE_PICKER = "event-quick-picker-outstanding"
    }
}

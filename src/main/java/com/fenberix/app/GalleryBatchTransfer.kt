/*
 * Stages up to 100 gallery events as media files in a cache folder, then copies them to a document
 * tree or a single document, or builds a share intent for them. fetch() runs once and must come
 * first: it downloads each row through its GalleryBatchSource, validates and renames each file,
 * and stores them as outputs that later steps recheck through selectedFiles. Public steps run one
 * at a time inside operation(). A close() during a step defers folder deletion until the step
 * ends, and a retained share skips deletion entirely.
 */
package com.fenberix.app

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.CancellationSignal
import android.provider.DocumentsContract
import androidx.core.content.FileProvider
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

internal class GalleryBatchTransfer internal constructor(
    private val context: Context,
    private val valid: (GalleryEvent) -> Boolean,
    private val progress: (Int, Int) -> Unit,
    private val source: (GalleryEvent) -> GalleryBatchSource,
) : Closeable {
    /**
     * Default sources come from savedSource, and each source's own access check re-runs the
     * caller's valid predicate for its row.
     */
    constructor(context: Context, valid: (GalleryEvent) -> Boolean, progress: (Int, Int) -> Unit) :
        this(context, valid, progress, { row -> savedSource(context, row) { valid(row) } })

    /**
     * The canonical cache path is used so the canonicalFile comparisons below are made against the
     * same form.
     */
    private val root = File(context.cacheDir.canonicalFile, "gallery-batch")
    /**
     * The batch folder itself is only created in fetch. Registering it in liveBatches keeps other
     * instances' cleanupExpired away from it, and expired cleanup runs only if the cache lock is
     * free right now, so construction never waits on another batch.
     */
    private val directory = File(root, "batch-${UUID.randomUUID()}").apply {
        check(parentFile.canonicalFile == root)
        liveBatches += absolutePath
        if (cacheLock.tryLock()) {
            runCatching { cleanupExpired(root) }
            cacheLock.unlock()
        }
    }
    @Volatile private var closed = false
    private val lifecycle = Any()
    /**
     * Hooks that close() runs to interrupt blocking work: cancel wrappers for sources, the
     * tree-listing cancellation and open output streams; guarded by lifecycle.
     */
    private val cancellables = mutableSetOf<Closeable>()
    /**
     * True while an operation() block runs; close() defers clearing outputs and deleting the
     * folder while it is set.
     */
    private var busy = false
    private var fetched = false
    /**
     * When true, close() and endOperation keep the folder so files already shared stay readable;
     * set by retainSharedFiles and cleared by abandonUnlaunchedShare.
     */
    private var retained = false
    private var preparedShare = false
    /**
     * size is recorded right after staging so selectedFiles can detect a file that changed since.
     */
    private data class Output(
        val row: GalleryEvent,
        val reader: GalleryBatchSource,
        val file: File,
        val size: Long,
    )
    private var outputs = emptyList<Output>()

    private fun active() = checkMediaCopyActive { closed }

    /**
     * Access holds only if the caller's predicate and the source's current() both return true; an
     * exception from either counts as false and becomes IOException("Gallery access changed").
     */
    private fun checkRow(row: GalleryEvent, reader: GalleryBatchSource) {
        active()
        if (!runCatching { valid(row) && reader.current() }.getOrDefault(false)) {
            throw IOException("Gallery access changed")
        }
    }

    /**
     * Registering under the lifecycle lock means a resource added after close() is closed at once
     * and the call fails, so nothing escapes cancellation.
     */
    private fun <T : Closeable> track(value: T): T {
        synchronized(lifecycle) {
            if (closed) {
                runCatching { value.close() }
                throw InterruptedIOException("Gallery transfer cancelled")
            }
            cancellables += value
        }
        return value
    }

    private fun untrack(value: Closeable) = synchronized(lifecycle) { cancellables -= value }

    /**
     * check(!busy) throws IllegalStateException if another step is running. Whether the block
     * returns or throws, endOperation decides whether the folder must be deleted here, because a
     * close() that arrived mid-step left that job undone.
     */
    private fun <T> operation(block: () -> T): T {
        synchronized(lifecycle) {
            active()
            check(!busy)
            busy = true
        }
        val result = try {
            block()
        } catch (error: Throwable) {
            if (endOperation()) runCatching { deleteOwned(directory) }
            throw error
        }
        if (endOperation()) runCatching { deleteOwned(directory) }
        return result
    }

    /**
     * Does the clean-up that close() skipped while busy, and returns true only when closed and no
     * share was retained.
     */
    private fun endOperation(): Boolean = synchronized(lifecycle) {
        busy = false
        if (closed) {
            outputs = emptyList()
            liveBatches -= directory.absolutePath
        }
        closed && !retained
    }

    /**
     * Phase one creates and tracks a source per row and checks access after each. Phase two takes
     * the cache lock, makes the batch folder, and downloads the rows in order, reporting progress
     * as (done, total) from (0, n) to (n, n). Returns the staged files in row order.
     */
    fun fetch(rows: List<GalleryEvent>): List<File> = operation {
        validateSelection(rows)
        check(!fetched)
        fetched = true
        val ordered = rows.toList()
        val captured = ArrayList<Pair<GalleryEvent, GalleryBatchSource>>()
        val trackedCaptures = ArrayList<Closeable>()
        var locked = false
        try {
            for (row in ordered) {
                active()
                if (!valid(row)) throw IOException("Gallery access changed")
                val reader = source(row)
                captured += row to reader
                trackedCaptures += track(Closeable { reader.cancel() })
                checkRow(row, reader)
            }
            // Polls the lock every 100 ms rather than blocking, so a close() during the wait still
            // stops this fetch.
            while (!cacheLock.tryLock(100, TimeUnit.MILLISECONDS)) active()
            locked = true
            active()
            check(root.isDirectory || root.mkdirs())
            // mkdir fails if the folder already exists, so staging always starts from an empty
            // folder of this instance's own.
            check(directory.mkdir())
            progress(0, ordered.size)
            val prepared = ArrayList<Output>()
            for ((index, item) in captured.withIndex()) {
                // Every row is rechecked before each download, not just the current one, so losing
                // access to any item stops the whole batch.
                for (current in captured) checkRow(current.first, current.second)
                // Leave room in the shared cache for one more full-size file.
                require(cacheBytes(root) <= MAX_CACHE_BYTES - MAX_FILE_BYTES) { "Gallery cache budget exceeded" }
                val temporary = File(directory, "read-${index.toString().padStart(3, '0')}")
                check(temporary.mkdir())
                val download = item.second.download(temporary)
                checkRow(item.first, item.second)
                // The returned file must be a regular file directly inside its read folder, with
                // no link resolving elsewhere, and hold between 1 byte and 250 MiB.
                require(download.canonicalFile.parentFile == temporary.canonicalFile && download.isFile)
                require(download.canonicalFile == File(temporary.canonicalFile, download.name))
                require(download.length() in 1..MAX_FILE_BYTES)
                validateMedia(download)
                // For directory batch-<uuid> and index 0 this gives Fenberix-<uuid>-001.mp4, which
                // OUTPUT_NAME accepts. With at most 100 rows, three digits are enough.
                val destination = File(directory, "Fenberix-${directory.name.removePrefix("batch-")}-${(index + 1).toString().padStart(3, '0')}.${download.extension}")
                // Because row indexes are unique, an existing destination means the folder was
                // changed by something else, and the batch stops instead of overwriting.
                require(!destination.exists())
                check(download.renameTo(destination))
                deleteOwned(temporary)
                prepared += Output(item.first, item.second, destination, destination.length())
                progress(index + 1, ordered.size)
            }
            // Once every file is staged, all rows are checked again and the whole cache must fit
            // within 512 MiB before outputs is published.
            for (output in prepared) checkRow(output.row, output.reader)
            require(cacheBytes(root) <= MAX_CACHE_BYTES)
            outputs = prepared.toList()
        } catch (error: Throwable) {
            outputs = emptyList()
            captured.forEach { item -> runCatching { item.second.cancel() } }
            captured.forEach { item -> runCatching { item.second.close() } }
            runCatching { deleteOwned(directory) }
            captured.forEach { item -> runCatching { item.second.close() } }
            trackedCaptures.forEach(::untrack)
            if (locked) cacheLock.unlock()
            throw error
        }
        // On success the sources are closed and untracked and the cache lock is released.
        captured.forEach { item -> runCatching { item.second.close() } }
        trackedCaptures.forEach(::untrack)
        cacheLock.unlock()
        outputs.map(Output::file)
    }

    /**
     * The caller must pass exactly the staged files, in the same order, compared as absolute
     * paths. Each must still be a file of its recorded non-zero size, sit directly in the batch
     * folder, match OUTPUT_NAME, and have a row that passes checkRow.
     */
    private fun selectedFiles(files: List<File>): List<Output> {
        active()
        require(outputs.isNotEmpty() && files.size == outputs.size && files.map(File::getAbsoluteFile) == outputs.map { it.file.absoluteFile })
        outputs.forEach { output ->
            checkRow(output.row, output.reader)
            require(output.file.isFile && output.file.length() == output.size && output.size > 0 && output.file.canonicalFile == File(directory.canonicalFile, output.file.name))
            require(OUTPUT_NAME.matches(output.file.name))
        }
        return outputs.toList()
    }

    /**
     * The destination must be a content tree URI whose authority does not start with the app's
     * package name. Existing child ids are listed first, at most 10,000 of them, through a tracked
     * CancellationSignal so close() can abort the query.
     */
    fun save(treeUri: Uri, files: List<File>) = operation {
        require(treeUri.scheme == "content" && !treeUri.authority.isNullOrBlank() && !treeUri.authority!!.startsWith(context.packageName) && DocumentsContract.isTreeUri(treeUri)) {
            "Invalid document tree"
        }
        val selected = selectedFiles(files)
        val parent = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri))
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri))
        val existingIds = mutableSetOf<String>()
        val listing = CancellationSignal()
        track(Closeable { listing.cancel() }).also {
            try {
                context.contentResolver.query(children, arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID), null, null, null, listing)?.use { cursor ->
                    while (cursor.moveToNext()) {
                        active()
                        require(existingIds.size < 10_000)
                        existingIds += cursor.getString(0)
                    }
                } ?: throw IOException("Cannot inspect destination tree")
            } finally {
                untrack(it)
            }
        }
        // Documents created so far, removed newest first if any later step fails.
        val created = mutableListOf<Uri>()
        try {
            progress(0, selected.size)
            selected.withIndex().forEach { (index, output) ->
                for (active in selected) checkRow(active.row, active.reader)
                val document = DocumentsContract.createDocument(context.contentResolver, parent, mime(listOf(output.file)), output.file.name) ?: throw IOException("Cannot create media document")
                require(document.scheme == "content" && document.authority == treeUri.authority && DocumentsContract.isDocumentUri(context, document))
                val documentId = DocumentsContract.getDocumentId(document)
                // The provider must have made a new document, not returned the tree root, an
                // existing child or one already created here, so clean-up only ever deletes
                // documents this call made.
                require(documentId != DocumentsContract.getTreeDocumentId(treeUri) && documentId !in existingIds && created.none { DocumentsContract.getDocumentId(it) == documentId })
                created += document
                for (active in selected) checkRow(active.row, active.reader)
                var stream: Closeable? = null
                try {
                    // The abort probe turns true once closed or once the row loses access. The
                    // opener rechecks access and tracks the stream so close() can shut it, and the
                    // last lambda removes the document.
                    writeMediaDocument(output.file, MAX_FILE_BYTES, { closed || !runCatching { valid(output.row) && output.reader.current() }.getOrDefault(false) }, {
                        checkRow(output.row, output.reader)
                        context.contentResolver.openOutputStream(document, "wt")?.also { stream = track(it) }
                    }, { removeCreatedMediaDocument(context, document) })
                } finally {
                    stream?.let(::untrack)
                }
                for (active in selected) checkRow(active.row, active.reader)
                progress(index + 1, selected.size)
            }
            selected.forEach { output -> checkRow(output.row, output.reader) }
        } catch (error: Throwable) {
            created.asReversed().forEach { document -> removeCreatedMediaDocument(context, document) }
            throw error
        }
    }

    /**
     * Writes the one staged file (single() throws unless exactly one exists) to a caller-chosen
     * content URI outside the app's own authority. On failure the target document is removed and
     * the stream untracked before the error is rethrown.
     */
    fun saveDocument(uri: Uri, files: List<File>, progress: (MediaTransferProgress) -> Unit = {}): Unit = operation {
        require(uri.scheme == "content" && !uri.authority.isNullOrBlank() && !uri.authority!!.startsWith(context.packageName)) {
            "Invalid document destination"
        }
        val output = selectedFiles(files).single()
        var stream: Closeable? = null
        try {
            writeMediaDocument(output.file, MAX_FILE_BYTES, { closed || !runCatching { valid(output.row) && output.reader.current() }.getOrDefault(false) }, {
                checkRow(output.row, output.reader)
                context.contentResolver.openOutputStream(uri, "wt")?.also { stream = track(it) }
            }, { removeCreatedMediaDocument(context, uri) }, progress)
            checkRow(output.row, output.reader)
        } catch (error: Throwable) {
            try {
                removeCreatedMediaDocument(context, uri)
                throw error
            } finally {
                stream?.let(::untrack)
            }
        }
        stream?.let(::untrack)
    }

    /**
     * Builds FileProvider URIs for all staged files and lists each in ClipData so the read grant
     * covers every one. single requires exactly one file and uses ACTION_SEND; otherwise
     * ACTION_SEND_MULTIPLE is used. Setting preparedShare lets retainSharedFiles follow.
     */
    fun shareIntent(files: List<File>, single: Boolean = false): Intent = operation {
        val selected = selectedFiles(files)
        val sharedContext = if (DemoMode.active) context.createPackageContext(context.packageName, 0) else context
        val uris = ArrayList(selected.map { FileProvider.getUriForFile(sharedContext, "${context.packageName}.fileprovider", it.file) })
        val mimeTypes = selected.map { mime(listOf(it.file)) }.distinct().toTypedArray()
        val clip = ClipData("Fenberix", mimeTypes, ClipData.Item(uris.first()))
        uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
        selected.forEach { checkRow(it.row, it.reader) }
        val intent = (if (single) {
            require(uris.size == 1)
            Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.single())
        } else {
            Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        }).setType(mime(files)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.clipData = clip
        preparedShare = true
        intent
    }

    /**
     * Allowed only after shareIntent and with no step running. Touching the folder's modification
     * time restarts the 24-hour expiry window, and setting retained keeps the files after close().
     */
    fun retainSharedFiles() = synchronized(lifecycle) {
        active()
        check(!busy && preparedShare)
        selectedFiles(outputs.map(Output::file))
        check(directory.setLastModified(System.currentTimeMillis()))
        retained = true
    }

    /**
     * Clearing both flags means a later close() deletes the files, and retainSharedFiles can no
     * longer be called without a new shareIntent.
     */
    fun abandonUnlaunchedShare() = synchronized(lifecycle) {
        active()
        check(!busy)
        retained = false
        preparedShare = false
    }

    /**
     * Only the first call acts. Hooks are copied and cleared under the lock but closed outside it,
     * so a blocking cancel does not hold lifecycle. If a step is busy, clearing outputs,
     * unregistering and deleting are left to endOperation. A retained folder stays, no longer
     * live, for a later cleanupExpired.
     */
    override fun close() {
        val (activeCloseables, shouldDelete) = synchronized(lifecycle) {
            if (closed) return
            closed = true
            val activeCloseables = cancellables.toList().also { cancellables.clear() }
            if (!busy) {
                outputs = emptyList()
                liveBatches -= directory.absolutePath
            }
            activeCloseables to !(busy || retained)
        }
        activeCloseables.forEach { runCatching { it.close() } }
        if (shouldDelete) {
            runCatching { deleteOwned(directory) }
        }
    }

    companion object {
        /**
         * Fair and shared by every instance in the process. fetch holds it through the whole
         * staging phase, so cache-size checks do not race; constructors only try it.
         */
        private val cacheLock = ReentrantLock(true)
        /**
         * Absolute paths of batch folders whose instances have not finished closing;
         * cleanupExpired never deletes these.
         */
        private val liveBatches = ConcurrentHashMap.newKeySet<String>()
        /**
         * Matches the lowercase form produced by UUID.randomUUID().toString() after the batch-
         * prefix.
         */
        private val BATCH_NAME = Regex("batch-[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")
        private val OUTPUT_NAME = Regex("Fenberix-[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}-[0-9]{3}\\.(mp4|dav)")

        /**
         * Requires 1 to 100 rows with distinct keys, and an endTime that is null or finite and not
         * before startTime; startTime cannot be null here because GalleryEvent requires it.
         */
        internal fun validateSelection(rows: List<GalleryEvent>) {
            require(rows.size in 1..100)
            require(rows.map { it.key }.distinct().size == rows.size)
            rows.forEach { require(it.event.endTime == null || (it.event.endTime.isFinite() && it.event.endTime >= it.event.startTime!!)) }
        }

        /**
         * For example, [a.mp4, b.mp4] gives video/mp4 and [a.mp4, b.dav] gives
         * application/octet-stream; any other extension fails require.
         */
        internal fun mime(files: List<File>): String {
            require(files.isNotEmpty() && files.all { it.extension in setOf("mp4", "dav") })
            return if (files.all { it.extension == "mp4" }) "video/mp4" else "application/octet-stream"
        }

        private fun validateMedia(file: File) {
            when (file.extension) {
                "mp4" -> validateMp4File(file)
                "dav" -> validateDahuaDavFile(file)
                else -> throw IOException("Unsupported media file")
            }
        }

        /**
         * Legacy servers take the camera and id as they are when they lack an @ prefix; other
         * servers require and strip "@<server id>:". Camera and id must match their patterns, and
         * row.source must equal the review key for that server's base URL and camera. A result is
         * returned only when exactly one server matches; none or several give null.
         */
        internal fun frigateSource(servers: List<FrigateServer>, row: GalleryEvent): Pair<FrigateServer, String>? = servers.mapNotNull { server ->
            val prefix = "@${server.id}:"
            val camera = if (server.legacy) row.event.camera.takeUnless { it.startsWith("@") } else row.event.camera.takeIf { it.startsWith(prefix) }?.removePrefix(prefix)
            if (camera == null || !camera.matches(Regex("[a-zA-Z0-9_-]{1,128}"))) return@mapNotNull null
            val eventId = if (server.legacy) row.event.id.takeUnless { it.startsWith("@") } else row.event.id.takeIf { it.startsWith(prefix) }?.removePrefix(prefix)
            if (eventId == null || !eventId.matches(Regex("[a-zA-Z0-9_.-]{1,200}")) || row.source != eventReviewSourceKey(CameraArrangement.key("frigate", server.baseUrl, camera))) return@mapNotNull null
            server to camera
        }.singleOrNull()

        /**
         * A missing end means start + 30 s. The end is capped at one second before now but kept at
         * least one second after start, then the start is raised to leave at most one hour. For
         * start 1000 and end 10000 with now 20000, the result is (6400, 10000); with end null and
         * now 2000, it is (1000, 1030).
         */
        internal fun frigateInterval(event: NativeEvent, nowSeconds: Long = System.currentTimeMillis() / 1_000L): FrigateVideoInterval {
            val start = requireNotNull(event.startTime)
            require(start.isFinite() && start > 0.0 && start <= 9.223372036854776E15)
            val end = event.endTime ?: (start + 30.0)
            require(end.isFinite() && end > start && end <= 9.223372036854776E15)
            val boundedEnd = minOf(end.toLong(), nowSeconds - 1L)
                .coerceAtLeast(start.toLong() + 1L)
            return FrigateVideoInterval(maxOf(start.toLong(), boundedEnd - 3_600L), boundedEnd)
        }

        /**
         * Applies the same prefix rule as frigateSource and throws IllegalArgumentException when
         * the id has the wrong prefix or pattern.
         */
        internal fun frigateEventId(server: FrigateServer, event: NativeEvent): String {
            val prefix = "@${server.id}:"
            val eventId = if (server.legacy) {
                event.id.takeUnless { it.startsWith("@") }
            } else {
                event.id.takeIf { it.startsWith(prefix) }?.removePrefix(prefix)
            }
            require(eventId != null && eventId.matches(Regex("[a-zA-Z0-9_.-]{1,200}")))
            return eventId
        }

        /**
         * The event must belong to qualifiedCamera, with id "<qualifiedCamera>/<recordingId>" and
         * valid times. If recording items with that id exist, exactly one distinct match is
         * required, with the same start and covering the event's end. Otherwise, a matching
         * non-recording event on any page leads to eventReviewRecording over the recording
         * history, accepted only if it reaches the event's end.
         */
        internal fun exactProviderRecording(
            event: NativeEvent,
            camera: String,
            qualifiedCamera: String,
            pages: List<ProviderHistoryPage>,
        ): ProviderHistoryItem? {
            if (event.camera != qualifiedCamera || !event.id.startsWith("$qualifiedCamera/")) return null
            val start = event.startTime ?: return null
            if (!start.isFinite() || start < 0.0) return null
            val end = event.endTime ?: start
            if (!end.isFinite() || end < start) return null
            val recordingId = event.id.removePrefix("$qualifiedCamera/").takeIf(String::isNotEmpty)
                ?: return null
            val history = pages.flatMap(ProviderHistoryPage::recordings).filter { item ->
                item.camera == camera && item.recording
            }.distinct()
            history.filter { it.id == recordingId }.let { matches ->
                if (matches.isNotEmpty()) {
                    val selected = matches.singleOrNull() ?: return null
                    return selected.takeIf { it.start == start && start < it.end && it.end >= end }
                }
            }
            pages.forEach { page ->
                if (page.events.isEmpty()) return@forEach
                page.events.firstOrNull { item ->
                    !item.recording && item.camera == camera && item.id == recordingId && item.start == start
                } ?: return@forEach
                val adapted = eventReviewRecording(event, camera, ProviderHistoryPage(emptyList(), history))
                return adapted?.takeIf { it.end >= end }
            }
            return null
        }

        /**
         * Deletes only folders directly under a root that is its own canonical path, with a batch
         * name, no link in their path, not live, and a modification time of at least 1 that is
         * more than 24 hours before now.
         */
        internal fun cleanupExpired(root: File, now: Long = System.currentTimeMillis()) {
            if (!root.isDirectory || root.absoluteFile != root.canonicalFile) return
            root.listFiles().orEmpty().filter { BATCH_NAME.matches(it.name) && it.isDirectory && it.absoluteFile == it.canonicalFile && it.canonicalFile.parentFile == root.canonicalFile && it.absolutePath !in liveBatches && it.lastModified() >= 1L && it.lastModified() < now - TimeUnit.HOURS.toMillis(24) }.forEach(::deleteOwned)
        }

        /**
         * A path whose canonical form differs from its absolute form is removed as an entry only
         * and never traversed, so a link cannot lead deletion outside the cache.
         */
        private fun deleteOwned(file: File) {
            if (file.absoluteFile != file.canonicalFile) {
                file.delete()
                return
            }
            if (file.isDirectory) file.listFiles().orEmpty().forEach(::deleteOwned)
            file.delete()
        }

        /**
         * Walks at most 20,000 entries and four levels below root (batch folder, read folder,
         * file), rejecting any link. A missing root counts as zero bytes.
         */
        private fun cacheBytes(root: File): Long {
            var count = 0
            var bytes = 0L
            fun visit(file: File, depth: Int) {
                require(++count <= 20_000 && depth <= 4 && file.absoluteFile == file.canonicalFile)
                if (file.isDirectory) {
                    file.listFiles().orEmpty().forEach { visit(it, depth + 1) }
                } else {
                    // Comparing against the remaining budget instead of adding first keeps the
                    // running total from overflowing, and fails once it would pass 512 MiB.
                    require(file.isFile && file.length() <= MAX_CACHE_BYTES - bytes)
                    bytes += file.length()
                }
            }
            if (root.exists()) visit(root, 0)
            return bytes
        }

        /**
         * With 512 MiB total and 250 MiB per file, fetch requires at most 262 MiB in use before
         * each download.
         */
        const val MAX_FILE_BYTES = 250L * 1_048_576L
        const val MAX_CACHE_BYTES = 512L * 1_048_576L

        /**
         * Resolves the row's source once, failing if it is ambiguous, and closes it at once. The
         * returned probe calls current() on that closed source, treating any exception as no
         * access.
         */
        internal fun accessSnapshot(c: Context, row: GalleryEvent): () -> Boolean {
            val preflight = savedSource(c, row) { true }
            preflight.close()
            return { runCatching(preflight::current).getOrDefault(false) }
        }

        /**
         * Exactly one candidate must exist across provider cameras (matching qualified id, id
         * prefix and source key) and the row's single matching configured server; otherwise
         * IllegalArgumentException is thrown.
         */
        private fun savedSource(c: Context, row: GalleryEvent, allowed: () -> Boolean): GalleryBatchSource {
            val providerMatches = ProviderRepository.cameras(c).filter { camera ->
                camera.qualifiedId == row.event.camera && row.event.id.startsWith("${camera.qualifiedId}/") &&
                    row.source == eventReviewSourceKey(camera.key)
            }
            val frigateMatch = frigateSource(FrigateServerStore(c).load(), row)
            require(providerMatches.size + (if (frigateMatch != null) 1 else 0) == 1) {
                "Ambiguous gallery source"
            }
            return if (frigateMatch != null) {
                FrigateBatchSource(c, row, frigateMatch.first, frigateMatch.second, allowed)
            } else ProviderBatchSource(c, row, providerMatches.single(), allowed)
        }
    }
}

/**
 * Access needs the caller's predicate, the widget permission for key, a row that came from that
 * key, and a history check for the start time in milliseconds (12.5 s becomes 12500); any
 * exception counts as no access.
 */
internal fun batchAccess(c: Context, row: GalleryEvent, key: String, allowed: () -> Boolean) =
  runCatching {
    allowed() && CameraWidgetSources.allowed(c, key) && row.source == eventReviewSourceKey(key) &&
      PremiumRuntime.history(c, row.event.startTime!!.times(1000).toLong(), false)
  }.getOrDefault(false)

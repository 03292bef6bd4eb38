/*
 * Shows a paged list of photo and video files from an IpLiveMediaStore, filtered by kind, with
 * thumbnails decoded off the main thread and a per-file action sheet. Attaching creates a
 * single-thread worker and calls refresh, which lists files on the worker and rebuilds up to 20
 * rows on the main thread. addItem queues each row's thumbnail, and startThumbnails decodes the
 * queued batch as one worker task. Results come back to the main thread through a
 * GalleryThumbnailDelivery. A volatile generation counter, bumped by cancelThumbnailWork, lets
 * pending listing and thumbnail results see they are stale and recycle their bitmaps.
 * setThumbnailsActive pauses this work or resumes it.
 */
package com.fenberix.app

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.format.Formatter
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.TooltipCompat

import java.io.File
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Future
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

internal class IpLiveGalleryView(
    private val activity: AppCompatActivity,
    private val media: IpLiveMediaStore,
    private val allowed: () -> Boolean,
    private val save: (File) -> Unit,
    private val reportFailure: (Throwable) -> Unit,
) : LinearLayout(activity) {
    /**
     * One visible row's file, thumbnail view and metadata label; complete is set once a result has
     * been applied, so resuming re-queues only rows without a result.
     */
    private data class Thumbnail(
        val file: File,
        val image: ImageView,
        val label: TextView,
        var complete: Boolean = false,
    )

    /**
     * bitmap is null when the file is gone or decoding failed; duration is only read for non-jpg
     * files.
     */
    private data class ThumbnailResult(
        val item: Thumbnail,
        val bitmap: Bitmap?,
        val duration: Long?,
    )

    private val ui = FrigateMediaUi(activity, activity.getString(R.string.ip_media_files), false)
    private val handler = Handler(Looper.getMainLooper())
    private val rows = LinearLayout(activity).apply {
        orientation = VERTICAL
        tag = "ip-gallery-rows"
    }
    private val empty = ui.text(activity.getString(R.string.ip_media_empty)).apply {
        tag = "ip-gallery-empty"
        visibility = GONE
    }
    /**
     * The offset may step past the last page here; refresh clamps it back to the start of the last
     * page.
     */
    private val more = ui.row(activity.getString(R.string.ip_media_load_more), R.drawable.ic_chevron_right) {
        offset += 20
        refresh()
    }.apply {
        tag = "ip-gallery-more"
        visibility = GONE
    }
    private val previous = ui.row(activity.getString(R.string.ip_media_previous), R.drawable.ic_arrow_back) {
        offset = (offset - 20).coerceAtLeast(0)
        refresh()
    }.apply {
        tag = "ip-gallery-previous"
        visibility = GONE
    }
    /**
     * One of "all", "image" or "video", matching the suffixes of the filter buttons' tags.
     */
    private var filter = "all"
    private var offset = 0
    private var sheet: SelectionBottomSheet? = null

    // Bumped on every cancel so that stale background results are dropped.
    @Volatile
    private var generation = 0
    /**
     * Each thumbnail bitmap applied to a view, kept so releaseBitmaps can detach and recycle it.
     */
    private val bitmaps = mutableListOf<Pair<ImageView, Bitmap>>()
    private val pendingThumbnails = mutableListOf<Thumbnail>()
    private val visibleThumbnails = mutableListOf<Thumbnail>()
    /**
     * Ensures startThumbnails is posted once per batch, so a page of rows becomes a single worker
     * task.
     */
    private var thumbnailPosted = false
    private var thumbnailsActive = true
    /**
     * Stays true until a listing result has been applied, so resuming thumbnails calls refresh
     * instead of re-queuing rows.
     */
    private var refreshPending = true
    /**
     * Counts files that were found and passed the staleness check before a decode began, whether
     * or not the decode succeeded.
     */
    private val thumbnailDecodes = AtomicInteger()
    private var worker: ThreadPoolExecutor? = null
    private var task: Future<*>? = null
    private var thumbnailDelivery: GalleryThumbnailDelivery<ThumbnailResult>? = null

    internal val thumbnailDecodeCount: Int
        get() = thumbnailDecodes.get()

    /**
     * Runs on the main thread. It snapshots and clears the queue, then submits one task that
     * handles the items in order. The generation and interrupt flag are checked before lookup,
     * before decoding and after decoding, so cancelled work stops early.
     */
    private val startThumbnails = Runnable {
        thumbnailPosted = false
        if (!thumbnailsActive) return@Runnable
        val items = pendingThumbnails.toList()
        pendingThumbnails.clear()
        val expected = generation
        // With no delivery (work was cancelled), the items already taken from the queue are
        // dropped.
        val delivery = thumbnailDelivery ?: return@Runnable
        task = worker?.submit(Runnable {
            items.forEach { item ->
                if (Thread.currentThread().isInterrupted || expected != generation) return@Runnable
                var duration: Long? = null
                val bitmap = runCatching {
                    val file = media.find(item.file.name) ?: return@runCatching null
                    if (expected != generation || Thread.currentThread().isInterrupted) return@runCatching null
                    thumbnailDecodes.incrementAndGet()
                    val size = ui.dp(96).coerceAtLeast(1)
                    if (file.extension == "jpg") {
                        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        BitmapFactory.decodeFile(file.absolutePath, bounds)
                        var sample = 1
                        // Halves by powers of two until the longest side is at most twice the
                        // target. For a 288 px target and a 4000 px photo, sample goes 1, 2, 4, 8
                        // (4000/8 = 500 ≤ 576). If the bounds decode fails, outWidth is -1 and
                        // sample stays 1.
                        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > size * 2) sample *= 2
                        val options = BitmapFactory.Options().apply { inSampleSize = sample }
                        BitmapFactory.decodeFile(file.absolutePath, options)?.shrink(size)
                    } else {
                        val retriever = MediaMetadataRetriever()
                        try {
                            retriever.setDataSource(file.absolutePath)
                            // The duration metadata is a millisecond string; a value that cannot
                            // be parsed leaves duration null.
                            duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
                            // Scaled frame extraction needs API 27; older devices fetch the full
                            // frame and shrink it.
                            if (Build.VERSION.SDK_INT >= 27) {
                                retriever.getScaledFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, size, size)
                            } else retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)?.shrink(size)
                        } finally {
                            // Released in finally, so the retriever is freed even when
                            // setDataSource or frame extraction throws.
                            retriever.release()
                        }
                    }
                }.getOrNull()
                // A decode finished after a cancel is recycled at once rather than delivered.
                if (expected != generation || Thread.currentThread().isInterrupted) {
                    bitmap?.recycle()
                    return@Runnable
                }
                // The callback runs on the main thread, where the state may have changed again
                // while it was queued, so the same checks are repeated along with attachment.
                delivery.deliver(ThumbnailResult(item, bitmap, duration)) { result ->
                    if (expected != generation || !thumbnailsActive || !isAttachedToWindow) {
                        result.bitmap?.recycle()
                    } else {
                        // Set even when bitmap is null, so a failed decode is not retried when
                        // thumbnails resume.
                        result.item.complete = true
                        result.item.label.text = metadata(result.item.file, result.duration)
                        result.bitmap?.let {
                            result.item.image.setImageBitmap(it)
                            bitmaps += result.item.image to it
                        }
                    }
                }
            }
        })
    }

    init {
        orientation = VERTICAL
        val filters = RadioGroup(activity).apply {
            orientation = HORIZONTAL
            listOf(
                "all" to R.string.ip_media_filter_all,
                "image" to R.string.ip_media_filter_images,
                "video" to R.string.ip_media_filter_videos,
            ).forEach { (value, label) ->
                val button = RadioButton(activity).apply {
                    id = generateViewId()
                    tag = "ip-gallery-filter-$value"
                    setText(label)
                    setTextColor(Palette.text)
                    textSize = 13f
                    buttonTintList = ColorStateList.valueOf(Palette.accent)
                    // Only the "all" button starts checked, matching the initial filter.
                    isChecked = value == filter
                }
                addView(button, RadioGroup.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            }
            // The filter value comes from the checked button's tag; changing it returns to the
            // first page.
            setOnCheckedChangeListener { group, id ->
                filter = group.findViewById<View>(id).tag.toString().removePrefix("ip-gallery-filter-")
                offset = 0
                refresh()
            }
        }
        addView(filters, LayoutParams(-1, -2))
        addView(rows, LayoutParams(-1, -2))
        addView(empty)
        addView(previous)
        addView(more)
    }

    /**
     * Marks the list as stale before the early returns, so a paused or detached view refreshes
     * later. It cancels in-flight work and captures filter and offset by value for the background
     * task.
     */
    fun refresh() {
        refreshPending = true
        if (!thumbnailsActive) return
        val executor = worker ?: return
        cancelThumbnailWork()
        val expected = generation
        thumbnailDelivery = newThumbnailDelivery()
        val selected = filter
        val selectedOffset = offset
        task = executor.submit(Runnable {
            val loaded = runCatching {
                media.list().filter {
                    // "all" keeps everything; otherwise a file is kept when being jpg equals
                    // selecting "image", so "video" keeps every non-jpg file.
                    selected == "all" || (it.extension == "jpg") == (selected == "image")
                }
            }
            handler.post gallery@{
                if (expected != generation || !thumbnailsActive || !isAttachedToWindow) return@gallery
                refreshPending = false
                releaseBitmaps()
                visibleThumbnails.clear()
                rows.removeAllViews()
                // A listing failure is reported and then shown as an empty list.
                loaded.onFailure(reportFailure)
                val files = loaded.getOrDefault(emptyList())
                empty.visibility = if (files.isEmpty()) VISIBLE else GONE
                // Clamps to the start of the last page: with 45 files the limit is 44/20*20 = 40,
                // so offset 60 becomes 40. With no files it becomes 0.
                offset = selectedOffset.coerceAtMost((files.size - 1).coerceAtLeast(0) / 20 * 20)
                previous.visibility = if (offset > 0) VISIBLE else GONE
                // With 45 files, offset 20 shows "more" (45 > 40), while offset 40 hides it (45 >
                // 60 is false).
                more.visibility = if (files.size > offset + 20) VISIBLE else GONE
                files.drop(offset).take(20).forEach(::addItem)
            }
        })
    }

    /**
     * Builds a row with a placeholder icon and a duration-less label, then queues its thumbnail
     * for the next batch.
     */
    private fun addItem(file: File) {
        val isImage = file.extension == "jpg"
        val time = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
            .format(Date(file.lastModified()))
        val thumbnail = ImageView(activity).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setImageResource(if (isImage) R.drawable.ic_image else R.drawable.ic_videocam)
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        val metadata = ui.text(metadata(file, null), 12)
        rows.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = ui.dp(80)
            setPadding(ui.dp(12), ui.dp(8), ui.dp(4), ui.dp(8))
            setBackgroundColor(Palette.card)
            addView(thumbnail, LayoutParams(ui.dp(72), ui.dp(64)).apply { marginEnd = ui.dp(12) })
            addView(LinearLayout(activity).apply {
                orientation = VERTICAL
                addView(ui.text(time, 14, Palette.text))
                addView(metadata)
            }, LayoutParams(0, -2, 1f))
            addView(ImageButton(activity).apply {
                tag = "ip-gallery-menu-${file.name}"
                setImageResource(R.drawable.ic_more_vertical)
                setColorFilter(Palette.text)
                setBackgroundColor(Color.TRANSPARENT)
                contentDescription = activity.getString(R.string.ip_media_actions, time)
                TooltipCompat.setTooltipText(this, contentDescription)
                // The file is looked up again by name at click time, since it may have been
                // removed since the row was built.
                setOnClickListener { withFile(file.name) { showActions(it) } }
            }, LayoutParams(ui.dp(48), ui.dp(48)))
        }, LayoutParams(-1, -2).apply { bottomMargin = ui.dp(1) })
        val item = Thumbnail(file, thumbnail, metadata)
        visibleThumbnails += item
        pendingThumbnails += item
        if (!thumbnailPosted) {
            thumbnailPosted = true
            handler.post(startThumbnails)
        }
    }

    /**
     * Scales so the longest side is at most size and never enlarges: 1920x1080 with size 288 gives
     * scale 0.15 and 288x162. The source is recycled only when a new bitmap was returned.
     */
    private fun Bitmap.shrink(size: Int): Bitmap {
        val scale = minOf(1f, size.toFloat() / maxOf(width, height))
        val scaled = Bitmap.createScaledBitmap(
            this,
            (width * scale).toInt().coerceAtLeast(1),
            (height * scale).toInt().coerceAtLeast(1),
            true,
        )
        if (scaled != this) recycle()
        return scaled
    }

    private fun metadata(file: File, duration: Long?): String {
        val kind = activity.getString(if (file.extension == "jpg") R.string.ip_media_photo else R.string.ip_media_video)
        val size = Formatter.formatShortFileSize(activity, file.length())
        if (file.extension == "jpg") return activity.getString(R.string.ip_media_metadata, kind, size)
        val length = duration?.let {
            // Minutes are not wrapped into hours: 125000 ms gives "2:05" and 3725000 ms gives
            // "62:05".
            String.format(Locale.getDefault(), "%d:%02d", it / 60_000, it / 1_000 % 60)
        } ?: activity.getString(R.string.ip_media_duration_unknown)
        return activity.getString(R.string.ip_media_video_metadata, kind, length, size)
    }

    /**
     * Does nothing when detached or when allowed() is false. A missing file, or any exception from
     * the action, is reported and followed by a refresh so stale rows disappear.
     */
    private fun withFile(name: String, action: (File) -> Unit) {
        if (!isAttachedToWindow || !allowed()) return
        runCatching { action(media.find(name) ?: throw MediaSourceMissingException()) }
            .onFailure {
                reportFailure(it)
                refresh()
            }
    }

    private fun showActions(file: File) {
        // Only one sheet is kept open at a time.
        sheet?.dismiss()
        val content = LinearLayout(activity).apply { orientation = VERTICAL }
        content.addAction(R.string.ip_media_open, R.drawable.ic_image, "open", file) {
            activity.startActivity(media.view(it))
        }
        content.addAction(R.string.ip_media_save, android.R.drawable.stat_sys_download, "save", file, save)
        content.addAction(R.string.ip_media_share, android.R.drawable.ic_menu_share, "share", file) {
            activity.startActivity(Intent.createChooser(media.share(it), activity.getString(R.string.ip_media_share)))
        }
        content.addAction(R.string.ip_media_delete, android.R.drawable.ic_menu_delete, "delete", file) {
            // The confirmation sheet is stored in sheet, so dismissActions and detaching close it
            // too.
            ConfirmationSheet(
                activity,
                activity.getString(R.string.ip_media_delete),
                activity.getString(R.string.ip_media_delete_confirm),
            ) {
                withFile(file.name) { current ->
                    check(current.delete())
                    refresh()
                }
            }.also { it.show() }.also { sheet = it }
        }
        sheet = SelectionBottomSheet(activity, file.name, content).also(SelectionBottomSheet::show)
    }

    private fun LinearLayout.addAction(label: Int, icon: Int, suffix: String, file: File, action: (File) -> Unit) {
        addView(ui.row(activity.getString(label), icon) {
            sheet?.dismiss()
            withFile(file.name, action)
        }.apply { tag = "ip-gallery-$suffix-${file.name}" })
    }

    /**
     * Each view is cleared before its bitmap is recycled, so no view keeps a recycled bitmap.
     */
    private fun releaseBitmaps() {
        bitmaps.forEach {
            it.first.setImageDrawable(null)
            it.second.recycle()
        }
        bitmaps.clear()
    }

    fun dismissActions() {
        sheet?.dismiss()
        sheet = null
    }

    /**
     * Results go through the main-thread handler, and the third argument recycles a result's
     * bitmap.
     */
    private fun newThumbnailDelivery() = GalleryThumbnailDelivery<ThumbnailResult>(
        handler::post,
        handler::removeCallbacks,
    ) { it.bitmap?.recycle() }

    private fun cancelThumbnailWork() {
        // Bumped first so the running task and any queued callbacks see a new generation;
        // cancel(true) also interrupts the worker thread.
        generation++
        task?.cancel(true)
        task = null
        // Drops a submitted task still waiting in the worker's one-slot queue.
        worker?.queue?.clear()
        thumbnailDelivery?.close()
        thumbnailDelivery = null
        handler.removeCallbacks(startThumbnails)
        thumbnailPosted = false
        // visibleThumbnails is kept, so setThumbnailsActive(true) can re-queue incomplete rows.
        pendingThumbnails.clear()
    }

    /**
     * Pausing cancels all work. Resuming while attached either refreshes the whole list or
     * re-queues the visible rows without results, using a fresh delivery.
     */
    fun setThumbnailsActive(active: Boolean) {
        if (thumbnailsActive == active) return
        thumbnailsActive = active
        if (!active) {
            cancelThumbnailWork()
            return
        }
        if (worker == null || !isAttachedToWindow) return
        if (refreshPending) refresh()
        else {
            pendingThumbnails += visibleThumbnails.filterNot { it.complete }
            if (pendingThumbnails.isNotEmpty()) {
                thumbnailDelivery = newThumbnailDelivery()
                thumbnailPosted = true
                handler.post(startThumbnails)
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // One thread with a queue of one task; refresh cancels earlier work and clears the queue
        // before submitting.
        worker = ThreadPoolExecutor(
            1,
            1,
            0,
            TimeUnit.MILLISECONDS,
            ArrayBlockingQueue(1),
        )
        refresh()
    }

    /**
     * Cancels and interrupts all background work and closes any open sheet. It sets refreshPending
     * so a later resume reloads the list, and recycles every applied bitmap.
     */
    override fun onDetachedFromWindow() {
        cancelThumbnailWork()
        worker?.shutdownNow()
        worker = null
        refreshPending = true
        sheet?.dismiss()
        sheet = null
        releaseBitmaps()
        visibleThumbnails.clear()
        super.onDetachedFromWindow()
    }
}

/*
 * Records snapshots and short video clips from one IP camera's live view, and exports saved files
 * to documents the user picks. onCreate builds the screen. After that, the main-thread handler
 * drives two loops: audioMonitor runs every 250 ms while in the foreground, and tick pulls frames
 * at the recording rate while a clip is recording. Snapshot writes, frame encoding, finishing and
 * exports all run on one single-thread worker, so its jobs run in the order they are submitted.
 * The busy, recording, finishing and saving flags live on the main thread and decide which
 * controls updateActions enables. A recording stops on pause, a lost stream, an access change, low
 * storage, a stalled or rewound source clock, or the duration limit.
 */
package com.fenberix.app

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.TooltipCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlin.LazyThreadSafetyMode

class IpLiveMediaActivity : AppCompatActivity() {
    private lateinit var page: FrigateMediaUi
    private lateinit var media: IpLiveMediaStore
    private lateinit var card: IpCameraCard
    private lateinit var files: IpLiveGalleryView
    private lateinit var status: TextView
    private lateinit var captureAction: View
    private lateinit var recordAction: LinearLayout
    private lateinit var audioChoice: SwitchCompat
    private lateinit var audioStatus: TextView
    private var cancelSaveAction: View? = null
    private lateinit var qualityChoice: RadioGroup
    private lateinit var lock: BiometricAppLock
    private val handler = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Bumped to invalidate a running export. Worker code and posted callbacks compare the
     * generation they captured against it, and the worker's cancel check reads it off the main
     * thread, hence volatile.
     */
    @Volatile private var saveGeneration = 0
    /**
     * Future of the running export, so cancelSaving can interrupt it.
     */
    private var saveTask: Future<*>? = null
    /**
     * Document the running export is writing into, removed if that export is cancelled.
     */
    private var activeDocument: android.net.Uri? = null
    private lateinit var camera: IpCamera
    /**
     * Obtained from this activity's ViewModelStore, so the zoom state outlives configuration
     * changes. It is only touched from onCreate on the main thread, which is why no lazy locking
     * is needed.
     */
    private val videoZoom by lazy(LazyThreadSafetyMode.NONE) {
        ViewModelProvider(this, ViewModelProvider.NewInstanceFactory())[ProviderVideoZoomOwner::class.java]
    }
    /**
     * quality is "hd" or "eco". pending is the file the recorder writes into. destination is a
     * picked document waiting for savePending.
     */
    private var quality = "hd"; private var pending: File? = null; private var destination: android.net.Uri? = null
    /**
     * Name of the gallery file chosen for export, kept in the instance state so a recreated
     * activity can still save it.
     */
    private var selectedFile: String? = null
    private var busy = false; private var saving = false; private var liveReady = false; private var sourceChanged = false
    private var recording = false; private var finishing = false; private var workerFailed = false; private var frameBusy = false
    /**
     * The recorder is created on the worker when the first frame arrives. recordWidth and
     * recordHeight come from that first frame and fix the clip size. recordFps is 20 for hd and 10
     * for eco.
     */
    private var recorder: IpLiveRecorder? = null; private var recordWidth = 0; private var recordHeight = 0; private var recordFps = 20
    /**
     * started and checkedAccess are elapsedRealtime milliseconds. recordSourceStartUs is the
     * camera source time at the first frame, or 0 when the source has no clock.
     */
    private var started = 0L; private var checkedAccess = 0L; private var recordSourceStartUs = 0L
    /**
     * audioCursorUs is the source time up to which audio has already been pulled. lastVideoUs is
     * the last queued frame time relative to the start, and lastVideoStepUs is the gap before it,
     * used to pad the final audio pull.
     */
    private var audioCursorUs = 0L; private var lastVideoUs = 0L; private var lastVideoStepUs = 50_000L; private var lastVideoAdvanceAt = 0L; private var recordAudioFormat: IpLiveAudioFormat? = null
    /**
     * A null result (picker dismissed) makes savePending return at once. Posting it defers the
     * work, and if the activity is not yet resumed then, destination stays set so resumeLive
     * retries it.
     */
    private val imageDocument = registerForActivityResult(ActivityResultContracts.CreateDocument("image/jpeg")) {
        destination = it; handler.post { savePending() }
    }
    private val videoDocument = registerForActivityResult(ActivityResultContracts.CreateDocument("video/mp4")) {
        destination = it; handler.post { savePending() }
    }
    /**
     * While recording with audio, a change of the camera's audio format ends the clip, since the
     * recorder was built for the first format. The loop stops rescheduling itself once out of the
     * foreground, and resumeLive restarts it.
     */
    private val audioMonitor = object : Runnable {
        override fun run() {
            if (!foreground()) return
            val format = card.cameraAudioFormat()
            if (recording && recordAudioFormat != null && format != recordAudioFormat)
                stopRecording(R.string.ip_media_audio_changed)
            updateActions()
            handler.postDelayed(this, 250L)
        }
    }
    /**
     * Runs once per frame interval while recording, for example every 50 ms at 20 fps. Each run
     * checks limits, updates the timer text and queues at most one frame.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (!recording) return
            val now = SystemClock.elapsedRealtime()
            if (!foreground()) { stopRecording(R.string.ip_media_interrupted); return }
            // Access and free storage are checked at most once per second rather than on every
            // frame.
            if (now - checkedAccess >= 1_000L) {
                checkedAccess = now
                if (!currentAccess()) return
                if (media.directory.usableSpace < MIN_STORAGE) { stopRecording(R.string.ip_media_storage); return }
            }
            if (now - started >= MAX_DURATION) { stopRecording(R.string.ip_media_limit); return }
            // Fallback frame time used when the camera has no source clock.
            val elapsedUs = (now - started) * 1_000L
            // Shows minutes and seconds of wall time. For example, 125000 ms becomes "02:05".
            status.text = getString(R.string.ip_media_recording, String.format("%02d:%02d", (now - started) / 60_000L, (now - started) / 1_000L % 60L))
            // While the previous frame is still encoding, this tick is skipped without ending the
            // recording.
            if (frameBusy) { handler.postDelayed(this, 1_000L / recordFps); return }
            val sourceUs = card.captureSourceTimeUs()
            // Source time relative to the first frame. For example, a start at 10_000_000 µs and
            // now 10_050_000 µs gives 50_000.
            val videoUs = sourceUs?.minus(recordSourceStartUs) ?: elapsedUs
            // The source clock must keep advancing; a stalled or rewound stream ends the recording.
            if (sourceUs != null && videoUs <= lastVideoUs) {
                // A repeated timestamp is tolerated for up to 2.5 s since the last advance, while
                // a timestamp that goes backwards stops at once.
                if (videoUs < lastVideoUs || now - lastVideoAdvanceAt > 2_500L) {
                    stopRecording(R.string.ip_media_interrupted); return
                }
                handler.postDelayed(this, 1_000L / recordFps); return
            }
            val bitmap = frame(if (quality == "hd") 1_280 else 640)
            if (bitmap == null) { stopRecording(R.string.ip_media_interrupted); return }
            lastVideoAdvanceAt = now
            frameBusy = true
            enqueueFrame(bitmap, videoUs)
            handler.postDelayed(this, 1_000L / recordFps)
        }
    }

    override fun onCreate(state: Bundle?) {
        // The night mode must be set before super.onCreate so the inflated theme uses it.
        val saved = getSharedPreferences("fenberix-settings", MODE_PRIVATE).getString("theme", "system")
        delegate.localNightMode = when (saved) {
            "light" -> AppCompatDelegate.MODE_NIGHT_NO
            "dark" -> AppCompatDelegate.MODE_NIGHT_YES
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }
        super.onCreate(state)
        // The palette is loaded from the night mode the configuration actually resolved, and the
        // bar icon contrast follows from it.
        Appearance.loadPalette(getSharedPreferences("fenberix-settings", MODE_PRIVATE),
            (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = !Palette.dark
            isAppearanceLightNavigationBars = !Palette.dark
        }
        // An unknown or missing camera id closes the screen before any view is built.
        camera = IpCameraStore(this).load().firstOrNull { it.id == intent.getStringExtra("camera") } ?: return finish()
        media = IpLiveMediaStore(this, camera.id)
        // Quality is stored per media directory name. A value outside QUALITIES falls back to
        // "hd".
        quality = getSharedPreferences(PREFERENCES, MODE_PRIVATE)
            .getString(media.directory.name, "hd")?.takeIf { it in QUALITIES } ?: "hd"
        selectedFile = state?.getString("selected")
        destination = state?.getString("destination")?.let(Uri::parse)
        lock = BiometricAppLock(this) { resumeLive() }
        page = FrigateMediaUi(this, getString(R.string.ip_media_title), false)
        val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // Landscape splits the page into two equally weighted columns, while portrait stacks both
        // hosts into page.body.
        val controlsHost = if (landscape) LinearLayout(this).apply { orientation = LinearLayout.VERTICAL } else page.body
        val galleryHost = if (landscape) LinearLayout(this).apply { orientation = LinearLayout.VERTICAL } else page.body
        if (landscape) page.body.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(controlsHost, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply {
                marginEnd = page.dp(12)
            })
            addView(galleryHost, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        })
        status = page.text(getString(R.string.ip_media_wait)).apply {
            tag = "ip-media-status"; setPadding(0, page.dp(10), 0, page.dp(10))
        }
        // Stream status can arrive before recordAction exists, hence the isInitialized guard.
        // Losing the stream during a clip ends it.
        card = IpCameraCard(this, camera, { finish() },
            onStreamStatus = { ready, _ ->
                liveReady = ready
                if (!ready && recording) stopRecording(R.string.ip_media_interrupted)
                if (this::recordAction.isInitialized) updateActions()
            },
            captureMedia = true)
        // The zoom state key joins the screen name and the camera id with a NUL separator.
        card.installProviderLiveDigitalZoom(videoZoom.select("ip-live-media\u0000${camera.id}"))
        // The live view is shorter in landscape so the controls fit beside it.
        controlsHost.addView(card, LinearLayout.LayoutParams(MATCH_PARENT, page.dp(if (landscape) 150 else 220)))
        controlsHost.addView(page.text(camera.name, 16, Palette.text).apply { setPadding(0, page.dp(12), 0, 0) })
        if (landscape) galleryHost.addView(page.text(getString(R.string.ip_media_quality), 12)) else page.section(getString(R.string.ip_media_quality), galleryHost)
        qualityChoice = RadioGroup(this).apply {
            orientation = LinearLayout.HORIZONTAL
            tag = "ip-media-quality"
            for ((value, label) in listOf("hd" to R.string.ip_media_quality_hd, "eco" to R.string.ip_media_quality_eco)) {
                addView(RadioButton(context).apply {
                    id = View.generateViewId(); tag = "ip-media-quality-$value"
                    setText(label); textSize = 13f; setTextColor(Palette.text)
                    buttonTintList = ColorStateList.valueOf(Palette.accent)
                    isChecked = quality == value
                }, RadioGroup.LayoutParams(0, WRAP_CONTENT, 1f))
            }
            setOnCheckedChangeListener { _, checked ->
                quality = findViewById<RadioButton>(checked).tag.toString().removePrefix("ip-media-quality-")
                getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit().putString(media.directory.name, quality).apply()
            }
        }
        galleryHost.addView(qualityChoice)
        audioChoice = SwitchCompat(this).apply {
            setText(R.string.ip_media_camera_audio); setTextColor(Palette.text); textSize = 14f
            // Camera audio is stored under "<directory>:audio" and defaults to on.
            isChecked = getSharedPreferences(PREFERENCES, MODE_PRIVATE).getBoolean("${media.directory.name}:audio", true)
            tag = "ip-media-audio"
            applyAccentTint()
            setOnCheckedChangeListener { _, enabled ->
                getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit()
                    .putBoolean("${media.directory.name}:audio", enabled).apply()
            }
            setPadding(0, page.dp(8), 0, page.dp(8)); minHeight = page.dp(48)
        }
        galleryHost.addView(audioChoice)
        audioStatus = page.text("").apply { tag = "ip-media-audio-status"; setPadding(0, 0, 0, page.dp(8)) }
        galleryHost.addView(audioStatus)
        captureAction = page.row(getString(R.string.ip_media_capture), R.drawable.ic_image) { capture() }.apply { tag = "ip-media-capture" }
        recordAction = page.row(getString(R.string.ip_media_record), R.drawable.ic_videocam) {
            if (recording) stopRecording() else startRecording()
        }.apply { tag = "ip-media-record" }
        if (landscape) {
            // Landscape shows icon-only actions; the label moves to the description and tooltip.
            for (action in listOf(captureAction, recordAction)) {
                action.contentDescription = getString(if (action === recordAction) R.string.ip_media_record else R.string.ip_media_capture)
                TooltipCompat.setTooltipText(action, action.contentDescription)
                (action as LinearLayout).gravity = Gravity.CENTER
                // Child 0 is the icon, and every child after it is hidden.
                for (child in 1 until action.childCount) action.getChildAt(child).visibility = View.GONE
            }
            galleryHost.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; background = page.shape(Palette.card)
                addView(captureAction, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                addView(recordAction, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            })
        } else galleryHost.addView(page.group(captureAction, recordAction))
        galleryHost.addView(status)
        // Cancelling resets the busy flags in cancelSaving before the controls are refreshed.
        cancelSaveAction = page.row(getString(R.string.media_transfer_cancel), R.drawable.ic_stop) {
            cancelSaving()
            status.setText(R.string.media_transfer_cancelled)
            updateActions()
        }.apply {
            tag = "ip-media-save-cancel"
            visibility = View.GONE
            galleryHost.addView(this)
        }
        page.section(getString(R.string.ip_media_files))
        // The gate keeps gallery actions off while busy, recording or finishing. Exporting
        // launches the image picker for ".jpg" files and the video picker otherwise, with the file
        // name as the suggested title.
        files = IpLiveGalleryView(this, media, { foreground() && !busy && !recording && !finishing },
            {
                selectedFile = it.name
                (if (it.extension == "jpg") imageDocument else videoDocument).launch(it.name)
            },
            { error -> status.setText(mediaTransferFailureMessage(error, R.string.media_transfer_file_failed)) }
        ).apply { tag = "ip-media-files"; setThumbnailsActive(false) }; page.body.addView(files); refreshFiles()
        page.install(); lock.protectContent(); updateActions()
    }

    /**
     * False until the lock exists, while locked, while finishing or destroyed, and below RESUMED.
     */
    private fun foreground() = this::lock.isInitialized && !lock.locked && !isFinishing && !isDestroyed &&
        lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
    /**
     * Reloads the stored camera; a load that throws leaves stored as null. When sameIpCameraAccess
     * rejects it, sourceChanged is set, and no shown code clears it, so the live view stays off
     * for the rest of this activity. A failed PremiumRuntime check only pauses the view and
     * returns false.
     */
    private fun currentAccess(): Boolean {
        val stored = runCatching {
            IpCameraStore(this).load().firstOrNull { it.id == camera.id }
        }.getOrNull()
        if (!sameIpCameraAccess(camera, stored)) {
            sourceChanged = true; liveReady = false; card.setActive(false); status.setText(R.string.ip_media_changed)
            if (recording) stopRecording(R.string.ip_media_changed); return false
        }
        val current = PremiumRuntime.camera(this, CameraArrangement.key("ip", "", camera.id), false)
        if (!current) {
            card.setActive(false); liveReady = false
            if (recording) stopRecording(R.string.ip_media_interrupted)
        }
        return current
    }
    /**
     * Called after unlock and after each resume. It restarts the live view unless the source
     * changed, retries a pending export and restarts the audio loop.
     */
    private fun resumeLive() {
        if (this::card.isInitialized && foreground()) {
            if (!sourceChanged && currentAccess()) card.setActive(true)
            savePending(); updateActions()
            // Removing first keeps a single audioMonitor chain running.
            handler.removeCallbacks(audioMonitor); handler.post(audioMonitor)
        }
    }
    /**
     * Derives every control's state from the flags. Record stays enabled during a clip even when
     * the stream is not ready, so the user can still stop it.
     */
    private fun updateActions() {
        val free = foreground() && !sourceChanged && !busy && !finishing
        captureAction.isEnabled = free && liveReady && !recording
        recordAction.isEnabled = free && (liveReady || recording)
        captureAction.alpha = if (captureAction.isEnabled) 1f else .45f; recordAction.alpha = if (recordAction.isEnabled) 1f else .45f
        val setup = free && !recording
        // Quality and audio can only change between recordings. The audio switch also needs an
        // audio format from the camera.
        for (i in 0 until qualityChoice.childCount) qualityChoice.getChildAt(i).isEnabled = setup
        audioChoice.isEnabled = setup && card.cameraAudioFormat() != null
        audioStatus.setText(when {
            recording && recordAudioFormat != null -> R.string.ip_media_audio_recorded
            recording -> R.string.ip_media_silent
            card.cameraAudioFormat() != null -> R.string.ip_media_audio_available
            else -> R.string.ip_media_audio_unavailable
        })
        ((recordAction.getChildAt(1) as LinearLayout).getChildAt(0) as TextView).setText(if (recording) R.string.ip_media_stop else R.string.ip_media_record)
        (recordAction.getChildAt(0) as ImageView).apply {
            setImageResource(if (recording) R.drawable.ic_stop else R.drawable.ic_videocam)
            setColorFilter(if (recording) Palette.accent else Palette.text)
        }
        recordAction.contentDescription = getString(if (recording) R.string.ip_media_stop else R.string.ip_media_record)
        TooltipCompat.setTooltipText(recordAction, recordAction.contentDescription)
        if (sourceChanged) status.setText(R.string.ip_media_changed)
        else if (finishing) status.setText(R.string.ip_media_finishing)
    }
    /**
     * A width of 1920 is used for snapshots and is kept unscaled. For 1280 and 640,
     * ipLiveRecordingSize picks the size using the hd flag, and the unscaled bitmap is recycled
     * after scaling. Any exception yields null.
     */
    private fun frame(width: Int) = runCatching {
        var bitmap = card.captureLiveFrame(width) ?: return@runCatching null
        if (width != 1_920) {
            val (scaledWidth, scaledHeight) = ipLiveRecordingSize(bitmap.width, bitmap.height, width == 1_280)
            if (scaledWidth != bitmap.width || scaledHeight != bitmap.height) {
                val scaled = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true)
                bitmap.recycle(); bitmap = scaled
            }
        }; bitmap
    }.getOrNull()
    /**
     * The frame is taken on the main thread, then written and recycled on the worker. The result
     * is posted back to clear busy.
     */
    private fun capture() {
        if (!foreground() || busy || recording || finishing || !currentAccess()) return
        val bitmap = frame(1_920) ?: return status.setText(R.string.ip_media_start_error)
        busy = true; updateActions()
        worker.execute {
            val result = runCatching { media.snapshot(bitmap) }; bitmap.recycle()
            handler.post { busy = false; if (!isDestroyed) { status.setText(if (result.isSuccess) R.string.ip_media_ready else R.string.ip_media_failed); refreshFiles(); updateActions() } }
        }
    }
    /**
     * The first frame fixes the recording size and is queued at time 0. Later frames of another
     * size are letterboxed into it.
     */
    private fun startRecording() {
        if (!foreground() || busy || recording || finishing || !currentAccess()) return
        if (media.directory.usableSpace < MIN_STORAGE) return status.setText(R.string.ip_media_storage)
        val bitmap = frame(if (quality == "hd") 1_280 else 640) ?: return status.setText(R.string.ip_media_start_error)
        recordWidth = bitmap.width; recordHeight = bitmap.height; recordFps = if (quality == "hd") 20 else 10
        val sourceUs = card.captureSourceTimeUs()
        // Without a source clock, frame times fall back to elapsed wall time from tick.
        recordSourceStartUs = sourceUs ?: 0L
        // Camera audio needs the source clock to stay in sync with the video.
        recordAudioFormat = if (audioChoice.isChecked && sourceUs != null) card.cameraAudioFormat() else null
        audioCursorUs = recordSourceStartUs; lastVideoUs = 0L
        recording = true; frameBusy = true; started = SystemClock.elapsedRealtime()
        checkedAccess = started; lastVideoAdvanceAt = started
        // For example, 1_000_000 / 20 gives a 50_000 µs step.
        lastVideoStepUs = 1_000_000L / recordFps
        // Queued before the first frame job, so the failure flag is reset before any encoding runs
        // on the single worker.
        worker.execute { workerFailed = false }; updateActions()
        enqueueFrame(bitmap, 0L); handler.post(tick)
    }
    /**
     * Audio is pulled on the main thread before queuing, so the packets up to this frame's time
     * are written right after it. The step only updates when the time moves forward.
     */
    private fun enqueueFrame(bitmap: Bitmap, timeUs: Long) {
        val audio = audioPacketsUntil(timeUs)
        if (timeUs > lastVideoUs) lastVideoStepUs = timeUs - lastVideoUs
        lastVideoUs = timeUs
        worker.execute {
            var output = bitmap
            val result = runCatching {
                // Frames of another size are letterboxed into the recording size.
                if (bitmap.width != recordWidth || bitmap.height != recordHeight) {
                    output = Bitmap.createBitmap(recordWidth, recordHeight, Bitmap.Config.ARGB_8888)
                    // For example, a 640x360 frame in a 640x480 clip gets scale min(1, 1.333) = 1
                    // and is drawn from y 60 to 420.
                    val scale = minOf(recordWidth.toFloat() / bitmap.width, recordHeight.toFloat() / bitmap.height)
                    val width = bitmap.width * scale; val height = bitmap.height * scale
                    Canvas(output).apply {
                        drawColor(android.graphics.Color.BLACK)
                        drawBitmap(bitmap, null, RectF(
                            (recordWidth - width) / 2f, (recordHeight - height) / 2f,
                            (recordWidth + width) / 2f, (recordHeight + height) / 2f), Paint(Paint.FILTER_BITMAP_FLAG))
                    }
                }
                // The first frame creates the recorder on the worker, and the pending file is
                // remembered for cleanup.
                val activeRecorder = recorder ?: IpLiveRecorder(media.pending().also { pending = it },
                    recordWidth, recordHeight, recordAudioFormat, recordFps).also { recorder = it }
                activeRecorder.writeFrame(output, timeUs)
                // Audio times are rebased from source time to the recording start.
                for (packet in audio) activeRecorder.writeAudio(packet.bytes, packet.timeUs - recordSourceStartUs)
            }
            // Both bitmaps are recycled whether the write succeeded or failed.
            if (output !== bitmap) output.recycle()
            bitmap.recycle(); if (result.isFailure) workerFailed = true
            // A failed write ends the clip with discard set, so nothing is finished.
            handler.post { frameBusy = false; if (result.isFailure && recording) stopRecording(R.string.ip_media_failed, true) }
        }
    }
    /**
     * Pulls camera audio from the cursor up to the given time past the start, then moves the
     * cursor to the last packet's end so the next pull continues there. Returns an empty list when
     * the clip has no audio.
     */
    private fun audioPacketsUntil(elapsedUs: Long): List<IpLivePcm> {
        val format = recordAudioFormat ?: return emptyList()
        val packets = card.captureCameraAudio(audioCursorUs, recordSourceStartUs + elapsedUs, format)
        packets.lastOrNull()?.let { audioCursorUs = it.endUs }
        return packets
    }
    /**
     * The final audio pull runs one frame step past the last frame so its duration has sound. For
     * example, a last frame at 4_950_000 with a 50_000 step pulls up to 5_000_000. The guard makes
     * the job a no-op once recording has ended.
     */
    private fun stopRecording(message: Int = R.string.ip_media_ready, discard: Boolean = false) {
        if (!recording) return
        recording = false; finishing = true
        handler.removeCallbacks(tick); updateActions()
        val finalAudio = if (discard) emptyList() else audioPacketsUntil(lastVideoUs + lastVideoStepUs)
        worker.execute {
            val current = recorder
            val result = runCatching {
                // A discarded clip, an earlier worker failure or a missing recorder fail here, and
                // the status then shows the failure text.
                check(!discard && !workerFailed && current != null)
                for (packet in finalAudio) current.writeAudio(packet.bytes, packet.timeUs - recordSourceStartUs)
                media.complete(current.finish(), "mp4")
            }
            // The recorder is closed and the pending file deleted in every outcome, after complete
            // has run.
            runCatching { current?.close() }; recorder = null; pending?.delete(); pending = null
            handler.post {
                finishing = false; frameBusy = false
                if (!isDestroyed) {
                    status.setText(if (result.isSuccess) message else R.string.ip_media_failed)
                    refreshFiles(); updateActions()
                }
            }
        }
    }
    private fun refreshFiles() = files.refresh()

    /**
     * Exports the selected file into the picked document. If the file is gone, the created
     * document is removed. If the activity is not in the foreground, destination is kept for a
     * later retry.
     */
    private fun savePending() {
        val peer = destination ?: return
        val file = media.find(selectedFile) ?: run {
            destination = null; removeCreatedMediaDocument(this, peer)
            status.setText(R.string.media_transfer_missing); refreshFiles(); return
        }
        if (!foreground() || busy || recording || finishing) return; destination = null
        busy = true; saving = true; updateActions()
        cancelSaveAction?.visibility = View.VISIBLE
        activeDocument = peer
        // Captured so that progress, completion and the cancel check ignore a save that has been
        // superseded.
        val generation = ++saveGeneration
        saveTask = worker.submit {
            val result = runCatching {
                // The cancel check turns true as soon as the generation moves on.
                writeMediaDocument(this, peer, file, Long.MAX_VALUE, { progress ->
                    handler.post {
                        if (generation == saveGeneration && saving && foreground()) {
                            status.text = mediaTransferText(this, progress, true)
                        }
                    }
                }, { generation != saveGeneration })
            }
            handler.post {
                // A stale or backgrounded save removes the document it created.
                if (generation == saveGeneration && foreground()) {
                    busy = false; saving = false; activeDocument = null; saveTask = null; cancelSaveAction?.visibility = View.GONE
                    val error = result.exceptionOrNull()
                    status.setText(if (error == null) R.string.ip_media_saved
                    else mediaTransferFailureMessage(error, R.string.ip_media_save_failed))
                    updateActions()
                } else removeCreatedMediaDocument(this, peer)
            }
        }
    }

    /**
     * Bumping the generation makes the running write see its cancel check, and the document is
     * also removed right away.
     */
    private fun cancelSaving() {
        saveGeneration++; saveTask?.cancel(true); saveTask = null
        activeDocument?.let { removeCreatedMediaDocument(this, it) }
        activeDocument = null; if (saving) { saving = false; busy = false }
        cancelSaveAction?.visibility = View.GONE
    }

    override fun onResume() { super.onResume(); if (this::lock.isInitialized) lock.onForeground(); if (this::files.isInitialized) files.setThumbnailsActive(true) }
    /**
     * Posted so resumeLive runs after the resume finishes and foreground() sees RESUMED.
     */
    override fun onPostResume() { super.onPostResume(); handler.post { resumeLive() } }
    /**
     * Pausing cancels any export, ends a clip as interrupted, and turns off the live view and the
     * lock.
     */
    override fun onPause() { if (this::files.isInitialized) files.setThumbnailsActive(false); cancelSaving(); handler.removeCallbacks(audioMonitor); if (this::card.isInitialized) { stopRecording(R.string.ip_media_interrupted); card.setActive(false); liveReady = false; files.dismissActions(); lock.onBackground(); updateActions() }; super.onPause() }
    override fun onSaveInstanceState(out: Bundle) { out.putString("selected", selectedFile); out.putString("destination", destination?.toString()); super.onSaveInstanceState(out) }
    /**
     * Bumping the generation makes late save completions remove their documents. shutdown lets
     * already queued jobs finish, and their posted callbacks check isDestroyed.
     */
    override fun onDestroy() { saveGeneration++; handler.removeCallbacks(tick); handler.removeCallbacks(audioMonitor); worker.shutdown(); super.onDestroy() }
    /**
     * MIN_STORAGE is 32 MiB (33_554_432 bytes), and MAX_DURATION is five minutes (300_000 ms).
     */
    companion object { private val QUALITIES = setOf("hd", "eco"); private const val MIN_STORAGE = 32L * 1024 * 1024; private const val MAX_DURATION = 5L * 60L * 1000L
        private const val PREFERENCES = "fenberix-ip-recording"
        /**
         * Builds the launch intent, whose "camera" extra onCreate looks up.
         */
        internal fun intent(context: Context, cameraId: String) = Intent(context, IpLiveMediaActivity::class.java).putExtra("camera", cameraId) }
}

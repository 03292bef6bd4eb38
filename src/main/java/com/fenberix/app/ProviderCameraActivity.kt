package com.fenberix.app

import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.WindowCompat
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.media3.ui.PlayerView
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import okhttp3.OkHttpClient

/**
 * Camera screen for a provider camera (Reolink, Dahua, Shinobi or Scrypted), opened with the
 * "cameraKey" extra: the live card on top, then the history of one day. A recording opens in
 * ProviderVideoActivity.
 */
class ProviderCameraActivity : AppCompatActivity() {
    lateinit var camera: ProviderCamera

    /** Built by the first GroupThumbnailRequest and reused by the later ones. */
    var groupImageClient: OkHttpClient? = null

    /** Thumbnail results are delivered on the main thread through this handler. */
    val imageResults = Handler(Looper.getMainLooper())

    private lateinit var lock: BiometricAppLock
    private lateinit var ui: FrigateMediaUi
    private lateinit var liveHost: FrameLayout
    private lateinit var history: LinearLayout
    private lateinit var dayLabel: TextView
    private var setLiveActive: (Boolean) -> Unit = {}
    private val pip by lazy(LazyThreadSafetyMode.NONE) { LivePictureInPicture(this) { setLiveActive(false) } }
    private val videoZoom by lazy(LazyThreadSafetyMode.NONE) {
        ViewModelProvider(this, ViewModelProvider.NewInstanceFactory())[ProviderVideoZoomOwner::class.java]
    }
    private val thumbnails = TimelineThumbnailLoader(byteSize = Bitmap::getByteCount, create = ::groupThumbnailRequest)

    /** Thumbnail URL to the image view currently waiting for it. */
    private val previews = linkedMapOf<String, ImageView>()
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()

    /** Volatile so that onDestroy can cancel a history read running on the worker. */
    @Volatile private var repository: ProviderRepository? = null

    /** Every load takes a new value; a result whose value no longer matches is dropped. */
    private var generation = 0
    private var items: List<ProviderHistoryItem> = emptyList()
    private var groupReview = false

    /** Start of the shown day, in local time. */
    private var day = startOfDay(System.currentTimeMillis())

    override fun onCreate(state: Bundle?) {
        delegate.localNightMode = when (getSharedPreferences("fenberix-settings", MODE_PRIVATE).getString("theme", "system")) {
            "light" -> AppCompatDelegate.MODE_NIGHT_NO
            "dark" -> AppCompatDelegate.MODE_NIGHT_YES
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }
        super.onCreate(state)
        // Without a known camera, or without access to it, there is nothing to show.
        camera = ProviderRepository.cameras(this).firstOrNull { it.key == intent.getStringExtra("cameraKey") } ?: return finish()
        if (!PremiumRuntime.camera(this, camera.key)) return finish()
        state?.let {
            day = it.getLong("day", day)
            groupReview = it.getBoolean("groupReview")
        }
        Appearance.loadPalette(
            getSharedPreferences("fenberix-settings", MODE_PRIVATE),
            (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        )
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = !Palette.dark
            isAppearanceLightNavigationBars = !Palette.dark
        }
        lock = BiometricAppLock(this) { window.decorView.post { setLiveActive(!isFinishing) } }
        ui = FrigateMediaUi(this, camera.name, false)
        liveHost = FrameLayout(this).apply {
            tag = "provider-camera-live"
            setBackgroundColor(Palette.black)
        }
        ui.body.addView(liveHost, LinearLayout.LayoutParams(-1, ui.dp(220)))
        installLive()
        ui.body.addView(ui.group(
            ui.row(getString(R.string.live), R.drawable.ic_videocam) { returnToLive() },
            ui.row(getString(R.string.live_pip_enter), R.drawable.ic_picture_in_picture) { enterLivePip() },
            ui.row(getString(R.string.timeline_date_title), R.drawable.ic_calendar, " ") { showDatePicker() }.also {
                dayLabel = it.findViewWithTag("row-value")
            },
            ui.row(getString(R.string.provider_recordings), R.drawable.ic_grid) { toggleGroupReview() },
        ))
        history = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            tag = "provider-camera-history"
        }
        ui.body.addView(history, LinearLayout.LayoutParams(-1, -2))
        ui.install()
        lock.protectContent()
        loadHistory()
    }

    /**
     * IP cameras (Reolink, Dahua) and Shinobi play in an IpCameraCard, Scrypted in its own view.
     * The card gets the digital zoom kept for this camera across rotation.
     */
    private fun installLive() {
        val manage = { startActivity(providerConnectionIntent(this, camera)) }
        val ip = camera.dahua ?: camera.reolink
        val shinobi = camera.shinobi
        val scrypted = camera.scrypted
        val card: FrameLayout = when {
            ip != null -> IpCameraCard(this, ip, manage, streamPurpose = StreamPurpose.Fullscreen).also { setLiveActive = it::setActive }
            shinobi != null -> IpCameraCard(
                this,
                shinobiLiveCamera(this, shinobi, shinobi.cameras.first { it.id == camera.id }, StreamPurpose.Fullscreen),
                manage,
                streamPurpose = StreamPurpose.Fullscreen,
                mediaClient = shinobi.mediaClient(),
                sourceKey = camera.key,
            ).also { setLiveActive = it::setActive }
            else -> ScryptedCameraView(
                this,
                requireNotNull(scrypted),
                scrypted.cameras.first { it.id == camera.id },
                camera.name,
                fullscreen = { enterLivePip() },
                manage = manage,
                liveMode = true,
            ).also { setLiveActive = it::setActive }
        }
        card.installProviderLiveDigitalZoom(videoZoom.select("provider-camera\u0000${camera.key}"))
        liveHost.addView(card, FrameLayout.LayoutParams(-1, -1))
    }

    /** Live picture-in-picture is allowed only while the app is unlocked and the camera licensed. */
    fun livePipAllowed(): Boolean =
        ::lock.isInitialized && !lock.locked && !isFinishing && PremiumRuntime.camera(this, camera.key, false)

    fun enterLivePip() {
        if (!::liveHost.isInitialized) return
        pip.enter(liveHost, emptyList(), ::livePipAllowed)
    }

    /** Brings the live card back into view and restarts it. */
    fun returnToLive() {
        if (!::liveHost.isInitialized) return
        liveHost.requestRectangleOnScreen(Rect(0, 0, liveHost.width, liveHost.height), false)
        setLiveActive(livePipAllowed())
    }

    fun showDatePicker() {
        TimelineDateSheet(this, day) { selected ->
            // A day outside the history window opens the paywall and keeps the shown day.
            if (PremiumRuntime.history(this, minOf(selected + 86_399_000L, System.currentTimeMillis()))) {
                day = startOfDay(selected)
                loadHistory()
            }
        }.show()
    }

    /** Switches the history between a list of rows and a list of thumbnails. */
    fun toggleGroupReview() {
        groupReview = !groupReview
        render()
    }

    fun groupThumbnailRequest(url: String): TimelineThumbnailLoader.Request<Bitmap> = GroupThumbnailRequest(this, url)

    /**
     * Shows the event's own thumbnail, or fetches the provider thumbnail of the history item it
     * came from. Items without a thumbnail URL leave the view as it is.
     */
    fun groupPreview(event: NativeEvent, view: ImageView) {
        event.thumbnail?.let { return view.setImageBitmap(it) }
        val item = items.firstOrNull { it.native(camera.qualifiedId).id == event.id } ?: return
        val url = camera.thumbnailUrl(item) ?: return
        // A recycled view stops waiting for its previous URL.
        previews.entries.removeAll { it.value === view }
        previews[url] = view
        thumbnails.setVisible(previews.keys.toList()) { key, bitmap -> previews[key]?.setImageBitmap(bitmap) }
    }

    /** Reads the shown day (a calendar day, 23 to 25 hours) on the worker; only the latest request updates the list. */
    private fun loadHistory() {
        val request = ++generation
        val shown = providerTimelineDay(day)
        dayLabel.text = DateFormat.getDateInstance(DateFormat.FULL).format(Date(day))
        items = emptyList()
        history.removeAllViews()
        history.addView(ui.text(getString(R.string.camera_function_history)))
        repository?.cancel()
        val reader = ProviderRepository().also { repository = it }
        worker.execute {
            val result = runCatching { reader.use { providerDayHistory(it, camera, shown.start, shown.end) } }
            runOnUiThread {
                if (request != generation || isFinishing) return@runOnUiThread
                repository = null
                result.onSuccess { page ->
                    items = page.items
                    render()
                }.onFailure {
                    history.removeAllViews()
                    history.addView(ui.text(getString(R.string.provider_history_unavailable)))
                }
            }
        }
    }

    private fun render() {
        history.removeAllViews()
        previews.clear()
        if (items.isEmpty()) {
            history.addView(ui.text(getString(R.string.provider_no_recording)).apply { setPadding(ui.dp(16), ui.dp(16), 0, 0) })
            return
        }
        val rows = items.map { item ->
            val event = item.native(camera.qualifiedId)
            // An event opens the recording that covers its start.
            val open = (if (item.recording) item else providerTimelineClipAt(items, item.start))?.let { clip -> { open(clip) } }
            if (!groupReview) {
                ui.row(event.time, if (item.recording) R.drawable.ic_play_outline else R.drawable.ic_bell, item.label, open)
            } else {
                LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(ImageView(context).apply {
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        setBackgroundColor(Palette.black)
                        groupPreview(event, this)
                    }, LinearLayout.LayoutParams(-1, ui.dp(180)))
                    addView(ui.text("${event.time}  ${item.label}", 13, Palette.text).apply { setPadding(ui.dp(16), ui.dp(8), 0, ui.dp(8)) })
                    open?.let { click -> setOnClickListener { click() } }
                }
            }
        }
        history.addView(ui.group(*rows.toTypedArray()))
        AdsRuntime.slot(this, "camera-events")?.let(history::addView)
    }

    private fun open(item: ProviderHistoryItem) {
        if (PremiumRuntime.history(this, (item.start * 1000).toLong())) {
            startActivity(ProviderVideoActivity.intent(this, camera, item))
        }
    }

    override fun onResume() {
        super.onResume()
        if (!::lock.isInitialized) return
        // Access lost while away closes the screen.
        if (!PremiumRuntime.camera(this, camera.key, false)) return finish()
        lock.onForeground()
        if (pip.consumeFullScreenReturn()) return
        setLiveActive(!lock.locked)
    }

    override fun onPictureInPictureModeChanged(inPip: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(inPip, newConfig)
        pip.onModeChanged(inPip)
    }

    override fun onPause() {
        // Live keeps playing only inside picture-in-picture.
        if (::lock.isInitialized && !pip.preservePlayback()) {
            setLiveActive(false)
            lock.onBackground()
        }
        super.onPause()
    }

    override fun onStop() {
        if (::lock.isInitialized && pip.onStop()) setLiveActive(false)
        super.onStop()
    }

    override fun onSaveInstanceState(out: Bundle) {
        out.putLong("day", day)
        out.putBoolean("groupReview", groupReview)
        super.onSaveInstanceState(out)
    }

    override fun onDestroy() {
        generation++
        repository?.cancel()
        thumbnails.close()
        imageResults.removeCallbacksAndMessages(null)
        worker.shutdownNow()
        if (::lock.isInitialized) {
            pip.close()
            setLiveActive(false)
        }
        super.onDestroy()
    }

    private fun startOfDay(time: Long): Long = Calendar.getInstance().apply {
        timeInMillis = time
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis
}

fun FrameLayout.installProviderLiveDigitalZoom(state: DigitalVideoZoomState) {
    // On television no zoom frame is installed, and nested cards are left untouched too.
    if (TelevisionMode.enabled(context)) {
        return
    }
    // Move the video children into a zoomable frame; nested camera cards get their own.
    // In a group view the frame stays hidden while any camera card is present.
    val children = (0 until childCount).map(::getChildAt)
    val videoChildren =
        children.filter { child ->
            (child is ImageView && child !is ImageButton) ||
                (child is PlayerView && !child.useController)
        }
    val viewport =
        if (videoChildren.isNotEmpty()) {
            // The index is taken before removal, so the frame lands where the first video child
            // was.
            val insertionIndex = videoChildren.minOf(::indexOfChild)
            DigitalVideoZoomFrame(context, state).also { frame ->
                videoChildren.forEach { child ->
                    val params = child.layoutParams
                    // The layout params were read before removal and are reused inside the frame.
                    removeView(child)
                    frame.content.addView(child, params)
                }
                addView(frame, insertionIndex, FrameLayout.LayoutParams(-1, -1))
            }
        } else {
            // With no loose video children, any existing frame is reused and a second one is not
            // added.
            children.filterIsInstance<DigitalVideoZoomFrame>().firstOrNull()
        }

    children.filterIsInstance<IpCameraCard>().forEach { card ->
        card.installProviderLiveDigitalZoom(state)
    }
    (this as? ScryptedCameraView)?.let { group ->
        if (children.any { it is IpCameraCard }) {
            viewport?.isVisible = false
        }
        // This replaces any hierarchy listener set earlier, since a ViewGroup holds only one.
        setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(
                parent: View,
                child: View,
            ) {
                if (child is IpCameraCard) {
                    viewport?.isVisible = false
                    child.installProviderLiveDigitalZoom(state)
                }
            }

            override fun onChildViewRemoved(
                parent: View,
                child: View,
            ) {
                // The frame is shown again only once the last camera card has gone.
                if (child is IpCameraCard && group.children.none { it is IpCameraCard }) {
                    viewport?.isVisible = true
                }
            }
        })
    }
}

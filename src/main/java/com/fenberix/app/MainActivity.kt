package com.fenberix.app

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.media3.exoplayer.ExoPlayer
import java.net.URI
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import okhttp3.WebSocket

// Each source's setup screen, started by name: a screen whose area is not built yet is skipped.
private val setupScreens = mapOf(
    "frigate" to "FrigateServersActivity",
    "shinobi" to "ShinobiActivity",
    "scrypted" to "ScryptedActivity",
    "reolink" to "ReolinkActivity",
    "dahua" to "DahuaActivity",
    "ip" to "IpCameraActivity",
    "onvif" to "OnvifActivity",
    "ha" to "HomeAssistantActivity",
    "fenberix-bridge" to "BridgeActivity",
    // The welcome's transfer: this device receives a configuration sent from another (TvActivity's receive sheet).
    "transfer" to "TransferReceiveSheetActivity",
)

/**
 * The launcher. It shows the loading screen, then the first-run welcome while no source is saved,
 * else the five tabs, and it receives the app's own intents: a camera shortcut, a notification's
 * event, a collection widget, widget configuration (on its two setup subclasses), the cloud sign-in
 * return, the end of a purchase, and the page a media screen sends the user to.
 */
open class MainActivity : AppCompatActivity() {
    internal val mainHandler = Handler(Looper.getMainLooper())
    internal lateinit var appLock: BiometricAppLock
    private lateinit var screen: FrameLayout
    private var tab = Tab.Home
    private var loading = true
    /** The loading screen over the page built under it, since when it shows, and when it opens (showLoading). */
    private var loadingScreen: View? = null
    private var loadingSince = 0L
    private var readiness: HomeLiveReadiness? = null
    private var exploring = false

    /** What the last intent asked for; the tab that shows it reads it. */
    internal var shortcutCamera: String? = null
    internal var notificationEvent: String? = null
    internal var collectionWidget: Int? = null
    /** The widget whose configure page this (setup) activity shows instead of the tabs. */
    internal var widgetSetup: Int? = null
    /** The setup that Settings › Gateways shows in place of the tabs (the accounts, then a provider's own setup). */
    private var hostedSetup: ProviderSetupController? = null
    private var hostedPage: View? = null
    private var hub: SavedConnectionSheet? = null
    private val hostedBack = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() { hostedSetup?.navigateBack() }
    }

    /** The expanded live view's player and the recovery of a stream the user chose. */
    internal var currentPlayer: ExoPlayer? = null
    internal var expandedFrigateRecovery: FrigateManualLiveRecovery? = null
    internal var expandedCamera: ExpandedCameraLive? = null
    /** Camera streams of an older page or of a paused launcher see a newer generation and stop. */
    internal var homeStreamGeneration = 0
    internal var streamsSuspended = false
    private val cameraState = HomeCameraState()
    private val microphone = registerForActivityResult(ActivityResultContracts.RequestPermission()) { expandedCamera?.microphoneAnswered() }
    // Once Android lets the app post, the alert checks can be queued.
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { CameraNotifications.schedule(this) }
    private var cameraPage: HomeCameraPage? = null
    /** The Events tab's state, kept while the activity lives (EventsTab.kt). */
    internal val eventsTab = EventsTab(this)
    /** The Home tab's recent activity and briefing, kept while the activity lives (HomeTab.kt). */
    internal val homeTab = HomeTab(this)
    /** The chat with the NVR assistant: the heading's shortcut and its sheet (NativeChatLauncher.kt). */
    internal val nativeChat = NativeChatLauncher(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme_NoActionBar)
        super.onCreate(savedInstanceState)
        val dark = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        Appearance.loadPalette(getSharedPreferences("fenberix-settings", MODE_PRIVATE), dark)
        setContentView(R.layout.activity_main)
        screen = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as FrameLayout
        screen.setBackgroundColor(Palette.background)
        appLock = BiometricAppLock(this) { render() }
        onBackPressedDispatcher.addCallback(this, hostedBack)
        savedInstanceState?.getString("tab")?.let { tab = Tab.valueOf(it) }
        handle(intent)
        // Alerts that are on keep their periodic check queued and get one check at start.
        if (CameraNotifications.enabled(this)) {
            CameraNotifications.schedule(this)
            CameraNotifications.checkNow(this)
        }
        if (savedInstanceState == null) showLoading() else loading = false
        render()
        // On a TV the launcher's intents go on to the TV home (TvActivity.kt).
        if (TelevisionMode.enabled(this) && javaClass == MainActivity::class.java) { startActivity(Intent(intent).setClass(this, TvActivity::class.java)); finish() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handle(intent)
        render()
    }

    override fun onStart() {
        super.onStart()
        appLock.onForeground()
    }

    // A setup screen may have saved the first source: the welcome gives way to the tabs.
    override fun onRestart() {
        super.onRestart()
        render()
        // The connections hub lists what a setup just saved.
        hub?.takeIf { it.isShowing }?.let { it.dismiss(); connectionsHub() }
    }

    override fun onStop() {
        expandedCamera?.stopped()
        appLock.onBackground()
        super.onStop()
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        expandedCamera?.pictureInPictureChanged(isInPictureInPictureMode)
    }

    // Picture-in-picture resizes the window without recreating the activity; a rotation draws the
    // tabs again for the new size, unless a camera is expanded, whose views follow the window.
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (expandedCamera == null && !isInPictureInPictureMode) render()
    }

    override fun onResume() {
        super.onResume()
        streamsSuspended = false
        // The tiles stay paused under an expanded camera.
        val expanded = expandedCamera
        if (expanded != null) expanded.start() else cameraPage?.resume()
    }

    override fun onPause() {
        // In picture-in-picture the expanded camera plays on; everything else stops.
        if (expandedCamera?.keepsPlaying() != true) {
            streamsSuspended = true
            homeStreamGeneration++
            cameraPage?.pause()
            expandedCamera?.stop()
        }
        super.onPause()
    }

    override fun onDestroy() {
        closeCameras()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("tab", tab.name)
    }

    @Deprecated("Media screens answer through startActivityForResult")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val destination = data?.getStringExtra("frigate-media-destination")
        if (resultCode != RESULT_OK || destination == null) return
        // Chat and alerts open over the home tab.
        tab = Tab.entries.firstOrNull { it.name.equals(destination, ignoreCase = true) } ?: Tab.Home
        render()
        if (destination.equals("chat", ignoreCase = true)) nativeChat.open()
    }

    private fun handle(intent: Intent?) {
        intent ?: return
        CameraShortcuts.target(intent)?.let { shortcutCamera = it; tab = Tab.Cameras }
        intent.getStringExtra(CameraNotifications.EVENT_ID)?.let { notificationEvent = it; tab = Tab.Events }
        when (intent.action) {
            "com.fenberix.app.OPEN_COLLECTION_WIDGET" ->
                intent.data?.lastPathSegment?.toIntOrNull()?.let { collectionWidget = it; tab = Tab.Events }
            // The browser came back from a cloud account's sign-in: the setup waiting for it goes on.
            MaisonOAuthReturn.ACTION ->
                intent.getStringExtra(MaisonOAuthReturn.EXTRA_PROVIDER)?.let { provider ->
                    tab = Tab.Settings
                    (hostedSetup as? CloudMaisonSetupController)?.acceptOAuthReturn(provider)
                }
            // The purchase is already recorded; the launcher is drawn again with pro access.
            "com.fenberix.app.PRO_PURCHASED" -> if (!loading) recreate()
            AppWidgetManager.ACTION_APPWIDGET_CONFIGURE -> {
                // A widget host treats anything but RESULT_OK as a cancelled configuration.
                val widget = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
                setResult(RESULT_CANCELED, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget))
                widgetSetup = widget.takeIf { it != AppWidgetManager.INVALID_APPWIDGET_ID }
            }
        }
    }

    private fun showLoading() {
        loadingSince = SystemClock.uptimeMillis()
        val message = label(loadingStageMessage(0), 15, Palette.muted).apply { gravity = Gravity.CENTER }
        val ring = LoadingRingView(this)
        loadingScreen = LinearLayout(this).apply {
            tag = "loading-screen"
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            // It hides the page built under it and takes its touches.
            setBackgroundColor(Palette.background)
            isClickable = true
            addView(BrandWordmarkView(this@MainActivity, 220))
            addView(ring, LinearLayout.LayoutParams(dp(56), dp(56)).apply { topMargin = dp(24) })
            addView(message, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) })
        }
        // Each stage shows for an equal share of the minimum time.
        (1 until LOADING_STAGE_COUNT).forEach { stage ->
            mainHandler.postDelayed({ message.text = loadingStageMessage(stage) }, LOADING_MIN_VISIBLE_MS * stage / LOADING_STAGE_COUNT)
        }
        // The ring shows the cameras in view that have shown a frame; the app appears when HomeLiveReadiness says so.
        mainHandler.post(object : Runnable {
            override fun run() {
                val ready = readiness ?: return
                ring.progress = ready.progress
                if (!ready.shouldOpen(SystemClock.uptimeMillis())) { mainHandler.postDelayed(this, 100); return }
                loading = false
                readiness = null
                screen.removeView(loadingScreen)
                loadingScreen = null
                appLock.protectContent()
            }
        })
    }

    /**
     * The cameras of the camera page built under the loading screen (HomeCameraPage): it waits for
     * a frame from one of them in view; visible, when given, says which are. A page without cameras
     * opens after the minimum time.
     */
    internal fun liveCameras(keys: Set<String>, visible: Set<String>? = null) {
        if (loading) readiness = HomeLiveReadiness(keys, loadingSince, minimumVisibleUntil = loadingSince + LOADING_MIN_VISIBLE_MS)
            .apply { visible?.let(::watchVisible) }
    }

    /** Which of those cameras are in view now. */
    internal fun liveVisible(keys: Set<String>) { readiness?.watchVisible(keys) }

    /** A tile showed its first frame: the camera of the tile holding view counts as ready. */
    internal fun liveFrame(view: View) {
        var tile: View? = view
        while (tile != null && (tile.tag as? String)?.startsWith("camera-tile:") != true) tile = tile.parent as? View
        (tile?.tag as? String)?.let { readiness?.frame(it.removePrefix("camera-tile:")) }
    }

    private fun render() {
        if (isFinishing) return
        closeCameras()
        screen.removeAllViews()
        // While loading, the page is built under the loading screen.
        loadingScreen?.let(screen::addView)
        liveCameras(emptySet(), emptySet())
        widgetSetup?.let { widget ->
            screen.addView(ScrollView(this).apply { addView(widgetSetupPage(this@MainActivity, widget)) }, 0)
            return appLock.protectContent()
        }
        hostedPage?.let { page ->
            (page.parent as? ViewGroup)?.removeView(page)
            screen.addView(page, 0)
            return appLock.protectContent()
        }
        screen.addView(home(), 0)
        appLock.protectContent()
    }

    /** What the launcher shows once loaded: the tabs, else the welcome; TvActivity shows the TV's. */
    internal open fun home(): View = if (exploring || hasSource()) tabs() else ScrollView(this).apply { addView(WelcomeView(this@MainActivity, ::welcomeChoice)) }

    internal fun hasSource(): Boolean = runCatching {
        val saved = TvConfiguration.fromPhone(this)
        saved.frigate.isNotEmpty() || saved.onvif.isNotEmpty() || saved.ha != null || saved.ip.isNotEmpty() ||
            saved.scrypted != null || saved.shinobi != null || BridgeStore(this).load().isNotEmpty()
    }.getOrDefault(false)

    private fun welcomeChoice(value: String) {
        when (value) {
            "network" -> DetectedSourceBottomSheet(this, discovery(), getString(R.string.welcome_network)).show()
            "demo" -> PremiumRuntime.showDemo(this)
            "explore" -> { exploring = true; render() }
            else -> openSetup(value)
        }
    }

    private fun openSetup(source: String) {
        setupScreens[source]?.let { open(it) }
    }

    private fun open(screen: String, extras: Intent.() -> Unit = {}) {
        val intent = Intent().setClassName(this, "com.fenberix.app.$screen").apply(extras)
        if (intent.resolveActivity(packageManager) != null) startActivity(intent)
    }

    /** The LAN search; with resultHost, its compact form listing into that list and leaving out knownKeys. */
    private fun discovery(resultHost: LinearLayout? = null, knownKeys: Set<String> = emptySet()): NetworkDiscoveryView = NetworkDiscoveryView(
        this,
        frigateSelected = { open("FrigateServersActivity") { putExtra("discoveredEndpoint", it.baseUrl) } },
        onvifSelected = { open("OnvifActivity") { putExtra("discoveredEndpoint", it.endpoint); putExtra("discoveredName", it.name) } },
        scryptedSelected = { openSetup("scrypted") },
        compact = resultHost != null, resultHost = resultHost, knownResultKeys = knownKeys,
    ).also { view -> view.post(DiscoveryPreDrawRunnable(view, view, this)) }

    private fun tabs(): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        addView(ScrollView(this@MainActivity).apply { addView(page()) }, LinearLayout.LayoutParams(-1, 0, 1f))
        addView(horizontal().apply {
            setBackgroundColor(Palette.surface)
            Tab.entries.forEach { entry -> addView(tabButton(entry), LinearLayout.LayoutParams(0, dp(64), 1f)) }
        })
    }

    private fun tabButton(entry: Tab): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        isClickable = true
        val color = if (entry == tab) Palette.accent else Palette.muted
        addView(ImageView(context).apply { setImageResource(entry.iconRes); setColorFilter(color) }, LinearLayout.LayoutParams(dp(24), dp(24)))
        addView(label(entry.label, 11, color))
        setOnClickListener { tab = entry; render() }
    }

    private fun page(): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(20), dp(20), dp(20))
        addView(nativeChat.heading(label(tab.label, 24, Palette.text)))
        if (tab == Tab.Settings) settings(this)
        if (tab == Tab.Cameras || tab == Tab.Grid) {
            addView(HomeCameraPage(this@MainActivity, tab == Tab.Grid, cameraState).also { cameraPage = it }.view)
        }
        if (tab == Tab.Events) addView(eventsPage())
        if (tab == Tab.Home) homePage()?.let(::addView)
        if (tab == Tab.Home) homeTab.haBlocks()?.let(::addView)
        // The ad places of the tabs; AdsRuntime gives no view when no ad is shown.
        mapOf(Tab.Home to "home", Tab.Grid to "mosaic", Tab.Events to "gallery")[tab]?.let { AdsRuntime.slot(this@MainActivity, it) }?.let(::addView)
    }

    private fun closeCameras() {
        expandedCamera?.close()
        cameraPage?.close()
        cameraPage = null
        homeStreamGeneration++
    }

    /** Shows another tab, as a tap on its button does. */
    internal fun openTab(entry: Tab) {
        tab = entry
        render()
    }

    /** The layout changed: the tab is drawn again. */
    internal fun refreshCameraTab() = render()

    /** Opens camera expanded over the tabs; the tiles pause meanwhile. A locked camera opens the paywall. */
    internal fun showExpandedCamera(camera: HomeCamera, title: String) {
        expandedCamera?.close()
        if (!PremiumRuntime.camera(this, camera.key)) return
        cameraPage?.pause()
        lateinit var expanded: ExpandedCameraLive
        expanded = ExpandedCameraLive(this, camera, title) {
            if (expandedCamera === expanded) {
                expandedCamera = null
                if (!streamsSuspended) cameraPage?.resume()
            }
        }
        expandedCamera = expanded
        screen.addView(expanded.view, screen.indexOfChild(loadingScreen), FrameLayout.LayoutParams(-1, -1))
        if (!streamsSuspended) expanded.start()
    }

    /** Only one camera plays sound: the others are muted when one turns it on. */
    internal fun silenceForBridge(view: BridgeCameraView) = silenceOthers(view)

    internal fun silenceForIp(card: IpCameraCard) = silenceOthers(card)

    internal fun silenceForScrypted(view: ScryptedCameraView) = silenceOthers(view)

    internal fun silenceOthers(view: View) {
        cameraPage?.silence(view)
        expandedCamera?.silence(view)
    }

    /** Shows Frigate's MJPEG preview of camera in image (HomeMjpegStream.kt). */
    internal fun startMjpegStream(api: FrigateNativeApi, token: String, camera: NativeCamera, image: ImageView, live: View, purpose: StreamPurpose) =
        startFrigatePreview(this, api, token, camera, image, live, purpose)

    internal fun stopMjpegStream(image: ImageView) = stopFrigatePreview(image)

    /** Talk to a camera needs the microphone; the answer goes to the expanded camera's controls. */
    internal fun requestMicrophone() = microphone.launch(android.Manifest.permission.RECORD_AUDIO)

    /** Alerts were turned on: Android 13 and later ask the user to let the app post notifications. */
    internal fun requestNotifications() = notificationPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS)

    private fun settings(page: LinearLayout) {
        val ui = ConnectionFormUi(this)
        fun row(title: Int, icon: Int, detail: String = "", open: () -> Unit) = page.addView(ui.navigation(getString(title), icon, detail, open))
        row(R.string.settings_connections, R.drawable.ic_connection_add, getString(R.string.settings_connections_detail)) { connectionsHub() }
        row(R.string.alerts, R.drawable.ic_bell, getString(R.string.settings_notifications_detail)) { AlertSettings(this).show() }
        row(R.string.widget_add, R.drawable.ic_grid, getString(R.string.widget_description)) {
            chooseCamera(this, getString(R.string.widget_choose)) { camera ->
                if (!CameraWidgetProvider.requestPin(this, camera.key, camera.name)) toast(getString(R.string.widget_add_failed))
            }
        }
        row(R.string.camera_shortcut_add, R.drawable.ic_home, getString(R.string.camera_shortcut_detail)) {
            chooseCamera(this, getString(R.string.camera_shortcut_pick)) { camera ->
                when (CameraShortcuts.request(this, camera.key, camera.name)) {
                    CameraShortcuts.PinResult.Requested -> toast(getString(R.string.camera_shortcut_pin))
                    CameraShortcuts.PinResult.Unsupported -> toast(getString(R.string.camera_shortcut_unsupported))
                    CameraShortcuts.PinResult.Failed -> toast(getString(R.string.camera_shortcut_failed))
                }
            }
        }
        row(R.string.ha_dashboard_open, R.drawable.ic_source_home_assistant) {
            if (HaDashboardAccess.require(this)) startActivity(Intent(this, HomeAssistantDashboardActivity::class.java))
        }
        row(R.string.gateway_title, R.drawable.ic_settings_link, getString(R.string.gateway_intro)) { openGateways() }
        row(R.string.pro_view, R.drawable.ic_pro_crown) { PremiumRuntime.show(this) }
        row(R.string.ads_settings_entry, R.drawable.ic_ha_shield) { AdsRuntime.showSettings(this) }
        row(R.string.backup_title, R.drawable.ic_backup_cloud) { open("BackupActivity") }
        row(R.string.drive_backup_title, R.drawable.ic_backup_cloud) { open("GoogleDriveBackupActivity") }
        row(R.string.tv_share_title, R.drawable.ic_phone) { open("TransferInvitationSheetActivity") }
        row(R.string.diagnostics_title, R.drawable.ic_info) { open("DiagnosticsActivity") }
        val pages = SettingsPages(this)
        row(R.string.appearance, R.drawable.ic_settings_palette, getString(R.string.appearance_detail)) { pages.appearance() }
        row(R.string.language, R.drawable.ic_settings_globe, getString(R.string.language_detail)) { pages.language() }
        page.addView(pages.lock())
        row(R.string.updates, R.drawable.ic_refresh) { pages.updates() }
        row(R.string.settings_licenses, R.drawable.ic_settings_link, getString(R.string.settings_licenses_detail)) { pages.licenses() }
    }

    /** Settings › Gateways: the accounts whose devices feed the dashboard; each provider opens its setup here. */
    internal fun openGateways() = host(MaisonGatewayController(this, ::openGatewayProvider))

    private fun openGatewayProvider(provider: String, connection: String?) {
        val cloud = CloudMaisonProvider.entries.firstOrNull { it.key == provider }
        host(cloud?.let { CloudMaisonSetupController(this, it, initial = Intent().putExtra("cloudMaisonConnectionId", connection)) }
            ?: MaisonHaDevicesController(this, { openSetup("ha") }))
    }

    /** Shows an embedded setup's pages instead of the tabs; when it ends, the accounts (or the dashboard it asks for) come back. */
    private fun host(controller: ProviderSetupController) {
        hostedSetup?.dispose()
        hostedSetup = controller
        hostedBack.isEnabled = true
        controller.locked = { appLock.locked }
        controller.render = { title, body, _ ->
            (body.parent as? ViewGroup)?.removeView(body)
            hostedPage = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                addView(label(title, 22, Palette.text).apply { setPadding(dp(20), dp(20), dp(20), 0) })
                addView(ScrollView(this@MainActivity).apply { addView(body) }, LinearLayout.LayoutParams(-1, 0, 1f))
            }
            render()
        }
        controller.completed = {
            controller.dispose()
            hostedSetup = null
            hostedPage = null
            hostedBack.isEnabled = false
            if (controller is MaisonGatewayController || controller.gatewayOpenMaison) render() else openGateways()
            if (controller.gatewayOpenMaison && HaDashboardAccess.require(this)) startActivity(Intent(this, HomeAssistantDashboardActivity::class.java).putExtra(HomeAssistantDashboardController.OPEN_MAISON, true))
        }
        controller.start()
    }

    /** The add-connection sheet's family page: the sources of one family, each opening its setup. */
    internal fun connectionFamilyAddContent(nvr: Boolean, choose: ((String) -> Unit)? = null, configure: (String) -> Unit): View =
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val ui = ConnectionFormUi(this@MainActivity)
            val sources = if (nvr) listOf("frigate" to "Frigate", "shinobi" to "Shinobi", "scrypted" to "Scrypted", "reolink" to "Reolink", "dahua" to "Dahua")
                else listOf("ip" to getString(R.string.ip_cameras), "onvif" to "ONVIF")
            val rows = sources.map { (key, title) -> title to ui.navigation(title, R.drawable.ic_videocam) { (choose ?: configure)(key) } }
            val empty = ui.text(getString(R.string.connections_no_brand)).apply { isVisible = false }
            addView(searchField(R.string.connections_brand_search, "connections-brand-search", ConnectionFamilyTextWatcher(rows, empty)))
            rows.forEach { addView(it.second) }
            addView(empty)
        }

    /** A search field of the connection sheets. */
    private fun searchField(hint: Int, tag: String, watcher: TextWatcher): EditText = EditText(this).apply {
        this.tag = tag
        this.hint = getString(hint)
        contentDescription = this.hint
        setSingleLine()
        setTextColor(Palette.text)
        setHintTextColor(Palette.muted)
        background = ConnectionFormUi(this@MainActivity).outline()
        setPadding(dp(12), 0, dp(12), 0)
        addTextChangedListener(watcher)
        layoutParams = LinearLayout.LayoutParams(-1, dp(48))
    }

    /** The add-connection sheet's bridge page: Home Assistant and the bridge. */
    internal fun connectionBridgeAddContent(choose: (String) -> Unit, configure: (String) -> Unit): View =
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val ui = ConnectionFormUi(this@MainActivity)
            addView(ui.navigation("Home Assistant", R.drawable.ic_source_home_assistant) { choose("ha") })
            addView(ui.navigation("Fenberix Bridge", R.drawable.ic_ha_provider_bridge) { choose("fenberix-bridge") })
        }

    /** Opens the chosen source's setup and closes the sheet; back is the sheet's own. */
    internal fun configureConnectionSheet(sheet: ConnectionActionsSheet, selected: String, back: () -> Unit) {
        openSetup(selected)
        sheet.dismiss()
    }

    /**
     * Settings › Connections: one entry per saved source, each checked in the background by its
     * diagnostic probe (the last success is kept in ConnectionSuccessStore), a search over the
     * entries and the add sheet. A tap opens the source's setup, on the saved item where it takes one.
     */
    private fun connectionsHub() {
        val ui = ConnectionFormUi(this)
        val config = runCatching { TvConfiguration.fromPhone(this) }.getOrNull()
        val entries = mutableListOf<Triple<ConnectionEntryView, DiagnosticProvider?, Int>>()
        fun entry(title: String, icon: Int, detail: String, provider: DiagnosticProvider?, number: Int = 1, open: () -> Unit) {
            entries += Triple(ConnectionEntryView(this, title, icon, open).apply { this.detail.text = detail; markSaved() }, provider, number)
        }
        config?.frigate?.forEachIndexed { index, server -> entry(server.name, R.drawable.ic_source_frigate, "Frigate · ${server.baseUrl}", DiagnosticProvider.Frigate, index + 1) {
            open("FrigateServersActivity") { putExtra("frigate-reconnect-id", server.id) } } }
        config?.onvif?.forEachIndexed { index, camera -> entry(camera.name, R.drawable.ic_source_onvif, "ONVIF · ${camera.endpoint}", DiagnosticProvider.Onvif, index + 1) {
            open("OnvifActivity") { putExtra("cameraId", camera.id) } } }
        config?.ip?.forEachIndexed { index, camera -> entry(camera.name, R.drawable.ic_videocam, "IP · ${Uri.parse(camera.url).host.orEmpty()}", DiagnosticProvider.Ip, index + 1) {
            open("IpCameraActivity") { putExtra("cameraId", camera.id) } } }
        config?.ha?.let { entry("Home Assistant", R.drawable.ic_source_home_assistant, it.baseUrl, DiagnosticProvider.HomeAssistant) { openSetup("ha") } }
        config?.shinobi?.let { entry("Shinobi", CameraSource.Shinobi.icon, it.endpoint, DiagnosticProvider.Shinobi) { openSetup("shinobi") } }
        config?.scrypted?.let { entry("Scrypted", CameraSource.Scrypted.icon, it.endpoint, DiagnosticProvider.Scrypted) { openSetup("scrypted") } }
        val bridges = runCatching { BridgeStore(this).load() }.getOrDefault(emptyList())
        bridges.forEach {
            entry("Fenberix Bridge", R.drawable.ic_ha_provider_bridge, it.endpoint, null) { openSetup("fenberix-bridge") }
        }
        // The saved sources under the keys the LAN search gives its results, so they are not offered again.
        val known = buildSet {
            config?.frigate?.forEach { add("frigate:${it.baseUrl.trimEnd('/')}") }
            config?.onvif?.forEach { add("device:${Uri.parse(it.endpoint).host}") }
            config?.ip?.forEach { add("device:${Uri.parse(it.url).host}") }
            config?.ha?.let { add("ha:${it.baseUrl.trimEnd('/')}") }
            config?.shinobi?.let { add("shinobi:${it.endpoint.trimEnd('/')}") }
            config?.scrypted?.let { add("scrypted:${it.endpoint}") }
            bridges.forEach { add("fenberix-bridge:${it.endpoint.trimEnd('/')}") }
        }
        // The probes run one check at a time off the main thread; a success is recorded before it shows.
        val successes = ConnectionSuccessStore(this)
        val last = runCatching { successes.load() }.getOrDefault(emptyMap())
        val worker = Executors.newSingleThreadExecutor()
        val runner = DiagnosticRunner(applicationContext) { requireNotNull(config) }
        fun probe(only: Pair<DiagnosticProvider, Int>?) = worker.execute {
            runCatching { runner.run({ result ->
                val key = config?.let { connectionSuccessKey(it, result.provider, result.number) }
                val time = if (key != null && result.state in setOf(DiagnosticState.Ok, DiagnosticState.NetworkOnly))
                    System.currentTimeMillis().also { runCatching { successes.record(key, it) } } else null
                runOnUiThread {
                    val entry = entries.firstOrNull { it.second == result.provider && it.third == result.number }?.first ?: return@runOnUiThread
                    ConnectionHealthUi.bind(entry.status, result)
                    time?.let(entry::showLastSuccess)
                }
            }, only) }
        }
        entries.forEach { (entry, provider, number) ->
            if (provider == null) { entry.status.text = ""; return@forEach }
            entry.showLastSuccess(config?.let { connectionSuccessKey(it, provider, number) }?.let(last::get))
            entry.showChecking()
            entry.retryCheck = { entry.showChecking(); probe(provider to number) }
        }
        val groups = entries.map { (entry) -> LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; addView(entry) } }
        val empty = ui.text(getString(if (entries.isEmpty()) R.string.connections_empty else R.string.connections_no_match)).apply { isVisible = entries.isEmpty() }
        lateinit var sheet: SavedConnectionSheet
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(12), dp(20), dp(24))
            addView(searchField(R.string.connections_search_saved, "connections-search", ConnectionsSearchWatcher(groups, empty, entries.map { it.first })))
            addView(ui.text(getString(R.string.connections_saved)).apply { setPadding(0, dp(16), 0, dp(4)) })
            groups.forEach(::addView)
            addView(empty)
            // Below the saved sources: what a LAN search finds that is not saved yet, counted in the header.
            val detectedHeader = ui.text(getString(R.string.connections_detected_count, 0)).apply { tag = "settings-row-title"; setPadding(0, dp(16), 0, dp(4)) }
            val detectedEmpty = ui.text(getString(R.string.network_empty))
            val discovered = LinearLayout(this@MainActivity).apply { orientation = LinearLayout.VERTICAL }
            discovered.setOnHierarchyChangeListener(DetectedConnectionsChangeListener(detectedHeader, this@MainActivity, discovered, detectedEmpty))
            addView(detectedHeader)
            addView(discovery(discovered, known))
            addView(discovered)
            addView(detectedEmpty)
            addView(ui.action(getString(R.string.connections_add)) {
                sheet.showChildSheet(ConnectionActionsSheet(this@MainActivity, getString(R.string.connections_add)), "connections-add")
            })
        }
        sheet = SavedConnectionSheet(this, getString(R.string.settings_connections), content)
        hub = sheet
        sheet.setOnDismissListener { runner.close(); worker.shutdownNow() }
        sheet.show()
        if (entries.any { it.second != null }) probe(null)
    }

    internal fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    internal fun horizontal(): LinearLayout = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }

    internal fun label(value: String, size: Int, color: Int): TextView = TextView(this).apply {
        text = value
        textSize = size.toFloat()
        setTextColor(color)
    }

    internal fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    /** A camera of the events gallery: its saved key and the name it is shown under. */
    internal data class GalleryCameraSnapshot(val key: String, val name: String)

    /** Where the events list was scrolled when a camera's events or timeline opened over it. */
    internal data class CameraEventBrowseReturn(val listScrollY: Int)

    companion object {
        /** A source chosen on a family page opens its setup. */
        internal fun showConnectionActionsChoose(activity: MainActivity, source: String) = activity.openSetup(source)

        /** One attempt of an MJPEG preview stream (HomeMjpegStream.kt). */
        internal fun startMjpegStreamConnect(
            currentRetry: Ref.ObjectRef<Runnable?>, generation: Int, activity: MainActivity, routeActive: Ref.BooleanRef,
            currentStream: Ref.ObjectRef<WebSocket?>, image: ImageView, api: NvrLiveFrames, token: String, source: String,
            currentWatchdog: Ref.ObjectRef<Runnable?>, mosaic: Boolean, connection: CameraConnectionOverlay, recoveryAction: TextView,
            badge: View, previewKey: String, purpose: StreamPurpose, camera: NativeCamera, attempt: Int,
        ) = connectFrigatePreview(currentRetry, generation, activity, routeActive, currentStream, image, api, token, source, currentWatchdog,
            mosaic, connection, recoveryAction, badge, previewKey, purpose, camera, attempt)

        /** The camera picker's search: rows whose name matches every word stay, else the no-result line shows. */
        internal fun showCameraPickerPopupFilterRows(rows: List<Pair<View, String>>, noResults: TextView, query: String) {
            var found = false
            rows.forEach { (row, name) ->
                val match = cameraPickerMatchesSearch(name, query)
                row.visibility = if (match) View.VISIBLE else View.GONE
                found = found || match
            }
            noResults.visibility = if (found) View.GONE else View.VISIBLE
        }
    }
}

private const val TIMELINE_RECORDING_BUCKET_SECONDS = 20L

private const val TIMELINE_RECORDING_WINDOW_SECONDS = 45L

private const val TIMELINE_RECORDING_PREROLL_SECONDS = 8L

private const val TIMELINE_PLAYHEAD_FRACTION = 0.25f

internal const val LOADING_STAGE_COUNT = 3

internal const val LOADING_MIN_VISIBLE_MS = 4_000L

private const val LOADING_SLOW_ACTIONS_DELAY_MS = 6_000L

internal fun sameMomentCameraNames(cameraNames: List<String>, displayedCameraName: String, visibleCameraNames: Set<String> = cameraNames.toSet()): List<String> =
    cameraNames.filter { it != displayedCameraName && it in visibleCameraNames }

internal fun loadingStageMessage(index: Int): String = when (((index % LOADING_STAGE_COUNT) + LOADING_STAGE_COUNT) % LOADING_STAGE_COUNT) {
    0 -> "Recherche de vos caméras…"
    1 -> "Chargement des cameras..."
    else -> "Preparation du live..."
}

internal fun extractVersion(input: String): String =
    input.trim()
        .removePrefix("v")
        .removePrefix("V")
        .substringBefore("-")
        .takeIf { Regex("[0-9]+(\\.[0-9]+)*").matches(it) }
        .orEmpty()

internal fun compareVersions(left: String, right: String): Int {
    val a = extractVersion(left).split(".").filter(String::isNotBlank).map(String::toInt)
    val b = extractVersion(right).split(".").filter(String::isNotBlank).map(String::toInt)
    repeat(maxOf(a.size, b.size)) { index ->
        val av = a.getOrElse(index) { 0 }
        val bv = b.getOrElse(index) { 0 }
        if (av != bv) return av.compareTo(bv)
    }
    return 0
}

internal fun timelinePlayheadOffset(containerHeightPx: Int): Int =
    (containerHeightPx.coerceAtLeast(0) * TIMELINE_PLAYHEAD_FRACTION).toInt()

internal fun timelineRecordingWindow(focusSec: Double): TimelineRecordingWindow {
    val safeFocus = focusSec.coerceAtLeast(0.0)
    val start = ((safeFocus.toLong() - TIMELINE_RECORDING_PREROLL_SECONDS)
        .coerceAtLeast(0L) / TIMELINE_RECORDING_BUCKET_SECONDS * TIMELINE_RECORDING_BUCKET_SECONDS)
        .coerceAtLeast(0L)
    val playbackStart = ((safeFocus - start) * 1_000.0)
        .coerceIn(0.0, TIMELINE_RECORDING_WINDOW_SECONDS * 1_000.0)
        .toLong()
    return TimelineRecordingWindow(start, start + TIMELINE_RECORDING_WINDOW_SECONDS, playbackStart)
}

internal fun cameraPickerPopupWidth(screenWidthPx: Int, screenHeightPx: Int, floatingMaxWidthPx: Int, floatingHorizontalMarginPx: Int): Int {
    val full = screenWidthPx.coerceAtLeast(0)
    if (screenHeightPx >= full) return full
    return minOf(full - floatingHorizontalMarginPx, floatingMaxWidthPx).coerceAtLeast(0)
}

private const val SETTINGS_MENU_ROW_HEIGHT_DP = 68

private const val SETTINGS_MENU_TITLE_SP = 15

private const val SETTINGS_MENU_DETAIL_SP = 12

private const val SETTINGS_MENU_RADIUS_DP = 8

internal fun settingsMenuRowHeightDp(): Int = SETTINGS_MENU_ROW_HEIGHT_DP

internal fun settingsMenuCornerRadiusDp(): Int = SETTINGS_MENU_RADIUS_DP

internal fun settingsMenuTextEndPaddingDp(showChevron: Boolean): Int = if (showChevron) 44 else 18

internal fun cameraSetFeaturePath(cameraName: String, feature: String, legacy: Boolean = false): String {
    val basePath = if (legacy) "/api/${cameraName.urlPathSegment()}" else "/api/camera/${cameraName.urlPathSegment()}"
    val encodedFeature = feature.urlPathSegment()
    return "$basePath/set/$encodedFeature"
}

internal fun recordingVodPath(cameraName: String, startSec: Long, endSec: Long, stream: String? = null): String {
    val cleanStream = stream?.takeIf(String::isNotBlank)?.let { "/${it.urlPathSegment()}" }.orEmpty()
    return "/vod/${cameraName.urlPathSegment()}$cleanStream/start/$startSec/end/$endSec/master.m3u8"
}

internal fun liaChatUrl(baseUrl: String): String = "${normalizeBaseUrl(baseUrl)}/chat"

internal fun isSameOriginUrl(baseUrl: String, targetUrl: String): Boolean {
    return try {
        val normalized = URI(normalizeBaseUrl(baseUrl))
        val candidate = URI(targetUrl)
        // URI reports -1 when no explicit port is given
        fun URI.effectivePort(): Int = port.takeIf { it != -1 } ?: defaultPort(scheme)
        normalized.scheme.equals(candidate.scheme, ignoreCase = true) &&
            normalized.host.equals(candidate.host, ignoreCase = true) &&
            normalized.effectivePort() == candidate.effectivePort()
    } catch (_: Exception) {
        false
    }
}

private fun defaultPort(scheme: String?): Int = when (scheme?.lowercase(Locale.ROOT)) {
    "http" -> 80
    "https" -> 443
    else -> -1
}

private fun String.urlPathSegment(): String =
    URLEncoder.encode(this, "UTF-8").replace("+", "%20")

internal fun normalizeBaseUrl(value: String): String {
    var clean = value.trim().trimEnd('/')
    if (clean.isBlank()) return ""
    if (!clean.startsWith("http://") && !clean.startsWith("https://")) clean = "http://$clean"
    listOf("/api/login", "/login", "/api").forEach { suffix ->
        if (clean.endsWith(suffix, ignoreCase = true)) clean = clean.dropLast(suffix.length).trimEnd('/')
    }
    return clean
}

internal fun titleFromName(name: String) = name
    .split(*charArrayOf('_', '-'))
    .filter { it.isNotBlank() }
    .joinToString(" ") { part -> part.replaceFirstChar { it.titlecase(Locale.FRANCE) } }

internal fun formatTime(epochSeconds: Double?): String {
    if (epochSeconds == null || epochSeconds <= 0.0) return "--:--"
    val formatter = SimpleDateFormat("HH:mm", Locale.FRANCE)
    return formatter.format(Date((epochSeconds * 1000.0).toLong()))
}

/*
 * Drives a Home Assistant connection setup screen through three pages: saved connections, a server
 * form and camera selection. render() rebuilds the whole body from the stores on every call. It
 * first drops any open form draft, QR sheet or pending scan, then passes the body to showBody.
 * showBody either hands the body to the host or wraps it in a back bar with inset padding. A
 * connection QR arrives from the camera scanner or, in television mode, from a typed-in sheet;
 * consumeConnectionQr applies it only while the form it was meant for is still shown and the lock
 * is open. Opening a bridge account hands the body to a BridgeSetupController until its completed
 * callback fires.
 */
package com.fenberix.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.TooltipCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

/**
 * bridgeClientFactory is passed to every BridgeSetupController that openBridge creates, so each
 * bridge session gets clients from it.
 */
internal class HomeAssistantSetupController(
    activity: AppCompatActivity,
    embedded: Boolean = false,
    intent: Intent = activity.intent,
    private val bridgeClientFactory: () -> BridgeClient = { BridgeClient() }
) : ProviderSetupController(activity, embedded, intent) {
    // Picks which body render builds. The page is saved across recreation by name under "ha-page".
    private enum class Page { Overview, Server, Cameras }

    // Assigned in onCreate after super.onCreate, so later callbacks that can run earlier check
    // isInitialized before using it.
    private lateinit var appLock: ProviderSetupLock
    // The form view shown on the Server or Cameras page. It is null on Overview and while a bridge
    // controller owns the body, and it is compared by identity with scanTarget to reject stale QR
    // results.
    private var setup: HomeAssistantSetupView? = null
    private var bridgeSetup: BridgeSetupController? = null
    // The form a QR scan was started for. Every rebuild clears it, so a result that arrives after
    // the body changed is dropped.
    private var scanTarget: HomeAssistantSetupView? = null
    // Raw scanned or typed text waiting for consumeConnectionQr. Null means nothing is pending.
    private var pendingConnectionQr: String? = null
    // True from scanner launch until its result arrives, which stops scanConnection from launching
    // a second scanner.
    private var scannerInFlight = false
    private var qrInput: SelectionBottomSheet? = null
    private var page = Page.Overview

    // Null contents means the scan was cancelled, so the target is dropped. Consumption is posted
    // rather than run inline. onResume also calls consumeConnectionQr, and whichever call runs
    // first with the lock open takes the value; the other finds it null.
    private val connectionScanner = registerForActivityResult(ScanContract()) { result ->
        scannerInFlight = false
        pendingConnectionQr = result.contents
        if (result.contents == null) scanTarget = null
        window.decorView.post { consumeConnectionQr() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so the night mode is in place when the activity is created.
        // An embedded controller leaves the host's theme alone.
        if (!embedded) delegate.localNightMode = when (getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE).getString("theme", "system")) {
            "light" -> AppCompatDelegate.MODE_NIGHT_NO
            "dark" -> AppCompatDelegate.MODE_NIGHT_YES
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps the screen out of screenshots and recent-app thumbnails. openBridge
        // and scanConnection add it again before changing what is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // The dark flag comes from the current configuration's night bits. Palette.dark is then
        // read below to choose light or dark status and navigation bar icons.
        if (!embedded) Appearance.loadPalette(
            getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE),
            resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK == android.content.res.Configuration.UI_MODE_NIGHT_YES
        )
        // A missing key becomes "" through orEmpty, and valueOf then throws, so a fresh start
        // lands on Overview. A saved "Cameras" restores Cameras.
        page = runCatching { Page.valueOf(savedInstanceState?.getString("ha-page").orEmpty()) }.getOrDefault(Page.Overview)
        // Only on a fresh start does a reconnect or discovered endpoint jump straight to the
        // server form; after recreation the saved page wins.
        if (savedInstanceState == null && (intent.getBooleanExtra("reconnect", false) || intent.hasExtra("discoveredEndpoint"))) {
            page = Page.Server
        }
        if (!embedded) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            val controller = WindowCompat.getInsetsController(window, window.decorView)
            controller.isAppearanceLightStatusBars = !Palette.dark
            controller.isAppearanceLightNavigationBars = !Palette.dark
        }
        // When the lock calls back, a pending bridge invitation and any pending QR are retried. A
        // body is rendered only if neither a form nor a bridge controller already exists.
        appLock = createLock {
            bridgeSetup?.resumePendingInvitation()
            consumeConnectionQr()
            if (setup == null && bridgeSetup == null) render()
        }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = back()
        })
        render()
    }

    // Back is checked in this order: the bridge controller first, then a form in choosing mode
    // returns to its form. A non-overview page returns to Overview only when accounts exist,
    // because with none render would send it straight back to Server. Otherwise the draft is
    // discarded and the screen closes.
    private fun back() {
        bridgeSetup?.let { it.navigateBack(); return }
        if (page == Page.Server && setup?.choosing == true) { setup?.showForm(); return }
        if (page != Page.Overview && hasSavedAccounts()) { page = Page.Overview; render(); return }
        setup?.discardDraft()
        finish()
    }

    // A store that throws while loading counts as having no accounts instead of crashing the back
    // handler.
    private fun hasSavedAccounts() = runCatching { HomeAssistantStore(this).load() != null }.getOrDefault(false) ||
            runCatching { BridgeStore(this).load().isNotEmpty() }.getOrDefault(false)

    // Scan state is reset first so a QR result meant for the old form can never reach the form
    // built below.
    private fun render() {
        scanTarget = null
        pendingConnectionQr = null
        qrInput?.dismiss()
        qrInput = null
        setup?.discardDraft()
        setup = null
        val bodyUi = ConnectionFormUi(this)
        // A failing store shows a toast and the page carries on as if nothing were saved.
        val existing = runCatching { HomeAssistantStore(this).load() }.getOrElse { Toast.makeText(this, R.string.ha_storage_failed, Toast.LENGTH_LONG).show(); null }
        val bridgeConnections = runCatching { BridgeStore(this).load() }.getOrElse { Toast.makeText(this, R.string.ha_storage_failed, Toast.LENGTH_LONG).show(); emptyList() }
        val hasAccounts = existing != null || bridgeConnections.isNotEmpty()
        // With no accounts at all, only the server form makes sense. Cameras needs a saved direct
        // connection, so with only bridge accounts a restored Cameras page falls back to Overview.
        if (!hasAccounts && page != Page.Server) page = Page.Server
        if (page == Page.Cameras && existing == null) page = Page.Overview
        val title = when (page) {
            Page.Overview -> getString(R.string.ha_overview_title)
            Page.Server -> getString(R.string.ha_server)
            Page.Cameras -> getString(R.string.ha_cameras)
        }
        val content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        if (page == Page.Server) content.addView(bodyUi.navigation(getString(R.string.ha_connection_qr), R.drawable.ic_welcome_qr) {
            if (!appLock.locked) scanConnection()
        }.apply { tag = "ha-bridge-qr" })
        if (page == Page.Overview) {
            bridgeConnections.forEachIndexed { index, connection ->
                val provider = if (connection.direct != null) "Home Assistant" else "Fenberix Bridge"
                content.addView(bodyUi.navigation(
                    "$provider · ${index + 1}",
                    R.drawable.ic_source_home_assistant,
                    getString(R.string.bridge_selected, connection.cameras.size)
                ) { if (!appLock.locked) openBridge(scan = false, account = connection) }.apply { tag = "ha-bridge-account:${connection.endpoint}" })
            }
            content.addView(bodyUi.navigation(
                getString(R.string.connection_settings),
                R.drawable.ic_settings_link,
                getString(R.string.connections_manual)
            ) { if (!appLock.locked) { page = Page.Server; render() } }.apply { tag = "ha-manage-connection" })
            content.addView(bodyUi.navigation(
                getString(R.string.ha_connection_qr),
                R.drawable.ic_welcome_qr,
                getString(R.string.connections_qr)
            ) { if (!appLock.locked) {
                // The page switches and the form is built first. The scan is then posted so it
                // starts once the new body is installed. The captured target skips the scan if
                // another render replaced the form or the activity is closing by then.
                page = Page.Server
                render()
                val target = setup
                window.decorView.post { if (setup === target && page == Page.Server && !isDestroyed && !isFinishing) scanConnection() }
            } }.apply { tag = "ha-manage-direct-qr" })
        }
        // The server card and camera list appear only when a direct connection is saved.
        if (page == Page.Overview && existing != null) {
            content.addView(bodyUi.text(getString(R.string.server), 12).apply { setPadding(0, bodyUi.dp(16), 0, bodyUi.dp(8)) })
            content.addView(LinearLayout(this).apply {
                tag = "ha-server-card"
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = bodyUi.dp(82)
                background = bodyUi.outline().apply { setColor(Palette.card) }
                setPadding(bodyUi.dp(14), bodyUi.dp(14), bodyUi.dp(14), bodyUi.dp(14))
                isFocusable = true
                contentDescription = getString(R.string.ha_server) + ", " + existing.baseUrl
                addView(ImageView(context).apply {
                    setImageResource(R.drawable.ic_source_home_assistant)
                    setColorFilter(Palette.text)
                }, LinearLayout.LayoutParams(bodyUi.dp(24), bodyUi.dp(24)).apply { marginEnd = bodyUi.dp(14) })
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    // Shows the URL's host, falling back to the literal label when parsing yields
                    // no host.
                    addView(bodyUi.text(Uri.parse(existing.baseUrl).host ?: "Home Assistant", 15, Palette.text))
                    addView(bodyUi.text(existing.baseUrl, 12).apply {
                        maxLines = 2
                        ellipsize = TextUtils.TruncateAt.END
                    })
                    addView(ServerRouteStatusView(context, existing.baseUrl, "/api/", existing.localRoute))
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(ImageView(context).apply {
                    setImageResource(R.drawable.ic_chevron_right)
                    setColorFilter(Palette.muted)
                }, LinearLayout.LayoutParams(bodyUi.dp(18), bodyUi.dp(18)))
                setOnClickListener {
                    if (!appLock.locked) {
                        page = Page.Server
                        render()
                    }
                }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            content.addView(LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(bodyUi.text(getString(R.string.cameras), 18, Palette.text), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(ImageButton(context).apply {
                    tag = "ha-manage-cameras"
                    setImageResource(R.drawable.ic_list)
                    setColorFilter(Palette.text)
                    setBackgroundColor(0)
                    contentDescription = getString(R.string.ha_select_cameras)
                    TooltipCompat.setTooltipText(this, contentDescription)
                    setOnClickListener { if (!appLock.locked) { page = Page.Cameras; render() } }
                }, LinearLayout.LayoutParams(bodyUi.dp(48), bodyUi.dp(48)))
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bodyUi.dp(56)).apply { topMargin = bodyUi.dp(24) })
            content.addView(bodyUi.text(getString(R.string.ha_selected_count, existing.cameras.size), 12).apply {
                tag = "connection-ha-saved-count"
                setPadding(0, 0, 0, bodyUi.dp(10))
            })
            // An empty saved list gets an explanation and a shortcut to the selection page.
            if (existing.cameras.isEmpty()) {
                content.addView(bodyUi.text(getString(R.string.ha_no_cameras), 14))
                content.addView(bodyUi.action(getString(R.string.ha_select_cameras)) {
                    if (!appLock.locked) { page = Page.Cameras; render() }
                })
            }
            existing.cameras.forEach { camera ->
                content.addView(LinearLayout(this).apply {
                    tag = "ha-saved-camera:${camera.entityId}"
                    gravity = Gravity.CENTER_VERTICAL
                    minimumHeight = bodyUi.dp(72)
                    setPadding(0, bodyUi.dp(12), 0, bodyUi.dp(12))
                    isFocusable = true
                    addView(ImageView(context).apply {
                        setImageResource(R.drawable.ic_videocam)
                        setColorFilter(Palette.muted)
                    }, LinearLayout.LayoutParams(bodyUi.dp(24), bodyUi.dp(24)).apply { marginEnd = bodyUi.dp(14) })
                    addView(LinearLayout(context).apply {
                        orientation = LinearLayout.VERTICAL
                        addView(bodyUi.text(camera.name, 15, Palette.text).apply {
                            maxLines = 2
                            ellipsize = TextUtils.TruncateAt.END
                        })
                        addView(bodyUi.text(getString(if (camera.available) R.string.ha_camera_available else R.string.ha_unavailable), 12))
                    }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    addView(ImageView(context).apply {
                        setImageResource(R.drawable.ic_chevron_right)
                        setColorFilter(Palette.muted)
                    }, LinearLayout.LayoutParams(bodyUi.dp(18), bodyUi.dp(18)))
                    // Every camera row opens the selection page for all cameras, not a page for
                    // that one camera.
                    setOnClickListener { if (!appLock.locked) { page = Page.Cameras; render() } }
                })
                content.addView(View(this).apply { setBackgroundColor(Palette.divider) },
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bodyUi.dp(1)))
            }
        } else if (page != Page.Overview) {
            // The discovered endpoint is normalised through homeAssistantBaseUrl, and a value it
            // rejects becomes null, as if nothing had been discovered.
            val discoveredEndpoint = intent.getStringExtra("discoveredEndpoint")
                ?.let { value -> runCatching { homeAssistantBaseUrl(value) }.getOrNull() }
            // The saved connection is only offered when no other endpoint was discovered.
            val preferredSetup = existing.takeIf {
                discoveredEndpoint == null || discoveredEndpoint == existing?.baseUrl || discoveredEndpoint == existing?.localRoute?.localUrl
            }
            // The first lambda gates the form's actions. The second runs on completion: it marks
            // the result OK, then returns to Overview if accounts existed when this render ran, or
            // closes the screen after a first-time setup.
            val producedSetup = HomeAssistantSetupView(
                this,
                preferredSetup,
                { !appLock.locked && !isFinishing && !isDestroyed },
                {
                    setResult(Activity.RESULT_OK)
                    if (hasAccounts) {
                        page = Page.Overview
                        render()
                    } else {
                        setup?.discardDraft()
                        finish()
                    }
                },
                allowDisconnect = true,
                connectionOnly = page == Page.Server && existing != null,
                registeredCameras = page == Page.Cameras,
                discoveredEndpoint = discoveredEndpoint
            )
            setup = producedSetup
            content.addView(producedSetup)
            // When the saved list is empty, the form's refresh button is clicked once after layout
            // to fetch cameras. Nothing happens if the view has detached, the lock is closed or no
            // view carries that tag.
            if (page == Page.Cameras && existing != null && existing.cameras.isEmpty()) producedSetup.post {
                if (producedSetup.isAttachedToWindow && !appLock.locked) {
                    producedSetup.findViewWithTag<View>("ha-refresh-cameras")?.performClick()
                }
            }
        }
        showBody(title, content)
    }

    // Any form and scan state is cleared and any earlier bridge controller is disposed before a
    // new one takes over the body.
    private fun openBridge(scan: Boolean = true, account: BridgeConnection? = null) {
        scanTarget = null
        pendingConnectionQr = null
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        setup?.discardDraft()
        setup = null
        bridgeSetup?.dispose()
        val controller = BridgeSetupController(activity, true, Intent(), true, bridgeClientFactory)
        bridgeSetup = controller
        controller.locked = { appLock.locked || isFinishing || isDestroyed }
        controller.changed = { setResult(Activity.RESULT_OK) }
        // Bridge screens go through the same showBody, keyed under a "ha-bridge:" prefix so they
        // stay apart from the titles render uses as keys.
        controller.render = { title, content, key -> showBody(title, content, "ha-bridge:$key") }
        // When opened from a saved account, completion always returns to Overview. Otherwise
        // success closes the screen and cancel or failure re-renders this controller's page.
        controller.completed = { result ->
            controller.dispose()
            bridgeSetup = null
            if (result == Activity.RESULT_OK) setResult(Activity.RESULT_OK)
            if (account != null) {
                page = Page.Overview
                render()
            } else if (result == Activity.RESULT_OK) finish() else render()
        }
        controller.start()
        // With an account, that account is opened and no scan starts; otherwise the scan flag
        // decides whether invitation scanning begins.
        if (account != null) {
            controller.openSavedAccount(account)
            return
        }
        if (scan) controller.scanInvitation()
    }

    private fun scanConnection() {
        // A scan needs a current form, and it is refused while locked, closing or already
        // scanning. Secrets are hidden and form work is cancelled before the screen changes.
        val target = setup ?: return
        if (appLock.locked || isFinishing || isDestroyed || scannerInFlight) return
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        target.hideSecrets()
        target.cancel()
        scanTarget = target
        pendingConnectionQr = null
        // In television mode there is no camera scanner. The code is typed into a field prefilled
        // with the connection prefix, inside a bottom sheet.
        if (TelevisionMode.enabled(this)) {
            val bodyUi = ConnectionFormUi(this)
            val content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            val value = bodyUi.field(content, getString(R.string.ha_connection_qr), "FENBERIX-HA-CONNECTION:1:", secret = true, key = "ha-direct-qr-value")
            lateinit var sheet: SelectionBottomSheet
            content.addView(bodyUi.action(getString(R.string.ha_connection_qr_import)) {
                // Taps from a sheet that a newer one has replaced are ignored. The field is
                // cleared before the typed value is handed to consumeConnectionQr.
                if (qrInput !== sheet || appLock.locked) return@action
                pendingConnectionQr = value.text.toString()
                value.text.clear()
                sheet.dismiss()
                consumeConnectionQr()
            })
            sheet = SelectionBottomSheet(this, getString(R.string.ha_connection_qr), content)
            // Dismissing the current sheet with nothing pending counts as a cancel, so the target
            // is dropped. The typed text is cleared on every dismissal.
            sheet.setOnDismissListener {
                value.text.clear()
                if (qrInput === sheet) {
                    qrInput = null
                    if (pendingConnectionQr == null) scanTarget = null
                }
            }
            // Only one entry sheet is kept; an earlier one is dismissed before this one takes its
            // place.
            qrInput?.dismiss()
            qrInput = sheet
            // The sheet has its own window, so it needs the secure flag as well.
            sheet.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            sheet.show()
            return
        }
        // If the launch throws, the in-flight flag and target are reset and the invalid-code toast
        // is shown.
        runCatching {
            scannerInFlight = true
            connectionScanner.launch(ScanOptions()
                .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                .setCaptureActivity(SecureQrCaptureActivity::class.java)
                .setBeepEnabled(false)
                .setOrientationLocked(false))
        }.onFailure {
            scannerInFlight = false
            scanTarget = null
            Toast.makeText(this, R.string.ha_connection_qr_invalid, Toast.LENGTH_LONG).show()
        }
    }

    private fun consumeConnectionQr() {
        // Until appLock exists and is open, this returns and leaves the pending value for a later
        // call from onResume or the lock callback.
        if (isDestroyed || isFinishing || !::appLock.isInitialized || appLock.locked) return
        val raw = pendingConnectionQr ?: return
        pendingConnectionQr = null
        val target = scanTarget
        scanTarget = null
        // The value is consumed once, then kept only if its target is still the shown form on the
        // Server page with no bridge controller active. Otherwise it is silently dropped.
        if (target == null || target !== setup || bridgeSetup != null || page != Page.Server) return
        runCatching { HomeAssistantConnectionQr.parse(raw) }
            .onSuccess { target.prefill(it) }
            .onFailure { Toast.makeText(this, R.string.ha_connection_qr_invalid, Toast.LENGTH_LONG).show() }
    }

    // Embedded, the body goes to present under its key and is protected straight away. Standalone,
    // a back arrow and title sit above a scroll view that fills the remaining height.
    private fun showBody(title: String, body: View, key: String = title) {
        if (embedded) {
            present(title, body, key)
            appLock.protectContent()
            return
        }
        val ui = ConnectionFormUi(this)
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Palette.background)
            setPadding(ui.dp(20), ui.dp(12), ui.dp(20), ui.dp(20))
            addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(ImageButton(context).apply {
                    setImageResource(R.drawable.ic_arrow_back)
                    setColorFilter(Palette.text)
                    setBackgroundColor(0)
                    contentDescription = getString(R.string.onvif_back)
                    setOnClickListener { back() }
                }, LinearLayout.LayoutParams(ui.dp(44), ui.dp(52)))
                addView(ui.text(title, 22, Palette.text), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            })
            addView(ScrollView(context).apply {
                isVerticalScrollBarEnabled = false
                isFillViewport = true
                addView(body)
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        ViewCompat.setOnApplyWindowInsetsListener(content) { view, insets ->
            val system = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            // The bottom uses the larger of the navigation bar and keyboard insets. For example,
            // with a nav bar of 48 px and a keyboard of 800 px, the bottom padding is 800 px plus
            // 20 dp, so the form stays above the keyboard.
            view.setPadding(ui.dp(20) + system.left, ui.dp(12) + system.top, ui.dp(20) + system.right, ui.dp(20) + kotlin.math.max(system.bottom, ime.bottom))
            insets
        }
        installContent(content)
    }

    private fun installContent(content: View) {
        super.setContentView(content)
        ViewCompat.requestApplyInsets(content)
        // Besides requesting insets, the current root insets are dispatched again after a post, so
        // a freshly installed view gets its padding even if the system sends no new insets.
        content.post { ViewCompat.getRootWindowInsets(window.decorView)?.let { ViewCompat.dispatchApplyWindowInsets(content, it) } }
        if (::appLock.isInitialized) appLock.protectContent()
    }

    // Leaving the foreground closes the entry sheet, hides secrets and cancels form work. The QR
    // scanner's own activity triggers this too.
    override fun onPause() {
        qrInput?.dismiss()
        qrInput = null
        setup?.hideSecrets()
        setup?.cancel()
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // This is the name that onCreate reads back through Page.valueOf.
        outState.putString("ha-page", page.name)
        super.onSaveInstanceState(outState)
    }
    // The lock is told about backgrounding after form work is cancelled.
    override fun onStop() { setup?.cancel(); if (::appLock.isInitialized) appLock.onBackground(); super.onStop() }
    // Coming back to the foreground informs the lock first, then retries a pending bridge
    // invitation and any QR result that arrived while away.
    override fun onResume() { super.onResume(); if (::appLock.isInitialized) appLock.onForeground(); bridgeSetup?.resumePendingInvitation(); consumeConnectionQr() }
    // All scan, sheet, bridge and form state is released so no posted callback can act on it
    // afterwards.
    override fun onDestroy() { scanTarget = null; pendingConnectionQr = null; qrInput?.dismiss(); qrInput = null; bridgeSetup?.dispose(); bridgeSetup = null; setup?.discardDraft(); setup = null; super.onDestroy() }
}

/*
 * Runs the add, edit and delete screens for IP cameras, either as a standalone screen with its own
 * header and scroll view or embedded in a host that receives the content through present. onCreate
 * picks the list or the form, list shows saved cameras, and edit builds a form whose inputs
 * editCandidate turns into an IpCamera for saving or for a test preview. The editing and
 * initialForm flags decide what back() does. The preview card, password field and open sheets are
 * shared state: root(), invalidatePreview and onPause release them. Every action first checks the
 * setup lock.
 */
package com.fenberix.app

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat

import java.net.URI
import java.util.TimeZone
import java.util.UUID

class IpCameraSetupController(
    activity: AppCompatActivity,
    embedded: Boolean = false,
    intent: Intent = activity.intent,
) : ProviderSetupController(activity, embedded, intent) {

    private var editing = false
    /**
     * True only when the controller starts embedded. It marks the form as the first screen, so
     * back() closes instead of showing the list. Showing the list or editing an existing camera
     * clears it.
     */
    private var initialForm = embedded
    /**
     * The live test card, if any. It is deactivated before any screen rebuild, input change or
     * pause, so no stream outlives its form.
     */
    private var preview: IpCameraCard? = null
    private var streams: CameraStreamsSheet? = null
    private var reolinkPtz: CameraPtzSheet? = null
    /**
     * The current password field, kept so root() and onPause can wipe typed text once the form is
     * left or backgrounded.
     */
    private var secretInput: EditText? = null
    private var confirmation: ConfirmationSheet? = null
    private lateinit var store: IpCameraStore
    private lateinit var lock: ProviderSetupLock

    /**
     * Standalone mode draws edge to edge and loads the palette from preferences before any view is
     * built. The store is created before the lock because the lock's callback may rebuild the list
     * or the form, which read it.
     */
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        if (!embedded) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            val store = getSharedPreferences("fenberix-settings", MODE_PRIVATE)
            // Masks the night bits of uiMode, so only UI_MODE_NIGHT_YES counts as dark.
            val dark = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
            Appearance.loadPalette(store, dark)
        }
        this.store = IpCameraStore(this)
        if (!embedded) WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = !Palette.dark; isAppearanceLightNavigationBars = !Palette.dark
            if (android.os.Build.VERSION.SDK_INT >= 29) window.isNavigationBarContrastEnforced = false
        }
        // The callback rebuilds the blank form for an embedded start without manageSaved, and the
        // camera list in every other case.
        lock = createLock { if (embedded && !intent.getBooleanExtra("manageSaved", false)) edit(null) else list() }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) { override fun handleOnBackPressed() = back() })
        // While locked, only an empty layout is shown and no camera data is loaded.
        if (lock.locked) {
            setContentView(LinearLayout(this))
            return
        }
        val identifier = intent.getStringExtra("cameraId")
        // A storage failure yields null here, so the screen falls through to the list or
        // blank-form cases instead of crashing.
        val target = runCatching { store.load().firstOrNull { it.id == identifier } }.getOrNull()
        // Order matters: manageSaved beats a cameraId in embedded mode. A matching cameraId opens
        // its form. Embedded without one opens a blank form, and standalone shows the list.
        when {
            embedded && intent.getBooleanExtra("manageSaved", false) -> list()
            target != null -> edit(target)
            embedded -> edit(null)
            else -> list()
        }
    }

    private fun back() { if (editing && !initialForm) list() else finish() }

    /**
     * Builds a fresh content root. It clears the old password text and stops the preview first,
     * because the views holding them are about to be discarded.
     */
    private fun root(): LinearLayout {
        secretInput?.text?.clear(); secretInput = null
        preview?.setActive(false); preview = null
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(16), dp(20), dp(24)) }
        val ui = ConnectionFormUi(this)
        // Embedded mode hands the bare root to the host under a key for the form or the list, then
        // returns without a header or scroll view.
        if (embedded) { root.tag = "ip-camera-root"; present(getString(R.string.ip_cameras), root, if (editing) "ip-form" else "ip-list"); lock.protectContent(); return root }
        root.addView(LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL
            addView(ImageButton(context).apply { setImageResource(R.drawable.ic_arrow_back); setColorFilter(Palette.text); setBackgroundColor(Color.TRANSPARENT); contentDescription = getString(R.string.onvif_back); setOnClickListener { back() } }, LinearLayout.LayoutParams(dp(44), dp(44)))
            addView(ui.text(getString(R.string.ip_cameras), 20, Palette.text), LinearLayout.LayoutParams(0, -2, 1f))
        })
        val keyboardRoot = ScrollView(this).apply {
            tag = "ip-camera-root"
            setBackgroundColor(Palette.background)
            addView(FrameLayout(context).apply {
                // Caps content width at 760dp and centres it. For example, 1080px at density 2.625
                // gives dp(760)=1995, so the width stays 1080.
                val width = minOf(resources.displayMetrics.widthPixels, dp(760))
                addView(root, FrameLayout.LayoutParams(width, -2, Gravity.CENTER_HORIZONTAL))
            })
        }
        ViewCompat.setOnApplyWindowInsetsListener(keyboardRoot) { view, insets -> applyIpCameraFormInsets(view, root, insets); insets }
        setContentView(keyboardRoot)
        ViewCompat.requestApplyInsets(keyboardRoot)
        // Re-dispatches the window's current insets after the first layout pass, since the
        // listener may not have run while the view was detached.
        keyboardRoot.post {
            ViewCompat.getRootWindowInsets(window.decorView)?.let { insets ->
                ViewCompat.dispatchApplyWindowInsets(keyboardRoot, insets)
            }
        }
        return root
    }

    private fun list() {
        if (lock.locked) return
        editing = false; initialForm = false
        val root = root()
        val ui = ConnectionFormUi(this)
        // If loading fails, only an error line is shown, without rows or the add button.
        val cameras = try { store.load() } catch (e: Exception) { root.addView(ui.text(getString(R.string.onvif_storage_error))); return }
        cameras.forEach { camera ->
            root.addView(LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(ui.action(camera.name, false) { edit(camera) }.apply { tag = "ip-camera:${camera.id}" }, LinearLayout.LayoutParams(0, dp(58), 1f))
                addView(ImageButton(context).apply { setImageResource(R.drawable.ic_settings); setColorFilter(Palette.text); setBackgroundColor(Color.TRANSPARENT); contentDescription = getString(R.string.settings); setOnClickListener { edit(camera) } }, LinearLayout.LayoutParams(dp(44), dp(44)))
                addView(ImageButton(context).apply { setImageResource(R.drawable.ic_delete); setColorFilter(Palette.muted); setBackgroundColor(Color.TRANSPARENT); contentDescription = getString(R.string.onvif_delete); setOnClickListener {
                    confirmation?.dismiss()
                    confirmation = ConfirmationSheet(this@IpCameraSetupController, getString(R.string.ip_cameras), getString(R.string.onvif_delete_question, camera.name)) {
                        // Re-checks the lock and activity state because confirmation can come
                        // after a pause. The delete reloads the store and filters by id, then
                        // rebuilds the list only if saving succeeded.
                        if (!lock.locked && !isFinishing && !isDestroyed) if (runCatching { store.save(store.load().filterNot { it.id == camera.id }) }.isSuccess) { setResult(Activity.RESULT_OK); list() } else toast(R.string.onvif_storage_error)
                    }.also { it.show() }
                } }, LinearLayout.LayoutParams(dp(44), dp(44)))
            })
        }
        root.addView(ui.action(getString(R.string.ip_add)) { edit(null) }.apply { tag = "ip-add" })
        TvRemoteSupport.install(root)
    }

    /**
     * A null existing means a new camera. In that case initialForm is left as is, so an embedded
     * first form still closes on back.
     */
    private fun edit(existing: IpCamera?) {
        if (lock.locked) return
        editing = true; if (existing != null) initialForm = false
        val root = root()
        val ui = ConnectionFormUi(this)
        val name = ui.field(root, getString(R.string.onvif_name), "Webcam", existing?.name.orEmpty(), key = "ip-name")
        if (existing != null) root.addView(ui.action(getString(R.string.camera_streams), false) {
            streams?.dismiss()
            streams = CameraStreamsUi.ip(this, existing, { !lock.locked && !isFinishing }, { setResult(Activity.RESULT_OK) }).also { it.show() }
        }.apply { tag = "camera-video-streams" })
        // Recordings and PTZ appear only for cameras carrying reolink or dahua settings. Dahua
        // takes precedence for the driver and the tags.
        if (existing != null && (existing.reolink != null || existing.dahua != null)) {
            val historicCamera = existing
            root.addView(ui.action(getString(R.string.provider_recordings), false) {
                if (!lock.locked) startActivity(Intent(this, ProviderCameraActivity::class.java).putExtra("cameraKey", CameraArrangement.key("ip", "", historicCamera.id)))
            }.apply { tag = if (historicCamera.dahua != null) "dahua-history" else "reolink-history" })
            root.addView(ui.action(getString(R.string.ptz_title), false) {
                if (!lock.locked && PremiumRuntime.requirePro(activity)) {
                    reolinkPtz?.dismiss()
                    val ptzDriver: CameraPtzDriver = if (historicCamera.dahua != null) DahuaPtzDriver(historicCamera) else ReolinkPtzDriver(historicCamera)
                    reolinkPtz = CameraPtzSheet(this, historicCamera.name, ptzDriver) { !lock.locked && !isFinishing }.also { it.show() }
                }
            }.apply { tag = if (historicCamera.dahua != null) "dahua-ptz" else "reolink-ptz" })
        }
        if (existing != null) root.addView(ui.action(getString(R.string.ip_media_title), false) {
            if (!lock.locked) startActivity(IpLiveMediaActivity.intent(this, existing.id))
        }.apply { tag = "ip-live-media" })
        val inputtedValue = intent.getStringExtra("discoveredEndpoint")
        val validInputtedAddresses = inputtedValue?.let {
            runCatching {
                val value = URI(it)
                if (value.scheme in setOf("http", "https", "rtsp") && value.host != null && value.rawUserInfo == null && value.rawFragment == null) {
                    value.toASCIIString()
                } else {
                    null
                }
            }.getOrNull()
        }
        val url = ui.field(root, getString(R.string.ip_address), "http://192.168.0.50:8080/video", existing?.url ?: validInputtedAddresses.orEmpty(), key = "ip-server")
        .apply { isSaveEnabled = false }
        val auth = SwitchCompat(this).apply { applyAccentTint()
            text = getString(R.string.ip_auth); setTextColor(Palette.text)
            isChecked = !existing?.username.isNullOrBlank(); tag = "ip-auth"
        }
        root.addView(auth)
        val credentials = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val user = ui.field(credentials, getString(R.string.username), "", existing?.username.orEmpty(), key = "ip-user")
            .apply { isSaveEnabled = false }
        // The password is never prefilled. Leaving it empty keeps the stored password (see
        // editCandidate).
        val password = ui.field(credentials, getString(R.string.password), "", secret = true, key = "ip-password")
        secretInput = password
        root.addView(credentials)
        credentials.visibility = if (auth.isChecked) View.VISIBLE else View.GONE
        auth.setOnCheckedChangeListener { _, _: Boolean -> credentials.visibility = if (auth.isChecked) View.VISIBLE else View.GONE }
        // The time zone field exists only for Dahua cameras; its hint is the device's default zone
        // ID.
        val timeZone = existing?.dahua?.let { ui.field(root, getString(R.string.dahua_timezone_label), TimeZone.getDefault().id, it.timeZone.orEmpty(), key = "dahua-timezone") }
        val status = ui.text(getString(R.string.ip_connection_unverified), 13, Palette.accent).apply { tag = "ip-status" }
        root.addView(ui.action(getString(R.string.ip_save)) {
            if (lock.locked) return@action
            // A null result means validation failed, and editCandidate has already set the status
            // text.
            val camera = editCandidate(timeZone, existing, name, url, auth, user, password, status) ?: return@action
            val saved = runCatching {
                val cameras = store.load()
                // The stored entry must still grant the same access as the one being edited.
                if (existing != null) check(sameIpCameraAccess(existing, cameras.firstOrNull { it.id == existing.id }))
                // Replaces any entry with the same id, so a new camera is appended and an edited
                // one is overwritten. A failed check makes the whole save count as failed.
                store.save(cameras.filterNot { it.id == camera.id } + camera)
            }.isSuccess
            // On success the password text is wiped. An embedded controller finishes, while a
            // standalone one returns to the list.
            if (saved) { password.text.clear(); setResult(Activity.RESULT_OK); toast(R.string.ip_saved); if (embedded) finish() else list() } else status.text = getString(R.string.onvif_storage_error)
        }.apply { tag = "ip-save" })
        val previewHost = FrameLayout(this)
        // Any edit to these inputs drops the preview and resets the status, so "verified" never
        // describes values that have since changed.
        listOf(name, url, user, password).forEach { input -> input.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) = invalidatePreview(previewHost, status)
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        }) }
        // Replaces the listener set above so that toggling authentication also invalidates the
        // preview.
        auth.setOnCheckedChangeListener { _, _: Boolean -> credentials.visibility = if (auth.isChecked) View.VISIBLE else View.GONE; invalidatePreview(previewHost, status) }
        root.addView(ui.action(getString(R.string.ip_test), false) {
            if (lock.locked) return@action
            editCandidate(timeZone, existing, name, url, auth, user, password, status)?.let { camera ->
                preview?.setActive(false); previewHost.removeAllViews()
                // lateinit lets the status callback compare against its own card. Callbacks from a
                // replaced card are ignored because preview no longer points to it.
                lateinit var card: IpCameraCard
                card = IpCameraCard(this, camera, {}, onStreamStatus = { ok, error -> if (preview === card) status.text = if (ok) getString(R.string.ip_connection_verified) else error ?: getString(R.string.ip_connection_failed) })
                previewHost.addView(card, FrameLayout.LayoutParams(-1, dp(230)))
                card.setActive(true); preview = card
            }
        }.apply { tag = "ip-test" })
        root.addView(status); root.addView(previewHost)
        TvRemoteSupport.install(root)
    }

    /**
     * Turns the form into an IpCamera or returns null. Any exception here, such as an invalid time
     * zone, a URL rejected by ipCameraUrl or a blank username, sets the invalid status instead.
     */
    private fun editCandidate(timeZone: EditText?, existing: IpCamera?, name: EditText, url: EditText, auth: SwitchCompat, user: EditText, password: EditText, status: TextView): IpCamera? = runCatching {
        val dahuaTimeZone = timeZone?.text?.toString().orEmpty()
        // Accepts blank or an exact zone ID, so "Europe/Berlin" passes and "Berlin" fails.
        require(dahuaTimeZone.isBlank() || dahuaTimeZone in TimeZone.getAvailableIDs())
        // The existing id is kept, and a new camera gets a random UUID. With authentication off,
        // both credentials are stored empty.
        val camera = IpCamera(
            existing?.id ?: UUID.randomUUID().toString(),
            name.text.toString().trim(),
            ipCameraUrl(url.text.toString()),
            if (auth.isChecked) user.text.toString() else "",
            if (auth.isChecked) password.text.toString().ifEmpty { existing?.password.orEmpty() } else "",
            existing.takeIf { url.text.toString().trim() == it?.url && auth.isChecked }?.reolink,
            existing?.dahua?.takeIf { url.text.toString().trim() == existing.url && auth.isChecked }?.copy(timeZone = dahuaTimeZone.ifBlank { null }),
        )
        // Turning authentication on requires a non-blank username; the password may still fall
        // back to the stored one.
        require(!auth.isChecked || camera.username.isNotBlank())
        camera
    }.getOrElse { status.text = getString(R.string.ip_invalid); null }

    /**
     * Stops and removes the test card and marks the connection unverified again.
     */
    private fun invalidatePreview(host: FrameLayout, status: TextView) {
        preview?.setActive(false); preview = null; host.removeAllViews(); status.setText(R.string.ip_connection_unverified)
    }

    override fun onResume() { super.onResume(); lock.onForeground() }
    /**
     * Leaving the foreground wipes the typed password, closes the sheets, stops the preview and
     * reports the background state to the lock.
     */
    override fun onPause() { secretInput?.text?.clear(); reolinkPtz?.dismiss(); reolinkPtz = null; streams?.dismiss(); preview?.setActive(false); confirmation?.dismiss(); lock.onBackground(); super.onPause() }
    private fun toast(id: Int) { android.widget.Toast.makeText(this, id, android.widget.Toast.LENGTH_SHORT).show() }
    /**
     * Converts dp to pixels, truncating. For example, 20 at density 2.0 gives 40.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}

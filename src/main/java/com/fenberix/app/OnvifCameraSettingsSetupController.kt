/*
 * Shows the settings of one saved ONVIF camera, either as a standalone screen with its own back
 * bar and edge-to-edge insets, or embedded in a host through present. Each load looks up the
 * camera by id, fetches its settings on a single background worker and rebuilds the rows as
 * collapsible sections, image sliders with a confirm-then-apply step, a streams sheet, native
 * controls and a connection button. The UI thread and the worker share the generation counter, the
 * busy flag and the foreground flag. Any result that arrives after a stop, after a newer request
 * or while the lock is engaged is therefore dropped. The keys of open sections are kept across
 * recreation in the saved instance state.
 */
package com.fenberix.app

import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import java.io.InterruptedIOException
import java.util.Locale
import java.util.concurrent.Executors

class OnvifCameraSettingsSetupController(
    activity: AppCompatActivity,
    embedded: Boolean = false,
    intent: Intent = activity.intent,
) : ProviderSetupController(activity, embedded, intent) {
    /**
     * Only called when embedded and permitted, from the connection button or the controls'
     * reconnect action; cleared in onDestroy so the host is not held.
     */
    var connectionRequested: ((OnvifSavedCamera) -> Unit)? = null
    /**
     * Called after the streams sheet reports a change, right after setResult(RESULT_OK) marks the
     * result for a standalone caller.
     */
    var changed: (() -> Unit)? = null

    private val client = OnvifDeviceSettingsClient()
    /**
     * A single thread runs loads and image writes one at a time, in the order they were queued;
     * onDestroy shuts it down.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private lateinit var lock: ProviderSetupLock
    private lateinit var rows: LinearLayout
    private var confirmation: ConfirmationSheet? = null
    private var streams: CameraStreamsSheet? = null
    private var controls: CameraControlsView? = null
    private var relays: OnvifRelayView? = null
    /**
     * Holds the keys of the sections that are open. Filled from the saved state in onCreate,
     * toggled by the headers and written back in onSaveInstanceState.
     */
    private val expandedSections = mutableSetOf<String>()
    /**
     * Blocks overlapping loads and applies. It is only read and written on the UI thread, and
     * onStop clears it so the next onStart can load again.
     */
    private var busy = false
    /**
     * Volatile because the worker reads it before starting an image write.
     */
    @Volatile private var foreground = false
    // Bumped on every new request and on stop, so stale background results are dropped.
    @Volatile private var generation = 0

    /**
     * Truncates toward zero; with a density of 2.5, dp(20) gives 50 and dp(3) gives 7.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    /**
     * Gates every user action and every background result; all three conditions must hold.
     */
    private fun permitted() = foreground && !lock.locked && !isFinishing

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Restored before any section is built, so the first render opens the same sections as
        // before.
        expandedSections += state?.getStringArrayList(EXPANDED).orEmpty()
        if (!embedded) {
            val preferences = getSharedPreferences(PREFS, MODE_PRIVATE)
            Appearance.loadPalette(
                preferences,
                (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                    Configuration.UI_MODE_NIGHT_YES,
            )
            // Draws behind the system bars. The root's insets listener below adds the matching
            // padding, and bar icons turn dark when the palette is light.
            WindowCompat.setDecorFitsSystemWindows(window, false)
            val bars = WindowCompat.getInsetsController(window, window.decorView)
            bars.isAppearanceLightStatusBars = !Palette.dark
            bars.isAppearanceLightNavigationBars = !Palette.dark
        }
        // load is handed to the lock; onStart only calls load itself when the lock is not engaged.
        lock = createLock { load() }
        rows = LinearLayout(this).apply {
            tag = "onvif-device-settings"
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), dp(24))
        }
        // When embedded, the rows go straight to present; the back bar, scroll view and insets
        // handling below are only set up for the standalone screen.
        if (embedded) {
            present(getString(R.string.camera_all_settings), rows)
            lock.protectContent()
            return
        }
        val form = ConnectionFormUi(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Palette.background)
            addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(8), 0, dp(16), 0)
                addView(ImageButton(context).apply {
                    setImageResource(R.drawable.ic_arrow_back)
                    setColorFilter(Palette.text)
                    setBackgroundColor(Color.TRANSPARENT)
                    contentDescription = getString(R.string.onvif_back)
                    setOnClickListener { finish() }
                }, LinearLayout.LayoutParams(dp(48), dp(56)))
                addView(form.text(getString(R.string.camera_all_settings), 19, Palette.text),
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            })
            addView(ScrollView(context).apply {
                isVerticalScrollBarEnabled = false
                addView(rows)
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            // Pads the root by the system bar insets, because the decor no longer fits system
            // windows.
            ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
                val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                insets
            }
        })
        lock.protectContent()
    }

    private fun load() {
        if (!permitted() || busy) return
        // A store error becomes null, so an unreadable store and a missing id both close the
        // screen.
        val camera = runCatching {
            OnvifCameraStore(this).load().find { it.id == intent.getStringExtra(CAMERA_ID) }
        }.getOrNull()
        if (camera == null) {
            finish()
            return
        }
        busy = true
        // Taking a new token makes any older pending result stale.
        val token = ++generation
        rows.removeAllViews()
        val form = ConnectionFormUi(this)
        rows.addView(form.text(getString(R.string.accessory_loading)))
        worker.execute {
            val result = runCatching { client.load(camera) }
            runOnUiThread {
                // A stop or newer request bumps generation, so this late result is ignored and
                // leaves the rows as they are.
                if (token != generation || !permitted()) return@runOnUiThread
                busy = false
                result.onSuccess { render(camera, it) }
                result.onFailure {
                    rows.removeAllViews()
                    rows.addView(form.text(getString(R.string.accessory_failed)))
                    rows.addView(form.action(getString(R.string.retry), false) { load() })
                    // The connection button is still offered after a failure, so the connection
                    // details can be changed.
                    connectionButton(camera)
                }
            }
        }
    }

    /**
     * With no key, the title is a plain bold heading and the body is always shown. With a key, the
     * header toggles the body and its state is remembered in expandedSections. The body is filled
     * by action before either is attached.
     */
    private fun section(title: String, key: String? = null, action: (LinearLayout) -> Unit) {
        val form = ConnectionFormUi(this)
        val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        action(body)
        if (key == null) {
            rows.addView(form.text(title, 16, Palette.text).apply {
                setPadding(0, dp(24), 0, dp(12))
                setTypeface(typeface, Typeface.BOLD)
            })
        } else {
            val indicator = ImageView(this).apply {
                setImageResource(R.drawable.ic_connection_expand)
                setColorFilter(Palette.muted)
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            body.tag = "onvif-section-$key-body"
            val header = LinearLayout(this).apply {
                tag = "onvif-section-$key"
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = dp(64)
                setPadding(0, dp(16), 0, dp(16))
                isClickable = true
                isFocusable = true
                contentDescription = title
                foreground = form.pressFeedback()
                addView(form.text(title, 16, Palette.text).apply {
                    setTypeface(typeface, Typeface.BOLD)
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(indicator, LinearLayout.LayoutParams(dp(20), dp(20)).apply {
                    marginStart = dp(12)
                })
                setOnClickListener {
                    // add returns false when the key is already present, so a second tap on an
                    // open section removes the key and closes it.
                    if (!expandedSections.add(key)) expandedSections -= key
                    updateExpanded(key, body, indicator, this)
                }
            }
            // Applies the initial state, so sections restored in onCreate open at once.
            updateExpanded(key, body, indicator, header)
            rows.addView(header, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) })
        }
        rows.addView(body)
    }

    private fun updateExpanded(
        key: String,
        body: LinearLayout,
        indicator: ImageView,
        header: LinearLayout,
    ) {
        // The indicator turns 180 degrees when open, and the accessibility state text follows the
        // same flag.
        val open = key in expandedSections
        body.visibility = if (open) View.VISIBLE else View.GONE
        indicator.rotation = if (open) 180f else 0f
        ViewCompat.setStateDescription(header, getString(
            if (open) R.string.connections_expanded else R.string.connections_collapsed))
    }

    private fun fact(parent: LinearLayout, label: String, value: String) {
        val form = ConnectionFormUi(this)
        parent.addView(form.text(label, 12).apply { setPadding(0, dp(10), 0, dp(4)) })
        // A blank value shows the "unavailable" string instead of an empty line.
        parent.addView(form.text(value.ifBlank { getString(R.string.accessory_unavailable) },
            15, Palette.text).apply {
            setTextIsSelectable(true)
            setPadding(0, 0, 0, dp(8))
        })
    }

    private fun render(saved: OnvifSavedCamera, state: OnvifDeviceSettings) {
        val form = ConnectionFormUi(this)
        rows.removeAllViews()
        rows.addView(form.text(saved.name, 23, Palette.text))
        section(getString(R.string.device_image)) { body ->
            if (state.imaging.isEmpty()) body.addView(form.text(
                getString(if (state.imagingFailed) R.string.accessory_failed else R.string.device_no_image)))
            state.imaging.forEach { imageControl(body, saved, state, it) }
            // Read-only entries whose key already has a slider are left out, so each setting
            // appears once.
            state.readOnlyImage
                .filterKeys { it !in state.imaging.map(OnvifImageSetting::key) }
                .forEach { (name, value) -> fact(body, name, value) }
            body.addView(form.text(getString(R.string.device_readonly_note)))
        }
        rows.addView(form.actionCard(getString(R.string.camera_streams),
            R.drawable.ic_videocam) {
            if (!permitted()) return@actionCard
            streams = CameraStreamsUi.onvif(this, saved, ::permitted, {
                setResult(RESULT_OK)
                changed?.invoke()
            }, state.profiles).also(CameraStreamsSheet::show)
        }.apply {
            tag = "camera-video-streams"
            minimumHeight = maxOf(minimumHeight, dp(56))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(12)
            bottomMargin = dp(16)
        })
        section(getString(R.string.device_information), "information") { body ->
            val names = body.resources.getStringArray(R.array.device_info_names)
            // Labels are matched to INFORMATION_FIELDS by position, so device_info_names must list
            // them in the same order. A missing field shows as unavailable.
            INFORMATION_FIELDS.forEachIndexed { index, field ->
                fact(body, names[index], state.information[field].orEmpty())
            }
        }
        section(getString(R.string.device_video_profiles), "profiles") { body ->
            if (state.profiles.isEmpty()) body.addView(form.text(
                getString(R.string.accessory_unavailable)))
            state.profiles.forEach {
                fact(body, it.name,
                    listOfNotNull(it.encoding, it.resolution).joinToString(" \u00b7 "))
            }
            body.addView(form.text(getString(R.string.device_readonly_note)))
        }
        section(getString(R.string.device_services), "services") { body ->
            state.services.forEach { fact(body, "ONVIF", it) }
            body.addView(form.text(getString(R.string.device_advanced_note)))
        }
        section(getString(R.string.camera_native_controls)) { body ->
            val view = CameraControlsView(
                this,
                CameraControlTarget(saved.name, saved),
                allowed = ::permitted,
            ).apply {
                // Reconnect is only wired when embedded, and it goes through connectionRequested.
                if (embedded) reconnect = {
                    if (permitted()) connectionRequested?.invoke(saved)
                }
            }
            // Kept so onStop can close the controls.
            controls = view
            body.addView(view)
        }
        section(getString(R.string.onvif_native_outputs)) { body ->
            body.addView(OnvifRelayView(this, saved, ::permitted).also { relays = it })
        }
        connectionButton(saved)
    }

    private fun connectionButton(saved: OnvifSavedCamera) {
        val form = ConnectionFormUi(this)
        rows.addView(form.action(getString(R.string.device_connect_settings), false) {
            if (!permitted()) return@action
            // Embedded hosts handle the connection themselves; standalone opens OnvifActivity in
            // manage mode for this camera id.
            if (embedded) connectionRequested?.invoke(saved)
            else startActivity(Intent(this, OnvifActivity::class.java)
                .putExtra(CAMERA_ID, saved.id).putExtra(MANAGE, true))
        }.apply { tag = "onvif-device-connection" })
    }

    private fun imageControl(parent: LinearLayout, saved: OnvifSavedCamera,
        state: OnvifDeviceSettings, setting: OnvifImageSetting) {
        val form = ConnectionFormUi(this)
        // setting.key must be in ONVIF_IMAGE_FIELDS, at the same position as its label in
        // device_image_names.
        val label = resources.getStringArray(R.array.device_image_names)[
            ONVIF_IMAGE_FIELDS.indexOf(setting.key)]
        // The slider changes this local value; the label text and the apply action both read it.
        var value = setting.value
        fun text() = "$label \u00b7 ${"%.1f".format(Locale.getDefault(), value)}"
        val output = form.text(text(), 15, Palette.text)
        parent.addView(output)
        val seek = SeekBar(this).apply {
            max = 1_000
            // The value is mapped onto 0..1000; with min 0, max 100 and value 50 the progress is
            // 500.
            progress = (((setting.value - setting.min) / (setting.max - setting.min)) * 1_000).toInt()
            progressTintList = ColorStateList.valueOf(Palette.accent)
            thumbTintList = ColorStateList.valueOf(Palette.accent)
            contentDescription = label
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(bar: SeekBar, progress: Int, user: Boolean) {
                    if (user) {
                        // The inverse mapping runs only for user drags. With min -50, max 50 and
                        // progress 250, the value is -50 + 100 * 250 / 1000 = -25.0.
                        value = setting.min + ((setting.max - setting.min) * progress / 1_000.0)
                        output.text = text()
                    }
                }

                override fun onStartTrackingTouch(bar: SeekBar) {}
                override fun onStopTrackingTouch(bar: SeekBar) {}
            })
        }
        parent.addView(seek, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            dp(48)))
        parent.addView(form.action(getString(R.string.device_apply), true) {
            // Nothing is sent when the slider still matches the value from the last load.
            if (!permitted() || busy || value == setting.value) return@action
            // Captured now, so moving the slider while the confirmation is open does not change
            // what gets written.
            val requested = value
            // Only one confirmation sheet is open at a time.
            confirmation?.dismiss()
            confirmation = ConfirmationSheet(this, label,
                getString(R.string.device_image_confirm, saved.name,
                    "%.1f".format(Locale.getDefault(), requested))) {
                if (!permitted() || busy) return@ConfirmationSheet
                busy = true
                val token = ++generation
                worker.execute {
                    val result = runCatching {
                        // Checked again on the worker: if a stop or a newer request came first,
                        // the write is skipped and the stale token also suppresses the failure
                        // toast.
                        if (!foreground || token != generation) throw InterruptedIOException()
                        client.setImage(saved, state, setting.key, requested)
                    }
                    runOnUiThread {
                        if (token == generation && permitted()) {
                            busy = false
                            if (result.isFailure) Toast.makeText(
                                this, R.string.accessory_failed, Toast.LENGTH_LONG).show()
                            // Reloads after success or failure, so the slider shows the value the
                            // device actually holds.
                            load()
                        }
                    }
                }
            }.also(ConfirmationSheet::show)
        })
    }

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        out.putStringArrayList(EXPANDED, ArrayList(expandedSections))
    }

    override fun onStart() {
        super.onStart()
        foreground = true
        lock.onForeground()
        // While the lock is engaged, loading is left to the lock's callback.
        if (!lock.locked) load()
    }
    /**
     * The streams sheet is closed and the content protected before the screen leaves view.
     */
    override fun onPause() { streams?.dismiss(); lock.protectContent(); super.onPause() }

    override fun onStop() {
        foreground = false
        // Bumping generation makes in-flight results stale. busy is cleared because their UI
        // callbacks will no longer reset it.
        generation++
        busy = false
        client.cancel()
        confirmation?.dismiss()
        controls?.close()
        relays?.close()
        lock.onBackground()
        super.onStop()
    }

    override fun onDestroy() {
        connectionRequested = null
        changed = null
        client.close()
        // shutdownNow also interrupts a task that is running.
        worker.shutdownNow()
        super.onDestroy()
    }

    private companion object {
        const val EXPANDED = "onvif-expanded-sections"
        const val PREFS = "fenberix-settings"
        const val CAMERA_ID = "cameraId"
        const val MANAGE = "manage"
        /**
         * Keys into state.information, in the same order as the labels in device_info_names.
         */
        val INFORMATION_FIELDS = listOf(
            "Manufacturer", "Model", "SerialNumber", "FirmwareVersion", "HardwareId")
    }
}

/*
 * Runs push-to-talk audio for one Frigate camera stream. onCreate reads the server, stream and
 * camera from the intent and finishes early if any is missing or invalid, or if PremiumRuntime
 * refuses the camera; otherwise it builds a live preview and a hold-to-talk button. Touch, key and
 * focus events all go through begin and stop to FrigateTalkController, whose onChanged callback
 * updates the status text and the button. The preview and the controller each run only while the
 * lock is open and the activity is resumed, and the lifecycle overrides pause, reactivate and
 * close the controller.
 */
package com.fenberix.app

import android.Manifest
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle

class FrigateTalkActivity : AppCompatActivity() {
    private lateinit var server: FrigateServer
    private lateinit var stream: String
    private lateinit var talk: FrigateTalkController
    private lateinit var web: WebView
    private lateinit var status: TextView
    private lateinit var button: ImageButton
    private lateinit var lock: BiometricAppLock
    /**
     * The permission result goes only to the controller. The guard covers an onCreate that
     * finished early, before talk was assigned.
     */
    private val permission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        if (::talk.isInitialized) talk.onMicrophonePermissionResult()
    }
    private var preview: FrigateMediaLiveView? = null

    override fun onCreate(state: Bundle?) {
        // "light" maps to MODE_NIGHT_NO and "dark" to MODE_NIGHT_YES; any other value, including
        // the "system" default for a missing key, follows the system. This must be set before
        // super.onCreate.
        delegate.localNightMode = getSharedPreferences("fenberix-settings", MODE_PRIVATE).getString("theme", "system")
            .let { AppCompatDelegate.MODE_NIGHT_NO.takeIf { _ -> it == "light" } ?: AppCompatDelegate.MODE_NIGHT_YES.takeIf { _ -> it == "dark" } ?: AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM }
        super.onCreate(state)
        // The palette is loaded for the night mode actually in effect, and the bar icons are made
        // light exactly when that palette is not dark.
        Appearance.loadPalette(getSharedPreferences("fenberix-settings", MODE_PRIVATE), resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK == android.content.res.Configuration.UI_MODE_NIGHT_YES)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = !Palette.dark; isAppearanceLightNavigationBars = !Palette.dark
        }
        // The id must match a stored server, or the activity finishes before any UI is built.
        server = FrigateServerStore(this).load().firstOrNull { it.id == intent.getStringExtra("server") } ?: run { finish(); return }
        // A stream name is accepted only if it is 1 to 200 characters long with no ISO control
        // characters, so an empty name or one containing a newline ends the activity.
        stream = intent.getStringExtra("stream")?.takeIf { it.length in 1..200 && it.none(Character::isISOControl) } ?: run { finish(); return }
        val camera = intent.getStringExtra("camera") ?: return finish()
        // The same key is checked again inside the talk gate further down, so access is not
        // checked only once here.
        if (!PremiumRuntime.camera(this, CameraArrangement.key("frigate", server.baseUrl, camera))) return finish()
        // Unlocking the app restarts the preview.
        lock = BiometricAppLock(this) { preview?.start() }
        val ui = FrigateMediaUi(this, getString(R.string.frigate_talk))
        val landscape = resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE
        // In landscape, media and controls become two columns of equal weight inside ui.body. In
        // portrait, both names point to ui.body itself, so everything stacks in one column.
        val mediaContent = if (landscape) LinearLayout(this).apply { orientation = LinearLayout.VERTICAL } else ui.body
        val controlsContent = if (landscape) LinearLayout(this).apply { orientation = LinearLayout.VERTICAL } else ui.body
        if (landscape) {
            ui.body.orientation = LinearLayout.HORIZONTAL
            ui.body.addView(mediaContent, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            ui.body.addView(controlsContent, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = ui.dp(16) })
        }
        // The preview plays only while the lock is open and the lifecycle is at least RESUMED.
        val liveView = FrigateMediaLiveView(this, server, camera, stream) { !lock.locked && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) }
        mediaContent.addView(liveView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        preview = liveView
        if (!landscape) ui.section(getString(R.string.frigate_media_camera), mediaContent)
        mediaContent.addView(ui.group(ui.row(intent.getStringExtra("label") ?: camera, R.drawable.ic_videocam, "Frigate · ${server.name}")), LinearLayout.LayoutParams(-1, -2).apply { if (landscape) topMargin = ui.dp(10) })
        if (!landscape) ui.section(getString(R.string.microphone), controlsContent)
        status = ui.text(getString(R.string.frigate_talk_ready), 14, Palette.text); status.tag = "frigate-talk-status"
        controlsContent.addView(ui.group(LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL; minimumHeight = ui.dp(54); setPadding(ui.dp(16), ui.dp(10), ui.dp(14), ui.dp(10))
            addView(ImageView(context).apply { setImageResource(R.drawable.ic_mic); setColorFilter(Palette.muted) }, LinearLayout.LayoutParams(ui.dp(22), ui.dp(22)).apply { marginEnd = ui.dp(14) })
            addView(status, LinearLayout.LayoutParams(0, -2, 1f))
        }))
        button = ImageButton(this).apply {
            tag = "frigate-talk-hold"; isEnabled = false; contentDescription = getString(R.string.frigate_talk_hold)
            setImageResource(R.drawable.ic_mic); setColorFilter(Palette.text); scaleType = ImageView.ScaleType.CENTER_INSIDE
            setPadding(ui.dp(if (landscape) 22 else 26), ui.dp(if (landscape) 22 else 26), ui.dp(if (landscape) 22 else 26), ui.dp(if (landscape) 22 else 26))
            background = StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_selected), GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Palette.accent); setStroke(ui.dp(2), Palette.accent) })
                addState(intArrayOf(android.R.attr.state_pressed), GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Palette.card); setStroke(ui.dp(2), Palette.accent) })
                addState(intArrayOf(), GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.TRANSPARENT); setStroke(ui.dp(2), Palette.accent) })
            }; setOnTouchListener { hold, event ->
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> begin()
                    // Dragging outside the button ends talk; for example, x = -1 or x greater than
                    // the width calls stop. Returning true consumes every event, so the button
                    // keeps the whole gesture.
                    MotionEvent.ACTION_MOVE -> if (event.x !in 0f..hold.width.toFloat() || event.y !in 0f..hold.height.toFloat()) stop()
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_OUTSIDE -> stop()
                }; true
            }; setOnKeyListener { _, key, event ->
                if (key !in setOf(23, 66, 62)) false else run {
                    when {
                        event.action == android.view.KeyEvent.ACTION_DOWN && event.repeatCount == 0 -> begin()
                        event.action == android.view.KeyEvent.ACTION_UP -> stop()
                    }; true
                }
            }; setOnFocusChangeListener { _, hasFocus -> if (!hasFocus) stop() }
        }
        controlsContent.addView(button, LinearLayout.LayoutParams(ui.dp(if (landscape) 80 else 96), ui.dp(if (landscape) 80 else 96)).apply { gravity = Gravity.CENTER_HORIZONTAL; topMargin = ui.dp(if (landscape) 10 else 26) })
        controlsContent.addView(ui.text(getString(R.string.frigate_talk_hold), 14, Palette.text).apply { gravity = Gravity.CENTER; setPadding(0, ui.dp(if (landscape) 4 else 12), 0, ui.dp(if (landscape) 0 else 16)) })
        // The gate needs the lock open, the lifecycle resumed and camera access still granted. The
        // final lambda requests RECORD_AUDIO, and its result reaches the controller through the
        // launcher above.
        talk = FrigateTalkController(this, server, camera, stream, {
            !lock.locked && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && PremiumRuntime.camera(this, CameraArrangement.key("frigate", server.baseUrl, camera))
        }) { permission.launch(Manifest.permission.RECORD_AUDIO) }
        // An error message overrides the ready and active text. The button is enabled only while
        // ready, and while active it turns selected with a white icon on the accent fill.
        talk.onChanged = { ready, active, error ->
            status.setText(error ?: if (active) R.string.frigate_talk_active else R.string.frigate_talk_ready)
            button.isEnabled = ready; button.isSelected = active; button.setColorFilter(if (active) Color.WHITE else Palette.text)
        }
        talk.activate()
        // The view is read only after activate; if it is not a WebView, the activity finishes.
        web = talk.view as? WebView ?: return finish()
        // The 1×1 size keeps the WebView in the view hierarchy while it stays practically
        // invisible.
        controlsContent.addView(web, LinearLayout.LayoutParams(1, 1))
        ui.install(); lock.protectContent()
    }
    /**
     * The guards make begin and stop no-ops when onCreate ended before talk was assigned.
     */
    private fun begin() { if (::talk.isInitialized) talk.begin() }
    private fun stop() { if (::talk.isInitialized) talk.end() }
    /**
     * The preview stops and the controller pauses before the lock is told the app went to the
     * background.
     */
    override fun onPause() { preview?.stop(); if (::talk.isInitialized) talk.pause(); if (::lock.isInitialized) lock.onBackground(); super.onPause() }
    override fun onResume() { super.onResume(); if (::talk.isInitialized) talk.activate(); if (::lock.isInitialized) lock.onForeground() }
    /**
     * Posting the call defers start until the current resume callbacks have returned.
     */
    override fun onPostResume() { super.onPostResume(); window.decorView.post { preview?.start() } }
    /**
     * Losing window focus also ends talk.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) { super.onWindowFocusChanged(hasFocus); if (!hasFocus) stop() }
    /**
     * The controller is closed before the activity's own teardown runs.
     */
    override fun onDestroy() { if (::talk.isInitialized) talk.close(); super.onDestroy() }
}

/*
 * Builds a form that searches a Reolink endpoint for cameras and saves the chosen ones to the IP
 * camera store. Each search runs on a one-thread worker with its own client. Every cancel bumps a
 * generation counter, so the UI-thread callback ignores a search that was cancelled or replaced.
 * Pausing clears the password and stops the search, and the next unlocked resume rebuilds the
 * form.
 */
package com.fenberix.app

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class ReolinkSetupController(
  activity: AppCompatActivity,
  embedded: Boolean = false,
  intent: Intent = activity.intent,
) : ProviderSetupController(activity, embedded, intent) {
  /**
   * A search captures this value and shows its result only if the value is still unchanged.
   */
  private var generation = 0
  private var client: ReolinkClient? = null
  private var worker: ExecutorService? = null
  private var secret: EditText? = null
  private var refreshOnResume = false
  private lateinit var lock: ProviderSetupLock

  override fun onCreate(state: Bundle?) {
    super.onCreate(state)
    if (!embedded) {
      window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
      WindowCompat.setDecorFitsSystemWindows(window, false)
      Appearance.loadPalette(
        getSharedPreferences("fenberix-settings", Activity.MODE_PRIVATE),
        (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES,
      )
    }
    // The lambda gives the lock a way to rebuild the form; while locked, only an empty layout is
    // shown.
    lock = createLock { form() }
    if (lock.locked) {
      if (embedded) present("Reolink", LinearLayout(this)) else setContentView(LinearLayout(this))
      return
    }
    form()
  }

  /**
   * Bumping the generation invalidates a running search before its client is closed and its worker
   * interrupted; with nothing running, only the counter changes.
   */
  private fun cancel() {
    generation += 1
    client?.close()
    client = null
    worker?.shutdownNow()
    worker = null
  }

  private fun form() {
    // Stops any search belonging to the previous form, whose views are about to be replaced.
    cancel()
    val ui = ConnectionFormUi(this)
    val page = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      if (!embedded) setPadding(ui.dp(20), ui.dp(16), ui.dp(20), ui.dp(24))
    }
    if (!embedded) page.addView(ui.navigation("Reolink", R.drawable.ic_arrow_back) { finish() })

    page.addView(ui.text(getString(R.string.reolink_scope)))
    val discoveredEndpoint = intent.getStringExtra("discoveredEndpoint")
      ?.let { runCatching { reolinkEndpoint(it) }.getOrNull() }
    val endpoint = ui.field(page, getString(R.string.ip_address), "https://192.168.1.100", discoveredEndpoint.orEmpty(), key = "reolink-server")
    // Endpoint and username opt out of view state saving, so a rebuilt form starts from the
    // discovered value or empty.
    endpoint.isSaveEnabled = false
    val username = ui.field(page, getString(R.string.username), "", key = "reolink-user").also { it.isSaveEnabled = false }
    val password = ui.field(page, getString(R.string.password), "", secret = true, key = "reolink-password").also { secret = it }

    val advanced = ui.advanced(page, key = "reolink-advanced")
    val port = ui.field(advanced, getString(R.string.reolink_rtsp_port), "554", "554", false, "reolink-port").apply { inputType = InputType.TYPE_CLASS_NUMBER }

    val status = ui.text("", color = Palette.accent).apply { tag = "reolink-status" }
    lateinit var discover: Button
    val results = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    discover = ui.action(getString(R.string.reolink_find), false) {
      if (lock.locked) return@action
      val validEndpoint = runCatching { reolinkEndpoint(endpoint.text.toString()) }.getOrNull()
      val validPort = port.text.toString().toIntOrNull()
      // For example, port 0, 70000 or "abc", a blank username or an endpoint that reolinkEndpoint
      // rejects all stop here with the invalid-input message.
      if (validEndpoint == null || validPort == null || validPort !in 1..65535 || username.text.isBlank()) {
        results.removeAllViews()
        status.text = getString(R.string.ip_invalid)
        return@action
      }

      // Cancelling before reading the token gives this search the fresh generation and drops any
      // earlier one.
      cancel()
      results.removeAllViews()
      discover.isEnabled = false
      status.text = getString(R.string.reolink_searching)

      val token = generation
      val reolinkUsername = username.text.toString()
      val reolinkPassword = password.text.toString()
      val reolinkClient = ReolinkClient(validEndpoint).also { client = it }
      // The client is closed after its single call, whether the call returned or threw, and the
      // captured result is posted to the UI thread.
      worker = Executors.newSingleThreadExecutor().also { single ->
        single.submit {
          val cameras = runCatching { reolinkClient.cameras(reolinkUsername, reolinkPassword, validPort) }
          reolinkClient.close()
          runOnUiThread {
            // Results of a cancelled or superseded search are dropped.
            when {
              token != generation -> Unit
              // The result is also dropped if the activity is finishing or has locked meanwhile;
              // only the else branch re-enables Find.
              isFinishing -> Unit
              lock.locked -> Unit
              else -> {
                discover.isEnabled = true
                cameras.onSuccess { found ->
                  status.text = getString(if (found.isEmpty()) R.string.reolink_empty else R.string.reolink_choose)
                  // Each camera is paired with its unchecked box, so import can map checked boxes
                  // back to cameras.
                  val selections = found.map { camera -> camera to CheckBox(this).apply { text = camera.name; setTextColor(Palette.text); isChecked = false; minHeight = ui.dp(48) }.also(results::addView) }
                  if (found.isNotEmpty()) results.addView(ui.action(getString(R.string.reolink_import)) {
                    if (lock.locked) return@action
                    val selected = selections.filter { it.second.isChecked }.map { it.first }
                    if (selected.isEmpty()) return@action
                    runCatching {
                      val store = IpCameraStore(this)
                      val selectedIds = selected.map { it.id }.toSet()
                      // Replaces stored cameras that share a selected id and appends the
                      // selection: stored A, B plus selected B', C saves as A, B', C.
                      store.save(store.load().filterNot { it.id in selectedIds } + selected)
                    }.onSuccess {
                      // A load or save failure keeps the form open and shows the storage error
                      // instead.
                      password.text.clear()
                      setResult(Activity.RESULT_OK)
                      finish()
                    }.onFailure { status.text = getString(R.string.onvif_storage_error) }
                  })
                  TvRemoteSupport.install(page)
                }.onFailure { status.text = getString(reolinkFailureMessage(it)) }
              }
            }
          }
        }
      }
    }.apply { tag = "reolink-find" }
    page.addView(discover)
    page.addView(status)
    page.addView(results)

    // Embedded pages are shown inside the host and skip the standalone scroll layout.
    if (embedded) {
      present("Reolink", page)
      TvRemoteSupport.install(page)
      TvRemoteSupport.linkForm(page)
      lock.protectContent()
      return
    }
    val scroll = ScrollView(this)
    scroll.setBackgroundColor(Palette.background)
    val frame = FrameLayout(scroll.context)
    // The page width is capped at 760 dp, or at the screen width if that is smaller, and the page
    // is centred.
    frame.addView(
      page,
      FrameLayout.LayoutParams(
        minOf(frame.resources.displayMetrics.widthPixels, ui.dp(760)),
        ViewGroup.LayoutParams.WRAP_CONTENT,
        Gravity.CENTER_HORIZONTAL,
      ),
    )
    scroll.addView(frame)
    ViewCompat.setOnApplyWindowInsetsListener(scroll) { view, insets ->
      applyIpCameraFormInsets(view, page, insets)
      insets
    }
    setContentView(scroll)
    ViewCompat.requestApplyInsets(scroll)
    TvRemoteSupport.install(page)
  }

  override fun onResume() {
    super.onResume()
    if (!this::lock.isInitialized) return
    lock.onForeground()
    // A rebuild happens only after a pause and only while unlocked; otherwise the flag stays set.
    if (refreshOnResume && !lock.locked) {
      refreshOnResume = false
      form()
    }
  }

  override fun onPause() {
    // Marks a rebuild for the next resume, wipes the password and stops any search before going to
    // the background.
    refreshOnResume = true
    secret?.text?.clear()
    cancel()
    if (this::lock.isInitialized) lock.onBackground()
    super.onPause()
  }

  override fun onDestroy() {
    // Stops any running search so its worker and client do not outlive the activity.
    cancel()
    super.onDestroy()
  }
}

/*
 * Builds a diagnostics page in code and rebuilds the whole view tree through form() whenever its
 * state changes. Connection checks and video-target loading run on one background thread. Their
 * results come back through runOnUiThread and are kept only if the shared generation counter has
 * not moved, so a pause or a newer run discards them. A biometric lock gates each action. The page
 * also shows a support identifier card, the last recorded crash and a preview of the encoded
 * report that can be shared.
 */
package com.fenberix.app

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import java.util.concurrent.Executors

class DiagnosticsActivity : AppCompatActivity() {
  private lateinit var lock: BiometricAppLock
  /**
   * Rows shown after a check; each entry becomes one text row plus optional advice.
   */
  private var results: List<DiagnosticCheck> = emptyList()
  /**
   * Display names keyed by provider and number, taken from the runner of the last finished check.
   */
  private var labels: Map<Pair<DiagnosticProvider, Int>, String> = emptyMap()
  /**
   * Separates "never checked" from "checked and found nothing", so the empty message appears only
   * after a completed run.
   */
  private var checked = false
  /**
   * Blocks overlapping runs and disables the check and video buttons on rebuilds while true.
   */
  private var busy = false
  /**
   * One thread, so a check and a catalog load never run at the same time; shut down in onDestroy.
   */
  private val worker = Executors.newSingleThreadExecutor()
  /**
   * Kept so onPause and onDestroy can close a run that is still in progress.
   */
  @Volatile private var runner: DiagnosticRunner? = null
  // Bumped on every new run and on pause so stale background results are ignored.
  @Volatile private var generation = 0
  private var videos: List<DiagnosticVideoResult> = emptyList()
  /**
   * Filled with the picked target's label whenever a video test reports a result.
   */
  private val videoLabels = mutableMapOf<Pair<DiagnosticProvider, Int>, String>()
  /**
   * Picker, catalog and video sheet are held only so onPause can dismiss or close them.
   */
  private var picker: SelectionBottomSheet? = null
  private var catalog: DiagnosticVideoCatalog? = null
  private var videoSheet: DiagnosticVideoSheet? = null
  // Re-runs the check after returning successfully from a settings screen.
  private val settingsResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
    if (result.resultCode == RESULT_OK) {
      // Posted so the click lands after the rebuild that onResume triggers; looking the button up
      // by tag finds it in the newest tree, and update() still returns early while locked.
      window.decorView.post {
        window.decorView.findViewWithTag<View>("diagnostics-check")?.performClick()
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Keeps the window contents out of screenshots and non-secure displays.
    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    // Draws edge to edge; the insets listener in form() adds the bar padding back.
    WindowCompat.setDecorFitsSystemWindows(window, false)
    val settings = getSharedPreferences("fenberix-settings", MODE_PRIVATE)
    val dark = resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK == android.content.res.Configuration.UI_MODE_NIGHT_YES
    Appearance.loadPalette(settings, dark)
    // The lambda rebuilds the page; the lock decides when it is called.
    lock = BiometricAppLock(this) { form() }
    form()
  }

  /**
   * Gathers app version, SDK level, form factor, check results, an event snapshot, the device
   * name, video results and the last crash into one encoded string, used for both the preview and
   * sharing.
   */
  private fun report(): String {
    // A null versionName is reported as "0.0.0".
    val version = packageManager.getPackageInfo(packageName, 0).versionName ?: "0.0.0"
    // TV mode is tested first, so a TV reports "tv" at any width; otherwise a smallest width of
    // 720dp gives "tablet" and 411dp gives "phone".
    val formFactor = when {
      TelevisionMode.enabled(this) -> "tv"
      resources.configuration.smallestScreenWidthDp >= 600 -> "tablet"
      else -> "phone"
    }
    return DiagnosticReport.encode(
      version, Build.VERSION.SDK_INT, formFactor, results,
      DiagnosticEvents.shared.snapshot(), "${Build.MANUFACTURER} ${Build.MODEL}", videos,
      CrashJournal(this).read())
  }

  /**
   * Replaces the content view on every call, so views from earlier builds are detached; callbacks
   * find current views by tag instead of holding references.
   */
  private fun form() {
    val ui = ConnectionFormUi(this)
    val root = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setBackgroundColor(Palette.background)
    }
    root.addView(LinearLayout(this).apply {
      gravity = Gravity.CENTER_VERTICAL
      addView(ImageButton(this@DiagnosticsActivity).apply {
        setImageResource(R.drawable.ic_arrow_back)
        setColorFilter(Palette.text)
        setBackgroundColor(Color.TRANSPARENT)
        contentDescription = getString(R.string.onvif_back)
        setOnClickListener { finish() }
      }, LinearLayout.LayoutParams(ui.dp(48), ui.dp(56)))
      addView(ui.text(getString(R.string.diagnostics_title), 20, Palette.text), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    })
    val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    // Zero height with weight 1 lets the scroll area fill everything under the header row.
    root.addView(ScrollView(this).apply { addView(body) }, LinearLayout.LayoutParams(-1, 0, 1f))
    body.addView(ui.text(getString(R.string.diagnostics_privacy)))
    addSupportIdentifier(body, ui)
    val status = ui.text(if (checked && results.isEmpty()) getString(R.string.diagnostics_empty) else "")
    status.tag = "diagnostics-status"
    body.addView(status)
    // Declared ahead because update() disables this button, which is created after the function.
    lateinit var check: View
    fun update() {
      // busy is set before submitting, so a second tap during a run does nothing.
      if (lock.locked || busy) return
      busy = true
      check.isEnabled = false
      status.text = getString(R.string.diagnostics_running)
      // The captured generation tells the callback whether the run is still the latest.
      val current = ++generation
      val api = DiagnosticRunner(applicationContext)
      runner = api
      worker.submit {
        // Any exception from run() is kept as a failed Result and the runner is closed right
        // after, whatever the outcome.
        val value = runCatching { api.run() }
        api.close()
        runOnUiThread {
          // A pause or a newer run has bumped the generation, so this result is dropped.
          if (current != generation || isFinishing) return@runOnUiThread
          if (lock.locked) return@runOnUiThread
          // A failed run is shown as a single Application error row numbered 1.
          results = value.getOrElse { listOf(DiagnosticCheck(DiagnosticProvider.Application, 1, DiagnosticState.Error)) }
          labels = api.labels
          checked = true
          runner = null
          busy = false
          // Rebuilding with busy false re-enables the buttons and shows the new rows.
          form()
        }
      }
    }
    check = ui.navigation(getString(R.string.diagnostics_check), R.drawable.ic_refresh) { update() }.apply {
      tag = "diagnostics-check"
      // A rebuild during a run (for example from onResume) keeps the button disabled.
      isEnabled = !busy
    }
    body.addView(check)
    body.addView(ui.navigation(getString(R.string.diagnostics_video_test), R.drawable.ic_videocam) {
      if (!lock.locked && !busy) loadVideoTargets(status)
    }.apply {
      tag = "diagnostics-video-test"
      isEnabled = !busy
    })
    val share: View = ui.navigation(getString(R.string.diagnostics_share), R.drawable.ic_settings_link) {
      if (!lock.locked) this@DiagnosticsActivity.share()
    }.apply { tag = "diagnostics-share" }
    body.addView(share)
    body.addView(ui.text(getString(R.string.diagnostics_scope)).apply {
      setPadding(0, ui.dp(12), 0, ui.dp(12))
    })
    results.forEach { check ->
      val state = when (check.state) {
        DiagnosticState.Ok -> R.string.diagnostics_ok
        DiagnosticState.NetworkOnly -> R.string.diagnostics_network_only
        DiagnosticState.Authentication -> R.string.diagnostics_auth
        DiagnosticState.SessionExpired -> R.string.frigate_session_expired
        DiagnosticState.Tls -> R.string.diagnostics_tls
        DiagnosticState.Timeout -> R.string.diagnostics_timeout
        DiagnosticState.Unreachable -> R.string.diagnostics_unreachable
        DiagnosticState.Error -> R.string.diagnostics_error
        DiagnosticState.Permission -> R.string.connection_permission_denied
        DiagnosticState.Cancelled -> R.string.connection_cancelled
      }
      val route = when (check.route) {
        DiagnosticRoute.Local -> R.string.route_local
        DiagnosticRoute.External -> R.string.route_external
        DiagnosticRoute.Primary -> R.string.route_primary
        DiagnosticRoute.Unknown -> R.string.route_unverified
      }
      // With a stored label "Garage" for Frigate 2 this reads "Garage · Frigate"; without one it
      // reads "Frigate 2".
      val name = labels[check.provider to check.number]?.let { "$it · ${check.provider.name}" } ?: "${check.provider.name} ${check.number}"
      body.addView(ui.text("$name · ${getString(state)}\n${getString(route)}", 14, Palette.text).apply {
        setPadding(0, ui.dp(10), 0, ui.dp(10))
      })
      advice(body, check.provider, diagnosticAdvice(check.state), check.number)
    }
    videos.forEach { result ->
      val name = videoLabels[result.provider to result.number] ?: "${result.provider.name} ${result.number}"
      body.addView(ui.text("$name\n${diagnosticVideoSummary(this, result)}", 14, Palette.text).apply {
        setPadding(0, ui.dp(12), 0, 0)
      })
      // Only failed or timed-out video tests get advice.
      if (result.state in setOf(DiagnosticVideoState.Failed, DiagnosticVideoState.Timeout)) {
        advice(body, result.provider, diagnosticVideoAdvice(result))
      }
    }
    val crash = CrashJournal(this).read()
    if (crash != null) {
      body.addView(ui.text(getString(R.string.diagnostics_last_crash, crash.screen.name, crash.category.name), 14, Palette.text).apply {
        tag = "diagnostics-last-crash"
        setPadding(0, ui.dp(16), 0, 0)
      })
      body.addView(ui.navigation(getString(R.string.diagnostics_clear_crash), R.drawable.ic_delete) {
        if (!lock.locked) {
          // Clearing then rebuilding removes the crash row and drops the crash from the report
          // preview.
          CrashJournal(this).clear()
          form()
        }
      }.apply { tag = "diagnostics-clear-crash" })
    }
    // The preview text is the report as of this rebuild and stays hidden until toggled.
    val preview = ui.text(report(), 11).apply {
      tag = "diagnostics-preview"
      typeface = Typeface.MONOSPACE
      visibility = View.GONE
      setPadding(0, ui.dp(16), 0, 0)
    }
    body.addView(ui.navigation(getString(R.string.diagnostics_preview), R.drawable.ic_info) {
      preview.visibility = if (preview.visibility == View.GONE) View.VISIBLE else View.GONE
    }.apply { tag = "diagnostics-preview-toggle" })
    body.addView(preview)
    ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
      val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
      // Adds 20dp on the left, right and bottom on top of the system bars; the top gets only the
      // bar inset.
      view.setPadding(ui.dp(20) + bars.left, bars.top, ui.dp(20) + bars.right, ui.dp(20) + bars.bottom)
      insets
    }
    setContentView(root)
    // The new root needs insets requested again, since it replaced the previous one.
    ViewCompat.requestApplyInsets(root)
    lock.protectContent()
    TvRemoteSupport.install(body)
    TvRemoteSupport.linkForm(body)
  }

  /**
   * Skipped in demo mode; the copy button is disabled when no identifier is available.
   */
  private fun addSupportIdentifier(body: LinearLayout, ui: ConnectionFormUi) {
    if (DemoMode.active) return
    val support = PremiumRuntime.supportIdentifier()
    val card = LinearLayout(this).apply {
      tag = "diagnostics-support-card"
      orientation = LinearLayout.VERTICAL
      setPadding(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(16))
      background = GradientDrawable().apply {
        setColor(Palette.card)
        cornerRadius = ui.dp(16).toFloat()
      }
    }
    card.addView(ui.text(getString(R.string.diagnostics_support_title), 15, Palette.text).apply {
      setTypeface(typeface, Typeface.BOLD)
    })
    card.addView(ui.text(support ?: getString(R.string.diagnostics_support_unavailable), 14, Palette.text).apply {
      tag = "diagnostics-support-id"
      textDirection = View.TEXT_DIRECTION_LTR
      typeface = Typeface.MONOSPACE
      setPadding(0, ui.dp(10), 0, ui.dp(10))
    })
    card.addView(ui.text(getString(R.string.diagnostics_support_note), 12))
    card.addView(ui.action(getString(R.string.diagnostics_support_copy), false) {
      // The identifier captured when the card was built; nothing is copied if it was null.
      val identifier = support ?: return@action
      // Ignores taps from a card whose tree was replaced, or while the activity is closing.
      if (lock.locked || !card.isAttachedToWindow || isFinishing || isDestroyed) return@action
      // The identifier changed since the card was built; rebuild instead of copying a stale value.
      if (PremiumRuntime.supportIdentifier() != identifier) {
        form()
        return@action
      }
      // Clipboard errors are caught so the toast can report failure; the sensitive flag asks the
      // system not to show the copied value in its clipboard preview.
      val copied = runCatching {
        getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText(
          getString(R.string.diagnostics_support_title), identifier).apply {
            description.extras = PersistableBundle().apply {
              putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
            }
          })
      }.isSuccess
      Toast.makeText(this,
        if (copied) R.string.diagnostics_support_copied else R.string.diagnostics_support_copy_failed,
        Toast.LENGTH_SHORT).show()
    }.apply {
      tag = "diagnostics-support-copy"
      isEnabled = support != null
    })
    body.addView(card, LinearLayout.LayoutParams(-1, -2).apply {
      topMargin = ui.dp(12)
      bottomMargin = ui.dp(16)
    })
  }

  private fun share() {
    // Wraps the sharing intent in a chooser; any exception, such as no matching activity, shows a
    // failure toast.
    runCatching { startActivity(DiagnosticSharing.intent(this, report()).let { Intent.createChooser(it, getString(R.string.diagnostics_share)) }) }
      .onFailure { Toast.makeText(this, R.string.diagnostics_share_failed, Toast.LENGTH_SHORT).show() }
  }

  /**
   * Adds advice text and, when the provider has a settings screen, a button to open it; None adds
   * nothing.
   */
  private fun advice(body: LinearLayout, provider: DiagnosticProvider, code: DiagnosticAdvice, number: Int? = null) {
    if (code == DiagnosticAdvice.None) return
    val ui = ConnectionFormUi(this)
    body.addView(ui.text(getString(diagnosticAdviceText(code))))
    if (diagnosticSettingsIntent(this, provider) != null) {
      body.addView(ui.navigation(
        getString(if (code == DiagnosticAdvice.SessionExpired) R.string.frigate_reconnect else R.string.diagnostics_open_settings),
        R.drawable.ic_settings
      ) {
        if (lock.locked) return@navigation
        // The intent is rebuilt at click time, so a provider that lost its settings target does
        // nothing.
        val intent = diagnosticSettingsIntent(this, provider) ?: return@navigation
        if (code == DiagnosticAdvice.SessionExpired && provider == DiagnosticProvider.Frigate && number != null) {
          // number is 1-based, so Frigate 3 reads index 2; an index out of range or an exception
          // adds no reconnect extra.
          runCatching { TvConfiguration.fromPhone(this).frigate.getOrNull(number - 1) }.getOrNull()?.let {
            intent.putExtra("frigate-reconnect-id", it.id)
          }
        }
        // Launched through settingsResult so a RESULT_OK return re-runs the check.
        settingsResult.launch(intent)
      }.apply { tag = "diagnostics-settings-${provider.name}" })
    }
  }

  /**
   * Shares busy and generation with the check, so starting either one invalidates the other's
   * pending result; the previous catalog is closed before a new one starts.
   */
  private fun loadVideoTargets(status: TextView) {
    busy = true
    status.text = getString(R.string.diagnostics_running)
    videos = emptyList()
    videoLabels.clear()
    catalog?.close()
    val api = DiagnosticVideoCatalog(applicationContext)
    catalog = api
    val current = ++generation
    worker.submit {
      val value = runCatching { api.load() }
      runOnUiThread {
        if (current != generation || isFinishing) return@runOnUiThread
        if (lock.locked) return@runOnUiThread
        busy = false
        value.onSuccess { targets ->
          if (api.failures.isNotEmpty()) {
            results = api.failures.toList()
            checked = true
          }
          form()
          // form() sets the status from check state, so the text is overwritten here in the new
          // tree.
          window.decorView.findViewWithTag<TextView>("diagnostics-status").text =
            if (targets.isEmpty()) getString(R.string.ha_no_cameras) else ""
          // The picker opens only when there is at least one target.
          if (targets.isNotEmpty()) showVideoTargets(targets)
        }.onFailure {
          form()
          window.decorView.findViewWithTag<TextView>("diagnostics-status").text = getString(R.string.diagnostics_error)
        }
      }
    }
  }

  private fun showVideoTargets(targets: List<DiagnosticVideoTarget>) {
    val ui = ConnectionFormUi(this)
    val content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    // Declared ahead because each row's click dismisses the sheet that is created after the rows.
    lateinit var sheet: SelectionBottomSheet
    targets.forEach { target ->
      content.addView(ui.navigation(target.label, R.drawable.ic_videocam, target.provider.name) {
        if (lock.locked) return@navigation
        sheet.dismiss()
        videoSheet?.dismiss()
        // Closes the picker and any earlier video sheet first, so only one test sheet is open.
        videoSheet = DiagnosticVideoSheet(this, target, { !lock.locked }) { result ->
          videoLabels[result.provider to result.number] = target.label
          // Replaces an earlier result for the same provider and number, appends the new one and
          // keeps the latest 64.
          videos = (videos.filterNot { it.provider == result.provider && it.number == result.number } + result).takeLast(64)
          form()
        }.also { it.show() }
      }.apply { tag = "diagnostics-target-${target.provider.name}-${target.number}" })
    }
    // On TV the sheet becomes a side panel; elsewhere it may take up to 94% of the height.
    sheet = object : SelectionBottomSheet(this, getString(R.string.diagnostics_video_test), content) {
      override val sidePanel = TelevisionMode.enabled(this@DiagnosticsActivity)
      override val maxHeightFraction = 0.94f
    }
    picker = sheet
    sheet.show()
    TvRemoteSupport.install(content)
    TvRemoteSupport.linkForm(content)
  }

  override fun onResume() {
    super.onResume()
    lock.onForeground()
    // Rebuilds on return so rows, crash entry and preview are current, unless still locked.
    if (!lock.locked) form()
  }

  override fun onPause() {
    // Bumping the generation makes any in-flight check or catalog result be ignored, and clearing
    // busy lets the buttons work again after resume.
    generation += 1
    busy = false
    picker?.dismiss(); picker = null
    videoSheet?.dismiss(); videoSheet = null
    runner?.close(); runner = null
    catalog?.close(); catalog = null
    super.onPause()
  }
  /**
   * Tells the lock the app left the foreground before the activity stops.
   */
  override fun onStop() { lock.onBackground(); super.onStop() }
  override fun onDestroy() {
    runner?.close()
    // Interrupts any task still running and refuses new ones; the runner is closed here too in
    // case onPause left one.
    worker.shutdownNow()
    super.onDestroy()
  }
}

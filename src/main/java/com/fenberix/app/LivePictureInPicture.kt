/*
 * Puts the live video into Android picture-in-picture by walking from the video up to the content
 * root, hiding every sibling and stretching each ancestor to fill, while recording original
 * visibility, layout params and padding so restore() can undo them. enter() sets both active and
 * held, then a main-thread monitor rechecks every 750 ms that the screen is interactive and
 * unlocked and the caller's predicate holds; if not, it closes, stops playback and finishes the
 * activity. onModeChanged() reacts to the system entering or leaving PiP,
 * consumeFullScreenReturn() reports the return once, and close() or onStop() reset everything.
 */
package com.fenberix.app

import android.app.Activity
import android.app.KeyguardManager
import android.app.PictureInPictureParams
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Rational
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat

internal class LivePictureInPicture(
  private val activity: AppCompatActivity,
  private val stopPlayback: () -> Unit
) {
  private data class Layout(
    val view: View,
    val params: ViewGroup.LayoutParams?,
    val padding: IntArray
  )

  private val handler = Handler(Looper.getMainLooper())
  private val layouts = mutableListOf<Layout>()
  /**
   * Keyed by view with putIfAbsent in hide(), so a view hidden twice still gets back its
   * first-seen visibility.
   */
  private val visibility = LinkedHashMap<View, Int>()

  /**
   * True while in PiP with the monitor scheduled; held stays true after leaving PiP until the
   * return is consumed or close() runs.
   */
  private var active = false
  private var held = false
  private var frame: View? = null
  /**
   * Reset to a constant false in close() so a stale predicate cannot keep a later session alive.
   */
  private var allowed: () -> Boolean = { false }

  private val monitor = object : Runnable {
    override fun run() {
      if (!active) return
      // A predicate that throws counts as disallowed.
      if (!screenAvailable() || !runCatching { allowed() }.getOrDefault(false)) {
        close()
        stopPlayback()
        activity.finish()
        return
      }
      // Reschedules itself; only removeCallbacks in close() or onModeChanged(false) stops the
      // loop.
      handler.postDelayed(this, 750)
    }
  }

  fun hasSession(): Boolean = held
  fun preservePlayback(): Boolean = active && held

  // Returns true exactly once after Android has returned to full-screen mode.
  fun consumeFullScreenReturn(): Boolean {
    // Only fires after leaving PiP (active cleared) while a session is held; clearing held makes a
    // second call return false.
    if (active || !held) return false
    held = false
    // Even when the screen or predicate check fails and the activity finishes, the call still
    // returns true.
    if (!screenAvailable() || !runCatching { allowed() }.getOrDefault(false)) {
      close()
      stopPlayback()
      activity.finish()
    }
    return true
  }

  fun enter(video: View, overlays: List<View>, allowed: () -> Boolean): Boolean {
    // Must run on the main thread; check() throws IllegalStateException otherwise.
    check(Looper.myLooper() == Looper.getMainLooper())
    if (
      active ||
      !supported(activity) ||
      !video.isAttachedToWindow ||
      !screenAvailable() ||
      !allowed()
    ) {
      return false
    }

    val source = Rect()
    // An entirely off-screen or zero-sized video yields no usable source-rect hint, so entry is
    // refused before anything is changed.
    if (!video.getGlobalVisibleRect(source) || source.isEmpty) return false

    this.allowed = allowed
    frame = video
    val content = activity.findViewById<ViewGroup>(android.R.id.content)
    var child: View = video
    // Example: video inside a card inside content: the card's other children are hidden, then
    // content's other children, and both video and card are recorded and filled.
    while (child !== content) {
      // Reaching a non-ViewGroup parent before content means the video is not under it; close()
      // undoes the levels already changed.
      val parent = child.parent as? ViewGroup ?: run {
        close()
        return false
      }
      for (index in 0 until parent.childCount) {
        val sibling = parent.getChildAt(index)
        if (sibling !== child) hide(sibling)
      }
      layouts += Layout(
        child,
        child.layoutParams,
        intArrayOf(
          child.paddingLeft,
          child.paddingTop,
          child.paddingRight,
          child.paddingBottom
        )
      )
      // Views with null params are left as they are, matching restore(), which also skips null.
      child.layoutParams?.let { child.layoutParams = fill(it) }
      child.setPadding(0, 0, 0, 0)
      child = parent
    }
    overlays.forEach(::hide)
    hideZoomChrome(video)

    // Set before requesting PiP so onModeChanged(true) finds a held session.
    active = true
    held = true
    // Any exception from the request counts as failure and undoes all the hiding above.
    val entered = runCatching {
      val parameters = PictureInPictureParams.Builder()
        .setAspectRatio(Rational(16, 9))
        .setSourceRectHint(source)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        parameters.setAutoEnterEnabled(false)
          .setSeamlessResizeEnabled(true)
      }
      activity.enterPictureInPictureMode(parameters.build())
    }.getOrElse { false }
    if (!entered) {
      close()
      Toast.makeText(activity, R.string.live_pip_unavailable, Toast.LENGTH_LONG).show()
      return false
    }

    handler.post(monitor)
    return true
  }

  private fun hideZoomChrome(root: View) {
    // A tagged view is hidden whole and its children are not searched.
    if (root.tag == "digital-video-zoom-chrome") {
      hide(root)
      return
    }
    if (root is ViewGroup) {
      for (index in 0 until root.childCount) hideZoomChrome(root.getChildAt(index))
    }
  }

  fun onModeChanged(inPip: Boolean) {
    if (inPip) {
      val surface = frame
      // Entering PiP without a prepared session finishes the activity instead of showing the full
      // layout.
      if (surface == null || !held) {
        activity.finish()
        return
      }
      active = true
      // Padding is zeroed again because it may have changed since enter() recorded and cleared it.
      layouts.forEach { it.view.setPadding(0, 0, 0, 0) }
      return
    }

    if (!held) return
    active = false
    handler.removeCallbacks(monitor)
    // held stays set so consumeFullScreenReturn() can still report this return.
    restore()
  }

  fun onStop(): Boolean {
    // Captured before close() clears it.
    val returning = held
    close()
    return returning
  }

  fun close() {
    active = false
    held = false
    handler.removeCallbacks(monitor)
    restore()
    allowed = { false }
  }

  private fun hide(view: View) {
    visibility.putIfAbsent(view, view.visibility)
    view.visibility = View.GONE
  }

  private fun restore() {
    visibility.forEach { (view, value) -> view.visibility = value }
    visibility.clear()
    // Layouts were recorded from the video upward, so reversed order restores the outermost
    // ancestor first.
    layouts.asReversed().forEach { layout ->
      layout.params?.let { layout.view.layoutParams = it }
      layout.view.setPadding(
        layout.padding[0],
        layout.padding[1],
        layout.padding[2],
        layout.padding[3]
      )
    }
    layouts.clear()
    // Asks the root to reapply window insets once the original padding is back.
    frame?.let { ViewCompat.requestApplyInsets(it.rootView) }
    frame = null
  }

  private fun screenAvailable(): Boolean {
    val power = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
    val keyguard = activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    return power.isInteractive && !keyguard.isKeyguardLocked
  }

  /**
   * Copies params as the most specific known type so the parent still accepts them; a LinearLayout
   * weight is zeroed so it cannot override MATCH_PARENT.
   */
  private fun fill(original: ViewGroup.LayoutParams): ViewGroup.LayoutParams {
    val params = when (original) {
      is LinearLayout.LayoutParams -> LinearLayout.LayoutParams(original).apply {
        weight = 0F
      }
      is FrameLayout.LayoutParams -> FrameLayout.LayoutParams(original)
      is ViewGroup.MarginLayoutParams -> ViewGroup.MarginLayoutParams(original)
      else -> ViewGroup.LayoutParams(original)
    }
    params.width = ViewGroup.LayoutParams.MATCH_PARENT
    params.height = ViewGroup.LayoutParams.MATCH_PARENT
    if (params is ViewGroup.MarginLayoutParams) {
      params.setMargins(0, 0, 0, 0)
    }
    return params
  }

  companion object {
    /**
     * Requires API 26 or later, the PiP system feature and TelevisionMode.enabled() returning
     * false.
     */
    fun supported(activity: Activity): Boolean =
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        activity.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE) &&
        !TelevisionMode.enabled(activity)
  }
}

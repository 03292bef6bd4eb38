/*
 * Builds the panel for one ONVIF discovery run: a status line, a spinner, a scrolling list of
 * found cameras and a full-width action button. Callers drive it in order: begin() resets the
 * panel and shows the searching state, add() runs once per discovery result, and finish() ends the
 * run with an optional error. While a search runs, the button invokes cancel. After finish() it
 * invokes search. The found set of hosts is shared by add() and finish(). It removes duplicate
 * rows and supplies the count shown in the status line.
 */
package com.fenberix.app

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

/**
 * Accessible discovery result list/status for ONVIF add-camera flow.
 * Shows live status text, a progress indicator, the found cameras and a
 * search/cancel action.
 */
@SuppressLint("ViewConstructor")
class OnvifDiscoveryView(
  context: Context,
  private val select: (OnvifDiscoveredCamera) -> Unit,
  private val search: () -> Unit,
  private val cancel: () -> Unit,
) : LinearLayout(context) {
  /**
   * Hosts already listed in this run. A Set, so its size is the number of distinct cameras shown.
   * Only begin() clears it.
   */
  private val found = mutableSetOf<String>()
  private val status = TextView(context).apply {
    textSize = 14f
    setTextColor(Palette.muted)
    setPadding(dp(8), dp(12), dp(8), dp(16))
    // A polite live region lets screen readers announce each status change, such as a new count,
    // without moving focus.
    accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
  }
  private val progress = ProgressBar(context).apply {
    indeterminateTintList = ColorStateList.valueOf(Palette.accent)
  }
  private val rows = LinearLayout(context).apply { orientation = VERTICAL }
  private val action = Button(context).apply {
    isAllCaps = false
    textSize = 15f
    setTextColor(Color.WHITE)
    background = GradientDrawable().apply {
      setColor(Palette.accent)
      cornerRadius = dp(6).toFloat()
    }
  }

  init {
    orientation = VERTICAL
    addView(status, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    addView(
      progress,
      LayoutParams(dp(32), dp(32)).apply {
        gravity = Gravity.CENTER_HORIZONTAL
        bottomMargin = dp(12)
      },
    )
    // A height of 0 with weight 1 gives the list all the space left between the status block and
    // the button, and the ScrollView scrolls the rows inside it.
    addView(
      ScrollView(context).apply {
        isVerticalScrollBarEnabled = false
        addView(rows)
      },
      LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f),
    )
    addView(action, LayoutParams(LayoutParams.MATCH_PARENT, dp(52)).apply { topMargin = dp(12) })
  }

  fun begin() {
    // Clearing both the set and the rows keeps them in step, so the count in add() matches the
    // visible rows.
    found.clear()
    rows.removeAllViews()
    progress.visibility = View.VISIBLE
    status.setText(R.string.onvif_searching)
    action.setText(android.R.string.cancel)
    action.setOnClickListener { cancel() }
  }

  fun add(camera: OnvifDiscoveredCamera, alreadySaved: Boolean) {
    // Set.add returns false for a host already present, so a repeat report for the same host is
    // ignored, even if its name or saved flag differs.
    if (!found.add(camera.host)) return
    val row = LinearLayout(context).apply {
      orientation = HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      setPadding(dp(10), dp(12), dp(10), dp(12))
      minimumHeight = dp(72)
      // A saved camera gets no click listener, so it cannot be picked again. Instead it shows a
      // muted icon and an "already saved" suffix.
      if (!alreadySaved) {
        isClickable = true
        setOnClickListener { select(camera) }
      }
      // One spoken label joins name, host and, when saved, the saved text with commas. The visible
      // subtitle below uses a middle dot instead.
      contentDescription = "${camera.name}, ${camera.host}" +
        if (alreadySaved) ", ${context.getString(R.string.onvif_already_saved)}" else ""
    }
    row.addView(
      ImageView(context).apply {
        setImageResource(R.drawable.ic_videocam)
        setColorFilter(if (alreadySaved) Palette.muted else Palette.accent)
      },
      LayoutParams(dp(24), dp(24)).apply { rightMargin = dp(12) },
    )
    row.addView(
      LinearLayout(context).apply {
        orientation = VERTICAL
        addView(
          TextView(context).apply {
            text = camera.name
            textSize = 16f
            setTextColor(Palette.text)
          },
        )
        addView(
          TextView(context).apply {
            text = camera.host + if (alreadySaved) " · ${context.getString(R.string.onvif_already_saved)}" else ""
            textSize = 12f
            setTextColor(Palette.muted)
            setPadding(0, dp(4), 0, 0)
          },
        )
      },
      LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f),
    )
    rows.addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    // The count is refreshed after every new row, so three distinct hosts read as the found-count
    // string with 3.
    status.text = context.getString(R.string.onvif_found_count, found.size)
  }

  /**
   * error is a string resource id. When it is given it takes precedence over both the empty
   * message and the count.
   */
  fun finish(error: Int? = null) {
    progress.visibility = View.GONE
    status.text = when {
      error != null -> context.getString(error)
      found.isEmpty() -> context.getString(R.string.onvif_search_empty)
      else -> context.getString(R.string.onvif_found_count, found.size)
    }
    action.setText(R.string.onvif_search_again)
    action.setOnClickListener { search() }
  }

  /**
   * Converts dp to pixels and truncates. For example, 12 dp at density 2.75 gives 33 px.
   */
  private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

}

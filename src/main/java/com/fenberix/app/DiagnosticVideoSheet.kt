/*
 * Bottom sheet that plays a target's stream preview and turns the first decisive observation into
 * a DiagnosticVideoResult. Showing the sheet posts start(), which tears down any earlier run,
 * bumps a generation counter and wires up a preview. The preview's callbacks, the delayed finish
 * and the 30-second timeout all carry that generation. finish() acts at most once per generation:
 * it stops the preview, hides the frame, shows a summary, adds advice on failure or timeout, and
 * hands the result to the callback. Dismissing the sheet calls stop(), whose generation bump
 * silences late callbacks.
 */
package com.fenberix.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

class DiagnosticVideoSheet(
    context: Context,
    private val target: DiagnosticVideoTarget,
    private val allowed: () -> Boolean,
    private val result: (DiagnosticVideoResult) -> Unit,
) : SelectionBottomSheet(context, target.label) {
    override val sidePanel = TelevisionMode.enabled(context)
    override val maxHeightFraction: Float? = 0.94f

    private val handler = Handler(Looper.getMainLooper())
    private lateinit var frame: FrameLayout
    private lateinit var status: TextView
    private lateinit var help: LinearLayout
    /**
     * Every start() and stop() raises this value; callbacks compare their captured copy with it
     * and do nothing once it has moved on.
     */
    private var generation = 0
    private var preview: StreamPreview? = null
    private var completed = false
    /**
     * Keeps repeated Decoded or ImageOnly callbacks from queuing more than one delayed finish.
     */
    private var finishScheduled = false
    /**
     * The delayed finish reads this when it fires, so updates that arrive during the delay replace
     * the first decoded observation.
     */
    private var latest =
        DiagnosticVideoObservation(DiagnosticVideoState.Pending)

    init {
        setOnShowListener {
            // Marks the window secure, so the preview is kept out of screenshots and non-secure
            // displays.
            window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            // Deferred through the frame's message queue, so start() runs after the show callback
            // has returned.
            frame.post { start() }
        }
        setOnDismissListener { stop() }
    }

    override fun createSheetContent(): View {
        val ui = ConnectionFormUi(context)
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), dp(12))
            frame =
                object : FrameLayout(context) {
                    // 16:9 of the available width, capped at 300dp.
                    override fun onMeasure(
                        widthMeasureSpec: Int,
                        heightMeasureSpec: Int,
                    ) {
                        val width = MeasureSpec.getSize(widthMeasureSpec)
                        // For example, a width of 1080 px gives 607 px, and any result above
                        // dp(300) is capped there.
                        val height = (width * 9 / 16).coerceAtMost(dp(300))
                        super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(
                                height,
                                MeasureSpec.EXACTLY,
                            ),
                        )
                    }
                }
            addView(
                frame,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dp(200),
                ),
            )
            status =
                ui.text(context.getString(R.string.diagnostics_video_pending), 14, Palette.text)
            addView(status)
            addView(ui.text(context.getString(R.string.diagnostics_audio_note)))
            help = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            addView(help)
            addView(
                ui.navigation(
                    context.getString(R.string.reload),
                    R.drawable.ic_refresh,
                ) { start() }.apply { tag = "diagnostics-video-retry" },
            )
        }
    }

    private fun start() {
        // Cancels the running preview and its pending callbacks before a new generation is taken.
        stop()
        if (!isShowing || !allowed()) return
        completed = false
        finishScheduled = false
        latest = DiagnosticVideoObservation(DiagnosticVideoState.Pending)
        frame.visibility = View.VISIBLE
        help.removeAllViews()
        status.text = context.getString(R.string.diagnostics_video_pending)
        frame.removeAllViews()
        // If the run was generation 3 and the user taps reload, stop() makes it 4 and this makes
        // it 5, so every callback captured with 3 returns early.
        val current = ++generation
        try {
            val streamPreview = target.preview(context) { observed ->
                if (current != generation || completed || !isShowing || !allowed()) return@preview
                latest = observed
                when (observed.state) {
                    DiagnosticVideoState.Decoded,
                    DiagnosticVideoState.ImageOnly -> {
                        if (!finishScheduled) {
                            finishScheduled = true
                            // Waits 1.2 s before finishing, so later size or track updates can
                            // still refine latest; a failure instead finishes at once.
                            handler.postDelayed({ finish(current, latest) }, 1200)
                        }
                    }
                    DiagnosticVideoState.Failed -> finish(current, observed)
                    else -> Unit
                }
            }
            preview = streamPreview
            frame.addView(
                streamPreview.view,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                ),
            )
            // Playback starts on the view's next message, checking the guards again, since the
            // sheet may have been dismissed or reloaded in the meantime.
            streamPreview.view.post {
                if (current == generation && !completed && isShowing && allowed()) streamPreview.start()
            }
            // Timeout fallback; the next finish() or stop() removes it from the handler.
            handler.postDelayed({
                finish(
                    current,
                    DiagnosticVideoObservation(DiagnosticVideoState.Timeout),
                )
            }, 30_000)
        } catch (e: Exception) {
            // If building or attaching the preview throws, the run ends as Failed with no error
            // code.
            finish(current, DiagnosticVideoObservation(DiagnosticVideoState.Failed))
        }
    }

    private fun finish(
        current: Int,
        observation: DiagnosticVideoObservation,
    ) {
        if (current != generation || completed || !isShowing || !allowed()) return
        completed = true
        latest = observation
        val value =
            DiagnosticVideoResult(
                target.provider,
                target.number,
                observation.state,
                observation.width,
                observation.height,
                observation.codec,
                observation.audio,
                observation.errorCode,
                observation.failure,
            )
        status.text = diagnosticVideoSummary(context, value)
        preview?.stop?.invoke()
        preview = null
        // Clears the timeout and any pending delayed finish.
        handler.removeCallbacksAndMessages(null)
        frame.visibility = View.GONE
        // Only Failed and Timeout get advice and a settings shortcut; Decoded and ImageOnly show
        // the summary alone.
        if (observation.state in
            setOf(DiagnosticVideoState.Failed, DiagnosticVideoState.Timeout)
        ) {
            val advice = diagnosticVideoAdvice(value)
            val ui = ConnectionFormUi(context)
            help.addView(
                ui.text(context.getString(diagnosticAdviceText(advice))),
            )
            help.addView(
                ui.navigation(
                    context.getString(R.string.diagnostics_open_settings),
                    R.drawable.ic_settings,
                ) {
                    // Checks allowed() again at tap time; nothing starts when no settings intent
                    // is returned.
                    if (allowed()) diagnosticSettingsIntent(context, target.provider)
                        ?.let(context::startActivity)
                },
            )
        }
        // The only call to result, so it fires at most once per run.
        result(value)
    }

    private fun stop() {
        // Invalidates every callback captured by the previous run.
        generation++
        handler.removeCallbacksAndMessages(null)
        preview?.stop?.invoke()
        preview = null
    }
}

/**
 * Builds the status text from the state label. A positive size adds a line such as "1920 × 1080 ·
 * H264" followed by the audio label, while a zero size gives the state label alone.
 */
internal fun diagnosticVideoSummary(context: Context, value: DiagnosticVideoResult): String {
    val state = context.getString(when (value.state) {
        DiagnosticVideoState.Pending -> R.string.diagnostics_video_pending
        DiagnosticVideoState.Decoded -> R.string.diagnostics_video_decoded
        DiagnosticVideoState.ImageOnly -> R.string.diagnostics_video_image
        DiagnosticVideoState.Timeout -> R.string.diagnostics_timeout
        DiagnosticVideoState.Failed -> R.string.diagnostics_error
    })
    val audio = context.getString(when (value.audio) {
        DiagnosticAudio.Present -> R.string.diagnostics_audio_present
        DiagnosticAudio.Absent -> R.string.diagnostics_audio_absent
        DiagnosticAudio.Unknown -> R.string.diagnostics_metadata_unknown
    })
    val size = if (value.width > 0 && value.height > 0) "\n${value.width} × ${value.height} · ${value.codec.name}\n$audio" else ""
    return "$state$size"
}

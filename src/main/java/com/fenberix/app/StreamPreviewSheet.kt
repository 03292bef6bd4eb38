/*
 * Shows a stream preview in a black 16:9 frame with a status line below it, taking the view and
 * its start and stop actions from tester. onStart arms a 30-second timeout and starts playback
 * once the view is attached. The tester's result callback is posted to the main thread and ignored
 * once running is false. A failure stops the preview, a success only cancels the timeout, and
 * onStop tears everything down.
 */
package com.fenberix.app

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/** Previews a stream and reports failure when no result arrives within 30 seconds. */
class StreamPreviewSheet(
    context: Context,
    title: String,
    private val tester: (StreamPurpose, StreamSelection, (Boolean, String?) -> Unit) -> StreamPreview,
    private val purpose: StreamPurpose,
    private val selection: StreamSelection,
    private val allowed: () -> Boolean,
) : SelectionBottomSheet(context, title) {
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var status: TextView
    private var preview: StreamPreview? = null
    private var running = false
    /**
     * Fires only while running and turns silence into a failure with no message.
     */
    private val timeout = Runnable { if (running) finishResult(false, null) }

    override val maxHeightFraction: Float
        get() = if (sidePanel) 1f else 0.85f
    override val sidePanel: Boolean get() = TelevisionMode.enabled(context)

    override fun createSheetContent() = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(16), 0, dp(16), dp(16))
        val frame = object : FrameLayout(context) {
            // Height is forced to width × 9 / 16, so a frame 1280 px wide is 720 px tall.
            override fun onMeasure(widthSpec: Int, heightSpec: Int) = super.onMeasure(
                widthSpec,
                MeasureSpec.makeMeasureSpec(
                    MeasureSpec.getSize(widthSpec) * 9 / 16,
                    MeasureSpec.EXACTLY,
                ),
            )
        }.apply {
            setBackgroundColor(Color.BLACK)
            tag = "stream-test-frame"
        }
        status = ConnectionFormUi(context).text(
            context.getString(R.string.stream_testing),
            14,
            Palette.text,
        ).apply {
            tag = "stream-test-status"
            setPadding(0, dp(16), 0, dp(8))
        }
        addView(frame, LinearLayout.LayoutParams(-1, -2))
        addView(status)
        // The callback may arrive on any thread, so it is posted to the main handler.
        preview = tester(purpose, selection) { success, message ->
            handler.post { if (running) finishResult(success, message) }
        }
        frame.addView(requireNotNull(preview).view, FrameLayout.LayoutParams(-1, -1))
    }

    /**
     * Success leaves running true and the preview playing, while failure stops it so that later
     * results are ignored.
     */
    private fun finishResult(success: Boolean, message: String?) {
        handler.removeCallbacks(timeout)
        status.text = listOf(
            context.getString(
                if (success) R.string.stream_success else R.string.stream_failed,
            ),
            message.orEmpty(),
        ).filter(String::isNotBlank).joinToString("\n")
        status.setTextColor(if (success) Palette.text else Palette.accent)
        status.setTag(R.id.stream_test_result, success)
        if (!success) {
            preview?.stop?.invoke()
            running = false
        }
    }

    override fun onStart() {
        super.onStart()
        // When not allowed, the sheet dismisses without starting playback or arming the timeout.
        if (!allowed()) return dismiss()
        running = true
        // Posting to the view defers start until the view is attached, and the running check skips
        // it if onStop came first.
        preview?.view?.post { if (running) preview?.start?.invoke() }
        handler.postDelayed(timeout, 30_000L)
    }

    override fun onStop() {
        running = false
        // The null token drops both the timeout and any queued results.
        handler.removeCallbacksAndMessages(null)
        preview?.stop?.invoke()
        super.onStop()
    }
}

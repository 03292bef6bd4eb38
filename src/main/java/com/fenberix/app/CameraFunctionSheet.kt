/*
 * Shows a bottom sheet that lists the state of each camera function and, depending on those
 * states, adds action rows for Pro, the camera page, retry or refresh, and connection settings.
 * createSheetContent builds the container and stores it in body, and render only draws once that
 * container exists. update swaps in new rows and redraws the whole sheet. When the sheet is shown,
 * the stored content is pushed as a page whose back action dismisses the sheet. Each action row
 * checks permitted() first.
 */
package com.fenberix.app

import android.content.Context
import android.view.View
import android.widget.LinearLayout

internal class CameraFunctionSheet(
    context: Context,
    private val name: String,
    private var rows: List<CameraFunctionInfo>,
    private val permitted: () -> Boolean,
    private val settings: () -> Unit,
    private val retry: () -> Unit,
): SelectionBottomSheet(context, context.getString(R.string.camera_functions_title)) {
    private val ui = ConnectionFormUi(context)
    /**
     * Null until createSheetContent runs, so render and the show listener do nothing before then.
     */
    private var body: LinearLayout? = null
    /**
     * Read only while rendering, so setting it after the content is built has no effect until the
     * next update.
     */
    var cameraPage: (() -> Unit)? = null

    init {
        setOnShowListener {
            val content = body ?: return@setOnShowListener
            showPage(context.getString(R.string.camera_functions_title), content, { dismiss() }, false, reuseOnBack = false)
        }
    }

    override val maxHeightFraction: Float? = 0.85f

    override fun createSheetContent(): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        tag = "camera-functions-content"
        setPadding(dp(20), 0, dp(20), dp(20))
        // Assigned before render because render returns early while body is null.
        body = this
        render()
    }

    fun update(values: List<CameraFunctionInfo>) {
        rows = values
        render()
    }

    private fun render() {
        val body = body ?: return
        // Each render is a full rebuild, so repeated updates replace the rows instead of stacking
        // them.
        body.removeAllViews()
        body.addView(ui.text(name, 15, Palette.text).apply { setPadding(0, 0, 0, dp(12)) })
        fun state(state: CameraFunctionState): Int = when (state) {
            CameraFunctionState.Configured  -> R.string.capability_configured
            CameraFunctionState.Supported   -> R.string.capability_supported
            CameraFunctionState.Pro         -> R.string.capability_pro
            CameraFunctionState.Loading     -> R.string.builtin_checking
            // NotImplemented and NotExposed share the same label.
            CameraFunctionState.NotImplemented -> R.string.capability_unavailable_here
            CameraFunctionState.NotExposed  -> R.string.capability_unavailable_here
            CameraFunctionState.QueryError  -> R.string.capability_query_failed
            CameraFunctionState.Verify      -> R.string.capability_verify
        }
        fun function(value: CameraFunction): Int = when (value) {
            CameraFunction.Live       -> R.string.live
            CameraFunction.Audio      -> R.string.playback_sound
            CameraFunction.Microphone -> R.string.microphone
            CameraFunction.History    -> R.string.camera_function_history
            CameraFunction.Export     -> R.string.camera_function_export
            CameraFunction.Ptz        -> R.string.ptz_title
        }
        rows.forEach { row ->
            body.addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                tag = "camera-function-${row.function.name.lowercase()}"
                minimumHeight = dp(88)
                setPadding(0, dp(12), 0, dp(12))
                addView(ui.text(context.getString(function(row.function)), 15, Palette.text).apply {
                    setTypeface(typeface, android.graphics.Typeface.BOLD)
                })
                // Only Supported gets the check mark and the normal text colour; for example, a
                // Pro row shows the Pro label in the muted colour.
                addView(ui.text("${if (row.state == CameraFunctionState.Supported) "✓ " else ""}${context.getString(state(row.state))}", 12, if (row.state == CameraFunctionState.Supported) Palette.text else Palette.muted).apply {
                    tag = "camera-function-status-${row.function.name.lowercase()}"
                    setPadding(0, dp(4), 0, dp(4))
                })
                addView(ui.text(context.getString(when {
                    // A query error with a recorded error shows a message derived from that error,
                    // with capability_query_failed as the fallback; every other row shows its own
                    // detail resource.
                    row.state == CameraFunctionState.QueryError && row.error != null ->
                        connectionFailureMessage(row.error, R.string.capability_query_failed)
                    else -> row.detail
                }), 12).apply { tag = "camera-function-detail-${row.function.name.lowercase()}" })
            })
            body.addView(View(context).apply { setBackgroundColor(Palette.divider) },
                LinearLayout.LayoutParams(-1, dp(1)))
        }
        // The free-history note appears when any History row is Supported or Verify.
        if (rows.any {
                it.function == CameraFunction.History &&
                    it.state in setOf(CameraFunctionState.Supported, CameraFunctionState.Verify)
            }
        ) body.addView(ui.text(context.getString(R.string.capability_history_free), 12).apply { setPadding(0, dp(12), 0, 0) })
        if (rows.any { it.state == CameraFunctionState.Pro }) body.addView(
            ui.navigation(context.getString(R.string.pro_discover), R.drawable.ic_pro_ptz) {
                if (!permitted()) return@navigation
                dismiss()
                PremiumRuntime.show(context)
            }.apply { tag = "camera-functions-pro" },
        )
        // This row needs cameraPage to be set and a Supported Ptz row whose detail is exactly
        // capability_ptz_camera_page.
        if (cameraPage != null && rows.any { it.function == CameraFunction.Ptz && it.state == CameraFunctionState.Supported && it.detail == R.string.capability_ptz_camera_page })
            body.addView(
                ui.navigation(context.getString(R.string.capability_open_camera), R.drawable.ic_videocam) {
                    if (!permitted()) return@navigation
                    dismiss()
                    cameraPage?.invoke()
                }.apply { tag = "camera-functions-camera" },
            )
        // Retry only for network or unknown failures; a plain refresh when nothing failed.
        val errors = rows.mapNotNull { it.error }
        // With one NETWORK error and one error of another kind, retryable is true and Retry is
        // shown; with only other kinds, no button is added.
        val retryable = errors.any {
            connectionFailureKind(it) in setOf(ConnectionFailureKind.NETWORK, ConnectionFailureKind.UNKNOWN)
        }
        if (errors.isEmpty() || retryable) body.addView(
            ui.navigation(context.getString(if (retryable) R.string.connection_retry else R.string.camera_functions_refresh), R.drawable.ic_refresh) {
                if (permitted()) retry()
            }.apply {
                tag = if (retryable) "camera-functions-retry" else "camera-functions-refresh"
                // Disabled and dimmed to 0.4 alpha while any row is still Loading.
                isEnabled = rows.none { it.state == CameraFunctionState.Loading }
                alpha = if (isEnabled) 1f else 0.4f
            },
        )
        // Settings are offered when any error needs them, or when a row reports that the history
        // or PTZ connection is off.
        if (errors.any { connectionNeedsSettings(it) } ||
            rows.any { it.detail in setOf(
                    R.string.capability_history_connection_off,
                    R.string.capability_ptz_connection_off,
                ) }
        ) body.addView(
            ui.navigation(context.getString(R.string.connection_settings), R.drawable.ic_settings) {
                if (!permitted()) return@navigation
                dismiss()
                settings()
            }.apply { tag = "camera-functions-settings" },
        )
        // The scope note is added last, after every action row.
        body.addView(ui.text(context.getString(R.string.capability_scope_note), 11).apply { setPadding(0, dp(12), 0, 0) })
    }

}

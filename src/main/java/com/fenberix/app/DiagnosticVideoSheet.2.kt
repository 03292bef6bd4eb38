package com.fenberix.app

import android.content.Context

/**
 * The dimensions, codec and audio lines are appended only when both width and height are positive.
 * Otherwise the summary is just the state label, and audio is not shown.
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

/*
 * Whether a video test found an audio track, found none, or could not tell.
 */
package com.fenberix.app

enum class DiagnosticAudio {
    Unknown,
    Present,
    Absent,
}

/*
 * Holds one video diagnostic report, with optional fields defaulting to zero, Unknown or null.
 */
package com.fenberix.app

data class DiagnosticVideoObservation(
    val state: DiagnosticVideoState,
    val width: Int = 0,
    val height: Int = 0,
    val codec: DiagnosticCodec = DiagnosticCodec.Unknown,
    val audio: DiagnosticAudio = DiagnosticAudio.Unknown,
    val errorCode: Int? = null,
    val failure: DiagnosticState? = null
)

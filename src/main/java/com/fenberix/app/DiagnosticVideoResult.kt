/*
 * Holds one finished video check for a provider and number, with zero sizes and Unknown defaults
 * when nothing decoded.
 */
package com.fenberix.app

data class DiagnosticVideoResult(
    val provider: DiagnosticProvider,
    val number: Int,
    val state: DiagnosticVideoState,
    val width: Int = 0,
    val height: Int = 0,
    val codec: DiagnosticCodec = DiagnosticCodec.Unknown,
    val audio: DiagnosticAudio = DiagnosticAudio.Unknown,
    val errorCode: Int? = null,
    val failure: DiagnosticState? = null,
)

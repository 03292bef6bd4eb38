/*
 * Pairs a provider, number and label with a factory that builds a StreamPreview and passes it an
 * observation callback.
 */
package com.fenberix.app

import android.content.Context

class DiagnosticVideoTarget(
    val provider: DiagnosticProvider,
    val number: Int,
    val label: String,
    val preview: (Context, (DiagnosticVideoObservation) -> Unit) -> StreamPreview,
)

/*
 * Works out how each camera function is shown for one camera source: a state, a detail string
 * resource, and an error where a query failed. History is decided first from the source and the
 * provider's capability answer. Export copies history with its own detail. PTZ starts from the
 * caller's presentation, which Scrypted and Shinobi sources may replace. Live, audio and
 * microphone rows depend only on the source.
 */
package com.fenberix.app

internal fun cameraFunctionInfo(
    source: CameraFunctionSource,
    recordingEnabled: Boolean? = null,
    historyEnabled: Boolean? = null,
    providerCapabilities: ProviderCapabilities? = null,
    loading: Boolean = false,
    error: Throwable? = null,
    ptz: CameraCapabilityPresentation = CameraCapabilityPresentation.NOT_IMPLEMENTED,
    ptzError: Throwable? = null,
    pro: Boolean = false,
    ptzEnabled: Boolean? = null,
): List<CameraFunctionInfo> {
    fun row(
        function: CameraFunction,
        state: CameraFunctionState,
        detail: Int,
        error: Throwable? = null,
    ) = CameraFunctionInfo(function, state, detail, error)
    val history =
        when (source) {
            // For Frigate, recording on gives Supported. Otherwise the state is Verify, and the
            // "history off" detail appears only when recording is known to be false, so null keeps
            // the server detail.
            CameraFunctionSource.Frigate ->
                if (recordingEnabled == true) row(CameraFunction.History, CameraFunctionState.Supported, R.string.capability_history_server)
                else row(CameraFunction.History, CameraFunctionState.Verify, if (recordingEnabled == false) R.string.capability_history_off else R.string.capability_history_server)
            CameraFunctionSource.Shinobi, CameraFunctionSource.Scrypted, CameraFunctionSource.Reolink ->
                when {
                    // Order matters here: Shinobi with history turned off wins over loading and
                    // errors. After that come loading, error, unknown capabilities and missing
                    // recordings. For example, Scrypted with loading true and an error set shows
                    // Loading.
                    source == CameraFunctionSource.Shinobi && historyEnabled == false ->
                        row(CameraFunction.History, CameraFunctionState.NotExposed, R.string.capability_history_connection_off)
                    loading ->
                        row(CameraFunction.History, CameraFunctionState.Loading, R.string.builtin_checking)
                    error != null ->
                        row(CameraFunction.History, CameraFunctionState.QueryError, R.string.capability_query_failed, error)
                    providerCapabilities == null ->
                        row(CameraFunction.History, CameraFunctionState.Verify, R.string.capability_source_unknown)
                    !providerCapabilities.recordings ->
                        row(CameraFunction.History, CameraFunctionState.NotExposed, R.string.capability_not_exposed)
                    else ->
                        row(CameraFunction.History, CameraFunctionState.Supported, R.string.capability_history_server)
                }
            CameraFunctionSource.Dahua ->
                row(CameraFunction.History, CameraFunctionState.Verify, R.string.capability_history_server)
            // Any source not named above, such as Ip, falls to the else branch and gets
            // NotImplemented for history.
            CameraFunctionSource.Unknown ->
                row(CameraFunction.History, CameraFunctionState.Verify, R.string.capability_source_unknown)
            else ->
                row(CameraFunction.History, CameraFunctionState.NotImplemented, R.string.capability_not_here)
        }
    val export = when (source) {
        // Ip reports export as Supported and manual. Every other source mirrors the history state
        // and error, and switches the detail to clip export only when history is Supported.
        CameraFunctionSource.Ip -> row(CameraFunction.Export, CameraFunctionState.Supported, R.string.capability_export_manual)
        else -> history.copy(
            function = CameraFunction.Export,
            detail = when (history.state) {
                CameraFunctionState.Supported -> R.string.capability_export_clip
                else -> history.detail
            },
        )
    }
    // Only Scrypted and Shinobi derive PTZ from provider capabilities, and only when the caller
    // passed NOT_IMPLEMENTED, which is also the default.
    val providerPtz = source in setOf(CameraFunctionSource.Scrypted, CameraFunctionSource.Shinobi)
    val ptzState = when {
        providerPtz && ptz == CameraCapabilityPresentation.NOT_IMPLEMENTED ->
            providerPtzPresentation(loading, providerCapabilities, error, ptzEnabled)
        else -> ptz
    }
    val ptzRow = when (ptzState) {
        CameraCapabilityPresentation.AVAILABLE -> row(
            CameraFunction.Ptz,
            if (pro) CameraFunctionState.Supported else CameraFunctionState.Pro,
            if (providerPtz) R.string.capability_ptz_camera_page else R.string.ptz_title,
        )
        CameraCapabilityPresentation.LOADING ->
            row(CameraFunction.Ptz, CameraFunctionState.Loading, R.string.builtin_checking)
        // Provider sources fall back to the capability query error when no PTZ error was given;
        // other sources report only ptzError, which may be null.
        CameraCapabilityPresentation.QUERY_ERROR ->
            row(CameraFunction.Ptz, CameraFunctionState.QueryError, R.string.capability_query_failed, if (providerPtz) ptzError ?: error else ptzError)
        CameraCapabilityPresentation.NOT_IMPLEMENTED ->
            if (source == CameraFunctionSource.Unknown)
                row(CameraFunction.Ptz, CameraFunctionState.Verify, R.string.capability_source_unknown)
            else
                row(CameraFunction.Ptz, CameraFunctionState.NotImplemented, R.string.capability_not_implemented)
        // The connection-off detail appears only for Shinobi with ptzEnabled explicitly false.
        CameraCapabilityPresentation.NOT_EXPOSED ->
            row(CameraFunction.Ptz, CameraFunctionState.NotExposed, if (source == CameraFunctionSource.Shinobi && ptzEnabled == false) R.string.capability_ptz_connection_off else R.string.capability_not_exposed)
        else ->
            row(CameraFunction.Ptz, CameraFunctionState.Verify, R.string.capability_state_unknown)
    }
    // Rows come in a fixed order: live, audio, microphone, history, export, PTZ. Only Unknown
    // turns live into Verify. Microphone is Verify for Frigate and Unknown, and NotImplemented
    // elsewhere.
    return listOf(
        row(CameraFunction.Live, if (source == CameraFunctionSource.Unknown) CameraFunctionState.Verify else CameraFunctionState.Configured, if (source == CameraFunctionSource.Unknown) R.string.capability_source_unknown else R.string.capability_live_configured),
        row(CameraFunction.Audio, CameraFunctionState.Verify, R.string.capability_audio_stream),
        row(CameraFunction.Microphone,
            if (source == CameraFunctionSource.Frigate) CameraFunctionState.Verify
            else if (source == CameraFunctionSource.Unknown) CameraFunctionState.Verify
            else CameraFunctionState.NotImplemented,
            if (source == CameraFunctionSource.Frigate) R.string.capability_talk_frigate
            else if (source == CameraFunctionSource.Unknown) R.string.capability_source_unknown
            else R.string.capability_not_here),
        history,
        export,
        ptzRow,
    )
}

/**
 * One capability row. detail holds a string resource id, and in rows from cameraFunctionInfo,
 * error is non-null only when the state is QueryError.
 */
data class CameraFunctionInfo(
    val function: CameraFunction,
    val state: CameraFunctionState,
    val detail: Int,
    val error: Throwable? = null
)

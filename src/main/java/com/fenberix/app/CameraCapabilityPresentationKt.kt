/*
 * Maps query state for a camera accessory, camera PTZ or provider PTZ to a
 * CameraCapabilityPresentation. It then maps any presentation other than AVAILABLE to a string
 * resource. Each mapper tests its conditions in a fixed order, so loading wins over an error, and
 * an error wins over every capability check.
 */
@file:JvmName("CameraCapabilityPresentationKt")

package com.fenberix.app

internal fun cameraAccessoryPresentation(
    loading: Boolean,
    implemented: Boolean,
    entity: CameraAccessory?,
    error: Throwable?,
): CameraCapabilityPresentation = when {
    loading -> CameraCapabilityPresentation.LOADING
    error != null -> CameraCapabilityPresentation.QUERY_ERROR
    !implemented -> CameraCapabilityPresentation.NOT_IMPLEMENTED
    entity == null -> CameraCapabilityPresentation.NOT_EXPOSED
    // An entity that allows only one direction counts as read-only. For example, canOn true and
    // canOff false gives READ_ONLY. Because this test comes before the enabled check, a read-only
    // entity with an unknown state still gives READ_ONLY.
    !entity.canOn || !entity.canOff -> CameraCapabilityPresentation.READ_ONLY
    entity.enabled == null -> CameraCapabilityPresentation.STATE_UNKNOWN
    else -> CameraCapabilityPresentation.AVAILABLE
}

internal fun cameraPtzPresentation(
    loading: Boolean,
    implemented: Boolean,
    state: CameraPtzState?,
    error: Throwable?,
): CameraCapabilityPresentation = when {
    loading -> CameraCapabilityPresentation.LOADING
    error != null -> CameraCapabilityPresentation.QUERY_ERROR
    !implemented -> CameraCapabilityPresentation.NOT_IMPLEMENTED
    // A null state, or an available flag that is false or null, gives NOT_EXPOSED.
    state?.available != true -> CameraCapabilityPresentation.NOT_EXPOSED
    else -> CameraCapabilityPresentation.AVAILABLE
}

internal fun cameraCapabilityMessage(
    presentation: CameraCapabilityPresentation,
    error: Throwable?,
): Int = when (presentation) {
    CameraCapabilityPresentation.LOADING -> R.string.builtin_checking
    // requireNotNull throws if the error is null. The mappers only return QUERY_ERROR when an
    // error was passed in.
    CameraCapabilityPresentation.QUERY_ERROR ->
        connectionFailureMessage(requireNotNull(error), R.string.capability_query_failed)
    CameraCapabilityPresentation.NOT_IMPLEMENTED -> R.string.capability_not_implemented
    CameraCapabilityPresentation.NOT_EXPOSED -> R.string.capability_not_exposed
    CameraCapabilityPresentation.READ_ONLY -> R.string.capability_read_only
    CameraCapabilityPresentation.STATE_UNKNOWN -> R.string.capability_state_unknown
    // Callers must show the capability's state instead of asking for a message here.
    CameraCapabilityPresentation.AVAILABLE ->
        throw IllegalStateException("Available capabilities display their current state")
}

internal fun providerPtzPresentation(
    loading: Boolean,
    capabilities: ProviderCapabilities?,
    error: Throwable?,
    enabled: Boolean? = null,
): CameraCapabilityPresentation = when {
    loading -> CameraCapabilityPresentation.LOADING
    error != null -> CameraCapabilityPresentation.QUERY_ERROR
    // Only an explicit false hides the capability. The default null skips this test, and there is
    // no implemented check here.
    enabled == false -> CameraCapabilityPresentation.NOT_EXPOSED
    // Missing capabilities count as unknown, not as not exposed.
    capabilities == null -> CameraCapabilityPresentation.STATE_UNKNOWN
    // One axis is enough to be available. For example, zoom alone with no pan or tilt gives
    // AVAILABLE.
    !capabilities.pan && !capabilities.tilt && !capabilities.zoom ->
        CameraCapabilityPresentation.NOT_EXPOSED
    else -> CameraCapabilityPresentation.AVAILABLE
}

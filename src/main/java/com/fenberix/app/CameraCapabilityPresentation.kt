/*
 * Lists the states a camera capability can be shown in.
 */
package com.fenberix.app

enum class CameraCapabilityPresentation {
    LOADING,
    QUERY_ERROR,
    NOT_IMPLEMENTED,
    NOT_EXPOSED,
    READ_ONLY,
    STATE_UNKNOWN,
    AVAILABLE,
}

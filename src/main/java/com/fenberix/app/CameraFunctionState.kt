/*
 * Declares eight named camera function states with no properties or behavior.
 */
package com.fenberix.app

enum class CameraFunctionState {
    Configured,
    Supported,
    Verify,
    Loading,
    NotImplemented,
    NotExposed,
    Pro,
    QueryError,
}

/*
 * Names the camera functions; cameraFunctionInfo returns one row for each.
 */
package com.fenberix.app

enum class CameraFunction {
    Live,
    Audio,
    Microphone,
    History,
    Export,
    Ptz
}

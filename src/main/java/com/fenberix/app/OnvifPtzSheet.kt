/*
 * Specialises CameraPtzSheet for a saved ONVIF camera, passing its name and an ONVIF driver.
 */
package com.fenberix.app

import android.content.Context

internal class OnvifPtzSheet(
    context: Context,
    camera: OnvifSavedCamera,
    allowed: () -> Boolean
) : CameraPtzSheet(context, camera.name, OnvifCameraPtzDriver(camera), allowed)

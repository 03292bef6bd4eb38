/*
 * Tags a view with its CameraButton kind and returns the view for chaining.
 */
package com.fenberix.app

import android.view.View

fun <T : View> T.cameraButton(kind: CameraButton) = apply { setTag(com.fenberix.app.R.id.camera_button_kind, kind) }

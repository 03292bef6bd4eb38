package com.fenberix.app

import android.webkit.PermissionRequest
import android.webkit.WebChromeClient

/** Denies every permission request from the page. */
internal class HomeAssistantDenyPermissionsClient : WebChromeClient() {
    override fun onPermissionRequest(request: PermissionRequest) {
        request.deny()
    }
}

package com.fenberix.app

import android.os.Bundle
import android.view.WindowManager
import com.journeyapps.barcodescanner.CaptureActivity

/**
 * The zxing scanner screen with FLAG_SECURE set before it draws, so a pairing or connection code
 * in the camera preview stays out of screenshots and recent-app thumbnails.
 */
class SecureQrCaptureActivity : CaptureActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        super.onCreate(savedInstanceState)
    }
}

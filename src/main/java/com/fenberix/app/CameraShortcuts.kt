/*
 * Builds pinned launcher shortcuts that reopen MainActivity for one camera, and reads such
 * launches back. A shortcut intent carries only the hashed id from cameraShortcutId, never the
 * key. So target returns that id, and callers must compare it against hashes of known keys.
 */
package com.fenberix.app

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.os.Build

object CameraShortcuts {
    const val ACTION = "com.fenberix.app.OPEN_CAMERA_SHORTCUT"
    const val EXTRA_ID = "camera-shortcut-id"
    enum class PinResult { Requested, Unsupported, Failed }
    fun intentFor(context: Context, key: String): Intent = Intent(context, MainActivity::class.java).setAction(ACTION).putExtra(EXTRA_ID, cameraShortcutId(key)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    /**
     * Null unless the action matches and the extra is a well-formed id; a failing extra read also
     * yields null.
     */
    fun target(intent: Intent?): String? = if (intent?.action != ACTION) null else runCatching { intent?.getStringExtra(EXTRA_ID) }.getOrNull()?.takeIf(::validCameraShortcutId)
    fun request(context: Context, key: String, name: String): PinResult {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return PinResult.Unsupported
        return runCatching {
            val manager = context.getSystemService(ShortcutManager::class.java)
            // runCatching is inline, so this return leaves request itself.
            if (manager == null || !manager.isRequestPinShortcutSupported) return PinResult.Unsupported
            // Blank names fall back to "Fenberix"; labels are cut to 40 and 80 chars.
            val label = name.trim().ifBlank { "Fenberix" }
            val shortcut = ShortcutInfo.Builder(context, cameraShortcutId(key))
                .setShortLabel(label.take(40)).setLongLabel(label.take(80))
                .setIcon(Icon.createWithResource(context, R.mipmap.ic_launcher))
                .setIntent(intentFor(context, key)).build()
            // A false answer gives Failed, and any exception thrown above also ends as Failed.
            if (manager.requestPinShortcut(shortcut, null)) PinResult.Requested else PinResult.Failed
        }.getOrDefault(PinResult.Failed)
    }
}

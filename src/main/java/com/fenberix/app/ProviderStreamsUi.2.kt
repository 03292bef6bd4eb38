package com.fenberix.app

import android.app.Activity
import android.content.Context
import android.content.Intent

/**
 * Returns false when either camera is null, so a missing camera never counts as unchanged access.
 */
internal fun sameDahuaAccess(current: IpCamera?, previous: IpCamera?): Boolean =
    current != null && previous != null && current.id == previous.id &&
        current.dahua == previous.dahua && current.url == previous.url &&
        current.username == previous.username && current.password == previous.password

internal fun dahuaUiFailureMessage(
    error: Throwable,
    generic: Int = R.string.dahua_history_failed,
) = connectionFailureMessage(error, generic)

/**
 * The reconnect check wins over the failure kind. Only network and unknown failures offer a retry.
 */
internal fun providerFailureAction(error: Throwable): ProviderFailureAction =
    if (connectionCanReconnect(error)) ProviderFailureAction.RECONNECT else when (
        connectionFailureKind(error)
    ) {
        ConnectionFailureKind.NETWORK, ConnectionFailureKind.UNKNOWN -> ProviderFailureAction.RETRY
        else -> ProviderFailureAction.NONE
    }

internal fun providerConnectionIntent(context: Context, camera: ProviderCamera): Intent {
    val intent = when {
        // Shinobi is checked before Scrypted, so a camera with both opens Shinobi. Neither branch
        // passes the camera ID.
        camera.shinobi != null -> Intent(context, ShinobiActivity::class.java)
            .putExtra("reauthenticate", true)
        camera.scrypted != null -> Intent(context, ScryptedActivity::class.java)
        else -> Intent(context, IpCameraActivity::class.java).putExtra("cameraId", camera.id)
    }
    // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-Activity
    // context.
    if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    return intent
}

internal fun shinobiLiveCamera(
    context: Context,
    connection: ShinobiConnection,
    camera: ShinobiCamera,
    purpose: StreamPurpose,
    configured: StreamSelection? = null,
): IpCamera {
    // An explicit selection skips the stored preference, which is keyed by provider, endpoint and
    // camera ID.
    val selection = configured ?: CameraStreamPreferences(context).read(
        CameraArrangement.key("shinobi", connection.endpoint, camera.id),
        purpose,
    )
    return connection.stream(camera, selection.id)
}

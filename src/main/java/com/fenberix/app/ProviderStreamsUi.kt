/*
 * Builds the streams sheet for one provider camera and holds helpers shared by provider screens. A
 * camera is handled by whichever provider field is set, checked as Dahua, Reolink, Shinobi, then
 * Scrypted. The load function lists the stream choices, and the tester builds a live preview card
 * for a purpose and selection. Each card's manage action opens the matching connection screen only
 * when allowed returns true. The remaining functions compare Dahua access, map connection errors
 * to messages or actions, build connection intents and resolve a Shinobi stream.
 */
package com.fenberix.app

import android.app.Activity
import android.content.Context
import android.content.Intent

object ProviderStreamsUi {
    fun sheet(
        context: Context,
        camera: ProviderCamera,
        allowed: () -> Boolean,
        changed: () -> Unit
    ): CameraStreamsSheet =
        CameraStreamsSheet(
            context,
            camera.key,
            camera.name,
            load = {
                if (camera.dahua != null) {
                    // Dahua and Reolink get a fixed main and sub pair without contacting the
                    // device.
                    listOf(
                        CameraStreamOption("main", "Dahua · Main"),
                        CameraStreamOption("sub", "Dahua · Sub")
                    )
                } else if (camera.reolink != null) {
                    listOf(
                        CameraStreamOption("main", "Reolink · Main"),
                        CameraStreamOption("sub", "Reolink · Sub")
                    )
                } else {
                    // Shinobi options are fetched through a client that use closes afterwards.
                    // first throws if the system's camera list lacks this camera's id.
                    camera.shinobi?.let { system ->
                        ShinobiClient(system.endpoint, system.certificatePin).use { client ->
                            client.streamOptions(system, system.cameras.first { it.id == camera.id })
                        }
                    } ?: run {
                        // A camera with neither Shinobi nor Scrypted set fails here with
                        // IllegalArgumentException.
                        val system = requireNotNull(camera.scrypted)
                        ScryptedClient(system).use { client ->
                            client.streamOptions(system.cameras.first { it.id == camera.id })
                        }
                    }
                }
            },
            tester = { purpose, selection, status ->
                val ipCamera = camera.dahua ?: camera.reolink
                when {
                    // Reolink shares the Dahua card path, since `ipCamera` falls back to
                    // `reolink`.
                    ipCamera != null -> {
                        // The card takes purpose and selection itself, unlike the Shinobi branch,
                        // which resolves a concrete stream first.
                        val view = IpCameraCard(
                            context,
                            ipCamera,
                            manage = {
                                if (allowed()) context.startActivity(providerConnectionIntent(context, camera))
                            },
                            streamPurpose = purpose,
                            streamSelection = selection,
                            onStreamStatus = status
                        )
                        // The start and stop actions switch the card on and off through setActive.
                        StreamPreview(view, { view.setActive(true) }) { view.setActive(false) }
                    }
                    camera.shinobi != null -> {
                        val system = camera.shinobi
                        val snapshot = system.cameras.first { it.id == camera.id }
                        // Shinobi resolves the selection to an IpCamera up front, and the card
                        // also gets the camera key and the system's media client.
                        val resolved = shinobiLiveCamera(context, system, snapshot, purpose, selection)
                        val view = IpCameraCard(
                            context,
                            resolved,
                            manage = {
                                if (allowed()) context.startActivity(providerConnectionIntent(context, camera))
                            },
                            sourceKey = camera.key,
                            mediaClient = system.mediaClient(),
                            onStreamStatus = status
                        )
                        StreamPreview(view, { view.setActive(true) }) { view.setActive(false) }
                    }
                    else -> {
                        // As in load, a camera with no provider field set fails here.
                        val system = requireNotNull(camera.scrypted)
                        val snapshot = system.cameras.first { it.id == camera.id }
                        val view = ScryptedCameraView(
                            context,
                            system,
                            snapshot,
                            camera.name,
                            fullscreen = {},
                            manage = {
                                if (allowed()) context.startActivity(providerConnectionIntent(context, camera))
                            },
                            preloadLive = true,
                            liveMode = true,
                            selectionOverride = selection,
                            onStreamStatus = status
                        )
                        StreamPreview(view, { view.setActive(true) }) { view.setActive(false) }
                    }
                }
            },
            allowed = allowed,
            changed = changed
        )
}

/**
 * True only when both are non-null and id, dahua, url, username and password all match, so two
 * nulls give false.
 */
internal fun sameDahuaAccess(current: IpCamera?, previous: IpCamera?): Boolean =
    current != null && previous != null && current.id == previous.id &&
        current.dahua == previous.dahua && current.url == previous.url &&
        current.username == previous.username && current.password == previous.password

/**
 * The Dahua history failure string is the generic fallback unless the caller passes another.
 */
internal fun dahuaUiFailureMessage(
    error: Throwable,
    generic: Int = R.string.dahua_history_failed,
) = connectionFailureMessage(error, generic)

/**
 * RECONNECT wins whenever connectionCanReconnect is true; otherwise network and unknown kinds give
 * RETRY and every other kind gives NONE.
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
        // Shinobi is checked first and asks for reauthentication. Scrypted opens with no extras,
        // and anything else opens the IP camera screen for this camera's id.
        camera.shinobi != null -> Intent(context, ShinobiActivity::class.java)
            .putExtra("reauthenticate", true)
        camera.scrypted != null -> Intent(context, ScryptedActivity::class.java)
        else -> Intent(context, IpCameraActivity::class.java).putExtra("cameraId", camera.id)
    }
    // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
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
    // A given selection wins. Otherwise the saved choice for this purpose is read under a key
    // built from "shinobi", the endpoint and the camera id.
    val selection = configured ?: CameraStreamPreferences(context).read(
        CameraArrangement.key("shinobi", connection.endpoint, camera.id),
        purpose,
    )
    // The selection's id picks which stream the connection returns.
    return connection.stream(camera, selection.id)
}

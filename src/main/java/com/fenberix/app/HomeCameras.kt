package com.fenberix.app

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.TooltipCompat
import androidx.core.view.isVisible
import okhttp3.OkHttpClient

/** Where a camera's live view is shown: a tile of one of the layouts, or the expanded view. */
internal enum class HomeCameraMode { Column, Compact, Grid, Expanded }

/**
 * One camera's live view with the actions that start and stop it. mute silences it; sound is the
 * view's own sound button, for the expanded view's actions.
 */
internal class HomeCameraLive(
    val view: View,
    val start: () -> Unit,
    val stop: () -> Unit,
    val mute: () -> Unit = {},
    val sound: View? = null,
)

/**
 * A saved camera of any source, as the Cameras and Grid tabs list it: its arrangement key, the name
 * its source gives it, the server it belongs to (the filter's "server" value and title), its
 * control target and stream choice, and how to build its live view.
 */
internal class HomeCamera(
    val key: String,
    val name: String,
    val source: CameraSource,
    val server: String,
    val serverTitle: String,
    val enabled: Boolean,
    val target: CameraControlTarget,
    val streams: (Context) -> CameraStreamsSheet,
    val frigate: Pair<MultiFrigateApi, NativeCamera>? = null,
    private val build: (MainActivity, HomeCameraMode, String, () -> Unit, () -> Unit) -> HomeCameraLive,
) {
    fun live(activity: MainActivity, mode: HomeCameraMode, title: String, fullscreen: () -> Unit, manage: () -> Unit): HomeCameraLive =
        build(activity, mode, title, fullscreen, manage)
}

/** The Frigate cameras of every saved server, once MultiFrigateApi has loaded them. */
internal data class FrigateCameras(val api: MultiFrigateApi, val cameras: List<NativeCamera>)

/** A MultiFrigateApi over the saved Frigate servers, or null without one. */
internal fun frigateCamerasApi(context: Context, servers: List<FrigateServer>): MultiFrigateApi? =
    servers.takeIf { it.isNotEmpty() }?.let { runCatching { MultiFrigateApi(it, OkHttpClient(), context) }.getOrNull() }

/**
 * Every saved camera in source order: Frigate (as loaded), IP, ONVIF, Home Assistant, Scrypted,
 * Shinobi and the bridges.
 */
internal fun homeCameras(context: Context, config: TvConfiguration, bridges: List<BridgeConnection>, frigate: FrigateCameras?): List<HomeCamera> {
    val list = mutableListOf<HomeCamera>()
    frigate?.let { (api, cameras) ->
        cameras.forEach { camera ->
            val server = runCatching { api.serverFor(camera.name) }.getOrNull() ?: return@forEach
            val native = api.nativeName(camera.name)
            val key = api.cameraKey(camera.name)
            list += HomeCamera(key, camera.friendlyName, CameraSource.Frigate, "frigate:${server.id}", server.name, camera.enabled,
                CameraControlTarget(camera.friendlyName, frigate = server, frigateCamera = native, recordingEnabled = camera.recordingsEnabled),
                { ctx -> CameraStreamsUi.frigate(ctx, key, camera, api, server.token, { true }) }, api to camera,
            ) { activity, mode, title, fullscreen, manage ->
                val frame = CameraTileFrame(activity, mode).apply { setBackgroundColor(Color.BLACK) }
                val image = ImageView(activity).apply { scaleType = ImageView.ScaleType.CENTER_CROP; tag = "frigate-live-image" }
                val badge = liveBadge(activity).apply { tag = "frigate-live-badge" }
                frame.addView(image, FrameLayout.LayoutParams(-1, -1))
                frame.addView(badge, FrameLayout.LayoutParams(-2, activity.dp(22), Gravity.TOP or Gravity.END).apply { topMargin = activity.dp(5); rightMargin = topMargin })
                decorateTile(activity, frame, title, CameraSource.Frigate, mode, fullscreen, manage)
                val play = { activity.startMjpegStream(api, server.token, camera, image, badge, StreamPurpose.Mosaic) }
                // A new network restarts the preview at once instead of waiting for its retry.
                val network = CameraNetworkRecovery(frame) { play() }
                HomeCameraLive(frame, { network.setEnabled(true); play() }, { network.setEnabled(false); activity.stopMjpegStream(image) })
            }
        }
    }
    config.ip.forEach { camera ->
        val key = CameraArrangement.key("ip", "", camera.id)
        // A Reolink or Dahua channel is its device's provider camera (PTZ driver, recordings page).
        val device = if (camera.reolink != null || camera.dahua != null) ProviderCamera(camera.id, camera.name,
            reolink = camera.takeIf { it.reolink != null }, dahua = camera.takeIf { it.dahua != null }) else null
        list += HomeCamera(key, camera.name, CameraSource.Ip, "ip", CameraSource.Ip.title, true,
            if (device != null) CameraControlTarget(camera.name, provider = device) else CameraControlTarget(camera.name, ip = camera),
            { ctx -> CameraStreamsUi.ip(ctx, camera, { true }) },
        ) { activity, mode, title, fullscreen, manage ->
            val card = IpCameraCard(activity, camera, manage, streamPurpose = purposeOf(mode), sourceKey = key)
            ipLive(activity, card, mode, title, CameraSource.Ip, fullscreen, manage)
        }
    }
    config.onvif.forEach { camera ->
        val key = CameraArrangement.key("onvif", "", camera.id)
        list += HomeCamera(key, camera.name, CameraSource.Onvif, "onvif", CameraSource.Onvif.title, true, CameraControlTarget(camera.name, onvif = camera),
            { ctx -> CameraStreamsUi.onvif(ctx, camera, { true }) },
        ) { activity, mode, title, fullscreen, manage ->
            val card = OnvifLiveCard(activity, camera, fullscreen, manage, onAudible = { activity.silenceOthers(it) },
                columnMode = mode == HomeCameraMode.Column, playerOnly = mode == HomeCameraMode.Grid || mode == HomeCameraMode.Expanded,
                fillPreview = mode == HomeCameraMode.Grid, displayName = title, streamPurpose = purposeOf(mode))
            HomeCameraLive(gridTile(activity, card, mode, title, CameraSource.Onvif, fullscreen, manage), { card.setActive(true) }, { card.setActive(false) },
                card::mute, card.expandedSoundControl())
        }
    }
    config.ha?.let { connection ->
        connection.cameras.forEach { camera ->
            val key = CameraArrangement.key("ha", connection.baseUrl, camera.entityId)
            list += HomeCamera(key, camera.name, CameraSource.HomeAssistant, "ha", CameraSource.HomeAssistant.title, camera.available,
                CameraControlTarget(camera.name, homeAssistant = connection, haEntity = camera.entityId),
                { ctx -> CameraStreamsUi.homeAssistant(ctx, connection, camera, { true }) },
            ) { activity, mode, title, fullscreen, manage ->
                val expanded = mode == HomeCameraMode.Expanded
                val view = HomeAssistantCameraView(activity, connection, camera, fullscreen, manage,
                    fullscreenMode = expanded || mode == HomeCameraMode.Grid, live = expanded, columnMode = mode == HomeCameraMode.Column,
                    fillPreview = mode == HomeCameraMode.Grid)
                HomeCameraLive(gridTile(activity, view, mode, title, CameraSource.HomeAssistant, fullscreen, manage), { view.setActive(true); if (expanded) view.startLive() }, { view.setActive(false) })
            }
        }
    }
    config.scrypted?.let { connection ->
        connection.cameras.forEach { camera ->
            val key = CameraArrangement.key("scrypted", connection.endpoint, camera.id)
            list += HomeCamera(key, camera.name, CameraSource.Scrypted, "scrypted", CameraSource.Scrypted.title, camera.available,
                CameraControlTarget(camera.name, provider = ProviderCamera(camera.id, camera.name, scrypted = connection)),
                { ctx -> ProviderStreamsUi.sheet(ctx, ProviderCamera(camera.id, camera.name, scrypted = connection), { true }, {}) },
            ) { activity, mode, title, fullscreen, manage ->
                val expanded = mode == HomeCameraMode.Expanded
                val view = ScryptedCameraView(activity, connection, camera, title, fullscreen, manage, liveMode = expanded,
                    playerOnly = expanded || mode == HomeCameraMode.Grid, fillPreview = mode == HomeCameraMode.Grid,
                    onAudible = { activity.silenceForScrypted(it) })
                HomeCameraLive(gridTile(activity, view, mode, title, CameraSource.Scrypted, fullscreen, manage), { view.setActive(true); if (expanded) view.startLive() }, { view.setActive(false) }, view::mute, view.expandedSoundControl())
            }
        }
    }
    config.shinobi?.let { connection ->
        connection.cameras.forEach { camera ->
            val key = CameraArrangement.key("shinobi", connection.endpoint, camera.id)
            list += HomeCamera(key, camera.name, CameraSource.Shinobi, "shinobi", CameraSource.Shinobi.title, camera.canStream,
                CameraControlTarget(camera.name, provider = ProviderCamera(camera.id, camera.name, shinobi = connection)),
                { ctx -> ProviderStreamsUi.sheet(ctx, ProviderCamera(camera.id, camera.name, shinobi = connection), { true }, {}) },
            ) { activity, mode, title, fullscreen, manage ->
                val card = IpCameraCard(activity, shinobiLiveCamera(activity, connection, camera, purposeOf(mode)), manage,
                    streamPurpose = purposeOf(mode), mediaClient = connection.mediaClient(), sourceKey = key)
                ipLive(activity, card, mode, title, CameraSource.Shinobi, fullscreen, manage)
            }
        }
    }
    bridges.forEach { connection ->
        connection.cameras.forEach { camera ->
            val key = CameraArrangement.key("bridge", connection.endpoint, camera.id)
            val source = if (connection.direct != null) CameraSource.HomeAssistant else CameraSource.Bridge
            list += HomeCamera(key, camera.name, source, "bridge:${connection.endpoint}", connection.deviceId, camera.canStream,
                CameraControlTarget(camera.name, bridge = connection),
                { ctx -> bridgeStreams(ctx, key, connection, camera) },
            ) { activity, mode, title, fullscreen, manage ->
                val view = BridgeCameraView(activity, connection, camera, title, fullscreen, manage,
                    playerOnly = mode == HomeCameraMode.Grid || mode == HomeCameraMode.Expanded, fillPreview = mode == HomeCameraMode.Grid,
                    onAudible = { activity.silenceForBridge(it) })
                HomeCameraLive(gridTile(activity, view, mode, title, source, fullscreen, manage), { view.setActive(true) }, { view.setActive(false) }, view::mute, view.expandedSoundControl())
            }
        }
    }
    return list
}

private fun purposeOf(mode: HomeCameraMode) = if (mode == HomeCameraMode.Expanded) StreamPurpose.Fullscreen else StreamPurpose.Mosaic

/** An IP or Shinobi card in its tile, with a sound button the expanded view shows. */
private fun ipLive(activity: MainActivity, card: IpCameraCard, mode: HomeCameraMode, title: String, source: CameraSource, fullscreen: () -> Unit, manage: () -> Unit): HomeCameraLive {
    var audible = false
    val sound = activity.tileButton(R.drawable.ic_volume_off, R.string.playback_sound) {}
    sound.setOnClickListener {
        audible = !audible
        card.restorePlaybackSound(audible)
        sound.setImageResource(if (audible) R.drawable.ic_volume else R.drawable.ic_volume_off)
        if (audible) activity.silenceForIp(card)
    }
    val mute = { audible = false; card.mute(); sound.setImageResource(R.drawable.ic_volume_off) }
    if (mode == HomeCameraMode.Expanded) return HomeCameraLive(card, { card.setActive(true) }, { card.setActive(false) }, mute, sound)
    val frame = CameraTileFrame(activity, mode).apply { setBackgroundColor(Color.BLACK) }
    frame.addView(card, FrameLayout.LayoutParams(-1, -1))
    decorateTile(activity, frame, title, source, mode, fullscreen, manage)
    return HomeCameraLive(frame, { card.setActive(true) }, { card.setActive(false) }, mute)
}

/** The bridge's own stream is the only one it offers. */
private fun bridgeStreams(context: Context, key: String, connection: BridgeConnection, camera: BridgeCamera) = CameraStreamsSheet(
    context, key, camera.name,
    { listOf(CameraStreamOption("configured", context.getString(R.string.stream_configured))) },
    { _, _, active ->
        BridgeCameraView(context, connection, camera, camera.name, {}, {}, playerOnly = true, onStreamStatus = active)
            .let { preview -> StreamPreview(preview, { preview.setActive(true) }, { preview.setActive(false) }) }
    },
)

/** In the grid, a view that shows its own title elsewhere is framed with the grid's name and taps. */
private fun gridTile(activity: MainActivity, view: View, mode: HomeCameraMode, title: String, source: CameraSource, fullscreen: () -> Unit, manage: () -> Unit): View {
    if (mode != HomeCameraMode.Grid) return view
    return CameraTileFrame(activity, mode).apply {
        setBackgroundColor(Color.BLACK)
        addView(view, FrameLayout.LayoutParams(-1, -1))
        decorateTile(activity, this, title, source, mode, fullscreen, manage)
    }
}

internal fun MainActivity.tileButton(icon: Int, label: Int, click: () -> Unit): ImageButton = ImageButton(this).apply {
    setImageResource(icon); setColorFilter(Color.WHITE); setBackgroundColor(Color.TRANSPARENT)
    contentDescription = getString(label)
    TooltipCompat.setTooltipText(this, contentDescription)
    CameraButton.forIcon(icon)?.let { cameraButton(it) }
    setOnClickListener { click() }
}

private fun liveBadge(context: Context) = TextView(context).apply {
    text = context.getString(R.string.live)
    textSize = 10f
    setTextColor(Color.WHITE)
    gravity = Gravity.CENTER
    val density = resources.displayMetrics.density
    setPadding((8 * density).toInt(), 0, (8 * density).toInt(), 0)
    background = GradientDrawable().apply { setColor(0xb3000000.toInt()); cornerRadius = 12 * density }
    isVisible = false
}

/**
 * Puts a tile's name and actions over it: the column bar (fullscreen and settings) in the column
 * layout, the name alone in the others. A tap expands the camera; in the grid a long press opens
 * its settings.
 */
private fun decorateTile(activity: MainActivity, frame: FrameLayout, title: String, source: CameraSource, mode: HomeCameraMode, fullscreen: () -> Unit, manage: () -> Unit) {
    if (mode == HomeCameraMode.Column) {
        frame.addView(CameraColumnOverlay(activity, title, source, listOf(
            activity.tileButton(R.drawable.ic_fullscreen, R.string.camera_fullscreen, fullscreen),
            activity.tileButton(R.drawable.ic_settings, R.string.settings, manage),
        )), FrameLayout.LayoutParams(-1, -1))
    } else {
        frame.addView(TextView(activity).apply {
            tag = "camera-tile-name"
            text = title
            textSize = 12f
            setTextColor(Color.WHITE)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setShadowLayer(4f, 0f, 1f, Color.BLACK)
            setPadding(activity.dp(8), activity.dp(4), activity.dp(8), activity.dp(4))
        }, FrameLayout.LayoutParams(-1, -2, if (mode == HomeCameraMode.Grid) Gravity.TOP else Gravity.BOTTOM))
        frame.setOnLongClickListener { manage(); true }
    }
    frame.setOnClickListener { fullscreen() }
}

/**
 * The camera's menu: its streams, then its controls and functions (CameraControlsView: light,
 * siren, PTZ, recording and detection switches), reconnect and its provider's camera page.
 * Other sources get CameraControlsSheet (this same menu plus the ONVIF settings row); it takes no
 * added content, so a Frigate camera's feature switches keep its menu in a plain sheet.
 */
internal fun showCameraMenu(activity: MainActivity, camera: HomeCamera, allowed: () -> Boolean, reconnect: () -> Unit) {
    if (camera.frigate == null) {
        CameraControlsSheet(activity, camera.target, allowed, streams = { camera.streams(activity).show() }, onReconnect = reconnect).show()
        return
    }
    lateinit var sheet: SelectionBottomSheet
    val controls = CameraControlsView(activity, camera.target, false, allowed).apply {
        this.reconnect = reconnect
        cameraPage = {
            sheet.dismiss()
            camera.target.provider?.let { activity.startActivity(Intent(activity, ProviderCameraActivity::class.java).putExtra("cameraKey", it.key)) }
        }
    }
    val content = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(activity.dp(20), 0, activity.dp(20), activity.dp(16))
        addView(ConnectionFormUi(activity).action(activity.getString(R.string.camera_streams), false) {
            if (allowed()) {
                camera.streams(activity).show()
                sheet.dismiss()
            }
        }.apply { tag = "camera-video-streams" })
        // Talk on its own screen; the demo's cameras talk in the demo's sheet.
        camera.frigate?.let { (api, native) ->
            addView(ConnectionFormUi(activity).action(activity.getString(R.string.frigate_talk), false) {
                if (!allowed()) return@action
                sheet.dismiss()
                if (DemoMode.active) DemoTalkSheet(activity).show()
                else activity.startActivity(Intent(activity, FrigateTalkActivity::class.java).putExtra("server", api.serverFor(native.name).id)
                    .putExtra("camera", api.nativeName(native.name)).putExtra("stream", api.nativeName(native.tvStreamName)).putExtra("label", camera.target.name))
            }.apply { tag = "camera-talk" })
        }
        addView(controls)
        camera.frigate?.let { (api, native) -> addView(frigateFeatureSection(activity, api, native, allowed)) }
    }
    sheet = object : SelectionBottomSheet(activity, camera.target.name, content) {
        override fun dismiss() {
            controls.close()
            super.dismiss()
        }
    }
    sheet.show()
}

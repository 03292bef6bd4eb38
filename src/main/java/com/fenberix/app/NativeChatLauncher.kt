package com.fenberix.app

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.TooltipCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import okhttp3.OkHttpClient

/**
 * The launcher's way into the chat with the NVR assistant: the chat shortcut of the page heading
 * (shown when the chat shortcut's placement is the header and a Frigate server is saved), the check
 * of which saved servers offer the chat (NativeChatCapability), the server picker when several do,
 * and the chat sheet (NativeChatDialog) whose event cards come from the Events tab's state.
 * MainActivity keeps one for its lifetime.
 */
internal class NativeChatLauncher(private val activity: MainActivity) : DefaultLifecycleObserver {
    private val http = OkHttpClient()
    private val checks = mutableListOf<NativeChatCapability.Check>()
    private var round = 0
    private var dialog: NativeChatDialog? = null
    private var picker: SelectionBottomSheet? = null

    init {
        activity.lifecycle.addObserver(this)
    }

    override fun onStop(owner: LifecycleOwner) = cancelChecks()

    override fun onDestroy(owner: LifecycleOwner) {
        cancelChecks()
        picker?.dismiss()
        dialog?.dismiss()
    }

    private fun servers(): List<FrigateServer> = runCatching { FrigateServerStore(activity).load() }.getOrDefault(emptyList())

    /** The page heading: the tab's title, then the chat shortcut when it belongs in the header. */
    fun heading(title: View): View = LinearLayout(activity).apply {
        gravity = Gravity.CENTER_VERTICAL
        addView(title, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        val prefs = activity.getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE)
        if (headerShortcutPlacement(prefs, chat = true, TelevisionMode.enabled(activity)) == HeaderShortcutPlacement.Header &&
            servers().isNotEmpty()
        ) {
            val label = activity.getString(R.string.ai_chat)
            addView(ImageButton(activity).apply {
                tag = "chat-shortcut"
                setImageResource(R.drawable.ic_chat_header)
                setColorFilter(Palette.text)
                setBackgroundColor(Color.TRANSPARENT)
                setPadding(activity.dp(11), activity.dp(11), activity.dp(11), activity.dp(11))
                scaleType = ImageView.ScaleType.CENTER_INSIDE
                contentDescription = label
                TooltipCompat.setTooltipText(this, label)
                setOnClickListener { open() }
            }, LinearLayout.LayoutParams(activity.dp(44), activity.dp(48)))
        }
    }

    /**
     * Checks every saved server, then opens the chat of the one that offers it, lets the user pick
     * when several do, or says the chat is unsupported. A new call replaces a check still running.
     */
    fun open() {
        cancelChecks()
        val servers = servers()
        if (servers.isEmpty()) return activity.toast(activity.getString(R.string.chat_unsupported))
        val current = ++round
        val supported = mutableSetOf<String>()
        var pending = servers.size
        servers.forEach { server ->
            checks += NativeChatCapability(nativeChatClient(activity, server, http)).check(server) { ok ->
                activity.runOnUiThread {
                    if (current != round || activity.isDestroyed) return@runOnUiThread
                    if (ok) supported += server.id
                    if (--pending == 0) {
                        checks.clear()
                        choose(servers.filter { it.id in supported })
                    }
                }
            }
        }
    }

    private fun cancelChecks() {
        round++
        checks.forEach { it.cancel() }
        checks.clear()
    }

    private fun choose(supported: List<FrigateServer>) {
        when (supported.size) {
            0 -> activity.toast(activity.getString(R.string.chat_unsupported))
            1 -> show(supported.single())
            else -> {
                val ui = ConnectionFormUi(activity)
                val list = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(activity.dp(20), 0, activity.dp(20), activity.dp(16))
                }
                val sheet = SelectionBottomSheet(activity, activity.getString(R.string.frigate_chat_server), list)
                supported.forEach { server ->
                    list.addView(ui.action(server.name, false) {
                        sheet.dismiss()
                        show(server)
                    }.apply { tag = "chat-server:${server.id}" })
                }
                picker?.dismiss()
                picker = sheet
                sheet.show()
            }
        }
    }

    private fun show(server: FrigateServer) {
        if (!valid(server)) return
        dialog?.dismiss()
        lateinit var shown: NativeChatDialog
        shown = NativeChatDialog(activity, server, http, context(server) { event ->
            shown.dismiss()
            activity.openTab(Tab.Events)
            activity.eventsTab.play(event)
        })
        dialog = shown
        shown.setOnDismissListener { if (dialog === shown) dialog = null }
        shown.show()
    }

    /** The chat's server is still saved as it was, and the app is not locked. */
    private fun valid(server: FrigateServer): Boolean = !activity.isDestroyed && !activity.appLock.locked &&
        servers().any { it.id == server.id && it.baseUrl == server.baseUrl && it.username == server.username }

    /**
     * What the chat knows of the server's events, from the Events tab: the events it loaded, their
     * camera names and previews, and the same access rules as the gallery's rows.
     */
    fun context(server: FrigateServer, openVideo: (NativeEvent) -> Unit): NativeChatContext {
        val events = activity.eventsTab
        fun ofServer(camera: String?) = camera != null && events.frigateOf(camera)?.first?.id == server.id
        return NativeChatContext(
            server,
            events = { events.events.filter { ofServer(it.camera) } },
            cameraLabel = { camera -> activity.cameraLabel(camera.orEmpty()) },
            sourceValid = { valid(server) },
            allowed = { event -> ofServer(event.camera) && events.galleryEvent(event)?.let(events::rowAllowed) == true },
            cameraAllowed = { camera ->
                ofServer(camera) && events.cameraKey(camera.orEmpty())?.let { CameraWidgetSources.allowed(activity, it) } == true
            },
            thumbnail = activity::loadEventPreview,
            openVideo = openVideo,
        )
    }
}

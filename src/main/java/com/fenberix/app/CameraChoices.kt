package com.fenberix.app

import android.widget.LinearLayout

/**
 * The saved cameras as the Cameras tab lists them: every source's cameras (the Frigate ones once
 * they have loaded; a server that does not answer gives none), in the saved order, without the
 * hidden ones, under the names the user gave them. [done] runs on the main thread.
 */
internal fun loadCameraChoices(activity: MainActivity, done: (List<WidgetChoice>) -> Unit) {
    val config = runCatching { TvConfiguration.fromPhone(activity) }.getOrNull() ?: return done(emptyList())
    val bridges = runCatching { BridgeStore(activity).load() }.getOrDefault(emptyList())
    fun finish(frigate: FrigateCameras?) {
        val arrangement = CameraArrangementStore(activity)
        val catalog = runCatching { CameraCatalogStore(activity).load() }.getOrDefault(CameraCatalog())
        val byKey = homeCameras(activity, config, bridges, frigate).associateBy(HomeCamera::key)
        // New cameras join the saved order at its end, as on the Cameras tab; the free tier counts it.
        val saved = arrangement.savedOrder()
        if (byKey.keys.any { it !in saved }) arrangement.saveOrder(CameraArrangement.ordered(byKey.keys.toList(), saved))
        done(
            CameraArrangement.ordered(byKey.keys.toList(), arrangement.savedOrder()).mapNotNull(byKey::get)
                .filterNot { arrangement.hidden(it.key) }
                .map { WidgetChoice(it.key, catalog.displayName(it.key, it.name)) },
        )
    }
    val api = frigateCamerasApi(activity, config.frigate) ?: return finish(null)
    api.loadLiveDashboard("") { result ->
        activity.mainHandler.post { finish(result.getOrNull()?.let { FrigateCameras(api, it.cameras) }) }
    }
}

/**
 * A sheet listing the saved cameras under [title]; a tapped camera closes it and goes to [choose].
 * Each row carries the tag "camera-choice:<key>".
 */
internal fun chooseCamera(activity: MainActivity, title: String, choose: (WidgetChoice) -> Unit) {
    val ui = ConnectionFormUi(activity)
    val content = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(activity.dp(20), 0, activity.dp(20), activity.dp(16))
        addView(ui.text(activity.getString(R.string.loading), 14))
    }
    val sheet = SelectionBottomSheet(activity, title, content)
    sheet.show()
    loadCameraChoices(activity) { choices ->
        content.removeAllViews()
        if (choices.isEmpty()) content.addView(ui.text(activity.getString(R.string.connection_no_cameras_detail), 14))
        choices.forEach { choice ->
            content.addView(ui.navigation(choice.name, R.drawable.ic_videocam) {
                sheet.dismiss()
                choose(choice)
            }.apply { tag = "camera-choice:${choice.key}" })
        }
    }
}

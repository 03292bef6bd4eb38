package com.fenberix.app

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatCheckBox

/** A mosaic has four cells; an events widget follows as many cameras. */
private const val COLLECTION_WIDGET_CAMERAS = 4

/**
 * The configure page MainActivity shows on CameraWidgetSetupActivity and
 * CollectionWidgetSetupActivity for a widget the host is adding (or a collection widget whose
 * title was tapped): the camera of a single-camera widget, or up to four cameras of a mosaic or
 * events widget. Saving configures the store, draws the widget, queues its first refresh and
 * answers the host RESULT_OK.
 */
internal fun widgetSetupPage(activity: MainActivity, widgetId: Int): View {
    val ui = ConnectionFormUi(activity)
    val page = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        tag = "widget-setup"
        setPadding(activity.dp(20), activity.dp(20), activity.dp(20), activity.dp(20))
    }
    val kind = CollectionWidgetProvider.kind(activity, widgetId)
    page.addView(activity.label(activity.getString(if (kind == null) R.string.widget_choose else R.string.widget_multi_setup_title), 24, Palette.text))
    val status = ui.text(activity.getString(R.string.loading), 14).apply { tag = "widget-setup-status" }
    page.addView(status)
    when {
        kind != null -> {
            page.addView(ui.text(activity.getString(if (kind == CollectionWidgetKind.MOSAIC) R.string.widget_mosaic_title else R.string.widget_events_title), 15, Palette.text), 1)
            // The mosaic needs Pro: the paywall opens and the page says so.
            if (kind == CollectionWidgetKind.MOSAIC && !PremiumRuntime.requirePro(activity)) {
                status.text = activity.getString(R.string.widget_multi_pro)
            } else loadCameraChoices(activity) { choices -> collectionChoices(activity, page, status, widgetId, kind, choices) }
        }
        CameraWidgetProvider.owns(activity, widgetId) -> loadCameraChoices(activity) { choices ->
            status.text = if (choices.isEmpty()) activity.getString(R.string.connection_no_cameras_detail) else ""
            choices.forEach { choice ->
                page.addView(ui.navigation(choice.name, R.drawable.ic_videocam) {
                    CameraWidgetStore(activity).configure(widgetId, choice.key, choice.name)
                    CameraWidgetProvider.redraw(activity, widgetId)
                    CameraWidgetProvider.requestRefresh(activity, widgetId, replace = true)
                    configured(activity, widgetId)
                }.apply { tag = "widget-camera:${choice.key}" })
            }
        }
        else -> status.text = activity.getString(R.string.camera_shortcut_unavailable)
    }
    return page
}

private fun collectionChoices(
    activity: MainActivity,
    page: LinearLayout,
    status: android.widget.TextView,
    widgetId: Int,
    kind: CollectionWidgetKind,
    all: List<WidgetChoice>,
) {
    val ui = ConnectionFormUi(activity)
    // The events widget reads event history, which only some sources give.
    val choices = if (kind == CollectionWidgetKind.EVENTS) all.filter { CollectionWidgetSources.eventCapable(activity, it.key) } else all
    if (choices.isEmpty()) {
        status.text = activity.getString(R.string.widget_multi_no_compatible)
        return
    }
    val saved = CollectionWidgetStore(activity).load(widgetId)?.takeIf { it.kind == kind }?.choices?.map { it.key }.orEmpty()
    val boxes = choices.map { choice ->
        choice.key to AppCompatCheckBox(activity).apply {
            tag = "widget-choice:${choice.key}"
            text = choice.name
            setTextColor(Palette.text)
            isChecked = choice.key in saved
        }
    }
    fun chosen() = choices.filter { choice -> boxes.first { it.first == choice.key }.second.isChecked }
    fun count() { status.text = activity.getString(R.string.widget_multi_camera_count, chosen().size, COLLECTION_WIDGET_CAMERAS) }
    boxes.forEach { (_, box) ->
        box.setOnCheckedChangeListener { _, checked ->
            if (checked && chosen().size > COLLECTION_WIDGET_CAMERAS) {
                box.isChecked = false
                activity.toast(activity.getString(R.string.widget_multi_limit))
            }
            count()
        }
    }
    page.addView(EditText(activity).apply {
        tag = "widget-setup-search"
        hint = activity.getString(R.string.camera_picker_search_hint)
        inputType = InputType.TYPE_CLASS_TEXT
        setSingleLine()
        setTextColor(Palette.text)
        setHintTextColor(Palette.muted)
        addTextChangedListener(CollectionWidgetFilterWatcher(boxes))
    })
    boxes.forEach { page.addView(it.second) }
    page.addView(ui.action(activity.getString(R.string.widget_add)) {
        val picked = chosen()
        if (picked.isEmpty()) return@action activity.toast(activity.getString(R.string.widget_multi_choose))
        CollectionWidgetStore(activity).configure(widgetId, kind, picked)
        CollectionWidgetProvider.redraw(activity, widgetId)
        CollectionWidgetProvider.requestRefresh(activity, widgetId, replace = true)
        configured(activity, widgetId)
    }.apply { tag = "widget-setup-save" })
    count()
}

/** The host keeps the widget only on RESULT_OK with its id. */
private fun configured(activity: MainActivity, widgetId: Int) {
    activity.setResult(Activity.RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
    activity.finish()
}

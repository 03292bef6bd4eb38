/*
 * Runs a home-screen camera widget. System callbacks and two custom broadcasts all lead either to
 * redraw, which rebuilds a widget's RemoteViews from the per-id state in CameraWidgetStore, or to
 * requestRefresh, which enqueues one unique CameraWidgetWorker job per widget. A pin request first
 * stores a pending key and name under a token. The PINNED callback later takes that entry, binds
 * it to the new widget id, draws the widget and forces a refresh. Deleting a widget cancels its
 * work and drops its stored state, and ids owned by CameraCompactWidgetProvider go through the
 * same companion logic with a compact layout.
 */
package com.fenberix.app

import android.app.LocaleManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.os.LocaleList
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.view.View
import android.widget.RemoteViews

import androidx.core.net.toUri
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

import java.util.Date

open class CameraWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        manager: AppWidgetManager,
        widgetIds: IntArray,
    ) {
        widgetIds.forEach { redraw(context, it) }
    }

    /**
     * Size or option changes only need a redraw, and no new capture is requested here.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        manager: AppWidgetManager,
        widgetId: Int,
        newOptions: Bundle,
    ) = redraw(context, widgetId)

    /**
     * For each removed id, this cancels work queued under that widget's unique name and then
     * removes its stored state.
     */
    override fun onDeleted(context: Context, widgetIds: IntArray) =
        widgetIds.forEach {
            WorkManager.getInstance(context).cancelUniqueWork(workName(it))
            CameraWidgetStore(context).remove(it)
        }

    /**
     * Only the new ids are redrawn. Stored state is keyed by id, so a new id with no entry draws
     * the choose prompt until it is configured.
     */
    override fun onRestored(
        context: Context,
        oldToNewIds: IntArray,
        newWidgetIds: IntArray,
    ) = newWidgetIds.forEach { redraw(context, it) }

    override fun onReceive(context: Context, intent: Intent) {
        // A missing id yields -1, which owns rejects because it requires a positive id.
        val widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
        when (intent.action) {
            PINNED -> {
                if (owns(context, widgetId) &&
                    CameraWidgetStore(context).load(widgetId) == null
                ) {
                    intent.data
                        ?.takeIf { it.scheme == "fenberix-widget" && it.host == "pin" }
                        ?.lastPathSegment
                        ?.let(CameraWidgetStore(context)::takePending)
                        ?.let { pending ->
                            CameraWidgetStore(context)
                                .configure(widgetId, pending.key, pending.name)
                            // Draws the new camera at once, then uses REPLACE so that any job
                            // already queued for this id gives way to a fresh capture.
                            redraw(context, widgetId)
                            requestRefresh(context, widgetId, replace = true)
                        }
                }
            }
            // Sent by the widget's refresh button. The default KEEP policy means repeated taps
            // while a job is queued do not start a second one.
            REFRESH -> {
                requestRefresh(context, widgetId)
            }
            else -> super.onReceive(context, intent)
        }
    }

    companion object {
        const val REFRESH =
            "com.fenberix.app.WIDGET_REFRESH"
        const val PINNED =
            "com.fenberix.app.WIDGET_PINNED"

        internal fun component(context: Context) = ComponentName(
            context,
            CameraWidgetProvider::class.java,
        )

        /**
         * Widgets placed from either provider count as this app's widgets for owns and redrawAll.
         */
        internal fun components(context: Context) = listOf(
            component(context),
            ComponentName(context, CameraCompactWidgetProvider::class.java),
        )

        /**
         * Returns false for non-positive ids, for ids with no info or another provider (a null
         * provider is not in the list), and for any exception thrown by the lookup.
         */
        internal fun owns(context: Context, widgetId: Int) =
            widgetId > 0 && runCatching {
                AppWidgetManager.getInstance(context)
                    .getAppWidgetInfo(widgetId)
                    ?.provider
                    .let { it in components(context) }
            }.getOrDefault(false)

        /**
         * One unique work name per widget, e.g. id 7 gives "fenberix-camera-widget-7".
         */
        internal fun workName(widgetId: Int) =
            "fenberix-camera-widget-$widgetId"

        /**
         * Redraws every placed widget of both providers, and each id still passes through owns.
         */
        internal fun redrawAll(context: Context) =
            components(context)
                .flatMap {
                    AppWidgetManager.getInstance(context).getAppWidgetIds(it).toList()
                }
                .forEach { redraw(context, it) }

        internal fun redraw(context: Context, widgetId: Int) {
            if (owns(context, widgetId)) {
                AppWidgetManager.getInstance(context)
                    .updateAppWidget(widgetId, views(context, widgetId))
            }
        }

        /**
         * Returns true only when work was enqueued. When the app is locked or the stored key is no
         * longer allowed, it only redraws, so the locked or unavailable hint shows, and returns
         * false.
         */
        internal fun requestRefresh(
            context: Context,
            widgetId: Int,
            replace: Boolean = false,
        ): Boolean {
            if (!owns(context, widgetId)) return false
            val state =
                CameraWidgetStore(context).load(widgetId) ?: return false
            if (CameraWidgetSources.locked(context) ||
                !CameraWidgetSources.allowed(context, state.key)
            ) {
                redraw(context, widgetId)
                return false
            }
            WorkManager.getInstance(context).enqueueUniqueWork(
                workName(widgetId),
                if (replace) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
                OneTimeWorkRequestBuilder<CameraWidgetWorker>()
                    .setInputData(workDataOf(AppWidgetManager.EXTRA_APPWIDGET_ID to widgetId))
                    .build(),
            )
            return true
        }

        internal fun views(context: Context, widgetId: Int): RemoteViews {
            // On Android 13 and later, the languages come from the per-app locale setting. Earlier
            // versions parse the stored "language" tag list, and an empty list falls back to the
            // system locales below.
            val languages = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.getSystemService(LocaleManager::class.java).applicationLocales
            } else {
                LocaleList.forLanguageTags(
                    context.getSharedPreferences(
                        "fenberix-settings",
                        Context.MODE_PRIVATE,
                    ).getString("language", "") ?: "",
                )
            }
            // Every string and date format below uses this context, so the widget follows the
            // app's chosen language rather than only the device's.
            val localizedContext = context.createConfigurationContext(
                Configuration(context.resources.configuration).apply {
                    setLocales(
                        if (languages.isEmpty) Resources.getSystem().configuration.locales
                        else languages,
                    )
                },
            )
            // The layout is picked by which provider owns the id, asked of the app's own
            // AppWidgetManager, not of a new one for the localized context.
            val compact = AppWidgetManager.getInstance(context)
                .getAppWidgetInfo(widgetId)
                ?.provider == ComponentName(
                    localizedContext,
                    CameraCompactWidgetProvider::class.java,
                )
            val views = RemoteViews(
                localizedContext.packageName,
                if (compact) R.layout.camera_widget_compact else R.layout.camera_widget,
            )
            val state = CameraWidgetStore(localizedContext).load(widgetId)
            val locked = CameraWidgetSources.locked(localizedContext)
            // True only when state exists, the app is not locked and the key is allowed. Previews,
            // the spinner and the refresh broadcast all depend on this value.
            val allowed = state != null && !locked &&
                CameraWidgetSources.allowed(localizedContext, state.key)
            val title =
                state?.let { CameraWidgetSources.name(localizedContext, it) }
                    ?: localizedContext.getString(R.string.widget_choose)
            // The first decode with inJustDecodeBounds reads only the size. A size of 1280x720
            // fails the require, and runCatching turns that, or a failed real decode, into no
            // preview. RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888.
            val preview = state?.jpeg
                ?.takeIf { allowed }
                ?.let { bytes ->
                    runCatching {
                        val bounds = BitmapFactory.Options().apply {
                            inJustDecodeBounds = true
                        }
                        // Only previews up to 640x360 are decoded.
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds).also {
                            require(bounds.outWidth in 1..640 && bounds.outHeight in 1..360)
                        }
                        BitmapFactory.decodeByteArray(
                            bytes,
                            0,
                            bytes.size,
                            BitmapFactory.Options().apply {
                                inPreferredConfig = Bitmap.Config.RGB_565
                            },
                        )
                    }.getOrNull()
                }

            views.setTextViewText(R.id.widget_name, title)
            // A null bitmap clears the image, and the placeholder is then shown in its place.
            views.setImageViewBitmap(R.id.widget_image, preview)
            views.setViewVisibility(
                R.id.widget_placeholder,
                if (preview == null) View.VISIBLE else View.GONE,
            )
            // A time is shown only with a decoded preview and a positive timestamp. A capture from
            // today shows just the time, while older ones are prefixed with the locale's date.
            val time = preview?.let {
                state?.at?.takeIf { at -> at > 0 }?.let { at ->
                    val formatted =
                        DateFormat.getTimeFormat(localizedContext).format(Date(at))
                    if (DateUtils.isToday(at)) formatted else {
                        "${DateFormat.getDateFormat(localizedContext).format(Date(at))} $formatted"
                    }
                }
            }
            views.setTextViewText(
                R.id.widget_time,
                time?.let {
                    localizedContext.getString(R.string.widget_received, it)
                } ?: localizedContext.getString(R.string.widget_no_capture),
            )
            // The first match wins, so a missing state, the lock and an unavailable camera hide
            // any status. An error without a preview gets widget_multi_error, and a null hint
            // hides the view.
            val hint = when {
                state == null -> R.string.widget_choose
                locked -> R.string.widget_locked
                !allowed -> R.string.camera_shortcut_unavailable
                state.status == "loading" -> R.string.widget_loading
                state.status == "error" -> {
                    if (preview == null) R.string.widget_multi_error
                    else R.string.widget_error
                }
                state.status == "unsupported" -> R.string.widget_unsupported
                preview == null -> R.string.widget_first_capture
                else -> null
            }
            views.setViewVisibility(
                R.id.widget_hint,
                if (hint == null) View.GONE else View.VISIBLE,
            )
            hint?.let {
                views.setTextViewText(R.id.widget_hint, localizedContext.getString(it))
            }
            views.setViewVisibility(
                R.id.widget_loading,
                if (allowed && state?.status == "loading") View.VISIBLE else View.GONE,
            )

            // Without state, a tap opens the setup activity with the configure action and the
            // widget id. With state, the shortcut intent gets a data URI holding the widget id and
            // shortcut id, so each widget's intent stays distinct.
            var open = Intent(localizedContext, CameraWidgetSetupActivity::class.java)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            state?.let {
                open = CameraShortcuts.intentFor(localizedContext, it.key)
                    .setData(
                        "fenberix-widget://camera/$widgetId/${cameraShortcutId(it.key)}"
                            .toUri(),
                    )
            }
            // Using widgetId as the request code keeps each widget's PendingIntent separate, and
            // FLAG_UPDATE_CURRENT swaps in the latest intent on every redraw.
            val openIntent =
                PendingIntent.getActivity(
                    localizedContext,
                    widgetId,
                    open,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
            views.setOnClickPendingIntent(R.id.widget_image, openIntent)
            views.setOnClickPendingIntent(R.id.widget_placeholder, openIntent)
            views.setOnClickPendingIntent(R.id.widget_name, openIntent)

            // When no refresh can run, the refresh button reuses openIntent. Otherwise the per-id
            // data URI keeps each widget's broadcast distinct, even though the request code is
            // also the id.
            val refreshIntent =
                if (state == null || locked || !allowed) openIntent
                else PendingIntent.getBroadcast(
                    localizedContext,
                    widgetId,
                    Intent(localizedContext, CameraWidgetProvider::class.java)
                        .setAction(REFRESH)
                        .setData("fenberix-widget://refresh/$widgetId".toUri())
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
            views.setOnClickPendingIntent(R.id.widget_refresh, refreshIntent)
            // While locked, the button reads as Open, which matches its openIntent target.
            views.setTextViewText(
                R.id.widget_refresh_text,
                localizedContext.getString(
                    if (locked) R.string.widget_open else R.string.widget_refresh,
                ),
            )
            views.setContentDescription(
                R.id.widget_refresh,
                localizedContext.getString(
                    if (locked) R.string.widget_open else R.string.widget_refresh,
                ),
            )
            // Joins the title and either the capture time or the no-capture text, such as "Name ·
            // <time text>", for accessibility.
            views.setContentDescription(
                R.id.widget_image,
                "$title · ${
                    time ?: localizedContext.getString(R.string.widget_no_capture)
                }",
            )
            return views
        }

        /**
         * Returns false before Android 8 or when the launcher cannot pin. Otherwise it returns
         * whatever requestPinAppWidget reports, and the pending entry is stored before asking.
         */
        internal fun requestPin(context: Context, key: String, name: String): Boolean {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
            val manager = AppWidgetManager.getInstance(context)
            if (!manager.isRequestPinAppWidgetSupported) return false
            val token = CameraWidgetStore(context).pending(key, name)
            // The system fills in the widget id, so the callback must stay mutable.
            val callback = PendingIntent.getBroadcast(
                context,
                token.hashCode(),
                Intent(context, CameraWidgetProvider::class.java)
                    .setAction(PINNED)
                    .setData("fenberix-widget://pin/$token".toUri()),
                PendingIntent.FLAG_ONE_SHOT or
                    PendingIntent.FLAG_CANCEL_CURRENT or
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        PendingIntent.FLAG_MUTABLE
                    } else 0,
            )
            // Always pins the full-size provider, never the compact one.
            return manager.requestPinAppWidget(component(context), null, callback)
        }
    }
}

/*
 * Draws and refreshes home-screen widgets of two collection kinds, mosaic and events, from state
 * that CollectionWidgetStore saves per widget id. Host callbacks (update, options change, restore)
 * and redrawAll all lead to redraw, which draws only ids whose provider component matches one of
 * the kinds. views builds the full RemoteViews in the app's chosen locale. A tap on refresh comes
 * back as a REFRESH broadcast, which onReceive checks against the widget's own component and data
 * URI before requestRefresh enqueues unique work named by workName. Deleting a widget cancels that
 * work and removes its saved state.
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

/**
 * Host callbacks for either widget kind; each one works per widget id and leaves the drawing to
 * the companion.
 */
open class CollectionWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(c: Context, manager: AppWidgetManager, ids: IntArray) {
        // Each id is redrawn in turn; redraw skips ids not hosted under one of the kind
        // components.
        ids.forEach { redraw(c, it) }
    }

    override fun onAppWidgetOptionsChanged(
        c: Context,
        manager: AppWidgetManager,
        widgetId: Int,
        options: Bundle,
    ) {
        // A resize or other options change re-renders the widget; the layout chosen does not
        // depend on the options bundle.
        redraw(c, widgetId)
    }

    override fun onRestored(c: Context, oldIds: IntArray, newIds: IntArray) {
        // Only the new ids are drawn, and saved state is looked up by the id passed to views.
        newIds.forEach { redraw(c, it) }
    }

    override fun onDeleted(c: Context, ids: IntArray) {
        // The unique name is the one requestRefresh uses, so pending or running refresh work for
        // the widget is cancelled before its saved state is removed.
        ids.forEach { widgetId ->
            WorkManager.getInstance(c).cancelUniqueWork(workName(widgetId))
            CollectionWidgetStore(c).remove(widgetId)
        }
    }

    override fun onReceive(c: Context, intent: Intent) {
        // Any other action, including the standard widget broadcasts, goes to AppWidgetProvider so
        // onUpdate and the other callbacks still fire.
        if (intent.action != REFRESH) {
            super.onReceive(c, intent)
            return
        }
        // A missing extra gives -1, which kind rejects like any id not above zero, so nothing is
        // refreshed.
        val widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
        val kind = kind(c, widgetId)
        // The refresh is honoured only when the broadcast targets the component for the widget's
        // current kind and carries exactly the URI that refreshUri builds for the same id, as on
        // the intent views attaches to the refresh button. replace stays false, so a refresh
        // already queued is kept.
        if (kind != null &&
            intent.component == component(c, kind) &&
            intent.data == refreshUri(widgetId)
        ) requestRefresh(c, widgetId)
    }

    companion object {
        /**
         * Shared by the refresh PendingIntent built in views and the check in onReceive.
         */
        const val REFRESH = "com.fenberix.app.COLLECTION_WIDGET_REFRESH"

        /**
         * MOSAIC maps to the mosaic provider; every other kind maps to the events provider.
         */
        internal fun component(c: Context, kind: CollectionWidgetKind): ComponentName =
            ComponentName(
                c,
                if (kind == CollectionWidgetKind.MOSAIC) {
                    CameraMosaicWidgetProvider::class.java
                } else {
                    CameraEventsWidgetProvider::class.java
                },
            )

        /**
         * Compares the host's provider component for the id with each kind's component. Returns
         * null for ids at or below zero, for ids with no widget info, for a provider that matches
         * no kind, and for any exception thrown by the lookup.
         */
        internal fun kind(c: Context, widgetId: Int): CollectionWidgetKind? {
            if (widgetId <= 0) return null
            return runCatching {
                val provider =
                    AppWidgetManager
                        .getInstance(c)
                        .getAppWidgetInfo(widgetId)
                        ?.provider
                CollectionWidgetKind.values().firstOrNull { component(c, it) == provider }
            }.getOrNull()
        }

        /**
         * True just when kind resolves; this gates every redraw.
         */
        internal fun owns(c: Context, widgetId: Int): Boolean = kind(c, widgetId) != null

        /**
         * A per-widget data URI keeps the refresh intents of different widgets distinct, because
         * intent matching for PendingIntents compares data but ignores extras.
         */
        private fun refreshUri(widgetId: Int) =
            "fenberix-widget://collection-refresh/$widgetId".toUri()

        /**
         * One unique-work name per widget, shared by requestRefresh and onDeleted.
         */
        internal fun workName(widgetId: Int) = "fenberix-collection-widget-$widgetId"

        /**
         * Ids that no kind owns are left untouched.
         */
        internal fun redraw(c: Context, widgetId: Int) {
            if (owns(c, widgetId)) {
                AppWidgetManager.getInstance(c).updateAppWidget(widgetId, views(c, widgetId))
            }
        }

        /**
         * Redraws each widget id that the host lists under each kind's component.
         */
        internal fun redrawAll(c: Context) {
            val manager = AppWidgetManager.getInstance(c)
            CollectionWidgetKind.values().forEach { kind ->
                manager.getAppWidgetIds(component(c, kind)).forEach { redraw(c, it) }
            }
        }

        /**
         * Returns true only when work was enqueued. The widget must resolve to a kind, have saved
         * state of that same kind, and pass CollectionWidgetSources.allowed. A kind mismatch or a
         * failed check redraws the widget and returns false. Any exception, such as one from
         * WorkManager, also gives false.
         */
        internal fun requestRefresh(c: Context, widgetId: Int, replace: Boolean = false): Boolean =
            runCatching {
                // return@runCatching leaves only the lambda, so false becomes the result of
                // runCatching.
                val kind = kind(c, widgetId) ?: return@runCatching false
                val state =
                    CollectionWidgetStore(c).load(widgetId) ?: return@runCatching false
                // Redrawing here makes the widget show its blocked or mismatched state at once,
                // instead of waiting for work that is never queued.
                if (kind != state.kind || !CollectionWidgetSources.allowed(c, state)) {
                    redraw(c, widgetId)
                    return@runCatching false
                }
                // The input data carries the widget id and the revision of the state loaded just
                // above.
                val request =
                    OneTimeWorkRequestBuilder<CollectionWidgetWorker>()
                        .setInputData(
                            workDataOf(
                                AppWidgetManager.EXTRA_APPWIDGET_ID to widgetId,
                                "widget-revision" to state.revision,
                            ),
                        ).build()
                // KEEP ignores this request while work for the widget is already enqueued or
                // running. REPLACE, chosen when replace is true, cancels that work and runs the
                // new request.
                WorkManager.getInstance(c).enqueueUniqueWork(
                    workName(widgetId),
                    if (replace) {
                        ExistingWorkPolicy.REPLACE
                    } else {
                        ExistingWorkPolicy.KEEP
                    },
                    request,
                )
                true
            }.getOrDefault(false)

        /**
         * Builds a context whose resources use the app's language. From Android 13 the per-app
         * locales come from LocaleManager; earlier versions read a language tag from the app's
         * settings preferences. When the resulting list is empty, the system locales are used, so
         * the widget follows the device language.
         */
        private fun localized(context: Context): Context {
            val app =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.getSystemService(LocaleManager::class.java).applicationLocales
                } else {
                    val language =
                        context
                            .getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE)
                            .getString("language", "")
                    LocaleList.forLanguageTags(language ?: "")
                }
            // The current configuration is copied, so only the locales change and the source
            // context's configuration stays as it is.
            val configuration = Configuration(context.resources.configuration)
            configuration.setLocales(
                if (app.isEmpty) {
                    Resources.getSystem().configuration.locales
                } else {
                    app
                },
            )
            return context.createConfigurationContext(configuration)
        }

        /**
         * The setup activity is named by a class string. The per-widget data URI keeps each
         * widget's setup PendingIntent separate, and EXTRA_APPWIDGET_ID tells the activity which
         * widget to configure.
         */
        private fun setup(c: Context, widgetId: Int) =
            Intent()
                .setClassName(c, "com.fenberix.app.CollectionWidgetSetupActivity")
                .setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setData("fenberix-widget://collection-setup/$widgetId".toUri())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)

        /**
         * Uses the user's time format. A capture from today shows only the time; one from an
         * earlier day gets the short date in front, then the time.
         */
        private fun time(c: Context, at: Long): String {
            val date = Date(at)
            val time = DateFormat.getTimeFormat(c).format(date)
            return if (DateUtils.isToday(at)) time else "${DateFormat.getDateFormat(c).format(date)} $time"
        }

        /**
         * Returns null when there is no JPEG, when validateJpeg or the size check throws, or when
         * decoding fails. Half-size sampling and RGB_565, at two bytes per pixel, keep the bitmap
         * small, because RemoteViews bitmaps are parcelled to the host process.
         */
        private fun bitmap(jpeg: ByteArray?): Bitmap? =
            runCatching {
                jpeg ?: return@runCatching null
                CollectionWidgetStore.validateJpeg(jpeg)
                val options =
                    BitmapFactory.Options().apply {
                        inSampleSize = 2
                        inPreferredConfig = Bitmap.Config.RGB_565
                    }
                // A decoded bitmap wider than 320, taller than 180, or using more than 320×180×2 =
                // 115200 bytes fails require, and runCatching turns that into null, so the cell
                // shows its placeholder.
                val bitmap =
                    BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, options)
                        ?: return@runCatching null
                // Keep the decoded frame within the widget's RGB_565 budget.
                require(
                    bitmap.width <= 320 &&
                        bitmap.height <= 180 &&
                        bitmap.allocationByteCount <= 320 * 180 * 2,
                )
                bitmap
            }.getOrNull()

        /**
         * Without an event the title is just the item name. Otherwise the object label, or the
         * plain label when the object label is null or blank, picks a LocalEventCategory title; a
         * non-blank sub-label is added in parentheses, and the item name follows after a middle
         * dot, e.g. "title (sub) · name".
         */
        private fun eventTitle(c: Context, item: CollectionWidgetItem): String {
            val event = item.event ?: return item.name
            val value = event.objectLabel.takeUnless { it.isNullOrBlank() } ?: event.label
            var title = c.getString(LocalEventCategory.fromLabel(value).titleRes)
            event.subLabel
                ?.takeIf { it.isNotBlank() }
                ?.let { title = "$title ($it)" }
            return "$title · ${item.name}"
        }

        /**
         * Builds the whole widget from saved state. An unresolved kind draws the mosaic layout.
         * The shared parts (title, status, spinner, timestamp and refresh button) come first, then
         * either four mosaic cells or two event rows. Every view is set on every call, because
         * updateAppWidget replaces the previous RemoteViews as a whole.
         */
        internal fun views(context: Context, widgetId: Int): RemoteViews {
            val c = localized(context)
            // The hosting provider is asked of the app's own AppWidgetManager, not of a new one for
            // the localized context.
            val kind = kind(context, widgetId)
            // The state is read through the localized context. takeIf drops state saved for the
            // other kind, so the widget is then treated as unconfigured.
            val saved = CollectionWidgetStore(c).load(widgetId)?.takeIf { it.kind == kind }
            val kind2 = kind ?: CollectionWidgetKind.MOSAIC
            val views = RemoteViews(
                c.packageName,
                if (kind2 == CollectionWidgetKind.MOSAIC) {
                    R.layout.camera_widget_mosaic
                } else {
                    R.layout.camera_widget_events
                },
            )
            val now = System.currentTimeMillis()
            // Lock state outranks every status except the missing-setup one below.
            val locked = CameraWidgetSources.locked(c)
            // allowed gates the refresh action, spinner, timestamp and camera taps, and it is
            // always false when there is no saved state.
            val allowed =
                saved != null && CollectionWidgetSources.allowed(c, saved)
            // Without saved state, taps go to setup; with it, they open MainActivity with a
            // per-widget URI.
            val settingsIntent =
                if (saved == null) {
                    setup(c, widgetId)
                } else {
                    Intent(c, MainActivity::class.java)
                        .setAction("com.fenberix.app.OPEN_COLLECTION_WIDGET")
                        .setData("fenberix-widget://collection/$widgetId".toUri())
                }
            // The widget id as request code, together with the per-widget data, keeps each
            // widget's PendingIntents apart. FLAG_UPDATE_CURRENT refreshes the extras of an
            // existing match.
            val settingsPi =
                PendingIntent.getActivity(
                    c,
                    widgetId,
                    settingsIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
            views.setTextViewText(
                R.id.collection_title,
                c.getString(
                    if (kind2 == CollectionWidgetKind.MOSAIC) {
                        R.string.widget_mosaic_title
                    } else {
                        R.string.widget_events_title
                    },
                ),
            )
            // A configured, unlocked widget opens setup from its title. An unconfigured or locked
            // one uses settingsPi instead: setup when unconfigured, MainActivity when locked.
            views.setOnClickPendingIntent(
                R.id.collection_title,
                if (saved == null || locked) {
                    settingsPi
                } else {
                    PendingIntent.getActivity(
                        c,
                        widgetId,
                        setup(c, widgetId),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    )
                },
            )
            // The conditions are checked in order and the first match wins; for example, a locked
            // mosaic widget without pro shows the locked text, not the pro text. Null means no
            // status line. The error case picks widget_error when some visible item still has a
            // picture or an event, and widget_multi_error otherwise.
            val status =
                when {
                    saved == null -> R.string.widget_multi_choose
                    locked -> R.string.widget_locked
                    kind2 == CollectionWidgetKind.MOSAIC && !PremiumRuntime.pro() ->
                        R.string.widget_multi_pro
                    !allowed -> R.string.camera_shortcut_unavailable
                    saved.status == "loading" -> R.string.widget_loading
                    saved.status == "partial" -> R.string.widget_multi_partial
                    saved.status == "error" ->
                        if (saved.items.any {
                                (it.jpeg != null || it.event != null) &&
                                    CollectionWidgetSources.visible(c, saved, it, now)
                            }
                        ) {
                            R.string.widget_error
                        } else {
                            R.string.widget_multi_error
                        }
                    saved.status == "unsupported" -> R.string.widget_unsupported
                    saved.items.isEmpty() &&
                        kind2 == CollectionWidgetKind.EVENTS ->
                        R.string.widget_multi_empty_events
                    saved.items.isEmpty() -> R.string.widget_first_capture
                    else -> null
                }
            // A null status gives empty text, and the line is removed with GONE.
            views.setTextViewText(R.id.collection_status, status?.let(c::getString).orEmpty())
            views.setViewVisibility(
                R.id.collection_status,
                if (status == null) View.GONE else View.VISIBLE,
            )
            // The spinner needs both an allowed widget and a saved "loading" status.
            views.setViewVisibility(
                R.id.collection_loading,
                if (allowed && saved?.status == "loading") View.VISIBLE else View.GONE,
            )
            // saved is non-null whenever allowed is true, so the !! holds here; a time of zero or
            // less shows nothing.
            views.setTextViewText(
                R.id.collection_time,
                if (allowed) saved!!.at.takeIf { it > 0L }?.let { time(c, it) }.orEmpty() else "",
            )
            // The broadcast names the kind's component explicitly and carries the same action,
            // data and extra that onReceive checks. When the widget is not allowed, the button
            // opens settings instead and is labelled to match.
            views.setOnClickPendingIntent(
                R.id.collection_refresh,
                if (!allowed) {
                    settingsPi
                } else {
                    PendingIntent.getBroadcast(
                        c,
                        widgetId,
                        Intent()
                            .setComponent(component(c, kind2))
                            .setAction(REFRESH)
                            .setData(refreshUri(widgetId))
                            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    )
                },
            )
            views.setTextViewText(
                R.id.collection_refresh,
                c.getString(if (allowed) R.string.widget_refresh else R.string.widget_open),
            )
            views.setContentDescription(
                R.id.collection_refresh,
                c.getString(if (allowed) R.string.widget_refresh else R.string.widget_open),
            )

            if (kind2 == CollectionWidgetKind.MOSAIC) {
                // The second row shows only with three or more choices; with two choices the first
                // row is filled and the second is hidden.
                views.setViewVisibility(
                    R.id.collection_second_row,
                    if ((saved?.choices?.size ?: 0) > 2) View.VISIBLE else View.GONE,
                )
                // The five id arrays are parallel: index i addresses cell i's container, image,
                // name, time and placeholder.
                val cells =
                    intArrayOf(
                        R.id.collection_cell_0,
                        R.id.collection_cell_1,
                        R.id.collection_cell_2,
                        R.id.collection_cell_3,
                    )
                val images =
                    intArrayOf(
                        R.id.collection_image_0,
                        R.id.collection_image_1,
                        R.id.collection_image_2,
                        R.id.collection_image_3,
                    )
                val names =
                    intArrayOf(
                        R.id.collection_name_0,
                        R.id.collection_name_1,
                        R.id.collection_name_2,
                        R.id.collection_name_3,
                    )
                val times =
                    intArrayOf(
                        R.id.collection_time_0,
                        R.id.collection_time_1,
                        R.id.collection_time_2,
                        R.id.collection_time_3,
                    )
                val placeholders =
                    intArrayOf(
                        R.id.collection_placeholder_0,
                        R.id.collection_placeholder_1,
                        R.id.collection_placeholder_2,
                        R.id.collection_placeholder_3,
                    )
                // Each slot takes the choice at its index. Its item is matched by key and dropped
                // unless CollectionWidgetSources.visible accepts it, so a hidden item looks like
                // one with no capture.
                repeat(4) { index ->
                    val choice = saved?.choices?.getOrNull(index)
                    val item =
                        saved
                            ?.items
                            ?.firstOrNull { it.key == choice?.key }
                            ?.takeIf { CollectionWidgetSources.visible(c, saved, it, now) }
                    val raw = item?.jpeg
                    val image = bitmap(raw)
                    views.setViewVisibility(
                        cells[index],
                        if (choice == null) View.GONE else View.VISIBLE,
                    )
                    // A null bitmap clears the image, and the placeholder below is shown in its
                    // place.
                    views.setImageViewBitmap(images[index], image)
                    views.setViewVisibility(
                        placeholders[index],
                        if (image == null) View.VISIBLE else View.GONE,
                    )
                    views.setTextViewText(names[index], choice?.name.orEmpty())
                    // A time needs both a decoded image and an item, so an item whose JPEG failed
                    // to decode shows the no-capture text.
                    views.setTextViewText(
                        times[index],
                        if (image == null || item == null) {
                            c.getString(R.string.widget_no_capture)
                        } else {
                            time(c, item.at)
                        },
                    )
                    // A cell opens the camera only when the slot has a choice, the widget is
                    // allowed, and CameraWidgetSources.allowed accepts the key; otherwise it uses
                    // settingsPi. allowed implies saved is non-null for the !!. All cells share
                    // the widgetId request code, so the data URI with revision, slot index and
                    // shortcut id keeps their PendingIntents distinct.
                    val pendingOpen =
                        if (choice == null ||
                            !allowed ||
                            !CameraWidgetSources.allowed(c, choice.key)
                        ) {
                            settingsPi
                        } else {
                            PendingIntent.getActivity(
                                c,
                                widgetId,
                                CameraShortcuts
                                    .intentFor(c, choice.key)
                                    .setData(
                                        "fenberix-widget://camera/$widgetId/${saved!!.revision}/$index/${
                                            cameraShortcutId(
                                                choice.key,
                                            )
                                        }"
                                            .toUri(),
                                    ),
                                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                            )
                        }
                    views.setOnClickPendingIntent(cells[index], pendingOpen)
                    // The accessibility text pairs the camera name with the same time or
                    // no-capture text shown on the cell.
                    views.setContentDescription(
                        images[index],
                        "${choice?.name.orEmpty()} · ${
                            if (image == null || item == null) {
                                c.getString(R.string.widget_no_capture)
                            } else {
                                time(c, item.at)
                            }
                        }",
                    )
                }
            } else {
                // Event rows take the first two saved items by position, not by choice.
                val eventIds =
                    intArrayOf(R.id.collection_event_0, R.id.collection_event_1)
                val eventImages =
                    intArrayOf(
                        R.id.collection_event_image_0,
                        R.id.collection_event_image_1,
                    )
                val eventTitles =
                    intArrayOf(
                        R.id.collection_event_title_0,
                        R.id.collection_event_title_1,
                    )
                val eventTimes =
                    intArrayOf(
                        R.id.collection_event_time_0,
                        R.id.collection_event_time_1,
                    )
                val eventPlaceholders =
                    intArrayOf(
                        R.id.collection_event_placeholder_0,
                        R.id.collection_event_placeholder_1,
                    )
                // Counts the rows actually shown, to decide whether the empty message appears.
                var visibleEvents = 0
                repeat(2) { index ->
                    val item =
                        saved
                            ?.items
                            ?.getOrNull(index)
                            ?.takeIf {
                                // An item must be visible and must have an identity from
                                // CollectionWidgetEvents; otherwise its row is hidden.
                                CollectionWidgetSources.visible(c, saved, it, now) &&
                                    CollectionWidgetEvents.identity(it) != null
                            }
                    if (item != null) visibleEvents++
                    val image = bitmap(item?.jpeg)
                    views.setViewVisibility(
                        eventIds[index],
                        if (item == null) View.GONE else View.VISIBLE,
                    )
                    views.setImageViewBitmap(eventImages[index], image)
                    views.setViewVisibility(
                        eventPlaceholders[index],
                        if (image == null) View.VISIBLE else View.GONE,
                    )
                    views.setTextViewText(
                        eventTitles[index],
                        item?.let { eventTitle(c, it) }.orEmpty(),
                    )
                    views.setTextViewText(
                        eventTimes[index],
                        item?.let { time(c, it.at) }.orEmpty(),
                    )
                    views.setContentDescription(
                        eventIds[index],
                        item?.let { "${eventTitle(c, it)} · ${time(c, it.at)}" }.orEmpty(),
                    )
                    // item is only non-null when saved is, so a shown row always opens its event
                    // through CollectionWidgetEvents.intentFor; hidden rows fall back to
                    // settingsPi.
                    views.setOnClickPendingIntent(
                        eventIds[index],
                        if (item == null || saved == null) {
                            settingsPi
                        } else {
                            PendingIntent.getActivity(
                                c,
                                widgetId,
                                CollectionWidgetEvents.intentFor(
                                    c,
                                    widgetId,
                                    saved.revision,
                                    index,
                                    item,
                                ),
                                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                            )
                        },
                    )
                }
                // The empty message shows only when no row is visible. It reuses the status text
                // when there is one, such as locked or loading, and otherwise shows the generic
                // no-events text.
                views.setViewVisibility(
                    R.id.collection_empty,
                    if (visibleEvents == 0) View.VISIBLE else View.GONE,
                )
                views.setTextViewText(
                    R.id.collection_empty,
                    c.getString(status ?: R.string.widget_multi_empty_events),
                )
                // Tapping the empty message opens setup or the app, like the other fallbacks.
                views.setOnClickPendingIntent(R.id.collection_empty, settingsPi)
            }
            return views
        }
    }
}

/*
 * Polls the configured Frigate servers and the other provider cameras for new detection events,
 * and posts Android notifications for them. configure, schedule and checkNow set up WorkManager
 * jobs that run CameraAlertWorker. check is the polling entry point: it walks each source under
 * one lock and passes every event through the policy, the cooldown and the posted-id filters
 * before publish. State lives in two preference files. "fenberix-settings" holds user toggles and
 * diagnostics. "fenberix-native" holds per-source cursors, posted-id sets and per-category
 * last-alert times. Every fetch reaches 30 seconds behind the cursor, and the posted-id sets stop
 * events in that overlap from being posted twice.
 */

package com.fenberix.app

import android.app.LocaleManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.LocaleList
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlin.math.max
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

object CameraNotifications {
    /**
     * Intent extra key; publish stores the event id under it on the intent the notification opens.
     */
    const val EVENT_ID = "cameraEventId"
    private const val PERIODIC = "camera-alert-checks"
    private const val IMMEDIATE = "camera-alert-now"
    /**
     * check holds this lock for its whole run, so the worker and the monitor service can never
     * read the same cursors at once and post the same event twice.
     */
    private val requestLock = Any()
    private val client = OkHttpClient.Builder().callTimeout(20, TimeUnit.SECONDS).build()
    /**
     * The short timeout bounds how long a snapshot can delay an alert; any failure simply posts
     * the notification without an image.
     */
    private val imageClient = OkHttpClient.Builder().callTimeout(3, TimeUnit.SECONDS).build()

    /**
     * Builds the alert filter from settings, and returns the default policy when not pro. A null
     * camera set means every camera is allowed. The active and quiet windows are in minutes of
     * day, so the quiet defaults 1,320 and 420 mean 22:00 to 07:00.
     */
    fun policy(context: Context): NotificationPolicy {
        if (!PremiumRuntime.pro()) return NotificationPolicy()
        val p = context.getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE)
        return NotificationPolicy(
            setOf("person", "animal", "vehicle", "other").filter { p.getBoolean("alertType:$it", true) }.toSet(),
            if (p.getBoolean("alertAllCameras", true)) null else p.getStringSet("alertCameras", emptySet()) ?: emptySet(),
            p.getBoolean("alertActiveHours", false), p.getInt("alertActiveStart", 0), p.getInt("alertActiveEnd", 0),
            p.getBoolean("alertQuietHours", false), p.getInt("alertQuietStart", 1_320), p.getInt("alertQuietEnd", 420),
            p.getLong("alertCooldown", 0),
        )
    }

    /**
     * The id format must match the ids createChannel builds. For example, sound on with vibration
     * off gives "camera-alerts-sound-still-v2". A silent call always gives the quiet-still
     * channel.
     */
    fun selectedChannel(context: Context, silent: Boolean = false): String {
        val settings = context.getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE)
        val sound = if (silent) false else settings.getBoolean("alertSound", true)
        val vibration = if (silent) false else settings.getBoolean("alertVibration", true)
        return "camera-alerts-${if (sound) "sound" else "quiet"}-${if (vibration) "vibrate" else "still"}-v2"
    }

    fun enabled(context: Context): Boolean = context.getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE)
        .getBoolean("notificationsEnabled", false)

    /**
     * A channel that has not been created yet counts as permitted. Only the channel for the
     * current non-silent settings is checked here.
     */
    fun permitted(context: Context): Boolean {
        if (DemoMode.active) return true
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        val manager = context.getSystemService(NotificationManager::class.java)
        val channel = manager.getNotificationChannel(selectedChannel(context))
        return channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE
    }

    /**
     * On an off-to-on switch only, every source cursor is set to now, so the first poll does not
     * flood the user with older events.
     */
    fun configure(context: Context, enabled: Boolean) {
        val settingsPreferences = context.getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE)
        val wasEnabled = settingsPreferences.getBoolean("notificationsEnabled", false)
        settingsPreferences.edit().putBoolean("notificationsEnabled", enabled).apply()
        if (enabled && !wasEnabled) {
            val native = context.getSharedPreferences("fenberix-native", Context.MODE_PRIVATE).edit()
            val now = System.currentTimeMillis()
            // If the server store fails to load, no server cursors are written, but provider
            // cursors are still set.
            runCatching { FrigateServerStore(context).load() }.getOrElse { emptyList() }.forEach {
                native.putLong(cursorKey(it.baseUrl, it.username), now)
            }
            ProviderRepository.cameras(context).forEach { native.putLong("providerNotificationCursor:${it.qualifiedId}", now) }
            native.apply()
        }
        schedule(context)
    }

    /**
     * Stops the monitor service and cancels both jobs whenever alerts cannot fire. Otherwise it
     * makes sure the channels exist and keeps any periodic job that is already queued.
     */
    fun schedule(context: Context) {
        if (DemoMode.active) return
        val work = WorkManager.getInstance(context)
        val hasSource = hasSources(context)
        if (!enabled(context) || !permitted(context) || !hasSource) {
            context.stopService(Intent(context, CameraAlertMonitorService::class.java))
            work.cancelUniqueWork(PERIODIC)
            work.cancelUniqueWork(IMMEDIATE)
            return
        }
        createChannel(context)
        // Fifteen minutes is the shortest interval WorkManager allows for periodic work.
        val request = PeriodicWorkRequestBuilder<CameraAlertWorker>(15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build()
        work.enqueueUniquePeriodicWork(PERIODIC, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    /**
     * Skipped while the monitor service runs, because check ignores non-monitor callers then
     * anyway. KEEP stops a pending immediate check from being queued twice.
     */
    fun checkNow(context: Context) {
        if (DemoMode.active || !enabled(context) || !permitted(context) || CameraAlertMonitorService.running) return
        WorkManager.getInstance(context).enqueueUniqueWork(IMMEDIATE, ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<CameraAlertWorker>().setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build())
    }

    fun test(context: Context): Boolean {
        if (DemoMode.active) {
            DemoMode.notice(context)
            return false
        }
        // The timestamped id makes each test post a separate notification. A null event id means
        // tapping it opens the app without an event extra.
        val localized = localizedContext(context)
        return publish(localized, "notification-test-${System.currentTimeMillis()}",
            localized.getString(R.string.test_title), localized.getString(R.string.test_body), null)
    }

    /**
     * Returns false only when a source failed or reported incomplete data; early exits count as
     * done. An exception from one server is recorded as NETWORK, and the remaining servers are
     * still polled. Because synchronized is inline, the bare return statements leave check
     * directly.
     */
    fun check(context: Context, continuousMonitor: Boolean = false, stopped: () -> Boolean): Boolean = synchronized(requestLock) {
        if (!PremiumRuntime.allow(context, false, false)) return true
        if (!enabled(context) || !permitted(context) || stopped() || (!continuousMonitor && CameraAlertMonitorService.running)) return true
        var complete = true
        FrigateServerStore(context).load().forEach {
            if (!runCatching { checkServer(context, it, stopped) }.getOrElse { diagnostic(context, "NETWORK"); false }) complete = false
        }
        val providerComplete = runCatching { checkProviders(context, stopped) }.getOrElse { diagnostic(context, "SOURCE"); false }
        complete && providerComplete
    }

    /**
     * Returns false if either store throws, so schedule treats an unreadable store as having no
     * sources.
     */
    fun hasSources(context: Context): Boolean = runCatching {
        FrigateServerStore(context).load().isNotEmpty() || ProviderRepository.cameras(context).isNotEmpty()
    }.getOrDefault(false)

    private fun checkProviders(context: Context, stopped: () -> Boolean): Boolean {
        val providerCameras = ProviderRepository.cameras(context).filter { PremiumRuntime.camera(context, it.key, false) }
        if (providerCameras.isEmpty() || stopped()) return true
        val native = context.getSharedPreferences("fenberix-native", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // A camera with no stored cursor starts at now, so it only gets events from this point on.
        val cursors = providerCameras.associate { it.qualifiedId to native.getLong("providerNotificationCursor:${it.qualifiedId}", now) }
        // Start is the later of one day minus one second ago and the oldest cursor minus 30 s.
        // With now = 1,000,000 s and an oldest cursor of 900,000 s, the result is max(913,601,
        // 899,970) = 913,601.
        val (events, incomplete) = ProviderRepository.events(
            providerCameras,
            max((now / 1000.0 - 86_400 + 1), (cursors.values.min() / 1000.0 - 30.0)),
            now / 1000.0,
        )
        val localized = localizedContext(context)
        val policy = policy(context)
        val calendar = Calendar.getInstance()
        // For example, 14:05 gives 845.
        val minuteOfDay = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
        providerCameras.forEach { camera ->
            val key = "providerPostedAlerts:${camera.qualifiedId}"
            val posted = native.getStringSet(key, emptySet()).orEmpty().toMutableSet()
            // Each camera is filtered against its own cursor less 30 s. takeLast caps a run at the
            // last 20 events in the order returned.
            events
                .filter { it.camera == camera.qualifiedId && (it.startTime ?: 0.0) >= cursors[camera.qualifiedId]!! / 1000.0 - 30.0 }
                .filterNot { it.id in posted }
                .takeLast(20)
                .forEach { event ->
                    if (stopped() || !enabled(context) || !providerRegistered(context, camera)) return true
                    // Events dropped here or by the policy are not marked posted, so they are
                    // checked again on each poll while still inside the window.
                    if (CameraArrangementStore(context).hidden(camera.key)) return@forEach
                    if (!policy.accepts(camera.qualifiedId, event.objectLabel, minuteOfDay)) return@forEach
                    val category = "providerAlertLast:${camera.qualifiedId}:${notificationCategory(event.objectLabel)}"
                    // A cooldown-suppressed event is marked posted so it is never offered again.
                    if (!policy.cooldownAllows(now, native.getLong(category, 0))) { posted += event.id; return@forEach }
                    val title = runCatching {
                        CameraCatalogStore(context).load().displayName(camera.key, camera.name)
                    }.getOrDefault(camera.name)
                    val body = eventNarrative(
                        localized,
                        EventFacts(event.objectLabel, event.subLabel, event.description),
                        title,
                        event.startTime,
                    )
                    // Only a delivered notification records the id and the category time; a failed
                    // publish is retried on the next poll.
                    if (publish(localized, event.id, title, body, event.id, policy.silent(minuteOfDay))) {
                        posted += event.id
                        native.edit().putLong(category, now).apply()
                    }
                }
            // Writes nothing for a camera that was removed or got a new token during the run.
            if (stopped() || !providerRegistered(context, camera)) return@forEach
            // The first apply is Kotlin's scope function on the editor, and the trailing apply()
            // writes it. The posted set is trimmed to 1,000 ids, and the cursor advances only when
            // the event fetch was complete.
            native.edit().putStringSet(key, posted.toList().takeLast(1_000).toSet()).apply {
                if (!incomplete) putLong("providerNotificationCursor:${camera.qualifiedId}", now)
            }.apply()
        }
        return !incomplete
    }

    /**
     * Matches on the Shinobi or Scrypted token too, so a camera that was re-added with new
     * credentials while posting counts as gone.
     */
    private fun providerRegistered(context: Context, camera: ProviderCamera): Boolean = ProviderRepository.cameras(context).any {
        it.qualifiedId == camera.qualifiedId && (it.shinobi?.token ?: it.scrypted?.token) == (camera.shinobi?.token ?: camera.scrypted?.token)
    }

    /**
     * Returns false on a non-2xx response. Network and JSON exceptions propagate to check, which
     * records them as NETWORK.
     */
    private fun checkServer(context: Context, server: FrigateServer, stopped: () -> Boolean): Boolean {
        if (stopped() || !enabled(context)) return true
        val native = context.getSharedPreferences("fenberix-native", Context.MODE_PRIVATE)
        val baseUrl = server.baseUrl; val token = server.token; val owner = server.username
        val cursorKey = cursorKey(baseUrl, owner); val now = System.currentTimeMillis()
        val after = native.getLong(cursorKey, now)
        val request = Request.Builder()
            .url("${normalizeBaseUrl(baseUrl)}/api/events?after=${(after / 1000 - 30).coerceAtLeast(0L)}&limit=500&include_thumbnails=0")
            .header("Authorization", "Bearer $token").build()
        // Redirects are refused. The session interceptor may rewrite Authorization, so
        // currentToken is read from the final request and the registration checks compare against
        // the token that was actually sent.
        client.newBuilder().followRedirects(false).followSslRedirects(false)
            .addInterceptor(FrigateSessionInterceptor.create(context, server))
            .build().newCall(request).execute().use { response ->
            val currentToken = response.request.header("Authorization")?.removePrefix("Bearer ") ?: token
            if (!response.isSuccessful) { diagnostic(context, "HTTP ${response.code}"); return false }
            // A body that is not a JSON array throws here and the whole server counts as failed.
            val array = JSONArray(response.body?.string().orEmpty())
            val alerts = buildList { for (i in 0 until array.length()) {
                val item = array.optJSONObject(i) ?: continue
                val id = item.optString("id"); val camera = item.optString("camera"); val start = item.optDouble("start_time", Double.NaN)
                // Items without an id, a camera or a finite start time are dropped.
                if (id.isNotBlank() && camera.isNotBlank() && start.isFinite()) {
                    val facts = EventFacts.fromJson(item)
                    add(CameraAlert(id, camera, facts.name ?: facts.label, start, facts))
                }
            } }
            if (stopped() || !enabled(context) || !serverStillRegistered(context, server, currentToken, baseUrl, owner)) return true
            val postedKey = "postedAlerts:$baseUrl:$owner"; val posted = native.getStringSet(postedKey, emptySet()).orEmpty().toMutableSet()
            val hidden = native.getStringSet("hiddenCameras:$baseUrl", emptySet()).orEmpty()
            val localized = localizedContext(context); val policy = policy(context)
            val selection = TvProviderStorage.read(context)?.selection?.get(baseUrl)
            val calendar = Calendar.getInstance()
            val minuteOfDay = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
            // The chain filters by per-camera entitlement, by the TV provider selection for this
            // server (null means all), by policy and by arrangement-hidden status, then keeps the
            // last 20.
            newCameraAlerts(alerts, after / 1000.0 - 30, hidden, posted).filter {
                PremiumRuntime.camera(context, CameraArrangement.key("frigate", baseUrl, it.camera), false)
            }.filter { selection == null || it.camera in selection }.filter {
                policy.accepts(server.qualify(it.camera), it.facts.label, minuteOfDay)
            }.filterNot { CameraArrangementStore(context).hidden(CameraArrangement.key("frigate", baseUrl, it.camera)) }.takeLast(20).forEach { alert ->
                if (stopped() || !enabled(context) || !serverStillRegistered(context, server, currentToken, baseUrl, owner)) return true
                val category = "alertLast:$baseUrl:$owner:${alert.camera}:${notificationCategory(alert.facts.label)}"
                // The policy is checked again. Here both a policy rejection and an active cooldown
                // mark the alert as posted.
                if (!policy.accepts(server.qualify(alert.camera), alert.facts.label, minuteOfDay) ||
                    !policy.cooldownAllows(now, native.getLong(category, 0))) { posted += alert.id; return@forEach }
                // For example, camera "front_door" on a server named Home becomes "front door ·
                // Home"; legacy servers leave the name out.
                val title = if (server.legacy) alert.camera.replace('_', ' ') else "${alert.camera.replace('_', ' ')} \u00B7 ${server.name}"
                val body = eventNarrative(localized, alert.facts, title, alert.startTime).let {
                    alert.facts.description?.let { description -> "$it\n${localized.getString(R.string.frigate_description_inline, description)}" } ?: it
                }
                // No snapshot is fetched while the biometric lock is on.
                val image = if (context.getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE).getBoolean("biometricLock", false)) null
                    else snapshot(baseUrl, currentToken, alert.id)
                // Checked again because the snapshot fetch can take up to the 3 s image timeout.
                if (stopped() || !enabled(context) || !serverStillRegistered(context, server, currentToken, baseUrl, owner)) return true
                // The server-qualified id is the notification tag, so equal event ids from two
                // servers do not replace each other.
                if (publish(localized, server.qualify(alert.id), title, body, server.qualify(alert.id), policy.silent(minuteOfDay), image)) {
                    posted += alert.id
                    native.edit().putLong(category, now).apply()
                }
            }
            // The cursor and the trimmed posted set are saved together, and only after the whole
            // batch has been handled.
            native.edit().putLong(cursorKey, now).putStringSet(postedKey, posted.toList().takeLast(1_000).toSet()).apply()
            diagnostic(context, "OK")
            return true
        }
    }

    /**
     * All four fields must still match, so removing, re-logging or re-pointing a server during a
     * poll stops further posts.
     */
    private fun serverStillRegistered(context: Context, expected: FrigateServer, token: String?, server: String, owner: String): Boolean =
        FrigateServerStore(context).load().any { it.id == expected.id && it.token == token && it.baseUrl == server && it.username == owner }

    private fun cursorKey(server: String, owner: String): String = "notificationCursor:$server:$owner"

    /**
     * Android 13 and later use the per-app locales; older versions parse the "language" preference
     * as language tags. An empty list falls back to the system locales.
     */
    private fun localizedContext(context: Context): Context {
        val locales = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.getSystemService(LocaleManager::class.java).applicationLocales
        } else {
            LocaleList.forLanguageTags(
                context.getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE).getString("language", "").orEmpty(),
            )
        }
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocales(locales.takeIf { !it.isEmpty } ?: Resources.getSystem().configuration.locales)
        return context.createConfigurationContext(configuration)
    }

    /**
     * Creates all four sound and vibration combinations up front, so changing the preferences just
     * selects a different existing channel. Creating an existing id again only refreshes its name,
     * so the channel label follows the current language.
     */
    fun createChannel(context: Context) {
        if (DemoMode.active || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java)
        for (sound in listOf(false, true)) for (vibration in listOf(false, true)) {
            val id = "camera-alerts-${if (sound) "sound" else "quiet"}-${if (vibration) "vibrate" else "still"}-v2"
            val mode = context.getString(
                when {
                    sound && vibration -> R.string.alert_sound_vibration
                    sound -> R.string.alert_sound
                    vibration -> R.string.alert_vibration
                    else -> R.string.alert_silent
                },
            )
            val channel = NotificationChannel(
                id,
                "${context.getString(R.string.event_channel)} \u00B7 $mode",
                if (sound || vibration) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_LOW,
            )
            channel.enableVibration(vibration)
            if (vibration) channel.vibrationPattern = longArrayOf(0, 250, 120, 250)
            channel.setSound(
                if (sound) RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) else null,
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build(),
            )
            manager.createNotificationChannel(channel)
        }
    }

    /**
     * Returns false when notifications are off, when POST_NOTIFICATIONS is denied on Android 13
     * and later, when the target channel is blocked, or when notify throws.
     */
    private fun publish(
        context: Context,
        id: String,
        title: String,
        message: String,
        eventId: String?,
        quiet: Boolean = false,
        snapshot: Bitmap? = null,
    ): Boolean {
        if (!permitted(context)) return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false
        createChannel(context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            context.getSystemService(NotificationManager::class.java).getNotificationChannel(selectedChannel(context, quiet))
                ?.importance == NotificationManager.IMPORTANCE_NONE) return false
        val open = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        eventId?.let { open.putExtra(EVENT_ID, it) }
        // Each notification id gets its own request code, so FLAG_UPDATE_CURRENT does not
        // overwrite another alert's event extra.
        val pending = PendingIntent.getActivity(context, id.hashCode(), open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val privateMode = context.getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE).getBoolean("biometricLock", false)
        val settings = context.getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE)
        // Sound, vibration and priority on the builder only take effect before Android O; from O
        // on the channel's own settings govern.
        val builder = NotificationCompat.Builder(context, selectedChannel(context, quiet))
            .setSmallIcon(R.drawable.ic_bell).setContentTitle(title).setContentText(message).setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setContentIntent(pending)
            .setAutoCancel(true).setVisibility(if (privateMode) NotificationCompat.VISIBILITY_SECRET else NotificationCompat.VISIBILITY_PRIVATE)
            .setPriority(if (quiet) NotificationCompat.PRIORITY_LOW else NotificationCompat.PRIORITY_HIGH)
            .setSound(if (quiet || !settings.getBoolean("alertSound", true)) null else RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setVibrate(if (quiet || !settings.getBoolean("alertVibration", true)) longArrayOf(0) else longArrayOf(0, 250, 120, 250))
        // A snapshot replaces the big-text style, and the message is kept as the summary line.
        snapshot?.let { builder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(it).setSummaryText(message)) }
        val notification = builder.build()
        return runCatching {
            NotificationManagerCompat.from(context).notify(id, 0, notification)
            // alertLastDelivery changes only after notify returned without throwing.
            context.getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE).edit()
                .putLong("alertLastDelivery", System.currentTimeMillis()).apply()
            true
        }.getOrDefault(false)
    }

    /**
     * Records the outcome of the latest poll ("OK", "HTTP <code>", NETWORK or SOURCE) together
     * with when it happened.
     */
    fun diagnostic(context: Context, status: String) { context.getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE).edit()
        .putString("alertLastCheckStatus", status).putLong("alertLastCheck", System.currentTimeMillis()).apply() }

    private fun snapshot(server: String, token: String, id: String): Bitmap? = runCatching {
        val request = Request.Builder().url("${normalizeBaseUrl(server)}/api/events/${Uri.encode(id)}/snapshot.jpg?h=180").header("Authorization", "Bearer $token").build()
        imageClient.newCall(request).execute().use { result ->
            if (!result.isSuccessful) return@use null
            val source = result.body?.source() ?: return@use null
            // Asks for one byte more than 2 MiB. If the buffer holds at most 2,097,152 bytes, the
            // whole image arrived and is decoded; a larger body gives null.
            source.request(2_097_153)
            if (source.buffer.size <= 2_097_152) source.readByteArray().let { BitmapFactory.decodeByteArray(it, 0, it.size) } else null
        }
    }.getOrNull()
}

/**
 * Drops early, hidden-camera and already-posted alerts; the first of duplicate ids wins; oldest
 * first.
 */
fun newCameraAlerts(candidates: List<CameraAlert>, after: Double, hidden: Set<String>, posted: Set<String>): List<CameraAlert> =
    candidates
        .filter { it.startTime >= after && it.camera !in hidden && it.id !in posted }
        .distinctBy { it.id }
        .sortedBy { it.startTime }

/**
 * Unknown labels pass through unchanged; an empty label gets generic text.
 */
fun localizedAlertLabel(context: Context, value: String): String = when (value.lowercase()) {
    "person" -> context.getString(R.string.person)
    "vehicle", "car", "truck", "bus", "motorcycle", "bicycle" -> context.getString(R.string.vehicle)
    "cat", "dog", "bird", "animal" -> context.getString(R.string.animal)
    "motion" -> context.getString(R.string.motion)
    "doorbell" -> context.getString(R.string.provider_doorbell)
    "" -> context.getString(R.string.new_event)
    else -> value
}

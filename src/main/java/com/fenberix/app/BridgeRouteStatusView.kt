/*
 * Shows a small right-aligned label for a bridge connection's route and, while attached, polls the
 * bridge every five seconds on one background thread to decide which label to show. Each poll
 * checks that the stored accounts still hold a matching connection, reuses or creates a shared
 * session, requests the camera list, and maps the session's last route observation to a string
 * through bridgeRouteLabel. A generation counter tickets each poll, so work started under an older
 * ticket is dropped; it is bumped on attach, on detach and when an account is invalidated. The
 * session is guarded by the view's lock and closed when the view is hidden, detached or a poll
 * fails.
 */
package com.fenberix.app

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.DynamicDrawableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatTextView
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * A failed attempt, a null status or a status outside 2xx yields unavailable before the route is
 * looked at; for example, LOCAL with status 404 shows unavailable. Routes other than LOCAL,
 * EXTERNAL and P2P get the relay label.
 */
internal fun bridgeRouteLabel(observation: BridgeRouteObservation): Int {
    if (!observation.succeeded || observation.status !in 200..299) {
        return R.string.bridge_route_unavailable
    }
    return when (observation.route) {
        BridgeRoute.LOCAL -> R.string.bridge_route_local
        BridgeRoute.EXTERNAL -> R.string.bridge_route_external
        BridgeRoute.P2P -> R.string.bridge_route_p2p
        else -> R.string.bridge_route_relay
    }
}

internal class BridgeRouteStatusView(
    context: Context,
    private val connection: BridgeConnection,
    private val sessionFactory: (Context, BridgeConnection) -> BridgeRouteSession =
        { sessionContext, account -> BridgeRouteSession(sessionContext, account) },
) : AppCompatTextView(context) {
    // Written by the UI thread and read by the poller; while false, polls return at once but stay
    // scheduled.
    @Volatile private var visible = false
    // A poll keeps the value it captured at attach as its ticket, and its results count only while
    // the ticket still equals this value.
    @Volatile private var generation = 0
    // Shared by the poller and the UI thread; it is replaced or closed under synchronized(this).
    @Volatile private var session: BridgeRouteSession? = null
    // Kept so that detaching can stop the poller with shutdownNow.
    private var worker: ScheduledExecutorService? = null

    init {
        tag = "bridge-route-status"
        setTextSize(
            12f * Appearance.textScale(
                context.getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE)
                    .getString("textSize", null),
            ),
        )
        maxLines = 3
        // 128dp converted to pixels; with density 2 this is 256px.
        maxWidth = (128 * resources.displayMetrics.density).toInt()
        gravity = Gravity.END
        show(R.string.bridge_route_checking)
    }

    // For route labels the text is two spaces plus the heading: index 0 becomes the icon, and from
    // index 2 to the end the heading is tinted and bold. The detail is appended after the spans
    // are set, and SPAN_EXCLUSIVE_EXCLUSIVE keeps the spans from growing over it.
    private fun show(label: Int) {
        // Diagnostic labels are shown as plain text; only a confirmed route
        // gets a check badge and the verified heading.
        val plainLabel = label in listOf(
            R.string.bridge_route_unavailable,
            R.string.bridge_route_checking,
            R.string.ha_direct_new_qr,
        )
        // Base colour for the whole text; in the badge case the spans recolour only the heading.
        setTextColor(Palette.muted)
        if (plainLabel) {
            setText(label)
            contentDescription = text
        } else {
            val color = ConnectionHealthUi.color(DiagnosticState.Ok)
            val size = (18 * resources.displayMetrics.density).toInt()
            // An 18dp icon with the check inset 3dp per side; at density 2 this is 36px with the
            // check in the middle 24px.
            val inset = (3 * resources.displayMetrics.density).toInt()
            val halo = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.TRANSPARENT)
                setStroke(
                    resources.displayMetrics.density.toInt().coerceAtLeast(1),
                    color,
                )
            }
            val mark = AppCompatResources.getDrawable(
                context,
                R.drawable.ic_selection_check,
            )!!.mutate().also { it.setTint(color) }
            val icon = LayerDrawable(arrayOf(halo, mark)).apply {
                setLayerInset(1, inset, inset, inset, inset)
                // ImageSpan measures the drawable by its bounds, so they must be set.
                setBounds(0, 0, size, size)
            }
            val verified = context.getString(R.string.connections_verified)
            val detail = context.getString(label)
            setText(
                SpannableStringBuilder("  $verified").apply {
                    setSpan(
                        ImageSpan(icon, DynamicDrawableSpan.ALIGN_CENTER),
                        0,
                        1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                    )
                    setSpan(
                        ForegroundColorSpan(color),
                        2,
                        length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                    )
                    setSpan(
                        StyleSpan(Typeface.BOLD),
                        2,
                        length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                    )
                    append('\n').append(detail)
                },
            )
            // The image span adds no readable text, so heading and detail are spelled out for
            // accessibility.
            contentDescription = "$verified. $detail"
            // A polite live region announces later route changes; it is only set here, on the
            // first confirmed route.
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
    }

    // True only if a stored account matches endpoint, device id, token and direct profile. Any
    // error while loading counts as false, and callers then invalidate.
    private fun currentAccount(): Boolean {
        return runCatching {
            BridgeStore(context).load().any {
                it.endpoint == connection.endpoint &&
                    it.deviceId == connection.deviceId &&
                    it.token == connection.token &&
                    it.sameDirectProfile(connection)
            }
        }.getOrDefault(false)
    }

    private fun invalidateAccount(ticket: Int, executor: ScheduledExecutorService) {
        // A stale ticket returns at once, so invalidation happens at most once per generation.
        // Bumping the generation makes the other pending posts and polls for this ticket drop out.
        val current = synchronized(this) {
            if (ticket != generation) {
                return
            }
            session?.close()
            session = null
            generation += 1
            generation
        }
        // shutdown, not shutdownNow: the caller is usually running on this executor's own thread,
        // and only later runs are cancelled.
        executor.shutdown()
        post {
            // Shows unavailable only if nothing newer has bumped the generation since.
            if (current == generation && isAttachedToWindow) {
                show(R.string.bridge_route_unavailable)
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Each attach takes a new ticket, so polls from an earlier attach stop matching.
        generation += 1
        val ticket = generation
        visible = isShown
        // Without a direct profile there is nothing to probe; a prompt is shown and no poller
        // starts.
        if (connection.direct == null) {
            show(R.string.ha_direct_new_qr)
            return
        }
        show(R.string.bridge_route_checking)
        val executor = Executors.newSingleThreadScheduledExecutor()
        // Starts at once, with 5 seconds from the end of one run to the start of the next; runs on
        // the single thread never overlap.
        executor.scheduleWithFixedDelay({
            if (!visible || ticket != generation) return@scheduleWithFixedDelay
            var probe: BridgeRouteSession? = null
            try {
                // The account is checked again before the session, after it, after the request and
                // on the main thread, because any step may block while the account changes.
                if (!currentAccount()) {
                    invalidateAccount(ticket, executor)
                    return@scheduleWithFixedDelay
                }
                synchronized(this) {
                    // The catch block below handles this; its posted label is discarded by the
                    // ticket check.
                    if (ticket != generation) throw BridgeCancelled()
                    probe = session ?: sessionFactory(context.applicationContext, connection)
                        .also { session = it }
                }
                if (!currentAccount()) {
                    invalidateAccount(ticket, executor)
                    return@scheduleWithFixedDelay
                }
                // The lambda lets the request see that its ticket has gone stale.
                val reply = probe!!.get("/v1/cameras", 1024 * 1024) {
                    ticket != generation
                }
                if (!currentAccount()) {
                    invalidateAccount(ticket, executor)
                    return@scheduleWithFixedDelay
                }
                // The route comes from the session's last observation, not from the reply; a 2xx
                // reply with no observation still shows unavailable.
                val observation = probe!!.lastObservation
                val label = if (reply.status in 200..299 && observation != null) {
                    bridgeRouteLabel(observation)
                } else {
                    R.string.bridge_route_unavailable
                }
                post {
                    if (ticket == generation && isAttachedToWindow) {
                        if (!currentAccount()) {
                            invalidateAccount(ticket, executor)
                        } else {
                            show(label)
                        }
                    }
                }
            } catch (error: Exception) {
                // The failed session is closed and cleared only if it is still the shared one, so
                // the next poll builds a fresh one.
                probe?.close()
                synchronized(this) {
                    if (session === probe) session = null
                }
                if (!currentAccount()) {
                    invalidateAccount(ticket, executor)
                    return@scheduleWithFixedDelay
                }
                post {
                    if (ticket == generation && isAttachedToWindow) {
                        show(R.string.bridge_route_unavailable)
                    }
                }
                // Errors that connectionNeedsSettings accepts end polling; the label stays
                // unavailable until the next attach.
                if (connectionNeedsSettings(error)) {
                    executor.shutdown()
                }
            }
        }, 0, 5, TimeUnit.SECONDS)
        worker = executor
    }

    // Hiding closes the session but keeps the executor running. Runs skip while hidden, and a new
    // session is built once the view is visible again.
    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        visible = isVisible
        if (!isVisible) synchronized(this) {
            session?.close()
            session = null
        }
    }

    override fun onDetachedFromWindow() {
        // Bumping the generation under the lock makes in-flight polls and posted updates discard
        // their results before shutdownNow interrupts the worker.
        synchronized(this) {
            generation += 1
            session?.close()
            session = null
        }
        worker?.shutdownNow()
        worker = null
        super.onDetachedFromWindow()
    }
}

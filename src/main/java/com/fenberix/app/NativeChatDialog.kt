/*
 * Shows a chat view in a bottom-sheet dialog whose height is worked out on every measure pass. If
 * a drag has stretched the sheet, that stretched height is used; otherwise chatPanelHeight picks a
 * height from the chat view's preferred height, the screen height and the available height. The
 * handle row and its resize control switch detents through setExpanded, which also clears any
 * stretch. Window insets set the sheet's padding and the keyboard flag that onMeasure reads.
 * Between onStart and onStop, a layout listener on the host activity triggers a relayout whenever
 * the available height changes.
 */
package com.fenberix.app

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.ComponentDialog
import androidx.activity.OnBackPressedCallback
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import okhttp3.OkHttpClient

internal class NativeChatDialog(
    context: Context,
    private val server: FrigateServer,
    private val client: OkHttpClient,
    private val chatContext: NativeChatContext? = null,
) : ComponentDialog(context) {
    private var panel: SheetDragLayout? = null
    /**
     * When non-null, this height replaces the detent height in onMeasure, clipped to the current
     * cap; setExpanded clears it.
     */
    private var stretchedHeight: Int? = null
    /**
     * Sheet height at the start of the current drag, so every drag offset is added to one fixed
     * base instead of compounding.
     */
    private var stretchStartHeight: Int? = null
    private var chatView: NativeChatView? = null
    private var resize: ImageView? = null
    private var resizeControl: View? = null
    private var expanded = false
    /**
     * The host view and the listener are kept so onStop can remove the same listener from the same
     * tree it was added to.
     */
    private var heightHost: View? = null
    private var heightObserver: ViewTreeObserver.OnGlobalLayoutListener? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // An open search consumes the first back press. Otherwise this callback disables
                // itself and re-dispatches, so the press reaches the next callback or the
                // dispatcher's default. The finally block re-enables it for later presses.
                if (chatView?.closeSearchIfOpen() == true) return
                isEnabled = false
                try { onBackPressedDispatcher.onBackPressed() } finally { isEnabled = true }
            }
        })
        // Written by the insets listener and read in onMeasure, so a keyboard change takes effect
        // on the next layout pass.
        var keyboardShown = false
        // onMeasure reads handle, which is safe because measuring only starts after
        // setContentView, by which time handle is assigned below.
        lateinit var handle: FrameLayout
        val body = object : SheetDragLayout(context, { dismiss() }) {
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                val screen = resources.displayMetrics.heightPixels
                // Passes true only while the sheet is neither expanded nor stretched.
                val available = context.sheetAvailableHeight(!expanded && stretchedHeight == null)
                // With the keyboard up and under 180dp left, the handle row is hidden and the chat
                // view is told to compact.
                val compact = keyboardShown && available < dp(180)
                handle.visibility = if (compact) View.GONE else View.VISIBLE
                chatView?.compactForKeyboard(compact)
                val width = View.MeasureSpec.getSize(widthMeasureSpec)
                // The chat's own height, or 220dp if there is no chat view, plus the 44dp handle
                // row and the bottom inset padding.
                val preferred = (chatView?.preferredHeight(width) ?: dp(220)) + dp(44) + paddingBottom
                // A zero incoming size is treated as absent, so the screen height bounds the cap
                // instead.
                val incomingHeight = View.MeasureSpec.getSize(heightMeasureSpec).takeIf { it > 0 }
                val cap = minOf(incomingHeight ?: screen, available)
                super.onMeasure(
                    widthMeasureSpec,
                    View.MeasureSpec.makeMeasureSpec(
                        stretchedHeight?.coerceAtMost(cap)
                            ?: chatPanelHeight(screen, cap, preferred, expanded),
                        View.MeasureSpec.EXACTLY,
                    ),
                )
            }
        }.apply {
            tag = "chat-popup"
            orientation = LinearLayout.VERTICAL
            isFocusableInTouchMode = true
            background = GradientDrawable().apply {
                setColor(Palette.card)
                // Rounds the top-left and top-right corners to 36dp and leaves the bottom corners
                // square.
                cornerRadii = floatArrayOf(dp(36).toFloat(), dp(36).toFloat(), dp(36).toFloat(), dp(36).toFloat(), 0f, 0f, 0f, 0f)
            }
            // Clips children to the rounded outline so content cannot paint over the corners.
            clipToOutline = true
        }
        panel = body
            handle = FrameLayout(context).apply {
                tag = "chat-sheet-handle"
                isFocusable = true
                contentDescription = context.getString(R.string.sheet_resize)
                // Tapping anywhere on the handle toggles between the expanded and detent heights.
                setOnClickListener { setExpanded(!expanded) }
                addView(View(context).apply {
                    background = GradientDrawable().apply {
                        setColor(Palette.muted); cornerRadius = dp(2).toFloat()
                    }
                }, FrameLayout.LayoutParams(dp(36), dp(4), Gravity.CENTER))
            }
            resizeControl = FrameLayout(context).apply {
                tag = "chat-sheet-resize"
                isFocusable = true
                contentDescription = context.getString(R.string.activity_sheet_expand)
                foreground = ConnectionFormUi(context).pressFeedback(22)
                resize = ImageView(context).apply {
                    setImageResource(R.drawable.ic_fullscreen)
                    setColorFilter(Palette.text)
                }
                addView(resize, FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER))
                setOnClickListener { setExpanded(!expanded) }
            }
            // Places the 44dp resize target at the end of the handle row, inset 12dp.
            handle.addView(resizeControl!!, FrameLayout.LayoutParams(dp(44), dp(44), Gravity.END or Gravity.CENTER_VERTICAL).apply {
                marginEnd = dp(12)
            })
            body.addView(handle, LinearLayout.LayoutParams(-1, dp(44)))
            body.dragHandle = handle
            // These hooks let SheetDragLayout switch detents or stretch the sheet in response to
            // drags.
            body.expandSheet = { setExpanded(true) }
            body.collapseSheet = { setExpanded(false) }
            // While stretched, the sheet height follows the drag directly,
            // capped at the full available height.
            body.stretchSheet = { dragDown ->
                if (stretchStartHeight == null) stretchStartHeight = body.height
                val start = requireNotNull(stretchStartHeight)
                stretchedHeight = (start + dragDown.toInt())
                    .coerceAtMost(context.sheetAvailableHeight(false))
                body.requestLayout()
            }
            // Ending a stretch settles on a detent, which also discards the stretched height.
            body.finishStretch = { toExpanded -> setExpanded(toExpanded) }
        chatView = NativeChatView(context, server.baseUrl, server.token, server.username, nativeChatClient(context, server, client), { dismiss() }, chatContext)
            .apply { setBackgroundColor(Palette.card) }
        body.scrollView = chatView!!.messageScroll
        // Zero height with weight 1 makes the chat fill whatever height remains below the handle
        // row.
        body.addView(chatView!!, LinearLayout.LayoutParams(-1, 0, 1f))
        ViewCompat.setOnApplyWindowInsetsListener(body) { v, insets ->
            val system = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            keyboardShown = insets.isVisible(WindowInsetsCompat.Type.ime())
            // Side padding comes from the system bars, and bottom padding from whichever is
            // taller, the navigation bar or the keyboard. The insets are returned unconsumed.
            v.setPadding(system.left, 0, system.right, maxOf(system.bottom, ime.bottom))
            insets
        }
        setContentView(body)
        body.requestFocus()
        setCanceledOnTouchOutside(true)
        window?.run {
            // The window draws edge to edge, so the insets listener above handles all the padding.
            // FLAG_SECURE keeps the chat out of screenshots and non-secure displays.
            WindowCompat.setDecorFitsSystemWindows(this, false)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setGravity(Gravity.BOTTOM)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND or WindowManager.LayoutParams.FLAG_SECURE)
            setDimAmount(0.45f)
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            // The sheet animation is skipped when the reducedMotion setting is on.
            if (!context.getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE).getBoolean("reducedMotion", false)) {
                attributes = attributes.apply { windowAnimations = R.style.AppearanceSheetAnimation }
            }
        }
        // Makes the insets listener run with the current insets, so keyboardShown and the padding
        // are set before the first layout.
        ViewCompat.requestApplyInsets(body)
    }

    /**
     * Truncates toward zero; for example, 44 at density 2.625 gives 115.
     */
    private fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()

    // Clears any drag-stretched height so the sheet measures from its detent again.
    private fun setExpanded(value: Boolean) {
        expanded = value
        stretchedHeight = null
        stretchStartHeight = null
        panel?.expanded = value
        // Shows the reduce icon while expanded and the fullscreen icon otherwise, with a matching
        // description.
        resize?.setImageResource(if (value) R.drawable.ic_activity_sheet_reduce else R.drawable.ic_fullscreen)
        resizeControl?.contentDescription = context.getString(
            if (value) R.string.activity_sheet_reduce else R.string.activity_sheet_expand,
        )
        panel?.requestLayout()
    }

    override fun onStart() {
        super.onStart()
        // Full width; the height wraps the sheet, which sizes itself in onMeasure.
        window?.setLayout(-1, -2)
        window?.decorView?.let(TvRemoteSupport::install)
        // If no host activity is found, no layout listener is registered.
        heightHost = context.sheetHostActivity()?.window?.decorView
        // Relayout the sheet whenever the host's available height changes,
        // e.g. when the keyboard opens or closes.
        var cappedHeight = context.sheetAvailableHeight(!expanded)
        // Relayouts only when the available height actually changes, so the global-layout callback
        // does not trigger layouts on every pass.
        heightObserver = ViewTreeObserver.OnGlobalLayoutListener {
            val live = context.sheetAvailableHeight(!expanded)
            if (live != cappedHeight) {
                cappedHeight = live
                // The sheet is found by its "chat-popup" tag.
                if (isShowing) window?.decorView?.findViewWithTag<View>("chat-popup")?.requestLayout()
            }
        }
        heightHost?.viewTreeObserver?.addOnGlobalLayoutListener(heightObserver)
    }

    override fun onStop() {
        // Suspends the chat first. The listener is removed only if the observer is still alive,
        // and the fields are cleared so the next onStart registers a fresh listener.
        chatView?.suspendChat()
        heightObserver?.let { observer ->
            heightHost?.viewTreeObserver?.takeIf { it.isAlive }?.removeOnGlobalLayoutListener(observer)
        }
        heightObserver = null
        heightHost = null
        super.onStop()
    }

}

/**
 * Expanded fills all available height, never below 0. Otherwise the desired height is raised to at
 * least a third of the screen, then capped at the smaller of available height and 70% of the
 * screen. With screen 2000 and available 1200, a desired 500 gives 660 and a desired 1600 gives
 * 1200. Because the cap is applied last, available 400 gives 400.
 */
internal fun chatPanelHeight(screen: Int, available: Int, desired: Int, expanded: Boolean = false): Int =
    if (expanded) available.coerceAtLeast(0) else desired.coerceAtLeast((screen * 0.33f).toInt()).coerceAtMost(minOf(available, (screen * 0.7f).toInt()))

/**
 * Builds on the given client and adds the session interceptor. When the server has a local route,
 * it also turns off connection-failure retries and adds a LocalRouteInterceptor for that route
 * with the "/api/version" path.
 */
internal fun nativeChatClient(context: Context, server: FrigateServer, client: OkHttpClient): OkHttpClient = client
    .newBuilder()
    .apply {
        addInterceptor(FrigateSessionInterceptor.create(context, server))
        server.localRoute?.let { route ->
            retryOnConnectionFailure(false)
            addInterceptor(LocalRouteInterceptor.create(context, server.baseUrl, route, server.token, "/api/version"))
        }
    }.build()

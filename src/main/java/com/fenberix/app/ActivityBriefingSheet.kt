/*
 * Shows an activity briefing in a bottom sheet: summary sentences in a collapsible card,
 * text-to-speech playback of those sentences, a refresh control with an updated-at time, and an
 * optional embedded chat against one of several servers. The toolbar is built once and then
 * rearranged between narrow and wide layouts while it is measured. The footer hosts the chat and
 * sets its height on every measure pass. Work that finishes later (speech engine start-up,
 * utterance completion, refresh results, chat capability checks) is posted to the main thread and
 * checked against its own generation counter (request, refreshGeneration, chatGeneration), so
 * results that have been superseded are dropped. dismiss sets closed, which stops every later
 * step.
 */
package com.fenberix.app

import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.AudioAttributes
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import okhttp3.OkHttpClient
import java.util.Date

/**
 * sentences are both shown joined in the summary card and spoken. acknowledge runs after markRead
 * and after playback reaches the end. refreshActivity receives a completion callback that takes a
 * Result carrying a timestamp in milliseconds. cancelActivityRefresh is called every time
 * stopRefresh runs. The chat parameters let onStart probe servers and let showChat build a chat
 * view for the chosen one.
 */
internal class ActivityBriefingSheet(
    context: Context,
    private val summary: String,
    private val details: View,
    private var sentences: List<String>,
    private val acknowledge: () -> Unit,
    private val review: () -> Unit,
    private val chatServers: List<FrigateServer> = emptyList(),
    private val chatClient: ((FrigateServer) -> OkHttpClient)? = null,
    private val chatSourceValid: (FrigateServer) -> Boolean = { false },
    private val chatFactory: ((FrigateServer) -> NativeChatView)? = null,
    private val preferredChatServerId: String? = null,
    initialUpdatedAtMillis: Long = 0L,
    private val refreshActivity: (((Result<Long>) -> Unit) -> Unit)? = null,
    private val cancelActivityRefresh: () -> Unit = {}
) : SelectionBottomSheet(
    context,
    context.getString(R.string.activity_unified_title)
) {
    // Caps the collapsed sheet at 74% of the screen height in the footer's measure pass; a
    // 2000px-tall display gives at most 1480px.
    override val maxHeightFraction: Float = 0.74f
    override val themedCloseIcon: Boolean = true
    override val keepFooterAttached: Boolean = true

    // Created lazily by toggleSpeech. It is set back to null whenever it is shut down, so the next
    // play starts the engine again.
    private var engine: TextToSpeech? = null
    // Engine, utterance, refresh and capability callbacks can arrive off the main thread. They are
    // posted here so all state changes happen on the main thread, and dismiss clears every pending
    // post in one call.
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var play: ImageButton
    private lateinit var voiceControls: View
    private lateinit var footerControls: View
    // Prepared with the sentences and the engine's maximum input length. It then hands out one
    // utterance per request number and is told of each completion.
    private val speechProgress = ActivitySpeechProgress()
    // speaking means an utterance is in flight. ready means the engine has a voice set.
    // initializing covers the time between creating the engine and its init callback.
    private var speaking = false
    private var ready = false
    private var initializing = false
    private var closed = false
    // Speech generation number. Each speak call increments it and uses it as the utterance id, and
    // every stop, pause or reset also increments it. Any init callback, onDone or onError carrying
    // an older value is then ignored.
    private var request = 0
    // False while the caller shows a different view through showSummaryControls. Speech, refresh
    // controls and chat are hidden or refused until it is true again.
    private var showingSummary = true
    private var summaryPeriod = LocalEventPeriod.Last24Hours
    private var resizeButton: View? = null
    private var resizeIcon: ImageView? = null
    private var resizeLabel: TextView? = null
    private var refreshToolbar: View? = null
    private var periodControl: View? = null
    private var periodHost: FrameLayout? = null
    private var refreshButton: View? = null
    private var refreshIcon: ImageView? = null
    private var refreshLabel: TextView? = null
    private var refreshTime: TextView? = null
    private var refreshError: TextView? = null
    private var refreshAnimator: ObjectAnimator? = null
    private var refreshing = false
    // Incremented by both beginRefresh and stopRefresh. A refresh result is applied only if its
    // captured value still matches.
    private var refreshGeneration = 0
    private lateinit var status: TextView
    // Back action supplied when leaving summary mode; summaryBack runs it.
    private var returnToSummary: (() -> Unit)? = null
    private lateinit var chatHost: LinearLayout
    private var embeddedChat: NativeChatView? = null
    private var selectedChatServer: FrigateServer? = null
    // Kept so dismiss can also close the server picker sheet if it is open.
    private var serverChoices: SelectionBottomSheet? = null
    // Incremented on every onStart, onStop and dismiss, so capability results from an earlier
    // start cycle are discarded.
    private var chatGeneration = 0
    // Servers whose capability check came back supported during the current start cycle, in the
    // order the results arrived.
    private val supportedServers = mutableListOf<FrigateServer>()
    // Cancel actions for in-flight capability checks. onStop and dismiss run and then clear them.
    private val capabilityCalls = mutableListOf<() -> Unit>()

    // Id of the server whose chat is currently embedded, or null if no chat has been shown.
    internal val selectedServerId: String?
        get() = selectedChatServer?.id

    internal fun updateSummaryPeriod(period: LocalEventPeriod) {
        summaryPeriod = period
    }

    // Negative starting values are clamped to 0, and 0 shows the "unknown" text. Only a positive
    // timestamp from a successful refresh replaces it.
    internal var updatedAtMillis: Long = initialUpdatedAtMillis.coerceAtLeast(0L)
        private set

    // The view is stored so createSheetToolbar can attach it if the host does not exist yet. A
    // view can have only one parent, so it is removed from its old parent first; otherwise addView
    // would throw.
    internal fun setSummaryPeriodControl(view: View) {
        periodControl = view
        periodHost?.apply {
            removeAllViews()
            view.parent.let { parent ->
                (parent as? android.view.ViewGroup)?.removeView(view)
            }
            addView(
                view,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )
            )
        }
    }

    override fun availableSheetHeight(): Int =
        context.sheetAvailableHeight(false)

    // While the summary is shown, the chat view tagged "chat-composer" is returned as the compact
    // header host; in other modes none is returned.
    override fun compactHeaderHost(): ViewGroup? =
        if (showingSummary) embeddedChat?.findViewWithTag<ViewGroup>("chat-composer") else null

    // Resize button in the sheet header. A click flips isSheetExpanded, and
    // onSheetExpansionChanged then updates its icon and text to match.
    override fun createHeaderAccessory(): View = LinearLayout(context).apply {
        resizeButton = this
        tag = "activity-sheet-resize"
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(44)
        isClickable = true
        isFocusable = true
        setPadding(dp(8), 0, dp(8), 0)
        background = GradientDrawable().apply {
            setColor(Palette.card)
            cornerRadius = dp(10).toFloat()
            setStroke(dp(1), Palette.muted)
        }
        resizeIcon = ImageView(context).apply {
            setImageResource(R.drawable.ic_fullscreen)
            setColorFilter(Palette.text)
        }.also { addView(it, LinearLayout.LayoutParams(dp(16), dp(16)).apply {
            marginEnd = dp(6)
        }) }
        resizeLabel = ConnectionFormUi(context)
            .text(context.getString(R.string.activity_sheet_expand), 12, Palette.text)
            .apply { maxLines = 2 }
            .also { addView(it, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )) }
        setOnClickListener {
            isSheetExpanded = !isSheetExpanded
        }
    }

    // Besides swapping the label and icon, this asks the chat host to lay out again. The footer's
    // measure pass takes a different sheet height when the sheet is expanded, so the chat height
    // has to be recomputed.
    override fun onSheetExpansionChanged(expanded: Boolean) {
        val description = context.getString(
            if (expanded) R.string.activity_sheet_reduce
            else R.string.activity_sheet_expand
        )
        resizeLabel?.text = description
        resizeButton?.contentDescription = description
        resizeIcon?.setImageResource(
            if (expanded) R.drawable.ic_activity_sheet_reduce
            else R.drawable.ic_fullscreen
        )
        if (::chatHost.isInitialized) chatHost.requestLayout()
    }

    // The dispatcher asks the most recently added enabled callback first, so the search-closing
    // callback below runs before summaryBack.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onBackPressedDispatcher.addCallback(this, summaryBack)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // An open chat search takes the back press and closes; nothing else happens.
                if (embeddedChat?.closeSearchIfOpen() == true) return
                // This callback disables itself and dispatches again, so summaryBack or the
                // default handling gets the press. The finally block turns it back on even if that
                // handling throws.
                isEnabled = false
                try { onBackPressedDispatcher.onBackPressed() } finally { isEnabled = true }
            }
        })
        // FLAG_SECURE keeps the window's content out of screenshots and off non-secure displays.
        window?.apply { addFlags(WindowManager.LayoutParams.FLAG_SECURE) }
        // With ADJUST_RESIZE the keyboard shrinks the window, which sets off a new footer measure
        // pass that resizes the chat.
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }

    // A back action is kept only when leaving summary mode, and summaryBack is enabled only while
    // one exists. Returning to summary mode does not restore the cleared sentences; the caller has
    // to call updateSentences again.
    internal fun showSummaryControls(summaryMode: Boolean, back: (() -> Unit)? = null) {
        if (closed) return
        showingSummary = summaryMode
        returnToSummary = if (summaryMode) null else back
        summaryBack.isEnabled = returnToSummary != null
        if (!summaryMode) {
            // Any refresh in progress is cancelled and its spinner reset, because the refresh
            // toolbar is about to be hidden.
            if (refreshing) {
                stopRefresh()
                renderRefresh()
            }
            // Clearing the sentences also stops speech and shuts down the engine through
            // updateSentences.
            updateSentences(emptyList())
            embeddedChat?.suspendChat()
        }
        if (::voiceControls.isInitialized) {
            voiceControls.visibility = if (summaryMode) View.VISIBLE else View.GONE
        }
        if (::footerControls.isInitialized) {
            footerControls.visibility = if (summaryMode) View.VISIBLE else View.GONE
        }
        if (::chatHost.isInitialized) {
            // The chat section is shown only in summary mode, and only once a chat has actually
            // been embedded.
            chatHost.visibility = if (summaryMode && embeddedChat != null) {
                View.VISIBLE
            } else View.GONE
        }
        refreshToolbar?.visibility = if (summaryMode) View.VISIBLE else View.GONE
    }

    // Incrementing request makes any pending engine init callback or utterance completion stale.
    // The engine is fully shut down, so the next play creates a new one.
    internal fun updateSentences(next: List<String>) {
        if (closed) return
        request++
        engine?.stop()
        engine?.shutdown()
        engine = null
        ready = false
        initializing = false
        speaking = false
        speechProgress.reset()
        // toList stores a separate list, so later changes the caller makes to its own list do not
        // change what is shown or spoken.
        sentences = next.toList()
        renderSummaryCard()
        if (::play.isInitialized) {
            // The play button stays disabled while a refresh is running; beginRefresh sets
            // refreshing before it calls this method.
            play.isEnabled = !refreshing
            updateSpeech()
        }
    }

    // Starts expanded. beginConversation collapses it, and the card header toggles it.
    private var summaryExpanded = true

    private var summaryText: TextView? = null
    private var summaryToggle: View? = null
    private var summaryChevron: ImageView? = null

    // Sentences are joined with single spaces. When collapsed, the text is hidden and the chevron
    // sits at 0° instead of 180°.
    private fun renderSummaryCard() {
        summaryText?.apply {
            text = sentences.joinToString(" ")
            visibility = if (summaryExpanded) View.VISIBLE else View.GONE
        }
        summaryToggle?.contentDescription = context.getString(
            if (summaryExpanded) {
                R.string.activity_summary_hide
            } else {
                R.string.activity_summary_show
            }
        )
        summaryChevron?.rotation = if (summaryExpanded) 180f else 0f
    }

    // Runs when the embedded chat reports that a conversation has started. The summary is
    // collapsed and the sheet expanded to give the chat room. Nothing happens outside summary
    // mode.
    private fun beginConversation() {
        if (closed || !showingSummary) return
        summaryExpanded = false
        renderSummaryCard()
        isSheetExpanded = true
    }

    // Decorative wave icon, hidden from accessibility services.
    override fun createLeadingHeaderView(): View =
        ImageView(context).apply {
            tag = "activity-header-wave"
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            setImageResource(R.drawable.ic_activity_wave)
            setColorFilter(Palette.accent)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            setPadding(dp(4), 0, dp(4), 0)
        }

    // Builds the refresh toolbar in order: the period and refresh row, the updated-at line, the
    // compact summary card with its play action, and the error line. A closure then moves these
    // views between narrow and wide arrangements from inside onMeasure.
    override fun createSheetToolbar(): View {
        val formUi = ConnectionFormUi(context)
        lateinit var toolbar: LinearLayout
        // Starts as null, so the first measure pass always applies one of the two layouts.
        var wideLayout: Boolean? = null
        var applyResponsiveLayout: ((Boolean) -> Unit)? = null
        toolbar = object : LinearLayout(context) {
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                // Width is converted to dp. For example, 1280px at density 2.0 is 640dp, which
                // with landscape orientation selects the side-by-side layout.
                val wide = MeasureSpec.getSize(widthMeasureSpec) /
                    resources.displayMetrics.density >= 600f &&
                    resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                // Children are rearranged before super.onMeasure, so the new arrangement is the
                // one that gets measured.
                applyResponsiveLayout?.invoke(wide)
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            }
        }.apply {
            // Stored so showSummaryControls and the footer measure pass can hide the whole
            // toolbar.
            refreshToolbar = this
            tag = "activity-refresh-toolbar"
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), 0, dp(16), dp(8))
        }
        LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            FrameLayout(context).apply {
                tag = "activity-summary-period-host"
                periodHost = this
            }.also { host ->
                addView(
                    host,
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                        .apply { marginEnd = dp(8) }
                )
                // Attaches a period control that was supplied before this host existed.
                periodControl?.let { control ->
                    control.parent.let { parent ->
                        (parent as? android.view.ViewGroup)?.removeView(control)
                    }
                    host.addView(
                        control,
                        FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT
                        )
                    )
                }
            }
            LinearLayout(context).apply {
                refreshButton = this
                tag = "activity-refresh-button"
                gravity = Gravity.CENTER_VERTICAL
                // Both the refresh button and the updated-at line are hidden when no refresh
                // action was supplied.
                visibility = if (refreshActivity == null) View.GONE else View.VISIBLE
                isClickable = true
                isFocusable = true
                minimumHeight = dp(44)
                setPadding(dp(10), 0, dp(10), 0)
                background = formUi.outline()
                ImageView(context).apply {
                    tag = "activity-refresh-icon"
                    setImageResource(R.drawable.ic_refresh)
                    setColorFilter(Palette.text)
                }.also { icon ->
                    refreshIcon = icon
                    addView(icon, LinearLayout.LayoutParams(dp(16), dp(16)).apply {
                        marginEnd = dp(5)
                    })
                }
                formUi.text(
                    context.getString(R.string.activity_refresh),
                    12,
                    Palette.text
                ).apply {
                    tag = "activity-refresh-label"
                    maxLines = 2
                }.also { label ->
                    refreshLabel = label
                    addView(label)
                }
                contentDescription = context.getString(R.string.activity_refresh)
                setOnClickListener { beginRefresh() }
            }.also {
                addView(it, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ))
            }
        }.also { row ->
            toolbar.addView(row, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ))
        }

        refreshTime = formUi.text(updateTimeText(), 11, Palette.muted).apply {
            tag = "activity-updated-at"
            setPadding(dp(2), dp(5), 0, dp(9))
            visibility = if (refreshActivity == null) View.GONE else View.VISIBLE
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }.also { toolbar.addView(it) }

        LinearLayout(context).apply {
            tag = "activity-summary-compact"
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), dp(4), dp(12), dp(8))
            background = GradientDrawable().apply {
                setColor(Palette.surface)
                cornerRadius = dp(16).toFloat()
            }
            LinearLayout(context).apply {
                summaryToggle = this
                tag = "activity-summary-toggle"
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = dp(44)
                isClickable = true
                isFocusable = true
                foreground = formUi.pressFeedback(12)
                ImageView(context).apply {
                    setImageResource(R.drawable.ic_activity_wave)
                    setColorFilter(Palette.muted)
                    importantForAccessibility =
                        View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }.also {
                    addView(it, LinearLayout.LayoutParams(dp(22), dp(22))
                        .apply { marginEnd = dp(10) })
                }
                formUi.text(
                    context.getString(R.string.activity_summary_fold_title),
                    13,
                    Palette.text
                ).apply {
                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                }.also { addView(it, LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f
                )) }
                summaryChevron = ImageView(context).apply {
                    setImageResource(R.drawable.ic_connection_expand)
                    setColorFilter(Palette.muted)
                    importantForAccessibility =
                        View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }.also { addView(it, LinearLayout.LayoutParams(dp(20), dp(20))) }
                setOnClickListener {
                    summaryExpanded = !summaryExpanded
                    renderSummaryCard()
                }
            }.also { addView(it, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )) }
            // Four lines in the narrow layout; the wide layout cuts this to one line.
            formUi.text(sentences.joinToString(" "), 13, Palette.text).apply {
                tag = "activity-summary-text"
                maxLines = 4
                ellipsize = TextUtils.TruncateAt.END
                setPadding(dp(32), 0, 0, dp(8))
            }.also { summaryText = it }.also { addView(it, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )) }
            LinearLayout(context).apply {
                tag = "activity-summary-card-actions"
            }.also { actions ->
                addView(actions, LinearLayout.LayoutParams(
                    dp(120),
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { marginStart = dp(32) })
                // The actions container is passed as root. findViewWithTag also matches the root
                // view itself, so the play pill is built straight into this card.
                bindSummaryActions(actions)
            }
        }.also { card ->
            toolbar.addView(card, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ))
        }

        refreshError = formUi.text(
            context.getString(R.string.activity_refresh_failed),
            12,
            Palette.muted
        ).apply {
            tag = "activity-refresh-error"
            visibility = View.GONE
            setPadding(0, dp(4), 0, 0)
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }.also { toolbar.addView(it) }

        // Captured while the period row is still child 0; once the wide layout is applied, index 0
        // holds a different view.
        val periodRow = toolbar.getChildAt(0)
        val updatedInfo = requireNotNull(refreshTime)
        val summaryCard = requireNotNull(
            toolbar.findViewWithTag<LinearLayout>("activity-summary-compact")
        )
        val playAction = requireNotNull(
            summaryCard.findViewWithTag<View>("activity-summary-card-actions")
        )
        val summaryHeader = requireNotNull(summaryToggle as? LinearLayout)
        // Runs only when the layout changes. In the wide layout the play pill sits in the card
        // header and the card sits beside the period column at a 0.43 to 0.57 weight split. The
        // narrow layout restores the stacked order and the original padding.
        applyResponsiveLayout = { wide ->
            if (wide != wideLayout) {
                wideLayout = wide
                val managedViews = listOf(periodRow, updatedInfo, summaryCard, playAction)
                // The play action sits inside the card or the card header, not directly in the
                // toolbar, so toolbar.removeAllViews would not free it. Each managed view is
                // detached from its current parent first so the addView calls below do not throw.
                managedViews.forEach { view -> (view.parent as? android.view.ViewGroup)?.removeView(view) }
                toolbar.removeAllViews()
                if (wide) {
                    val playLayout = LinearLayout.LayoutParams(dp(112),
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        marginStart = dp(8)
                        marginEnd = dp(8)
                    }
                    // Inserting at childCount - 1 places the pill before the last child. With the
                    // wave icon, title and chevron (three children), it goes in at index 2, just
                    // before the chevron.
                    summaryHeader.addView(
                        playAction, summaryHeader.childCount - 1, playLayout
                    )
                    summaryCard.setPadding(dp(12), 0, dp(12), 0)
                    summaryText?.apply {
                        maxLines = 1
                        setPadding(dp(32), 0, 0, 0)
                    }
                    LinearLayout(context).apply { gravity = Gravity.TOP }.also { row ->
                        LinearLayout(context).apply {
                            orientation = LinearLayout.VERTICAL
                            addView(periodRow, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                            ))
                            addView(updatedInfo, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                            ))
                        }.also { times ->
                            row.addView(times, LinearLayout.LayoutParams(
                                0,
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                0.43f
                            ))
                        }
                        row.addView(summaryCard, LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            0.57f
                        ).apply { marginStart = dp(12) })
                        toolbar.addView(
                            row,
                            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                            )
                        )
                    }
                } else {
                    summaryCard.setPadding(dp(12), dp(4), dp(12), dp(8))
                    summaryText?.apply {
                        maxLines = 4
                        setPadding(dp(32), 0, 0, dp(8))
                    }
                    summaryCard.addView(
                        playAction,
                        LinearLayout.LayoutParams(
                            dp(120),
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        ).apply { marginStart = dp(32) }
                    )
                    toolbar.addView(periodRow, LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ))
                    toolbar.addView(updatedInfo, LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ))
                    toolbar.addView(summaryCard, LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ))
                }
                // The error line is always added back as the last child, whatever the layout.
                refreshError?.let(toolbar::addView)
            }
        }
        renderSummaryCard()
        return toolbar
    }

    // The time is formatted with the device's 12- or 24-hour setting.
    private fun updateTimeText(): String =
        if (updatedAtMillis > 0L) {
            context.getString(
                R.string.activity_updated_at,
                DateFormat.getTimeFormat(context).format(Date(updatedAtMillis))
            )
        } else {
            context.getString(R.string.activity_update_unknown)
        }

    // The spinner is always cancelled and the icon reset to 0°. It restarts only while refreshing,
    // and only if the reducedMotion setting is off; one full turn takes 900 ms and repeats without
    // end.
    private fun renderRefresh() {
        refreshButton?.isEnabled = !refreshing
        refreshButton?.contentDescription = context.getString(
            if (refreshing) R.string.activity_refreshing else R.string.activity_refresh
        )
        refreshLabel?.setText(
            if (refreshing) R.string.activity_refreshing else R.string.activity_refresh
        )
        refreshLabel?.setTextColor(if (refreshing) Palette.muted else Palette.text)
        refreshTime?.text = updateTimeText()
        refreshIcon?.setImageResource(
            if (refreshing) R.drawable.ic_activity_refresh_busy
            else R.drawable.ic_refresh
        )
        refreshIcon?.setColorFilter(if (refreshing) Palette.accent else Palette.text)
        refreshAnimator?.cancel()
        refreshAnimator = null
        refreshIcon?.rotation = 0f
        // The setting is read on every render, so a change takes effect at the next refresh.
        if (refreshing && !context.getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE)
                .getBoolean("reducedMotion", false)
        ) {
            refreshIcon?.let { icon ->
                refreshAnimator = ObjectAnimator.ofFloat(icon, "rotation", 0f, 360f).apply {
                    duration = 900L
                    repeatCount = ObjectAnimator.INFINITE
                    interpolator = LinearInterpolator()
                    start()
                }
            }
        }
    }

    // Calls made while closed, already refreshing or not showing are ignored, as are calls when no
    // refresh action exists.
    private fun beginRefresh() {
        if (closed || refreshing || !isShowing) return
        val refresh = refreshActivity ?: return
        refreshing = true
        refreshError?.visibility = View.GONE
        // Passing the same sentences again stops any speech and tears down the engine. Because
        // refreshing is already true, the play button is disabled as well.
        updateSentences(sentences)
        val generation = ++refreshGeneration
        renderRefresh()
        refresh { result ->
            handler.post {
                // The result is dropped if the sheet has closed or hidden, if a newer refresh
                // began, or if stopRefresh has run since this refresh started.
                if (closed || !isShowing || generation != refreshGeneration || !refreshing) {
                    return@post
                }
                refreshing = false
                if (::play.isInitialized) play.isEnabled = true
                // A timestamp of 0 or below keeps the previous time. A failure shows the error
                // line, which stays visible until the next refresh starts.
                result.onSuccess { timestamp ->
                    if (timestamp > 0L) updatedAtMillis = timestamp
                }
                if (result.isFailure) refreshError?.visibility = View.VISIBLE
                renderRefresh()
            }
        }
    }

    // Incrementing the generation makes any late result be ignored. This method does not redraw
    // the controls, so callers that need the idle look call renderRefresh themselves.
    // cancelActivityRefresh runs even when no refresh is in progress.
    private fun stopRefresh() {
        refreshGeneration++
        refreshing = false
        refreshAnimator?.cancel()
        refreshAnimator = null
        cancelActivityRefresh()
    }

    override fun createSheetContent(): View =
        FrameLayout(context).apply {
            tag = "activity-audio-only-content"
        }

    // By default it looks in details; if no container with the tag exists, it returns and creates
    // nothing. footerControls and voiceControls both point to the same pill. Clicking the pill,
    // the play icon or the status text all toggle speech.
    internal fun bindSummaryActions(root: View = details) {
        val actions = root.findViewWithTag<LinearLayout>("activity-summary-card-actions") ?: return
        actions.removeAllViews()
        LinearLayout(context).apply {
            tag = "activity-summary-footer"
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(44)
            setPadding(dp(5), 0, dp(8), 0)
            background = GradientDrawable().apply {
                setColor(Palette.accent)
                cornerRadius = dp(18).toFloat()
            }
        }.also { controls ->
            actions.addView(controls, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ))
            footerControls = controls

            voiceControls = controls.apply {
                visibility = if (showingSummary) View.VISIBLE else View.GONE
                tag = "activity-summary-voice-controls"
                isFocusable = true
                isClickable = true
                contentDescription = context.getString(R.string.activity_listen)
                setOnClickListener { toggleSpeech() }
            }
            // The 48×52 size from control is replaced by a narrower 28×44 slot inside the pill.
            play = control(R.drawable.ic_volume, R.string.activity_listen, ::toggleSpeech).apply {
                tag = "activity-summary-play"
                layoutParams = LinearLayout.LayoutParams(dp(28), dp(44))
                setPadding(dp(4), dp(12), dp(4), dp(12))
                setColorFilter(Color.WHITE)
            }.also(controls::addView)
            status = ConnectionFormUi(context)
                .text(context.getString(R.string.activity_listen_short), 12, Color.WHITE)
                .apply {
                    tag = "activity-summary-status"
                    maxLines = 2
                    ellipsize = TextUtils.TruncateAt.END
                    setOnClickListener { toggleSpeech() }
                }.also {
                    controls.addView(
                        it,
                        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    )
                }
        }
    }

    // Closes the sheet before reporting the briefing as read.
    internal fun markRead() {
        dismiss()
        acknowledge()
    }

    override fun createSheetFooter(): View = object : LinearLayout(context) {
        // Fits the embedded chat into the height left by the sheet and the other footer rows.
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // Below dp(300) of available height, the resize button and the refresh toolbar are
            // hidden and the chat is treated as a short sheet.
            val available = availableSheetHeight()
            resizeButton?.visibility = if (available < dp(300)) View.GONE else View.VISIBLE
            refreshToolbar?.visibility =
                if (showingSummary && available >= dp(300)) View.VISIBLE else View.GONE
            embeddedChat?.let { chat ->
                val shortSheet = available < dp(300)
                // Adds up the height of every visible child other than the chat, including
                // margins, so the chat can take whatever is left.
                var usedHeight = paddingTop + paddingBottom
                for (index in 0 until childCount) {
                    val child = getChildAt(index)
                    if (child === chat || child.visibility == View.GONE) continue
                    // A layout height of 0 or more is an exact size. MATCH_PARENT and WRAP_CONTENT
                    // are negative and are measured unbounded instead.
                    val fixedHeight = child.layoutParams.height.takeIf { it >= 0 }
                    child.measure(
                        widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(
                            fixedHeight ?: 0,
                            if (fixedHeight != null) MeasureSpec.EXACTLY else MeasureSpec.UNSPECIFIED
                        )
                    )
                    usedHeight += child.measuredHeight
                    (child.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                        usedHeight += it.topMargin + it.bottomMargin
                    }
                }
                // Keeps dp(96) back for the rest of the sheet, but never drops below dp(48).
                val remaining = (available - dp(96) - usedHeight).coerceAtLeast(dp(48))
                val preferred = chat.preferredHeight(MeasureSpec.getSize(widthMeasureSpec))
                val sheetHeight = if (isSheetExpanded) {
                    available
                } else {
                    minOf(available, (resources.displayMetrics.heightPixels * maxHeightFraction).toInt())
                }
                // The budget starts from the sheet height. When the parent gives a bounded height
                // spec, the smaller of the two is used.
                val budget = footerHeightBudget(
                    if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                        minOf(sheetHeight, MeasureSpec.getSize(heightMeasureSpec))
                    } else sheetHeight
                )
                // In summary mode the chat fills the budget minus the other rows; a budget of 700
                // with 50 used gives 650. In other modes the smallest cap wins: dp(260), the
                // chat's preferred height, 48% of the available height, the remaining space, or
                // the budget less dp(64). No case goes below dp(48).
                val chatHeight = if (showingSummary) {
                    (budget - usedHeight).coerceAtLeast(dp(48))
                } else {
                    minOf(
                        dp(260),
                        preferred,
                        (available * 0.48f).toInt(),
                        remaining,
                        budget - usedHeight - dp(64)
                    ).coerceAtLeast(dp(48))
                }
                // The chat switches to its compact form on a short sheet, or when its height falls
                // below dp(240) in summary mode or dp(150) otherwise.
                chat.compactForKeyboard(
                    shortSheet || chatHeight < dp(if (showingSummary) 240 else 150)
                )
                findViewWithTag<View>("activity-chat-server")?.visibility =
                    if (shortSheet) View.GONE else View.VISIBLE
                // The new height is written only when it changed; super.onMeasure below then
                // measures the chat at that height.
                if (chat.layoutParams.height != chatHeight) {
                    chat.layoutParams.height = chatHeight
                }
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }.apply {
        // The divider always stays at index 0. updateServerPicker inserts at index 1, and showChat
        // removes everything from index 1 onward.
        chatHost = this
        tag = "activity-chat-section"
        orientation = LinearLayout.VERTICAL
        visibility = View.GONE
        setBackgroundColor(Palette.card)
        setPadding(0, dp(8), 0, dp(8))
        View(context).apply { setBackgroundColor(Palette.border) }.also { divider ->
            addView(divider, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(1)
            ).apply {
                marginStart = dp(20)
                marginEnd = dp(20)
            })
        }
    }

    override fun onStart() {
        super.onStart()
        // A new generation is started for this cycle and previous results are cleared, so checks
        // from an earlier start cannot add servers.
        val generation = ++chatGeneration
        supportedServers.clear()
        // Counts checks that have not finished yet. Servers that are invalid or skipped because
        // the sheet is closed are counted down at once.
        var pending = chatServers.size
        chatServers.forEach { server ->
            if (closed || !chatSourceValid(server)) {
                pending--
                return@forEach
            }
            val client = chatClient?.invoke(server) ?: return@forEach
            val call = NativeChatCapability(client).check(server) { supported ->
                handler.post {
                    if (closed || !isShowing || generation != chatGeneration) return@post
                    // Once a chat is embedded, later results only refresh the server picker.
                    pending--
                    if (supported && chatSourceValid(server)) supportedServers.add(server)
                    if (embeddedChat != null) {
                        updateServerPicker()
                    } else {
                        val preferred = supportedServers.firstOrNull {
                            it.id == preferredChatServerId
                        }
                        // The preferred server is shown as soon as its check succeeds. With no
                        // preference, the first supported server is shown right away. With a
                        // preference that has not yet come back supported, the fallback waits
                        // until pending reaches 0.
                        if (preferred != null) {
                            showChat(preferred)
                        } else if (preferredChatServerId == null || pending == 0) {
                            supportedServers.firstOrNull()?.let(::showChat)
                        }
                    }
                }
            }
            // Registered so onStop and dismiss can cancel the check if it is still running.
            capabilityCalls.add { call.cancel() }
        }
    }

    // The picker appears only when at least two servers are supported; otherwise any existing
    // picker is hidden. It is created once at index 1, just after the divider. Later calls only
    // update the selected name it shows.
    private fun updateServerPicker() {
        val host = chatHost
        val existing = host.findViewWithTag<View>("activity-chat-server")
        if (supportedServers.size < 2) {
            existing?.visibility = View.GONE
            return
        }
        if (existing == null) {
            host.addView(
                ConnectionFormUi(context).action(
                    "${selectedChatServer?.name.orEmpty()}  ▾",
                    false
                ) {
                    val list = LinearLayout(context).apply {
                        orientation = LinearLayout.VERTICAL
                    }
                    val choices = SelectionBottomSheet(
                        context,
                        context.getString(R.string.frigate_chat_server),
                        list
                    )
                    serverChoices = choices
                    // Servers are checked again when the list opens, so one that has stopped being
                    // valid since its check is left out.
                    supportedServers.filter(chatSourceValid).forEach { server ->
                        list.addView(
                            ConnectionFormUi(context).action(server.name, false) {
                                choices.dismiss()
                                showChat(server)
                            }
                        )
                    }
                    choices.show()
                }.apply { tag = "activity-chat-server" },
                1
            )
            return
        }
        existing.visibility = View.VISIBLE
        (existing as? TextView)?.text = "${selectedChatServer?.name.orEmpty()}  ▾"
    }

    // The old chat is detached from the sheet's nested scrolling and suspended. All children
    // except the divider are removed, which also removes the picker, so updateServerPicker adds it
    // back below.
    private fun showChat(server: FrigateServer) {
        window?.decorView?.findViewWithTag<SheetDragLayout>("selection-sheet")
            ?.nestedScrollView = null
        embeddedChat?.suspendChat()
        embeddedChat = null
        val host = chatHost
        while (host.childCount > 1) host.removeViewAt(1)
        host.visibility = View.GONE
        // If the sheet is closed, the server is invalid, or no factory exists, the chat section
        // stays hidden and empty.
        if (closed || !chatSourceValid(server)) return
        val chat = chatFactory?.invoke(server) ?: return
        selectedChatServer = server
        embeddedChat = chat
        window?.decorView?.findViewWithTag<SheetDragLayout>("selection-sheet")
            ?.nestedScrollView = chat.messageScroll
        chat.onConversationStarted = { beginConversation() }
        updateServerPicker()
        val screenHeightDp = (context.resources.displayMetrics.heightPixels /
            context.resources.displayMetrics.density).toInt()
        // Starting height is 40% of the screen height, kept between 180 and 260 before scaling. An
        // 800-tall screen gives 320, capped to 260; a 400-tall screen gives 160, raised to 180.
        // The footer's measure pass then replaces this height.
        val chatHeight = dp(minOf(260, (screenHeightDp * 0.4f).toInt()).coerceAtLeast(180))
        host.addView(
            chat,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                chatHeight
            )
        )
        host.visibility = if (showingSummary) View.VISIBLE else View.GONE
    }

    // Stops the refresh and capability checks and suspends the chat. Speech is paused, and a ready
    // engine is kept so playing again does not need a new start-up.
    override fun onStop() {
        stopRefresh()
        chatGeneration++
        capabilityCalls.forEach { it() }
        capabilityCalls.clear()
        embeddedChat?.suspendChat()
        request++
        speechProgress.pause()
        engine?.stop()
        speaking = false
        // Incrementing request above makes a pending init callback return early without clearing
        // initializing. The engine is therefore torn down here, or the play controls would stay
        // locked.
        if (initializing) {
            engine?.shutdown()
            engine = null
            ready = false
            initializing = false
        }
        if (::play.isInitialized) {
            play.isEnabled = true
            updateSpeech()
        }
        super.onStop()
    }

    private fun control(icon: Int, text: Int, action: () -> Unit) =
        ImageButton(context).apply {
            setImageResource(icon)
            setColorFilter(Palette.text)
            setBackgroundColor(Color.TRANSPARENT)
            contentDescription = context.getString(text)
            setPadding(dp(13), dp(13), dp(13), dp(13))
            layoutParams = LinearLayout.LayoutParams(dp(48), dp(52))
            setOnClickListener { action() }
        }

    // Disabled until showSummaryControls leaves summary mode with a back action.
    private val summaryBack = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            returnToSummary?.invoke()
        }
    }

    // Has three paths: pause if speaking, speak if the engine is ready, or start a new engine.
    // Taps are ignored while refreshing, while the engine is starting, or outside summary mode.
    private fun toggleSpeech() {
        if (closed || refreshing || initializing || !isShowing || !showingSummary) return
        if (speaking) {
            request++
            speechProgress.pause()
            engine?.stop()
            speaking = false
            updateSpeech()
            return
        }
        if (ready) {
            speak()
            return
        }
        initializing = true
        play.isEnabled = false
        // Captured so the init callback can be ignored if updateSentences, onStop, unavailable or
        // dismiss incremented request in the meantime.
        val generation = request
        status.setText(R.string.activity_voice_loading)
        engine = TextToSpeech(context.applicationContext) { result ->
            handler.post {
                if (closed || refreshing || !isShowing || !showingSummary ||
                    request != generation
                ) return@post
                initializing = false
                play.isEnabled = true
                val tts = engine
                val locale = context.resources.configuration.locales[0]
                // Only offline voices in the current language are used, skipping any marked as not
                // installed, with an exact locale match sorted first. For an en_GB locale with
                // offline en_US and en_GB voices, en_GB is chosen. runCatching turns an exception
                // thrown while reading voices into "no voice".
                val voice = if (result == TextToSpeech.SUCCESS) {
                    runCatching {
                        tts?.voices
                            ?.asSequence()
                            ?.filterNot(Voice::isNetworkConnectionRequired)
                            ?.filter { it.locale.language == locale.language }
                            ?.filterNot { voice ->
                                voice.features.orEmpty().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)
                            }
                            ?.sortedByDescending { it.locale == locale }
                            ?.firstOrNull()
                    }.getOrNull()
                } else null
                // No matching voice, a missing engine or a rejected setVoice all end in
                // unavailable().
                if (
                    voice == null ||
                    tts == null || tts.setVoice(voice) == TextToSpeech.ERROR
                ) {
                    unavailable()
                    return@post
                }
                tts.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                ready = true
                // The listener is called on an engine thread, so each event is posted to the main
                // thread before any state is touched.
                tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(utteranceId: String?) = Unit
                    override fun onDone(utteranceId: String?) {
                        handler.post { onSpeechCompleted(utteranceId) }
                    }

                    @Deprecated("Required by Android")
                    override fun onError(utteranceId: String?) {
                        handler.post {
                            // An error counts only if it is for the current utterance and speech
                            // is still on; stale errors are ignored.
                            if (!closed && speaking && utteranceId == request.toString()) unavailable()
                        }
                    }
                })
                speak()
            }
        }
    }

    /**
     * Moves on to the next segment only when the finished utterance
     * belongs to the current speech request.
     */
    internal fun onSpeechCompleted(utteranceId: String?) {
        // Beyond matching the request, a completion is also ignored while closed, hidden,
        // refreshing, starting up, not speaking, or outside summary mode.
        if (closed || refreshing || !isShowing || !showingSummary || initializing || !speaking ||
            utteranceId != request.toString()
        ) return
        // Next speaks the following segment under a new request number. Finished turns speaking
        // off and calls acknowledge, so listening to the end counts as reading the briefing.
        when (speechProgress.complete(request)) {
            ActivitySpeechProgress.Completion.Ignored -> Unit
            ActivitySpeechProgress.Completion.Next -> speak()
            ActivitySpeechProgress.Completion.Finished -> {
                speaking = false
                updateSpeech()
                acknowledge()
            }
        }
    }

    // New segments are prepared only when none remain, which is on the first play or after the
    // previous pass has finished.
    private fun speak() {
        if (closed || refreshing || !isShowing || !showingSummary || sentences.isEmpty()) return
        if (!speechProgress.hasRemaining) {
            speechProgress.prepare(
                sentences,
                TextToSpeech.getMaxSpeechInputLength()
            )
        }
        // The new request number doubles as the utterance id that onDone and onError compare
        // against. QUEUE_FLUSH drops anything the engine still had queued.
        val generation = ++request
        val utterance = speechProgress.issue(generation) ?: return
        speaking = true
        updateSpeech()
        if (engine?.speak(
                utterance,
                TextToSpeech.QUEUE_FLUSH,
                null,
                generation.toString()
            ) == TextToSpeech.ERROR
        ) {
            unavailable()
        }
    }

    // play and status must already exist. Callers check play.isInitialized, or can only run after
    // bindSummaryActions has created them.
    private fun updateSpeech() {
        if (::voiceControls.isInitialized) {
            voiceControls.contentDescription = context.getString(
                if (speaking) R.string.activity_pause else R.string.activity_listen
            )
        }
        play.apply {
            setImageResource(
                if (speaking) R.drawable.ic_pause_outline
                else R.drawable.ic_volume
            )
            contentDescription = context.getString(
                if (speaking) R.string.activity_pause else R.string.activity_listen
            )
        }
        status.setText(if (speaking) R.string.activity_pause else R.string.activity_listen_short)
    }

    // Resets everything, so the next tap starts a new engine and voice search. The unavailable
    // message is shown both in the status text and as a toast.
    private fun unavailable() {
        request++
        speechProgress.reset()
        ready = false
        speaking = false
        initializing = false
        engine?.stop()
        engine?.shutdown()
        engine = null
        play.isEnabled = true
        updateSpeech()
        status.setText(R.string.activity_voice_unavailable)
        Toast.makeText(context, R.string.activity_voice_unavailable, Toast.LENGTH_LONG).show()
    }

    override fun dismiss() {
        // Cancels the refresh first, so cancelActivityRefresh runs before the sheet marks itself
        // closed.
        stopRefresh()
        summaryBack.isEnabled = false
        returnToSummary = null
        // Setting closed before the rest of the teardown makes any callback still queued, or any
        // later public call, return early.
        closed = true
        request++
        speechProgress.reset()
        speaking = false
        initializing = false
        ready = false
        chatGeneration++
        capabilityCalls.forEach { it() }
        capabilityCalls.clear()
        serverChoices?.dismiss()
        serverChoices = null
        embeddedChat?.suspendChat()
        embeddedChat = null
        // Drops every pending post from the engine, refresh and capability callbacks.
        handler.removeCallbacksAndMessages(null)
        engine?.stop()
        engine?.shutdown()
        engine = null
        super.dismiss()
    }
}

/*
 * Builds a chat screen that sends questions to the server, streams each answer into a bubble, and
 * keeps the conversation in SharedPreferences under a per-server, per-user key. submit hands a
 * copy of the history plus the new question to NativeChatApi, posts each streamed piece back to
 * the main thread, and replaces `messages` with the server's array when it completes. Camera-event
 * cards referenced by an answer are resolved on a two-thread worker and added afterwards. The
 * `generation`, `navigationEpoch` and `pinEpoch` counters let queued callbacks and runnables see
 * that they are stale and do nothing. Search highlighting, saved pins and the jump-to-latest
 * control all share the reading position held in `readingY`, `followingTail` and `unseenReply`.
 */
package com.fenberix.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Looper
import android.os.PersistableBundle
import android.os.SystemClock
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.Spannable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.io.IOException
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kotlin.io.use
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * `embedded` switches between the compact activity layout and the full-screen layout. The close
 * button is created only when `onClose` is given. When `chatContext` is null, every event-card
 * path returns early.
 */
class NativeChatView(
    context: Context,
    private val baseUrl: String,
    private val token: String,
    username: String,
    client: OkHttpClient,
    onClose: (() -> Unit)? = null,
    private val chatContext: NativeChatContext? = null,
    private val embedded: Boolean = false
) : LinearLayout(context) {
    /**
     * Invoked in submit after its validity checks pass and before the question bubble is added.
     */
    internal var onConversationStarted: (() -> Unit)? = null
    private val api = NativeChatApi(client)
    private val store = context.getSharedPreferences("fenberix-chat", Context.MODE_PRIVATE)
    // History is stored per server and user under a hashed key.
    private val historyKey = MessageDigest.getInstance("SHA-256")
        .digest("$baseUrl\n$username".toByteArray()).joinToString("") { "%02x".format(it) }
    /**
     * Derived from historyKey, so pins are scoped to the same server and user as the history.
     */
    private val pinsKey = nativeChatPinsKey(historyKey)
    /**
     * Storage callbacks for the pin store: the reader returns the raw stored string, and writing
     * null removes the key. Edits are committed with apply, so the disk write is asynchronous.
     */
    private val pins = NativeChatPins(
        { store.getString(pinsKey, null) },
        { value -> store.edit().let { if (value == null) it.remove(pinsKey) else it.putString(pinsKey, value) }.apply() }
    )
    /**
     * Cached ids of saved pins, read by renderPinControl. It is refreshed from the store in
     * renderHistory and renderPinControls, so it can lag behind the store between those calls.
     */
    private var pinIds = pins.read().map { it.id }.toSet()
    /**
     * These maps are keyed by the assistant bubble's TextView. renderHistory and
     * onDetachedFromWindow clear them, so they only refer to views in the current list.
     */
    private val pinButtons = mutableMapOf<TextView, ImageButton>()
    private val responseHistoryIndexes = mutableMapOf<TextView, Int>()
    private var clearConfirmation: SelectionBottomSheet? = null
    /**
     * A missing key parses the default "[]". Malformed stored JSON falls back to an empty history
     * instead of throwing in the constructor.
     */
    private var messages = runCatching {
        JSONArray(store.getString(historyKey, "[]"))
    }.getOrDefault(JSONArray())
    /**
     * Set by the failure callback when the API reports NativeChatUnavailableException. While it is
     * true, submit shows the unavailable status instead of sending, and renderHistory shows that
     * status instead of the welcome text.
     */
    private var nativeUnavailable = false
    /**
     * True from submit until the completion callback, the failure callback or stop. While true,
     * the send button acts as stop and the IME send action is ignored.
     */
    private var busy = false
    /**
     * The question being answered. stop puts it back into the input so a cancelled question is not
     * lost; completion clears it.
     */
    private var pendingQuestion = ""
    @Volatile
    private var generation = 0
    /**
     * The in-flight chat call, cancelled by stop and detach and cleared when a callback finishes.
     */
    private var request: Call? = null
    /**
     * Runs event lookups for showNativeReferences. shutdownNow in onDetachedFromWindow ends it for
     * good.
     */
    private val worker = Executors.newFixedThreadPool(2)
    /**
     * Futures of submitted lookup jobs; onDetachedFromWindow interrupts and drops them.
     */
    private val jobs = mutableListOf<Future<*>>()
    // Event lookups still running, so they can be cancelled on stop or detach.
    private val ownedLookups = Collections.synchronizedSet(mutableSetOf<Call>())
    /**
     * Event lookups use a client that does not follow redirects and whose calls time out after 15
     * seconds. A 3xx reply is not isSuccessful, so resolveNativeEvent returns null for it.
     */
    private val lookupClient = client.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .callTimeout(15, TimeUnit.SECONDS)
        .build()
    /**
     * Cached event cards keyed by event id. mutableMapOf keeps insertion order, so the first key
     * is the oldest; the 60-entry trim and saveNativeCards rely on that.
     */
    private val nativeCards = mutableMapOf<String, NativeEvent>()
    /**
     * Holds one row per message plus event cards and the suggestion chip. It is the scroll view's
     * only child, so its coordinates are the scroll's content coordinates.
     */
    private val list = LinearLayout(context).apply {
        tag = "chat-messages"
        orientation = VERTICAL
        setPadding(dp(16), dp(8), dp(16), dp(12))
    }
    /**
     * Assigned in init once the header and search toolbar have been added, so the viewport comes
     * after them in the layout.
     */
    private val scroll: NativeChatScrollView
    private val messageViewport = FrameLayout(context)
    /**
     * Transient "copied" toast drawn over the messages. showCopyConfirmation and
     * hideCopyConfirmation control it.
     */
    private val copyConfirmation: TextView
    private val latestIcon = ImageView(context).apply {
        setImageResource(R.drawable.ic_chat_latest)
        setColorFilter(Palette.text)
    }
    /**
     * Text part of the jump control. renderJumpControls hides it in compact mode, leaving only the
     * icon.
     */
    private val latestLabel = text(context.getString(R.string.chat_latest_reply), 13, Palette.text).apply {
        tag = "chat-latest-reply-label"
        maxLines = 1
    }
    /**
     * Assigned in init. Clicking it calls jumpToLatest.
     */
    private val latestButton: LinearLayout
    /**
     * Full-width "new reply" badge. In compact mode renderJumpControls swaps it for newReplyDot.
     */
    private val newReplyLabel = text(context.getString(R.string.chat_new_reply), 10, Color.WHITE).apply {
        tag = "chat-new-reply-label"
        setPadding(dp(10), dp(2), dp(10), dp(2))
        maxLines = 1
        background = GradientDrawable().apply {
            setColor(Palette.accent)
            cornerRadius = dp(12).toFloat()
        }
    }
    /**
     * Small dot used in place of the badge when the jump control sits in the composer row.
     */
    private val newReplyDot = View(context).apply {
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Palette.accent)
        }
        visibility = GONE
    }
    /**
     * Wraps the badge and the dot. Its polite live region lets accessibility services announce it
     * when it becomes visible.
     */
    private val newReplyIndicator = FrameLayout(context).apply {
        tag = "chat-new-reply"
        contentDescription = context.getString(R.string.chat_new_reply)
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        addView(newReplyLabel, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        ))
        addView(newReplyDot, FrameLayout.LayoutParams(dp(7), dp(7), Gravity.CENTER))
        visibility = INVISIBLE
    }
    /**
     * Holds the jump button and the new-reply indicator. renderJumpControls moves it between
     * messageViewport and the composer row.
     */
    private val jumpHost = FrameLayout(context).apply {
        tag = "chat-reading-controls"
        visibility = GONE
    }
    /**
     * Status line under the messages. In embedded mode it is hidden whenever its text is blank.
     */
    private val status = text("", 12, Palette.muted).apply {
        tag = "chat-status"
        setPadding(dp(16), dp(4), dp(16), dp(8))
    }
    /**
     * Main question field. Its text watcher keeps the send button state current, and
     * IME_ACTION_SEND submits.
     */
    private val input = EditText(context).apply {
        tag = "chat-message-input"
        hint = context.getString(if (embedded) R.string.activity_chat_question else R.string.chat_message)
        setTextColor(Palette.text)
        setHintTextColor(Palette.muted)
        textSize = scale() * 15f
        background = if (embedded) null else shape(Palette.surface)
        setPadding(dp(14), dp(12), dp(14), dp(12))
        minLines = 1
        maxLines = 4
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        // Embedded mode keeps the keyboard out of extract and fullscreen UI so the surrounding
        // screen stays visible.
        imeOptions = if (embedded) EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_FLAG_NO_FULLSCREEN else 0
        // ORs the send action into whatever flags the previous line set, so both survive.
        imeOptions = imeOptions or EditorInfo.IME_ACTION_SEND
    }
    private val sendIcon = ImageView(context)
    /**
     * One button for two actions: while a reply is streaming it stops the request, otherwise it
     * submits.
     */
    private val send = FrameLayout(context).apply {
        tag = "chat-send"
        background = if (embedded) GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Palette.accent)
        } else shape(Palette.accent)
        isClickable = true
        isFocusable = true
        addView(sendIcon, FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER))
        setOnClickListener { if (busy) stop() else submit() }
    }
    /**
     * Views created in init or createSearchToolbar. Later code unwraps them with `!!`, which
     * depends on init having run.
     */
    private var searchToolbar: LinearLayout? = null
    private var searchInput: EditText? = null
    private var searchCount: TextView? = null
    private var searchPrevious: View? = null
    private var searchNext: View? = null
    private var chatHeader: LinearLayout? = null
    private var searchOpenButton: View? = null
    private var pinsOpenButton: View? = null
    private var clearButton: View? = null
    private var closeButton: View? = null
    private var composer: LinearLayout? = null
    /**
     * Every bubble label in list order. ReadingAnchor.message is an index into this list, and
     * search scans it in order.
     */
    private val messageLabels = mutableListOf<TextView>()
    /**
     * Copy button for each assistant bubble. It stays disabled and invisible until completeCopy
     * enables it.
     */
    private val copyButtons = mutableMapOf<TextView, View>()
    /**
     * Final answer text per bubble, set only by completeCopy for non-blank answers. Copy and pin
     * act only while the label's text still equals this value.
     */
    private val completedAnswers = mutableMapOf<TextView, String>()
    /**
     * The current hide-poller of the copy confirmation. Its runnable compares itself with this
     * field to detect that it has been replaced.
     */
    private var pendingCopyHide: Runnable? = null

    /**
     * Last known scroll offset of the reading position, restored after the pin sheet or search
     * closes.
     */
    internal var readingY = 0
    /**
     * True while the view should stay scrolled to the newest message. bottom() does nothing when
     * it is false.
     */
    internal var followingTail = true
    /**
     * A reply arrived while the user was reading elsewhere. It colours the jump button and shows
     * the new-reply indicator.
     */
    internal var unseenReply = false
    /**
     * Whether jumpHost currently sits in the composer row instead of over the messages.
     */
    private var jumpCompact = false
    /**
     * Last (reading, compact, unseen) triple rendered. renderJumpControls skips work when the
     * triple is unchanged; setting this to null forces the next call to redraw.
     */
    private var jumpState: Triple<Boolean, Boolean, Boolean>? = null
    /**
     * Keyboard-compact state last applied by compactForKeyboard, so repeated calls with the same
     * value are ignored.
     */
    private var compactInput = false
    private var hostObserver: LifecycleEventObserver? = null
    /**
     * A renderJumpControls call deferred because it arrived during layout. The field makes sure at
     * most one is posted.
     */
    private var pendingJumpRender: Runnable? = null

    /**
     * Snapshot taken by openPinSheet and replayed by closePinSheet: reading anchor, follow and
     * unread state, the focused view, and whether the keyboard was showing.
     */
    private data class PinReading(
        val anchor: ReadingAnchor,
        val following: Boolean,
        val unread: Boolean,
        val focus: View?,
        val ime: Boolean
    )
    /**
     * A text-based reading position. `message` indexes messageLabels (-1 when no label could be
     * used), `character` is the start offset of the line at the viewport top, `inset` is that
     * line's top minus scrollY (negative when the line is partly scrolled off), and `y` is the raw
     * scrollY used as a fallback.
     */
    internal data class ReadingAnchor(val message: Int, val character: Int, val inset: Int, val y: Int)
    private data class SearchHit(val label: TextView, val range: ChatTextRange)
    /**
     * Per-label search index, reused while the label's text equals `text` and rebuilt once the
     * text changes.
     */
    private data class SearchIndex(val text: String, val index: ChatTextSearchIndex)
    /**
     * Private span subclasses, so clearSearchSpans can remove search highlights without touching
     * other spans on the text.
     */
    private class SearchFill(color: Int) : BackgroundColorSpan(color)
    private class SearchInk(color: Int) : ForegroundColorSpan(color)
    /**
     * Where the user was, and whether they were following, when search opened. closeSearch returns
     * there.
     */
    private data class SearchReading(val anchor: ReadingAnchor, val following: Boolean)
    internal var searchOpened = false
    private var searchReading: SearchReading? = null
    private val searchIndexes = mutableMapOf<TextView, SearchIndex>()
    private var searchHits: List<SearchHit> = emptyList()
    /**
     * Index into searchHits, or -1 when nothing is selected.
     */
    private var selectedSearchHit = -1
    private var pendingSearchRefresh: Runnable? = null
    private var pendingSearchFocus: Runnable? = null
    private var pendingSearchNavigation: Runnable? = null
    private var pendingFollow: Runnable? = null
    private var pinReading: PinReading? = null
    private var pinSheet: NativeChatPinSheet? = null
    /**
     * Set when content arrives while the pin sheet is open. On restore it turns following off and
     * flags an unseen reply.
     */
    private var pinContentArrived = false
    /**
     * Incremented by every closePinSheet. The clear confirmation and posted pin restores compare
     * against it to tell that the sheet has since closed.
     */
    private var pinEpoch = 0
    /**
     * Bumped whenever a new navigation supersedes queued scrolls. Queued follows, search moves and
     * pin restores compare their captured value and drop out on mismatch.
     */
    internal var navigationEpoch = 0
    /**
     * Set when search or the pin sheet closes, and cleared by resetSearch and
     * cancelPinRestoreForNavigation. Each assignment here is followed by a layout request.
     */
    internal var restoreAnchor: ReadingAnchor? = null
    internal var restoreFollowing: Boolean? = null
    private var pendingPinRestore: Runnable? = null
    private var restoreComposerFocus = false
    /**
     * Set once on detach. Volatile because active() and sourceValid() run on worker threads as
     * well.
     */
    @Volatile
    internal var closed = false
    /**
     * Scroll coordination flags. adjustingScroll is true only during programmatic scrollTo calls
     * and layingOutScroll only during the padding change in renderJumpControls; both are reset in
     * finally blocks.
     */
    internal var touchingScroll = false
    internal var adjustingScroll = false
    internal var layingOutScroll = false

    /**
     * Builds the view tree top to bottom: header, search toolbar, message viewport (weight 1),
     * status line, composer. It then loads cached cards and history and hooks the host's
     * lifecycle.
     */
    init {
        tag = "native-chat"
        orientation = VERTICAL
        setBackgroundColor(if (embedded) Palette.card else Palette.background)
        chatHeader = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(16), dp(8), dp(12), dp(8))
        // Embedded header: a zero-size, hidden source label followed by two labelled buttons sized
        // by weight 1.5 and 1.
        if (embedded) {
            contentDescription = context.getString(R.string.activity_chat_source)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            addView(text(context.getString(R.string.activity_chat_source), 12, Palette.muted).apply {
                tag = "activity-chat-source"
                visibility = View.GONE
            }, LayoutParams(0, 0))
            searchOpenButton = labeledChatAction(
                "chat-search-open", R.drawable.ic_search, R.string.chat_search_open, 1
            ) { if (searchOpened) closeSearch() else openSearch() }
            addView(searchOpenButton, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.5f).apply {
                marginEnd = dp(8)
            })
            pinsOpenButton = labeledChatAction(
                "chat-pins-open", R.drawable.ic_chat_pin, R.string.chat_pins_title, 2
            ) { openPinSheet() }
            addView(pinsOpenButton, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply {
                marginEnd = dp(4)
            })
        } else {
        // Full-screen header: a bold title with weight 1 pushes the icon buttons to the end of the
        // row.
        addView(text(context.getString(R.string.ai_chat), 18, Palette.text).apply {
            typeface = Typeface.create("sans-serif", Typeface.BOLD)
        }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        pinsOpenButton = searchAction(
            "chat-pins-open", R.drawable.ic_chat_pin, R.string.chat_pins_title, ::openPinSheet
        )
        addView(pinsOpenButton, LayoutParams(dp(48), dp(48)))
        searchOpenButton = searchAction(
            "chat-search-open", R.drawable.ic_search, R.string.chat_search_open
        ) { if (searchOpened) closeSearch() else openSearch() }
        addView(searchOpenButton, LayoutParams(dp(48), dp(48)))
    }
        // The clear button opens a confirmation sheet. In embedded mode it shows a "more" icon,
        // otherwise a delete icon.
        clearButton = FrameLayout(context).apply {
            tag = "chat-clear"
            contentDescription = context.getString(R.string.chat_clear)
            isFocusable = true
            if (embedded) {
                background = GradientDrawable().apply {
                    setColor(Palette.surface)
                    cornerRadius = dp(14).toFloat()
                    setStroke(dp(1), Palette.border)
                }
                foreground = ConnectionFormUi(context).pressFeedback(14)
            }
            addView(
                ImageView(context).apply {
                    setImageResource(if (embedded) R.drawable.ic_more_vertical else R.drawable.ic_delete)
                    setColorFilter(Palette.muted)
                },
                FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER))
            setOnClickListener {
                // Closes any open pin sheet (restoring the reading position) before showing the
                // confirmation. closePinSheet bumps pinEpoch, so the epoch is captured only
                // afterwards.
                if (!pinSourceValid()) return@setOnClickListener
                closePinSheet(true)
                cancelPinRestore()
                val epoch = pinEpoch
                // At most one confirmation sheet exists; a previous one is dismissed first.
                clearConfirmation?.dismiss()
                val ui = ConnectionFormUi(context)
                val body = LinearLayout(context).apply {
                    orientation = VERTICAL
                    setPadding(dp(20), 0, dp(20), dp(16))
                }
                val sheet = SelectionBottomSheet(context, context.getString(R.string.chat_clear), body)
                body.addView(ui.text(context.getString(R.string.chat_clear_confirm)))
                body.addView(ui.text(context.getString(R.string.chat_pins_clear_notice)))
                body.addView(ui.action(context.getString(R.string.clear)) {
                    // Confirms only if no pin sheet closed in the meantime (closePinSheet bumps
                    // pinEpoch, including from renderHistory, pauseChat and detach), the source is
                    // still valid, and this sheet is still showing. stop() runs before the history
                    // is emptied, so a pending question is put back into the input and the
                    // streaming call is cancelled.
                    if (epoch == pinEpoch && pinSourceValid() && sheet.isShowing) {
                        sheet.dismiss()
                        closePinSheet(false)
                        resetSearch()
                        stop()
                        messages = JSONArray()
                        nativeCards.clear()
                        pins.clear()
                        // Removes both the history and the cached-card keys. Pins are cleared
                        // separately through pins.clear above.
                        store.edit().remove(historyKey).remove("$historyKey:cards").apply()
                        // retain = false resets the reading state and shows the empty-state
                        // suggestion or welcome text.
                        renderHistory(false)
                    }
                }.apply { tag = "chat-clear-confirm" })
                body.addView(ui.action(context.getString(android.R.string.cancel), false) { sheet.dismiss() })
                clearConfirmation = sheet
                sheet.show()
            }
        }
        addView(clearButton, LayoutParams(dp(if (embedded) 44 else 48), dp(48)))
        // Created only when the host supplies onClose. compactForKeyboard later moves this button
        // between the header and the composer.
        if (onClose != null) closeButton = ImageButton(context).apply {
            tag = "chat-popup-close"
            setImageResource(R.drawable.ic_pro_sheet_close)
            setColorFilter(Palette.text)
            setBackgroundColor(Color.TRANSPARENT)
            setPadding(dp(14), dp(14), dp(14), dp(14))
            contentDescription = context.getString(R.string.chat_close)
            setOnClickListener { onClose.invoke() }
        }.also { addView(it, LayoutParams(dp(48), dp(48))) }
        }
        addView(chatHeader)
        addView(createSearchToolbar(), LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
        ).apply {
            marginStart = dp(12)
            marginEnd = dp(12)
            bottomMargin = dp(4)
        })
        // The scroll view receives this chat view as its second argument.
        scroll = NativeChatScrollView(context, this).apply {
            tag = "chat-message-scroll"
            isVerticalScrollBarEnabled = false
            addView(list)
        }
        messageViewport.apply {
            addView(scroll, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
            ))
        }
        // Initial home of the jump control. renderJumpControls re-adds it here with the same
        // parameters whenever it leaves compact mode.
        messageViewport.addView(jumpHost, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, dp(64), Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
        ).apply { bottomMargin = dp(8) })
        // Decorative feedback, kept out of focus and accessibility because showCopyConfirmation
        // announces the same text.
        copyConfirmation = text(context.getString(R.string.chat_response_copied), 13, Palette.text).apply {
            tag = "chat-copy-confirmation"
            gravity = Gravity.CENTER
            maxLines = 2
            compoundDrawablePadding = dp(6)
            setCompoundDrawablesRelative(
                context.getDrawable(R.drawable.ic_selection_check)?.mutate()?.apply {
                    setTint(Palette.text); setBounds(0, 0, dp(16), dp(16))
                }, null, null, null
            )
            setPadding(dp(14), dp(10), dp(14), dp(10))
            background = GradientDrawable().apply {
                setColor(Palette.surface)
                cornerRadius = dp(18).toFloat()
                setStroke(dp(1), Palette.border)
            }
            isClickable = false
            isFocusable = false
            visibility = INVISIBLE
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        messageViewport.addView(copyConfirmation, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
        ).apply {
            // Sits 80dp above the bottom so it clears the jump control. showCopyConfirmation shows
            // it only when the viewport is at least its height plus 88dp.
            bottomMargin = dp(80)
            marginStart = dp(16)
            marginEnd = dp(16)
        })
        // Zero height with weight 1, so the messages take all space left by the header, status and
        // composer.
        addView(messageViewport, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        latestButton = LinearLayout(context).apply {
            tag = "chat-latest-reply"
            gravity = Gravity.CENTER
            isClickable = true
            isFocusable = true
            minimumHeight = dp(44)
            setPadding(dp(14), 0, dp(14), 0)
            addView(latestIcon, LinearLayout.LayoutParams(dp(18), dp(18)).apply { marginEnd = dp(8) })
            addView(latestLabel, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
            ))
            foreground = ConnectionFormUi(context).pressFeedback(24)
            setOnClickListener { jumpToLatest() }
        }
        jumpHost.addView(latestButton, FrameLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, dp(44), Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
        ))
        jumpHost.addView(newReplyIndicator, FrameLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, dp(20), Gravity.CENTER_HORIZONTAL or Gravity.TOP
        ))
        addView(status, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        composer = LinearLayout(context).apply {
            tag = "chat-composer"
            gravity = Gravity.BOTTOM
            if (embedded) {
                background = GradientDrawable().apply {
                    setColor(Palette.card)
                    cornerRadius = dp(20).toFloat()
                    setStroke(dp(1), Palette.border)
                }
                setPadding(dp(4), dp(4), dp(4), dp(4))
            } else setPadding(dp(12), dp(8), dp(12), dp(12))
            addView(input, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(send, LayoutParams(dp(48), dp(48)).apply {
                leftMargin = dp(if (embedded) 4 else 8)
            })
        }
        addView(composer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            if (embedded) {
                marginStart = dp(16); marginEnd = dp(16); bottomMargin = dp(8)
            }
        })
        // Re-evaluates send enablement on each edit, so the button is disabled for blank input
        // while idle.
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = refreshSend()
            override fun afterTextChanged(s: Editable) = Unit
        })
        // Unlike the send button, the keyboard action never stops a running request; while busy it
        // is ignored and not consumed.
        input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND && !busy) {
                submit()
                true
            } else false
        }
        // Loads cached cards first so the initial renderHistory can attach cards for answers
        // without any network call.
        readNativeCards()
        renderHistory(retain = false)
        refreshSend()
        (context.sheetHostActivity() as? LifecycleOwner)?.lifecycle?.let { lifecycle ->
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_PAUSE) pauseChat()
            }
            // Pausing the host activity stops streaming and closes sheets through pauseChat. The
            // observer is removed in onDetachedFromWindow.
            hostObserver = observer
            lifecycle.addObserver(observer)
        }
    }

    /**
     * True while a request is running or the history is non-empty. It gates the jump control.
     */
    internal val hasConversation: Boolean get() = busy || messages.length() > 0

    internal val messageScroll: ScrollView get() = scroll

    /**
     * Trims the chrome while the keyboard is up: header and status hidden, input limited to one
     * line, close button moved into the composer. Calls with the current state return immediately.
     */
    internal fun compactForKeyboard(active: Boolean) {
        if (active == compactInput) return
        compactInput = active
        chatHeader!!.visibility = if (active) GONE else VISIBLE
        // In embedded mode the status line comes back only when it has text; the full layout
        // always shows it again.
        status.visibility = if (active) GONE else if (embedded) {
            if (status.text.isBlank()) GONE else VISIBLE
        } else VISIBLE
        // In embedded mode the source label stays hidden in both states.
        findViewWithTag<View>("activity-chat-source")?.visibility = if (active || embedded) GONE else VISIBLE
        if (embedded) {
            composer!!.setPadding(dp(4), if (active) 0 else dp(4), dp(4), if (active) 0 else dp(4))
            (composer!!.layoutParams as? LinearLayout.LayoutParams)?.bottomMargin = if (active) 0 else dp(8)
        } else {
            composer!!.setPadding(dp(12), if (active) 0 else dp(8), dp(12), if (active) 0 else dp(12))
        }
        // Forces the next renderJumpControls call to re-evaluate instead of matching the cached
        // state; this method does not call it.
        jumpState = null
        input.maxLines = if (active) 1 else 4
        input.setPadding(dp(14), dp(if (active) 4 else 12), dp(14), dp(if (active) 4 else 12))
        // The view is detached from its current parent before being added to the other row, since
        // a view may have only one parent.
        closeButton?.let { button ->
            (button.parent as? ViewGroup)?.removeView(button)
            if (active) {
                composer!!.addView(button, LayoutParams(dp(48), dp(48)))
            } else {
                chatHeader!!.addView(button, LayoutParams(dp(48), dp(48)))
            }
        }
    }
    /**
     * Measures the message list at the given width with unbounded height, then adds a fixed
     * allowance for the surrounding chrome. For example, a 600px list at density 2 in embedded
     * mode gives 600 + 256 = 856.
     */
    internal fun preferredHeight(width: Int): Int {
        list.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        return list.measuredHeight + dp(if (embedded) 128 else 180)
    }

    /**
     * Rebuilds every row from `messages`, dropping bubbles that are not in the history, such as an
     * unsaved question. With retain set while the user is reading elsewhere or searching, the
     * reading anchor is captured before the views are removed and handed back through
     * restoreAnchor afterwards. Otherwise it returns to following the tail and scrolls to the
     * bottom.
     */
    private fun renderHistory(retain: Boolean) {
        val visibleReading = retain && (!followingTail || searchOpened)
        val anchor = if (visibleReading) captureReadingAnchor() else null
        closePinSheet(false)
        cancelSearchWork()
        hideCopyConfirmation()
        copyButtons.clear()
        completedAnswers.clear()
        pinButtons.clear()
        responseHistoryIndexes.clear()
        pinIds = pins.read().map { it.id }.toSet()
        clearSearchSpans()
        searchIndexes.clear()
        searchHits = emptyList()
        selectedSearchHit = -1
        messageLabels.clear()
        // A non-retained render also bumps navigationEpoch, so any queued scroll from before the
        // rebuild is dropped.
        if (!visibleReading) {
            cancelFollow()
            navigationEpoch++
            followingTail = true
            unseenReply = false
            readingY = 0
        } else unseenReply = false
        list.removeAllViews()
        status.text = ""
        // Built only when the first assistant message needs it: context events plus cached cards,
        // filtered by `allowed` and keyed by nativeId. It is empty without a chat context or when
        // the source is invalid.
        val nativeIndex = lazy<Map<String, NativeEvent>> {
            val context = chatContext ?: return@lazy emptyMap()
            if (!sourceValid()) return@lazy emptyMap()
            (context.events() + nativeCards.values).filter(context.allowed)
                .associateBy(::nativeId)
        }
        // Skips non-object entries, roles other than user and assistant, non-string content and
        // blank content. The array position is passed as historyIndex, so pins refer to entries by
        // position.
        for (index in 0 until messages.length()) {
            val item = messages.optJSONObject(index) ?: continue
            val role = item.optString("role")
            val content = item.opt("content")
            if (role !in listOf("user", "assistant") || content !is String || content.isBlank()) continue
            bubble(content, role == "user", historyIndex = index)
            // Each assistant message is matched against the history up to and including itself.
            // fetch = false means only already-known events become cards and no network lookup
            // runs.
            if (role == "assistant") showNativeReferences(
                JSONArray((0..index).map { messages.get(it) }), content, generation, false
            ) { nativeIndex.value }
        }
        // Empty-state precedence: the unavailable status wins, then the embedded suggestion chip,
        // then the welcome text.
        if (nativeUnavailable) showStatus(R.string.chat_native_unavailable)
        else if (list.childCount == 0) {
            if (embedded) list.addView(text(context.getString(R.string.activity_chat_suggestion), 13, Palette.text).apply {
                tag = "activity-chat-suggestion"
                isFocusable = true
                isClickable = true
                setPadding(dp(12), dp(10), dp(12), dp(10))
                minimumHeight = dp(44)
                background = GradientDrawable().apply {
                    setColor(Palette.surface)
                    cornerRadius = dp(20).toFloat()
                    setStroke(dp(1), Palette.border)
                }
                // Tapping the suggestion only fills and focuses the input; the user still has to
                // send it.
                setOnClickListener {
                    input.setText(context.getString(R.string.activity_chat_suggestion))
                    input.requestFocus()
                }
            }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            else status.setText(R.string.chat_welcome)
        }
        if (embedded) status.visibility = if (status.text.isBlank()) GONE else VISIBLE
        // Hidden when there is nothing to clear, which in embedded mode includes the case where
        // the only child is the suggestion chip.
        clearButton?.visibility = if (list.childCount == 0 ||
            embedded && list.findViewWithTag<View>("activity-chat-suggestion") != null
        ) GONE else VISIBLE
        renderPinControls()
        // Assigned after the rebuild so the anchor applies to the new views.
        if (anchor != null) restoreAnchor = anchor
        if (searchOpened) scheduleSearchRefresh()
        renderJumpControls()
        if (!visibleReading) bottom()
    }

    /**
     * Adds one message row. Assistant rows also get copy and pin buttons, which stay disabled
     * until completeCopy marks the answer as final. The text is set as SPANNABLE so search can add
     * and remove highlight spans in place.
     */
    private fun bubble(value: String, user: Boolean, completed: Boolean = true, historyIndex: Int = -1): TextView {
        if (embedded) list.findViewWithTag<View>("activity-chat-suggestion")?.let(list::removeView)
        val item = text(value, 15, Palette.text).apply {
            setPadding(dp(14), dp(11), dp(14), dp(11))
            background = shape(if (user) Palette.surface else Palette.card)
            setTextIsSelectable(true)
            setText(value, TextView.BufferType.SPANNABLE)
            setLineSpacing(dp(3).toFloat(), 1f)
        }
        val row = LinearLayout(context).apply {
            orientation = VERTICAL
            setPadding(if (user) dp(32) else 0, 0, if (user) 0 else dp(32), dp(12))
            addView(item, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                gravity = if (user) Gravity.END else Gravity.START
            })
            if (!user) {
                // The number of existing copy buttons numbers the tags 0, 1, 2 and so on; the maps
                // are cleared on each rebuild, so the numbering restarts there.
                val actionIndex = copyButtons.size
                val copy = LinearLayout(context).apply {
                    tag = "chat-copy-response-$actionIndex"
                    gravity = Gravity.CENTER
                    minimumHeight = dp(44)
                    contentDescription = context.getString(R.string.chat_copy_response)
                    setPadding(dp(12), 0, dp(12), 0)
                    isClickable = true
                    isFocusable = true
                    background = GradientDrawable().apply {
                        setColor(Color.TRANSPARENT)
                        cornerRadius = dp(22).toFloat()
                        setStroke(dp(1), Palette.muted)
                    }
                    foreground = ConnectionFormUi(context).pressFeedback(22)
                    addView(ImageView(context).apply {
                        setImageResource(R.drawable.ic_plugin_copy)
                        setColorFilter(Palette.text)
                        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    }, LinearLayout.LayoutParams(dp(18), dp(18)).apply { marginEnd = dp(7) })
                    addView(text(context.getString(R.string.chat_copy_response), 13, Palette.text).apply {
                        maxLines = 1
                        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    }, LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
                    ))
                    isEnabled = false
                    visibility = INVISIBLE
                    setOnClickListener { copyResponse(item) }
                    copyButtons[item] = this
                }
                // -1 for a streaming bubble. completeCopy replaces it once the saved history
                // position is known.
                responseHistoryIndexes[item] = historyIndex
                val pin = ImageButton(context).apply {
                    tag = "chat-pin-response-$actionIndex"
                    setImageResource(R.drawable.ic_chat_pin)
                    setPadding(dp(11), dp(11), dp(11), dp(11))
                    isFocusable = true
                    foreground = ConnectionFormUi(context).pressFeedback(20)
                    isEnabled = false; visibility = INVISIBLE; setOnClickListener { togglePin(item) }
                }; pinButtons[item] = pin; renderPinControl(item)
                addView(FrameLayout(context).apply { tag = "chat-copy-row-$actionIndex"
                    addView(copy, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, dp(44), Gravity.RIGHT or Gravity.CENTER_VERTICAL).apply { rightMargin = dp(52) })
                    addView(pin, FrameLayout.LayoutParams(dp(44), dp(44), Gravity.RIGHT or Gravity.CENTER_VERTICAL))
                }, LayoutParams(LayoutParams.MATCH_PARENT, dp(48)))
                // completed is false only for the "thinking" placeholder, so placeholder text is
                // never copyable or pinnable.
                if (completed) completeCopy(item, value, null)
            }
        }
        list.addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        messageLabels.add(item)
        // New text can create or shift matches, so an open search rescans shortly after.
        if (searchOpened) scheduleSearchRefresh()
        clearButton?.visibility = View.VISIBLE
        return item
    }

    /**
     * Marks a bubble's answer as final. A blank answer returns early, leaving copy and pin
     * disabled. A null historyIndex keeps the index already recorded.
     */
    private fun completeCopy(label: TextView, answer: String, historyIndex: Int?) {
        if (answer.isBlank()) return
        completedAnswers[label] = answer
        if (historyIndex != null) responseHistoryIndexes[label] = historyIndex
        copyButtons[label]?.let { it.isEnabled = true; it.visibility = View.VISIBLE }
        renderPinControl(label)
    }

    /**
     * Ready means a final answer and a history index of 0 or more. The pinned state is looked up
     * by the identity built from that index and text.
     */
    private fun renderPinControl(label: TextView) {
        val button = pinButtons[label] ?: return
        val answer = completedAnswers[label]
        val historyIndex = responseHistoryIndexes[label] ?: -1
        val ready = answer != null && historyIndex >= 0
        val pinned = ready && NativeChatPins.identity(historyIndex, answer!!).let(pinIds::contains)
        button.isEnabled = ready
        button.visibility = if (ready) View.VISIBLE else View.INVISIBLE
        button.isSelected = pinned
        button.contentDescription = context.getString(if (pinned) R.string.chat_pin_remove else R.string.chat_pin_save)
        button.setColorFilter(if (pinned) Palette.accent else Palette.text)
        button.background = GradientDrawable().apply {
            setColor(Color.TRANSPARENT); cornerRadius = dp(20).toFloat()
            setStroke(dp(1), if (pinned) Palette.accent else Palette.muted)
        }
    }

    /**
     * Re-reads saved pins, refreshes each bubble's button, and tints the header pins button accent
     * when any pin exists.
     */
    private fun renderPinControls() {
        pinIds = pins.read().map { it.id }.toSet()
        pinButtons.keys.forEach(::renderPinControl)
        pinsOpenButton?.let {
            it.isSelected = pinIds.isNotEmpty()
            tintChatAction(it, if (pinIds.isEmpty()) Palette.muted else Palette.accent)
        }
    }

    private fun pinSourceValid() = !closed && isAttachedToWindow && sourceValid()

    /**
     * Acts only on the live, final text: if the label was replaced or its text differs from the
     * recorded answer, nothing happens. Invalid and Limit results both show the pin-limit message;
     * any other result refreshes the pin buttons.
     */
    private fun togglePin(label: TextView) {
        if (!pinSourceValid() || !label.isAttachedToWindow) return
        val answer = completedAnswers[label] ?: return
        val historyIndex = responseHistoryIndexes[label] ?: return
        val button = pinButtons[label] ?: return
        if (!button.isEnabled || label.text.toString() != answer) return
        val question = NativeChatPins.questionFor(messages, historyIndex, answer)
        when (pins.toggle(historyIndex, answer, question)) {
            NativeChatPins.Change.Invalid, NativeChatPins.Change.Limit -> {
                announceForAccessibility(context.getString(R.string.chat_pins_limit))
                Toast.makeText(context, R.string.chat_pins_limit, Toast.LENGTH_SHORT).show()
            }
            else -> renderPinControls()
        }
    }

    /**
     * Opens at most one pin sheet. It first snapshots the reading position, focus and keyboard
     * state, then stops following and cancels a pending search focus request.
     */
    private fun openPinSheet() {
        if (!pinSourceValid() || pinSheet != null) return
        val anchor = captureReadingAnchor()
        val snapshot = PinReading(anchor, followingTail, unseenReply, findFocus(), ViewCompat.getRootWindowInsets(this)?.isVisible(WindowInsetsCompat.Type.ime()) == true)
        cancelPinRestore()
        pauseFollowing()
        pendingSearchFocus?.let(::removeCallbacks); pendingSearchFocus = null
        pinReading = snapshot
        pinContentArrived = false
        // lateinit lets the callbacks refer to their own sheet. Each callback checks `pinSheet ==
        // sheet`, so a dismissed or replaced sheet can no longer copy or remove pins.
        lateinit var sheet: NativeChatPinSheet
        sheet = NativeChatPinSheet(
            context, { pinSheet == sheet && pinSourceValid() },
            {
                // Pins saved without a question get one derived from the current history at
                // display time.
                pins.read().map {
                    if (it.question != null) it else it.copy(
                        question = NativeChatPins.questionFor(messages, it.historyIndex, it.text)
                    )
                }
            },
            { answer ->
                pinSheet == sheet && pinSourceValid() && pins.contains(answer) &&
                    copyPlainAnswer(answer.text) {}
            },
            { answer ->
                if (pinSheet == sheet && pinSourceValid() && pins.contains(answer)) {
                    // The pin buttons are re-rendered only when a pin was actually removed.
                    pins.remove(answer.id).also { if (it) renderPinControls() }
                } else false
            }
        )
        pinSheet = sheet
        // Dismissal by the user restores the reading position. closePinSheet clears this listener
        // before dismissing, so programmatic closes do not come back through here.
        sheet.setOnDismissListener { if (pinSheet === sheet) closePinSheet(true) }
        sheet.show()
        // Re-checks after showing; if the source became invalid, the sheet closes without
        // restoring the reading position.
        if (!pinSourceValid()) closePinSheet(false)
    }

    private fun cancelPinRestore() {
        pendingPinRestore?.let(::removeCallbacks)
        pendingPinRestore = null
    }

    /**
     * Called when the user navigates. If a pin restore is still queued, its targets are dropped so
     * they cannot override the new position; otherwise restoreAnchor is left alone.
     */
    internal fun cancelPinRestoreForNavigation() {
        if (pendingPinRestore != null) {
            cancelPinRestore()
            restoreAnchor = null
            restoreFollowing = null
        }
    }

    /**
     * Always bumps pinEpoch and clears the sheet state before dismissing. Restoring also requires
     * a snapshot and a still-valid source. For example, a snapshot taken while following, with
     * content arriving meanwhile, restores with followingTail false and unseenReply true.
     */
    private fun closePinSheet(restore: Boolean) {
        cancelPinRestore()
        pinEpoch++
        val sheet = pinSheet; pinSheet = null
        val snapshot = pinReading; pinReading = null
        val contentArrived = pinContentArrived; pinContentArrived = false
        sheet?.setOnDismissListener(null); sheet?.dismiss()
        if (!restore || snapshot == null || !pinSourceValid()) return
        cancelFollow()
        cancelSearchNavigation()
        navigationEpoch++
        followingTail = snapshot.following && !contentArrived
        unseenReply = snapshot.unread || contentArrived
        readingY = snapshot.anchor.y
        restoreAnchor = snapshot.anchor
        restoreFollowing = null
        adjustingScroll = true
        // Jumps to the saved offset at once; the posted runnable re-applies the text anchor after
        // layout, and re-focuses (reopening the keyboard) only if the focused view is still
        // attached.
        try { scroll.scrollTo(0, readingY) } finally { adjustingScroll = false }
        renderJumpControls()
        requestLayout()
        val localEpoch = pinEpoch
        val localNavigation = navigationEpoch
        val restore = Runnable {
            pendingPinRestore = null
            // Dropped if another close, a navigation or a new pin sheet happened after it was
            // posted.
            if (localEpoch != pinEpoch || localNavigation != navigationEpoch ||
                pinSheet != null || !pinSourceValid()) return@Runnable
            snapshot.focus?.takeIf(View::isAttachedToWindow)?.let { focus ->
                focus.requestFocus()
                if (snapshot.ime) (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                    ?.showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT)
            }
            restoreAnchor = snapshot.anchor
            readingY = snapshot.anchor.y
            requestLayout()
        }
        pendingPinRestore = restore
        post(restore)
    }

    /**
     * Copies only a final answer whose label still shows exactly that text. An invalid source just
     * hides any confirmation.
     */
    private fun copyResponse(label: TextView) {
        if (closed || !isAttachedToWindow || !sourceValid()) {
            hideCopyConfirmation(); return
        }
        val answer = completedAnswers[label] ?: return
        val action = copyButtons[label] ?: return
        if (!action.isEnabled || !label.isAttachedToWindow ||
            label.text.toString() != answer) return
        copyPlainAnswer(label.text.toString()) { showCopyConfirmation() }
    }

    /**
     * Returns false, without calling feedback, when the source is invalid, there is no clipboard
     * service, or setting the clip throws.
     */
    private fun copyPlainAnswer(value: String, feedback: () -> Unit): Boolean {
        if (!pinSourceValid()) return false
        val manager = context.getSystemService(ClipboardManager::class.java) ?: return false
        // The copied answer is marked sensitive so it is hidden from clipboard previews.
        val copied = runCatching { manager.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.chat_copy_response), value).also {
            // The extra is attached to the clip's description before setPrimaryClip sees it.
            it.description.extras = PersistableBundle().apply {
                putBoolean("android.content.extra.IS_SENSITIVE", true)
            }
        }) }.isSuccess
        if (copied) feedback()
        return copied
    }

    /**
     * Shows the toast for 1.8 seconds, polling at most every 150ms. Each poll re-checks that the
     * toast still fits in the viewport and that the view is still valid. A poller that is no
     * longer pendingCopyHide stops without touching anything.
     */
    private fun showCopyConfirmation() {
        hideCopyConfirmation()
        if (closed || !isAttachedToWindow || !sourceValid()) return
        copyConfirmation.visibility = if (messageViewport.height >= copyConfirmation.measuredHeight + dp(88)) View.VISIBLE else View.INVISIBLE
        announceForAccessibility(context.getString(R.string.chat_response_copied))
        val hideAt = SystemClock.uptimeMillis() + 1_800L
        pendingCopyHide = object : Runnable {
            override fun run() {
                if (pendingCopyHide !== this) return
                // Uptime-based timing: with hideAt at t+1800, polls at about t+150, t+300 and so
                // on, and the last delay is shortened to the time remaining.
                val remaining = hideAt - SystemClock.uptimeMillis()
                if (!closed && isAttachedToWindow && sourceValid() && remaining > 0) {
                    copyConfirmation.visibility = if (messageViewport.height >= copyConfirmation.measuredHeight + dp(88)) View.VISIBLE else View.INVISIBLE
                    postDelayed(this, minOf(150L, remaining)); return
                }
                hideCopyConfirmation()
            }
        }
        postDelayed(pendingCopyHide, 150)
    }

    private fun hideCopyConfirmation() {
        pendingCopyHide?.let(::removeCallbacks)
        pendingCopyHide = null
        copyConfirmation.visibility = View.INVISIBLE
    }

    /**
     * Trims the question and returns silently when busy, blank or closed. A question over the pin
     * question limit, or an invalid source, shows the access-changed status instead of sending.
     */
    private fun submit() {
        val question = input.text.toString().trim()
        if (busy || question.isBlank() || closed) return
        if (question.length > NativeChatPins.MAX_QUESTION_CHARS || !sourceValid()) return showStatus(R.string.chat_access_changed)
        if (nativeUnavailable) return showStatus(R.string.chat_native_unavailable)
        onConversationStarted?.invoke()
        // The JSON round trip copies the history, so `messages` stays unchanged until the
        // completion callback replaces it.
        val chain = JSONArray(messages.toString())
            .put(JSONObject().put("role", "user").put("content", question))
        bubble(question, user = true)
        val assistant = bubble(
            context.getString(R.string.chat_thinking),
            user = false,
            completed = false
        )
        val streamed = StringBuilder()
        // Captured for every callback below; stop, detach or a later submit changes generation and
        // turns them into no-ops.
        val current = ++generation
        input.setText("")
        pendingQuestion = question
        busy = true; refreshSend(); showStatus(R.string.chat_thinking)
        if (embedded) status.visibility = View.VISIBLE
        // Scrolls to the new question even if the user was reading older messages.
        jumpToLatest()
        request = api.send(
            baseUrl,
            token,
            chain,
            { delta -> post {
                if (active(current)) {
                    streamed.append(delta); assistant.text = streamed.toString()
                    contentArrived(delta.isNotEmpty())
                }
            } },
            { updated ->
                post {
                    if (!active(current)) return@post
                    // The server's array becomes the history and is persisted before the UI is
                    // updated.
                    messages = updated
                    saveHistory()
                    busy = false
                    request = null
                    refreshSend()
                    // Finds the last assistant entry with string content, paired with its index.
                    val savedReply = (updated.length() - 1 downTo 0).firstNotNullOfOrNull {
                        updated.optJSONObject(it)?.takeIf { item ->
                            item.optString("role") == "assistant" && item.opt("content") is String
                        }?.let { item -> it to item }
                    }
                    // Falls back to the streamed text when the saved reply is blank, and to the
                    // failure string when both are blank.
                    val reply = savedReply?.second?.optString("content").orEmpty()
                        .ifBlank { streamed.toString() }
                    assistant.text = reply.ifBlank { context.getString(R.string.chat_failed) }
                    // For example, with a sent chain of length 4 and the saved reply at index 4,
                    // the index is kept; if the last assistant entry is an older one at index 2,
                    // -1 is used and the answer cannot be pinned.
                    if (reply.isNotBlank()) {
                        // Only replies saved after the sent chain carry a usable history index.
                        completeCopy(assistant, reply, savedReply?.first?.takeIf { it >= chain.length() } ?: -1)
                    }
                    status.text = if (embedded) "" else context.getString(R.string.chat_native)
                    if (embedded) status.visibility = View.GONE
                    pendingQuestion = ""
                    contentArrived(true)
                    // fetch = true lets unknown referenced events be looked up over the network.
                    showNativeReferences(updated, assistant.text.toString(), current, true, null)
                }
            },
            { failure ->
                post {
                    if (!active(current)) return@post
                    // Puts the question back into the input so it can be resent.
                    busy = false; request = null; refreshSend(); input.setText(question)
                    if (embedded) status.visibility = View.VISIBLE
                    if (failure is NativeChatUnavailableException) {
                        // The retaining re-render removes both new bubbles, because neither is in
                        // `messages`.
                        nativeUnavailable = true; renderHistory(true); return@post
                    }
                    assistant.text = context.getString(R.string.chat_failed)
                    showStatus(R.string.chat_failed)
                    contentArrived(false)
                }
            }
        )
    }

    /**
     * Histories longer than 1,000,000 characters are removed from storage instead of written; the
     * in-memory history stays.
     */
    private fun saveHistory() {
        val value = messages.toString()
        if (value.length <= 1_000_000) store.edit().putString(historyKey, value).apply()
        else store.edit().remove(historyKey).apply()
    }

    /**
     * Bumping generation first makes every queued stream and lookup callback a no-op before the
     * calls are cancelled. The retaining re-render then removes the unsaved question and
     * placeholder bubbles.
     */
    private fun stop() {
        generation++; request?.cancel(); request = null
        synchronized(ownedLookups) { ownedLookups.toList().forEach(Call::cancel); ownedLookups.clear() }
        busy = false
        if (pendingQuestion.isNotBlank()) input.setText(pendingQuestion)
        pendingQuestion = ""
        refreshSend(); renderHistory(true)
    }

    /**
     * `closed` is set first so active(), bottom() and the posted runnables refuse to act during
     * teardown. The worker cannot be reused afterwards.
     */
    override fun onDetachedFromWindow() {
        closed = true; generation++; closePinSheet(false); cancelFollow(); resetSearch()
        hideCopyConfirmation(); completedAnswers.clear(); copyButtons.clear()
        pinButtons.clear(); responseHistoryIndexes.clear()
        pendingJumpRender?.let(::removeCallbacks); pendingJumpRender = null
        clearConfirmation?.dismiss(); clearConfirmation = null
        request?.cancel(); request = null
        synchronized(ownedLookups) { ownedLookups.toList().forEach(Call::cancel); ownedLookups.clear() }
        jobs.forEach { it.cancel(true) }
        jobs.clear()
        worker.shutdownNow()
        hostObserver?.let { observer ->
            (context.sheetHostActivity() as? LifecycleOwner)?.lifecycle?.removeObserver(observer)
        }
        hostObserver = null
        super.onDetachedFromWindow()
    }

    /**
     * Reached from the host's ON_PAUSE event and from suspendChat. Does nothing after detach.
     */
    private fun pauseChat() {
        if (closed) return
        closePinSheet(false)
        stop()
        clearConfirmation?.dismiss(); clearConfirmation = null
    }

    private fun nativeId(event: NativeEvent): String {
        val context = chatContext ?: return ""
        val server = context.server ?: return ""
        return if (server.legacy) event.id else event.id.removePrefix("@${server.id}:")
    }

    /**
     * Deduplicates by camera and id and keeps the first six before filtering by `allowed`, so
     * fewer than six cards can appear. Thumbnail loading and playback re-check validity when they
     * run.
     */
    private fun addCards(events: List<NativeEvent>) {
        val context = chatContext ?: return
        if (!sourceValid()) return
        events.distinctBy { it.camera to it.id }.take(6).filter(context.allowed)
            .forEach { event -> list.addView(chatVideoCard(
                this.context, event, context.cameraLabel(event.camera),
                {
                    if (sourceValid() && context.allowed(event)) {
                        context.thumbnail(event, it)
                    }
                },
                {
                    if (sourceValid() && context.allowed(event)) {
                        context.openVideo(event)
                    } else showStatus(R.string.chat_video_unavailable)
                }
            ), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dp(12)
            }) }
    }

    /**
     * Finds event ids referenced by the history and answer. fetch = false adds only known events,
     * synchronously. fetch = true resolves the missing ones on the worker, then caches, persists
     * and adds the results on the main thread.
     */
    private fun showNativeReferences(
        chain: JSONArray,
        answer: String,
        expected: Int,
        fetch: Boolean,
        knownEvents: (() -> Map<String, NativeEvent>)? = null
    ) {
        val context = chatContext ?: return
        val ids = nativeChatReferencedEventIds(chain, answer)
        if (ids.isEmpty()) return
        // Built on the main thread before the job is submitted; the worker only reads it.
        val index = knownEvents?.invoke() ?: (context.events() + nativeCards.values)
            .filter(context.allowed).associateBy(::nativeId)
        if (!fetch) return addCards(ids.mapNotNull(index::get))
        jobs += worker.submit(Runnable {
            val found = ids.mapNotNull { id ->
                if (!active(expected)) return@Runnable
                // Known events are used directly. A failed lookup becomes null and is skipped
                // instead of aborting the remaining ids.
                index[id] ?: runCatching { resolveNativeEvent(id) }.getOrNull()
            }
            post {
                if (!active(expected)) return@post
                found.filter(context.allowed).forEach { nativeCards[it.id] = it }
                // Keep only the 60 most recent cards.
                while (nativeCards.size > 60) nativeCards.remove(nativeCards.keys.first())
                saveNativeCards()
                val count = list.childCount
                addCards(found)
                // New content is reported only if at least one card view was added.
                contentArrived(list.childCount > count)
            }
        })
    }

    /**
     * Fetches a single event by id and accepts it only if the reply matches and passes validation.
     * Runs on the worker thread.
     */
    @Throws(IOException::class, JSONException::class)
    private fun resolveNativeEvent(id: String): NativeEvent? {
        val context = chatContext ?: return null
        // Ids must be 1 to 160 characters from the allowed set and contain at least one letter or
        // digit, so an id made only of dots, dashes or underscores is rejected.
        if (!id.matches(Regex("[A-Za-z0-9_.-]{1,160}")) || id.none { it.isLetterOrDigit() }) return null
        if (!sourceValid()) return null
        // addPathSegment encodes the id as a single path segment under api/events.
        val url = baseUrl.trimEnd('/').toHttpUrl().newBuilder()
            .addPathSegment("api").addPathSegment("events").addPathSegment(id).build()
        val request = Request.Builder().url(url)
            .header("Authorization", "Bearer $token").get().build()
        val call = lookupClient.newCall(request)
        // Registered so stop and detach can cancel it while it is running; the finally block
        // always unregisters it.
        ownedLookups += call
        return try {
            call.execute().use {
                // Validity is checked again after the response, in case access changed while the
                // request was in flight.
                if (!it.isSuccessful || !sourceValid()) return null
                val item = JSONObject(
                    it.body?.source()?.let { source ->
                        // Bodies larger than 1 MiB are rejected.
                        if (source.request(1_048_577L)) null
                        else source.readUtf8()
                    } ?: return null
                )
                val camera = item.optString("camera")
                // The returned id must equal the requested one and the camera must match its
                // pattern; otherwise null.
                if (item.optString("id") != id ||
                    !camera.matches(Regex("[A-Za-z0-9_-]{1,128}"))) return null
                // The start time must be finite and positive. The end time is optional and kept
                // only when finite and after the start.
                val start = item.optDouble("start_time").takeIf {
                    it.isFinite() && it > 0
                } ?: return null
                val end = item.optDouble("end_time").takeIf { it.isFinite() && it > start }
                // Both id and camera are qualified with the server, and the event is returned only
                // if `allowed` accepts it.
                NativeEvent(context.server!!.qualify(id),
                    context.server!!.qualify(camera),
                    item.optString("label"), item.optString("label"), null, formatTime(start), start, end, null
                ).takeIf(context.allowed)
            }
        } finally { ownedLookups -= call }
    }

    /**
     * Restores cached cards. Stored data over 131,072 characters is ignored, and at most 60
     * entries are read. runCatching wraps the whole loop, so the first malformed entry or bad
     * start time ends parsing and keeps only the entries before it.
     */
    private fun readNativeCards() {
        if (!sourceValid()) return
        val item = store.getString("$historyKey:cards", "[]").orEmpty()
        if (item.length > 131_072) return
        runCatching {
            val array = JSONArray(item)
            for (index in 0 until minOf(array.length(), 60)) {
                val value = array.getJSONObject(index)
                val start = value.getDouble("start")
                require(start.isFinite() && start > 0)
                NativeEvent(value.getString("id"), value.getString("camera"),
                    value.optString("category"), value.optString("category"), null, formatTime(start), start,
                    value.optDouble("end").takeIf { it.isFinite() && it > start }, null).let {
                    // Without a chat context, no cached card is restored.
                    if (chatContext?.allowed?.invoke(it) == true) nativeCards[it.id] = it
                }
            }
        }
    }

    /**
     * Persists at most the cached cards, with category text cut to 64 characters. If the JSON
     * would exceed 131,072 characters, nothing is written and the previous stored value stays.
     */
    private fun saveNativeCards() {
        val value = JSONArray(nativeCards.values.map {
            JSONObject().put("id", it.id).put("camera", it.camera)
                .put("category", it.objectLabel.take(64)).put("start", it.startTime)
                .put("end", it.endTime)
        }).toString()
        if (value.length <= 131_072) store.edit().putString("$historyKey:cards", value).apply()
    }

    internal fun suspendChat() {
        pauseChat()
    }

    /**
     * No chat context counts as valid; a throwing check counts as invalid. When invalid on the
     * main thread it also hides the copy toast and closes the pin sheet and clear confirmation.
     * Worker threads get only the boolean.
     */
    private fun sourceValid() = runCatching {
        chatContext?.sourceValid?.invoke() != false
    }.getOrDefault(false).also { valid ->
        if (!valid && Looper.myLooper() == Looper.getMainLooper()) {
            hideCopyConfirmation(); closePinSheet(false)
            clearConfirmation?.dismiss(); clearConfirmation = null
        }
    }

    /**
     * Because of short-circuiting, sourceValid (and its search reset on the main thread) runs only
     * when the view is open and the generation still matches.
     */
    private fun active(value: Int) = !closed && generation == value && sourceValid().also {
        if (!it && Looper.myLooper() == Looper.getMainLooper() && searchOpened) resetSearch()
    }

    private fun showStatus(message: Int) {
        status.setText(message)
        status.visibility = View.VISIBLE
    }

    /**
     * Enabled while busy so it can act as stop. When idle it needs non-blank input, and the
     * embedded style keeps full opacity even when disabled.
     */
    private fun refreshSend() {
        send.isEnabled = busy || input.text.isNotBlank()
        send.alpha = if (send.isEnabled || embedded) 1f else 0.4f
        send.contentDescription = context.getString(if (busy) R.string.chat_stop else R.string.chat_send)
        sendIcon.setImageResource(
            if (busy) R.drawable.ic_stop
            else if (embedded) R.drawable.ic_chat_send else R.drawable.ic_arrow_up
        )
        sendIcon.setColorFilter(Color.WHITE)
    }

    /**
     * Text button with a leading tinted icon, used for the embedded header. `lines` caps its
     * wrapping with an ellipsis at the end.
     */
    private fun labeledChatAction(
        name: String, icon: Int, label: Int, lines: Int, action: () -> Unit
    ): View = Button(context).apply {
        tag = name; text = context.getString(label); contentDescription = text
        isAllCaps = false; maxLines = lines; ellipsize = TextUtils.TruncateAt.END
        gravity = Gravity.START or Gravity.CENTER_VERTICAL; textSize = scale() * 12f
        setTextColor(Palette.text); includeFontPadding = false
        typeface = Typeface.create("sans-serif", Typeface.NORMAL); minWidth = 0; minimumWidth = 0
        minimumHeight = dp(48); setPaddingRelative(dp(10), dp(6), dp(10), dp(6))
        stateListAnimator = null
        setCompoundDrawablesRelative(
            context.getDrawable(icon)?.mutate()?.also {
                it.setTint(Palette.muted); it.setBounds(0, 0, dp(18), dp(18))
            }, null, null, null
        )
        compoundDrawablePadding = dp(7)
        background = GradientDrawable().apply {
            setColor(Palette.surface); cornerRadius = dp(14).toFloat()
            setStroke(dp(1), Palette.border)
        }
        foreground = ConnectionFormUi(context).pressFeedback(14); setOnClickListener { action() }
    }

    /**
     * ImageButtons are tinted through their colour filter, labelled Buttons through their compound
     * drawables; any other view is left unchanged.
     */
    private fun tintChatAction(button: View, color: Int) {
        when (button) {
            is ImageView -> button.setColorFilter(color)
            is TextView -> button.compoundDrawablesRelative.forEach { it?.setTint(color) }
        }
    }

    private fun searchAction(name: String, icon: Int, description: Int, action: () -> Unit): View =
        ImageButton(context).apply {
            tag = name; contentDescription = context.getString(description); setImageResource(icon)
            setColorFilter(Palette.muted); background = ConnectionFormUi(context).pressFeedback(24)
            setPadding(dp(13), dp(13), dp(13), dp(13)); setOnClickListener { action() }
        }

    /**
     * Search bar with input, count, previous, next and close. It starts hidden. Each edit while
     * search is open drops queued navigation, clears the selection and jumps to the first match.
     */
    private fun createSearchToolbar(): View {
        searchToolbar = LinearLayout(context).apply {
            tag = "chat-search-toolbar"; gravity = Gravity.CENTER_VERTICAL; visibility = GONE
            minimumHeight = dp(48); setPaddingRelative(dp(8), 0, 0, 0)
            background = GradientDrawable().apply {
                setColor(Palette.surface); cornerRadius = dp(24).toFloat()
                setStroke(dp(1), Palette.border)
            }
            addView(ImageView(context).apply {
                setImageResource(R.drawable.ic_search); setColorFilter(Palette.muted)
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, LayoutParams(dp(20), dp(20)).apply { marginEnd = dp(4) })
            searchInput = object : AppCompatEditText(context) {
                // Back closes the search before the keyboard consumes it.
                override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
                    // Consumes both key events of Back while search is open and closes on a
                    // non-cancelled release.
                    if (keyCode == KeyEvent.KEYCODE_BACK && searchOpened) {
                        if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) closeSearchIfOpen()
                        return true
                    }
                    return super.onKeyPreIme(keyCode, event)
                }
            }.apply {
                tag = "chat-search-input"; hint = context.getString(R.string.chat_search_hint)
                contentDescription = hint; isSingleLine = true; maxLines = 1; minimumWidth = 0
                // Queries are limited to 128 characters, and the field is excluded from state
                // saving and autofill.
                filters = arrayOf(InputFilter.LengthFilter(128))
                inputType = InputType.TYPE_CLASS_TEXT
                imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_FLAG_NO_FULLSCREEN or EditorInfo.IME_ACTION_SEARCH
                setTextColor(Palette.text); setHintTextColor(Palette.muted); textSize = scale() * 14f
                background = null; setPadding(0, dp(8), 0, dp(8)); isSaveEnabled = false
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
                }
                // The search action only hides the keyboard; matching already happens while
                // typing.
                setOnEditorActionListener { _, actionId, _ ->
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) { hideSearchKeyboard(); true }
                    else false
                }
            }
            addView(searchInput, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            searchCount = text("0/0", 12, Palette.muted).apply {
                tag = "chat-search-count"; maxLines = 1; setPadding(dp(4), 0, dp(4), 0)
                textDirection = View.TEXT_DIRECTION_LTR
                accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            }
            addView(searchCount, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            searchPrevious = searchAction("chat-search-previous", R.drawable.ic_arrow_up, R.string.chat_search_previous) { moveSearch(-1) }
            searchNext = searchAction("chat-search-next", R.drawable.ic_chat_search_down, R.string.chat_search_next) { moveSearch(1) }
            addView(searchPrevious, LayoutParams(dp(48), dp(48)))
            addView(searchNext, LayoutParams(dp(48), dp(48)))
            addView(searchAction("chat-search-close", R.drawable.ic_backup_close, R.string.chat_search_close) { closeSearchIfOpen() }, LayoutParams(dp(48), dp(48)))
        }
        searchInput!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(value: CharSequence, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(value: CharSequence, start: Int, before: Int, count: Int) {
                if (!searchOpened) return
                cancelSearchNavigation(); selectedSearchHit = -1; refreshSearch(navigate = true)
            }
            override fun afterTextChanged(value: Editable) = Unit
        })
        return searchToolbar!!
    }

    /**
     * Remembers the reading position and whether the composer had focus, stops following, and
     * paints current matches without moving. Keyboard focus is requested on the next frame; if the
     * source is invalid by then, search is reset.
     */
    private fun openSearch() {
        if (closed || searchOpened) return
        if (!sourceValid()) return resetSearch()
        searchReading = SearchReading(captureReadingAnchor(), followingTail)
        restoreComposerFocus = input.hasFocus()
        pauseFollowing(); searchOpened = true; searchToolbar!!.visibility = VISIBLE
        searchOpenButton!!.isSelected = true; tintChatAction(searchOpenButton!!, Palette.accent)
        refreshSearch(navigate = false)
        lateinit var focusRequest: Runnable
        focusRequest = Runnable {
            pendingSearchFocus = null
            if (searchOpened && !closed && sourceValid()) {
                searchInput!!.requestFocus()
                (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                    ?.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT)
            } else if (searchOpened && !closed) resetSearch()
        }
        pendingSearchFocus = focusRequest
        post(focusRequest)
    }

    internal fun closeSearchIfOpen(): Boolean {
        if (!searchOpened) return false
        closeSearch(); return true
    }

    /**
     * Same Back handling as the search field, for key events that reach this layout.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK && searchOpened) {
            if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) closeSearchIfOpen()
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Reads the snapshot before resetSearch clears it, then returns to where reading was when
     * search opened. Following stays off until the layout pass applies restoreFollowing from the
     * snapshot.
     */
    private fun closeSearch() {
        val reading = searchReading
        val restoreInput = restoreComposerFocus
        val valid = !closed && sourceValid()
        cancelFollow()
        navigationEpoch++
        resetSearch()
        if (valid && reading != null) {
            followingTail = false
            readingY = reading.anchor.y
            restoreAnchor = reading.anchor
            restoreFollowing = reading.following
            adjustingScroll = true
            try { scroll.scrollTo(0, reading.anchor.y) } finally { adjustingScroll = false }
            requestLayout()
        }
        if (restoreInput && valid) input.requestFocus()
        renderJumpControls()
    }

    private fun hideSearchKeyboard() {
        if (searchInput!!.hasFocus()) {
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                ?.hideSoftInputFromWindow(searchInput!!.windowToken, 0)
        }
    }

    /**
     * Search moves are posted on the scroll view, so they must be removed from its queue.
     */
    private fun cancelSearchNavigation() {
        pendingSearchNavigation?.let(scroll::removeCallbacks)
        pendingSearchNavigation = null
    }

    private fun cancelSearchWork() {
        pendingSearchRefresh?.let(::removeCallbacks)
        pendingSearchRefresh = null
        pendingSearchFocus?.let(::removeCallbacks)
        pendingSearchFocus = null
        cancelSearchNavigation()
    }

    /**
     * Leaves search entirely: cancels queued work, drops restore targets, removes highlights,
     * empties the query and hides the toolbar. Also bumps navigationEpoch so queued follows and
     * moves are discarded.
     */
    private fun resetSearch() {
        cancelSearchWork()
        cancelFollow(); navigationEpoch++
        searchOpened = false; searchReading = null; restoreAnchor = null
        restoreFollowing = null
        restoreComposerFocus = false; clearSearchSpans(); searchIndexes.clear()
        searchHits = emptyList(); selectedSearchHit = -1
        if (searchInput != null) {
            hideSearchKeyboard(); searchInput!!.clearFocus(); searchInput!!.setText("")
        }
        searchToolbar?.visibility = GONE
        searchOpenButton?.let { it.isSelected = false; tintChatAction(it, Palette.muted) }
        if (searchCount != null) renderSearchCount()
    }

    /**
     * Coalesces bursts of changes into one refresh 120ms after the first; later calls return while
     * one is pending.
     */
    private fun scheduleSearchRefresh() {
        if (!searchOpened || closed || pendingSearchRefresh != null) return
        lateinit var refresh: Runnable
        refresh = Runnable {
            pendingSearchRefresh = null
            refreshSearch(navigate = false)
        }
        pendingSearchRefresh = refresh
        postDelayed(refresh, 120)
    }

    /**
     * Rescans every label for the bounded query, reusing each cached index while its text is
     * unchanged, and stops after 500 hits. If a hit equal to the previously selected one is found
     * again it stays selected; otherwise the first hit is.
     */
    private fun refreshSearch(navigate: Boolean) {
        pendingSearchRefresh?.let(::removeCallbacks)
        pendingSearchRefresh = null
        if (!searchOpened || closed) return
        if (!sourceValid()) return resetSearch()
        val current = searchHits.getOrNull(selectedSearchHit)
        val next = mutableListOf<SearchHit>()
        val query = boundedChatSearchQuery(searchInput!!.text.toString())
        // At most 500 hits are collected.
        if (query.isNotBlank()) messageLabels.forEach { label ->
            if (next.size >= 500) return@forEach
            val value = label.text.toString()
            val cached = searchIndexes[label]?.takeIf { it.text == value }
                ?: SearchIndex(value, ChatTextSearchIndex(value)).also {
                    searchIndexes[label] = it
                }
            cached.index.matches(query, 500 - next.size)
                .forEach { next += SearchHit(label, it) }
        }
        searchHits = next
        selectedSearchHit = if (next.isEmpty()) -1 else next.indexOf(current).takeIf { it >= 0 } ?: 0
        paintSearchHits(); renderSearchCount()
        if (navigate) navigateToSearchHit()
    }

    /**
     * Removes only the search span types, across every label.
     */
    private fun clearSearchSpans() {
        messageLabels.forEach { label ->
            (label.text as? Spannable)?.let { spanned ->
                spanned.getSpans(0, spanned.length, SearchFill::class.java).forEach(spanned::removeSpan)
                spanned.getSpans(0, spanned.length, SearchInk::class.java).forEach(spanned::removeSpan)
            }
        }
    }

    /**
     * The selected hit gets an accent fill, with black or white text chosen by the accent's
     * relative luminance. Other hits get the text colour at alpha 65. Hits whose end lies past the
     * current text are skipped.
     */
    private fun paintSearchHits() {
        clearSearchSpans()
        // Linearised sRGB channel, used for the relative luminance of the accent.
        fun channel(value: Int): Double {
            val normalized = value / 255.0
            return if (normalized <= 0.04045) normalized / 12.92
            else Math.pow((normalized + 0.055) / 1.055, 2.4)
        }
        val accent = Palette.accent
        val luma = channel(Color.red(accent)) * 0.2126 + channel(Color.green(accent)) * 0.7152 +
            channel(Color.blue(accent)) * 0.0722
        // For example, pure blue gives luma 0.0722, below 0.179, so the ink is white; pure white
        // gives 1.0, so the ink is black.
        val ink = if (luma > .179) Color.BLACK else Color.WHITE
        val idle = Color.argb(65, Color.red(Palette.text), Color.green(Palette.text), Color.blue(Palette.text))
        searchHits.forEachIndexed { index, hit ->
            (hit.label.text as? Spannable)?.let { spanned ->
                if (hit.range.end <= spanned.length) {
                    spanned.setSpan(
                        SearchFill(if (index == selectedSearchHit) accent else idle),
                        hit.range.start, hit.range.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    if (index == selectedSearchHit) spanned.setSpan(SearchInk(ink), hit.range.start, hit.range.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    hit.label.invalidate()
                }
            }
        }
    }

    /**
     * Shows "selected/total", with "+" once the 500-hit cap is reached (for example "3/500+"), and
     * disables previous and next when there are no hits.
     */
    private fun renderSearchCount() {
        val ceiling = 500
        val label = "${searchHits.size}${if (searchHits.size == ceiling) "+" else ""}"
        searchCount!!.minWidth = dp(52); searchCount!!.gravity = Gravity.CENTER
        searchCount!!.text = "${if (selectedSearchHit < 0) 0 else selectedSearchHit + 1}/$label"
        searchCount!!.contentDescription = context.getString(R.string.chat_search_count, if (selectedSearchHit < 0) 0 else selectedSearchHit + 1, label)
        listOf(searchPrevious!!, searchNext!!).forEach { button ->
            button.isEnabled = searchHits.isNotEmpty()
            button.alpha = if (searchHits.isNotEmpty()) 1f else 0.35f
        }
    }

    /**
     * Rescans first so stale hits are not used, then wraps around: with 5 hits, moving -1 from
     * index 0 gives (0 - 1 + 5) % 5 = 4.
     */
    private fun moveSearch(direction: Int) {
        if (!searchOpened || closed) return
        if (!sourceValid()) return resetSearch()
        refreshSearch(navigate = false)
        if (searchHits.isEmpty()) return
        selectedSearchHit = (selectedSearchHit + direction + searchHits.size) % searchHits.size
        paintSearchHits(); renderSearchCount(); navigateToSearchHit()
    }

    /**
     * The target is the label's top in list coordinates plus the hit line's top and the label's
     * top padding, minus 20dp so the line sits a little below the viewport edge. It is computed
     * when the move runs, so it uses the latest layout.
     */
    private fun navigateToSearchHit() {
        val hit = searchHits.getOrNull(selectedSearchHit) ?: return
        queueSearchNavigation {
            val layout = hit.label.layout
            val line = layout?.getLineForOffset(minOf(hit.range.start, hit.label.text.length)) ?: 0
            labelTop(hit.label) + (layout?.getLineTop(line) ?: 0) +
                hit.label.totalPaddingTop - dp(20)
        }
    }

    /**
     * Does nothing while the pin sheet is open. Each call bumps navigationEpoch, so only the
     * latest queued move runs; it runs on the next animation frame with the target clamped at 0.
     */
    private fun queueSearchNavigation(target: () -> Int) {
        if (pinSheet != null) return
        cancelPinRestoreForNavigation()
        cancelSearchNavigation(); cancelFollow(); val navigation = ++navigationEpoch
        lateinit var move: Runnable
        move = Runnable {
            pendingSearchNavigation = null
            if (!searchOpened || closed || navigation != navigationEpoch) return@Runnable
            if (!sourceValid()) return@Runnable resetSearch()
            followingTail = false; adjustingScroll = true
            try { scroll.scrollTo(0, maxOf(target(), 0)) }
            finally { adjustingScroll = false }
            readingY = scroll.scrollY; renderJumpControls()
        }
        pendingSearchNavigation = move
        scroll.postOnAnimation(move)
    }

    /**
     * Converts the label's bounds into the list's coordinate space, which the scroll offset is
     * measured in.
     */
    private fun labelTop(label: TextView): Int {
        val bounds = Rect(); label.getDrawingRect(bounds)
        list.offsetDescendantRectToMyCoords(label, bounds); return bounds.top
    }

    private fun captureReadingAnchor(): ReadingAnchor {
        val top = scroll.scrollY
        val item = messageLabels.withIndex().reversed()
            .firstOrNull { labelTop(it.value) <= top }?.index?.coerceAtLeast(0) ?: 0
        // With no label, or one not yet laid out, the anchor falls back to the raw offset with
        // message -1.
        val label = messageLabels.getOrNull(item) ?: return ReadingAnchor(-1, 0, 0, top)
        val layout = label.layout ?: return ReadingAnchor(-1, 0, 0, top)
        val textTop = labelTop(label) + label.totalPaddingTop
        val line = layout.getLineForVertical((top - textTop).coerceAtLeast(0))
        return ReadingAnchor(item, layout.getLineStart(line), textTop + layout.getLineTop(line) - top, top)
    }

    /**
     * Inverse of captureReadingAnchor: with textTop 411, line top 80 and inset -9 it returns 500.
     * It falls back to anchor.y when the label is gone or unlaid, and never returns less than 0.
     */
    internal fun anchorY(anchor: ReadingAnchor): Int {
        val label = messageLabels.getOrNull(anchor.message) ?: return anchor.y
        val layout = label.layout ?: return anchor.y
        val line = layout.getLineForOffset(minOf(anchor.character, label.text.length))
        return maxOf(labelTop(label) + label.totalPaddingTop + layout.getLineTop(line) - anchor.inset, 0)
    }

    internal fun cancelFollow() { pendingFollow?.let(scroll::removeCallbacks); pendingFollow = null }

    /**
     * Called when the user takes over scrolling: drops queued restores, moves and follows and
     * records the current offset.
     */
    internal fun pauseFollowing() {
        cancelPinRestoreForNavigation()
        cancelSearchNavigation(); cancelFollow(); navigationEpoch++
        followingTail = false; readingY = scroll.scrollY
    }

    /**
     * Recomputes following after user input: following only when search is closed and the view
     * cannot scroll further down. Reaching the bottom also clears the unseen flag.
     */
    internal fun readPositionAfterInput() {
        followingTail = !searchOpened && !scroll.canScrollVertically(1)
        readingY = scroll.scrollY
        if (!scroll.canScrollVertically(1)) unseenReply = false
        renderJumpControls()
    }

    /**
     * With search open, it scrolls to the end through the search queue and keeps following off;
     * otherwise it resumes following and scrolls to the bottom.
     */
    private fun jumpToLatest() {
        cancelPinRestoreForNavigation()
        cancelFollow(); navigationEpoch++; followingTail = !searchOpened; unseenReply = false; renderJumpControls()
        if (searchOpened) queueSearchNavigation { list.height } else bottom()
    }

    /**
     * Records new content: it marks the pin sheet's content flag, rescans an open search, and sets
     * the unseen flag when the user isn't following. It then follows the tail if still following.
     */
    private fun contentArrived(changed: Boolean) {
        if (pinSheet != null && changed) pinContentArrived = true
        if (searchOpened) scheduleSearchRefresh()
        if (!followingTail || searchOpened) { if (changed) unseenReply = true }
        renderJumpControls(); if (followingTail) bottom()
    }

    /**
     * Shows the jump control only while the user is reading above the end of a conversation. It
     * moves the control between the composer row and the viewport and pads the scroll so the last
     * message can clear it.
     */
    internal fun renderJumpControls() {
        if (closed) return
        // A call during layout is deferred to a single posted call instead of changing views
        // mid-layout.
        if (isInLayout) {
            if (pendingJumpRender == null) {
                lateinit var request: Runnable
                request = Runnable { pendingJumpRender = null; renderJumpControls() }
                pendingJumpRender = request; post(request)
            }
            return
        }
        // Short viewports move the jump control into the composer row.
        val compact = compactInput || scroll.height in 1 until dp(140)
        // A scroll height of 0 (not laid out yet) is not compact. For example, at density 2 a
        // 250px scroll is below 280px and is compact.
        val reading = hasConversation && !followingTail && scroll.canScrollVertically(1)
        val key = Triple(reading, compact, unseenReply)
        if (jumpState == key) return; jumpState = key
        if (jumpCompact != compact || jumpHost.parent == null) {
            jumpCompact = compact
            (jumpHost.parent as? ViewGroup)?.removeView(jumpHost)
            // In compact mode the control is inserted just before the send button, at index 0 if
            // send is not found.
            if (compact) composer!!.addView(jumpHost, maxOf(composer!!.indexOfChild(send), 0), LayoutParams(dp(48), dp(48)).apply {
                marginStart = dp(4)
            })
            else messageViewport.addView(jumpHost, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, dp(64), Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
            ).apply { bottomMargin = dp(8) })
            latestLabel.visibility = if (compact) GONE else VISIBLE
            latestButton.setPadding(dp(if (compact) 0 else 14), 0, dp(if (compact) 0 else 14), 0)
            (latestIcon.layoutParams as LinearLayout.LayoutParams).marginEnd = if (compact) 0 else dp(8)
            latestButton.layoutParams = FrameLayout.LayoutParams(
                if (compact) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT, dp(if (compact) 48 else 44),
                Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
            )
            newReplyLabel.visibility = if (compact) GONE else VISIBLE
            newReplyDot.visibility = if (compact) VISIBLE else GONE
            newReplyIndicator.layoutParams = FrameLayout.LayoutParams(
                if (compact) dp(12) else ViewGroup.LayoutParams.WRAP_CONTENT,
                dp(if (compact) 12 else 20), if (compact) Gravity.END or Gravity.TOP else Gravity.CENTER_HORIZONTAL or Gravity.TOP
            )
        }
        latestButton.background = GradientDrawable().apply {
            setColor(Palette.surface); cornerRadius = dp(24).toFloat()
            setStroke(dp(1), if (unseenReply) Palette.accent else Palette.muted)
        }
        latestButton.contentDescription = context.getString(R.string.chat_latest_reply) +
            if (unseenReply) " · ${context.getString(R.string.chat_new_reply)}" else ""
        jumpHost.visibility = if (reading) VISIBLE else GONE
        newReplyIndicator.visibility = if (reading && unseenReply) VISIBLE else INVISIBLE
        // The 72dp cushion applies only when the full-size control floats over the messages.
        val cushion = if (reading && !compact) dp(72) else 0
        if (scroll.paddingBottom != cushion) {
            layingOutScroll = true
            try { scroll.setPadding(0, 0, 0, cushion) } finally { layingOutScroll = false }
        }
    }

    /**
     * Queues at most one follow to the bottom on the next animation frame. It is dropped if the
     * user touched the scroll, a sheet or search opened, or any navigation happened since it was
     * queued.
     */
    internal fun bottom() {
        if (closed || pinSheet != null || searchOpened || !followingTail || touchingScroll || pendingFollow != null) return
        val target = navigationEpoch
        lateinit var follow: Runnable
        follow = Runnable {
            pendingFollow = null
            if (closed || pinSheet != null || searchOpened || !followingTail || touchingScroll ||
                target != navigationEpoch || !sourceValid()) return@Runnable
            adjustingScroll = true
            // Scrolling to the list height moves to the end.
            try { scroll.scrollTo(0, list.height) } finally { adjustingScroll = false }
            readingY = scroll.scrollY; renderJumpControls()
        }
        pendingFollow = follow; scroll.postOnAnimation(follow)
    }

    /**
     * Text scale is read from settings on every call, so views created later pick up the current
     * setting.
     */
    private fun scale() = Appearance.textScale(
        context.getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE).getString("textSize", null)
    )
    private fun text(value: String, size: Int, color: Int) =
        TextView(context).apply {
            text = value; textSize = size * scale(); setTextColor(color); includeFontPadding = false
        }
    /**
     * Truncates toward zero: 3dp at density 2.625 is 7.875, which becomes 7px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    private fun shape(color: Int) = GradientDrawable().apply {
        setColor(color); cornerRadius = dp(8).toFloat()
    }
}

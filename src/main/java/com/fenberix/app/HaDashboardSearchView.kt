/*
 * Builds a search field and a results list that the caller shows and hides together, and reports
 * typing, cancel and row taps through three callbacks. open() reveals both views, fires a query
 * for the current text and asks for the keyboard on a later turn of the message queue; the caller
 * answers each onQuery by passing matches to render(), which rebuilds the list. close() hides
 * everything and wipes the text without firing a query. Two counters, generation and
 * renderVersion, let deferred focus work and clicks on old rows notice that an open, close or
 * newer render happened since, and then do nothing.
 */
package com.fenberix.app

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton

class HaDashboardSearchView(
    private val context: Context,
    private val onQuery: (String) -> Unit,
    private val onCancel: () -> Unit,
    private val onSelect: (HaDashboardSearchResult) -> Unit,
) {
    private val ui = ConnectionFormUi(context, true)
    private val input = EditText(context)
    private val clear = ImageButton(context)
    private val fieldRoot = LinearLayout(context)
    private val resultsRoot = LinearLayout(context)
    private val list = LinearLayout(context)
    private val count = ui.text("", 12)
    /**
     * True only between open() and close(); the clear, cancel, typing and row-click paths all
     * check it, so no callback fires while the views are hidden.
     */
    private var opened = false
    /**
     * Bumped by each open() and close(); a posted focus request compares its captured value, so
     * only the latest open can move focus.
     */
    private var generation = 0
    /**
     * Bumped by each render() and by close(); each row keeps the value from its own render, so
     * rows from an earlier render or a closed session ignore clicks.
     */
    private var renderVersion = 0
    /**
     * Set only around the setText in close(), so the text watcher skips onQuery for that change.
     */
    private var suppress = false

    /**
     * The field and the results are two separate views; both start GONE and open() and close()
     * toggle them together.
     */
    val field: View get() = fieldRoot
    val results: View get() = resultsRoot
    /**
     * Read by open() and the text watcher to build each onQuery call.
     */
    val query: String get() = input.text.toString()

    init {
        fieldRoot.orientation = LinearLayout.HORIZONTAL
        fieldRoot.gravity = Gravity.CENTER_VERTICAL
        fieldRoot.setPadding(0, ui.dp(6), 0, ui.dp(8))
        fieldRoot.visibility = View.GONE

        val shell = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = ui.outline()
            setPaddingRelative(ui.dp(12), 0, 0, 0)
        }
        shell.addView(
            ImageView(shell.context).apply {
                setImageResource(R.drawable.ic_search)
                setColorFilter(Palette.muted)
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            },
            LinearLayout.LayoutParams(ui.dp(20), ui.dp(20)).apply {
                marginEnd = ui.dp(8)
            },
        )
        input.tag = "maison-search-query"
        input.hint = input.context.getString(R.string.maison_search_hint)
        input.contentDescription = input.hint
        input.isSingleLine = true
        // Caps the query at 128 characters, so onQuery never receives longer text from typing.
        input.filters = arrayOf(InputFilter.LengthFilter(128))
        input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        input.imeOptions = EditorInfo.IME_ACTION_SEARCH or EditorInfo.IME_FLAG_NO_EXTRACT_UI
        input.textSize = 15f * ui.textScale
        input.setTextColor(Palette.text)
        input.setHintTextColor(Palette.muted)
        input.background = null
        input.setPadding(0, ui.dp(10), 0, ui.dp(10))
        // The text is not kept in saved instance state, so a recreated view starts with an empty
        // query.
        input.isSaveEnabled = false
        // importantForAutofill exists only from API 26, hence the check.
        if (Build.VERSION.SDK_INT >= 26) {
            input.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
        }
        // The Search key only hides the keyboard and consumes the action, because the watcher
        // already queries on every change; other actions return false and keep default handling.
        input.setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_SEARCH) {
                hideKeyboard()
                true
            } else {
                false
            }
        }
        shell.addView(input, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        clear.tag = "maison-search-clear"
        clear.contentDescription = clear.context.getString(R.string.maison_search_clear)
        clear.setImageResource(R.drawable.ic_backup_close)
        clear.setColorFilter(Palette.muted)
        clear.background = ui.pressFeedback(6)
        clear.setPadding(ui.dp(14), ui.dp(14), ui.dp(14), ui.dp(14))
        // INVISIBLE rather than GONE keeps the button's 48dp slot, so the input's width does not
        // change when text appears.
        clear.visibility = View.INVISIBLE
        clear.setOnClickListener {
            // Emptying the text goes through the watcher, so an open view sends onQuery with an
            // empty string.
            if (opened && clear.isAttachedToWindow) {
                input.setText("")
                input.requestFocus()
            }
        }
        shell.addView(clear, LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)))
        fieldRoot.addView(shell, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        val cancel = AppCompatButton(context).apply {
            tag = "maison-search-cancel"
            text = context.getString(R.string.cancel)
            isAllCaps = false
            textSize = 14f * ui.textScale
            setTextColor(Palette.accent)
            minHeight = ui.dp(48)
            minWidth = 0
            minimumWidth = 0
            setPadding(ui.dp(12), ui.dp(8), ui.dp(4), ui.dp(8))
            // Dropping the tint and the state list animator leaves ui.pressFeedback as the only
            // press effect on the button.
            backgroundTintList = null
            background = ui.pressFeedback(6)
            stateListAnimator = null
            setOnClickListener {
                if (opened && isAttachedToWindow) onCancel()
            }
        }
        fieldRoot.addView(cancel, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        resultsRoot.tag = "maison-search-results"
        resultsRoot.orientation = LinearLayout.VERTICAL
        resultsRoot.visibility = View.GONE
        count.tag = "maison-search-count"
        count.setPadding(0, ui.dp(10), 0, ui.dp(4))
        // A polite live region lets accessibility services announce the new count after each
        // render().
        count.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        resultsRoot.addView(count)
        resultsRoot.addView(ui.text(context.getString(R.string.maison_search_navigate_hint), 12).apply {
            setPadding(0, 0, 0, ui.dp(12))
        })
        list.orientation = LinearLayout.VERTICAL
        resultsRoot.addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // This runs even while closed, so the empty text set by close() also hides the
                // clear button.
                clear.visibility = if (s.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
                // Programmatic clears in close() must not trigger a query.
                if (opened && !suppress) onQuery(query)
            }
            override fun afterTextChanged(s: Editable?) = Unit
        })
    }

    /**
     * Queries with whatever the field holds, which is empty after close(), so the list fills
     * before the user types.
     */
    fun open() {
        opened = true
        val token = ++generation
        fieldRoot.visibility = View.VISIBLE
        resultsRoot.visibility = View.VISIBLE
        onQuery(query)
        // The token captured above makes this a no-op if anything ran in between, e.g. open sets
        // generation to 1, close sets it to 2 before the post runs, and 1 != 2 skips the focus
        // request.
        input.post {
            // Skip if the view was closed or reopened before this ran.
            if (opened && token == generation && input.isAttachedToWindow) {
                input.requestFocus()
                (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }

    fun close() {
        opened = false
        // Bumping generation cancels a pending focus post from open(); bumping renderVersion makes
        // existing rows ignore clicks at once.
        generation++
        renderVersion++
        suppress = true
        // The finally block resets suppress even if setText throws, so later typing still reaches
        // onQuery.
        try { input.setText("") } finally { suppress = false }
        input.clearFocus()
        hideKeyboard()
        fieldRoot.visibility = View.GONE
        resultsRoot.visibility = View.GONE
        list.removeAllViews()
        count.text = ""
    }

    /**
     * Discards all previous rows and builds one row per result in the given order.
     */
    fun render(rows: List<HaDashboardSearchResult>) {
        val token = ++renderVersion
        // The plural resource is chosen by rows.size and also receives it as the format argument,
        // e.g. 3 results pick the form for 3 and insert 3.
        count.text = context.resources.getQuantityString(R.plurals.maison_search_count, rows.size, rows.size)
        list.removeAllViews()
        // With no rows, a single message view stands in the list and the loop below adds nothing.
        if (rows.isEmpty()) {
            list.addView(ui.text(context.getString(R.string.maison_search_empty), 15).apply {
                tag = "maison-search-empty"
                setPadding(ui.dp(8), ui.dp(20), ui.dp(8), ui.dp(20))
            })
        }
        rows.forEach { item ->
            val row = LinearLayout(context).apply {
                // The tag joins pageId and moduleId, so two rows share a tag only when both ids
                // match.
                tag = "maison-search-result:${item.pageId}:${item.moduleId}"
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = ui.dp(68)
                setPaddingRelative(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(12))
                background = GradientDrawable().apply {
                    setColor(Palette.card)
                    cornerRadius = ui.dp(8).toFloat()
                }
                foreground = ui.pressFeedback(8)
                isClickable = true
                isFocusable = true
                // listOfNotNull drops a missing origin and the filter drops empty strings, e.g.
                // title "Lamp", empty room and no origin give "Lamp" then the hint, joined by ".
                // ".
                contentDescription = listOfNotNull(
                    item.title,
                    item.room,
                    item.origin?.title,
                    context.getString(R.string.maison_search_navigate_hint),
                ).filter { it.isNotEmpty() }.joinToString(". ")
            }
            row.addView(
                ImageView(row.context).apply {
                    setImageResource(item.icon)
                    setColorFilter(Palette.text)
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                },
                LinearLayout.LayoutParams(ui.dp(22), ui.dp(22)).apply {
                    marginEnd = ui.dp(12)
                },
            )
            row.addView(
                LinearLayout(row.context).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(ui.text(item.title, 15, Palette.text).apply { maxLines = 2 })
                    addView(ui.text(item.room, 12).apply {
                        setPadding(0, ui.dp(3), 0, 0)
                        maxLines = 2
                    })
                    // The badge row is added only when the result has an origin.
                    item.origin?.let { origin ->
                        addView(HaDashboardProviderBadge(context, origin).apply {
                            setPadding(0, ui.dp(4), 0, 0)
                        })
                    }
                },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
            )
            row.addView(
                ImageView(row.context).apply {
                    setImageResource(R.drawable.ic_chevron_right)
                    setColorFilter(Palette.muted)
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                },
                LinearLayout.LayoutParams(ui.dp(18), ui.dp(18)).apply {
                    marginStart = ui.dp(10)
                },
            )
            row.setOnClickListener {
                // Rows keep the token of the render that built them, e.g. rows built with token 4
                // ignore taps once a later render or close() has moved renderVersion to 5.
                if (opened && token == renderVersion && row.isAttachedToWindow) onSelect(item)
            }
            list.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = ui.dp(4)
            })
        }
        // Runs after each rebuild, once the new rows are in the tree under resultsRoot.
        TvRemoteSupport.install(resultsRoot)
    }

    /**
     * Shared by the Search key and close(); it uses the field's window token, so it targets the
     * keyboard tied to this field's window.
     */
    private fun hideKeyboard() {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(input.windowToken, 0)
    }
}

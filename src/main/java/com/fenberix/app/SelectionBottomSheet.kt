/*
 * Shows a dialog panel, either at the bottom of the screen or as a drawer at the top-end edge when
 * sidePanel is set, with a header, scrolling content and an optional toolbar and footer. The first
 * sheet opened acts as the root and keeps a stack of child sheets; showPage pushes a new child,
 * pops back to a sheet with a matching key, or swaps the page inside the current sheet. A bottom
 * sheet's height is either collapsed or expanded, and a ValueAnimator writes animatedHeight, which
 * both the panel's and the scroll view's onMeasure read. While the keyboard is up on a short
 * screen, an updateChrome lambda, which runs from insets and measure passes, moves the header and
 * the toolbar and footer into a compact layout. onStart watches the host activity's layout so
 * height changes trigger a relayout, and onStop removes that listener.
 */
package com.fenberix.app

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentDialog
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible

/**
 * Open so subclasses can override the hook members and height fractions; sheetContent is read only
 * by the default createSheetContent, which requires it to be non-null.
 */
open class SelectionBottomSheet(
    context: Context,
    private val heading: String,
    private val sheetContent: View? = null,
) : ComponentDialog(context) {
    /**
     * Assigned in onCreate; members that can run earlier check isInitialized first.
     */
    private lateinit var panel: SheetDragLayout
    /**
     * Mirrored into panel.expanded and read by both onMeasure overrides to pick the target height.
     */
    private var expanded = false
    /**
     * The running height animation; cancelled before a new one starts, when a drag begins, and in
     * dismiss.
     */
    private var resizeAnimation: ValueAnimator? = null
    /**
     * Panel height captured when a handle drag begins, and null when no drag is in progress;
     * stretchFromHandle sets it and setExpanded clears it.
     */
    private var stretchStartHeight: Int? = null
    /**
     * Height a collapse returns to; expanding from 600px stores 600, and a later collapse animates
     * to min(600, available height).
     */
    private var compactHeight = 0
    /**
     * Kept together with heightHost so onStop removes the listener from the same view it was added
     * to.
     */
    private var heightObserver: ViewTreeObserver.OnGlobalLayoutListener? = null
    private var heightHost: View? = null
    /**
     * Leading view and subtitle, which are hidden while the header is in compact mode.
     */
    private val headerExtras = ArrayList<View>()
    /**
     * Only filled on the root sheet; the last entry is the sheet on top.
     */
    private val childSheets = ArrayList<SelectionBottomSheet>()
    /**
     * Null for the root sheet; child sheets route all navigation through it.
     */
    private var navigationOwner: SelectionBottomSheet? = null
    /**
     * Compared with the key passed to showPage to find a sheet to return to or to decide whether
     * to replace in place.
     */
    private var pageKey = heading
    /**
     * Set before dismiss so the override closes the window instead of running the back callback.
     */
    private var closingDirectly = false
    /**
     * True for a root whose first content is an empty ViewGroup; the first showPage then fills
     * this sheet instead of pushing a child.
     */
    private var emptyInitialPage = false
    private var sheetToolbar: View? = null
    private var flowContainer: LinearLayout? = null
    private lateinit var pageScroll: ScrollView
    /**
     * Whether the toolbar and footer currently sit inside flowContainer, where they scroll with
     * the page.
     */
    private var flowingChrome = false
    /**
     * Current page content view, which replacePage removes from the flow container when swapping
     * pages.
     */
    private var pageRows: View? = null
    private lateinit var pageBack: View
    private lateinit var pageTitle: TextView
    internal lateinit var scrollFrame: FrameLayout
    /**
     * When non-null, overrides the collapsed or expanded target height in measure and forces an
     * exact measure spec.
     */
    internal var animatedHeight: Int? = null
    /**
     * Read once when the sheet is built, so a later change to the textSize preference does not
     * affect an open sheet.
     */
    protected val textScale = Appearance.textScale(
        context.getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE)
            .getString("textSize", null)
    )

    /**
     * Truncates toward zero, e.g. 36dp at density 2.75 gives 99px.
     */
    protected fun dp(value: Int): Int {
        return (value * context.resources.displayMetrics.density).toInt()
    }

    /**
     * Does nothing before onCreate has created the title view.
     */
    internal fun updateHeading(value: String) {
        if (::pageTitle.isInitialized) pageTitle.text = value
    }

    /**
     * Share of screen height given to the scroll view while collapsed; on a 2000px screen the
     * default gives 1240px.
     */
    protected open val contentHeightFraction = 0.62f
    protected open val sidePanel = false
    /**
     * When set, caps the collapsed panel height and gives the scroll frame weight 1 so it fills
     * that cap.
     */
    protected open val maxHeightFraction: Float? = null
    protected open val headerSubtitle: String? = null
    /**
     * Defaults to the themed close icon whenever a subtitle is shown.
     */
    protected open val themedCloseIcon: Boolean
        get() = headerSubtitle != null
    protected open fun createSheetContent(): View {
        return requireNotNull(sheetContent)
    }

    /**
     * The setter goes through setExpanded, so it animates and is ignored for side panels.
     */
    protected var isSheetExpanded: Boolean
        get() = expanded
        set(value) {
            setExpanded(value)
        }

    /**
     * Top child of the root, or the root itself when no children are open; from a child it
     * resolves through the owner.
     */
    internal val activeSheet: SelectionBottomSheet
        get() = (navigationOwner ?: this).childSheets.lastOrNull()
            ?: navigationOwner ?: this

    /**
     * Either returns to an earlier sheet, pushes a new child sheet, or replaces the page in the
     * active sheet.
     */
    fun showPage(
        title: String,
        content: View,
        back: (() -> Unit)? = null,
        forward: Boolean = true,
        key: String = title,
        reuseOnBack: Boolean = true,
    ) {
        // All stack changes are made on the root sheet.
        val owner = navigationOwner ?: this
        // Ignored while the root is not showing or is already being torn down.
        if (!owner.isShowing || owner.closingDirectly) return
        val activeSheet = owner.activeSheet
        // Only backward navigation on bottom sheets looks for an existing sheet; the last one with
        // the same key wins.
        val restoredSheet = if (sidePanel || forward) {
            null
        } else {
            (listOf(owner) + owner.childSheets).lastOrNull { it.pageKey == key }
        }
        if (restoredSheet != null) {
            // Pops every sheet above the restored one with dismissDirectly so their back callbacks
            // do not run; when the root matches, all children close.
            while (owner.childSheets.isNotEmpty() && owner.activeSheet != restoredSheet) {
                owner.childSheets.removeAt(owner.childSheets.lastIndex).dismissDirectly()
            }
            // With reuseOnBack the restored sheet keeps its current view; otherwise the new
            // content replaces it and the scroll position is kept.
            if (!reuseOnBack) {
                restoredSheet.replacePage(title, content, back, key, restoreScroll = true)
            }
            return
        }
        // Pushes only for forward moves to a different key when the active page is not the empty
        // placeholder; any other case, such as the same key again, replaces the page in place.
        if (!sidePanel && !activeSheet.emptyInitialPage && activeSheet.pageKey != key && forward) {
            // Hides the keyboard of the page about to be covered.
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(activeSheet.pageScroll.windowToken, 0)
            // The child copies this sheet's height fractions; sidePanel keeps its default of
            // false.
            val child: SelectionBottomSheet = object : SelectionBottomSheet(context, title, content) {
                override val maxHeightFraction = this@SelectionBottomSheet.maxHeightFraction
                override val contentHeightFraction = this@SelectionBottomSheet.contentHeightFraction
            }
            child.navigationOwner = owner
            child.pageKey = key
            child.backPage = back
            // Copies the secure flag so the child window is protected like the root.
            if (((owner.window?.attributes?.flags ?: 0) and WindowManager.LayoutParams.FLAG_SECURE) != 0) {
                child.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
            owner.childSheets.add(child)
            // Keeps the stack in step when the child closes by any path.
            child.setOnDismissListener { owner.childSheets.remove(child) }
            child.show()
            return
        }
        activeSheet.replacePage(title, content, back, key)
    }

    /**
     * Pushes a ready-made sheet; a sheet already in the stack is ignored, and backPage is cleared
     * so back on it closes it.
     */
    internal fun showChildSheet(sheet: SelectionBottomSheet, key: String) {
        val owner = navigationOwner ?: this
        if (!owner.isShowing || owner.closingDirectly || sheet in owner.childSheets) return
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(owner.activeSheet.pageScroll.windowToken, 0)
        // The sheet being covered gets resetDismissal before the new sheet shows.
        owner.activeSheet.panel.resetDismissal()
        sheet.navigationOwner = owner
        sheet.pageKey = key
        sheet.backPage = null
        if (((owner.window?.attributes?.flags ?: 0) and WindowManager.LayoutParams.FLAG_SECURE) != 0) {
            sheet.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        owner.childSheets.add(sheet)
        sheet.setOnDismissListener { owner.childSheets.remove(sheet) }
        sheet.show()
    }

    /**
     * Back action of the current page; while set, back and a child's dismiss call it instead of
     * closing.
     */
    private var backPage: (() -> Unit)? = null

    /**
     * Swaps the page shown in this sheet without opening another window.
     */
    private fun replacePage(
        title: String,
        content: View,
        back: (() -> Unit)?,
        key: String,
        restoreScroll: Boolean = false,
    ) {
        // Moves toolbar and footer back to the panel first, so the flow container holds only the
        // page rows during the swap.
        flowChrome(false)
        // Read before the content changes, because the new content starts at the top.
        val previousScroll = if (restoreScroll) pageScroll.scrollY else 0
        pageScroll.animate().cancel()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(pageScroll.windowToken, 0)
        backPage = back
        pageKey = key
        emptyInitialPage = false
        pageBack.isVisible = back != null
        pageTitle.text = title
        // With a flow container only the rows view is exchanged; otherwise the scroll view's
        // single child is replaced.
        flowContainer?.let { flow ->
            pageRows?.let { flow.removeView(it) }
            flow.addView(content)
        } ?: run {
            pageScroll.removeAllViews()
            pageScroll.addView(content)
        }
        pageRows = content
        pageScroll.scrollTo(0, 0)
        // Posted so the old position is restored after the new content has been laid out and has
        // height.
        if (restoreScroll) pageScroll.post { pageScroll.scrollTo(0, previousScroll) }
        content.isFocusableInTouchMode = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            content.defaultFocusHighlightEnabled = false
        }
        content.requestFocus()
        pageScroll.translationX = 0f
        // Needs the window, so this only runs after the dialog has been created.
        TvRemoteSupport.install(window!!.decorView)
    }

    private fun dismissDirectly() {
        closingDirectly = true
        dismiss()
    }

    /**
     * A shown child with an owner first runs its back callback if any; otherwise it removes itself
     * from the owner's stack and closes.
     */
    override fun dismiss() {
        val owner = navigationOwner
        if (owner != null && !closingDirectly && isShowing) {
            backPage?.let { return it() }
            owner.childSheets.remove(this)
            dismissDirectly()
            return
        }
        // Iterates a reversed copy, closing the top child first, because each child's dismiss
        // listener removes it from childSheets.
        childSheets.toList().asReversed().forEach { it.dismissDirectly() }
        childSheets.clear()
        resizeAnimation?.cancel()
        resizeAnimation = null
        if (::panel.isInitialized) panel.animate().cancel()
        super.dismiss()
    }

    /**
     * Delegates to the top sheet, which runs its page's back callback or closes.
     */
    private fun navigateBack() {
        val active = activeSheet
        if (active != this) return active.navigateBack()
        backPage?.let { return it() }
        dismiss()
    }

    /**
     * Panel layout that tracks the keyboard, sizes the bottom sheet and keeps the focused input
     * visible.
     */
    private inner class SelectionSheetPanel(
        context: Context,
        closePanel: () -> Unit,
    ) : SheetDragLayout(context, closePanel) {
        /**
         * Updated from window insets and read by updateChrome and onLayout.
         */
        var keyboardShown = false
        /**
         * Set in onMeasure and cleared in onLayout's posted task once handled.
         */
        private var resizingInput: EditText? = null
        var updateChrome: (() -> Unit)? = null

        init {
            ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
                val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                keyboardShown = insets.isVisible(WindowInsetsCompat.Type.ime())
                // Runs before padding so a compact switch sees the new keyboard state.
                updateChrome?.invoke()
                // Pad for the navigation bar only while the keyboard is hidden.
                view.setPadding(0, 0, 0, if (keyboardShown) 0 else bars.bottom)
                insets
            }
        }

        /**
         * Side panels are capped by maxHeightFraction only; bottom sheets pick a target from drag,
         * animation or expansion state.
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            (findFocus() as? EditText)?.let { resizingInput = it }
            if (sidePanel) {
                val maxFraction = maxHeightFraction
                if (maxFraction == null) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec)
                    return
                }
                // E.g. a 1080px screen, fraction 0.8 and a 1000px spec give an exact 864px.
                val screenHeight = resources.displayMetrics.heightPixels
                val specHeight = if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                    MeasureSpec.getSize(heightMeasureSpec)
                } else {
                    screenHeight
                }
                super.onMeasure(
                    widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(
                        minOf(specHeight, (screenHeight * maxFraction).toInt()),
                        MeasureSpec.EXACTLY,
                    ),
                )
                return
            }
            // Runs before measuring so the compact or full header is in place for this pass.
            updateChrome?.invoke()
            val currentHeight = availablePanelHeight()
            // A zero spec size falls back to the available height.
            val specHeight = MeasureSpec.getSize(heightMeasureSpec).takeIf { it > 0 } ?: currentHeight
            val height = minOf(specHeight, currentHeight)
            val maxFraction = maxHeightFraction
            val capHeight = if (maxFraction != null) {
                (resources.displayMetrics.heightPixels * maxFraction).toInt()
            } else {
                height
            }
            // E.g. height 1800, screen 2000 and fraction 0.5 give a cap of 1000, so a collapsed
            // sheet measures at most 1000 while an expanded one takes 1800.
            val targetHeight = animatedHeight?.let { minOf(it, height) } ?: if (expanded) {
                height
            } else {
                minOf(height, capHeight)
            }
            // An attached footer is laid out again on every measure pass.
            if (keepFooterAttached) sheetFooter?.forceLayout()
            super.onMeasure(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(
                    targetHeight,
                    if (expanded || animatedHeight != null) {
                        MeasureSpec.EXACTLY
                    } else {
                        MeasureSpec.AT_MOST
                    },
                ),
            )
        }

        /**
         * After layout, the focused input captured in onMeasure is scrolled back into view if the
         * keyboard is shown.
         */
        override fun onLayout(
            changed: Boolean,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
        ) {
            super.onLayout(changed, left, top, right, bottom)
            val captured = resizingInput
            // Keep the focused input on screen after the keyboard resizes the sheet.
            if (keyboardShown && captured != null && scrollFrame.height > 0) post {
                // Checked again in the posted task because the keyboard or the view may be gone by
                // then.
                if (isAttachedToWindow && keyboardShown && captured.isAttachedToWindow) {
                    val currentFocus = findFocus()
                    // Skipped when another view has taken focus, so the user's new focus is not
                    // moved.
                    if (currentFocus == null || currentFocus == captured) {
                        captured.requestFocus()
                        captured.requestRectangleOnScreen(
                            Rect(0, 0, captured.width, captured.height),
                            true,
                        )
                    }
                    // Cleared only if no newer input was captured in the meantime.
                    if (resizingInput == captured) resizingInput = null
                }
            }
        }
    }
    /**
     * Unwraps ContextWrapper layers until an Activity is found; returns null if none is found.
     */
    private fun hostActivity(): android.app.Activity? {
        var value = context
        while (value is android.content.ContextWrapper && value !is android.app.Activity) value = value.baseContext
        return value as? android.app.Activity
    }

    // Height left for the footer after the panel's padding and its other visible children.
    protected fun footerHeightBudget(totalHeight: Int): Int {
        // Before onCreate nothing is laid out, so the whole height is returned.
        if (!::panel.isInitialized) return totalHeight
        var used = panel.paddingTop + panel.paddingBottom
        for (index in 0 until panel.childCount) {
            val child = panel.getChildAt(index)
            if (child === sheetFooter || child.visibility == View.GONE) continue
            // The scroll frame counts only its minimum height, 0 or 48dp in compact mode, so the
            // content area's own height is not deducted.
            used += if (child === scrollFrame) scrollFrame.minimumHeight else child.measuredHeight
            (child.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                used += it.topMargin + it.bottomMargin
            }
        }
        // E.g. total 1000 with 40 padding and 300 of other children leaves 660; a negative result
        // becomes 0.
        return (totalHeight - used).coerceAtLeast(0)
    }

    /**
     * Overridable source of the usable height; the bottom-sheet measure passes and the drag and
     * expand code all read it through availablePanelHeight.
     */
    protected open fun availableSheetHeight(): Int = context.sheetAvailableHeight()
    internal fun availablePanelHeight(): Int = availableSheetHeight()
    /**
     * true moves the toolbar and footer into the scrolling flow container, false moves them back
     * into the panel; it does nothing when already in that state, when neither exists, or before
     * the scroll view exists.
     */
    private fun flowChrome(flow: Boolean) {
        if (flow == flowingChrome || (sheetToolbar == null && sheetFooter == null)
            || !::pageScroll.isInitialized) return
        // Focus is read before the views move, because detaching them can clear it.
        val focusedChild = panel.findFocus()
        if (flow) {
            // The flow container exists only when a toolbar or footer was present in onCreate.
            val flowContainer = flowContainer ?: return
            sheetToolbar?.let { toolbar ->
                (toolbar.parent as? ViewGroup)?.removeView(toolbar)
                // Toolbar goes at the top of the flow and the footer after the page rows.
                flowContainer.addView(toolbar, 0)
            }
            // A footer marked keepFooterAttached stays in the panel in both modes.
            if (!keepFooterAttached) sheetFooter?.let { footer ->
                (footer.parent as? ViewGroup)?.removeView(footer)
                flowContainer.addView(footer)
            }
        } else {
            sheetToolbar?.let { toolbar ->
                (toolbar.parent as? ViewGroup)?.removeView(toolbar)
                // Reinserted directly above the scroll frame, where onCreate placed it.
                panel.addView(toolbar, panel.indexOfChild(scrollFrame))
            }
            if (!keepFooterAttached) sheetFooter?.let { footer ->
                (footer.parent as? ViewGroup)?.removeView(footer)
                panel.addView(footer)
            }
        }
        flowingChrome = flow
        // Moving the chrome can drop focus; restore it and keep the focused view on screen.
        focusedChild?.let { current ->
            pageScroll.post {
                if (current.isAttachedToWindow) {
                    current.requestFocus()
                    current.requestRectangleOnScreen(
                        Rect(0, 0, current.width, current.height),
                        true,
                    )
                }
            }
        }
    }

    /**
     * True only when the reducedMotion preference is off and, on API 26 and later, the system
     * animator scale is not zero.
     */
    private fun motionEnabled(): Boolean = !context.getSharedPreferences(
        "fenberix-settings",
        Context.MODE_PRIVATE,
    ).getBoolean("reducedMotion", false) && (Build.VERSION.SDK_INT < 26 ||
        ValueAnimator.areAnimatorsEnabled())
    /**
     * Grows a collapsed bottom sheet while its handle is dragged; e.g. start 900 and distance 150
     * give 1050, capped at the available height.
     */
    private fun stretchFromHandle(distance: Float) {
        if (sidePanel || expanded) return
        if (stretchStartHeight == null) {
            resizeAnimation?.cancel()
            stretchStartHeight = panel.height
        }
        animatedHeight = minOf(requireNotNull(stretchStartHeight) + distance.toInt(), availablePanelHeight())
        (scrollFrame.layoutParams as LinearLayout.LayoutParams).weight = 1f
        panel.requestLayout()
    }

    /**
     * settleStretch is true when a drag ends; it re-runs the settle even when the expanded state
     * is unchanged.
     */
    private fun setExpanded(value: Boolean, settleStretch: Boolean = false) {
        if (sidePanel || (expanded == value && !settleStretch)) return
        if (!::panel.isInitialized) return
        resizeAnimation?.cancel()
        val start = panel.height
        // After a drag the drag start height becomes the compact height; a plain expand stores the
        // current height; a plain collapse keeps the stored value.
        if (value || settleStretch) compactHeight = stretchStartHeight ?: if (value) start else compactHeight
        stretchStartHeight = null
        expanded = value
        panel.expanded = value
        onSheetExpansionChanged(value)
        (scrollFrame.layoutParams as LinearLayout.LayoutParams).weight =
            if (value || maxHeightFraction != null) 1f else 0f
        // A collapse target never exceeds the available height; e.g. compact 900 with 700
        // available animates to 700.
        val end = if (value) availablePanelHeight() else minOf(compactHeight, availablePanelHeight())
        // Without motion the height jumps: clearing animatedHeight lets measure use the new
        // expanded flag at once.
        if (!motionEnabled()) {
            animatedHeight = null
            panel.requestLayout()
            return
        }
        // Each frame writes animatedHeight, which the panel's onMeasure clamps and applies
        // exactly.
        resizeAnimation = ValueAnimator.ofInt(start, end).apply {
            duration = 380
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                animatedHeight = it.animatedValue as Int
                panel.requestLayout()
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // ValueAnimator also calls onAnimationEnd after cancel, so animatedHeight is
                    // cleared on either path and measure falls back to the expanded flag.
                    animatedHeight = null
                    panel.requestLayout()
                }
            })
            start()
        }
    }

    /**
     * Builds the panel in order: handle, header, optional toolbar, scroll frame and optional
     * footer, then configures the window.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Route back through one level so a child sheet or page closes before its parent.
        onBackPressedDispatcher.addCallback(this, object : androidx.activity.OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                navigateBack()
            }
        })
        // The drag layout's close callback goes through dismiss, so a child sheet still runs its
        // back callback.
        val panel = SelectionSheetPanel(context) { dismiss() }
        panel.orientation = LinearLayout.VERTICAL
        panel.tag = "selection-sheet"
        panel.background = GradientDrawable().apply {
            setColor(if (sidePanel) tvDrawerBackgroundColor() else Palette.card)
            if (!sidePanel) {
                // Rounds only the top two corners by 36dp; the array holds x and y radii for each
                // corner, starting at the top left.
                cornerRadii = floatArrayOf(dp(36).toFloat(), dp(36).toFloat(), dp(36).toFloat(), dp(36).toFloat(), 0f, 0f, 0f, 0f)
            }
        }
        panel.clipToOutline = !sidePanel
        this.panel = panel
        val handle = FrameLayout(context).also {
            it.tag = "sheet-drag-handle"
            it.isFocusable = true
            it.contentDescription = it.context.getString(R.string.sheet_resize)
            // Tapping the handle toggles between collapsed and expanded.
            it.setOnClickListener { setExpanded(!expanded) }
            it.addView(View(it.context).apply {
                background = GradientDrawable().apply {
                    setColor(Palette.muted)
                    cornerRadius = dp(2).toFloat()
                }
            }, FrameLayout.LayoutParams(dp(36), dp(4), Gravity.CENTER))
        }
        // Drag callbacks are wired only for bottom sheets; side panels never resize.
        if (!sidePanel) {
            panel.dragHandle = handle
            panel.expandSheet = { setExpanded(true) }
            panel.collapseSheet = { setExpanded(false) }
            panel.stretchSheet = { stretchFromHandle(it.toFloat()) }
            panel.finishStretch = { expandedFinish -> setExpanded(expandedFinish, true) }
        }
        if (!sidePanel) panel.addView(handle, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(24)))
        val header = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPaddingRelative(dp(20), if (sidePanel) dp(20) else 0, dp(8), dp(8))
        }
        val back = FrameLayout(header.context)
        back.tag = "sheet-page-back"
        // Visible at start only when backPage was set before show, as showPage does for a pushed
        // child.
        back.isVisible = backPage != null
        back.isFocusable = true
        back.contentDescription = back.context.getString(R.string.onvif_back)
        back.setOnClickListener { navigateBack() }
        back.addView(ImageView(back.context).apply {
            setImageResource(R.drawable.ic_arrow_back)
            setColorFilter(Palette.text)
        }, FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER))
        pageBack = back
        header.addView(back, LinearLayout.LayoutParams(dp(48), dp(48)))
        val title = TextView(header.context).apply {
            pageTitle = this
            text = heading
            textSize = 18f * textScale
            setTextColor(Palette.text)
            setTypeface(typeface, Typeface.BOLD)
            ViewCompat.setAccessibilityHeading(this, true)
        }
        // Added to headerExtras so compact mode hides it.
        createLeadingHeaderView()?.let { leading ->
            headerExtras.add(leading)
            header.addView(leading, LinearLayout.LayoutParams(dp(48), dp(48)).apply { marginEnd = dp(12) })
        }
        // With a subtitle the title and subtitle stack in one block that takes the remaining
        // width.
        headerSubtitle?.let { subtitle ->
            val titleBlock = LinearLayout(header.context).apply {
                orientation = LinearLayout.VERTICAL
                addView(title)
                addView(TextView(context).apply {
                    headerExtras.add(this)
                    text = subtitle
                    textSize = 12f * textScale
                    setTextColor(Palette.muted)
                    setPadding(0, dp(4), 0, 0)
                })
            }
            header.addView(titleBlock, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        } ?: header.addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        createHeaderAccessory()?.let(header::addView)
        // Only bottom sheets get a close button; side panels are closed by back or by touching
        // outside.
        if (!sidePanel) header.addView(FrameLayout(header.context).apply {
            tag = "sheet-close"
            contentDescription = context.getString(android.R.string.cancel); isFocusable = true; setOnClickListener { dismiss() }
            addView(ImageView(context).apply {
                setImageResource(if (themedCloseIcon) R.drawable.ic_pro_sheet_close else android.R.drawable.ic_menu_close_clear_cancel)
                setColorFilter(if (themedCloseIcon) Palette.text else Palette.muted)
            }, FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER))
        }, LinearLayout.LayoutParams(dp(48), dp(48)))
        panel.addView(header)
        sheetToolbar = createSheetToolbar()
        sheetToolbar?.let(panel::addView)
        val scrollContent = createSheetContent()
        pageRows = scrollContent
        sheetFooter = createSheetFooter()
        // The extra vertical wrapper exists only when there is a toolbar or footer for flowChrome
        // to move into it.
        val pageContent = if (sheetToolbar == null && sheetFooter == null) scrollContent else LinearLayout(context).also { flow ->
            flow.orientation = LinearLayout.VERTICAL
            flow.addView(scrollContent)
            flowContainer = flow
        }
        scrollContent.apply {
            isFocusableInTouchMode = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) defaultFocusHighlightEnabled = false
            requestFocus()
        }
        // Only a root sheet can be the empty placeholder that showPage fills in place.
        emptyInitialPage = navigationOwner == null && scrollContent is ViewGroup && scrollContent.childCount == 0
        val scroll = object : ScrollView(context) {
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                // A collapsed sheet shows a fixed share of the screen; an expanded or
                // animating one may use the whole available panel height.
                val targetHeight = if (!expanded && animatedHeight == null) {
                    (resources.displayMetrics.heightPixels * if (sidePanel) 1.0 else contentHeightFraction.toDouble()).toInt()
                } else {
                    availablePanelHeight()
                }
                val measuredHeight = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                    targetHeight
                } else {
                    minOf(targetHeight, MeasureSpec.getSize(heightMeasureSpec))
                }
                super.onMeasure(
                    widthMeasureSpec,
                    if (sidePanel) {
                        MeasureSpec.makeMeasureSpec(
                            measuredHeight,
                            if (MeasureSpec.getMode(heightMeasureSpec) ==
                                MeasureSpec.EXACTLY
                            ) {
                                MeasureSpec.EXACTLY
                            } else {
                                MeasureSpec.AT_MOST
                            },
                        )
                    } else {
                        MeasureSpec.makeMeasureSpec(
                            measuredHeight,
                            MeasureSpec.AT_MOST,
                        )
                    },
                )
            }
        }.apply {
            tag = "sheet-scroll"
            addView(pageContent)
            isFillViewport = false; isVerticalScrollBarEnabled = false; isHorizontalScrollBarEnabled = false
        }
        pageScroll = scroll
        panel.scrollView = scroll
        // -1 is MATCH_PARENT, so the scroll view fills the frame.
        val contentFrame = FrameLayout(context).also { it.addView(scroll, FrameLayout.LayoutParams(-1, -1)) }
        scrollFrame = contentFrame
        // Weight 1 only with a max fraction, letting the scroll frame fill the capped panel
        // height.
        panel.addView(contentFrame, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            if (maxHeightFraction != null) 1f else 0f,
        ))
        sheetFooter?.let(panel::addView)
        // Captured by the lambda below and kept between calls, so the header is moved only when
        // the mode changes.
        var compact = false
        var scrollInset = 0
        val updateChrome = run {
            {
                    // Compact only for bottom sheets when the keyboard is shown and less than
                    // 144dp of height is left.
                    val isCompact = !sidePanel && panel.keyboardShown &&
                        availablePanelHeight() < dp(144)
                    flowChrome(isCompact)
                    val host = if (isCompact) compactHeaderHost() else null
                    // With the keyboard up on a short screen, the header shrinks to its
                    // buttons and sits beside the content instead of above it.
                    val row = pageRows
                    // Keeps 48dp for the header buttons when the page rows are hidden and the
                    // header overlays the scroll frame.
                    scrollFrame.minimumHeight = if (isCompact && row?.visibility == View.GONE && host == null) dp(48) else 0
                    val targetParent = if (isCompact) host ?: scrollFrame else panel
                    // Rebuilds only on a mode change or when something else has moved the header.
                    if (isCompact != compact || header.parent != targetParent) {
                        compact = isCompact
                        if (!sidePanel) handle.isVisible = !isCompact
                        (header.parent as? ViewGroup)?.removeView(header)
                        if (isCompact) {
                            header.setPadding(0, 0, 0, 0)
                            pageTitle.isGone = true
                            if (host != null) {
                                host.addView(header, ViewGroup.LayoutParams(dp(48), dp(48)))
                            } else {
                                // Without a host the header overlays the top end of the scroll
                                // frame.
                                scrollFrame.addView(header, FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    dp(48),
                                    Gravity.TOP or Gravity.END,
                                ))
                            }
                            // Sums the widths of the visible header children, using 48dp for wrap
                            // or match widths; e.g. back plus close gives 96dp, so the content is
                            // padded by 104dp and stays clear of the overlay.
                            scrollInset = (0 until header.childCount).sumOf { index ->
                                val child = header.getChildAt(index)
                                if (child.visibility != View.GONE) {
                                    child.layoutParams.width.takeIf { it > 0 } ?: dp(48)
                                } else {
                                    0
                                }
                            }
                            pageScroll.setPaddingRelative(
                                0,
                                0,
                                if (host == null) scrollInset + dp(8) else 0,
                                0,
                            )
                        } else {
                            header.setPaddingRelative(dp(20), if (!sidePanel) dp(0) else dp(20), dp(8), dp(8))
                            pageTitle.isGone = false
                            // Put back after the handle at index 1 for bottom sheets, or first for
                            // side panels.
                            panel.addView(header, if (sidePanel) 0 else 1, LinearLayout.LayoutParams(-1, -2))
                            scrollInset = 0
                            pageScroll.setPaddingRelative(0, 0, 0, 0)
                        }
                        val extraVisibility = if (isCompact) View.GONE else View.VISIBLE
                        headerExtras.forEach { it.visibility = extraVisibility }
                        pageTitle.maxLines = if (isCompact) 1 else Int.MAX_VALUE
                        pageTitle.ellipsize = if (isCompact) TextUtils.TruncateAt.END else null
                    }
                    // Recomputed on every call because header children, such as the back button
                    // after a page swap, can change visibility while compact.
                    if (isCompact) {
                        scrollInset = (0 until header.childCount).sumOf { index ->
                            val child = header.getChildAt(index)
                            if (child.visibility != View.GONE) {
                                child.layoutParams.width.takeIf { it > 0 } ?: dp(48)
                            } else {
                                0
                            }
                        }
                        val compactEnd = if (host == null) scrollInset + dp(8) else 0
                        if (pageScroll.paddingEnd != compactEnd) {
                            pageScroll.setPaddingRelative(0, 0, compactEnd, 0)
                        }
                    }
            }
        }
        panel.updateChrome = updateChrome
        // Side panels fill the window; bottom sheets wrap their content.
        if (sidePanel) setContentView(panel, ViewGroup.LayoutParams(-1, -1)) else setContentView(panel)
        setCanceledOnTouchOutside(true)
        window?.let { window ->
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.setGravity(if (sidePanel) Gravity.TOP or Gravity.END else Gravity.BOTTOM)
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            window.setDimAmount(0.45f)
            // onStart sets the final layout again, giving side panels their drawer width.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            if (!sidePanel && motionEnabled()) {
                window.attributes = window.attributes.apply { windowAnimations = R.style.AppearanceSheetAnimation }
            }
        }
    }

    /**
     * Bottom sheets start watching the host's layout; side panels get their width and, unless
     * reducedMotion is on, a slide-in.
     */
    override fun onStart() {
        super.onStart()
        if (!sidePanel) {
            // Re-lay out the panel whenever the host window's available height changes.
            heightHost = hostActivity()?.window?.decorView
            // Compared on each global layout so a relayout is requested only when the usable
            // height really changed.
            var lastHeight = availablePanelHeight()
            heightObserver = ViewTreeObserver.OnGlobalLayoutListener {
                val height = availablePanelHeight()
                if (height != lastHeight) {
                    lastHeight = height
                    if (isShowing) panel.requestLayout()
                }
            }
            heightHost?.viewTreeObserver?.addOnGlobalLayoutListener(heightObserver)
        }
        if (sidePanel) {
            // Width is the smaller of 360dp and 45% of the screen; e.g. 1920px wide at density 2
            // gives min(720, 864) = 720.
            window?.setLayout(minOf(dp(360), (context.resources.displayMetrics.widthPixels * 0.45f).toInt()), ViewGroup.LayoutParams.MATCH_PARENT)
            // Checks only the reducedMotion preference, not the system animator scale that
            // motionEnabled also reads.
            if (!context.getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE).getBoolean("reducedMotion", false)) {
                window?.decorView?.findViewWithTag<View>("selection-sheet")?.let { drawer ->
                    drawer.post {
                        // Posted so the drawer has a width to start off screen from.
                        drawer.translationX = drawer.width.toFloat()
                        drawer.animate().translationX(0f).setDuration(200).start()
                    }
                }
            }
        } else {
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        window?.decorView?.let(TvRemoteSupport::install)
    }

    /**
     * Removes the listener only while the observer is alive, since a dead ViewTreeObserver throws
     * on removal.
     */
    override fun onStop() {
        heightObserver?.let { observer ->
            heightHost?.viewTreeObserver?.takeIf(ViewTreeObserver::isAlive)
                ?.removeOnGlobalLayoutListener(observer)
        }
        heightObserver = null
        heightHost = null
        super.onStop()
    }

    /**
     * Hooks for subclasses; all default to doing nothing or returning null.
     */
    protected open fun onSheetExpansionChanged(value: Boolean) = Unit
    protected open fun createLeadingHeaderView(): View? = null
    protected open fun createHeaderAccessory(): View? = null
    protected open val keepFooterAttached = false
    protected open fun createSheetToolbar(): View? = null
    protected open fun createSheetFooter(): View? = null
    /**
     * A host given here holds the compact header instead of the scroll frame overlay, and the
     * scroll view then gets no end padding.
     */
    protected open fun compactHeaderHost(): ViewGroup? = null
    /**
     * Set in onCreate from createSheetFooter; it is moved between the panel and the flow container
     * unless keepFooterAttached is set.
     */
    internal var sheetFooter: View? = null
}

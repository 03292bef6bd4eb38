/*
 * Lays out one to four camera tiles as a mosaic and lets one tile expand while the others fade
 * out. A tile tap, expand() or collapse() sets selectedIndex, and transition() then updates focus
 * and accessibility state. It then either snaps straight to the final layout or animates each
 * tile's rectangle and alpha from the current layout to targets(). Children are placed by hand
 * from the displayed list. A generation counter makes callbacks from a superseded animator do
 * nothing, and close() permanently stops selection changes.
 */
package com.fenberix.app

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.provider.Settings
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import kotlin.math.roundToInt

class ImmersiveCameraGrid(
    context: Context,
    tiles: List<ImmersiveCameraTile>,
    onSelectionChanged: (Int?) -> Unit = {},
) : FrameLayout(context) {
    // Copies the list, so later changes to the caller's list cannot shift the tile indices used
    // everywhere else.
    private val tiles = tiles.toList()
    // Nullable so that close() can drop the callback.
    private var selectionChanged: ((Int?) -> Unit)? = onSelectionChanged
    var selectedIndex: Int? = null
        private set
    // Per-tile rectangles in content coordinates, with padding added only in layoutTiles. It stays
    // empty until the first settle or layout.
    private var displayed: List<MosaicRect> = emptyList()
    private var animator: ValueAnimator? = null
    private var generation = 0
    // Set when the layout direction changes, so the next onLayout snaps to the final state once
    // sizes are resolved.
    private var settleOnNextLayout = false
    private var closed = false

    val isExpanded: Boolean
        get() = selectedIndex != null

    init {
        require(this.tiles.size in 1..4) { "An immersive block contains 1..4 tiles" }
        require(this.tiles.distinct().size == this.tiles.size)
        require(this.tiles.all { it.parent == null })
        tag = "immersive-camera-grid"
        clipChildren = true
        this.tiles.forEachIndexed { index, tile ->
            addView(tile, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            tile.onSelect {
                // Tapping the selected tile collapses the grid, and tapping any other tile
                // switches the selection to it.
                if (selectedIndex == null || selectedIndex != index) expand(index) else collapse()
            }
        }
    }

    fun expand(index: Int, animate: Boolean = true) {
        require(index in tiles.indices)
        // Re-selecting the current tile is a no-op, so the callback is not fired twice for the
        // same index.
        if (closed || selectedIndex == index) return
        selectedIndex = index
        transition(animate)
        tiles[index].focusOverview()
        selectionChanged?.invoke(index)
    }

    fun collapse(animate: Boolean = true): Boolean {
        if (closed || !isExpanded) return false
        // Keeps the old index so that the tile that was expanded still gets focusOverview after
        // the selection is cleared.
        val collapsedIndex = selectedIndex
        selectedIndex = null
        transition(animate)
        collapsedIndex?.let { tiles[it].focusOverview() }
        selectionChanged?.invoke(null)
        return true
    }

    fun close() {
        if (closed) return
        closed = true
        // Snaps to a final state before the callbacks are dropped, so no animation is left
        // half-applied after closing.
        cancelAnimation()
        settle()
        selectionChanged = null
        tiles.forEach { it.onSelect(null) }
    }

    private fun overview(): List<MosaicRect> {
        val width = (width - paddingLeft - paddingRight).coerceAtLeast(0)
        val height = (height - paddingTop - paddingBottom).coerceAtLeast(0)
        // Insets only interior edges, so adjacent tiles end up two gutters apart. The quarter-size
        // cap stops a tiny view from inverting a rect; for example, with width 8 and density 3,
        // 2.dp is 6 but the gutter becomes 2.
        val gutter = minOf(2.dp, width / 4)
        val cap = minOf(2.dp, height / 4)
        return ImmersiveMosaicGeometry.overview(
            width,
            height,
            tiles.size,
            layoutDirection == LAYOUT_DIRECTION_RTL,
        ).map { rect ->
            MosaicRect(
                rect.left + if (rect.left > 0) gutter else 0,
                rect.top + if (rect.top > 0) cap else 0,
                rect.right - if (rect.right < width) gutter else 0,
                rect.bottom - if (rect.bottom < height) cap else 0,
            )
        }
    }

    private fun targets(): List<MosaicRect> {
        val regular = overview()
        val expanded = ImmersiveMosaicGeometry.focused(
            (width - paddingLeft - paddingRight).coerceAtLeast(0),
            (height - paddingTop - paddingBottom).coerceAtLeast(0),
        )
        // With three tiles and selectedIndex 1, tiles 0 and 2 keep their overview rects and only
        // tile 1 takes the focused rect. The hidden tiles are then faded out by alpha rather than
        // moved.
        return regular.mapIndexed { index, rect -> if (index == selectedIndex) expanded else rect }
    }

    private fun cancelAnimation() {
        // Bumping the generation makes callbacks of an older animation ignore themselves.
        generation++
        animator?.removeAllListeners()
        animator?.removeAllUpdateListeners()
        animator?.cancel()
        animator = null
    }

    private fun updateSemantics() {
        tiles.forEachIndexed { index, tile ->
            val hidden = selectedIndex != null && selectedIndex != index
            // Focus must not stay inside a tile that is faded out and hidden from accessibility.
            if (hidden) tile.clearFocus()
            tile.importantForAccessibility = if (hidden) IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            else IMPORTANT_FOR_ACCESSIBILITY_AUTO
            tile.descendantFocusability = if (hidden) FOCUS_BLOCK_DESCENDANTS else FOCUS_AFTER_DESCENDANTS
            tile.setExpanded(selectedIndex == index)
        }
        // Draws the expanded tile above the overview tiles that its rectangle overlaps.
        selectedIndex?.let { tiles[it].bringToFront() }
    }

    private fun transition(animate: Boolean) {
        cancelAnimation()
        updateSemantics()
        // Without a window, a size or motion permission there is nothing to animate, so the final
        // layout is applied at once.
        if (!animate || !isAttachedToWindow || width == 0 || height == 0 || !motionEnabled()) {
            settle()
            return
        }
        val run = generation
        // A partial or empty displayed list, as before the first layout, cannot be paired with
        // every tile, so the overview is used as the start instead.
        val startRects = displayed.takeIf { it.size == tiles.size } ?: overview()
        val endRects = targets()
        // Invisible tiles start from alpha 0, so making them visible on the next line does not
        // flash them at full opacity.
        val startAlphas = tiles.map { if (it.visibility == VISIBLE) it.alpha else 0f }
        tiles.forEach { it.visibility = VISIBLE }
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 850L
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener {
                // An update from an animator that a later transition has replaced must not
                // overwrite the new layout.
                if (run != generation) return@addUpdateListener
                val progress = it.animatedValue as Float
                displayed = startRects.zip(endRects) { start, end ->
                    fun lerp(before: Int, after: Int) = (before + (after - before) * progress).roundToInt()
                    MosaicRect(
                        lerp(start.left, end.left),
                        lerp(start.top, end.top),
                        lerp(start.right, end.right),
                        lerp(start.bottom, end.bottom),
                    )
                }
                tiles.forEachIndexed { index, tile ->
                    val target = if (selectedIndex == null || selectedIndex == index) 1f else 0f
                    // A tile going from alpha 1 to 0 has alpha 0.6 at progress 0.4.
                    tile.alpha = startAlphas[index] + (target - startAlphas[index]) * progress
                }
                layoutTiles()
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Only the current run settles; a replaced run's end is ignored.
                    if (run == generation) {
                        animator = null
                        settle()
                    }
                }
            })
            start()
        }
    }

    // Applies the final rects, alpha and accessibility state for the current selection without
    // animating.
    internal fun settle() {
        displayed = targets()
        tiles.forEachIndexed { index, tile ->
            tile.alpha = if (selectedIndex == null || selectedIndex == index) 1f else 0f
            tile.visibility = VISIBLE
        }
        updateSemantics()
        layoutTiles()
    }

    private fun motionEnabled(): Boolean {
        // Motion needs both the app's reducedMotion preference to be off and the system animator
        // setting to be enabled.
        val optionEnabled = !context.getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE)
            .getBoolean("reducedMotion", false)
        val systemEnabled = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ValueAnimator.areAnimatorsEnabled()
        } else {
            @Suppress("DEPRECATION")
            Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f
        }
        return optionEnabled && systemEnabled
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Takes the parent's size unless the spec is UNSPECIFIED, in which case the minimum width
        // is used.
        val width = resolveSize(
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) suggestedMinimumWidth
            else MeasureSpec.getSize(widthMeasureSpec),
            widthMeasureSpec,
        )
        val landscape = resources.configuration
        // In landscape the height is capped at 65 percent of the screen height. For example, 400dp
        // at density 2 gives a cap of 520px.
        val cap = if (landscape.orientation == Configuration.ORIENTATION_LANDSCAPE && landscape.screenHeightDp > 0) {
            (landscape.screenHeightDp * resources.displayMetrics.density * 0.65f)
                .roundToInt()
                .coerceAtLeast(1)
        } else {
            null
        }
        val verticalPadding = paddingTop + paddingBottom
        // The geometry receives the cap minus padding, because it sizes content only.
        val availableHeight = cap?.let { (it - verticalPadding).coerceAtLeast(0) }
        val contentWidth = (width - paddingLeft - paddingRight).coerceAtLeast(0)
        val height = maxOf(
            suggestedMinimumHeight,
            ImmersiveMosaicGeometry.height(contentWidth, tiles.size, availableHeight) + verticalPadding,
        )
        setMeasuredDimension(
            width,
            resolveSize(cap?.let { minOf(height, it) } ?: height, heightMeasureSpec),
        )
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        // A running animation interpolates toward rects for the old size, so it is dropped and the
        // layout is rebuilt for the new size.
        cancelAnimation()
        settle()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if (settleOnNextLayout) {
            settleOnNextLayout = false
            settle()
        } else if (animator == null) {
            displayed = targets()
        }
        layoutTiles()
    }

    private fun layoutTiles() {
        // When displayed is empty, no tile is measured or laid out.
        displayed.forEachIndexed { index, target ->
            tiles[index].apply {
                measure(
                    MeasureSpec.makeMeasureSpec(target.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(target.height, MeasureSpec.EXACTLY),
                )
                layout(
                    this@ImmersiveCameraGrid.paddingLeft + target.left,
                    this@ImmersiveCameraGrid.paddingTop + target.top,
                    this@ImmersiveCameraGrid.paddingLeft + target.right,
                    this@ImmersiveCameraGrid.paddingTop + target.bottom,
                )
            }
        }
    }

    override fun onRtlPropertiesChanged(layoutDirection: Int) {
        super.onRtlPropertiesChanged(layoutDirection)
        // There is nothing to rearrange before the tiles have been added.
        if (childCount == 0) return
        cancelAnimation()
        // Settling is deferred to onLayout, where the new direction and size are resolved.
        settleOnNextLayout = true
        requestLayout()
    }

    override fun onDetachedFromWindow() {
        // A detached view cannot animate, so it is left in its final state.
        cancelAnimation()
        settle()
        super.onDetachedFromWindow()
    }

    private val Int.dp: Int
        get() = (this * resources.displayMetrics.density).roundToInt()
}

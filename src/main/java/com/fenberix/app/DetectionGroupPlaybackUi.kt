/*
 * Builds the views for browsing a group of detection events: a details panel, a previous/next
 * navigation row with a position label, an optional continuous-playback switch, and a horizontal
 * filmstrip with one tile per event in playback.orderedEvents. The constructor wires everything
 * once, and navigation buttons and tiles report a chosen index through the select callback.
 * refreshReviews later syncs review badges and tile accessibility text from the reviewed
 * predicate. Each tile holds a VisiblePreview that asks the preview callback for an image on its
 * first visible draw and drops it when it leaves the viewport. The filmstrip's pre-draw listener
 * and the scroller's scroll listener both drive those visibility checks.
 */
package com.fenberix.app

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.ViewCompat
import androidx.core.view.doOnPreDraw

import kotlin.math.max

/**
 * Selection is read from playback.selected only while the views are built; nothing in this class
 * later updates the tile highlight, the arrow enablement or the position label.
 */
internal class DetectionGroupPlaybackUi(
    private val context: Context,
    private val playback: DetectionGroupPlayback,
    title: String,
    cameraName: String,
    private val reviewed: (NativeEvent) -> Boolean,
    private val preview: (NativeEvent, ImageView) -> Unit,
    private val select: (Int) -> Unit,
    private val toggle: () -> Unit,
    description: String? = null,
    titleActions: EventVideoActionBar? = null,
    continuousPlayback: Boolean = false,
    onContinuousChanged: ((Boolean) -> Unit)? = null,
) {
    private val ui = ConnectionFormUi(context)
    /**
     * Fixed at construction; tile indices, the position text and navigation-button enablement all
     * index into this list.
     */
    private val events = playback.orderedEvents
    /**
     * Filled in event order, so reviewTiles[i] is the tile for events[i]; the initial centring
     * scroll relies on that.
     */
    private val reviewTiles = mutableListOf<ReviewTile>()
    /**
     * Every tile's preview, visited on each pre-draw and each scroll to recheck visibility.
     */
    private val previewViews = mutableListOf<VisiblePreview>()
    private val reviewToggle: Button
    private val cinemaDetails: EventCinemaDetails
    val navigation: View
    val details: View
    /** Null unless a continuous-playback callback was supplied. */
    private val continuous: View?
    val thumbnails: View
    init {
        val eventSummary = "$cameraName · ${detectionEventTime(playback.event)}"
        // The review button is taken from the details panel inside also so the val is assigned
        // before init ends.
        cinemaDetails = EventCinemaDetails(
            context, title, eventSummary, { reviewed(playback.event) }, toggle,
            titleActions,
            "detection-group-review-toggle",
        ).also { reviewToggle = it.reviewButton }
        // Previous and next target selected - 1 and selected + 1; an out-of-range target only
        // disables its button, so with selected 0 the previous button targets -1 and is disabled.
        navigation = LinearLayout(context).apply {
            tag = "detection-group-navigation"
            gravity = Gravity.CENTER_VERTICAL
            addView(
                navigationButton(R.string.detection_group_previous, "detection-group-previous", playback.selected - 1, false),
                LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)),
            )
            addView(
                ui.text(position(playback.selected), 12, Palette.text)
                    .apply {
                        tag = "detection-group-position"
                        gravity = Gravity.CENTER
                        // A polite live region lets accessibility services announce the position
                        // text when it changes.
                        accessibilityLiveRegion = android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE
                    },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
            )
            addView(
                navigationButton(R.string.detection_group_next, "detection-group-next", playback.selected + 1, true),
                LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)),
            )
        }
        details = cinemaDetails
        continuous = onContinuousChanged?.let {
            SwitchCompat(context).apply {
                tag = "detection-group-continuous-playback"
                text = context.getString(R.string.detection_group_continuous)
                // Scales the 12sp base by the saved text-size setting; when no setting is stored,
                // null is passed to Appearance.textScale.
                textSize = 12 * Appearance.textScale(
                    context.getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE)
                        .getString("textSize", null),
                )
                setTextColor(Palette.text)
                minimumHeight = ui.dp(48)
                switchPadding = ui.dp(8)
                applyAccentTint()
                isChecked = continuousPlayback
                // Each toggle reports the new state straight to the callback; the state is not
                // stored here.
                setOnCheckedChangeListener { _, checked -> onContinuousChanged(checked) }
            }
        }
        // Filmstrip container that keeps a pre-draw listener only while attached, so every preview
        // rechecks its visibility before each frame.
        val thumbnailList = object : LinearLayout(context) {
            /* Re-checks every preview's visibility before each draw pass. */
            private var viewportTree: android.view.ViewTreeObserver? = null
            private val viewportDraw = android.view.ViewTreeObserver.OnPreDrawListener {
                previewViews.forEach { it.refreshViewport() }
                true
            }

            override fun onAttachedToWindow() {
                super.onAttachedToWindow()
                viewTreeObserver.also { observer ->
                    observer.addOnPreDrawListener(viewportDraw)
                    // The observer instance is kept because a view's viewTreeObserver can change;
                    // removal must go to the same observer that got the listener.
                    viewportTree = observer
                }
            }

            override fun onDetachedFromWindow() {
                // A dead observer throws IllegalStateException on removal, hence the isAlive
                // check.
                viewportTree?.takeIf { it.isAlive }?.removeOnPreDrawListener(viewportDraw)
                viewportTree = null
                super.onDetachedFromWindow()
            }
        }.also { strip ->
            strip.tag = "detection-group-filmstrip"
            strip.orientation = LinearLayout.VERTICAL
            strip.setPadding(0, 0, 0, ui.dp(8))
            // Header row: the title and the optional switch share one line when they fit and stack
            // otherwise; flexible index 0 lets the title take the leftover width.
            strip.addView(
                ResponsiveRow(strip.context, 0).apply {
                    addView(
                        ui.text(context.getString(R.string.detection_group_in_group), 17, Palette.text)
                            .apply {
                                setTypeface(typeface, Typeface.BOLD)
                                setPadding(0, ui.dp(4), ui.dp(8), ui.dp(4))
                            }
                            .also { ViewCompat.setAccessibilityHeading(it, true) },
                    )
                    continuous?.let { addView(it) }
                },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
            )
            strip.addView(
                navigation,
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(48)),
            )
            val thumbnailRow = LinearLayout(strip.context).apply { orientation = LinearLayout.HORIZONTAL }
            val scroller = object : HorizontalScrollView(strip.context) {
                /* With three or fewer events, stretch the tiles so they
                 * share the available width. */
                override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                    val width = MeasureSpec.getSize(widthMeasureSpec)
                    if (events.size <= 3 && width > 0) {
                        val gap = ui.dp(8)
                        // For example, with 3 events and a 360 px width, if ui.dp(8) is 8 and
                        // ui.dp(96) is 96, each tile gets (360 - 16) / 3 = 114 px, above the 96 px
                        // floor.
                        val tileWidth = max(
                            ui.dp(96),
                            (width - gap * (events.size - 1)) / events.size,
                        )
                        // Params are reassigned before super.onMeasure so the new widths apply in
                        // this same pass; with more than three events the widths chosen at
                        // construction stay.
                        for (index in 0 until thumbnailRow.childCount) {
                            thumbnailRow.getChildAt(index)
                                .layoutParams
                                .let { it as LinearLayout.LayoutParams }
                                .also {
                                    it.width = tileWidth
                                    thumbnailRow.getChildAt(index).layoutParams = it
                                }
                        }
                    }
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec)
                }
            }.also { scroller ->
                scroller.isHorizontalScrollBarEnabled = false
                // The row is not stretched to the viewport, so a row wider than the viewport
                // scrolls instead of squeezing.
                scroller.isFillViewport = false
                scroller.clipToPadding = false
                scroller.addView(
                    thumbnailRow,
                    FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    ),
                )
                // Scrolling changes which tiles are on screen, so every preview rechecks its
                // viewport.
                scroller.setOnScrollChangeListener { _, _, _, _, _ ->
                    previewViews.forEach { it.refreshViewport() }
                }
            }
            events.forEachIndexed { index, event ->
                val timestamp = ui.text(detectionEventTime(event), 12, Palette.text).apply {
                    // The timestamp is always laid out left to right, whatever the locale's
                    // direction.
                    textDirection = android.view.View.TEXT_DIRECTION_LTR
                    gravity = Gravity.CENTER
                    setPadding(0, ui.dp(5), 0, ui.dp(5))
                    // Hidden from accessibility because the tile's content description already
                    // includes the time.
                    importantForAccessibility = android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }
                // At least dp(108), widened to the measured timestamp text plus dp(20), so a long
                // time still fits on its tile.
                val width = maxOf(
                    ui.dp(108),
                    (timestamp.paint.measureText(timestamp.text.toString()) + ui.dp(20)).toInt(),
                )
                val preview = VisiblePreview(event)
                previewViews += preview
                /* Bookmark badge, shown only when the event has been reviewed. */
                val badge = ImageView(strip.context).apply {
                    tag = "detection-group-thumbnail-review:$index"
                    setImageResource(R.drawable.ic_review_bookmark)
                    setColorFilter(Color.WHITE)
                    background = surface(Palette.accent, Palette.accent)
                    setPadding(ui.dp(5), ui.dp(5), ui.dp(5), ui.dp(5))
                    importantForAccessibility = android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }
                val tile = LinearLayout(strip.context).apply {
                    tag = "detection-group-thumbnail:$index"
                    orientation = LinearLayout.VERTICAL
                    isClickable = true
                    isFocusable = true
                    minimumHeight = ui.dp(48)
                    minimumWidth = ui.dp(48)
                    // The selected tile gets a 2dp accent border, the others a 1dp border in the
                    // border colour.
                    isSelected = index == playback.selected
                    setPadding(ui.dp(3), ui.dp(3), ui.dp(3), ui.dp(3))
                    background = surface(Palette.card, if (isSelected) Palette.accent else Palette.border, if (isSelected) 2 else 1)
                    foreground = ui.pressFeedback(8)
                    // Tapping forwards the index directly, without the playback.select check the
                    // navigation buttons make.
                    setOnClickListener { select(index) }
                    addView(
                        FrameLayout(strip.context).apply {
                            background = surface(Palette.surface, Palette.border)
                            // Clips the preview and badge to the rounded outline of the background
                            // drawable.
                            clipToOutline = true
                            addView(preview, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                            addView(badge, FrameLayout.LayoutParams(ui.dp(28), ui.dp(28), Gravity.TOP or Gravity.END))
                        },
                        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(66)),
                    )
                    addView(timestamp, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                    // Added inside the loop, so reviewTiles keeps the same order and indices as
                    // events.
                    reviewTiles += ReviewTile(event, index, this, badge)
                }
                thumbnailRow.addView(
                    tile,
                    LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        // Only gaps between tiles get a margin, giving (events.size - 1) * dp(8)
                        // in total, the same gap sum the scroller's onMeasure subtracts.
                        marginEnd = if (index == events.lastIndex) 0 else ui.dp(8)
                    },
                )
            }
            // Once laid out, centres the selected tile: left - (viewport - tile) / 2, clamped at
            // 0; a tile at left 500 and 120 wide in a 360 viewport gives 500 - 120 = 380. This
            // requires playback.selected to be a valid index into reviewTiles.
            scroller.doOnPreDraw {
                val selected = reviewTiles[playback.selected].tile
                scroller.scrollTo(
                    (selected.left - (scroller.width - selected.width) / 2).coerceAtLeast(0),
                    0,
                )
            }
            strip.addView(scroller, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        thumbnails = thumbnailList
        // Runs after every tile exists so badges and descriptions match the review state from the
        // first frame.
        refreshReviews()
    }

    /**
     * Call after review state changes; the details panel's review button is refreshed first, then
     * each tile re-reads the reviewed predicate.
     */
    fun refreshReviews() {
        cinemaDetails.refreshReview()
        /* Updates review badges and descriptions without reloading previews. */
        reviewTiles.forEach { tileState ->
            val reviewedEvent = reviewed(tileState.event)
            tileState.badge.visibility = if (reviewedEvent) android.view.View.VISIBLE else android.view.View.GONE
            // Joins position and time, then "selected" and the review label only when each
            // applies, separated by " · ".
            tileState.tile.contentDescription = listOfNotNull(
                context.getString(
                    R.string.detection_group_thumbnail_description,
                    position(tileState.index),
                    detectionEventTime(tileState.event),
                ),
                if (tileState.tile.isSelected) context.getString(R.string.detection_group_selected) else null,
                if (reviewedEvent) context.getString(R.string.review_title) else null,
            ).joinToString(" · ")
        }
    }

    /**
     * Takes a zero-based index and formats index + 1 with the total, so index 0 of 5 events passes
     * 1 and 5.
     */
    private fun position(index: Int): String =
        context.getString(R.string.detection_group_video_position, index + 1, events.size)

    /**
     * Measures every child unconstrained, then lays them out in one row if their summed widths
     * fit, otherwise stacks them vertically at full width.
     */
    private class ResponsiveRow(context: Context, private val flexible: Int) : LinearLayout(context) {
        init { gravity = Gravity.CENTER_VERTICAL; clipChildren = false }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val width = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
            for (index in 0 until childCount) {
                getChildAt(index).measure(
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                )
            }
            val childrenWidth = (0 until childCount).sumOf { getChildAt(it).measuredWidth }
            // An UNSPECIFIED width never stacks; otherwise children of 180 and 160 px in a 300 px
            // row sum to 340 and stack.
            val stacked = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED &&
                childrenWidth > width
            orientation = if (stacked) VERTICAL else HORIZONTAL
            for (index in 0 until childCount) {
                val child = getChildAt(index)
                (child.layoutParams as LinearLayout.LayoutParams).also { params ->
                    /* In a single row the flexible child takes the remaining
                     * width; the others keep their own width. */
                    params.width = if (stacked) ViewGroup.LayoutParams.MATCH_PARENT else if (index == flexible) 0 else ViewGroup.LayoutParams.WRAP_CONTENT
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    params.weight = if (!stacked && index == flexible) 1f else 0f
                    // Margins are cleared on every measure, so margins set on children elsewhere
                    // do not survive.
                    params.setMargins(0, 0, 0, 0)
                }
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    /**
     * Holds what refreshReviews needs per tile: the event, its index, the tile view for its
     * description and the badge to show or hide.
     */
    internal data class ReviewTile(
        val event: NativeEvent,
        val index: Int,
        val tile: android.view.View,
        val badge: android.view.View,
    )

    /**
     * A click first asks playback.select and forwards the index to select only when that returns
     * non-null. The button is enabled only for an index inside events, and disabled buttons are
     * dimmed to 35% alpha.
     */
    private fun navigationButton(
        label: Int,
        viewTag: String,
        index: Int,
        primary: Boolean,
    ): Button = ui.action("", false) { if (playback.select(index) != null) select(index) }.apply {
        tag = viewTag
        contentDescription = context.getString(label)
        isEnabled = index in events.indices
        alpha = if (isEnabled) 1f else 0.35f
        minimumHeight = ui.dp(48)
        minWidth = 0
        minimumWidth = 0
        setPadding(0, 0, 0, 0)
        background = ui.pressFeedback(8)
        // mutate gives this button its own drawable state, so the tint and bounds do not leak to
        // other users of the same resource.
        val icon = context.getDrawable(R.drawable.ic_chevron_right)?.mutate()?.also {
            it.setTint(Palette.text)
            it.setBounds(0, 0, ui.dp(22), ui.dp(22))
        }
        /* Point the chevron backward or forward according to the
         * current layout direction. */
        rotation = if (primary == (
                context.resources.configuration.layoutDirection != android.util.LayoutDirection.RTL
            )
        ) 0f else 180f
        // The button is forced left to right so the icon always sits in the same place; only the
        // rotation decides direction: next is 0° in LTR and 180° in RTL, and previous is the
        // reverse.
        layoutDirection = android.util.LayoutDirection.LTR
        setCompoundDrawables(icon, null, null, null)
        gravity = Gravity.CENTER
        compoundDrawablePadding = 0
    }

    /**
     * Rounded rectangle with an 8dp corner radius and a border `stroke` dp wide.
     */
    private fun surface(fill: Int, border: Int, stroke: Int = 1) =
        GradientDrawable().apply {
            setColor(fill)
            cornerRadius = ui.dp(8).toFloat()
            setStroke(ui.dp(stroke), border)
        }

    /** Thumbnail that requests its preview only while it is visible on screen
     * and releases it once it leaves the viewport. */
    private inner class VisiblePreview(private val event: NativeEvent) : androidx.appcompat.widget.AppCompatImageView(context) {
        /**
         * Reused buffer for getLocalVisibleRect, so each visibility check allocates no new Rect.
         */
        private val visible = Rect()
        /**
         * Set once the callback has been asked or an image accepted; cleared on release so the
         * next visible draw asks again.
         */
        private var requested = false
        /**
         * Guards releasePreview against re-entry and lets setImageDrawable accept only clearing
         * while a release runs.
         */
        private var releasing = false
        /**
         * Stays false until init runs, so setter calls made during superclass construction pass
         * straight to the superclass.
         */
        private var ready = false

        init {
            scaleType = ScaleType.CENTER_CROP
            importantForAccessibility = android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO
            ready = true
        }

        /**
         * Visible only when attached, shown, in a visible window and with a non-empty local
         * visible rectangle.
         */
        private fun inViewport() = isAttachedToWindow && isShown && windowVisibility == android.view.View.VISIBLE &&
            getLocalVisibleRect(visible) && visible.width() > 0 && visible.height() > 0

        private fun releasePreview() {
            // Skip calls made before construction finishes and re-entrant calls.
            if (!ready || releasing) return
            releasing = true
            try {
            requested = false
            (getTag(R.id.event_preview_binding) as? EventPreviewBinding)?.close()
            // Calls the superclass setter directly so clearing the image does not go through this
            // class's viewport checks.
            if (drawable != null) super.setImageDrawable(null)
            } finally {
                releasing = false
            }
        }

        fun refreshViewport() {
            // Off screen, the preview is released; on screen and not yet requested, invalidate
            // leads to onDraw, which makes the request.
            if (!inViewport()) releasePreview() else if (!requested) invalidate()
        }

        /**
         * A bitmap that arrives while off screen is dropped and the preview released; otherwise it
         * is wrapped and routed through setImageDrawable.
         */
        override fun setImageBitmap(bitmap: android.graphics.Bitmap?) {
            if (ready && !inViewport()) {
                releasePreview()
                return
            }
            setImageDrawable(bitmap?.let { BitmapDrawable(resources, it) })
        }

        /**
         * Checks run in order: during construction pass through, during release only clear, off
         * screen release, otherwise accept the image.
         */
        override fun setImageDrawable(drawable: android.graphics.drawable.Drawable?) {
            if (!ready) {
                super.setImageDrawable(drawable)
                return
            }
            // While releasing, only clearing the image is allowed.
            if (releasing) {
                super.setImageDrawable(null)
                return
            }
            if (!inViewport()) {
                releasePreview()
                return
            }
            // An accepted image counts as a fulfilled preview request.
            if (drawable != null) requested = true
            super.setImageDrawable(drawable)
        }

        /**
         * Releases the image and binding when the tile leaves the window.
         */
        override fun onDetachedFromWindow() {
            releasePreview()
            super.onDetachedFromWindow()
        }

        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            // Forces a draw after attaching so a visible tile requests its preview.
            invalidate()
        }

        override fun onDraw(canvas: android.graphics.Canvas) {
            if (!inViewport()) {
                releasePreview()
                return
            }
            super.onDraw(canvas)
            // requested is set before the callback, so an image delivered synchronously finds it
            // already true and later frames do not ask again.
            if (!requested) {
                requested = true
                preview(event, this)
            }
        }
    }

}

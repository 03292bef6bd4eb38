/*
 * Builds, all at once in its constructor, a scrolling-list body for reviewing camera events: a
 * header, two filter chips, status rows, one card per event, an optional advertisement and a
 * load-more button. Every user action goes out through the constructor's callbacks, and nothing
 * held here is changed afterwards, so what is shown (selection count, enabled states, checked
 * boxes) is fixed at the moment the view is built. When a GallerySelectionUi is passed and active,
 * the header becomes a selection bar, taps on cards toggle selection instead of playing, and the
 * normal controls are disabled. A busy selection disables both the toggles and the normal
 * controls.
 */
package com.fenberix.app

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import java.text.DateFormat
import java.util.Date

/**
 * Each row pairs an event with an optional review entry: a non-null entry adds a badge over the
 * preview and, if it has a non-blank note, a note line. count is only shown in the review-only
 * chip label.
 */
class EventReviewGallery(
    context: Context,
    reviewOnly: Boolean,
    count: Int,
    rows: List<Pair<NativeEvent, EventReviewEntry?>>,
    cameraName: (String) -> String,
    preview: (NativeEvent, ImageView) -> Unit,
    select: (Boolean) -> Unit,
    filters: () -> Unit,
    play: (NativeEvent) -> Unit,
    options: (NativeEvent) -> Unit,
    export: (NativeEvent) -> Unit,
    more: (() -> Unit)? = null,
    loading: Boolean = false,
    failed: Boolean = false,
    storageFailed: Boolean = false,
    retry: () -> Unit = {},
    selection: GallerySelectionUi? = null,
    advertisement: (() -> View?)? = null,
) : LinearLayout(context) {
    private val ui = ConnectionFormUi(context)
    // Converts dp to pixels and truncates toward zero, so 16 at density 2.75 gives 44 pixels,
    // while 1 at density 0.75 gives 0.
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    // Filled rounded rectangle with a 16dp radius. It serves as the card background, the review
    // badge and, when transparent with a stroke, the selection border.
    private fun round(color:Int)=GradientDrawable().apply{setColor(color);cornerRadius=dp(16).toFloat()}
    // enabled sets the enabled state and on sets the selected look. The border stroke is drawn only on
    // unselected chips.
    private fun chip(enabled:Boolean,label:String,on:Boolean,tag:String,onClick:()->Unit)=ui.action(label,false,onClick).apply{setTag(tag);isSelected=on;isEnabled=enabled;setTextColor(if(on)Color.WHITE else Palette.text);background=GradientDrawable().apply{cornerRadius=dp(24).toFloat();setColor(if(on)Palette.accent else Palette.card);if(!on)setStroke(dp(1),Palette.border)}}

    init {
        // With no selection UI both safe-calls yield null, which is not equal to true, so the
        // controls stay enabled. They are disabled while selection mode is active or an action is
        // busy.
        val controlsEnabled=selection?.active!=true&&selection?.busy!=true
        val selectionActive=selection?.active==true
        val busy=selection?.busy==true
        // Selection toggles are ignored outside selection mode and while a selection action is running
        fun toggle(event:NativeEvent){if(selectionActive&&!busy)selection?.toggle?.invoke(event)}
        orientation=VERTICAL;setTag("event-review-gallery");setPadding(dp(16),dp(12),dp(16),dp(24))
        // The selection == null test also lets Kotlin smart-cast selection to non-null in the else
        // branch, where exit(), selected and selectAll() are called without safe-calls.
        if(!selectionActive||selection==null){
            addView(LinearLayout(context).apply{
                gravity=Gravity.CENTER_VERTICAL
                addView(
                    ui.text(context.getString(R.string.events_tab),
                        26,Palette.text).apply{
                        maxLines=1;ellipsize=android.text.TextUtils.TruncateAt.END
                    },
                    LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1f)
                )
                // The start-selection button is only added when a selection UI exists, and it is
                // disabled when busy or when there are no rows to select.
                if(selection!=null) {
                    val selectLabel = context.getString(R.string.gallery_selection_start)
                    addView(
                        ui.action(selectLabel, false) { if (!busy && rows.isNotEmpty()) selection.start() }.apply {
                            tag = "gallery-selection-start"
                            isEnabled = !busy && rows.isNotEmpty()
                            isSingleLine = false
                            minHeight = dp(48)
                            // Caps the button at 55% of the content width, e.g. a 400dp screen
                            // gives (400 - 32) * 0.55 = 202dp, so the title keeps room to
                            // ellipsize.
                            maxWidth =
                                dp((resources.configuration.screenWidthDp - 32).times(.55f).toInt())
                            layoutParams = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                            )
                        }
                    )
                }
                addView(ImageButton(context).apply {
                    tag="review-filters"
                    contentDescription=context.getString(R.string.event_filters_title)
                    setImageResource(R.drawable.ic_event_filters)
                    setColorFilter(Palette.muted)
                    background=ColorDrawable(Color.TRANSPARENT)
                    setPadding(dp(12),dp(12),dp(12),dp(12))
                    isEnabled=controlsEnabled
                    // Dims the icon when disabled, because an ImageButton with only a color filter
                    // has no disabled look of its own.
                    alpha=if(controlsEnabled)1f else.45f
                    setOnClickListener{if(controlsEnabled)filters()}
                },LinearLayout.LayoutParams(dp(48),dp(48)))
            },LinearLayout.LayoutParams(-1,-2))
        }else{
            // The selection bar scrolls sideways so a long count or label cannot push the exit and
            // select-all buttons off a narrow screen.
            addView(HorizontalScrollView(context).apply{
                tag="gallery-selection-header"
                isHorizontalScrollBarEnabled=false
                isFillViewport=true
                addView(LinearLayout(context).apply{
                    gravity=Gravity.CENTER_VERTICAL
                    addView(
                        ImageButton(context).apply{
                        tag="gallery-selection-exit"
                        contentDescription=context.getString(R.string.gallery_selection_exit)
                        setImageResource(R.drawable.ic_backup_close)
                        setColorFilter(Palette.text)
                        background=ui.pressFeedback()
                        setPadding(dp(12),dp(12),dp(12),dp(12))
                        // Exit stays enabled even while busy, unlike the other controls, so the
                        // user can always leave selection mode.
                        isEnabled=true
                        setOnClickListener{selection.exit()}
                    },LinearLayout.LayoutParams(dp(48),dp(48)))
                    addView(ui.text(resources.getQuantityString(
                        R.plurals.gallery_selection_count,
                        selection.selected.size,
                        selection.selected.size
                    ),15,Palette.text).apply{
                        tag="gallery-selection-count"
                        setPaddingRelative(dp(8),0,dp(12),0)
                        // A polite live region makes accessibility services announce the count
                        // when it changes.
                        accessibilityLiveRegion=View.ACCESSIBILITY_LIVE_REGION_POLITE
                    },LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ))
                    addView(ui.action(
                        context.getString(R.string.gallery_selection_all),
                        false
                    ){
                        if(!busy&&rows.isNotEmpty()) selection.selectAll()
                    }.apply{
                        tag="gallery-selection-all"
                        isEnabled=!busy&&rows.isNotEmpty()
                        minHeight=dp(48)
                        isSingleLine=false
                    },LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ))
                },FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                ))
            },LinearLayout.LayoutParams(-1,-2))
        }
        addView(LinearLayout(context).apply{
            setPadding(0,dp(12),0,0)
            // Exactly one chip looks selected: "all" when reviewOnly is false. Each listener
            // rechecks controlsEnabled in case a disabled view still receives a click.
            addView(chip(controlsEnabled,context.getString(R.string.review_all),!reviewOnly,"review-all"){if(controlsEnabled)select(false)},LinearLayout.LayoutParams(0,dp(48),1f))
            // The label appends the count, e.g. "Review · 3" for count 3.
            addView(chip(controlsEnabled,context.getString(R.string.review_title)+" · "+count,reviewOnly,"review-only"){if(controlsEnabled)select(true)},LinearLayout.LayoutParams(0,dp(48),1f).apply{marginStart=dp(10)})
        })
        // A failure row doubles as a retry button. storageFailed only picks which message it
        // shows, and the click always calls retry.
        if(failed){
            val errorLabel = context.getString(
                if (storageFailed) R.string.review_storage_error
                else R.string.filter_retry
            )
            addView(
                ui.action(errorLabel, false) { if (controlsEnabled) retry() }.apply {
                    tag = "review-error"
                    isEnabled = controlsEnabled
                }
            )
        }
        if(loading) addView(ProgressBar(context,null,android.R.attr.progressBarStyleHorizontal).apply{isIndeterminate=true},LinearLayout.LayoutParams(-1, dp(3)).apply{topMargin=dp(12)})
        // The empty message is held back while loading, so an unfinished first load does not claim
        // there are no events.
        if(rows.isEmpty()&&!loading) addView(ui.text(context.getString(if(reviewOnly)R.string.review_empty else R.string.no_recent_events),16,Palette.muted).apply{setPadding(0,dp(30),0,dp(30))})
        rows.forEachIndexed{index,row->
            val(event,entry)=row
            // A null key marks an event that cannot be selected: it is never counted as selected,
            // and its card is not wrapped or tagged with a key.
            val eventSelectionKey=selection?.key?.invoke(event)
            val selected=selectionActive&&eventSelectionKey!=null&&selection?.selected?.contains(eventSelectionKey)==true
            val card=LinearLayout(context).apply{
                orientation=VERTICAL
                background=round(Palette.card)
                // Clipping to the rounded background keeps the center-cropped preview inside the
                // card's corners.
                clipToOutline=true
                tag="review-event:"+event.id
                isSelected=selected
                isEnabled=!busy
                // The card body only reacts to a plain tap in selection mode. Outside it, taps are
                // handled by the preview and the buttons.
                if(selectionActive){
                    isFocusable=true
                    setOnClickListener{
                        toggle(event)
                    }
                }
                // Returning true consumes the long press, so it never also fires as a tap.
                setOnLongClickListener{
                    if(selectionActive)toggle(event) else if(controlsEnabled)options(event)
                    true
                }
                // The selected border is drawn as a foreground so it sits above the preview,
                // without changing the card's background.
                if(selected)foreground=round(Color.TRANSPARENT).apply{setStroke(dp(2),Palette.accent)}
            }
            // The preview area's height is 9/16 of the content width, capped at 260dp, e.g. a
            // 400dp screen gives 368 * 9 / 16 = 207dp and a 600dp screen gives 260dp. Tap plays
            // outside selection mode and toggles inside it.
            card.addView(FrameLayout(context).apply{
                contentDescription=context.getString(
                    if(selectionActive)R.string.gallery_selection_start
                    else R.string.review_play
                )+" · "+cameraName(event.camera)+" · "+event.time
                isEnabled=!busy
                isFocusable=selectionActive
                setOnClickListener{
                    if(selectionActive)toggle(event)
                    else if(controlsEnabled)play(event)
                }
                setOnLongClickListener{
                    if(selectionActive)toggle(event)
                    else if(controlsEnabled)options(event)
                    true
                }
                // The preview callback receives the ImageView to fill, so how and when the image
                // arrives is up to the caller.
                addView(ImageView(context).apply{scaleType=ImageView.ScaleType.CENTER_CROP;preview(event,this)},FrameLayout.LayoutParams(-1,-1))
                // Added after the image, so the badge is drawn on top of it at the top end corner.
                if(entry!=null)addView(ui.text("  "+context.getString(R.string.review_title)+"  ",13,Color.WHITE).apply{background=round(Palette.accent);setPadding(dp(6),dp(5),dp(6),dp(5))},FrameLayout.LayoutParams(-2,-2,Gravity.TOP or Gravity.END).apply{setMargins(dp(12),dp(12),dp(12),0)})
                if(selectionActive){
                    addView(
                        CheckBox(context).apply {
                            tag="gallery-select:$eventSelectionKey"
                            isChecked=selected
                            isEnabled=!busy
                            contentDescription=
                                context.getString(R.string.gallery_selection_start)+
                                        " · ${cameraName(event.camera)} · ${event.time}"
                            // The custom 48dp check drawable replaces the platform box. Clearing
                            // the tint list stops the theme from recoloring it.
                            buttonDrawable=SelectionCheckDrawable(dp(48), Palette.accent)
                            buttonTintList=null
                            background=ColorDrawable(Color.TRANSPARENT)
                            gravity=Gravity.CENTER
                            setPaddingRelative(0,0,0,0)
                            minimumWidth=dp(48)
                            minimumHeight=dp(48)
                            setOnClickListener{toggle(event)}
                            setOnLongClickListener{
                                toggle(event)
                                true
                            }
                        },
                        FrameLayout.LayoutParams(dp(48),dp(48),Gravity.TOP or Gravity.START)
                            .apply{marginStart=dp(8);topMargin=dp(8)}
                    )
                }
            },LinearLayout.LayoutParams(-1,dp(((resources.configuration.screenWidthDp-32)*9/16).coerceAtMost(260))))
            // startTime is taken as seconds and multiplied by 1000 for Date, so a missing
            // startTime shows the epoch, e.g. 1.5 becomes 1500 ms. The ⋮ button opens options, as
            // a long press does.
            card.addView(LinearLayout(context).apply{gravity=Gravity.CENTER_VERTICAL;setPadding(dp(14),dp(10),dp(6),0);addView(ui.text(event.label+"\n"+cameraName(event.camera)+" · "+DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT).format(Date(((event.startTime?:0.0)*1000).toLong())),15,Palette.text),LinearLayout.LayoutParams(0,-2,1f));addView(ui.action("⋮",false){if(controlsEnabled)options(event)}.apply{isEnabled=controlsEnabled;tag="review-options:${event.id}";contentDescription=context.getString(R.string.review_actions)},LinearLayout.LayoutParams(dp(48),dp(48)))})
            // The note line appears only when the entry exists and its note is non-blank. The !!
            // relies on that check having ruled out a null entry.
            if(!entry?.note.isNullOrBlank())card.addView(ui.text(entry!!.note,14,Palette.muted).apply{setPadding(dp(14),dp(8),dp(14),dp(8))})
            // In review-only mode each card gets equal-width play and copy buttons, and copy calls
            // the export callback.
            if(reviewOnly)card.addView(LinearLayout(context).apply{setPadding(dp(8),0,dp(8),dp(8));addView(ui.action(context.getString(R.string.review_play),false){if(controlsEnabled)play(event)}.apply{isEnabled=controlsEnabled;background=ui.outline();tag="review-play:${event.id}";setTextColor(Palette.text)},LinearLayout.LayoutParams(0,dp(56),1f).apply{setMargins(dp(4),dp(8),dp(4),0)});addView(ui.action(context.getString(R.string.review_copy),false){if(controlsEnabled)export(event)}.apply{isEnabled=controlsEnabled;background=ui.outline();tag="review-copy:${event.id}";setTextColor(Palette.text)},LinearLayout.LayoutParams(0,dp(56),1f).apply{setMargins(dp(4),dp(8),dp(4),0)})})
            // Events with a selection key are wrapped in a frame tagged with that key, so the card
            // can be found by key.
            val selectedView=if(eventSelectionKey==null)card else FrameLayout(context).apply{
                tag="gallery-card:$eventSelectionKey"
                addView(card,FrameLayout.LayoutParams(-1,-2))
            }
            addView(selectedView, LinearLayout.LayoutParams(-1,-2).apply{topMargin = dp(16)})
            // The advertisement goes after the second card, and the check after the loop covers a
            // single row. So with one or more rows it is requested exactly once, and it is skipped
            // in selection mode or after a failure.
            if(index==1&&!selectionActive&&!failed)advertisement?.invoke()?.let(::addView)
        }
        if(rows.size==1&&!selectionActive&&!failed)advertisement?.invoke()?.let(::addView)
        // The load-more button exists only when a more callback is given.
        more?.let{addView(ui.action(context.getString(R.string.review_more),false){if(controlsEnabled)it()}.apply{tag="review-more";isEnabled=controlsEnabled})}
        if(reviewOnly)addView(ui.text(context.getString(R.string.review_copy_hint)).apply{setPadding(0,dp(18),0,0)})
    }
}

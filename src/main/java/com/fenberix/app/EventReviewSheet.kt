/*
 * Presents the review actions for one recorded event as a bottom sheet with two layouts, chosen by
 * whether both video callbacks were supplied. With both, it shows a rounded preview in the header,
 * a card of save, share, mark and note rows, an excerpt link and a close footer. Otherwise it uses
 * a legacy column with a large preview, a mark button and note and video entries. The note editor
 * replaces the actions page through showPage and keeps the starting text in originalNote, so
 * back() can ask before discarding edits. Confirmations open as child sheets tracked in
 * decisionSheet, and dismiss clears the editor and sheet references.
 */
package com.fenberix.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout

/**
 * current returns the stored review entry or null, and mark, saveNote and export are called back
 * on user actions. The sheet dismisses only after mark or saveNote returns true, so a false result
 * leaves the page open. The superclass title uses the same "both video callbacks present" test as
 * every layout choice below.
 */
internal class EventReviewSheet(
    context: Context,
    private val event: NativeEvent,
    private val cameraName: String,
    private val current: () -> EventReviewEntry?,
    private val preview: (ImageView) -> Unit,
    private val mark: (Boolean) -> Boolean,
    private val saveNote: (String) -> Boolean,
    private val export: () -> Unit,
    private val saveVideo: ((Bitmap?) -> Unit)? = null,
    private val shareVideo: ((Bitmap?) -> Unit)? = null,
) : SelectionBottomSheet(
    context,
    context.getString(if (saveVideo != null && shareVideo != null) R.string.event_panel_video_actions else R.string.review_actions),
) {
    /**
     * Non-null only while the note editor page is built and not yet left; back() uses it to decide
     * whether edits may be lost.
     */
    private var noteEditor: EditText? = null
    private var summaryPreview: ImageView? = null
    /**
     * Holds the most recent confirmation so back() can avoid stacking a second discard prompt over
     * one that is still showing.
     */
    private var decisionSheet: ConfirmationSheet? = null
    /**
     * Text the editor opened with; back() compares against it, not against current(), to detect
     * edits.
     */
    private var originalNote = ""
    private val ui = ConnectionFormUi(context)

    /**
     * Lets the video layout grow to 96% of the available height; null keeps the superclass
     * default.
     */
    override val maxHeightFraction: Float? get() = if (saveVideo != null && shareVideo != null) 0.96f else null

    /**
     * Repeats the constructor's title choice so the page heading matches the initial sheet title
     * when showActions rebuilds the page.
     */
    private fun getActionsHeading(): String =
        context.getString(if (saveVideo != null && shareVideo != null) R.string.event_panel_video_actions else R.string.review_actions)

    /**
     * Subtitle order is camera · label · time, while the legacy header text uses label · camera ·
     * time.
     */
    override val headerSubtitle: String? get() = if (saveVideo != null && shareVideo != null) {
        "$cameraName · ${event.label} · ${event.time}"
    } else null

    override fun createLeadingHeaderView(): View? = if (saveVideo != null && shareVideo != null) {
        // The image is kept in summaryPreview so capturePreview can later snapshot whatever the
        // preview callback drew into it.
        ImageView(context).also { image ->
            summaryPreview = image
            image.scaleType = ImageView.ScaleType.CENTER_CROP
            image.background = GradientDrawable().apply {
                setColor(Palette.surface)
                cornerRadius = dp(8).toFloat()
            }
            // Together with the rounded background, clipping trims the cropped image to 8dp
            // corners.
            image.clipToOutline = true
            image.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            preview(image)
        }
    } else null

    override fun createSheetFooter(): View? = if (saveVideo != null && shareVideo != null) {
        LinearLayout(context).apply {
            setPadding(dp(20), dp(12), dp(20), dp(16))
            val action = ConnectionFormUi(context).action(context.getString(R.string.ha_improve_close), true) { dismiss() }
            action.tag = "review-close"
            // Clears any icons the action helper attached, leaving a plain accent button.
            action.setCompoundDrawablesRelative(null, null, null, null)
            action.background = GradientDrawable().apply {
                setColor(Palette.accent)
                cornerRadius = dp(14).toFloat()
            }
            addView(action, LinearLayout.LayoutParams(-1, -2))
        }
    } else null

    // Snapshot of the preview image, scaled down to at most 512px per side.
    private fun capturePreview(): Bitmap? {
        val image = summaryPreview ?: return null
        val drawable = image.drawable
        // Returns null in the legacy layout (no summaryPreview), before the preview has loaded a
        // drawable, or before layout has given the view a size.
        if (drawable == null || image.width <= 0 || image.height <= 0) return null
        // Each side is capped separately: a 1024x300 view gives a 512x300 bitmap, and the canvas
        // below scales by 0.5 horizontally and 1.0 vertically.
        val width = image.width.coerceAtMost(512)
        val height = image.height.coerceAtMost(512)
        // Allocation or drawing failures become null, so save and share still run, just without a
        // bitmap.
        return runCatching {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { bitmap ->
                val canvas = Canvas(bitmap)
                canvas.scale(width.toFloat() / image.width, height.toFloat() / image.height)
                image.draw(canvas)
            }
        }.getOrNull()
    }

    /**
     * actions() decides which of the two layouts becomes the first page.
     */
    override fun createSheetContent(): View = actions()

    /**
     * Shared container for both pages: side and bottom padding only, since the sheet header sits
     * above it.
     */
    private fun column(): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), 0, dp(20), dp(20))
    }

    /**
     * Builds a new ImageView and calls preview for it on every call; the note editor passes
     * compact for a 72dp strip instead of 136dp.
     */
    private fun LinearLayout.header(compact: Boolean = false) {
        addView(ImageView(context).also {
            it.scaleType = ImageView.ScaleType.CENTER_CROP
            preview(it)
        }, LinearLayout.LayoutParams(-1, dp(if (compact) 72 else 136)))
        addView(ui.text("${event.label} · $cameraName · ${event.time}", 16, Palette.text).apply {
            setPadding(0, dp(12), 0, dp(12))
        })
    }

    private fun legacyActions(): LinearLayout = column().apply {
        header()
        // The label is read from current() once, when the page is built, and is not refreshed
        // while the page stays open.
        addView(ui.action(context.getString(if (current() == null) R.string.review_mark else R.string.review_remove)) {
            val entry = current()
            // An entry with a note needs confirmation before removal. Otherwise mark toggles: no
            // entry calls mark(true), and an entry without a note calls mark(false).
            if (entry?.note?.isNotEmpty() == true) confirmRemoval() else if (mark(current() == null)) dismiss()
        }.apply {
            tag = "review-mark"
            // Replaces only the start icon with a white 22dp bookmark, keeping whatever end
            // drawable (index 2) the helper set.
            setCompoundDrawablesRelative(
                context.getDrawable(R.drawable.ic_review_bookmark)?.mutate()?.apply {
                    setTint(Color.WHITE)
                    setBounds(0, 0, dp(22), dp(22))
                },
                null,
                compoundDrawablesRelative[2],
                null,
            )
        })
        addView(ui.navigation(context.getString(R.string.review_note), R.drawable.ic_pencil) { editNote() }.apply { tag = "review-note" })
        addView(ui.navigation(context.getString(R.string.frigate_video), R.drawable.ic_plugin_download) {
            // The sheet is dismissed before export runs, as in the excerpt link of the video
            // layout.
            dismiss()
            export()
        })
        addView(ui.text(context.getString(R.string.review_hint)).apply { setPadding(0, dp(12), 0, 0) })
    }

    private fun actions(): View {
        // Local copies let the nullable properties smart-cast, so they can be invoked as non-null
        // lambdas after the check.
        val saveVideo = saveVideo
        val shareVideo = shareVideo
        if (saveVideo == null || shareVideo == null) return legacyActions()
        return column().apply {
            // Card of rows with 1dp dividers only between rows; clipToOutline keeps each row's
            // press feedback inside the 14dp corners.
            val group = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                dividerDrawable = GradientDrawable().apply {
                    setColor(Palette.divider)
                    setSize(1, dp(1))
                }
                showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
                background = GradientDrawable().apply {
                    setColor(Palette.surface)
                    cornerRadius = dp(14).toFloat()
                    setStroke(dp(1), Palette.border)
                }
                clipToOutline = true
                addView(
                    actionRow(context.getString(R.string.frigate_video_save), R.drawable.ic_plugin_download, "review-save-video") {
                        // The snapshot is taken before dismiss, while the header view still holds
                        // the preview as shown.
                        val bitmap = capturePreview()
                        dismiss()
                        saveVideo(bitmap)
                    },
                )
                addView(
                    actionRow(context.getString(R.string.frigate_video_share), R.drawable.ic_media_share, "review-share-video") {
                        val bitmap = capturePreview()
                        dismiss()
                        shareVideo(bitmap)
                    },
                )
                addView(
                    actionRow(context.getString(if (current() == null) R.string.review_mark else R.string.review_remove), R.drawable.ic_review_bookmark, "review-mark") {
                        val entry = current()
                        // Same toggle rule as the legacy mark button: notes force a confirmation,
                        // otherwise add when absent and remove when present.
                        if (entry?.note?.isNotEmpty() == true) confirmRemoval() else if (mark(current() == null)) dismiss()
                    },
                )
                addView(
                    actionRow(context.getString(R.string.review_note), R.drawable.ic_pencil, "review-note") { editNote() },
                )
            }
            addView(group)
            addView(
                ui.text(context.getString(R.string.review_whole_video_hint), 12).apply {
                    tag = "review-whole-video-hint"
                    setPadding(0, dp(12), 0, dp(4))
                },
            )
            // A text view is made focusable and clickable to act as a link; it leads to export for
            // choosing an excerpt rather than the whole video.
            addView(
                ui.text(
                    context.getString(R.string.review_choose_excerpt),
                    14,
                    Palette.muted,
                ).apply {
                    tag = "review-choose-excerpt"
                    // 48dp keeps the link a usable touch target despite its small text.
                    minimumHeight = dp(48)
                    gravity = Gravity.CENTER_VERTICAL
                    compoundDrawablePadding = dp(8)
                    isFocusable = true
                    isClickable = true
                    setCompoundDrawablesRelative(
                        context.getDrawable(R.drawable.ic_video_trim)?.mutate()?.apply {
                            setTint(Palette.muted)
                            setBounds(0, 0, dp(18), dp(18))
                        },
                        null,
                        null,
                        null,
                    )
                    selectableBackground(this)
                    setOnClickListener {
                        dismiss()
                        export()
                    }
                },
            )
        }
    }

    /**
     * Row of icon, title and chevron; the row's contentDescription is the title and its children
     * are hidden from accessibility, so it is announced once.
     */
    private fun actionRow(
        title: String,
        iconResource: Int,
        tag: String,
        action: () -> Unit,
    ): LinearLayout = LinearLayout(context).apply {
        this.tag = tag
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(56)
        isFocusable = true
        isClickable = true
        contentDescription = title
        selectableBackground(this)
        setPadding(dp(14), dp(6), dp(14), dp(6))
        addView(ImageView(context).apply {
            setImageResource(iconResource)
            setColorFilter(Palette.text)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LinearLayout.LayoutParams(dp(22), dp(22)).apply { marginEnd = dp(14) })
        addView(ui.text(title, 15, Palette.text).apply {
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LinearLayout.LayoutParams(0, -2, 1f))
        addView(ImageView(context).apply {
            setImageResource(R.drawable.ic_chevron_right)
            setColorFilter(Palette.muted)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LinearLayout.LayoutParams(dp(20), dp(20)).apply { marginStart = dp(8) })
        setOnClickListener { action() }
    }

    private fun selectableBackground(view: View) {
        // Every clickable row and link uses the same press feedback from the shared form helper.
        view.background = ui.pressFeedback()
    }

    private fun showActions() {
        // Clearing the editor first means a later back() will not prompt about a page that is no
        // longer showing.
        noteEditor = null
        // A fresh actions() view is built on every call, so the mark label re-reads current().
        showPage(getActionsHeading(), actions(), forward = false, key = getActionsHeading(), reuseOnBack = false)
    }

    /**
     * Example: opened with "gate", now "gate open", so it prompts; typed back to "gate", so it
     * returns with no prompt. Choosing discard rebuilds the actions page, and cancel, which is
     * preferred, keeps the editor.
     */
    private fun back() {
        val editor = noteEditor
        if (editor != null && editor.text.toString() != originalNote) {
            // Ignores repeated back presses while the discard prompt is already up.
            if (decisionSheet?.isShowing == true) return
            showChildSheet(
                ConfirmationSheet(
                    context,
                    context.getString(R.string.note_discard_title),
                    context.getString(R.string.note_discard_detail),
                    ConfirmationPresentation(
                        confirmText = context.getString(R.string.note_discard_action),
                        cancelText = context.getString(R.string.note_continue_editing),
                        confirmTag = "note-discard-confirm",
                        cancelTag = "note-discard-cancel",
                        icon = R.drawable.ic_pencil,
                        preferCancel = true,
                    ),
                    confirm = { showActions() },
                ).also { decisionSheet = it },
                key = "review-discard-note",
            )
        } else {
            showActions()
        }
    }

    /**
     * Destructive confirmation that previews the note about to be lost, headed with your-note ·
     * camera · time so the user sees which event it belongs to.
     */
    private fun deletionPresentation(
        note: String,
        destructiveAction: String,
        confirmTag: String,
        information: String? = null,
    ) = ConfirmationPresentation(
        confirmText = destructiveAction,
        confirmTag = confirmTag,
        icon = R.drawable.ic_delete,
        previewTitle = "${context.getString(R.string.review_your_note)} · $cameraName · ${event.time}",
        previewText = note,
        information = information,
        destructive = true,
    )

    private fun editNote() {
        val column = column().apply {
            header(compact = true)
        }
        val input = ui.field(
            column,
            context.getString(R.string.review_your_note),
            "",
            current()?.note.orEmpty(),
            key = "review-note-input",
        )
        // Captured after pre-filling, so an untouched note counts as unchanged in back().
        originalNote = input.text.toString()
        noteEditor = input
        // Stops the platform's saved-state restore from putting old text into this field.
        input.isSaveEnabled = false
        // Prevents the fullscreen extracted editor so the counter and buttons stay visible while
        // typing.
        input.imeOptions = input.imeOptions or EditorInfo.IME_FLAG_NO_EXTRACT_UI
        input.inputType = InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
            InputType.TYPE_TEXT_FLAG_MULTI_LINE
        input.isSingleLine = false
        input.minLines = 3
        input.maxLines = 6
        // Caps the note at 200 characters, the same length the counter reports.
        input.filters = arrayOf(InputFilter.LengthFilter(200))
        (input.parent as View).layoutParams.height = dp(130)
        // Starts at the pre-filled length; afterTextChanged keeps it in step with every edit.
        val counter = ui.text(context.getString(R.string.review_counter, input.length())).apply {
            gravity = Gravity.END
            tag = "review-note-counter"
        }
        column.addView(counter)
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                counter.text = context.getString(R.string.review_counter, s?.length ?: 0)
            }
        })
        column.addView(ui.text(context.getString(R.string.review_local)).apply { setPadding(0, dp(12), 0, 0) })
        column.addView(ui.action(context.getString(R.string.review_save_note)) {
            val note = input.text.toString()
            // Emptying a stored note is treated as deletion and confirmed first; an empty field
            // with no stored note goes straight to saveNote("").
            if (note.isEmpty() && !current()?.note.isNullOrEmpty()) {
                showChildSheet(
                    ConfirmationSheet(
                        context,
                        context.getString(R.string.note_delete_title),
                        context.getString(R.string.note_delete_detail),
                        deletionPresentation(
                            note = current()?.note.orEmpty(),
                            destructiveAction = context.getString(R.string.note_delete_action),
                            confirmTag = "review-note-clear-confirm",
                            information = context.getString(R.string.note_delete_preserved, context.getString(R.string.review_title)),
                        ),
                        confirm = {
                            if (saveNote("")) {
                                // Cleared before dismiss, as on the direct save path below.
                                noteEditor = null
                                dismiss()
                            }
                        },
                    ).also { decisionSheet = it },
                    key = "review-clear-note",
                )
            } else {
                // If saveNote returns false, the editor stays open with the typed text.
                if (saveNote(note)) {
                    noteEditor = null
                    dismiss()
                }
            }
        }.apply { tag = "review-note-save" })
        // Cancel takes the same route as the page's back handler, so unsaved edits still prompt.
        column.addView(ui.action(context.getString(android.R.string.cancel), false) { back() })
        showPage(context.getString(R.string.review_note), column, { back() }, key = "review-note-editor")
    }

    /**
     * Used only when the entry has a note. Confirming calls mark(false) and dismisses only on
     * success, so a failed removal leaves the sheet open.
     */
    private fun confirmRemoval() {
        showChildSheet(
            ConfirmationSheet(
                context,
                context.getString(R.string.review_remove),
                context.getString(R.string.review_remove_note),
                deletionPresentation(
                    note = current()?.note.orEmpty(),
                    destructiveAction = context.getString(R.string.review_remove),
                    confirmTag = "review-remove-confirm",
                ),
                confirm = {
                    if (mark(false)) dismiss()
                },
            ).also { decisionSheet = it },
            key = "review-remove-confirmation",
        )
    }

    /**
     * Dropping both references stops back() from consulting an editor or prompt after the sheet is
     * gone; every successful action ends here.
     */
    override fun dismiss() {
        decisionSheet = null
        noteEditor = null
        super.dismiss()
    }
}

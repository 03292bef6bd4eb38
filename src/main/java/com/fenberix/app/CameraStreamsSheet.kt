/*
 * Shows a sheet that loads a camera's stream options off the main thread and lets the user choose,
 * for each StreamPurpose, which stream to save. createSheetContent shows a loading text, runs load
 * on a background executor and posts the result to the main looper. render then draws one row per
 * purpose with its saved choice. Tapping a row opens a picker built by choose, which can open a
 * preview sheet to test the selection. Apply saves the choice, redraws the rows and calls changed.
 * Nested sheets are tracked in children, and closed is set so that dismiss can close them all and
 * drop pending work.
 */
package com.fenberix.app

import android.content.Context
import android.content.res.ColorStateList
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import java.util.concurrent.Executors

/**
 * Permite escolher o stream da câmera usado em tela cheia e no mosaico.
 */
class CameraStreamsSheet(
    context: Context,
    private val cameraKey: String,
    name: String,
    private val load: () -> List<CameraStreamOption>,
    private val tester: (StreamPurpose, StreamSelection, (Boolean, String?) -> Unit) -> StreamPreview,
    private val allowed: () -> Boolean = { true },
    private val changed: () -> Unit = {}
) : SelectionBottomSheet(context, context.getString(R.string.camera_streams) + " · " + name) {
    private val preferences = CameraStreamPreferences(context)
    // One background thread per sheet runs load; dismiss shuts it down, so the sheet cannot load
    // again after it closes.
    private val worker = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    private val children = mutableListOf<SelectionBottomSheet>()
    private var options = emptyList<CameraStreamOption>()
    private var child: SelectionBottomSheet? = null
    // Set only by dismiss; the posted load result and the preview's dismiss listener check it so
    // they do not touch the sheet after it closes.
    private var closed = false
    private lateinit var rows: LinearLayout

    override val sidePanel get() = TelevisionMode.enabled(context)
    // Takes the full height as a television side panel, otherwise 0.85 of it.
    override val maxHeightFraction get() = when { sidePanel -> 1f; else -> 0.85f }

    override fun createSheetContent(): View {
        rows = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), 0, dp(16), dp(20))
        }
        rows.addView(ConnectionFormUi(context).text(context.getString(R.string.stream_loading)))
        worker.submit {
            // runCatching turns a failing load into a failed Result instead of crashing the
            // worker; distinctBy keeps the first option for each id, so duplicate ids give one
            // radio.
            val loaded = runCatching {
                load().distinctBy { it.id }
            }
            handler.post {
                // The result is dropped if the sheet closed or allowed() turned false meanwhile,
                // in which case the loading text stays.
                if (closed || !allowed()) return@post
                loaded.getOrNull()?.let { options = it; render() }
                // On failure the purpose rows are still drawn from an empty list, so captions fall
                // back to automatic or missing, and the missing text is appended below them.
                if (loaded.exceptionOrNull() != null) {
                    options = emptyList()
                    render()
                    rows.addView(ConnectionFormUi(context).text(
                        context.getString(R.string.stream_missing)
                    ))
                }
            }
        }
        return rows
    }

    // A null id means automatic; a saved id absent from the loaded options, such as one saved
    // before that stream vanished, shows the missing text.
    private fun caption(selection: StreamSelection) = when (selection.id) {
        null -> context.getString(R.string.stream_auto)
        else -> options.firstOrNull { it.id == selection.id }?.title
            ?: context.getString(R.string.stream_missing)
    }

    private fun render() {
        rows.removeAllViews()
        if (options.size == 1) {
            rows.addView(ConnectionFormUi(context).text(
                context.getString(R.string.stream_single)
            ).apply { setPadding(0, 0, 0, dp(12)) })
        }
        // Mosaic gets its own label and every other purpose uses the fullscreen label; each row's
        // second line is the caption of that purpose's saved selection.
        StreamPurpose.entries.forEach { purpose ->
            val label = context.getString(
                if (purpose == StreamPurpose.Mosaic) R.string.stream_mosaic else R.string.stream_fullscreen
            )
            rows.addView(ConnectionFormUi(context).action(
                "$label\n${caption(preferences.read(cameraKey, purpose))}",
                false
            ) { if (allowed()) choose(purpose, label) }.apply {
                tag = "tv-settings-stream-${purpose.name}"
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
                minHeight = dp(64)
                setTextColor(Palette.text)
            })
        }
    }

    private fun choose(purpose: StreamPurpose, title: String) {
        // Starts from the saved selection and is captured by the radio listeners, refresh and both
        // actions, so all of them see the latest click.
        var selected = preferences.read(cameraKey, purpose)
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), 0, dp(16), dp(16))
        }
        val radios = mutableListOf<Pair<StreamSelection, RadioButton>>()
        val picker = object : SelectionBottomSheet(context, title, content) {
            override val sidePanel get() = TelevisionMode.enabled(context)
            override val maxHeightFraction get() = when { sidePanel -> 1f; else -> 0.85f }
        }
        // Declared before refresh and the test action so they can refer to it; it is assigned
        // before refresh is first called below.
        lateinit var apply: Button
        fun refresh() {
            radios.forEach { (option, radio) -> radio.isChecked = option == selected }
            // Only automatic or a supported loaded option can be applied, so a saved id that is
            // unsupported or gone disables the button until another radio is picked.
            apply.isEnabled = selected.id == null ||
                options.any { it.id == selected.id && it.supported }
        }
        fun option(value: StreamSelection, text: String, enabled: Boolean) {
            val radio = RadioButton(context).apply {
                this.text = text
                textSize = 14f * textScale
                setTextColor(if (enabled) Palette.text else Palette.muted)
                // The first matching state wins, so disabled radios get the muted tint and the
                // empty state set gives accent to all others.
                buttonTintList = ColorStateList(
                    arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
                    intArrayOf(Palette.muted, Palette.accent)
                )
                setPadding(dp(4), dp(10), dp(8), dp(10))
                minHeight = dp(54)
                isEnabled = enabled
                tag = "tv-settings-stream-option:${value.id ?: "automatic"}"
                setOnClickListener { selected = value; refresh() }
            }
            radios += value to radio
            content.addView(FrameLayout(context).apply { addView(radio, FrameLayout.LayoutParams(-1, -2)) },
                LinearLayout.LayoutParams(-1, -2))
        }
        option(StreamSelection(null), context.getString(R.string.stream_auto), true)
        options.forEach { option ->
            val stateLabel = if (option.supported) ""
                else context.getString(R.string.stream_unsupported)
            option(
                StreamSelection(option.id),
                listOf(option.title, option.detail, stateLabel)
                    .filter { it.isNotBlank() }
                    .joinToString("\n"),
                option.supported
            )
        }
        content.addView(ConnectionFormUi(context).action(
            context.getString(R.string.stream_test), false
        ) {
            // Reuses the apply button's state, so only selections that could be applied can be
            // previewed.
            if (!allowed() || !apply.isEnabled) return@action
            val preview = StreamPreviewSheet(
                context,
                title,
                tester,
                purpose,
                selected,
                allowed
            )
            children += preview
            child = preview
            // When the preview closes, the picker becomes the top sheet again unless the whole
            // sheet is already closing.
            preview.setOnDismissListener {
                children -= preview
                if (!closed) child = picker
            }
            preview.show()
        }.apply {
            tag = "stream-test"
            setCompoundDrawablesRelative(context.getDrawable(R.drawable.ic_play_outline)?.mutate()?.apply {
                setTint(Palette.text)
                setBounds(0, 0, dp(22), dp(22))
            }, null, null, null)
        })
        apply = ConnectionFormUi(context).action(
            context.getString(R.string.stream_apply)
        ) {
            if (!allowed()) return@action
            // Repeats the refresh rule instead of trusting the button state.
            if (selected.id == null || options.any { it.id == selected.id && it.supported }) {
                preferences.save(cameraKey, purpose, selected)
                picker.dismiss()
                // Redraws after saving so the purpose row's caption reads the new saved value.
                render()
                changed()
            }
        }.apply { tag = "stream-apply" }
        content.addView(apply)
        refresh()
        child = picker
        children += picker
        picker.setOnDismissListener {
            children -= picker
            // Clears the top sheet only if no other sheet replaced the picker.
            if (child === picker) child = null
        }
        picker.show()
    }

    override fun dismiss() {
        closed = true
        // Iterates over a copy because each dismiss runs a listener that removes that sheet from
        // children.
        children.toList().forEach(SelectionBottomSheet::dismiss)
        children.clear()
        child = null
        // shutdownNow interrupts a running load and removeCallbacksAndMessages drops an already
        // posted render, so nothing reaches the closed sheet.
        worker.shutdownNow()
        handler.removeCallbacksAndMessages(null)
        super.dismiss()
    }
}

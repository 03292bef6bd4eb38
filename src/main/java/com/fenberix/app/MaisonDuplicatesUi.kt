/*
 * Drives a bottom-sheet flow for reviewing duplicate entities. Page 0 lists existing groups and
 * candidate sets, page 1 asks whether a candidate's entities are the same, and page 2 picks a
 * preferred source or ungroups. Entities, state, permission, sheet display and saving all come in
 * through constructor lambdas, so the class holds only transient UI state. show opens the sheet
 * and ties it to a lifecycle found in the context chain; begin and back move between pages, and
 * each change calls render, which rebuilds the whole page. commit checks that the snapshot taken
 * in begin still holds before calling save, and a generation counter makes late save results from
 * a dismissed sheet or an earlier save do nothing.
 */
package com.fenberix.app

import android.content.Context
import android.content.ContextWrapper
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

internal class MaisonDuplicatesUi(
    private val context: Context,
    private val entities: () -> List<HaDashboardEntity>,
    private val state: () -> MaisonDuplicateState,
    private val allowed: () -> Boolean,
    private val showSheet: (SelectionBottomSheet) -> Unit,
    private val save: (MaisonDuplicateState, MaisonDuplicateState, (Boolean) -> Unit) -> Unit,
) {
    private val ui = ConnectionFormUi(context, true)
    private val handler = Handler(Looper.getMainLooper())
    private var sheet: SelectionBottomSheet? = null
    /**
     * Every clickable view of the current page is added here, so commit can disable them all at
     * once before saving.
     */
    private var controls: MutableList<View> = mutableListOf()
    /**
     * Incremented by show, dismiss, the sheet's dismiss listener, commit and a handled save
     * result; a save callback acts only if this still equals the value it captured.
     */
    private var generation = 0
    /**
     * 0 is the list, 1 the "same?" question, 2 the preferred-source choice.
     */
    private var page = 0
    /**
     * True when the flow was opened from an existing group; it picks the back target, shows the
     * ungroup action and selects which check commit runs.
     */
    private var editing = false
    private var members = emptySet<String>()
    private var preferred: String? = null
    /**
     * Origin key and name for each member id, captured in begin and compared again in commit to
     * detect entities that changed while the step was open.
     */
    private var catalogue = emptyMap<String, Pair<String?, String?>>()
    /**
     * State captured in begin; commit requires the live state to still equal it, and both change
     * and save receive it.
     */
    private var baseline: MaisonDuplicateState? = null
    /**
     * True while a save is pending; it disables controls and blocks clicks, navigation and further
     * commits.
     */
    private var busy = false
    /**
     * String resource id shown at the top of the next rendered page, or null for none.
     */
    private var error: Int? = null
    private var owner: LifecycleOwner? = null
    /**
     * Pausing or destroying the hosting lifecycle closes the sheet; dismiss then unregisters this
     * observer.
     */
    private val observer = object : DefaultLifecycleObserver {
        override fun onPause(owner: LifecycleOwner) {
            dismiss()
        }

        override fun onDestroy(owner: LifecycleOwner) {
            dismiss()
        }
    }

    /**
     * Returns without doing anything when not allowed or when a sheet is already showing, so a
     * second call never stacks sheets.
     */
    fun show() {
        if (!allowed()) return
        sheet?.takeIf { it.isShowing }?.run { return }
        generation += 1
        busy = false
        error = null
        page = 0
        val shown = SelectionBottomSheet(
            context,
            text(R.string.maison_duplicates_title),
            LinearLayout(context),
        )
        sheet = shown
        // The identity check keeps a listener from an earlier sheet from clearing state that
        // belongs to a newer one.
        shown.setOnDismissListener {
            if (sheet === shown) {
                generation += 1
                sheet = null
                busy = false
                controls.clear()
                handler.removeCallbacksAndMessages(null)
                baseline = null
                members = emptySet()
                catalogue = emptyMap()
                owner?.lifecycle?.removeObserver(observer)
                owner = null
            }
        }
        showSheet(shown)
        // showSheet may fail to show the sheet or replace it, and in that case the partly set up
        // state is torn down.
        if (sheet !== shown || !shown.isShowing) {
            dismiss()
            return
        }
        // FLAG_SECURE keeps the sheet out of screenshots and off non-secure displays.
        shown.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Walk the wrapper chain to find the hosting lifecycle, if any.
        var candidate = context
        // Unwraps until the first LifecycleOwner or a non-wrapper context; if none is found, owner
        // stays null and the sheet is not closed automatically.
        while (candidate is ContextWrapper && candidate !is LifecycleOwner) {
            candidate = candidate.baseContext
        }
        owner = candidate as? LifecycleOwner
        owner?.lifecycle?.addObserver(observer)
        render()
    }

    /**
     * State is cleared and sheet nulled before shown.dismiss(), so the dismiss listener sees a
     * different sheet and does nothing; calling this repeatedly is harmless.
     */
    fun dismiss() {
        generation += 1
        handler.removeCallbacksAndMessages(null)
        val shown = sheet
        sheet = null
        busy = false
        controls.clear()
        baseline = null
        members = emptySet()
        catalogue = emptyMap()
        preferred = null
        owner?.lifecycle?.removeObserver(observer)
        owner = null
        shown?.dismiss()
    }

    private fun live() = sheet?.isShowing == true && allowed()

    private fun text(id: Int) = context.getString(id)

    /**
     * Order-independent key for view tags, e.g. {"b","a"} gives "a|b".
     */
    private fun key(ids: Set<String>) = ids.sorted().joinToString("|")

    private fun column() = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    private fun label(body: LinearLayout, value: String, size: Int = 14) {
        body.addView(
            ui.text(value, size).apply { setPadding(0, ui.dp(8), 0, ui.dp(8)) },
        )
    }
    /**
     * With duplicate ids, associate keeps the last row, but commit first rejects any row list with
     * duplicate ids.
     */
    private fun metadata(rows: List<HaDashboardEntity>, ids: Set<String>) =
        rows.filter { it.entityId in ids }.associate { it.entityId to (it.origin?.key to it.name) }

    private fun source(body: LinearLayout, entity: HaDashboardEntity) {
        label(body, entity.name)
        entity.origin?.let { body.addView(HaDashboardProviderBadge(context, it), LinearLayout.LayoutParams(-1, -2)) }
    }

    /**
     * Takes the snapshot commit later validates against; an existing group goes straight to the
     * choice page, a candidate to the question page.
     */
    private fun begin(ids: Set<String>, existing: Boolean, choice: String?) {
        if (!live() || busy) return
        baseline = state()
        members = ids.toSet()
        editing = existing
        preferred = choice
        catalogue = metadata(entities(), members)
        error = null
        page = if (existing) 2 else 1
        render()
    }

    private fun back() {
        if (!live() || busy) return
        error = null
        // Only a new candidate on the choice page steps back to the question; everything else
        // returns to the list, e.g. editing a group on page 2 goes to page 0.
        page = if (page == 2 && !editing) 1 else 0
        render()
    }

    private fun action(
        body: LinearLayout,
        id: Int,
        tagValue: String,
        primary: Boolean = false,
        click: () -> Unit,
    ) {
        // The click re-checks live and busy when it happens, since a save may have started after
        // the button was built.
        val button = ui.action(text(id), primary) {
            if (live() && !busy) click()
        }.apply {
            tag = tagValue
            isEnabled = !busy
        }
        controls.add(button)
        body.addView(button)
    }

    /**
     * Rebuilds the full body from current fields on each call, and dismisses instead if the sheet
     * is gone or no longer allowed.
     */
    private fun render() {
        if (!live()) {
            dismiss()
            return
        }
        controls.clear()
        val body = column().apply {
            tag = if (page == 0) "maison-duplicates-list" else "maison-duplicates-step:$page"
            setPadding(ui.dp(20), ui.dp(12), ui.dp(20), ui.dp(28))
        }
        error?.let { failure ->
            body.addView(
                ui.text(text(failure), 14).apply {
                    tag = "maison-duplicates-error"
                    // A polite live region lets accessibility services announce the error when the
                    // page is rebuilt.
                    accessibilityLiveRegion = android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE
                    setPadding(0, ui.dp(8), 0, ui.dp(12))
                },
            )
        }
        body.addView(
            BackupProgressLine(context, "maison-duplicates-progress").also { it.running = busy },
            LinearLayout.LayoutParams(-1, ui.dp(3)),
        )
        when (page) {
            0 -> {
                val current = state()
                val rows = entities()
                // Only entities whose id is unique can be resolved by id.
                val index = rows.groupBy { it.entityId }.filterValues { it.size == 1 }
                    .mapValues { it.value.single() }
                label(body, text(R.string.maison_duplicates_intro))
                val candidates = current.candidates(rows)
                if (current.groups.isNotEmpty()) label(body, text(R.string.maison_duplicates_groups), 16)
                current.groups.forEach { group ->
                    val card = column().apply {
                        tag = "maison-duplicates-group:${key(group.members)}"
                        background = ui.outline()
                        setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(12))
                    }
                    // Members whose id is missing or duplicated do not resolve through index and
                    // are left off the card.
                    group.members.sorted().mapNotNull(index::get).forEach { source(card, it) }
                    index[group.preferred]?.let {
                        label(card, context.getString(R.string.maison_duplicates_preferred, it.origin?.title ?: it.name))
                    }
                    card.foreground = ui.pressFeedback(8)
                    // Tapping the card and its manage button both open the group on the choice
                    // page with its current preferred id.
                    card.setOnClickListener { begin(group.members, true, group.preferred) }
                    controls.add(card)
                    action(card, R.string.maison_duplicates_manage, "maison-duplicates-edit:${key(group.members)}") {
                        begin(group.members, true, group.preferred)
                    }
                    body.addView(card, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ui.dp(12) })
                }
                if (candidates.isNotEmpty()) label(body, text(R.string.maison_duplicates_candidates), 16)
                candidates.forEach { candidate ->
                    val ids = candidate.map { it.entityId }.toSet()
                    val card = column().apply {
                        tag = "maison-duplicates-candidate:${key(ids)}"
                        background = ui.outline()
                        setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(12))
                    }
                    candidate.forEach { source(card, it) }
                    card.foreground = ui.pressFeedback(8)
                    card.setOnClickListener { begin(ids, false, null) }
                    controls.add(card)
                    action(card, R.string.maison_duplicates_same_question, "maison-duplicates-review:${key(ids)}") {
                        begin(ids, false, null)
                    }
                    body.addView(card, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ui.dp(12) })
                }
                if (candidates.isEmpty() && current.groups.isEmpty()) {
                    label(body, text(R.string.maison_duplicates_empty))
                }
            }
            1 -> {
                label(body, text(R.string.maison_duplicates_same_question), 18)
                // Unlike page 2, this filters rows directly, so each row with a member id is
                // shown, including repeated ids.
                entities().filter { it.entityId in members }.forEach { source(body, it) }
                action(body, R.string.maison_duplicates_confirm, "maison-duplicates-confirm", true) {
                    page = 2
                    error = null
                    render()
                }
                action(body, R.string.maison_duplicates_different, "maison-duplicates-different") {
                    // Records the set as not duplicates; on success the flow returns to the list.
                    commit { it.dismiss(members) }
                }
            }
            2 -> {
                label(body, text(R.string.maison_duplicates_choose), 18)
                label(body, text(R.string.maison_duplicates_note))
                // Rebuilt from fresh entities, so only sources whose id is unique right now can be
                // chosen.
                val index = entities().groupBy { it.entityId }.filterValues { it.size == 1 }
                    .mapValues { it.value.single() }
                members.sorted().mapNotNull(index::get).forEach { source ->
                    val selected = source.entityId == preferred
                    val card = column().apply {
                        tag = "maison-duplicates-source-card:${source.entityId}"
                        setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(12))
                        background = GradientDrawable().apply {
                            setColor(Palette.card)
                            cornerRadius = ui.dp(8).toFloat()
                            setStroke(ui.dp(if (selected) 2 else 1), if (selected) Palette.accent else Palette.border)
                        }
                    }
                    val radio = RadioButton(context).apply {
                        tag = "maison-duplicates-source:${source.entityId}"
                        text = source.name
                        contentDescription = "${source.name}, ${source.origin?.title.orEmpty()}"
                        textSize = ui.textScale * 15f
                        setTextColor(Palette.text)
                        buttonTintList = ColorStateList.valueOf(Palette.accent)
                        minHeight = ui.dp(48)
                        isChecked = selected
                        isEnabled = !busy
                        setOnClickListener {
                            if (live() && !busy) {
                                preferred = source.entityId
                                // The qualifier is needed because inside RadioButton.apply a bare
                                // error would resolve to the TextView's own error property.
                                this@MaisonDuplicatesUi.error = null
                                render()
                            }
                        }
                    }
                    card.foreground = ui.pressFeedback(8)
                    // Card and radio set the same preferred id, so the whole card works as the tap
                    // target.
                    card.setOnClickListener {
                        if (live() && !busy) {
                            preferred = source.entityId
                            error = null
                            render()
                        }
                    }
                    card.isEnabled = !busy
                    controls.add(card)
                    controls.add(radio)
                    card.addView(radio, LinearLayout.LayoutParams(-1, -2))
                    source.origin?.let { card.addView(HaDashboardProviderBadge(context, it), LinearLayout.LayoutParams(-1, -2)) }
                    body.addView(card, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ui.dp(10) })
                }
                action(body, R.string.maison_duplicates_save, "maison-duplicates-save", true) {
                    val chosen = preferred ?: return@action
                    commit { it.choose(members, chosen) }
                }
                // The save button is the last control just added; it stays disabled until a
                // preferred id is chosen that resolves to exactly one entity.
                controls.last().isEnabled = !busy && preferred?.let(index::containsKey) == true
                // Ungrouping is offered only for an existing group, since a candidate has nothing
                // to ungroup.
                if (editing) action(body, R.string.maison_duplicates_ungroup, "maison-duplicates-ungroup") {
                    commit { it.ungroup(members) }
                }
            }
        }
        // The list page gets no back callback; other pages go through back().
        sheet?.showPage(
            text(R.string.maison_duplicates_title),
            body,
            if (page == 0) null else { { back() } },
            false,
            "maison-duplicates",
            false,
        )
    }

    /**
     * Applies change to the baseline and saves it, or shows the stale error if the data changed
     * since begin.
     */
    private fun commit(change: (MaisonDuplicateState) -> MaisonDuplicateState) {
        if (!live() || busy) return
        val before = baseline ?: return
        val rows = entities()
        val current = state()
        // The change is only applied if nothing moved since the step was opened.
        val snapshotStillValid = rows.map { it.entityId }.toSet().size == rows.size &&
            current == before && (if (editing) {
                current.groups.any { it.members == members }
            } else {
                current.candidates(rows).any { it.map { row -> row.entityId }.toSet() == members }
            }) && metadata(rows, members) == catalogue
        if (!snapshotStillValid) {
            error = R.string.maison_duplicates_stale
            render()
            return
        }
        // An exception from change is reported as stale data rather than a save failure.
        val result = runCatching { change(before) }
        if (result.isFailure) {
            error = R.string.maison_duplicates_stale
            render()
            return
        }
        val wanted = result.getOrThrow()
        busy = true
        error = null
        // Controls are disabled right away, before the re-render that also builds them disabled
        // because busy is set.
        controls.forEach { it.isEnabled = false }
        render()
        // The captured generation lets the callback ignore results after a dismiss, a reopen or a
        // later commit.
        val expected = ++generation
        try {
            save(before, wanted) { stored ->
                handler.post {
                    if (expected != generation || !live()) return@post
                    // Bumping again means a repeated callback for this save is ignored.
                    generation += 1
                    busy = false
                    // On success the flow resets to the list with no selection; on failure it
                    // stays on the current page with an error so the user can retry.
                    if (stored) {
                        page = 0
                        baseline = null
                        members = emptySet()
                        preferred = null
                        error = null
                    } else {
                        error = R.string.maison_duplicates_failed
                    }
                    render()
                }
            }
        } catch (e: Exception) {
            // A synchronous failure from save is shown only if this flow is still current and
            // visible.
            if (expected == generation && live()) {
                busy = false
                error = R.string.maison_duplicates_failed
                render()
            }
        }
    }
}

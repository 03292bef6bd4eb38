/*
 * Builds a vertical Android form for choosing which parts of a TV configuration to transfer:
 * cameras, appearance settings, category labels, and individual cameras. The user's choices are
 * held in a set of selected camera keys plus three include flags. Toggling cameras or appearance
 * rebuilds the whole option list through render. Camera and category boxes instead update the
 * existing boxes through syncChecks, with the syncing flag muting their listeners meanwhile.
 * updateSummary recomputes the counts and enables the review button, which passes the current
 * state to ConfigurationTransfer.select.
 */
package com.fenberix.app

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout

/**
 * When inventoryReady is false, a warning is shown and review stays disabled while cameras are
 * included.
 */
class TransferSelectionView(
    context: Context,
    private val source: TvConfiguration,
    private val catalog: CameraCatalog,
    private val cameras: List<TransferCamera>,
    private val appearance: Map<String, Any>,
    private val inventoryReady: Boolean,
    private val review: (ConfigurationTransfer) -> Unit,
) : LinearLayout(context) {
    private val ui = ConnectionFormUi(context)
    /**
     * Every camera starts selected, matching the initial "all" preset.
     */
    private val selected = cameras.map(TransferCamera::key).toMutableSet()
    private var includeCameras = true
    private var includeAppearance = true
    private var includeCategories = true
    /**
     * Only "all", "cameras" and "appearance" get their own label; any other value is shown as
     * custom.
     */
    private var preset = "all"
    // Suppresses change callbacks while check states are updated programmatically.
    private var syncing = false
    /**
     * A camera can have several boxes: one in the flat list and one in each category group that
     * contains it. For example, a camera in two categories has three boxes, and all of them must
     * be kept in step.
     */
    private val cameraChecks = mutableMapOf<String, MutableList<CheckBox>>()
    /**
     * Pairs each category's "all cameras" box with the keys of that category.
     */
    private val categoryChecks = mutableListOf<Pair<CheckBox, List<String>>>()
    private val options = LinearLayout(context).apply { orientation = VERTICAL }
    private val summary = ui.text("", 15, Palette.text).apply { tag = "transfer-summary" }
    private val presetButton = choice(context.getString(R.string.transfer_all), R.drawable.ic_settings_link) {
        choosePreset()
    }.apply { tag = "transfer-preset" }
    private val next = ui.action(context.getString(R.string.transfer_review)) {
        // Passes a copy of the selection, and passes null for appearance when it is excluded.
        review(ConfigurationTransfer.select(source, catalog, selected.toSet(), appearance.takeIf { includeAppearance }, includeCameras, includeCategories))
    }.apply { tag = "transfer-review" }

    init {
        orientation = VERTICAL
        addView(ui.text(context.getString(R.string.transfer_choose), 22, Palette.text))
        addView(presetButton)
        addView(options)
        addView(summary)
        addView(next)
        render()
    }

    /**
     * The tag serves as a stable identifier, so focus can be found again after render replaces
     * every box.
     */
    private fun check(title: String, value: String, checked: Boolean, changed: (Boolean) -> Unit) = CheckBox(context).apply {
        tag = value
        text = title
        textSize = 15f
        setTextColor(Palette.text)
        buttonTintList = ColorStateList.valueOf(Palette.accent)
        isChecked = checked
        minHeight = (48 * resources.displayMetrics.density).toInt()
        // Programmatic changes made during syncChecks are ignored here, so they do not trigger
        // callbacks again.
        setOnCheckedChangeListener { _, checkedValue -> if (!syncing) changed(checkedValue) }
    }

    private fun render() {
        // The focused tag is read before the views are removed and is used at the end to restore
        // focus for remote navigation.
        val focusedTag = findFocus()?.tag
        // The old boxes are discarded, so these registries must be emptied; otherwise syncChecks
        // would update views that are no longer shown.
        cameraChecks.clear()
        categoryChecks.clear()
        options.removeAllViews()
        presetButton.text = context.getString(
            when (preset) {
                "all" -> R.string.transfer_all
                "cameras" -> R.string.transfer_cameras_only
                "appearance" -> R.string.transfer_appearance_only
                else -> R.string.transfer_custom
            },
        )
        // Cameras and appearance call render because the cameras toggle adds or removes the whole
        // camera section. The categories toggle below changes no layout, so it only calls
        // updateSummary.
        options.addView(check(context.getString(R.string.cameras), "transfer-cameras", includeCameras) {
            includeCameras = it
            preset = "custom"
            render()
        })
        options.addView(check(context.getString(R.string.transfer_appearance), "transfer-appearance", includeAppearance) {
            includeAppearance = it
            preset = "custom"
            render()
        })
        if (includeCameras) {
            options.addView(check(context.getString(R.string.transfer_categories), "transfer-categories", includeCategories) {
                includeCategories = it
                preset = "custom"
                updateSummary()
            })
            if (!inventoryReady) options.addView(ui.text(context.getString(R.string.transfer_inventory_failed), 14, Palette.accent))
            // Only categories that contain at least one camera are listed. A camera without a
            // label entry counts as belonging to no category.
            catalog.categories.filter { category -> cameras.any { catalog.labels[it.key]?.categories.orEmpty().contains(category.id) } }.forEach { category ->
                val categoryCameras = cameras.filter { catalog.labels[it.key]?.categories.orEmpty().contains(category.id) }
                val keys = categoryCameras.map(TransferCamera::key)
                // Each group starts collapsed. Its expand button toggles the group and relinks
                // remote navigation, because the set of visible views has changed.
                val children = LinearLayout(context).apply {
                    orientation = VERTICAL
                    visibility = View.GONE
                    tag = "transfer-group:${category.id}"
                    setPadding(20, 0, 0, 0)
                }
                options.addView(choice("${category.name} · ${keys.size}", R.drawable.ic_grid) {
                    children.visibility = if (children.visibility == View.VISIBLE) View.GONE else View.VISIBLE
                    TvRemoteSupport.linkForm(this@TransferSelectionView)
                }.apply { tag = "transfer-expand:${category.id}" })
                lateinit var parentCheck: CheckBox
                parentCheck = check(context.getString(R.string.all_cameras), "transfer-category:${category.id}", selected.containsAll(keys)) {
                    // Unchecking removes the keys even if they belong to other categories too. A
                    // camera in both A and B is therefore deselected by clearing A, and syncChecks
                    // then unchecks B's box as well.
                    if (it) selected += keys else selected -= keys.toSet()
                    preset = "custom"
                    syncChecks()
                }
                categoryChecks += parentCheck to keys
                children.addView(parentCheck)
                categoryCameras.forEach { children.addView(cameraCheck(it)) }
                options.addView(children)
            }
            options.addView(ui.text(context.getString(R.string.transfer_selection), 14))
            // After the groups comes a flat list of every camera, which includes cameras that have
            // no category.
            cameras.forEach { options.addView(cameraCheck(it)) }
        }
        updateSummary()
        TvRemoteSupport.install(this)
        TvRemoteSupport.linkForm(this)
        focusedTag?.let { tag -> findViewWithTag<View>(tag)?.requestFocus() }
    }

    private fun cameraCheck(camera: TransferCamera) = check(
        catalog.displayName(camera.key, camera.name),
        "transfer-camera:${camera.key}",
        camera.key in selected,
    ) {
        if (it) selected += camera.key else selected -= camera.key
        preset = "custom"
        syncChecks()
    }.also { cameraChecks.getOrPut(camera.key) { mutableListOf() } += it }

    private fun syncChecks() {
        syncing = true
        cameraChecks.forEach { (key, controls) -> controls.forEach { it.isChecked = key in selected } }
        // A category box is checked only when all of its keys are selected.
        categoryChecks.forEach { (control, keys) -> control.isChecked = selected.containsAll(keys) }
        syncing = false
        presetButton.setText(R.string.transfer_custom)
        updateSummary()
    }

    private fun updateSummary() {
        presetButton.setText(
            when (preset) {
                "all" -> R.string.transfer_all
                "cameras" -> R.string.transfer_cameras_only
                "appearance" -> R.string.transfer_appearance_only
                else -> R.string.transfer_custom
            },
        )
        // The counts drop to zero when their section is excluded. For example, with {a, b}
        // selected, a labelled [x, y] and b labelled [y], the summary shows 2 cameras and 2
        // distinct categories.
        val selectedCameras = if (includeCameras) selected.size else 0
        val selectedCategories = if (includeCameras && includeCategories) selected.mapNotNull { catalog.labels[it]?.categories }.flatten().distinct().size else 0
        summary.text = context.getString(R.string.transfer_summary, selectedCameras, selectedCategories, context.getString(if (includeAppearance) R.string.transfer_yes else R.string.transfer_no))
        // Review needs something to transfer, and including cameras also requires a ready
        // inventory and a non-empty selection. For example, with appearance on, cameras on and
        // inventoryReady false, the button stays disabled.
        next.isEnabled = (includeAppearance || includeCameras && selected.isNotEmpty()) && (!includeCameras || inventoryReady && selected.isNotEmpty())
        next.alpha = if (next.isEnabled) 1f else 0.45f
    }

    /**
     * "cameras" drops appearance and "appearance" drops cameras. Any other value, including
     * "custom", turns both on and reselects every camera. Categories are always re-enabled.
     */
    internal fun applyPreset(value: String) {
        preset = value
        includeCameras = value != "appearance"
        includeAppearance = value != "cameras"
        includeCategories = true
        selected.clear()
        selected += cameras.map(TransferCamera::key)
        render()
    }

    private fun choosePreset() {
        // The sheet opens with the current preset marked, and the user's pick is passed to
        // applyPreset.
        AppearanceChoiceSheet(
            context,
            context.getString(R.string.transfer_choose),
            "transfer",
            preset,
            listOf(
                AppearanceSheetOption("all", context.getString(R.string.transfer_all)),
                AppearanceSheetOption("appearance", context.getString(R.string.transfer_appearance_only)),
                AppearanceSheetOption("cameras", context.getString(R.string.transfer_cameras_only)),
                AppearanceSheetOption("custom", context.getString(R.string.transfer_custom)),
            ),
        ) { applyPreset(it) }.show()
    }

    /**
     * Builds a card-styled button with a start icon and an end chevron, which serves both as the
     * preset selector and as the category expanders.
     */
    private fun choice(title: String, icon: Int, click: () -> Unit): Button = ui.action(title, false, click).apply {
        val density = resources.displayMetrics.density
        gravity = Gravity.CENTER_VERTICAL
        setTextColor(Palette.text)
        background = GradientDrawable().apply {
            setColor(Palette.card)
            cornerRadius = 8 * density
        }
        // The drawables are mutated so that tinting does not change shared copies. Explicit bounds
        // are required because setCompoundDrawablesRelative does not size drawables itself. If a
        // drawable is missing, that position is left empty.
        context.getDrawable(icon)?.mutate()?.apply {
            setTint(Palette.text)
            val size = (22 * density).toInt()
            setBounds(0, 0, size, size)
        }.also { start ->
            context.getDrawable(R.drawable.ic_chevron_right)?.mutate()?.apply {
                setTint(Palette.muted)
                val size = (18 * density).toInt()
                setBounds(0, 0, size, size)
            }.also { end ->
                compoundDrawablePadding = (12 * density).toInt()
                setCompoundDrawablesRelative(start, null, end, null)
            }
        }
    }
}

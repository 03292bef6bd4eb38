/*
 * Builds a bottom sheet of numbered install steps for a plugin package, with a row that copies the
 * package name to the clipboard and a link row that runs openPlugin. createSheetContent puts
 * everything into one vertical LinearLayout, using addStep for each numbered row and
 * ConnectionFormUi for the text views. The order of the addView calls is the on-screen order.
 * openPlugin opens PLUGIN_URL in another app by default, but a different action can be passed in
 * through the constructor.
 */
package com.fenberix.app

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.widget.TooltipCompat

/** Bottom sheet with install instructions for the Scrypted bridge plugin. */
internal class ScryptedInstallSheet(
    context: Context,
    private val openPlugin: () -> Unit = {
        try {
            // Hands the npm page URL to whatever app handles ACTION_VIEW; if no app does, the call
            // throws and a toast is shown instead.
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(PLUGIN_URL)
                )
            )
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(context, R.string.scrypted_install_no_browser, Toast.LENGTH_LONG).show()
        }
    }
) : SelectionBottomSheet(context, context.getString(R.string.scrypted_install_title)) {
    // Evaluated once when the sheet is built, so sidePanel gives the same answer for the sheet's
    // whole lifetime.
    private val sidePanelEnabled = TelevisionMode.enabled(context)

    override val sidePanel get() = sidePanelEnabled

    override val maxHeightFraction: Float?
        get() = 0.94f

    companion object {
        const val PACKAGE_NAME = "@sample-vendor/scrypted-bridge"
        const val PLUGIN_URL = "https://www.npmjs.com/package/@sample-vendor/scrypted-bridge"
    }

    override fun createSheetContent(): View {
        val ui = ConnectionFormUi(context)
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), 0, dp(20), dp(20))
        }

        addStep(content, ui, 1, R.string.scrypted_install_step1, "Plugins → Install")
        addStep(content, ui, 2, R.string.scrypted_install_step2)
        // The package row sits between steps 2 and 3: the name takes the spare width through
        // weight 1, and the copy button gets a fixed dp(48) square.
        content.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(
                ui.text(PACKAGE_NAME, 12, Palette.text).apply {
                    typeface = Typeface.MONOSPACE
                    // Tags let these views be found with findViewWithTag, so changing a tag string
                    // changes what those lookups find.
                    tag = "scrypted-plugin-package"
                },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            )
            addView(
                ImageButton(context).apply {
                    tag = "scrypted-plugin-copy"
                    contentDescription = context.getString(R.string.scrypted_install_copy)
                    setImageResource(R.drawable.ic_plugin_copy)
                    setColorFilter(Palette.text)
                    setBackgroundColor(Color.TRANSPARENT)
                    setPadding(dp(12), dp(12), dp(12), dp(12))
                    // The tooltip reuses the content description, so a hover or long press shows
                    // the same text a screen reader announces.
                    TooltipCompat.setTooltipText(this, contentDescription)
                    // Replaces the whole primary clip with a plain-text clip labelled "Scrypted
                    // plugin", then confirms with a short toast.
                    setOnClickListener {
                        val clipboard = context.getSystemService(ClipboardManager::class.java)
                        clipboard.setPrimaryClip(ClipData.newPlainText("Scrypted plugin", PACKAGE_NAME))
                        Toast.makeText(context, R.string.scrypted_install_copied, Toast.LENGTH_SHORT).show()
                    }
                },
                LinearLayout.LayoutParams(dp(48), dp(48))
            )
        })
        addStep(content, ui, 3, R.string.scrypted_install_step3, context.getString(R.string.scrypted_install_address))
        addStep(content, ui, 4, R.string.scrypted_install_step4)
        addStep(content, ui, 5, R.string.scrypted_install_step5)
        // A full-width View of height dp(1), drawn in the border colour, separates the steps from
        // the npm link.
        content.addView(View(context).apply {
            setBackgroundColor(Palette.border)
        }, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dp(1)
        ).apply {
            topMargin = dp(12)
            bottomMargin = dp(8)
        })
        content.addView(ui.text(context.getString(R.string.scrypted_install_npm), 14, Palette.accent).apply {
            tag = "scrypted-plugin-npm"
            gravity = Gravity.CENTER_VERTICAL
            minHeight = dp(48)
            // Focusable and clickable, so the link can be reached and activated through key or
            // D-pad focus as well as by touch.
            isFocusable = true
            isClickable = true
            setCompoundDrawablesRelative(
                null,
                null,
                context.getDrawable(R.drawable.ic_plugin_external)!!.mutate().apply {
                    setTint(Palette.accent)
                    setBounds(0, 0, dp(18), dp(18))
                },
                null
            )
            compoundDrawablePadding = dp(8)
            setOnClickListener { openPlugin() }
        })
        content.addView(ui.text(context.getString(R.string.scrypted_install_note), 12))
        return content
    }

    // Adds one step row: a centred number in a dp(24) square, then a column that takes the
    // remaining width. The column holds the title and, when detail is non-empty, a smaller detail
    // line below it, so the default empty detail gives a step with only a title.
    private fun addStep(
        content: LinearLayout,
        ui: ConnectionFormUi,
        number: Int,
        title: Int,
        detail: String = ""
    ) {
        content.addView(LinearLayout(context).apply {
            gravity = Gravity.TOP
            setPadding(0, dp(10), 0, dp(10))
            addView(
                ui.text(number.toString(), 13, Palette.muted).apply {
                    gravity = Gravity.CENTER
                },
                LinearLayout.LayoutParams(dp(24), dp(24)).apply { marginEnd = dp(10) }
            )
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(ui.text(context.getString(title), 14, Palette.text))
                if (detail.isNotEmpty()) {
                    addView(ui.text(detail, 12).apply { setPadding(0, dp(4), 0, 0) })
                }
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        })
    }
}

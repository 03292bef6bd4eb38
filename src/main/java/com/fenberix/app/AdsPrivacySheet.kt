/*
 * Shows a bottom-sheet dialog that places a caller-supplied view between a header (shield icon,
 * title, subtitle and close button) and a full-width close action, all inside a scroll view with a
 * capped height. onCreate builds the view tree and styles the window once. onStart caps the window
 * width at 640dp and asks for insets again each time the dialog starts. The handle, close icon,
 * done button, outside touch and drag callback all end in dismiss(). The sheet copies the owner's
 * FLAG_SECURE and skips its open animation when the reducedMotion preference is set.
 */
package com.fenberix.app

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.activity.ComponentDialog
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * content becomes a child of the inner container, so it must not already have a parent:
 * ViewGroup.addView throws for a view attached elsewhere.
 */
internal class AdsPrivacySheet(
    private val owner: Activity,
    private val content: View
) : ComponentDialog(owner, 0) {
    private val ui = ConnectionFormUi(owner)

    private fun dp(value: Int) = ui.dp(value)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before setContentView further down, or the window rejects the feature
        // request.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val sheet = SheetDragLayout(owner, close = { dismiss() }).apply {
            tag = "ads-privacy-sheet"
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setColor(Palette.card)
                setStroke(dp(1), Palette.border)
                val top = dp(30).toFloat()
                // The radii pairs run top-left, top-right, bottom-right, bottom-left, so only the
                // two top corners are rounded by 30dp and the bottom edge stays square against the
                // screen.
                cornerRadii = floatArrayOf(top, top, top, top, 0f, 0f, 0f, 0f)
            }
            // Clips children to the rounded background outline so content cannot paint past the
            // top corners.
            clipToOutline = true
        }
        val handleArea = FrameLayout(owner).apply {
            // The strip dismisses on tap, so it reuses the close label for accessibility.
            contentDescription = owner.getString(R.string.ha_improve_close)
            isFocusable = true
            setOnClickListener { dismiss() }
            addView(View(owner).apply {
                background = GradientDrawable().apply {
                    setColor(Palette.muted)
                    cornerRadius = dp(3).toFloat()
                }
            }, FrameLayout.LayoutParams(dp(36), dp(4), Gravity.CENTER))
        }
        sheet.dragHandle = handleArea
        // The strip is 24dp tall, and the scroll height cap subtracts the same 24dp.
        sheet.addView(handleArea, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dp(24)
        ))
        val container = LinearLayout(owner).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), 0, dp(20), dp(20))
        }
        container.addView(LinearLayout(owner).apply {
            gravity = Gravity.TOP
            addView(ImageView(owner).apply {
                setImageResource(R.drawable.ic_ha_shield)
                setColorFilter(Palette.accent)
                setPadding(dp(10), dp(10), dp(10), dp(10))
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(Palette.surface)
                }
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, LinearLayout.LayoutParams(dp(48), dp(48)).apply {
                marginEnd = dp(12)
                topMargin = dp(4)
            })
            addView(LinearLayout(owner).apply {
                orientation = LinearLayout.VERTICAL
                addView(ui.text(owner.getString(R.string.ads_privacy_title), 23, Palette.text).apply {
                    tag = "ads-sheet-title"
                    setTypeface(typeface, Typeface.BOLD)
                    ViewCompat.setAccessibilityHeading(this, true)
                })
                addView(ui.text(owner.getString(R.string.ads_sheet_subtitle), 13, Palette.muted).apply {
                    setPadding(0, dp(6), 0, 0)
                })
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            val close = FrameLayout(owner).apply {
                tag = "ads-sheet-close"
                isClickable = true
                isFocusable = true
                contentDescription = owner.getString(R.string.ha_improve_close)
                foreground = ui.pressFeedback(12)
                addView(ImageView(owner).apply {
                    setImageResource(R.drawable.ic_pro_sheet_close)
                    setColorFilter(Palette.text)
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }, FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER))
            }
            // The 22dp glyph sits in a 48dp box so the touch target stays large.
            addView(close, LinearLayout.LayoutParams(dp(48), dp(48)))
            close.setOnClickListener { dismiss() }
        }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(20) })
        container.addView(content, LinearLayout.LayoutParams(-1, -2))
        val done = ui.action(owner.getString(R.string.ha_improve_close), primary = true) { dismiss() }.apply {
            tag = "ads-sheet-done"
            minimumHeight = dp(52)
            // Removes any compound drawables so the button shows text only on its accent fill.
            setCompoundDrawablesRelative(null, null, null, null)
            background = GradientDrawable().apply {
                setColor(Palette.accent)
                cornerRadius = dp(14).toFloat()
            }
        }
        container.addView(done, LinearLayout.LayoutParams(-1, -2).apply {
            topMargin = dp(16)
        })
        val scroll = object : ScrollView(owner) {
            override fun onMeasure(width: Int, height: Int) {
                // The cap is 96% of the available height minus the handle strip and the bottom
                // inset padding. If sheetAvailableHeight returns 2000, dp(24) is 48 and
                // paddingBottom is 96, the cap is 1920-48-96=1776px. The cap never drops below
                // dp(48).
                val maximum = (owner.sheetAvailableHeight() * 0.96f).toInt() - dp(24) -
                    sheet.paddingBottom
                super.onMeasure(
                    width,
                    MeasureSpec.makeMeasureSpec(
                        maximum.coerceAtLeast(dp(48)),
                        MeasureSpec.AT_MOST
                    )
                )
            }
        }.apply {
            tag = "ads-settings-scroll"
            isVerticalScrollBarEnabled = false
            addView(container)
        }
        sheet.scrollView = scroll
        sheet.addView(scroll, LinearLayout.LayoutParams(-1, -2))
        // Bottom padding follows the system-bar inset so the done button clears the navigation
        // bar. The scroll cap reads this padding. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(sheet) { view, insets ->
            view.setPadding(0, 0, 0, insets.getInsets(
                WindowInsetsCompat.Type.systemBars()
            ).bottom)
            insets
        }
        setContentView(sheet)
        setCanceledOnTouchOutside(true)
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setGravity(Gravity.BOTTOM)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0.55f)
            // If the owner window blocks screenshots, this dialog's separate window blocks them
            // too.
            if (owner.window.attributes.flags and
                WindowManager.LayoutParams.FLAG_SECURE != 0
            ) {
                addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
            // Missing preference defaults to false, so the sheet animation plays unless reduced
            // motion was saved.
            if (!owner.getSharedPreferences("fenberix-settings", Activity.MODE_PRIVATE)
                .getBoolean("reducedMotion", false)) {
                attributes = attributes.also { it.windowAnimations =
                    R.style.AppearanceSheetAnimation }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Width is the smaller of screen width and 640dp: a 1080px-wide screen where dp(640) is
        // 1280 gets 1080.
        window?.setLayout(
            minOf(owner.resources.displayMetrics.widthPixels, dp(640)),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Asks for insets again after resizing so the listener re-applies the bottom padding for
        // the current layout.
        window?.decorView?.let { ViewCompat.requestApplyInsets(it) }
        // requireNotNull throws if the dialog has no window.
        TvRemoteSupport.install(requireNotNull(window).decorView)
    }
}

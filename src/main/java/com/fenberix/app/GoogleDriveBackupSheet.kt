/*
 * Customizes a selection bottom sheet for the Drive backup activity. Its toolbar holds a wordmark
 * and a thin progress line, which it hands to the activity. After creation it retags and rewires
 * the inherited close, back and scroll views. The back button and system back both route to
 * activity.back(). While the activity is busy or locked, every touch is swallowed, and a dismiss
 * during busy work snaps the sheet back instead of closing it.
 */
package com.fenberix.app

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback

internal class GoogleDriveBackupSheet(
    private val activity: GoogleDriveBackupActivity,
    title: String,
    header: LinearLayout,
    private val ui: ConnectionFormUi,
) : SelectionBottomSheet(activity, title, header) {
    override val themedCloseIcon = true

    override fun createSheetToolbar(): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        addView(
            BrandWordmarkView(activity, 120).apply {
                tag = "app-brand-wordmark"
            },
            LinearLayout.LayoutParams(ui.dp(120), ui.dp(32)).apply {
                marginStart = ui.dp(20)
            },
        )
        val progress = BackupProgressLine(activity, "drive-backup-progress")
        addView(progress, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ui.dp(3),
        ))
        // Hands the new line to the activity so its code can update it. Building the toolbar again
        // would replace that reference.
        activity.progressLine = progress
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays. ADJUST_RESIZE
        // lets the window shrink for the keyboard.
        window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        window?.decorView?.tag = "drive-hub-panel"
        window?.decorView?.findViewWithTag<View>("sheet-close")
            ?.let { view ->
                (view as ViewGroup).getChildAt(0).apply {
                    tag = "drive-hub-close"
                    importantForAccessibility =
                        View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    isFocusable = false
                    // Clicks go to this class's dismiss, so the busy check below still applies.
                    setOnClickListener { dismiss() }
                }
            }
        window?.decorView?.findViewWithTag<View>("sheet-page-back")
            ?.let { view ->
                (view as ViewGroup).getChildAt(0).apply {
                    tag = "drive-hub-back"
                    importantForAccessibility =
                        View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    isFocusable = false
                    setOnClickListener { activity.back() }
                }
            }
        window?.decorView?.findViewWithTag<View>("sheet-scroll")
            ?.parent
            ?.let { it as? View }
            ?.tag = "drive-hub-scroll"
        // Registered with this dialog as lifecycle owner, so the callback is removed when the
        // dialog is destroyed.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() = activity.back()
            },
        )
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Returning true consumes the event, so nothing in the sheet reacts, including drags
        // toward dismissal.
        if (activity.busy || activity.lock.locked) return true
        return super.dispatchTouchEvent(event)
    }

    override fun dismiss() {
        // Refuses only while the activity is alive; once it is destroyed or finishing, the sheet
        // closes even when busy. Resetting the drag layout's dismissal keeps the sheet shown.
        if (activity.busy && !activity.destroyed && !activity.isFinishing) {
            window?.decorView?.findViewWithTag<SheetDragLayout>(
                "selection-sheet",
            )?.resetDismissal()
            return
        }
        super.dismiss()
    }
}

/*
 * Keeps a chat view's scroll state in step with a ScrollView by reporting scroll, layout and input
 * events back to the NativeChatView it wraps. Scrolls made while the chat view adjusts scroll or
 * while layout runs are not counted as user navigation. Touch, mouse wheel, key and accessibility
 * scrolling all pause following before the ScrollView handles them, and call
 * readPositionAfterInput afterwards.
 */
package com.fenberix.app

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.ScrollView

@SuppressLint("ClickableViewAccessibility")
internal class NativeChatScrollView(context: Context, private val chatView: NativeChatView) : ScrollView(context) {
    override fun onScrollChanged(left: Int, top: Int, oldLeft: Int, oldTop: Int) {
        super.onScrollChanged(left, top, oldLeft, oldTop)
        // Programmatic and layout-driven scrolls are skipped, so only real movement cancels
        // pinning or following and advances navigationEpoch.
        if (top == oldTop || chatView.adjustingScroll || chatView.layingOutScroll) return
        chatView.cancelPinRestoreForNavigation()
        chatView.cancelFollow()
        chatView.navigationEpoch += 1
        // Following the tail resumes only at the very bottom (no room to scroll down) and while
        // search is closed.
        chatView.followingTail = !chatView.searchOpened && !canScrollVertically(1)
        chatView.readingY = top
        if (!canScrollVertically(1)) chatView.unseenReply = false
        chatView.renderJumpControls()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        chatView.layingOutScroll = true
        try {
            super.onLayout(changed, left, top, right, bottom)
            // A pending anchor wins over the saved reading position; it is turned into a Y value,
            // applied once, then cleared.
            val restoreY = chatView.restoreAnchor?.let(chatView::anchorY)
            if (restoreY != null) {
                scrollTo(0, restoreY)
                chatView.readingY = scrollY
                chatView.restoreAnchor = null
                chatView.restoreFollowing?.let {
                    // A saved follow flag only holds if the restored position really ends at the
                    // bottom.
                    chatView.followingTail = it && !canScrollVertically(1)
                }
                chatView.restoreFollowing = null
            } else if (!chatView.followingTail || chatView.searchOpened) {
                scrollTo(0, chatView.readingY)
            }
        } finally {
            chatView.layingOutScroll = false
        }
        if (chatView.closed) return
        chatView.renderJumpControls()
        // Jumping to the bottom waits while a finger is down so it does not fight the drag.
        if (chatView.followingTail && !chatView.touchingScroll && !chatView.searchOpened) chatView.bottom()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // A size change can move the scroll position, so it is flagged like layout.
        chatView.layingOutScroll = true
        try {
            super.onSizeChanged(w, h, oldw, oldh)
        } finally {
            chatView.layingOutScroll = false
        }
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            chatView.touchingScroll = true
            chatView.pauseFollowing()
        }
        val consumed = super.dispatchTouchEvent(event)
        // Position is read only after the ScrollView has applied the whole gesture, on release or
        // cancel.
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            chatView.touchingScroll = false
            chatView.readPositionAfterInput()
        }
        return consumed
    }

    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        if (event.actionMasked != MotionEvent.ACTION_SCROLL) return super.onGenericMotionEvent(event)
        chatView.pauseFollowing()
        val consumed = super.onGenericMotionEvent(event)
        chatView.readPositionAfterInput()
        return consumed
    }

    override fun executeKeyEvent(event: KeyEvent): Boolean {
        // Only key-down presses of these keys count as movement; other keys pass through
        // untouched.
        val movement = event.action == KeyEvent.ACTION_DOWN && event.keyCode in setOf(
            KeyEvent.KEYCODE_DPAD_UP,
            KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_PAGE_UP,
            KeyEvent.KEYCODE_PAGE_DOWN,
            KeyEvent.KEYCODE_MOVE_HOME,
            KeyEvent.KEYCODE_MOVE_END,
            KeyEvent.KEYCODE_SPACE,
        )
        if (movement) chatView.pauseFollowing()
        val consumed = super.executeKeyEvent(event)
        if (movement) chatView.readPositionAfterInput()
        return consumed
    }

    override fun performAccessibilityAction(action: Int, arguments: Bundle?): Boolean {
        // Only backward and forward scroll actions count as movement; other accessibility actions
        // leave following alone.
        val movement = action == android.view.accessibility.AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD ||
            action == android.view.accessibility.AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
        if (movement) chatView.pauseFollowing()
        val consumed = super.performAccessibilityAction(action, arguments)
        if (movement) chatView.readPositionAfterInput()
        return consumed
    }
}

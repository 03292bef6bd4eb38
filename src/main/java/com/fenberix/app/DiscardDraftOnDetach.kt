/*
 * When the watched view leaves its window, discards the Frigate draft, read from its ObjectRef at
 * that moment, and then the Home Assistant draft.
 */
package com.fenberix.app

import android.view.View
import kotlin.jvm.internal.Ref

internal class DiscardDraftOnDetach(private val discardFrigateDraft: Ref.ObjectRef<() -> Unit>, private val haForm: HomeAssistantSetupView) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(view: View) = Unit
    override fun onViewDetachedFromWindow(view: View) {
        discardFrigateDraft.element()
        haForm.discardDraft()
    }
}

package com.fenberix.app

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** On a TV, a form's visible actions are made focusable and chained for D-pad up and down. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvRemoteSupportTest {
    @Test
    fun formActionsAreChainedInLayoutOrder() {
        val context = RuntimeEnvironment.getApplication()
        val name = EditText(context)
        val hidden = Button(context).apply { visibility = View.GONE }
        // A clickable row with only labels inside, as the setup screens build them.
        val row = LinearLayout(context).apply { setOnClickListener {}; addView(TextView(context)) }
        // A player frame that handles the keys for its own controls.
        val control = Button(context)
        val player = FrameLayout(context).apply { setTag(R.id.tv_remote_action, true); addView(control) }
        val save = Button(context)
        val root = LinearLayout(context).apply { listOf(name, hidden, row, player, save).forEach(::addView) }

        TvRemoteSupport.install(root)
        TvRemoteSupport.linkForm(root)

        assertTrue(row.isFocusable && player.isFocusable)
        assertEquals(row.id, name.nextFocusDownId)
        assertEquals(player.id, row.nextFocusDownId)
        assertEquals(save.id, player.nextFocusDownId)
        assertEquals(player.id, save.nextFocusUpId)
        assertEquals(name.id, row.nextFocusUpId)
        assertEquals(View.NO_ID, name.nextFocusUpId)
        assertEquals(View.NO_ID, save.nextFocusDownId)
        assertEquals(View.NO_ID, control.nextFocusUpId)
    }
}

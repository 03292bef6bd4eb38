/*
 * Reacts to a choice in the connection source selector by showing the setup form for that position
 * and hiding the rest. The chosen index lives in a shared IntRef, and when it changes the cancel
 * callback runs before the new index is stored. Focus then moves to root and the soft keyboard is
 * hidden.
 */
package com.fenberix.app

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.Spinner
import kotlin.jvm.internal.Ref

internal class ConnectionSourceSelectedListener(private val selectedSource: Ref.IntRef, private val cancel: () -> Unit, private val frigateForm: LinearLayout, private val onvifForm: LinearLayout, private val haForm: HomeAssistantSetupView, private val ipForm: LinearLayout, private val scryptedForm: LinearLayout, private val shinobiForm: LinearLayout, private val root: LinearLayout, private val activity: MainActivity, private val selector: Spinner) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Reselecting the same position skips cancel; for example, going from 0 to 3 cancels once
        // and stores 3.
        if (position != selectedSource.element) { cancel(); selectedSource.element = position }
        // Positions 0 to 5 map in order to the Frigate, ONVIF, Home Assistant, IP, Scrypted and
        // Shinobi forms, and any other position hides all six.
        frigateForm.visibility = if (position == 0) View.VISIBLE else View.GONE
        onvifForm.visibility = if (position == 1) View.VISIBLE else View.GONE
        haForm.visibility = if (position == 2) View.VISIBLE else View.GONE
        ipForm.visibility = if (position == 3) View.VISIBLE else View.GONE
        scryptedForm.visibility = if (position == 4) View.VISIBLE else View.GONE
        shinobiForm.visibility = if (position == 5) View.VISIBLE else View.GONE
        root.requestFocus()
        val input = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        input.hideSoftInputFromWindow(selector.windowToken, 0)
    }
    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}

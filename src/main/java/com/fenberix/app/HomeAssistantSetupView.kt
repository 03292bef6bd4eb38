/*
 * Builds and runs a two-screen Home Assistant setup panel: a connection form (internal URL,
 * external URL, token, an option to allow local HTTP) and a camera selection list. The form's
 * buttons go through validate, which builds a connection and a client, then discover, which
 * fetches the camera list on a single background thread and posts the result back to the UI
 * thread. There the stored connection is re-read and checked before anything is saved; then either
 * onSaved fires or showSelection rebuilds the view as the camera list. Draft fields keep typed
 * values across rebuilds. The generation counter, bumped by cancel, makes late results from an
 * abandoned lookup do nothing.
 */
package com.fenberix.app

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.TooltipCompat
import androidx.core.graphics.ColorUtils
import androidx.core.widget.doAfterTextChanged
import okhttp3.HttpUrl.Companion.toHttpUrl
import java.lang.ref.WeakReference
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * saved is the stored connection at creation; canInteract gates every user action and every posted
 * result; registeredCameras together with a saved connection opens straight on the selection
 * screen; connectionOnly hides the camera-selection button on the form.
 */
class HomeAssistantSetupView(
    context: Context,
    private val saved: HomeAssistantConnection?,
    private val canInteract: () -> Boolean,
    private val onSaved: () -> Unit,
    private val onBusy: (Boolean) -> Unit = {},
    private val allowDisconnect: Boolean = false,
    private val connectionOnly: Boolean = false,
    private val registeredCameras: Boolean = false,
    discoveredEndpoint: String? = null
) : LinearLayout(context) {
    private val ui = ConnectionFormUi(context)
    private var client: HomeAssistantClient? = null
    // Holds the single-thread executor of the running lookup, if any, so cancel can shut it down
    // with shutdownNow.
    private var worker: ExecutorService? = null
    // Incremented by every cancel; a posted lookup result runs only while this still equals the
    // value it captured.
    private var generation = 0
    // True only between the start of discover and its posted result or a cancel; validate and the
    // refresh button refuse to start a second lookup while it is set.
    private var busy = false
    private var connection = saved
    // Whichever button last started or can start a lookup (the form's save button or the refresh
    // icon); cancel re-enables it.
    private var connect: View? = null
    private var status: TextView? = null
    private var dialog: SelectionBottomSheet? = null
    // Internal address comes first from the saved local route's URL, then from the saved base URL
    // if it is not HTTPS or LocalServerRoute.automaticHaHost accepts its host, then from the
    // discovered endpoint parsed by homeAssistantBaseUrl (ignored if parsing throws), else empty.
    private var addressDraft = saved?.localRoute?.localUrl
        ?: saved?.baseUrl?.takeIf { !saved.baseUrl.toHttpUrl().isHttps || LocalServerRoute.automaticHaHost(saved.baseUrl.toHttpUrl().host) }
        ?: discoveredEndpoint?.let { runCatching { homeAssistantBaseUrl(it) }.getOrNull() }.orEmpty()
    // The saved base URL is shown as the external address only when a local route exists or no
    // internal address was found; for example, an HTTPS base URL without a local route whose host
    // automaticHaHost rejects leaves addressDraft empty and lands here instead.
    private var externalDraft = saved?.baseUrl?.takeIf { saved.localRoute != null || addressDraft.isEmpty() }.orEmpty()
    private var tokenDraft = saved?.token.orEmpty()
    // Weak references to every token field built by showForm, so discardDraft can clear fields of
    // earlier rebuilds without keeping detached views alive.
    private val tokenInputs = mutableListOf<WeakReference<EditText>>()
    // The approved trio records the addresses and token that last passed a lookup or were
    // prefilled; changed compares against them to decide whether to clear the token.
    private var approvedInternal = addressDraft
    private var approvedExternal = externalDraft
    private var approvedToken = tokenDraft
    // The local-HTTP box starts checked whenever the starting internal address uses plain http.
    private var allowHttpDraft = addressDraft.startsWith("http://")
    private var routeDraft = saved?.localRoute
    // Readable from outside so callers can tell which of the two screens is currently shown.
    var choosing = false
        private set
    // Selection draft keyed by base URL, so ticks survive a rebuild of the list for the same
    // server but are never carried to another one.
    private var selectionBase: String? = null
    private var selectionDraft: Set<String>? = null

    init {
        orientation = VERTICAL
        tag = "connection-ha-form"
        // Opening on the selection screen needs both a saved connection and registered cameras;
        // every other case starts on the form.
        if (registeredCameras && saved != null) showSelection(saved) else showForm()
    }

    fun showForm() {
        // Masking and cancelling come before removeAllViews so the old token field and any running
        // lookup are dealt with before the views are dropped.
        hideSecrets()
        cancel()
        choosing = false
        selectionBase = null
        selectionDraft = null
        removeAllViews()
        // The route status row is shown only when a connection already exists, using its base URL,
        // the path "/api/" and its local route.
        connection?.let { addView(ServerRouteStatusView(context, it.baseUrl, "/api/", it.localRoute)) }
        val address = ui.field(this, context.getString(R.string.ha_internal_url), "http://homeassistant.local:8123", addressDraft, false, "connection-ha-server")
        val external = ui.field(this, context.getString(R.string.ha_external_url), "https://maison.example.fr", externalDraft, false, "connection-ha-external-server")
        val token = ui.field(this, context.getString(R.string.ha_token), context.getString(if (connection == null) R.string.ha_token_hint else R.string.ha_keep_token), tokenDraft, true, "connection-ha-token")
        // Prunes references whose fields were already collected before adding this rebuild's token
        // field.
        tokenInputs.removeAll { it.get() == null }
        tokenInputs += WeakReference(token)
        val changed = {
            addressDraft = address.text.toString()
            externalDraft = external.text.toString()
            // An approved token is dropped once the addresses it was approved for change
            if (token.text.toString() == approvedToken && (normalized(addressDraft) != normalized(approvedInternal) || normalized(externalDraft) != normalized(approvedExternal))) token.text.clear()
            hideSecrets()
            cancel()
        }
        // Editing either address runs changed, which also cancels any running lookup; clearing the
        // token inside changed fires the token watcher below, so tokenDraft becomes empty too.
        address.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) = changed()
        })
        external.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) = changed()
        })
        token.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // Token edits update the draft and cancel a running lookup, but never clear anything
            // themselves.
            override fun afterTextChanged(s: Editable?) { tokenDraft = s.toString(); cancel() }
        })
        // Any open sheet is dismissed before the help sheet replaces it, so at most one sheet is
        // ever held in dialog.
        val tokenHelp = ui.action(context.getString(R.string.connection_token_help), false) {
            if (!canInteract()) return@action
            dialog?.dismiss()
            dialog = SelectionBottomSheet(context, context.getString(R.string.ha_token), LinearLayout(context).apply {
                orientation = VERTICAL
                setPadding(ui.dp(20), 0, ui.dp(20), ui.dp(24))
                addView(ui.text(context.getString(R.string.ha_token_help), 15, Palette.text))
            }).also(SelectionBottomSheet::show)
        }.apply {
            tag = "connection-ha-token-help"
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            textSize = 12f * ui.textScale
            addView(this)
        }
        val advanced = ui.advanced(this, "connection-ha-advanced")
        // Only records the choice in allowHttpDraft; validate reads the box itself when deciding
        // whether plain http is allowed.
        val localHttp = CheckBox(context).apply {
            text = context.getString(R.string.ha_allow_local_http)
            setTextColor(Palette.muted)
            textSize = 12f
            isChecked = allowHttpDraft
            setOnCheckedChangeListener { _, checked -> allowHttpDraft = checked }
        }
        advanced.addView(localHttp)
        // Disconnect is offered only when allowed and a connection was saved; confirming stores
        // null and then calls onSaved, while a storage failure only shows a toast.
        if (allowDisconnect && saved != null) ui.action(context.getString(R.string.ha_disconnect), false) {
            if (!canInteract()) return@action
            dialog?.dismiss()
            dialog = ConfirmationSheet(context, context.getString(R.string.ha_disconnect), context.getString(R.string.ha_disconnect_question)) {
                if (!canInteract()) return@ConfirmationSheet
                runCatching { HomeAssistantStore(context).save(null) }.onSuccess { onSaved() }
                    .onFailure { Toast.makeText(context, R.string.ha_storage_failed, Toast.LENGTH_LONG).show() }
            }
            dialog?.show()
        }.apply { tag = "connection-ha-disconnect"; advanced.addView(this) }
        // The polite live region makes screen readers announce status changes such as loading or
        // errors.
        val message = ui.text("").apply { accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
        status = message
        // Created with an empty action because the real listeners below need this button as an
        // argument to validate.
        val save = ui.action(context.getString(R.string.ha_save_server)) {}.apply { tag = "connection-ha-save" }
        connect = save
        val choose = if (connectionOnly) null else ui.action(context.getString(R.string.ha_select_cameras), false) {}.apply { tag = "connection-ha-choose" }
        // Both buttons run the same validation; only the final flag differs, deciding whether the
        // camera list opens after saving.
        save.setOnClickListener { validate(address, external, token, message, localHttp, advanced, save, false) }
        choose?.setOnClickListener { validate(address, external, token, message, localHttp, advanced, save, true) }
        ui.spacer(this)
        addView(save)
        addView(message)
        choose?.let(::addView)
    }

    // Returns "" for blank input and null when the URL cannot be parsed, so two unparseable
    // addresses compare equal and do not clear the token.
    private fun normalized(value: String): String? =
        if (value.isBlank()) "" else runCatching { homeAssistantBaseUrl(value) }.getOrNull()

    // Runs in order: interaction and busy guards, building the edited connection, the plain-http
    // check, client creation, then discover; each failing step shows its message and stops.
    private fun validate(address: EditText, external: EditText, token: EditText, message: TextView, localHttp: CheckBox, advanced: LinearLayout, button: Button, chooseCameras: Boolean) {
        if (!canInteract()) return
        if (busy) return
        val value = runCatching {
            // All three inputs are trimmed before homeAssistantEditedConnection combines them with
            // the current connection and route draft; any exception it throws becomes null here.
            homeAssistantEditedConnection(HomeAssistantConnectionDraft(address.text.toString().trim(), external.text.toString().trim(), token.text.toString().trim()), connection, routeDraft)
        }.getOrNull() ?: run {
            // A blank token is reported on the token field; any other failure is blamed on the
            // address.
            if (token.text.toString().trim().isBlank()) token.error = context.getString(R.string.ha_token_hint)
            else message.text = context.getString(R.string.ha_invalid_address)
            return
        }
        val secret = value.token
        // The URL actually checked for plain http is the local route's URL when present, else the
        // base URL.
        val local = value.localRoute?.localUrl ?: value.baseUrl
        if (local.toHttpUrl().scheme == "http" && !localHttp.isChecked) {
            // If the advanced section is collapsed, clicking its tagged header opens it so the
            // user can see the box named in the message.
            if (advanced.visibility == GONE) findViewWithTag<View>("connection-ha-advanced").performClick()
            message.text = context.getString(R.string.ha_allow_local_http)
            return
        }
        val base = value.baseUrl
        // The route is stored before the client is built so discover captures it as expectedRoute.
        routeDraft = value.localRoute
        val api = runCatching { HomeAssistantClient(base, secret, context, routeDraft) }.getOrNull() ?: run {
            token.error = context.getString(R.string.ha_token_hint)
            return
        }
        hideSecrets()
        // Secrets are masked before the lookup starts, since the form stays on screen while it
        // runs.
        discover(base, secret, api, button, message, chooseCameras)
    }

    private fun discover(base: String, secret: String, api: HomeAssistantClient, button: View, message: TextView, chooseCameras: Boolean = true) {
        // Both values are captured before cancel so the posted result compares against the state
        // that started this lookup.
        val expected = connection
        val expectedRoute = routeDraft
        cancel()
        busy = true
        client = api
        button.isEnabled = false
        onBusy(true)
        message.text = context.getString(R.string.ha_loading_cameras)
        // Read after cancel has bumped generation, so this lookup owns the current value until the
        // next cancel.
        val id = generation
        val pool = Executors.newSingleThreadExecutor().also { worker = it }
        pool.submit {
            // The network call runs on the worker thread; post returns the outcome to the UI
            // thread before any view or field is touched.
            val result = runCatching { api.cameras() }
            post {
                // Results of a cancelled or superseded lookup are ignored
                if (id != generation || !isAttachedToWindow || !isShown || !canInteract()) return@post
                busy = false
                button.isEnabled = true
                onBusy(false)
                // The store is re-read on every result; if reading fails or the stored access no
                // longer matches the expected connection, nothing is saved and the client is
                // closed.
                val current = runCatching { HomeAssistantStore(context).load() }
                if (!current.isSuccess || !sameHomeAssistantAccess(expected, current.getOrNull())) {
                    message.text = context.getString(R.string.ha_storage_failed)
                    api.close()
                    return@post
                }
                result.onSuccess { discovered ->
                    val selected = current.getOrNull()?.takeIf { it.baseUrl == base }?.cameras ?: if (chooseCameras) emptyList() else discovered
                    val full = HomeAssistantConnection(base, secret, selected, expectedRoute)
                    // The approved values are updated only once the save has succeeded, so a
                    // failed save leaves the token-clearing baseline unchanged.
                    runCatching {
                        HomeAssistantStore(context).save(full)
                        connection = full
                        tokenDraft = secret
                        approvedInternal = addressDraft
                        approvedExternal = externalDraft
                        approvedToken = secret
                    }.onSuccess {
                        // The selection screen receives every discovered camera, while the stored
                        // connection keeps only the selected subset.
                        if (chooseCameras) showSelection(HomeAssistantConnection(base, secret, discovered, expectedRoute)) else onSaved()
                    }.onFailure { message.text = context.getString(R.string.ha_storage_failed) }
                }.onFailure { message.text = context.getString(homeAssistantFailureMessage(it)) }
                api.close()
            }
        }
    }

    // Builds the selection screen for value's cameras and server; save writes only the ticked
    // cameras of that list.
    private fun showSelection(value: HomeAssistantConnection) {
        hideSecrets()
        cancel()
        choosing = true
        removeAllViews()
        // Taking focus on the container and hiding the keyboard keep the old form's input method
        // from staying open over the list.
        isFocusableInTouchMode = true
        requestFocus()
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(windowToken, 0)
        val header = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        // The back arrow, which returns to the form, appears only when disconnecting is not
        // offered.
        if (!allowDisconnect) header.addView(ImageButton(context).apply {
            setImageResource(R.drawable.ic_arrow_back)
            setColorFilter(Palette.text)
            setBackgroundColor(Color.TRANSPARENT)
            contentDescription = context.getString(R.string.onvif_back)
            tag = "ha-selection-back"
            setOnClickListener { showForm() }
        }, LayoutParams(ui.dp(44), ui.dp(48)))
        val headerText = ui.text(context.getString(R.string.ha_select_cameras), 18, Palette.text)
            .also { header.addView(it, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)) }
        if (registeredCameras) {
            // The refresh icon replaces connect so cancel re-enables it; it reloads with the
            // current connection and always opens a fresh selection on success.
            connect = ImageButton(context).apply {
                tag = "ha-refresh-cameras"
                setImageResource(R.drawable.ic_refresh)
                setColorFilter(Palette.muted)
                setBackgroundColor(Color.TRANSPARENT)
                contentDescription = context.getString(R.string.reload)
                TooltipCompat.setTooltipText(this, contentDescription)
                setOnClickListener {
                    val value = connection ?: return@setOnClickListener
                    val message = status ?: return@setOnClickListener
                    if (!canInteract() || busy) return@setOnClickListener
                    discover(value.baseUrl, value.token, HomeAssistantClient(value.baseUrl, value.token, context, value.localRoute), this, message)
                }
                header.addView(this, LayoutParams(ui.dp(48), ui.dp(48)))
            }
        }
        addView(header, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = ui.dp(12) })
        // On this screen status exists only when refresh does; otherwise status keeps pointing at
        // the detached form label and the refresh path is absent.
        if (registeredCameras) addView(ui.text("").also { status = it; it.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE })
        val search = EditText(context).apply {
            tag = "ha-camera-search"
            hint = context.getString(R.string.ha_search_cameras)
            contentDescription = hint
            isSingleLine = true
            textSize = 14f * ui.textScale
            setTextColor(Palette.text)
            setHintTextColor(Palette.muted)
            background = null
            inputType = InputType.TYPE_CLASS_TEXT
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            setPadding(ui.dp(44), 0, ui.dp(12), 0)
        }
        FrameLayout(context).apply {
            background = ui.outline()
            ImageView(context).apply {
                setImageResource(R.drawable.ic_search)
                setColorFilter(Palette.muted)
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }.also { addView(it, FrameLayout.LayoutParams(ui.dp(20), ui.dp(20), Gravity.START or Gravity.CENTER_VERTICAL).apply { marginStart = ui.dp(14) }) }
            addView(search, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }.also { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, ui.dp(48)).apply { topMargin = ui.dp(16); bottomMargin = ui.dp(12) }) }
        // Precedence for the ticks: the draft for this same base URL, else the stored cameras of a
        // connection with that base URL, else none; every source is filtered to cameras in this
        // list.
        val visible = value.cameras.map { it.entityId }.toSet()
        val selected = selectionDraft.takeIf { selectionBase == value.baseUrl }?.filterTo(mutableSetOf()) { it in visible }
            ?: connection.takeIf { it?.baseUrl == value.baseUrl }?.cameras?.map { it.entityId }?.filterTo(mutableSetOf()) { it in visible }
            ?: mutableSetOf()
        selectionBase = value.baseUrl
        selectionDraft = selected.toSet()
        var save: View? = null
        val summary = ui.text("", 12).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
        LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            ui.text(context.getString(R.string.ha_camera_count, value.cameras.size), 12).also { addView(it, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)) }
            summary.gravity = Gravity.END
            addView(summary, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }.also { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { bottomMargin = ui.dp(8) }) }
        val list = LinearLayout(context).apply { orientation = VERTICAL }
        val emptyText = ui.text(context.getString(R.string.ha_no_cameras)).apply {
            setPadding(ui.dp(8), ui.dp(24), ui.dp(8), ui.dp(24))
            visibility = if (value.cameras.isEmpty()) VISIBLE else GONE
            list.addView(this)
        }
        // Refreshes the "n selected" summary, muted at zero and accented otherwise, and keeps the
        // save button enabled and opaque.
        val updateAction = {
            summary.text = context.getString(R.string.ha_selected_count, selected.size)
            summary.setTextColor(if (selected.isEmpty()) Palette.muted else Palette.accent)
            save?.isEnabled = true
            save?.alpha = 1f
        }
        val rows = value.cameras.map { camera ->
            val check = AppCompatCheckBox(context).apply {
                text = camera.name
                textSize = 14f * ui.textScale
                setTextColor(Palette.text)
                buttonDrawable = null
                background = null
                minHeight = 0
                minWidth = 0
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                setPadding(0, 0, ui.dp(4), 0)
                // The end-side glyph switches with the checked state, since the default check
                // button is removed just above.
                setCompoundDrawablesRelative(null, null, selectionGlyph(), null)
                compoundDrawablePadding = ui.dp(10)
                isChecked = selected.contains(camera.entityId)
                // The spoken description joins the name and availability because the row container
                // itself is hidden from accessibility.
                contentDescription = "${camera.name}, ${context.getString(if (camera.available) R.string.ha_camera_available else R.string.ha_unavailable)}"
            }
            val row = LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(ui.dp(8), ui.dp(10), ui.dp(8), ui.dp(10))
                ImageView(context).apply {
                    setImageResource(R.drawable.ic_videocam)
                    setColorFilter(Palette.muted)
                    setPadding(ui.dp(9), ui.dp(9), ui.dp(9), ui.dp(9))
                    background = GradientDrawable().apply { setColor(Palette.surface); cornerRadius = ui.dp(6).toFloat() }
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }.also { addView(it, LayoutParams(ui.dp(38), ui.dp(38)).apply { marginEnd = ui.dp(12) }) }
                LinearLayout(context).apply {
                    orientation = VERTICAL
                    addView(check, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
                    addView(ui.text(context.getString(if (camera.available) R.string.ha_camera_available else R.string.ha_unavailable), 11))
                }.also { addView(it, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)) }
                // Checked rows get the accent colour at alpha 16 out of 255 as a faint tint.
                fun applyState(checked: Boolean) {
                    background = GradientDrawable().apply {
                        setColor(if (checked) ColorUtils.setAlphaComponent(Palette.accent, 16) else Color.TRANSPARENT)
                        cornerRadius = ui.dp(6).toFloat()
                    }
                }
                // Tapping anywhere on the row toggles the checkbox, which in turn updates the set,
                // draft, tint and summary.
                setOnClickListener { check.toggle() }
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                applyState(check.isChecked)
                check.setOnCheckedChangeListener { _, checked ->
                    if (checked) selected += camera.entityId else selected -= camera.entityId
                    selectionDraft = selected.toSet()
                    applyState(checked)
                    updateAction()
                }
            }
            val item = LinearLayout(context).apply {
                orientation = VERTICAL
                addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
                View(context).apply { setBackgroundColor(Palette.divider) }.also { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, ui.dp(1))) }
            }
            list.addView(item, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            // Each row is paired with its camera so search can show or hide it.
            camera to item
        }
        addView(object : ScrollView(context) {
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                // Caps the list height at half the screen height with disconnect enabled, else 35
                // percent; on a 2000-pixel-tall screen that is at most 1000 or 700 pixels.
                val ratio = if (allowDisconnect) 0.5f else 0.35f
                val height = (resources.displayMetrics.heightPixels * ratio).toInt()
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST))
            }
        }.apply {
            isVerticalScrollBarEnabled = false
            isNestedScrollingEnabled = true
            minimumHeight = ui.dp(140)
            addView(list)
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        search.doAfterTextChanged { text ->
            val query = text.toString().trim().key()
            var matches = 0
            rows.forEach { (camera, row) ->
                val match = query.isEmpty() || camera.name.key().contains(query) || camera.entityId.contains(query, ignoreCase = true)
                row.visibility = if (match) VISIBLE else GONE
                if (match) matches++
            }
            // The empty label switches text: no cameras at all versus no matches for the search.
            emptyText.text = context.getString(if (value.cameras.isEmpty()) R.string.ha_no_cameras else R.string.ha_search_empty)
            emptyText.visibility = if (matches == 0) VISIBLE else GONE
        }
        ui.spacer(this)
        save = ui.action(context.getString(R.string.ha_save_selection)) {
            if (!canInteract()) return@action
            runCatching {
                // check(false) throws when the stored access changed since this screen opened,
                // sending the save to the failure toast instead of overwriting it.
                if (!sameHomeAssistantAccess(connection, HomeAssistantStore(context).load())) check(false)
                // The saved list keeps the order of value.cameras, not the order of ticking.
                HomeAssistantStore(context).save(HomeAssistantConnection(value.baseUrl, value.token, value.cameras.filter { it.entityId in selected }, value.localRoute))
            }.onSuccess { onSaved() }
                .onFailure { Toast.makeText(context, R.string.ha_storage_failed, Toast.LENGTH_LONG).show() }
        }.apply { tag = "ha-save-selection" }
        // save was assigned just above, so checkNotNull cannot fail; the earlier updateAction
        // closure reads the same variable.
        addView(checkNotNull(save))
        updateAction()
    }

    // Decomposes characters and removes combining marks before lowercasing, so "Entrée" becomes
    // "entree".
    private fun String.key(): String =
        Normalizer.normalize(this, Normalizer.Form.NFD).replace("\\p{M}+".toRegex(), "").lowercase(Locale.ROOT)

    // A 20 dp rounded square with a 5 dp radius; the border is drawn only for the unchecked box.
    private fun selectionGlyphBox(color: Int, border: Boolean) = GradientDrawable().apply {
        setSize(ui.dp(20), ui.dp(20))
        cornerRadius = ui.dp(5).toFloat()
        setColor(color)
        if (border) setStroke(ui.dp(1), Palette.muted)
    }

    private fun selectionGlyph(): Drawable {
        val mark = context.getDrawable(R.drawable.ic_selection_check)!!.mutate()
        // The checked state layers a 14 dp check mark centered on an accent-filled box.
        val checked = LayerDrawable(arrayOf(selectionGlyphBox(Palette.accent, false), mark)).apply {
            setLayerSize(1, ui.dp(14), ui.dp(14))
            setLayerGravity(1, Gravity.CENTER)
        }
        return StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_checked), checked)
            addState(intArrayOf(), selectionGlyphBox(Color.TRANSPARENT, true))
            // Bounds are set explicitly because setCompoundDrawablesRelative uses the drawable's
            // existing bounds.
            setBounds(0, 0, ui.dp(20), ui.dp(20))
        }
    }

    // Invalidates any pending result by bumping generation, closes the client, interrupts the
    // worker, and resets busy, the button, the busy callback, the status text and any open sheet.
    fun cancel() {
        generation++
        client?.close()
        client = null
        worker?.shutdownNow()
        worker = null
        busy = false
        connect?.isEnabled = true
        onBusy(false)
        status?.text = ""
        dialog?.dismiss()
        dialog = null
    }

    // Masks and empties every token field still alive from any rebuild, then forgets both the
    // token draft and the approved token.
    fun discardDraft() {
        hideSecrets()
        cancel()
        tokenInputs.forEach { reference -> reference.get()?.let { it.transformationMethod = PasswordTransformationMethod.getInstance(); it.text.clear() } }
        tokenInputs.clear()
        tokenDraft = ""
        approvedToken = ""
    }

    fun prefill(draft: HomeAssistantConnectionDraft) {
        // Validation runs before any field is touched, so a draft that throws leaves the current
        // state unchanged.
        draft.validate()
        hideSecrets()
        cancel()
        addressDraft = draft.internalUrl
        externalDraft = draft.externalUrl
        tokenDraft = draft.token
        // Prefilled values count as approved, so typing new addresses afterwards clears the
        // prefilled token.
        approvedInternal = addressDraft
        approvedExternal = externalDraft
        approvedToken = tokenDraft
        // A prefill drops any remembered local route and turns plain-http permission off before
        // the form is rebuilt.
        routeDraft = null
        allowHttpDraft = false
        showForm()
    }

    // A token field with no transformation method is showing plain text; clicking the view tagged
    // connection-ha-token-eye lets the field's own toggle mask it again.
    fun hideSecrets() {
        (findViewWithTag<EditText>("connection-ha-token"))?.let { token ->
            if (token.transformationMethod == null) findViewWithTag<View>("connection-ha-token-eye")?.performClick()
        }
    }

    override fun onDetachedFromWindow() {
        // Cancelling on detach keeps a lookup from finishing into a view that is no longer shown
        // and releases the client and worker thread.
        cancel()
        super.onDetachedFromWindow()
    }
}

/*
 * Builds the views for provider connection forms in code: labeled text fields with an optional
 * show/hide toggle, navigation rows, primary and card-style buttons, collapsible advanced sections
 * and flexible spacers. Every builder reads two layout modes (compact, and the roomier one set up
 * at construction) and the text scale read once from settings, so sizes and paddings stay
 * consistent across a form. Builders that take a parent add their views to it and return the piece
 * the caller still needs, such as the EditText for reading its value or the hidden body of an
 * advanced section for adding more fields. All sizes go through dp, which converts
 * density-independent pixels using the context's display metrics.
 */
package com.fenberix.app

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.core.graphics.ColorUtils
import kotlin.math.max

/** Reusable settings row primitives for provider setup. */
class ConnectionFormUi(private val context: Context, private val compact: Boolean = false) {
    /**
     * The roomier layout applies only when compact is off and the hosting context is a
     * ProviderSetupController whose embedded flag is set; any other context gets the default
     * sizes.
     */
    private val airy = !compact && context is ProviderSetupController && context.embedded
    /**
     * Read once per instance, so a later text size change in settings affects only builders
     * created afterwards; a missing textSize entry passes null to Appearance.textScale.
     */
    val textScale = Appearance.textScale(context.getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE)
        .getString("textSize", null))

    /**
     * The size is multiplied by textScale, so the default 13 with a scale of 1.2 gives a text size
     * of 15.6.
     */
    fun text(value: String, size: Int = 13, color: Int = Palette.muted): TextView = TextView(context).apply {
        text = value; textSize = size * textScale; setTextColor(color)
    }

    /**
     * Returns a new drawable on every call, so the focus listener in field can restyle one
     * container without touching others.
     */
    fun outline(): GradientDrawable = GradientDrawable().apply {
        setColor(Color.TRANSPARENT); cornerRadius = dp(6).toFloat(); setStroke(dp(1), Palette.border)
    }

    fun navigation(title: String, icon: Int, detail: String = "", click: () -> Unit): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            // Row height depends on mode: 80 in the roomier layout, otherwise 56 for a title alone
            // or 72 when a detail line is shown, with vertical padding of 18 or 10 to match.
            minimumHeight = dp(if (airy) 80 else if (detail.isEmpty()) 56 else 72); setPadding(0, dp(if (airy) 18 else 10), 0, dp(if (airy) 18 else 10)); isFocusable = true; isClickable = true
            addView(ImageView(context).apply {
                setImageResource(icon)
                setColorFilter(Palette.text)
            }, LinearLayout.LayoutParams(dp(20), dp(20)).apply { marginEnd = dp(14) })
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(text(title, 15, Palette.text))
                if (detail.isNotEmpty()) addView(text(detail, 12).apply { setPadding(0, dp(4), 0, 0) })
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(ImageView(context).apply {
                setImageResource(R.drawable.ic_chevron_right)
                setColorFilter(Palette.muted)
            }, LinearLayout.LayoutParams(dp(18), dp(18)).apply { marginStart = dp(8) })
            setOnClickListener { click() }
        }

    /**
     * Adds a label and an outlined input box to parent and returns the EditText; the key becomes
     * the edit's tag so callers can find it later, and its suffix also steers input type and text
     * direction.
     */
    fun field(parent: LinearLayout, title: String, hint: String, value: String? = "",
              secret: Boolean = false, key: String): EditText {
        val label = text(title, if (airy) 13 else 12).apply { setPadding(0, dp(if (airy) 24 else 18), 0, dp(10)) }
        parent.addView(label)
        val container = FrameLayout(context).apply { background = outline() }
        val edit = EditText(context).apply {
            // A generated id is needed so the label's labelFor can point at this field for
            // accessibility services.
            id = View.generateViewId()
            tag = key
            setText(value); this.hint = hint
            // Secret fields get the password variation, keys ending in server get the URI
            // variation, and all others stay plain text; a secret key ending in server still gets
            // the password variation because secret is checked first.
            inputType = InputType.TYPE_CLASS_TEXT or when {
                secret -> InputType.TYPE_TEXT_VARIATION_PASSWORD
                key.endsWith("server") -> InputType.TYPE_TEXT_VARIATION_URI
                else -> 0
            }
            typeface = android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.NORMAL)
            setSingleLine(true)
            textSize = 15f * textScale; setTextColor(Palette.text); setHintTextColor(Palette.muted)
            // Keeps the keyboard from switching to its full-screen extracted editor in the compact
            // and roomier layouts.
            if (airy || compact) imeOptions = imeOptions or EditorInfo.IME_FLAG_NO_EXTRACT_UI
            // Secrets, URIs and keys ending in address or url or containing origin are forced
            // left-to-right, so they read in order inside right-to-left layouts.
            if (secret || (inputType and InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_URI ||
                key.endsWith("address") || key.endsWith("url") || key.contains("origin")) {
                textDirection = View.TEXT_DIRECTION_LTR
                textAlignment = View.TEXT_ALIGNMENT_TEXT_START
            }
            background = null
            // The extra end padding on secret fields leaves room for the 44dp eye button laid over
            // the end of the container.
            setPaddingRelative(dp(14), 0, if (secret) dp(48) else dp(14), 0)
            // Keep sensitive configuration out of platform save/autofill integrations.
            isSaveEnabled = !secret
            if (secret && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
            }
            // Swaps in a fresh outline on each focus change, with an accent stroke while focused
            // and the border color otherwise.
            setOnFocusChangeListener { _, focused ->
                container.background = outline().apply {
                    setStroke(dp(1), if (focused) Palette.accent else Palette.border)
                }
            }
        }
        label.labelFor = edit.id
        container.addView(edit, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT))
        if (secret) {
            edit.transformationMethod = PasswordTransformationMethod.getInstance()
            // lateinit lets the click listener refer to the button that is still being built.
            lateinit var eye: ImageButton
            eye = ImageButton(context).apply {
                tag = "$key-eye"
                setImageResource(R.drawable.ic_connection_eye)
                setColorFilter(Palette.muted)
                setBackgroundColor(Color.TRANSPARENT); setPadding(dp(12), dp(12), dp(12), dp(12))
                setOnClickListener {
                    // The cursor is saved and restored because swapping the transformation method
                    // can move it; coerceAtLeast turns a -1 start into 0 and coerceAtMost keeps it
                    // within the text length.
                    val selection = edit.selectionStart.coerceAtLeast(0)
                    // A null method means the value is visible, so a tap masks it again; otherwise
                    // the tap unmasks it.
                    edit.transformationMethod = if (edit.transformationMethod == null) PasswordTransformationMethod.getInstance() else null
                    edit.setSelection(selection.coerceAtMost(edit.length()))
                    updateEye(edit, eye)
                }
            }
            // Sets the initial icon and description to match the masked state set just above.
            updateEye(edit, eye)
            container.addView(eye, FrameLayout.LayoutParams(dp(44), dp(48), Gravity.CENTER_VERTICAL or Gravity.END))
        }
        // The height is at least 56 or 50dp but grows with large text: at density 3 with 15sp text
        // at scale 1, 45 px times 1.5 plus 36 px gives 103 px, so the 150 px minimum wins.
        parent.addView(container, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            max(dp(if (airy) 56 else 50), (edit.textSize * 1.5f + dp(12)).toInt())))
        return edit
    }

    /**
     * Icon, content description and tooltip describe what a tap will do: the open eye and
     * show-password text while masked, the crossed eye and hide text while shown.
     */
    private fun updateEye(edit: EditText, button: ImageButton) {
        val masked = edit.transformationMethod != null
        button.setImageResource(if (masked) R.drawable.ic_connection_eye else R.drawable.ic_connection_eye_off)
        button.contentDescription = button.context.getString(if (masked) R.string.connection_show_password else R.string.connection_hide_secret)
        androidx.appcompat.widget.TooltipCompat.setTooltipText(button, button.contentDescription)
    }

    fun action(title: String, primary: Boolean = true, click: () -> Unit): Button = Button(context).apply {
        text = title
        textSize = 15f * textScale
        isAllCaps = false
        minHeight = dp(if (airy) 56 else 50)
        typeface = android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL)
        // Disabled labels are drawn at reduced alpha.
        val foreground = if (primary) Color.WHITE else Palette.text
        // The negated state_enabled entry matches disabled buttons and gives them the foreground
        // at alpha 100 of 255; the empty set that follows matches every other state.
        setTextColor(ColorStateList(arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
            intArrayOf(ColorUtils.setAlphaComponent(foreground, 100), foreground)))
        background = if (primary) {
            GradientDrawable().apply {
                setColor(Palette.accent)
                cornerRadius = dp(6).toFloat()
            }
        } else secondaryActionBackground()
        // Clearing the tint stops a theme tint from recoloring the custom background, and removing
        // the state list animator drops the press elevation change.
        backgroundTintList = null
        stateListAnimator = null
        setPadding(dp(14), 0, dp(14), 0)
        // Primary buttons sit 22dp below the previous view, secondary ones only 4dp.
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(if (primary) 22 else 4) }
        // mutate keeps the white tint from changing other users of the shared chevron drawable; if
        // the drawable cannot be loaded, no icon is set.
        if (primary) context.getDrawable(R.drawable.ic_chevron_right)?.mutate()?.let {
            it.setTint(Color.WHITE)
            it.setBounds(0, 0, dp(18), dp(18))
            setCompoundDrawablesRelative(null, null, it, null)
        }
        setOnClickListener { click() }
    }

    /** Ripple overlay with a rounded mask. */
    fun pressFeedback(radiusDp: Int = 12): RippleDrawable = RippleDrawable(
        ColorStateList.valueOf(ColorUtils.setAlphaComponent(
            if (Palette.dark) Color.WHITE else Color.BLACK, 40)),
        null,
        GradientDrawable().apply { setColor(Color.WHITE); cornerRadius = dp(radiusDp).toFloat() },
    )

    /**
     * A card-colored fill with a border blended 18% toward the text color, wrapped in a ripple
     * whose white mask only gives the ripple its 12dp rounded shape.
     */
    private fun secondaryActionBackground(): Drawable {
        val content = GradientDrawable().apply {
            setColor(Palette.card)
            cornerRadius = dp(12).toFloat()
            setStroke(dp(1), ColorUtils.blendARGB(Palette.border, Palette.text, 0.18f))
        }
        return RippleDrawable(ColorStateList.valueOf(ColorUtils.setAlphaComponent(Palette.text, 40)), content,
            GradientDrawable().apply { setColor(Color.WHITE); cornerRadius = dp(12).toFloat() })
    }

    /** Secondary action styled as a card with a leading icon and a trailing chevron. */
    fun actionCard(title: String, @DrawableRes icon: Int, click: () -> Unit): Button = action(title, primary = false, click).apply {
        // Overrides the sizing set by action: start-aligned text, taller padding and a 56dp
        // minimum height.
        minHeight = dp(56); gravity = Gravity.CENTER_VERTICAL or Gravity.START; setPadding(dp(16), dp(14), dp(16), dp(14))
        backgroundTintList = null
        background = secondaryActionBackground()
        val leading = context.getDrawable(icon)?.mutate()?.apply { setTint(Palette.text); setBounds(0, 0, dp(22), dp(22)) }
        val trailing = context.getDrawable(R.drawable.ic_chevron_right)?.mutate()
            ?.apply { setTint(Palette.muted); setBounds(0, 0, dp(18), dp(18)) }
        compoundDrawablePadding = dp(14)
        // Relative placement puts the icon at the start and the chevron at the end, which swap
        // sides in right-to-left layouts.
        setCompoundDrawablesRelative(leading, null, trailing, null)
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(12)
            bottomMargin = dp(16)
        }
    }

    /**
     * Adds a tappable header tagged with key and a body tagged key-body to parent, then returns
     * the body for the caller to fill; the body starts GONE, so the section opens collapsed.
     */
    fun advanced(parent: LinearLayout, key: String): LinearLayout {
        val body = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE; tag = "$key-body" }
        val chevron = ImageView(context).apply {
            setImageResource(R.drawable.ic_connection_expand)
            setColorFilter(Palette.muted)
        }
        parent.addView(LinearLayout(context).apply {
            tag = key
            gravity = Gravity.CENTER_VERTICAL
            isClickable = true
            isFocusable = true
            contentDescription = context.getString(R.string.connection_advanced)
            addView(text(context.getString(R.string.connection_advanced), 14, Palette.text), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(chevron, LinearLayout.LayoutParams(dp(20), dp(20)))
            setOnClickListener {
                // Each tap flips the body's visibility and turns the chevron 180 degrees when
                // open, back to 0 when closed.
                body.visibility = if (body.visibility == View.GONE) View.VISIBLE else View.GONE
                chevron.rotation = if (body.visibility == View.VISIBLE) 180f else 0f
            }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(if (airy) 64 else 48)).apply { topMargin = dp(12) })
        parent.addView(body, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return body
    }

    fun spacer(parent: LinearLayout) {
        // Zero height with weight 1 makes the space take whatever room is left in a vertical
        // parent, pushing the views after it toward the end.
        parent.addView(Space(context), LinearLayout.LayoutParams(1, 0, 1f))
    }

    /**
     * The result is truncated toward zero: at density 2.625, dp(6) is 15.75 and becomes 15.
     */
    fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()
}

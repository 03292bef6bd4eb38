/*
 * Builds the whole paid-access screen in code: a header with feature icons above a sheet where the
 * user picks a plan, sees its price and starts a purchase. form() throws away and rebuilds the
 * entire view tree from current state (selected plan, billing repository fields, palette) whenever
 * anything changes: on create, on a plan change, on each billing update and from the lock
 * callback. Because views are rebuilt, none are kept in fields; form() saves the scroll offset and
 * the tag of the focused view before rebuilding and restores both afterwards, finding views by tag
 * strings. The plan and scroll offset also survive recreation through onSaveInstanceState and
 * onCreate, and the billing listener is removed in onDestroy.
 */
package com.fenberix.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible

class PremiumAccessActivity : AppCompatActivity() {
    /**
     * Created in onCreate after the palette loads; its callback rebuilds the form, and its locked
     * flag gates every click handler below.
     */
    private lateinit var lock: BiometricAppLock
    /**
     * Last known scrollY of the offers scroll view, carried across rebuilds and restored by a
     * posted scrollTo at the end of form().
     */
    private var pageScroll = 0
    /**
     * Lifetime is both the initial choice and the fallback when a saved plan name no longer
     * matches an enum constant.
     */
    private var selected = ProPlan.Lifetime
    /**
     * Holds the remover returned by billing.observe, so onDestroy can stop the repository calling
     * form() on a finished activity.
     */
    private var unsubscribe: (() -> Unit)? = null

    /**
     * Read on every access rather than cached; requireNotNull throws IllegalArgumentException if
     * the controller instance is null.
     */
    private val billing: PlayBillingRepository
        get() = requireNotNull(PlayAccessController.instance).billing
    /**
     * A blend 15% of the way from the style's light surface colour toward its light card colour.
     */
    private val sheetColor: Int
        get() = ColorUtils.blendARGB(Palette.backgroundStyle.lightSurface, Palette.backgroundStyle.lightCard, 0.15f)
    private val sheetText: Int get() = Palette.backgroundStyle.background
    /**
     * Muted text sits 32% of the way from sheetText toward sheetColor, used for disclosures and
     * status lines.
     */
    private val sheetMuted: Int get() = ColorUtils.blendARGB(sheetText, sheetColor, 0.32f)

    /**
     * Adds 0.5 before truncating to round to the nearest pixel; at density 2.625, dp(18) is 47.25
     * + 0.5 = 47.75, giving 47.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Content is drawn behind the system bars; the insets listener in form() pads the root
        // back inside them.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // The palette must be loaded before any view is built, because every colour below reads
        // Palette.
        val preferences = getSharedPreferences("fenberix-settings", MODE_PRIVATE)
        Appearance.loadPalette(
            preferences,
            (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
        )
        // A fresh start has no saved state, so the page opens scrolled to the top.
        pageScroll = savedInstanceState?.getInt("scroll") ?: 0
        // valueOf throws IllegalArgumentException for an unknown name; runCatching turns that into
        // null, which falls back to Lifetime.
        selected = savedInstanceState?.getString("plan")
            ?.let { runCatching { ProPlan.valueOf(it) }.getOrNull() }
            ?: ProPlan.Lifetime
        lock = BiometricAppLock(this) { form() }
        // Billing updates can arrive after finish() has begun, so the rebuild is skipped for a
        // finishing or destroyed activity.
        unsubscribe = billing.observe { if (!isFinishing && !isDestroyed) form() }
        form()
    }

    private fun label(value: String, size: Float, color: Int, bold: Boolean = false) = TextView(this).apply {
        text = value
        textSize = size
        setTextColor(color)
        includeFontPadding = false
        if (bold) typeface = Typeface.create("sans-serif", Typeface.BOLD)
    }

    private fun rounded(fill: Int, radius: Int = 12, stroke: Int? = null) =
        GradientDrawable().apply {
            setColor(fill)
            cornerRadius = dp(radius).toFloat()
            stroke?.let { setStroke(dp(1), it) }
        }

    /**
     * Picks white text on the accent when white reaches a 4.5:1 contrast ratio, otherwise black; a
     * very light accent such as pure yellow gives roughly 1.07:1 with white and so gets black
     * text.
     */
    private val accentTextColor: Int
        get() = if (ColorUtils.calculateContrast(
                Color.WHITE, Palette.accent
            ) >= 4.5
        ) Color.WHITE else Color.BLACK

    /**
     * The id becomes the view tag, which form() uses to restore focus after a rebuild. Primary
     * buttons are filled with the accent at 19sp bold; the others are transparent, underlined 13sp
     * links.
     */
    private fun action(
        value: String,
        id: String,
        primary: Boolean = false,
        run: () -> Unit
    ) = Button(this).apply {
        text = value
        tag = id
        isAllCaps = false
        textSize = if (primary) 19f else 13f
        includeFontPadding = false
        // minHeight is the TextView limit and minimumHeight the View limit; both are set so the
        // 48dp touch target holds.
        minHeight = dp(48); minimumHeight = dp(48)
        // Removing the state list animator and elevation stops the button rising and casting a
        // shadow when pressed.
        stateListAnimator = null
        elevation = 0f
        setPadding(dp(8), dp(8), dp(8), dp(8))
        setTextColor(if (primary) accentTextColor else sheetText)
        background = if (primary) rounded(Palette.accent, 10) else android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT)
        if (primary) typeface = Typeface.create("sans-serif", Typeface.BOLD)
        else paintFlags = paintFlags or android.graphics.Paint.UNDERLINE_TEXT_FLAG
        // While the lock reports locked, taps do nothing.
        setOnClickListener { if (!lock.locked) run() }
    }

    private val ProPlan.displayName: String
        get() = getString(
            when (this) {
                ProPlan.Monthly -> R.string.pro_monthly
                ProPlan.Annual -> R.string.pro_annual
                ProPlan.Lifetime -> R.string.pro_lifetime
            }
        )
    /**
     * Puts the formatted price into a per-month, per-year or one-time template chosen by the
     * offer's plan.
     */
    private val ProOffer.displayPrice: String
        get() = getString(
            when (plan) {
                ProPlan.Monthly -> R.string.pro_per_month
                ProPlan.Annual -> R.string.pro_per_year
                ProPlan.Lifetime -> R.string.pro_once
            },
            formattedPrice
        )

    /**
     * Returns early on the current plan, so the second of the click and checked-change callbacks
     * for the same tap finds plan == selected and does not rebuild again.
     */
    private fun selectPlan(plan: ProPlan) {
        if (lock.locked || plan == selected) return
        selected = plan
        form()
    }

    /**
     * A pill-shaped segmented control with one equally weighted radio button per plan, in enum
     * declaration order, and thin separators between them.
     */
    private fun planSelector() = RadioGroup(this).apply {
        tag = "pro-plan-picker"
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(48)
        setPadding(dp(3), dp(3), dp(3), dp(3))
        background = rounded(
            ColorUtils.blendARGB(sheetText, sheetColor, 0.94f), 24,
            ColorUtils.blendARGB(sheetText, sheetColor, 0.78f)
        )
        // Maps each generated view id back to its plan for the checked-change listener.
        val radioIds = mutableMapOf<Int, ProPlan>()
        ProPlan.values().forEachIndexed { index, plan ->
            if (index > 0) {
                // A separator before the plan at index i shows only when neither plan i nor plan
                // i-1 is selected, so the filled accent pill is never flanked by a line. With
                // three plans and the last one selected, the first separator shows and the second
                // is hidden.
                addView(View(context).apply {
                    setBackgroundColor(ColorUtils.blendARGB(
                        sheetText, sheetColor, 0.78f
                    ))
                    visibility = if (plan != selected && ProPlan.values()[index - 1] != selected) View.VISIBLE
                        else View.INVISIBLE
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }, LinearLayout.LayoutParams(dp(1), dp(18)))
            }
            // RadioGroup tracks the checked child by view id, so each button needs a unique one.
            val id = View.generateViewId()
            radioIds[id] = plan
            addView(RadioButton(context).apply {
                this.id = id
                tag = "pro-plan-${plan.name}"
                text = plan.displayName
                contentDescription = plan.displayName
                // Without a button drawable no radio circle is drawn, leaving only the text and
                // the pill background.
                buttonDrawable = null
                isChecked = plan == selected
                isSelected = plan == selected
                gravity = Gravity.CENTER
                textSize = 15f
                includeFontPadding = false
                typeface = Typeface.create("sans-serif", Typeface.BOLD)
                minWidth = 0
                minimumWidth = 0
                minHeight = dp(42); minimumHeight = dp(42)
                setPadding(dp(6), dp(9), dp(6), dp(9))
                setTextColor(if (plan == selected) accentTextColor else sheetText)
                background = if (plan == selected) rounded(Palette.accent, 24) else android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT)
                setOnClickListener { selectPlan(plan) }
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        // While locked, the group is checked back to the current plan's button so its checked
        // state stays in step with selected; exactly one id maps to each plan, so single() finds
        // it.
        setOnCheckedChangeListener { _, id ->
            val plan = radioIds[id] ?: return@setOnCheckedChangeListener
            if (lock.locked) check(radioIds.entries.single { it.value == selected }.key)
            else selectPlan(plan)
        }
    }

    /**
     * The upper part of the page: a bar with the wordmark and a close button, a framed headline, a
     * row of four feature columns and a caption.
     */
    private fun hero() = LinearLayout(this).apply {
        tag = "pro-hero"
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(6), dp(20), 0)
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(BrandWordmarkView(context, 184).apply {
                tag = "pro-logo"
            }, LinearLayout.LayoutParams(dp(184), dp(38)))
            // The weighted empty view pushes the close button to the far end of the bar.
            addView(View(context), LinearLayout.LayoutParams(0, 1, 1f))
            addView(ImageButton(context).apply {
                tag = "premium-back"
                contentDescription = getString(R.string.ha_improve_close)
                setImageResource(R.drawable.ic_pro_sheet_close)
                setColorFilter(Palette.text)
                // The close button finishes the activity directly, without the lock check that
                // action() adds.
                setBackgroundColor(android.graphics.Color.TRANSPARENT); setOnClickListener { finish() }
            }, LinearLayout.LayoutParams(dp(48), dp(48)))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)))
        // HeroCorners draws corner marks around the headline block.
        addView(HeroCorners().apply {
            setPadding(dp(16), dp(16), dp(8), dp(16))
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(label(getString(R.string.pro_sheet_headline), 28f,
                    Palette.text, true).apply {
                    tag = "pro-page-title"
                    setLineSpacing(dp(1).toFloat(), 1f)
                })
                addView(label(getString(R.string.pro_sheet_with), 18f, Palette.text),
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(5) })
            })
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(14) })
        // Four columns share the width equally; icons are hidden from accessibility because the
        // label under each one carries the text.
        addView(LinearLayout(context).apply {
            gravity = Gravity.TOP
            listOf(
                Triple("cameras", R.drawable.ic_videocam, R.string.pro_sheet_cameras),
                Triple("history", R.drawable.ic_pro_sheet_clock, R.string.pro_sheet_history),
                Triple("multiview", R.drawable.ic_pro_views, R.string.pro_sheet_multiview),
                Triple("maison", R.drawable.ic_pro_sheet_home, R.string.pro_sheet_home)
            ).forEach { (id, icon, text) ->
                addView(LinearLayout(context).apply {
                    tag = "pro-feature-$id"
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER_HORIZONTAL
                    addView(ImageView(context).apply {
                        setImageResource(icon); setColorFilter(Palette.text)
                        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    }, LinearLayout.LayoutParams(dp(34), dp(34)))
                    addView(label(getString(text), 13f, Palette.text, true).apply {
                        gravity = Gravity.CENTER
                    }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(7) })
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(17) })
        addView(label(getString(R.string.pro_sheet_together), 14f, Palette.text).apply {
            tag = "pro-maison-caption"; gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(14) })
    }

    /**
     * The lower part of the page, holding the plan picker, price, purchase button, disclosures,
     * status and secondary links.
     */
    private fun sheet() = LinearLayout(this).apply {
        tag = "pro-offer-sheet"
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(22), dp(20), dp(12))
        background = GradientDrawable().apply {
            setColor(sheetColor); val corner = dp(24).toFloat()
            // cornerRadii takes x/y pairs for top-left, top-right, bottom-right and bottom-left,
            // so only the two top corners are rounded.
            cornerRadii = floatArrayOf(corner, corner, corner, corner, 0f, 0f, 0f, 0f)
        }
        addView(label(getString(R.string.pro_sheet_choose), 24f, sheetText, true))
        addView(planSelector(), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(16) })
        // Null when offers are not loaded or no offer exists for the selected plan; the price,
        // button label, enabled state and disclosure below each fall back on that case.
        val offer = billing.offers.firstOrNull { it.plan == selected }
        // Stacks the badge under the price when fonts are scaled above 1.15 or the screen is under
        // 360dp wide; a 1.3 font scale on a 411dp screen therefore stacks.
        val stackPrice = resources.configuration.fontScale > 1.15f ||
            resources.configuration.screenWidthDp < 360
        addView(LinearLayout(context).apply {
            orientation = if (stackPrice) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(label(
                offer?.formattedPrice ?: getString(R.string.premium_price_unavailable),
                if (offer == null) 22f else 44f, sheetText, true
            ).apply { tag = "pro-selected-price" },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(label(getString(R.string.pro_sheet_launch), 12f,
                accentTextColor, true).apply {
                tag = "pro-launch-Lifetime"
                // The launch badge shows only when isLifetimeLaunchOffer accepts the current
                // offer.
                isVisible = isLifetimeLaunchOffer(offer)
                background = rounded(Palette.accent, 8)
                setPadding(dp(9), dp(6), dp(9), dp(6))
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                if (stackPrice) topMargin = dp(8) else marginStart = dp(10)
            })
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(39) })
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(ImageView(context).apply {
                setImageResource(R.drawable.ic_selection_check)
                setColorFilter(Palette.accent)
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, LinearLayout.LayoutParams(dp(26), dp(26)).apply { marginEnd = dp(8) })
            addView(label(getString(R.string.pro_sheet_no_ads), 18f, sheetText))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(14) })
        // Chosen in order: no offer gives the unavailable text, a lifetime offer without trial
        // names the plain price, a subscription without trial names the per-period price, and a
        // trial offer gets the trial text. Any of these is replaced by the load-offers label while
        // billing is not configured. A configured annual offer without trial thus shows the
        // subscribe text with the per-year price.
        val primaryLabel = when {
            offer == null -> getString(R.string.premium_price_unavailable)
            !offer.hasTrial -> when (offer.plan) {
                ProPlan.Lifetime -> getString(R.string.pro_sheet_cta, offer.formattedPrice)
                else -> getString(R.string.pro_subscribe_cta, offer.displayPrice)
            }
            else -> getString(R.string.pro_trial_cta)
        }.let { if (billing.configured) it else getString(R.string.pro_load_offers) }
        addView(action(
            primaryLabel, "pro-purchase", true
        ) {
            // Before configuration the button loads offers; afterwards it opens confirmation, and
            // a null offer cannot reach here because the button is then disabled.
            if (!billing.configured) billing.loadOffers()
            else offer?.let(::confirm)
        }.apply {
            // Enabled when billing allows buying and an offer exists, or, before configuration,
            // when offers can be loaded; disabled buttons are drawn at 45% opacity.
            isEnabled = if (billing.configured) billing.canBuy && offer != null
                else billing.canLoadOffers
            alpha = if (isEnabled) 1f else 0.45f
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(24) })
        // Lifetime shows the one-time text, subscriptions their renewal or no-trial disclosure,
        // and a missing offer an empty label.
        addView(label(
            if (offer?.plan == ProPlan.Lifetime) getString(R.string.pro_sheet_once)
            else offer?.let(::disclosure).orEmpty(), 12f, sheetMuted
        ).apply { tag = "pro-offer-disclosure"; gravity = Gravity.CENTER },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6) })
        // The first matching case wins: legal readiness outranks every billing status, and busy
        // and unconfigured notices show only when no status applies. An empty result hides the
        // label and removes its top margin.
        val status = when {
            !billing.legalReady -> getString(R.string.pro_legal_pending)
            billing.status == PremiumBillingStatus.Purchased -> getString(R.string.pro_active)
            billing.status == PremiumBillingStatus.Pending -> getString(R.string.premium_pending)
            billing.status == PremiumBillingStatus.Cancelled -> getString(R.string.pro_cancelled)
            billing.status == PremiumBillingStatus.Unavailable -> getString(R.string.premium_unavailable)
            billing.busy -> getString(R.string.loading)
            !billing.configured -> getString(
                if (billing.canLoadOffers) R.string.pro_load_offers_notice
                else R.string.pro_unconfigured
            )
            else -> ""
        }
        addView(label(status, 12f, sheetMuted).apply {
            tag = "premium-status"; isVisible = status.isNotBlank()
            // A polite live region lets accessibility services announce a new status without
            // interrupting.
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = if (status.isBlank()) 0 else dp(8)
        })
        addView(action(getString(R.string.pro_free), "premium-continue") { finish() }.apply {
            textSize = 15f
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            dp(48)).apply { topMargin = dp(8) })
        // The demo button is added only when demoTitle returns a title.
        PremiumRuntime.demoTitle(context)?.let { title ->
            addView(action(title, "premium-demo") { showDemoFromForm() })
        }
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            // Restore is enabled under the same condition as loading offers.
            addView(action(getString(R.string.pro_sheet_restore), "premium-restore") {
                billing.restore()
            }.apply {
                textSize = 11f; isEnabled = billing.canLoadOffers
                alpha = if (isEnabled) 1f else 0.45f
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(View(context).apply {
                setBackgroundColor(ColorUtils.blendARGB(sheetText, sheetColor, 0.60f))
            }, LinearLayout.LayoutParams(dp(1), dp(14)).apply {
                marginStart = dp(5); marginEnd = dp(5)
            })
            // Each legal tag includes the string resource id, so the two links get different tags
            // for focus restoration; both are enabled only when legal content is ready.
            addView(action(getString(R.string.pro_terms), "pro-legal-${R.string.pro_terms}") {
                openLegal("https://vendor.example/app/terms/")
            }.apply { textSize = 11f; isEnabled = billing.legalReady },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, .8f))
            addView(label("·", 11f, sheetText))
            addView(action(getString(R.string.pro_privacy), "pro-legal-${R.string.pro_privacy}") {
                openLegal("https://vendor.example/app/privacy/")
            }.apply { textSize = 11f; isEnabled = billing.legalReady },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(4) })
        addView(label(getString(R.string.pro_sheet_compatibility), 10f, sheetMuted)
            .apply { gravity = Gravity.CENTER },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * If no app can open the link, the ActivityNotFoundException is swallowed and the tap does
     * nothing.
     */
    private fun openLegal(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: ActivityNotFoundException) {
        }
    }

    private fun form() {
        // The focus tag and scroll offset must be read from the old tree before setContentView
        // replaces it; on the first call there is no scroll view, so the value restored in
        // onCreate is kept.
        val focused = window.decorView.findFocus()?.tag
        window.decorView.findViewWithTag<ScrollView>("pro-offers-scroll")?.let {
            pageScroll = it.scrollY
        }
        val root = FrameLayout(this).apply {
            tag = "pro-page"; setBackgroundColor(Palette.background)
        }
        val outer = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val body = LinearLayout(this).apply {
            tag = "pro-main-layout"
            orientation = LinearLayout.VERTICAL
            // On screens 600dp or wider the content is centred vertically with a fixed 24dp gap;
            // on narrower ones the weighted gap pushes the sheet to the bottom.
            val wide = resources.configuration.screenWidthDp >= 600
            gravity = if (wide) Gravity.CENTER_VERTICAL else Gravity.TOP
            addView(hero())
            addView(View(context), LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(24), if (wide) 0f else 1f
            ))
            addView(sheet())
        }
        outer.addView(body, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT))
        val scroll = ScrollView(this).apply {
            tag = "pro-offers-scroll"
            isFillViewport = true
            isVerticalScrollBarEnabled = false
            addView(outer)
        }
        // Wide screens cap the page at 480dp, centred horizontally.
        root.addView(scroll, FrameLayout.LayoutParams(
            if (resources.configuration.screenWidthDp >= 600) dp(480) else ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL
        ))
        // Setting minimumHeight requests a new layout, so comparing first avoids a layout pass on
        // every change when the height is unchanged.
        scroll.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            // Le contenu occupe au moins toute la hauteur visible du défilement.
            if (body.minimumHeight != scroll.height) body.minimumHeight = scroll.height
        }
        // Pads the root by the system bar insets and returns the insets unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
            insets.getInsets(WindowInsetsCompat.Type.systemBars()).let {
                view.setPadding(it.left, it.top, it.right, it.bottom)
            }
            insets
        }
        setContentView(root)
        // The newly set root has not received insets yet, so they are requested explicitly.
        ViewCompat.requestApplyInsets(root)
        WindowCompat.getInsetsController(window, root).apply {
            // Dark bar icons are used on a light palette and light icons on a dark one.
            isAppearanceLightStatusBars = !Palette.dark
            isAppearanceLightNavigationBars = !Palette.dark
        }
        // The new root replaces the old one on every rebuild, so remote support and the lock's
        // protection are applied again each time.
        TvRemoteSupport.install(root)
        TvRemoteSupport.linkForm(root)
        lock.protectContent()
        // Posted so it runs after layout; before layout the content height is zero and scrollTo
        // would be clamped to the top.
        scroll.post { scroll.scrollTo(0, pageScroll) }
        // If no view in the new tree has the old tag, focus is left where it falls.
        focused?.let { root.findViewWithTag<View>(it)?.requestFocus() }
    }

    private fun showDemoFromForm() = PremiumRuntime.showDemo(this)

    private fun toggleTestProFromForm() {
        runCatching { GithubTestProAccess.setEnabled(this, !GithubTestProAccess.enabled(this)) }
            .onSuccess {
                finish()
            }
            .onFailure {
                Toast.makeText(
                    this, getString(R.string.github_test_pro_failed), Toast.LENGTH_LONG
                ).show()
            }
    }

    /**
     * Both texts carry the per-period price; a trial offer gets the renewal wording.
     */
    private fun disclosure(offer: ProOffer): String {
        return if (offer.hasTrial) getString(R.string.pro_renewal, offer.displayPrice)
        else getString(R.string.pro_no_trial, offer.displayPrice)
    }

    /**
     * Rechecks canBuy and the lock at tap time, since either can change after the button was
     * built; the confirmation screen receives the plan name under the "plan" extra.
     */
    private fun confirm(offer: ProOffer) {
        if (!billing.canBuy || lock.locked) return
        startActivity(
            Intent(this, ProConfirmationActivity::class.java)
                .putExtra("plan", offer.plan.name)
        )
    }

    /**
     * The live scroll view gives the current offset; pageScroll covers the case where no scroll
     * view is found.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("plan", selected.name)
        outState.putInt(
            "scroll",
            window.decorView.findViewWithTag<ScrollView>("pro-offers-scroll")?.scrollY ?: pageScroll
        )
        super.onSaveInstanceState(outState)
    }

    /**
     * Offers and status are refreshed on every resume; any change reaches the screen through the
     * observer set in onCreate.
     */
    override fun onResume() {
        super.onResume()
        if (::lock.isInitialized) lock.onForeground()
        billing.refresh()
    }

    override fun onStop() {
        if (::lock.isInitialized) lock.onBackground()
        super.onStop()
    }

    /**
     * Stops billing updates from rebuilding this activity after it is destroyed.
     */
    override fun onDestroy() {
        unsubscribe?.invoke()
        super.onDestroy()
    }

    /**
     * Draws four thin L-shaped brackets with rounded bends at the corners of its area, framing its
     * children.
     */
    private inner class HeroCorners : FrameLayout(this@PremiumAccessActivity) {
        private val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // An alpha of 105 out of 255 draws the lines at about 41% opacity.
            color = ColorUtils.setAlphaComponent(Palette.text, 105)
            style = Paint.Style.STROKE
            strokeWidth = dp(1).toFloat()
            strokeCap = Paint.Cap.ROUND
        }

        init {
            // Sans cela, un ViewGroup n'appelle pas onDraw.
            setWillNotDraw(false)
        }

        /**
         * Even indexes pick the left edge and odd ones the right; indexes 0 and 1 pick the top and
         * 2 and 3 the bottom. Each pass moves to its corner and mirrors the axes, so one top-left
         * path fits all four corners: index 3 translates to (width - inset, height - inset) and
         * scales by (-1, -1) for the bottom-right. Arms are 18dp with a 5dp rounded bend, and
         * save/restore keeps each transform from affecting the next.
         */
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val inset = dp(1).toFloat()
            val arm = dp(18).toFloat()
            val corner = dp(5).toFloat()
            repeat(4) { index ->
                canvas.save()
                canvas.translate(
                    if (index % 2 == 0) inset else width - inset,
                    if (index < 2) inset else height - inset
                )
                canvas.scale(if (index % 2 == 0) 1f else -1f, if (index < 2) 1f else -1f)
                canvas.drawPath(Path().apply {
                    moveTo(0f, arm); lineTo(0f, corner)
                    quadTo(0f, 0f, corner, 0f); lineTo(arm, 0f)
                }, ink)
                canvas.restore()
            }
        }
    }
}

/*
 * Builds, entirely in code, the screen that confirms one Pro plan before purchase, and rebuilds it
 * through render() whenever billing state changes, the app lock calls back, or the user switches
 * to the lifetime plan. The chosen plan comes from saved state first, then the launching intent,
 * then Annual, and it is saved again on rotation. The billing observer is registered in onCreate
 * and removed in onDestroy. The lock is notified on resume and stop, and it gates every action
 * button's taps.
 */
package com.fenberix.app

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import java.text.NumberFormat
import java.util.Currency

class ProConfirmationActivity : AppCompatActivity() {
    /**
     * Selected plan that render() uses to pick its offer; the lifetime upsell button reassigns it,
     * and onSaveInstanceState persists it under "plan".
     */
    private var plan = ProPlan.Annual
    private lateinit var lock: BiometricAppLock
    /**
     * Holds the removal callback returned by billing.observe so onDestroy can detach the observer.
     */
    private var unsubscribe: (() -> Unit)? = null
    /**
     * Re-read on every access; requireNotNull throws IllegalStateException if
     * PlayAccessController.instance is null.
     */
    private val billing get() = requireNotNull(PlayAccessController.instance).billing

    /**
     * Converts dp to pixels, truncating; at density 2.75, 8.dp() gives 22.
     */
    private fun Int.dp(): Int = (this * resources.displayMetrics.density).toInt()

    private fun text(value: String, size: Float = 14f, muted: Boolean = false): TextView =
        TextView(this).apply {
            text = value
            textSize = size
            setTextColor(if (muted) Palette.muted else Palette.text)
            setPadding(0, 8.dp(), 0, 8.dp())
        }

    /**
     * The tag stores the given id, and the lock is checked when the tap happens rather than when
     * the button is built.
     */
    private fun action(label: String, id: String, primary: Boolean = false, onTap: () -> Unit): Button =
        Button(this).apply {
            text = label
            tag = id
            isAllCaps = false
            textSize = 14f
            setTextColor(if (primary) Color.WHITE else Palette.text)
            background = GradientDrawable().apply {
                setColor(if (primary) Palette.accent else Color.TRANSPARENT)
                cornerRadius = 8.dp().toFloat()
            }
            minimumHeight = 48.dp()
            // Taps are ignored while the app lock is engaged.
            setOnClickListener { if (!lock.locked) onTap() }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The palette must be loaded before render() runs, since every view reads Palette colours;
        // night mode comes from the uiMode night mask.
        Appearance.loadPalette(
            getSharedPreferences("fenberix-settings", MODE_PRIVATE),
            resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        )
        // FLAG_SECURE keeps this window out of screenshots and screen recordings.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Draws edge to edge; the insets listener set in render() pads the page instead.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // A saved name wins over the intent extra, and any name valueOf rejects becomes Annual.
        // For example, a saved "Weekly" yields Annual without falling through to the intent.
        plan = savedInstanceState?.getString("plan")?.let {
            runCatching { ProPlan.valueOf(it) }.getOrDefault(ProPlan.Annual)
        } ?: intent.getStringExtra("plan")?.let {
            runCatching { ProPlan.valueOf(it) }.getOrDefault(ProPlan.Annual)
        } ?: ProPlan.Annual
        // The lock is assigned before observe and render, because action listeners read
        // lock.locked; its callback redraws the screen.
        lock = BiometricAppLock(this) { render() }
        // Skips redraws that arrive after the activity has started finishing or been destroyed.
        unsubscribe = billing.observe { if (!isFinishing && !isDestroyed) render() }
        render()
    }

    /**
     * Wraps the offer's formatted price in a per-month, per-year or one-time phrase chosen by the
     * offer's own plan.
     */
    private fun price(offer: ProOffer) = getString(
        when (offer.plan) {
            ProPlan.Monthly -> R.string.pro_per_month
            ProPlan.Annual -> R.string.pro_per_year
            ProPlan.Lifetime -> R.string.pro_once
        },
        offer.formattedPrice
    )

    /**
     * Builds a whole new view tree and replaces the content each time, so scroll position and
     * other view state reset on every call.
     */
    private fun render() {
        // Null when billing has no offer for the plan; then trial is false, the price row shows
        // the unavailable text and purchase is disabled.
        val offer = billing.offers.firstOrNull { it.plan == plan }
        val trial = offer?.hasTrial == true
        val page = LinearLayout(this).apply {
            tag = "pro-confirm-page"
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Palette.background)
            addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(ImageButton(context).apply {
                    tag = "pro-confirm-back"
                    setImageResource(R.drawable.ic_arrow_back)
                    setColorFilter(Palette.text)
                    setBackgroundColor(Color.TRANSPARENT)
                    contentDescription = getString(R.string.pro_change_plan)
                    setOnClickListener { finish() }
                }, LinearLayout.LayoutParams(48.dp(), 56.dp()))
                addView(text(getString(R.string.pro_buy_title), 16f).apply {
                    setTypeface(typeface, Typeface.BOLD)
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(BrandWordmarkView(context, 104), LinearLayout.LayoutParams(104.dp(), 32.dp()).apply {
                    marginEnd = 16.dp()
                })
            })
            addView(View(context).apply { setBackgroundColor(Palette.divider) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1.dp()))
            addView(ScrollView(context).apply {
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(24.dp(), 16.dp(), 24.dp(), 16.dp())
                    addView(text(getString(if (trial) R.string.pro_trial_detail else R.string.pro_title), 24f).apply {
                        setTypeface(typeface, Typeface.BOLD)
                    })
                    if (trial) addView(text(getString(R.string.pro_today), 15f, muted = true))
                    addView(LinearLayout(context).apply {
                        orientation = LinearLayout.VERTICAL
                        setPadding(12.dp(), 4.dp(), 12.dp(), 4.dp())
                        background = GradientDrawable().apply {
                            setColor(Palette.card)
                            setStroke(1.dp(), Palette.border)
                            cornerRadius = 8.dp().toFloat()
                        }
                        // Label on the left with weight 1, value right-aligned; a clickable row
                        // finishes the activity, returning to plan choice.
                        fun row(label: String, value: String, clickable: Boolean = false) = LinearLayout(context).apply {
                            gravity = Gravity.CENTER_VERTICAL
                            minimumHeight = 48.dp()
                            addView(text(label, 13f), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                            addView(text(value, 13f).apply { gravity = Gravity.END })
                            if (clickable) {
                                contentDescription = getString(R.string.pro_change_plan)
                                isFocusable = true
                                setOnClickListener { finish() }
                            }
                        }
                        // The plan row ends with "›" and is the only clickable row.
                        addView(row(getString(R.string.pro_plan_label), "${getString(
                            when (plan) {
                                ProPlan.Monthly -> R.string.pro_monthly
                                ProPlan.Annual -> R.string.pro_annual
                                ProPlan.Lifetime -> R.string.pro_lifetime
                            }
                        )} ›", clickable = true))
                        if (trial) {
                            // Trial is only true when offer is non-null, so requireNotNull here
                            // and the !! below do not throw. Zero is formatted in the offer's
                            // currency for the first configured locale.
                            addView(row(getString(R.string.pro_today_label), NumberFormat.getCurrencyInstance(resources.configuration.locales[0]).apply { currency = Currency.getInstance(requireNotNull(offer).currency) }.format(0L)))
                            addView(row(getString(R.string.pro_after_label), price(offer!!)))
                        } else {
                            // Without a trial, a single row shows the price, or the unavailable
                            // text when there is no offer.
                            addView(row(getString(R.string.pro_buy_title), offer?.let { price(it) } ?: getString(R.string.premium_price_unavailable)))
                        }
                    }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        topMargin = 16.dp()
                        bottomMargin = 16.dp()
                    })
                    // One row per newline-separated benefit line: index 0 gets the check icon, 1
                    // the PTZ icon, and every later line the views icon.
                    getString(R.string.pro_benefits).split("\n").forEachIndexed { index, line ->
                        addView(LinearLayout(context).apply {
                            gravity = Gravity.CENTER_VERTICAL
                            addView(ImageView(context).apply {
                                setImageResource(
                                    when (index) {
                                        0 -> R.drawable.ic_selection_check
                                        1 -> R.drawable.ic_pro_ptz
                                        else -> R.drawable.ic_pro_views
                                    }
                                )
                                setColorFilter(Palette.text)
                            }, LinearLayout.LayoutParams(24.dp(), 24.dp()).apply { marginEnd = 12.dp() })
                            addView(text(line, 13f), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                        })
                    }
                    // The order of the checks matters: a lifetime offer shows lifetime terms even
                    // if hasTrial is set, and only subscriptions get the renewal or no-trial text.
                    addView(text(
                        when {
                            offer == null -> getString(R.string.pro_unconfigured)
                            offer.plan == ProPlan.Lifetime -> getString(R.string.pro_lifetime_terms)
                            offer.hasTrial -> getString(R.string.pro_renewal, price(offer))
                            else -> getString(R.string.pro_no_trial, price(offer))
                        },
                        12f,
                        true
                    ).apply { setPadding(0, 20.dp(), 0, 12.dp()); tag = "pro-confirm-disclosure" })
                })
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(24.dp(), 8.dp(), 24.dp(), 8.dp())
                // Purchase is enabled only when billing can buy and an offer exists; disabled
                // buttons are dimmed to 0.45 alpha.
                addView(action(getString(R.string.pro_google_continue), "pro-confirm-purchase", primary = true) { offer?.let { billing.buy(this@ProConfirmationActivity, it) } }.apply {
                    isEnabled = billing.canBuy && offer != null
                    alpha = if (isEnabled) 1f else 0.45f
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 48.dp()))
                val lifetimeOffer = billing.offers.firstOrNull { it.plan == ProPlan.Lifetime }
                // Lifetime upsell appears only for subscription plans when a lifetime offer
                // exists; tapping it switches plan and redraws in place.
                if (plan != ProPlan.Lifetime && lifetimeOffer != null) {
                    addView(action(getString(R.string.pro_lifetime_cta, lifetimeOffer.formattedPrice), "pro-confirm-lifetime") {
                        plan = ProPlan.Lifetime
                        render()
                    }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 48.dp()))
                }
                addView(LinearLayout(context).apply {
                    // The terms and privacy links open through ACTION_VIEW; each tag embeds the
                    // label's resource id.
                    listOf(R.string.pro_terms to "https://legal.example/app/terms/", R.string.pro_privacy to "https://legal.example/app/privacy/").forEach { (label, url) ->
                        addView(action(getString(label), "pro-confirm-legal-$label") {
                            runCatching { startActivity(Intent(Intent.ACTION_VIEW, url.toUri())) }
                        }.apply {
                            textSize = 10f
                            // Both links stay disabled until billing.legalReady is true.
                            isEnabled = billing.legalReady
                            alpha = if (isEnabled) 1f else 0.45f
                        }, LinearLayout.LayoutParams(0, 48.dp(), 1f))
                    }
                })
            })
            // Pads the page by the system bar insets, which the window no longer applies itself.
            ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
                insets.getInsets(WindowInsetsCompat.Type.systemBars()).let {
                    view.setPadding(it.left, it.top, it.right, it.bottom)
                }
                insets
            }
        }
        setContentView(page)
        // A new page is created each render, so insets are requested again to run its listener.
        ViewCompat.requestApplyInsets(page)
        // Lock protection and TV remote support are reapplied to the freshly set page on every
        // render.
        lock.protectContent()
        TvRemoteSupport.install(page)
        // Uses dark bar icons on a light palette and light icons on a dark one.
        WindowCompat.getInsetsController(window, page).apply {
            isAppearanceLightStatusBars = !Palette.dark
            isAppearanceLightNavigationBars = !Palette.dark
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("plan", plan.name)
        super.onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
        // Guards against lock not yet being assigned; refresh() runs on every resume, and the
        // observer redraws when results arrive.
        if (::lock.isInitialized) lock.onForeground()
        billing.refresh()
    }

    override fun onStop() {
        // Tells the lock the app left the foreground, with the same initialization guard as
        // onResume.
        if (::lock.isInitialized) lock.onBackground()
        super.onStop()
    }

    override fun onDestroy() {
        // Detaches the billing observer so no redraw is attempted after destruction.
        unsubscribe?.invoke()
        super.onDestroy()
    }
}

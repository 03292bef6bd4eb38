/*
 * Runs a consent-gated native ad pipeline for each activity: a lifecycle-observing Host tracks
 * every activity, consent is gathered through the User Messaging Platform, MobileAds is
 * initialized on a worker thread, and Slot frames load and display native ads. Every outside
 * callback returns to the main thread through onMain and compares a captured generation or epoch
 * before acting, so results that arrive after a pause, a refresh or a newer request are dropped.
 * update() is the central resync: it cancels pending consent, clears every slot and re-renders any
 * open settings sheet. Each decision goes through an AdsRequestPolicy built by policy().
 */
package com.fenberix.app

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.android.libraries.ads.mobile.sdk.MobileAds
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import com.google.android.libraries.ads.mobile.sdk.common.VideoOptions
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig
import com.google.android.libraries.ads.mobile.sdk.nativead.MediaView
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoader
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoaderCallback
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdRequest
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import java.lang.ref.WeakReference
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicBoolean

internal class PublicAdsController : AdsRuntimeDelegate {
    private companion object {
        const val CONSENT_APP_ID = "ca-app-pub-0000000000000000~0000000000"
    }

    /**
     * Target for onMain when work comes from SDK callbacks or the worker thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Keyed by reference identity, so each activity instance gets its own Host even if two
     * activities compared equal; entries are removed only in Host.onDestroy.
     */
    private val hosts = IdentityHashMap<Activity, Host>()
    private var consent: ConsentInformation? = null
    @Volatile
    private var consentReady = false
    private var initialized = false
    @Volatile
    private var consentBusy = false
    private var privacyOptionsBusy = false
    private var consentAttempted = false
    private var consentInfoUpdated = false
    private var consentFailed = false
    private var initializationFailed = false
    /**
     * Bumped by every invalidation and every new consent request; callbacks capture a value and
     * act only while it still matches, e.g. a callback holding 6 is ignored once an invalidation
     * has raised the counter to 7.
     */
    private var consentGeneration = 0L
    /**
     * Cleared by update(), invalidateConsent() and Host.onPause(); the worker in initialize()
     * stops when it is false.
     */
    @Volatile
    private var initializationPermit = false
    /**
     * Prevents a second worker from starting; it goes back to false only when the worker gives up
     * before calling MobileAds.initialize.
     */
    private var initializationStarted = false
    /**
     * The host whose activity runs the current consent or privacy-options flow; pausing or
     * destroying that host fails the flow.
     */
    private var consentHost: Host? = null

    /**
     * On the main thread the action runs inline before the caller continues; from any other thread
     * it is queued, so it runs later.
     */
    private fun onMain(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
        } else {
            main.post { action() }
        }
    }

    /**
     * Ads are offered only outside demo and television modes and only for an activity that is
     * neither finishing nor destroyed.
     */
    private fun supported(activity: Activity): Boolean =
        !DemoMode.active &&
            !TelevisionMode.enabled(activity) &&
            !activity.isFinishing &&
            !activity.isDestroyed

    /**
     * Returns the cached Host, or creates one and registers it as a lifecycle observer.
     * Non-LifecycleOwner activities and already destroyed lifecycles get null, so no map entry is
     * created without an observer that will later remove it.
     */
    private fun host(activity: Activity): Host? {
        if (!supported(activity) || activity !is LifecycleOwner) return null
        if (activity.lifecycle.currentState == Lifecycle.State.DESTROYED) return null
        hosts[activity]?.let { return it }
        return Host(activity, activity).also {
            hosts[activity] = it
            activity.lifecycle.addObserver(it)
        }
    }

    /**
     * Snapshots the current state into an AdsRequestPolicy. With gatheringConsent true the EEA
     * consent check passes, so the consent flow can run before consent exists; otherwise consent
     * must be ready, no flow may be busy, and the stored ConsentInformation must allow ad
     * requests.
     */
    private fun policy(host: Host, gatheringConsent: Boolean = false) = AdsRequestPolicy(
        adsEnabled = BuildConfig.ADS_PUBLIC_SERVING_ENABLED,
        confirmedFree = PremiumRuntime.adsFreeConfirmed(),
        pro = PremiumRuntime.pro(),
        demo = DemoMode.active,
        television = TelevisionMode.enabled(host.activity),
        optedIn = optedIn(),
        consentAllowsAds = gatheringConsent || (consentReady && !consentBusy && consent?.canRequestAds() == true),
        foreground = host.resumed && !host.activity.isFinishing && !host.activity.isDestroyed,
    )

    // No ad slot is offered on any placement.
    override fun slot(activity: Activity, placement: String): View? {
        val onMainThread = Looper.myLooper() == Looper.getMainLooper()
        if (!onMainThread) return null
        return null
    }

    /**
     * Replaces any open sheet for this host with a fresh container and clears the signature, so
     * renderSettings() fills it from scratch.
     */
    override fun showSettings(activity: Activity) {
        onMain {
            val host = host(activity) ?: return@onMain
            host.dialog?.dismiss()
            val settings = LinearLayout(activity).apply {
                tag = "ads-settings"
                orientation = LinearLayout.VERTICAL
                setPadding(0, 0, 0, 0)
            }
            host.settings = settings
            host.settingsSignature = null
            val dialog = AdsPrivacySheet(activity, settings)
            // The old sheet's dismiss listener may run after the new sheet is stored; the identity
            // check keeps it from clearing the new sheet's fields.
            dialog.setOnDismissListener {
                if (host.dialog == dialog) {
                    host.settings = null
                    host.dialog = null
                }
            }
            renderSettings(host)
            dialog.show()
            host.dialog = dialog
            // Like any refresh, this also cancels pending consent and clears the slots.
            update()
        }
    }

    override fun refreshEligibility() {
        onMain { update() }
    }

    /**
     * Revokes the initialization permit first, so a worker that has not yet checked it gives up.
     */
    private fun update() {
        initializationPermit = false
        // Only a ready or in-flight consent is reset; after a failed gather neither flag is set,
        // so consentFailed and consentAttempted remain for the settings sheet.
        if (consentReady || consentBusy) invalidateConsent(failed = false)
        // Iterates over a copy of the hosts, then clears each slot and re-renders its sheet, which
        // is skipped when the signature is unchanged.
        hosts.values.toList().forEach {
            it.slot?.clear()
            renderSettings(it)
        }
    }

    /**
     * Clears every slot and re-renders each open sheet while keeping the current consent state.
     */
    private fun refreshViews() {
        hosts.values.toList().forEach {
            it.slot?.clear()
            renderSettings(it)
        }
    }

    /**
     * Raising the generation voids every pending consent callback. The failed flag sets both
     * consentFailed and consentAttempted, so a failure counts as an attempt while a plain reset
     * clears both. Slots are cleared because any shown ad depended on the old consent.
     */
    private fun invalidateConsent(failed: Boolean) {
        consentGeneration += 1L
        consentReady = false
        consentBusy = false
        consentHost = null
        privacyOptionsBusy = false
        consentFailed = failed
        consentAttempted = failed
        initializationPermit = false
        hosts.values.toList().forEach { it.slot?.clear() }
    }

    /**
     * Does nothing while a flow is busy or when policy forbids ads even with consent assumed.
     */
    private fun gatherConsent(host: Host) {
        if (consentBusy || !policy(host, gatheringConsent = true).allowed) return
        consentAttempted = true
        consentInfoUpdated = false
        consentBusy = true
        consentReady = false
        consentFailed = false
        consentHost = host
        // With the generation at 5 the token becomes 6; any later invalidation moves the counter
        // past 6, and this flow's callbacks then fail consentValid.
        val token = consentGeneration + 1L
        consentGeneration = token
        // Pausing or destroying the host raises its epoch, which rejects callbacks that arrive
        // afterwards.
        val hostEpoch = host.epoch
        val information = try {
            UserMessagingPlatform.getConsentInformation(host.activity.applicationContext)
        } catch (e: Exception) {
            invalidateConsent(failed = true)
            return
        }
        consent = information
        try {
            // The success callback loads and, when needed, shows the consent form; the failure
            // callback fails the gather. Both return to the main thread first.
            information.requestConsentInfoUpdate(
                host.activity,
                ConsentRequestParameters.Builder().build(),
                {
                    onMain {
                        if (!consentValid(token, this, hostEpoch, host)) {
                            failConsentGather(token, this)
                            return@onMain
                        }
                        // Marks the consent information as refreshed; this flag gates
                        // privacyOptions() and the privacy-options row.
                        consentInfoUpdated = true
                        try {
                            UserMessagingPlatform.loadAndShowConsentFormIfRequired(host.activity) { error ->
                                onMain {
                                    // A stale token, a changed epoch, a policy change or a form
                                    // error all end the flow as failed.
                                    if (!consentValid(token, this, hostEpoch, host) || error != null) {
                                        failConsentGather(token, this)
                                        return@onMain
                                    }
                                    consentBusy = false
                                    consentHost = null
                                    // Readiness comes from canRequestAds(), and consentFailed is
                                    // set to its opposite, so a completed flow that still forbids
                                    // ads shows as failed in the settings signature.
                                    val ready = information.canRequestAds()
                                    consentReady = ready
                                    consentFailed = !ready
                                    refreshViews()
                                }
                            }
                        } catch (e: Exception) {
                            failConsentGather(token, this)
                        }
                    }
                },
                { onMain { failConsentGather(token, this) } },
            )
        } catch (e: Exception) {
            failConsentGather(token, this)
        }
    }

    /**
     * All three must hold: no newer flow has started, the host has not paused since the request,
     * and policy still allows ads with consent assumed.
     */
    private fun consentValid(token: Long, controller: PublicAdsController, hostEpoch: Long, host: Host): Boolean =
        token == consentGeneration &&
            hostEpoch == host.epoch &&
            controller.policy(host, gatheringConsent = true).allowed

    /**
     * Stale tokens are ignored, so a late failure from an old flow cannot wipe out a newer one;
     * otherwise consent is invalidated as failed and the views are refreshed.
     */
    private fun failConsentGather(token: Long, controller: PublicAdsController) {
        if (token != consentGeneration) return
        invalidateConsent(failed = true)
        controller.update()
    }

    /**
     * Runs only when consent information exists and has been refreshed, no flow is busy, the host
     * is resumed and supported, ads-free is confirmed, the user is not pro, and the privacy
     * options are REQUIRED.
     */
    private fun privacyOptions(host: Host) {
        val information = consent ?: return
        if (!consentInfoUpdated || consentBusy || !host.resumed || !supported(host.activity) ||
            !PremiumRuntime.adsFreeConfirmed() || PremiumRuntime.pro() ||
            information.privacyOptionsRequirementStatus !=
            ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
        ) return
        invalidateConsent(failed = false)
        consentAttempted = true
        consentBusy = true
        consentHost = host
        privacyOptionsBusy = true
        // invalidateConsent() has already raised the generation, so the token is two past its
        // value on entry, e.g. 4 becomes 5 and the token is 6.
        val token = consentGeneration + 1L
        consentGeneration = token
        val hostEpoch = host.epoch
        try {
            UserMessagingPlatform.showPrivacyOptionsForm(host.activity) { error ->
                onMain {
                    // A superseded form result changes no state.
                    if (token != consentGeneration) return@onMain
                    // Repeats the entry conditions, because the user may have left or the premium
                    // state may have changed while the form was open.
                    val valid = hostEpoch == host.epoch &&
                        host.resumed &&
                        supported(host.activity) &&
                        PremiumRuntime.adsFreeConfirmed() &&
                        !PremiumRuntime.pro()
                    consentBusy = false
                    consentHost = null
                    privacyOptionsBusy = false
                    // Readiness also requires optedIn(), alongside a valid state, no form error
                    // and canRequestAds().
                    val ready = valid && error == null && optedIn() && information.canRequestAds()
                    consentReady = ready
                    // A denied canRequestAds() alone does not count as a failure here; only an
                    // invalid state or a form error does.
                    consentFailed = !valid || error != null
                    refreshViews()
                }
            }
        } catch (e: Exception) {
            invalidateConsent(failed = true)
            update()
        }
        refreshViews()
    }

    /**
     * Starts at most one worker, only when policy allows ads and the slot is attached. Host and
     * slot are held through weak references and MobileAds receives the application context, so the
     * worker does not keep the activity or view alive.
     */
    private fun initialize(host: Host, slot: Slot) {
        if (!policy(host).allowed || !slot.attached || initializationStarted) return
        initializationStarted = true
        val hostRef = WeakReference(host)
        val slotRef = WeakReference(slot)
        val generation = slot.generation
        val appContext = host.activity.applicationContext
        Thread({
            val currentHost = hostRef.get()
            val currentSlot = slotRef.get()
            // The worker checks everything again because state can change between scheduling and
            // running; the fields it reads from the worker thread are volatile.
            if (!initializationPermit || currentHost == null || !currentHost.resumed ||
                currentSlot == null || !currentSlot.attached ||
                currentSlot.generation != generation || !optedIn() || !consentReady ||
                consentBusy || !PremiumRuntime.adsFreeConfirmed() ||
                PremiumRuntime.pro() || DemoMode.active
            ) {
                // Resetting the flag on the main thread lets a later initialize() call try again.
                onMain { initializationStarted = false }
                return@Thread
            }
            try {
                // Initialization counts only when isInitialized reported true and the completion
                // callback has fired. Both paths call finishInitialization, and the atomics are
                // read later on the main thread, so whichever check runs last sees both set. For
                // example, if the callback fires first, success is still false and nothing
                // happens; the second call then finds both true.
                val success = AtomicBoolean(false)
                val finished = AtomicBoolean(false)
                fun finishInitialization() {
                    onMain {
                        if (success.get() && finished.get()) {
                            initialized = true
                            update()
                        }
                    }
                }
                MobileAds.initialize(
                    appContext,
                    InitializationConfig.Builder(CONSENT_APP_ID)
                        .disableMediationAdapterInitialization()
                        .build(),
                ) {
                    finished.set(true)
                    finishInitialization()
                }
                success.set(MobileAds.isInitialized)
                // On failure, initializationStarted stays set, so initialize() starts no further
                // worker.
                if (!success.get()) {
                    onMain {
                        initializationFailed = true
                        update()
                    }
                    return@Thread
                }
                finishInitialization()
            } catch (e: Exception) {
                onMain {
                    initializationFailed = true
                    update()
                }
            }
        }, "app-ads-init").start()
    }

    /**
     * One instance per activity. epoch is raised on pause and destroy to void callbacks captured
     * earlier, and slot, dialog and settings belong to this activity only.
     */
    private inner class Host(
        val activity: Activity,
        val owner: LifecycleOwner,
    ) : DefaultLifecycleObserver {
        var slot: Slot? = null
        var dialog: Dialog? = null
        var settings: LinearLayout? = null
        var settingsSignature: String? = null
        var epoch = 0L
        @Volatile
        var resumed = owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

        /**
         * update() re-renders this host's sheet so its buttons reflect the resumed state.
         */
        override fun onResume(owner: LifecycleOwner) {
            resumed = true
            update()
        }

        /**
         * Pausing voids pending callbacks through the epoch, revokes the initialization permit and
         * drops any shown ad. Consent fails only if this host runs the current flow.
         */
        override fun onPause(owner: LifecycleOwner) {
            resumed = false
            epoch += 1L
            initializationPermit = false
            slot?.clear()
            if (consentHost == this) {
                invalidateConsent(failed = true)
            }
        }

        /**
         * Full teardown: the sheet is dismissed, and the observer and the map entry are removed so
         * the activity is no longer referenced.
         */
        override fun onDestroy(owner: LifecycleOwner) {
            resumed = false
            epoch += 1L
            slot?.clear()
            slot = null
            if (consentHost == this) {
                invalidateConsent(failed = true)
            }
            dialog?.dismiss()
            owner.lifecycle.removeObserver(this)
            hosts.remove(activity)
        }
    }

    /**
     * A frame for one native ad that stays hidden until an ad is shown. generation rises on every
     * clear() to void pending loads, and attached mirrors window attachment for the worker thread.
     */
    private inner class Slot(
        val host: Host,
        val unitId: String,
    ) : FrameLayout(host.activity), View.OnAttachStateChangeListener {
        var attempted = false
        @Volatile
        var generation = 0L
        var ad: NativeAd? = null
        var adView: NativeAdView? = null
        @Volatile
        var attached = false

        init {
            tag = "ads-native-slot"
            visibility = View.GONE
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            addOnAttachStateChangeListener(this)
        }

        override fun onViewAttachedToWindow(v: View) {
            attached = true
            // Only the host's current slot triggers a refresh; a replaced slot stays idle.
            if (host.slot == this) update()
        }

        override fun onViewDetachedFromWindow(v: View) {
            attached = false
            clear()
        }

        /**
         * The generation is raised first so pending load callbacks no longer match. attempted is
         * reset to allow a fresh load, and each destroy runs inside runCatching so one that throws
         * does not stop the views from being removed.
         */
        fun clear() {
            generation += 1L
            attempted = false
            visibility = View.GONE
            runCatching { adView?.destroy() }
            adView = null
            runCatching { ad?.destroy() }
            ad = null
            removeAllViews()
        }

        /**
         * Allows one request per generation, and only for the host's current slot, after
         * initialization, while policy allows ads and the slot is attached.
         */
        fun load() {
            if (attempted || host.slot != this || !initialized || !policy(host).allowed || !attached) return
            attempted = true
            val token = generation
            // The callback holds the slot weakly so a pending request does not keep the view
            // alive.
            val weakSlot = WeakReference(this)
            val controller = this@PublicAdsController
            val request = NativeAdRequest.Builder(unitId, listOf(NativeAd.NativeAdType.NATIVE))
                .setVideoOptions(VideoOptions.Builder().setStartMuted(true).build())
                .build()
            try {
                NativeAdLoader.load(
                    request,
                    object : NativeAdLoaderCallback {
                        override fun onNativeAdLoaded(nativeAd: NativeAd) {
                            onMain {
                                val candidate = weakSlot.get()
                                // A loaded ad is destroyed if the slot is gone, has been replaced,
                                // or policy rejects its token, generation or attachment, so it is
                                // never left held by nothing.
                                if (candidate == null || candidate.host.slot != candidate ||
                                    !controller.policy(candidate.host).accepts(token, candidate.generation, candidate.attached)
                                ) {
                                    nativeAd.destroy()
                                    return@onMain
                                }
                                try {
                                    candidate.ad = nativeAd
                                    val view = controller.nativeView(candidate.host.activity, nativeAd)
                                    candidate.adView = view
                                    candidate.removeAllViews()
                                    candidate.addView(view)
                                    candidate.visibility = View.VISIBLE
                                } catch (e: Exception) {
                                    candidate.clear()
                                    candidate.attempted = true
                                }
                            }
                        }

                        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                            onMain {
                                val candidate = weakSlot.get() ?: return@onMain
                                // A failure reported after the slot was cleared belongs to an old
                                // request and is ignored.
                                if (token != candidate.generation) return@onMain
                                candidate.clear()
                                // Marking the slot attempted after clear() stops repeated loads
                                // until the slot is cleared again.
                                candidate.attempted = true
                            }
                        }
                    },
                )
            } catch (e: Exception) {
                clear()
                attempted = true
            }
        }
    }

    /**
     * Builds a vertical card with a label, icon, headline, advertiser, a 160dp media view, body
     * and action button. The asset views are assigned before registerNativeAd. On any exception
     * the view is destroyed and the error is rethrown, so the caller's catch clears the slot.
     */
    private fun nativeView(activity: Activity, ad: NativeAd): NativeAdView {
        val view = NativeAdView(activity)
        try {
            val layout = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(activity, 12), dp(activity, 32), dp(activity, 12), dp(activity, 12))
                background = GradientDrawable().apply {
                    setColor(Palette.card)
                    cornerRadius = dp(activity, 10).toFloat()
                }
            }
            view.addView(layout, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
            layout.addView(label(activity, activity.getString(R.string.ads_public_label), 12f))
            val headline = nativeAsset(activity, ad.headline, 16f).apply {
                setTypeface(typeface, android.graphics.Typeface.BOLD)
            }
            val advertiser = nativeAsset(activity, ad.advertiser, 12f)
            val body = nativeAsset(activity, ad.body, 14f)
            val icon = ImageView(activity).apply {
                setImageDrawable(ad.icon?.drawable)
                visibility = if (ad.icon == null) View.GONE else View.VISIBLE
            }
            val media = MediaView(activity).apply {
                minimumWidth = dp(activity, 120)
                minimumHeight = dp(activity, 120)
                setImageScaleType(ImageView.ScaleType.FIT_CENTER)
                setMediaContent(ad.mediaContent)
            }
            val action = Button(activity).apply {
                text = ad.callToAction
                isAllCaps = false
                minHeight = dp(activity, 48)
                visibility = if (ad.callToAction.isNullOrBlank()) View.GONE else View.VISIBLE
            }
            layout.addView(icon, LinearLayout.LayoutParams(dp(activity, 48), dp(activity, 48)))
            layout.addView(headline)
            layout.addView(advertiser)
            layout.addView(media, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 160)))
            layout.addView(body)
            layout.addView(action, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            view.headlineView = headline
            view.advertiserView = advertiser
            view.bodyView = body
            view.iconView = icon
            view.callToActionView = action
            view.registerNativeAd(ad, media)
        } catch (e: Exception) {
            view.destroy()
            throw e
        }
        return view
    }

    /**
     * A null value becomes an empty label, and null or blank text hides the view.
     */
    private fun nativeAsset(activity: Activity, value: String?, size: Float): TextView =
        label(activity, value ?: "", size).apply {
            visibility = if (value.isNullOrBlank()) View.GONE else View.VISIBLE
        }

    /**
     * Does nothing unless this host has an open sheet. The signature joins seven flags, for
     * example "false:true:false:true:false:false:true"; a refresh that produces the same string
     * keeps the existing rows.
     */
    private fun renderSettings(host: Host) {
        val layout = host.settings ?: return
        val required = consent?.privacyOptionsRequirementStatus == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
        val pro = PremiumRuntime.pro()
        val adsEnabled = policy(host).allowed
        // Rebuild the rows only when the visible state changes.
        val signature = "$consentBusy:$consentFailed:$initializationFailed:$required:$pro:$adsEnabled:${PremiumRuntime.adsFreeConfirmed()}"
        if (host.settingsSignature == signature) return
        host.settingsSignature = signature
        layout.removeAllViews()
        val ui = ConnectionFormUi(host.activity)
        layout.addView(label(host.activity, host.activity.getString(R.string.ads_public_detail), 14f))
        // Pro users see the no-ads text; everyone else sees the unavailable text.
        val statusText = when {
            pro -> host.activity.getString(R.string.ads_pro_no_ads)
            else -> host.activity.getString(R.string.ads_public_unavailable)
        }
        layout.addView(label(host.activity, statusText, 14f).apply {
            tag = "ads-status"
            accessibilityLiveRegion = android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE
        })
        // The privacy-options row appears only when consent marks it REQUIRED, and it is enabled
        // only after consent information has been refreshed with no flow busy.
        if (required) {
            renderAction(
                layout = layout,
                ui = ui,
                host = host,
                controller = this,
                label = R.string.ads_privacy_options,
                tag = "ads-privacy-options",
                enabled = consentInfoUpdated && !consentBusy && PremiumRuntime.adsFreeConfirmed() && !pro,
            ) { privacyOptions(host) }
        }
        val uri = Uri.parse("https://app.example/app/privacy/")
        // The row is enabled only for an https URI that has a non-blank host and no user info.
        val hasValidUri = uri.scheme == "https" &&
            !uri.host.isNullOrBlank() &&
            uri.userInfo.isNullOrBlank()
        renderAction(
            layout = layout,
            ui = ui,
            host = host,
            controller = this,
            label = R.string.ads_privacy_policy,
            tag = "ads-privacy-policy",
            enabled = hasValidUri,
        ) {
            // runCatching keeps a missing browser or other start failure from crashing the sheet.
            runCatching {
                host.activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
        }
    }

    /**
     * Builds one shield-icon navigation row. The click handler checks the host's resumed state
     * when tapped, not when built, and disabled rows are dimmed to 45% opacity.
     */
    private fun renderAction(
        layout: LinearLayout,
        ui: ConnectionFormUi,
        host: Host,
        controller: PublicAdsController,
        label: Int,
        tag: String,
        enabled: Boolean = true,
        action: () -> Unit,
    ) {
        val row = ui.navigation(host.activity.getString(label), R.drawable.ic_ha_shield) {
            if (host.resumed && enabled) action()
        }
        row.tag = tag
        row.isEnabled = enabled
        row.alpha = if (enabled) 1f else .45f
        row.background = GradientDrawable().apply {
            setColor(Palette.surface)
            cornerRadius = dp(host.activity, 14).toFloat()
            setStroke(dp(host.activity, 1), Palette.border)
        }
        row.setPadding(dp(host.activity, 14), dp(host.activity, 8), dp(host.activity, 14), dp(host.activity, 8))
        layout.addView(
            row,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(host.activity, 6) },
        )
    }

    /**
     * A plain start-aligned text row with 4dp of vertical padding in the palette's text color.
     */
    private fun label(context: Context, value: String, size: Float): TextView =
        TextView(context).apply {
            text = value
            textSize = size
            setTextColor(Palette.text)
            gravity = Gravity.START
            setPadding(0, dp(context, 4), 0, dp(context, 4))
        }

    /**
     * Scales by screen density and truncates, e.g. 12dp at density 2.75 gives 33 pixels.
     */
    private fun dp(context: Context, value: Int): Int =
        (value * context.resources.displayMetrics.density).toInt()

    // Public ads are never opted in.
    private fun optedIn(): Boolean = false
}

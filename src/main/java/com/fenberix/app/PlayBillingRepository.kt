/*
 * Wraps the RevenueCat Purchases SDK to track a Play Store pro entitlement, load lifetime, monthly
 * and annual offers, and run purchases and restores, exposing derived flags and a status to UI
 * observers. Customer info received from the update listener, refreshes, purchases and restores
 * passes through applyInfo, which drops older snapshots, rebuilds the entitlement, reports
 * verified state to the startup policy, recomputes status and notifies listeners. Offerings are
 * fetched only after loadOffers sets offersRequested, and they are filtered into per-plan
 * selections that buy depends on. The shared flags busy, offeringsInFlight and
 * offeringsRecoveryPending keep requests from overlapping and queue an offerings retry after
 * network recovery or a finished transaction.
 */
package com.fenberix.app

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.revenuecat.purchases.CacheFetchPolicy
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.EntitlementVerificationMode
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.PeriodType
import com.revenuecat.purchases.ProductType
import com.revenuecat.purchases.PurchaseParams
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.PurchasesErrorCode
import com.revenuecat.purchases.Store
import com.revenuecat.purchases.interfaces.PurchaseCallback
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback
import com.revenuecat.purchases.interfaces.UpdatedCustomerInfoListener
import com.revenuecat.purchases.models.StoreProduct
import com.revenuecat.purchases.models.StoreTransaction
import com.revenuecat.purchases.models.SubscriptionOption
import java.net.URI
import java.util.Locale

class PlayBillingRepository(private val app: Application) {
    /**
     * The option is null only for the lifetime in-app product, which makes buy purchase the
     * product itself instead of a subscription option.
     */
    private data class Selection(
        val offer: ProOffer,
        val product: StoreProduct,
        val option: SubscriptionOption?,
    )

    /**
     * Its answers decide whether to configure at construction, whether an offers session or a
     * transaction may start, and it receives the verified entitlement state.
     */
    private val startup = proBillingStartPolicy(app)
    /**
     * Held as function values so the SDK calls sit behind one seam; each caller invokes them only
     * after configuration succeeded.
     */
    private var customerInfoLoader: (CacheFetchPolicy, ReceiveCustomerInfoCallback) -> Unit =
        { policy, callback -> Purchases.sharedInstance.getCustomerInfo(policy, callback) }
    private var restoreLoader: (ReceiveCustomerInfoCallback) -> Unit =
        { callback -> Purchases.sharedInstance.restorePurchases(callback) }
    private var offeringsLoader: (ReceiveOfferingsCallback) -> Unit =
        { callback -> Purchases.sharedInstance.getOfferings(callback) }

    /**
     * changed() posts here, so listeners always run on the main thread even when SDK callbacks
     * arrive elsewhere.
     */
    private val main = Handler(Looper.getMainLooper())
    private val listeners = mutableSetOf<() -> Unit>()
    private var selections: Map<ProPlan, Selection> = emptyMap()
    var configured = false
        private set
    var busy = false
        private set
    private var offeringsInFlight = false
    /**
     * Request date in epoch millis of the newest applied customer info; at 0 the five-minute
     * freshness check in adsFreeConfirmed fails.
     */
    private var latestInfoAt = 0L
    /**
     * Set when an offerings fetch is owed but could not start or was already running; failed
     * fetches and finished purchases or restores retry while it stays set.
     */
    private var offeringsRecoveryPending = false
    private var offersRequested = false
    /**
     * elapsedRealtime of a purchase that granted access, read once by consumePurchaseCompletion.
     */
    private var purchaseCompletionAt: Long? = null

    private val infoRefresh = ProInfoRefreshPolicy()

    /**
     * Evaluated once at construction, and both canBuy and canLoadOffers require it.
     */
    val legalReady = validLegalUrl("https://pictureapp.example/app/terms/") &&
        validLegalUrl("https://pictureapp.example/app/privacy/")
    var entitlement: ProEntitlement? = null
        private set
    var status: PremiumBillingStatus = PremiumBillingStatus.Disabled
        private set

    private var freeInfoConfirmed = false
    /**
     * Set when a purchase or restore begins and kept until its outcome is known, so
     * adsFreeConfirmed stays false in between.
     */
    private var adsPurchaseUncertain = false
    private var adsRestoreUncertain = false

    // The free tier counts as confirmed only for verified customer info fetched within the last five minutes.
    fun adsFreeConfirmed(): Boolean =
        freeInfoConfirmed && !adsPurchaseUncertain && !adsRestoreUncertain &&
            configured && !busy && entitlement == null &&
            System.currentTimeMillis() - latestInfoAt in 0..300_000L &&
            status != PremiumBillingStatus.Pending

    /**
     * mutableMapOf keeps insertion order, so offers appear in the order refreshOfferings first
     * added each plan.
     */
    val offers: List<ProOffer>
        get() = selections.values.map { it.offer }
    /**
     * Blocked while a payment is pending or access is already purchased.
     */
    val canBuy: Boolean
        get() = configured && legalReady && !busy && selections.isNotEmpty() && status !in
            setOf(PremiumBillingStatus.Pending, PremiumBillingStatus.Purchased)
    /**
     * Does not require configuration, because loadOffers and restore configure lazily.
     */
    val canLoadOffers: Boolean
        get() = legalReady && !busy && BuildConfig.REVENUECAT_GOOGLE_KEY.startsWith("goog_")

    init {
        // Without a resume hint the SDK stays unconfigured until loadOffers or restore.
        if (startup.resumeAtStartup) configure()
    }

    /**
     * Returns at once when already configured; a key without the prefix or any exception from the
     * SDK leaves configured false, so a later call tries again.
     */
    private fun configure(): Boolean {
        if (configured) return true
        if (!BuildConfig.REVENUECAT_GOOGLE_KEY.startsWith("goog_")) return false
        configured = runCatching {
            // INFORMATIONAL verification returns results with a verification result instead of
            // failing them, which is why applyInfo checks isVerified itself.
            Purchases.configure(
                PurchasesConfiguration.Builder(app, BuildConfig.REVENUECAT_GOOGLE_KEY)
                    .automaticDeviceIdentifierCollectionEnabled(false)
                    .diagnosticsEnabled(false)
                    .entitlementVerificationMode(EntitlementVerificationMode.INFORMATIONAL)
                    .build(),
            )
            true
        }.getOrDefault(false)
        if (configured) {
            // Pushed updates take the same path as fetched ones, so applyInfo's date check
            // discards any that are older than what is already applied.
            Purchases.sharedInstance.updatedCustomerInfoListener = UpdatedCustomerInfoListener {
                applyInfo(it)
            }
            refresh()
        }
        return configured
    }

    fun loadOffers() {
        if (!canLoadOffers) return
        if (!startup.beginOffersSession()) {
            status = PremiumBillingStatus.Unavailable
            changed()
            return
        }
        // Set before configure, so the refresh that a first configuration triggers already
        // includes the offerings fetch; offeringsInFlight stops the second refresh from starting
        // another.
        offersRequested = true
        if (configure()) refresh()
        changed()
    }

    /**
     * A fetch already in flight still completes and replaces selections.
     */
    fun leaveOffers() {
        offersRequested = false
        cancelOfferRecovery()
    }

    /**
     * Returns null before configuration, when the SDK throws, or when the ID is blank.
     */
    fun supportIdentifier(): String? {
        if (!configured) return null
        return runCatching {
            Purchases.sharedInstance.appUserID.takeIf { it.isNotBlank() }
        }.getOrNull()
    }

    /**
     * The returned closure removes the listener; adding the same lambda twice keeps one entry.
     */
    fun observe(listener: () -> Unit): () -> Unit {
        listeners += listener
        return { listeners -= listener }
    }

    /**
     * Iterates a copy, so a listener that unsubscribes during dispatch does not modify the set
     * being iterated.
     */
    private fun changed() = main.post { listeners.toList().forEach { it() } }

    private fun applyInfo(info: CustomerInfo, currentSince: Long? = null) {
        // Equal dates still apply. With latestInfoAt at 1000, info dated 900 is dropped and info
        // dated 1000 is reapplied.
        if (info.requestDate.time < latestInfoAt) return
        latestInfoAt = info.requestDate.time
        val liveEntitlement = info.entitlements["fenberix_pro"]
        // Free access counts as confirmed only when no active pro entitlement exists and the whole
        // entitlement set is verified.
        freeInfoConfirmed = (liveEntitlement == null || !liveEntitlement.isActive) &&
            info.entitlements.verification.isVerified
        // The base product ID is taken before ':', so "fenberix_premium:annual" matches
        // "fenberix_premium"; inactive, non-Play, unknown or unverified entitlements leave
        // entitlement null.
        entitlement = liveEntitlement
            ?.takeIf { current ->
                current.isActive &&
                    current.store == Store.PLAY_STORE &&
                    current.productIdentifier.substringBefore(":") in setOf(
                        "fenberix_premium",
                        "fenberix_full_unlock",
                    ) &&
                    current.verification.isVerified &&
                    info.entitlements.verification.isVerified
            }
            ?.let {
                verifiedStoreEntitlement(
                    requestDate = info.requestDate.time,
                    expiresAt = it.expirationDate?.time,
                    trial = it.periodType == PeriodType.TRIAL,
                )
            }
        // Unverified info never reaches the startup policy; current is true only when the caller
        // passed a start time and this info was requested at or after it.
        if (info.entitlements.verification.isVerified) {
            startup.verifiedState(
                active = entitlement != null,
                pending = adsPurchaseUncertain || adsRestoreUncertain ||
                    status == PremiumBillingStatus.Pending,
                current = currentSince != null &&
                    info.requestDate.time >= currentSince,
            )
        }
        updateCatalogueStatus()
        changed()
    }

    fun checkAccess() {
        val hasPro = FreemiumAccess(privateBuild = false, entitlement = entitlement)
            .hasPro(System.currentTimeMillis())
        // Purchased falls back to Ready or Unavailable once access lapses; other statuses stay
        // unless access is now granted.
        val resolved = when {
            hasPro -> PremiumBillingStatus.Purchased
            status == PremiumBillingStatus.Purchased ->
                if (selections.isNotEmpty()) PremiumBillingStatus.Ready else PremiumBillingStatus.Unavailable
            else -> status
        }
        if (resolved != status) {
            status = resolved
            changed()
        }
        // The refresh policy uses the monotonic clock, while entitlement expiry is checked against
        // wall time.
        val now = SystemClock.elapsedRealtime()
        infoRefresh.observe(entitlement != null, hasPro, now)
        if (infoRefresh.needsCurrent(now)) refreshCustomerInfo(force = true)
    }

    private fun refreshCustomerInfo(force: Boolean) {
        // Skipped while a purchase or restore is busy, so a fetch cannot race its result.
        if (!configured || busy) return
        if (!infoRefresh.begin(force, SystemClock.elapsedRealtime())) return
        val requestedAt = System.currentTimeMillis()
        // A forced call, or a resumed start with no entitlement yet, bypasses the cache; other
        // calls accept cached info that is not stale.
        val current = force || (startup.resumeAtStartup && entitlement == null)
        val policy = if (current) {
            CacheFetchPolicy.FETCH_CURRENT
        } else {
            CacheFetchPolicy.NOT_STALE_CACHED_OR_CURRENT
        }
        customerInfoLoader(
            policy,
            object : ReceiveCustomerInfoCallback {
            override fun onReceived(customerInfo: CustomerInfo) {
                infoRefresh.finished()
                // Only current fetches pass their start time, letting applyInfo report the state
                // to the startup policy as current.
                applyInfo(customerInfo, requestedAt.takeIf { current })
            }
            override fun onError(error: PurchasesError) {
                // A failed fetch withdraws ads-free confirmation but keeps the last entitlement
                // and status.
                freeInfoConfirmed = false
                infoRefresh.finished()
                changed()
            }
            },
        )
    }

    fun refresh() {
        checkAccess()
        if (!configured || busy) return
        // Forces a current fetch when the policy asks for one or when the stored entitlement no
        // longer grants access, such as after it expires.
        val mustRefresh = infoRefresh.needsCurrent(SystemClock.elapsedRealtime()) ||
            (entitlement != null &&
                !FreemiumAccess(privateBuild = false, entitlement = entitlement)
                    .hasPro(System.currentTimeMillis()))
        refreshCustomerInfo(force = mustRefresh)
        refreshOfferings()
    }

    private fun refreshOfferings() {
        if (!configured || !offersRequested || busy || offeringsInFlight) return
        offeringsInFlight = true
        // Starting a fetch satisfies a pending retry, so a failure retries at most once unless
        // recovery is requested again.
        offeringsRecoveryPending = false
        offeringsLoader(
            object : ReceiveOfferingsCallback {
            override fun onReceived(offerings: Offerings) {
                val next = mutableMapOf<ProPlan, Selection>()
                // Only the current offering counts; with none, selections end up empty and status
                // Unavailable.
                offerings.current?.availablePackages?.forEach { pack ->
                    val product = pack.product
                    when {
                        product.type == ProductType.INAPP &&
                            product.id == "fenberix_full_unlock" ->
                            next[ProPlan.Lifetime] = selection(ProPlan.Lifetime, product, null)
                        product.type == ProductType.SUBS &&
                            product.id.substringBefore(":") == "fenberix_premium" -> {
                            // Keeps options whose base plan ID before ':' is monthly or annual and
                            // that are the base plan or a seven-day trial, so "monthly:promo" with
                            // another intro offer is dropped.
                            val accepted = product.subscriptionOptions.orEmpty().filter {
                                it.id.substringBefore(":") in setOf("monthly", "annual") &&
                                    (it.isBasePlan || it.sevenDayTrial)
                            }
                            listOf(ProPlan.Monthly, ProPlan.Annual).forEach { plan ->
                                val planID = if (plan == ProPlan.Monthly) "monthly" else "annual"
                                val planOptions = accepted.filter { it.id.substringBefore(":") == planID }
                                // Prefer the seven-day trial offer, fall back to the plain base plan.
                                val selected = planOptions.firstOrNull { it.sevenDayTrial }
                                    ?: planOptions.firstOrNull { it.isBasePlan }
                                // A plan with no acceptable option is left out of the catalogue.
                                selected?.let { next[plan] = selection(plan, product, it) }
                            }
                        }
                    }
                }
                offeringsInFlight = false
                offeringsRecoveryPending = false
                selections = next
                updateCatalogueStatus()
                changed()
            }
            override fun onError(error: PurchasesError) {
                offeringsInFlight = false
                // Clears selections so offers from an earlier fetch cannot be bought after a
                // failure.
                selections = emptyMap()
                updateCatalogueStatus()
                changed()
                if (offeringsRecoveryPending) refreshOfferings()
            }
            },
        )
    }

    private val SubscriptionOption.sevenDayTrial: Boolean
        get() = pricingPhases.size == 2 && freePhase?.billingPeriod?.iso8601 in setOf("P7D", "P1W") &&
            freePhase?.billingCycleCount == 1

    private fun selection(
        plan: ProPlan,
        product: StoreProduct,
        option: SubscriptionOption?,
    ): Selection {
        // Subscriptions show the recurring price after any trial; the lifetime product shows its
        // single price.
        val price = option?.fullPricePhase?.price ?: product.price
        return Selection(
            ProOffer(
                plan = plan,
                formattedPrice = price.formatted,
                priceMicros = price.amountMicros,
                currency = price.currencyCode,
                eligibleSevenDayTrial = option?.sevenDayTrial == true,
            ),
            product,
            option,
        )
    }

    fun buy(activity: Activity, displayedOffer: ProOffer) {
        val selection = selections[displayedOffer.plan] ?: return
        // The offer must equal the current selection, so a price or trial change since the offer
        // was shown rejects the purchase.
        if (!canBuy || selection.offer != displayedOffer) return
        if (!startup.beginTransaction()) {
            status = PremiumBillingStatus.Unavailable
            changed()
            return
        }
        // busy also blocks customer-info and offerings fetches until the callback clears it.
        freeInfoConfirmed = false
        adsPurchaseUncertain = true
        busy = true
        changed()
        val params = selection.option
            ?.let { PurchaseParams.Builder(activity, it).build() }
            ?: PurchaseParams.Builder(activity, selection.product).build()
        Purchases.sharedInstance.purchase(
            params,
            object : PurchaseCallback {
            override fun onCompleted(storeTransaction: StoreTransaction, customerInfo: CustomerInfo) {
                adsPurchaseUncertain = false
                busy = false
                // applyInfo runs first so completePurchase checks the entitlement this purchase
                // produced.
                applyInfo(customerInfo)
                completePurchase()
            }
            override fun onError(error: PurchasesError, userCancelled: Boolean) {
                busy = false
                // Only a cancellation settles the uncertainty; other errors, including pending
                // payments, leave adsFreeConfirmed false.
                if (userCancelled) adsPurchaseUncertain = false
                status = when {
                    userCancelled -> PremiumBillingStatus.Cancelled
                    error.code == PurchasesErrorCode.PaymentPendingError -> PremiumBillingStatus.Pending
                    else -> PremiumBillingStatus.Unavailable
                }
                changed()
                // After a cancellation, fetches current info so free access can be confirmed
                // again.
                if (userCancelled) refreshCustomerInfo(force = true)
                if (offeringsRecoveryPending) refreshOfferings()
            }
            },
        )
    }

    private fun updateCatalogueStatus() {
        // Access takes precedence, then a sticky Pending, then the catalogue; a Cancelled status
        // becomes Ready or Unavailable here.
        status = when {
            FreemiumAccess(privateBuild = false, entitlement = entitlement)
                .hasPro(System.currentTimeMillis()) -> PremiumBillingStatus.Purchased
            status == PremiumBillingStatus.Pending -> PremiumBillingStatus.Pending
            selections.isNotEmpty() -> PremiumBillingStatus.Ready
            else -> PremiumBillingStatus.Unavailable
        }
    }

    private fun completePurchase() {
        val hasAccess = FreemiumAccess(
            privateBuild = false,
            entitlement = entitlement,
        ).hasPro(System.currentTimeMillis())
        // The time is recorded only when the purchase actually granted access.
        if (hasAccess) purchaseCompletionAt = SystemClock.elapsedRealtime()
        if (offeringsRecoveryPending) refreshOfferings()
        changed()
    }

    /**
     * One-shot: the timestamp is cleared on read. Completion at 10_000 read at 75_000 gives 65_000
     * elapsed and returns false.
     */
    fun consumePurchaseCompletion(): Boolean {
        val startedAt = purchaseCompletionAt ?: return false
        purchaseCompletionAt = null
        val elapsed = SystemClock.elapsedRealtime() - startedAt
        return elapsed in 0..60_000L &&
            FreemiumAccess(privateBuild = false, entitlement = entitlement)
                .hasPro(System.currentTimeMillis())
    }

    fun recoverAfterNetwork() {
        // Acts only when there are no offers or a fetch is running; in the running case the fetch
        // does not restart and the flag makes a failure retry.
        if (selections.isEmpty() || offeringsInFlight) {
            offeringsRecoveryPending = true
            refreshOfferings()
        }
    }

    fun cancelOfferRecovery() {
        offeringsRecoveryPending = false
    }

    fun restore() {
        // Uses canLoadOffers rather than canBuy, so restore works without a loaded catalogue or an
        // existing configuration.
        if (!canLoadOffers) return
        if (!startup.beginTransaction()) {
            status = PremiumBillingStatus.Unavailable
            changed()
            return
        }
        freeInfoConfirmed = false
        adsRestoreUncertain = true
        if (!configure()) {
            // A configuration failure settles the restore uncertainty but leaves free access
            // unconfirmed.
            adsRestoreUncertain = false
            changed()
            return
        }
        val requestedAt = System.currentTimeMillis()
        busy = true
        changed()
        restoreLoader(
            object : ReceiveCustomerInfoCallback {
            override fun onReceived(customerInfo: CustomerInfo) {
                // An unverified restore result keeps the uncertainty, so ads-free stays
                // unconfirmed.
                adsRestoreUncertain = !customerInfo.entitlements.verification.isVerified
                busy = false
                // The start time lets the startup policy treat this result as current.
                applyInfo(customerInfo, currentSince = requestedAt)
                if (offeringsRecoveryPending) refreshOfferings()
            }
            override fun onError(error: PurchasesError) {
                freeInfoConfirmed = false
                busy = false
                status = PremiumBillingStatus.Unavailable
                changed()
                if (offeringsRecoveryPending) refreshOfferings()
            }
            },
        )
    }

    companion object {
        // Accepts only plain https links on the app's own hosts with a non-root path.
        private fun validLegalUrl(value: String): Boolean = runCatching {
            // A malformed string throws here and a missing host throws at lowercase, and
            // runCatching turns both into false.
            val uri = URI(value)
            val allowed = setOf(
                "pictureapp.example",
                "www.pictureapp.example",
                "pictureapp-alt.example",
                "www.pictureapp-alt.example",
            )
            // Port -1 means none is given; the path length check rejects both an empty path and
            // "/".
            uri.scheme.equals("https", ignoreCase = true) &&
                uri.rawUserInfo == null &&
                uri.port in setOf(-1, 443) &&
                uri.host.lowercase(Locale.ROOT) in allowed &&
                uri.path.orEmpty().length > 1
        }.getOrDefault(false)
    }
}

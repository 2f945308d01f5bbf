/*
 * Presents marketing campaigns found by the campaign manager for game events, and turns each one
 * into an action: a review prompt, a subscription screen or purchase, an interstitial, a
 * cross-promotion popup, an in-app offer, or a banner event. presentCampaign looks up the campaign
 * for an event and picks a handler by campaign type, and some handlers call presentCampaign again
 * for follow-up events such as PROMO_CLOSED or INTER_FAILED. init must run with the current
 * activity before handlers can show UI, since most of them read the weakly held activity and
 * return early when it is gone. Banner and pause-banner requests are pushed through subjects for
 * UI code to observe, and purchase results are matched back to the offered product.
 */
package com.obnenor.merge.campaigns

import android.annotation.SuppressLint
import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.obnenor.billing.client.BillingManager
import com.obnenor.billing.model.Purchase
import com.obnenor.gandalf.CampaignManager
import com.obnenor.gandalf.crosspromotion.CrossPromotionLauncher
import com.obnenor.gandalf.model.BannerCampaign
import com.obnenor.gandalf.model.Campaign
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.gandalf.model.InAppCampaign
import com.obnenor.gandalf.model.InterstitialCampaign
import com.obnenor.gandalf.model.LtoInfo
import com.obnenor.gandalf.model.Product
import com.obnenor.gandalf.model.PromoApp
import com.obnenor.gandalf.model.PromoCampaign
import com.obnenor.gandalf.model.PromoLink
import com.obnenor.gandalf.model.RateReviewCampaign
import com.obnenor.gandalf.model.SubscriptionCampaign
import com.obnenor.gandalf.model.internal.CustomCreative
import com.obnenor.gandalf.model.internal.ImageCreative
import com.obnenor.gandalf.model.internal.SystemAlertCreative
import com.obnenor.gandalf.popup.CampaignListener
import com.obnenor.gandalf.popup.CampaignPopup
import com.obnenor.gandalf.utils.extensions.parseJson
import com.obnenor.merge.ads.ActivityScoped
import com.obnenor.merge.ads.InterController
import com.obnenor.merge.analytics.AnalyticsTracker
import com.obnenor.merge.campaigns.model.InAppContext
import com.obnenor.merge.campaigns.model.PromoScreen
import com.obnenor.merge.campaigns.model.TrialInfo
import com.obnenor.merge.common.navigation.AppRouter
import com.obnenor.merge.common.navigation.Screens
import com.obnenor.merge.prefs.GamePrefs
import com.obnenor.merge.remoteconfig.RemoteConfig
import com.obnenor.merge.debug.flags.DebugFlags
import com.obnenor.merge.game.decks.RefillQueue
import com.obnenor.merge.game.increase.IncreaseDialog
import com.obnenor.merge.game.wheel.FreeWheelSpinsDialog
import com.obnenor.merge.game.wheel.model.WheelPrize
import com.obnenor.merge.pause.PauseBannerData
import com.obnenor.merge.premium.subscription.SubscriptionController
import com.obnenor.merge.promo.BoosterPromoDialog
import com.obnenor.merge.review.RateReviewDialog
import com.obnenor.merge.review.RateReviewManager
import com.obnenor.merge.store.InAppManager
import com.obnenor.merge.store.dialog.PurchaseResultDialog
import com.obnenor.merge.store.model.InAppProduct
import com.obnenor.merge.store.model.InAppProductItem
import com.obnenor.merge.store.model.ProductType
import com.obnenor.merge.store.model.SubscriptionProduct
import com.obnenor.merge.tracking.SessionCounter
import com.obnenor.merge.animation.loadInAppProduct
import com.obnenor.merge.animation.observeOnMainThread
import com.obnenor.merge.animation.openUrl
import com.google.gson.Gson
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.PublishSubject
import timber.log.Timber
import java.lang.ref.WeakReference

/**
 * Bound to one activity through ActivityScoped. Each collaborator is injected, so this class holds
 * only the activity reference, two event subjects and the disposables for pending purchase and
 * review flows.
 */
class CampaignsManager(
    private val gandalf: CampaignManager,
    private val router: AppRouter,
    private val gandalfAnalytics: CampaignTracker,
    private val rateReviewManager: RateReviewManager,
    private val interController: InterController,
    private val premiumController: SubscriptionController,
    private val inAppManager: InAppManager,
    private val generalPrefs: GamePrefs,
    private val sessionCounter: SessionCounter,
    private val gson: Gson,
    private val campaignsPresenter: CampaignPopup,
    private val refillAnimationController: RefillQueue,
    private val tweaks: DebugFlags,
    private val remoteConfig: RemoteConfig,
    private val analytics: AnalyticsTracker
) : ActivityScoped() {

    /**
     * Weak, so this manager never keeps a destroyed activity alive. Handlers read it with get()
     * and quietly stop when it returns null, for example before init or after onDestroy.
     */
    private var activityRef = WeakReference<AppCompatActivity>(null)
    /**
     * PublishSubject does not replay, so a banner request made before anyone subscribes to
     * observeBannerEvents is lost.
     */
    private val showBannerSubject = PublishSubject.create<Unit>()
    /**
     * Also non-replaying: pause-banner data pushed while no observer is attached is dropped.
     */
    private val pauseBannerDataSubject = PublishSubject.create<PauseBannerData>()

    /**
     * Holds at most one pending purchase-success listener. Each new purchase request disposes the
     * previous listener before subscribing, so only the latest offer can grant its product.
     */
    private var inAppPurchaseDisposable: Disposable? = null
    /**
     * Replaced the same way on each review request, so only one review flow result is handled at a
     * time.
     */
    private var inAppReviewDisposable: Disposable? = null
    // The init subscriptions end with this activity, so a later activity's manager alone grants restored purchases.
    private val initDisposables = CompositeDisposable()

    /**
     * Passes the campaign manager's list of limited-time offers through unchanged.
     */
    fun observeActiveOffers(): Observable<List<LtoInfo>> = gandalf.observeLtoList()

    /**
     * Returned without hide(), unlike the pause-banner stream.
     */
    fun observeBannerEvents(): Observable<Unit> = showBannerSubject

    /**
     * hide() keeps callers from casting the result back to a subject and pushing their own values.
     */
    fun observePauseBannerData(): Observable<PauseBannerData> = pauseBannerDataSubject.hide()

    /**
     * Forwards only the event key to the campaign manager, which uses it for its own event
     * tracking.
     */
    fun trackCampaign(event: RewardEvent) {
        gandalf.trackEvent(event.key)
    }

    /**
     * The lint check is suppressed because every subscription made here is added to
     * initDisposables rather than kept as a return value.
     */
    @SuppressLint("CheckResult")
    override fun init(activity: AppCompatActivity) {
        super.init(activity)
        // Stored only after super.init, so handlers see this activity from now on.
        activityRef = WeakReference(activity)

        // unconsumed purchases are checked again whenever the session count changes
        Observable
            .combineLatest(
                sessionCounter.sessionCountChanges,
                inAppManager.observeUnconsumedPurchases(),
                BiFunction { _: Int, purchases: List<Purchase> -> purchases }
            )
            .distinctUntilChanged()
            .subscribeBy { purchases ->
                if (purchases.isEmpty()) return@subscribeBy

                // combineLatest emits only after both sources have emitted once. After that,
                // distinctUntilChanged drops any list equal to the previous one, so a session
                // change that leaves the same unconsumed purchases does not grant them twice.
                // Empty lists are skipped above.
                handleUnconsumedPurchases(purchases)
            }.addTo(initDisposables)

        // Each change in the limited-time offer info presents the OFFER_FINISHED campaign on the
        // main thread. The campaign name is passed as the campaignName argument, so the campaign
        // manager can choose a follow-up for that specific offer.
        gandalf
            .observeLto()
            .distinctUntilChanged()
            .observeOnMainThread()
            .subscribeBy { info ->
                presentCampaign(CampaignEvent.OFFER_FINISHED, mapOf(
                    "campaignName" to info.campaignName
                ))
            }.addTo(initDisposables)
    }

    /**
     * Clearing the reference makes later handler calls return early. Only the init subscriptions
     * are cleared here; the purchase and review disposables are held in separate fields.
     */
    override fun onDestroy() {
        activityRef.clear()
        initDisposables.clear()
        super.onDestroy()
    }

    /**
     * The trial flag is true only when the parsed context exists and its trial field is exactly
     * true. A missing or unparseable context yields a product without a trial.
     */
    private fun toSubscriptionProduct(product: Product): SubscriptionProduct {
        val trialInfo = product.parsedContext(TrialInfo::class.java)
        return SubscriptionProduct(product.productId, trialInfo?.trial == true)
    }

    /**
     * Converts the campaign product into a store product by serializing its loose productContext
     * to JSON and parsing it into InAppContext. Null is returned when the context does not parse,
     * has no type, or the type has no store equivalent. Items without a booster are dropped; for
     * example, items [{booster B, count 3}, {no booster, count 5}] become one item B×3. Missing
     * isPopular and isBestDeal default to false, and a missing priceMultiplier defaults to 1.0.
     */
    private fun toInAppProduct(gandalfProduct: com.obnenor.gandalf.model.InAppProduct): com.obnenor.merge.store.model.InAppProduct? {
        val contextStr = gson.toJson(gandalfProduct.productContext)
        val inAppContext: InAppContext? = gson.parseJson(contextStr, InAppContext::class.java)

        val type = if (inAppContext != null) (inAppContext.type ?: return null).toStoreType() else null

        if (type == null || inAppContext == null) return null

        val boosters = inAppContext.items
            .filter { it.booster != null }
            .map { InAppProductItem(it.booster!!.toStoreItemType(), it.count) }

        return com.obnenor.merge.store.model.InAppProduct(
            gandalfProduct.productId,
            gandalfProduct.isConsumable,
            type,
            boosters,
            inAppContext.isPopular ?: false,
            inAppContext.isBestDeal ?: false,
            inAppContext.priceMultiplier ?: 1.0f
        )
    }

    /**
     * Returns the campaign found for the event even when its handler shows nothing, for example
     * when the activity is gone, the product does not convert, or the type is unsupported. Callers
     * such as handlePromoCreativeClosed treat any non-null result as a campaign having been found.
     * Type checks run in the order listed, and the first match wins.
     */
    fun presentCampaign(event: CampaignEvent, args: Map<String, String>? = null): Campaign? {
        val campaign = gandalf.findCampaignForEvent(event.key, args)
        if (campaign != null) {
            when {
                campaign is RateReviewCampaign -> handleRateReviewCampaign(
                    campaign
                )
                campaign is SubscriptionCampaign -> handleSubscriptionCampaign(
                    campaign, event
                )
                campaign is InterstitialCampaign -> handleInterCampaign(
                    campaign, event
                )
                campaign is PromoCampaign -> handleCrossPromoCampaign(
                    campaign, event
                )
                campaign is InAppCampaign -> handleInAppCampaign(
                    campaign, event
                )
                campaign is BannerCampaign -> handleBannerCampaign()
                else -> Timber.i("Unsupported campaign type for event: ${event.key}")
            }
            return campaign
        }

        return null
    }

    /**
     * Uses the base class's activity rather than activityRef. Nothing is shown when either the
     * activity or its fragment manager is null.
     */
    private fun showIncreaseWheelResultDialog(result: WheelPrize) {
        activity?.let { activity ->
            IncreaseDialog.show(activity.supportFragmentManager ?: return@let, result)
        }
    }

    /**
     * The free-spins dialog passes its prize to the callback, which then opens the result dialog
     * for that prize.
     */
    private fun showWheelDialog() {
        activity?.let { activity ->
            FreeWheelSpinsDialog.show(activity.supportFragmentManager ?: return@let) {
                showIncreaseWheelResultDialog(it)
            }
        }
    }

    /**
     * Only signals that a banner should be shown; the campaign itself is not forwarded to
     * observers.
     */
    private fun handleBannerCampaign() {
        showBannerSubject.onNext(Unit)
    }

    /**
     * Shows the cross-promotion popup. A PromoApp action opens the store listing for that app, and
     * a PromoLink action opens its URL. Close and failure callbacks are ignored.
     */
    private fun handleCrossPromoCampaign(campaign: PromoCampaign, event: CampaignEvent) {
        val activity = activityRef.get() ?: return

        val listener = object : CampaignListener {
            override fun onCampaignClosed(type: CampaignType) {
                // do nothing
            }

            override fun onCampaignAction(type: CampaignType) {
                // For cross-promo, an impression and the campaign's action are reported through
                // different tracker calls.
                gandalfAnalytics.logClick(type)
            }

            // Impressions are logged with track, while clicks are logged with logClick above.
            override fun onCampaignImpression(type: CampaignType, params: Map<String, Any>?) {
                gandalfAnalytics.track(type)
            }

            override fun onCampaignFailed(campaignType: CampaignType, reason: String) {
                // do nothing
            }
        }

        campaignsPresenter.showPromo(
            activity,
            campaign,
            callback = listener
        ) { action ->
            when (action) {
                is PromoApp -> redirectToApp(activity, campaign, event, action)

                is PromoLink -> activity.openUrl(action.url)
            }
        }
    }

    /**
     * System-alert and image creatives use the generic in-app popup, and custom creatives route by
     * screenId. Any other creative type is ignored.
     */
    private fun handleInAppCampaign(campaign: InAppCampaign, event: CampaignEvent) {
        when (val creative = campaign.creative) {
            is SystemAlertCreative,
            is ImageCreative -> presentInAppCreative(campaign, event)
            is CustomCreative -> presentInAppScreen(campaign, event, creative)
            else -> Unit
        }
    }

    /**
     * The debug flag suppresses interstitials entirely, so no INTER_FAILED follow-up happens
     * either.
     */
    private fun handleInterCampaign(campaign: InterstitialCampaign, event: CampaignEvent) {
        if (tweaks.isInterstitialDisabled) {
            return
        }

        // The event key is used both as the interstitial request source and, on failure, as the
        // interSource argument of the follow-up campaign.
        interController.requestInter(event.key, campaign.splash) {
            presentInterFailedCampaign(event.key)
        }
    }

    // Presents the campaign configured for an interstitial that could not be shown
    private fun presentInterFailedCampaign(source: String) {
        presentCampaign(
            event = CampaignEvent.INTER_FAILED,
            args = mapOf("interSource" to source)
        )
    }

    /**
     * The store launch carries the campaign name, the stored client id and the impression that the
     * campaign manager returns for this campaign and event.
     */
    private fun redirectToApp(context: Context, campaign: PromoCampaign, event: CampaignEvent, promotedApp: PromoApp) {
        val impression = gandalf.getImpression(campaign, event.key)

        CrossPromotionLauncher.openStore(
            context,
            promotedApp.packageName,
            campaign.name,
            generalPrefs.clientId.get(),
            impression
        )
    }

    /**
     * The product list is built once per batch. A purchase whose id matches no convertible product
     * is logged as an error and skipped. For example, with purchases [a, b] where only a matches a
     * consumable, a is granted and b is only logged. For each granted purchase, the result dialog
     * is shown and the price is looked up separately so the purchase can be logged with its price
     * and currency.
     */
    private fun handleUnconsumedPurchases(items: List<Purchase>) {
        val products = gandalf.inAppProducts.mapNotNull { toInAppProduct(it) }

        for (purchase in items) {
            val product = products.firstOrNull { it.id == purchase.productId }
            if (product == null) {
                Timber.e(IllegalArgumentException("Illegal purchase found for product: ${purchase.productId}, inapps = $products"))
                continue
            }

            // do not provide second non-consumable purchase
            if (!product.isConsumable && gandalf.isProductPurchased(product.id)) continue

            // Granting happens before the dialog, so the dialog reflects a purchase that has
            // already been handled.
            inAppManager.handlePurchase(purchase, product)
            showInAppPurchaseDialog(product)

            BillingManager.loadInAppProduct(
                productId = product.id,
                action = { info ->
                    gandalfAnalytics.logPurchase(info.id, info.price, info.currency)
                }
            )
        }
    }

    /**
     * Shows a system-alert or image offer. Only the campaign's first product can be bought from
     * it, and if that product does not convert, the action does nothing.
     */
    private fun presentInAppCreative(campaign: InAppCampaign, event: CampaignEvent) {
        val activity = activityRef.get() ?: return

        val listener = object : CampaignListener {
            override fun onCampaignClosed(type: CampaignType) {
                // The PROMO_CLOSED follow-up is presented as soon as this creative is closed.
                handlePromoCreativeClosed(event, campaign.name)
            }

            override fun onCampaignAction(type: CampaignType) {
                // do nothing
            }

            override fun onCampaignImpression(type: CampaignType, params: Map<String, Any>?) {
                gandalfAnalytics.track(type)
            }

            override fun onCampaignFailed(campaignType: CampaignType, reason: String) {
                // do nothing
            }
        }

        campaignsPresenter.showInApp(
            activity,
            campaign,
            callback = listener
        ) { action ->
            val firstProduct = campaign
                .products
                .firstOrNull()
                ?.let { toInAppProduct(it) } ?: return@showInApp

            gandalfAnalytics.logProductEvent(campaign.type, firstProduct.id)
            // The purchase flow is started before the success listener is replaced.
            inAppManager.purchase(activity, firstProduct.id)

            inAppPurchaseDisposable?.dispose()
            // take(1) ends the listener after the first success of any product. If that first
            // success is for another product id, nothing is granted here and the listener is
            // already finished.
            inAppPurchaseDisposable = inAppManager
                .purchaseSuccesses
                .take(1)
                .subscribeBy { purchase ->
                    if (firstProduct.id != purchase.productId) return@subscribeBy

                    inAppManager.handlePurchase(purchase, firstProduct)
                    // After granting, the popup is dismissed and refills are emitted. The result
                    // dialog follows only for NO_ADS products.
                    campaignsPresenter.dismiss()
                    refillAnimationController.emitRefills()

                    if (firstProduct.type == ProductType.NO_ADS) {
                        showInAppPurchaseDialog(firstProduct)
                    }
                }
        }
    }

    /**
     * Chooses a screen by the custom creative's screenId. An unknown id is logged and nothing is
     * shown or tracked.
     */
    private fun presentInAppScreen(campaign: InAppCampaign, event: CampaignEvent, creative: CustomCreative) {
        when (creative.screenId) {
            // Opens the store with every convertible campaign product. When shouldHideAds is true,
            // all NO_ADS products are removed from that list.
            PromoScreen.INAPP_STORE.id -> {
                gandalfAnalytics.track(campaign.type)

                router.openScreen(
                    Screens.store(
                        products = ArrayList(
                            campaign
                                .products
                                .mapNotNull { toInAppProduct(it) }
                                .filter { !(generalPrefs.shouldHideAds.get() && it.type == ProductType.NO_ADS) }
                        )
                    )
                )
            }
            // Returning Timber.w works here because this function returns Unit; the campaign is
            // then neither tracked nor shown.
            PromoScreen.GRANNY_PROMO.id -> {
                val firstProduct = campaign
                    .products
                    .firstOrNull()
                    ?.let { toInAppProduct(it) }
                    ?: return Timber.w("Can't present campaign screen, product was not found: ${campaign.name}")

                // begin granny's promo if not already
                if (!inAppManager.isGrannyPromoActive()) {
                    // Started only when not already active, so presenting the campaign again does
                    // not restart a running promo.
                    inAppManager.startGrannyPromo()
                }

                gandalfAnalytics.track(campaign.type)

                router.openScreen(
                    Screens.grannyPromo(campaign.type, firstProduct),
                    true
                )
            }
            // Needs both the base class's fragment manager and a convertible first product;
            // otherwise it returns without tracking.
            PromoScreen.BOOSTER_PROMO.id -> {
                val fragmentManager = activity?.supportFragmentManager ?: return
                val firstProduct = campaign
                    .products
                    .firstOrNull()
                    ?.let { toInAppProduct(it) } ?: return

                gandalfAnalytics.track(campaign.type)

                // A false willCloseDialog triggers the PROMO_CLOSED follow-up for this campaign.
                BoosterPromoDialog.show(fragmentManager, campaign.type, firstProduct) { willCloseDialog ->
                    if (!willCloseDialog) {
                        handlePromoCreativeClosed(event, campaign.name)
                    }
                }
            }
            // Buys the first product directly without showing any screen. It tracks both the
            // impression and the product event first, then uses the same single-success listener
            // as the popup path, but without a dismiss or result dialog.
            PromoScreen.NO_UI.id -> {
                val activity = activityRef.get() ?: return
                val firstProduct = campaign
                    .products
                    .firstOrNull()
                    ?.let { toInAppProduct(it) }
                    ?: return

                gandalfAnalytics.track(campaign.type)
                gandalfAnalytics.logProductEvent(campaign.type, firstProduct.id)

                inAppManager.purchase(activity, firstProduct.id)

                inAppPurchaseDisposable?.dispose()
                inAppPurchaseDisposable = inAppManager
                    .purchaseSuccesses
                    .take(1)
                    .subscribeBy { purchase ->
                        if (firstProduct.id != purchase.productId) return@subscribeBy

                        inAppManager.handlePurchase(purchase, firstProduct)
                        refillAnimationController.emitRefills()
                    }
            }
            // Only publishes the data for the pause screen to render. No impression is tracked
            // here.
            PromoScreen.PAUSE_BANNER.id -> {
                val product = campaign.products.firstOrNull()?.let { toInAppProduct(it) }
                    ?: return

                // showPrice must be a Boolean attribute; a missing value or any other type gives
                // false.
                val showPrice = creative.attributes["showPrice"] as? Boolean ?: false

                pauseBannerDataSubject.onNext(
                    PauseBannerData(
                        inAppProduct = product,
                        type = campaign.type,
                        showPrice = showPrice
                    )
                )
            }
            else -> {
                // Unknown screen ids end here without tracking or showing anything.
                Timber.w("Can't present inapp campaign screen: ${campaign.name}. Unsupported screenId=${creative.screenId}")
                return
            }
        }
    }

    /**
     * Returns early when the activity is gone, even though only the dialog branch uses it. Remote
     * config chooses between the platform review flow, tracked only when it completes, and the
     * app's own dialog, shown and tracked only when the manager says it should be.
     */
    private fun handleRateReviewCampaign(campaign: RateReviewCampaign) {
        val activity = activityRef.get() ?: return

        if (remoteConfig.isInAppReviewEnabled()) {
            inAppReviewDisposable?.dispose()
            inAppReviewDisposable = rateReviewManager.startReviewFlow().subscribeBy(
                onError = { error ->
                    Timber.e(error, "Failed to start rate review flow")
                },
                onComplete = {
                    gandalfAnalytics.track(campaign.type)

                    Timber.d("Google review completed")
                }
            )
        } else {
            if (rateReviewManager.shouldShowReviewDialog) {
                gandalfAnalytics.track(campaign.type)
                RateReviewDialog.show(activity.supportFragmentManager)
            }
        }
    }

    /**
     * showUI defaults to true when the attribute is missing or not a Boolean. For example,
     * {"showUI": false} skips the premium screen and starts the purchase directly with the event's
     * subscription source. Only the first product is used; with no products, nothing is tracked.
     */
    private fun handleSubscriptionCampaign(campaign: SubscriptionCampaign, event: CampaignEvent) {
        val showUI = campaign.creative.attributes["showUI"] as? Boolean ?: true
        val premiumSource = event.subscriptionSource
        val product = campaign.products.firstOrNull()?.let { toSubscriptionProduct(it) }
        if (product == null) {
            Timber.i("Can't open subscription. Products are not found.")
            return
        }

        if (showUI) {
            gandalfAnalytics.track(campaign.type)

            router.openScreen(Screens.premiumScreen(campaign.type, premiumSource, product))
        } else {
            val activity = activityRef.get() ?: return

            gandalfAnalytics.track(campaign.type)
            premiumController.purchase(activity, premiumSource, product.id)

            gandalfAnalytics.logProductEvent(campaign.type, product.id)
        }
    }

    /**
     * Public so dialogs can report a closed promo. The closed campaign's name and triggering event
     * key become promoName and promoSource. When no follow-up campaign is found and the triggering
     * event is a booster event, the free-wheel dialog is shown instead.
     */
    fun handlePromoCreativeClosed(event: CampaignEvent, campaignName: String) {
        val campaign = presentCampaign(
            event = CampaignEvent.PROMO_CLOSED,
            args = mapOf(
                "promoName" to campaignName,
                "promoSource" to event.key
            )
        )
        if (campaign == null && event.isBoosterEvent()) {
            showWheelDialog()
        }
    }

    /**
     * Shown only while the activity is alive. Callers have already handled the purchase by this
     * point.
     */
    private fun showInAppPurchaseDialog(product: com.obnenor.merge.store.model.InAppProduct) {
        val activity = activityRef.get() ?: return
        PurchaseResultDialog.show(
            fragmentManager = activity.supportFragmentManager,
            product = product
        )
    }
}

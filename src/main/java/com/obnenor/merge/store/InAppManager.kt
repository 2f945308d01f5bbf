/*
 * Connects the store to the billing layer. Product queries cache each product's price and the
 * currency in BillingPrefs, and the store observes those prefs. Purchase flows are started here,
 * and successful purchases are republished through a subject. listenForPurchases must run before
 * purchases reach purchaseSuccesses. Subscribers then call handlePurchase, which consumes
 * consumable purchases and grants boosters, spins or ad removal. A time-limited promo is stored as
 * a start timestamp and checked against a duration from RemoteConfig.
 */
package com.obnenor.merge.store

import android.annotation.SuppressLint
import android.app.Activity
import com.obnenor.billing.client.BillingManager
import com.obnenor.billing.model.Purchase
import com.obnenor.merge.analytics.AnalyticsTracker
import com.obnenor.merge.analytics.purchase.PurchaseEventType
import com.obnenor.merge.analytics.purchase.trackAddToCartEvent
import com.obnenor.merge.animation.loadInAppProduct
import com.obnenor.merge.animation.observeOnMainThread
import com.obnenor.merge.animation.priceAsDouble
import com.obnenor.merge.campaigns.CampaignTracker
import com.obnenor.merge.game.booster.BoosterManager
import com.obnenor.merge.game.booster.BoosterType as GameBoosterType
import com.obnenor.merge.game.boosters.BoosterRefillData
import com.obnenor.merge.game.decks.RefillQueue
import com.obnenor.merge.game.wheel.WheelManager
import com.obnenor.merge.prefs.GamePrefs
import com.obnenor.merge.remoteconfig.RemoteConfig
import com.obnenor.merge.store.billing.BillingPrefs
import com.obnenor.merge.store.model.BoosterType
import com.obnenor.merge.store.model.InAppProduct
import com.obnenor.merge.store.model.ProductType
import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

class InAppManager(
    private val billingPrefs: BillingPrefs,
    private val remoteConfig: RemoteConfig,
    private val boostersManager: BoosterManager,
    private val wheelManager: WheelManager,
    private val generalPrefs: GamePrefs,
    private val gandalfAnalytics: CampaignTracker,
    private val analytics: AnalyticsTracker,
    private val refillAnimationController: RefillQueue
) {

    fun getCurrencyCode(): String = billingPrefs.currencyCode().get()

    /**
     * A PublishSubject does not replay, so a purchase emitted while nothing subscribes to
     * purchaseSuccesses is never delivered later.
     */
    private val purchaseSubject: Subject<Purchase> = PublishSubject.create()
    val purchaseSuccesses: Observable<Purchase> = purchaseSubject

    /**
     * The end time is the start plus the configured duration. For example, a start of 1,000 ms and
     * a duration of 500 ms give 1,500 ms.
     */
    fun getGrannyPromoEndTime() =
        billingPrefs.grannyPromoStart().get() + remoteConfig.getGrannyPromoDuration()

    /**
     * Activity is recomputed only when the stored start changes, not as time passes, so the promo
     * expiring emits nothing. distinctUntilChanged drops repeated booleans.
     */
    fun observeGrannyPromo() = billingPrefs.grannyPromoStart().asObservable().map { isGrannyPromoActive() }
        .distinctUntilChanged()

    fun observeUnconsumedPurchases(): Observable<List<Purchase>> =
        BillingManager.inApps.purchases.observeOnMainThread()

    @SuppressLint("CheckResult")
    fun listenForPurchases() {
        // The subscription is never disposed and lives as long as purchaseFlow. Calling this
        // method twice would track and emit each purchase twice.
        BillingManager.inApps.purchaseFlow
            .filter { result -> result.isSuccess && result.purchase != null }
            .subscribeBy { result ->
                val id = result.purchase!!.productId
                // Tracking runs before the emission, so analytics are logged even when no
                // subscriber handles the purchase.
                trackPurchase(id)
                purchaseSubject.onNext(result.purchase!!)
            }
    }

    /**
     * A NO_ADS product sets the hide-ads flag and still grants any items it lists.
     */
    private fun grantProductItems(product: InAppProduct) {
        if (product.type == ProductType.NO_ADS) {
            generalPrefs.shouldHideAds.set(true)
        }

        product.items.forEach { productItem ->
            when (productItem.type) {
                BoosterType.UNDO -> boostersManager.refillBooster(
                    GameBoosterType.UNDO,
                    productItem.count
                )
                BoosterType.SWAP -> boostersManager.refillBooster(
                    GameBoosterType.SWAP,
                    productItem.count
                )
                BoosterType.DELETE -> boostersManager.refillBooster(
                    GameBoosterType.DELETE,
                    productItem.count
                )
                // Item types other than UNDO, SWAP, DELETE and SPIN grant nothing in this when.
                BoosterType.SPIN -> wheelManager.addFreeSpins(productItem.count)
                else -> {
                }
            }
            // A refill animation is queued for every item, including types the when ignored.
            refillAnimationController.addRefill(BoosterRefillData(productItem.type, productItem.count))
        }
    }

    fun isGrannyPromoActive(): Boolean {
        val promoStartTime = billingPrefs.grannyPromoStart().get()
        // The promo is active only if the start is positive and now is before start plus duration.
        // With start 1,000 and duration 500, it is active at 1,400 and inactive at 1,500.
        return promoStartTime > 0 && promoStartTime + remoteConfig.getGrannyPromoDuration() > System.currentTimeMillis()
    }

    fun observeProductPrices(products: List<InAppProduct>): Observable<List<String>> {
        // One price-pref observable is created per product, in input order.
        val observerList = products.map { product -> billingPrefs.price(product.id).asObservable() }
        // combineLatest emits only after every price pref has emitted. Its list is index-aligned
        // with products. An empty product list makes it complete without emitting.
        return Observable.combineLatest(observerList) {
            it.map { price -> price.toString() }
        }
    }

    fun observeProductPrice(product: String) = billingPrefs.rawPrice(product).asObservable()

    /**
     * The selection is logged before the billing flow opens.
     */
    fun purchase(activity: Activity, productId: String) {
        analytics.logInappSelected(productId)
        launchBillingFlow(activity, productId)
    }

    fun loadProductDetails(products: List<String>) {
        // Results are written to prefs rather than returned, so the price observables pick them up
        // when the query answers.
        BillingManager.queryProductsWithType(products, false) { result ->
            result.products?.let { productList ->

                productList.firstOrNull()?.let { billingPrefs.currencyCode().set(it.currency) }
                productList.forEach { product ->
                    billingPrefs.price(product.id).set(product.price)
                    // The raw price is kept as a Float converted from priceAsDouble.
                    billingPrefs.rawPrice(product.id).set(product.priceAsDouble().toFloat())
                }
            }
        }
    }

    private fun launchBillingFlow(activity: Activity, productId: String) {
        BillingManager.inApps.purchase(activity, productId, false)
    }

    /**
     * The purchase is logged at once. Add-to-cart and revenue are logged only when
     * loadInAppProduct's callback delivers the product details.
     */
    private fun trackPurchase(productId: String) {
        analytics.logInappPurchase(productId)

        BillingManager.loadInAppProduct(productId) { inAppProduct ->
            analytics.trackAddToCartEvent(PurchaseEventType.InAppPurchase, inAppProduct)
            gandalfAnalytics.logRevenue(inAppProduct.id, inAppProduct.price, inAppProduct.currency)
        }
    }

    /**
     * Consumable purchases are consumed first, and non-consumables stay owned. Items are granted
     * without waiting for the consume call's outcome.
     */
    fun handlePurchase(purchase: Purchase, product: InAppProduct) {
        if (product.isConsumable)
            BillingManager.inApps.consumePurchase(purchase)

        grantProductItems(product)
    }

    /**
     * Calling this again overwrites the start, which moves the end time forward.
     */
    fun startGrannyPromo() {
        billingPrefs.grannyPromoStart().set(System.currentTimeMillis())
    }

    fun resetGrannyPromo() {
        billingPrefs.grannyPromoStart().delete()
    }
}

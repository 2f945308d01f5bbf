/*
 * Tracks premium subscription state through BillingManager and keeps the current subscription's
 * product and order ids in GamePrefs. start() configures BillingManager and then subscribes to two
 * streams. The first carries successful purchase results, which are stored and reported. The
 * second carries subscription status, which onSubscriptionUpdate compares with the stored record
 * to choose a purchase, renewal or cancellation path. The debug force-premium flag overrides the
 * real status in the getters and observables, and BillingPrefs caches the prices that
 * loadProductPrices fetches.
 */
package com.obnenor.merge.premium.subscription

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import com.obnenor.billing.client.BillingManager
import com.obnenor.billing.client.init
import com.obnenor.billing.model.Purchase
import com.obnenor.billing.model.PurchaseResult
import com.obnenor.billing.model.SubscriptionStatus
import com.obnenor.merge.analytics.AnalyticsTracker
import com.obnenor.merge.analytics.purchase.PurchaseEventType
import com.obnenor.merge.analytics.purchase.trackAddToCartEvent
import com.obnenor.merge.prefs.GamePrefs
import com.obnenor.merge.debug.flags.DebugFlags
import com.obnenor.merge.store.billing.BillingPrefs
import com.obnenor.merge.animation.debugEnabled
import com.obnenor.merge.animation.loadSubscriptionProduct
import com.obnenor.merge.animation.observeOnMainThread
import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.subscribeBy
import timber.log.Timber

class SubscriptionController(
        private val app: Application,
        private val prefs: GamePrefs,
        private val billingPrefs: BillingPrefs,
        private val analytics: AnalyticsTracker,
        private val tweaks: DebugFlags
) {
    /**
     * Evaluated on every read; the forced status carries no purchase.
     */
    val subscriptionStatus: SubscriptionStatus
        get() = if (tweaks.isForcePremium) {
            //in "force premium" mode return simple subscription status that indicates simple success case
            SubscriptionStatus(SubscriptionStatus.SubscriptionState2.ActivePaid, null)
        } else {
            //in regular mode return actual status from billing
            BillingManager.subscriptions.getSubscriptionStatus()
        }

    /**
     * Builds a new filtered stream on each access, so every subscriber gets its own chain.
     */
    private val purchaseUpdates: Observable<PurchaseResult>
        get() = BillingManager.subscriptions.getPurchaseUpdates().filter { it.isSuccess }

    private fun handleOrderChange(status: SubscriptionStatus) {
        val oldOrderId = prefs.subscriptionOrderId.get()
        // Returns early when either the purchase or its order id is null; with stored "A" and new
        // "B" a renewal is recorded, while "A" again does nothing.
        val newOrderId = status.purchase?.orderId ?: return

        if (oldOrderId != newOrderId) {
            handleRenewal(newOrderId)
        }
    }

    private fun handleRenewal(newOrderId: String) {
        // Stores the new order id first, so later statuses with the same order do not repeat the
        // renewal; the stored product id is kept unchanged.
        prefs.subscriptionOrderId.set(newOrderId)
        val subscription = prefs.subscriptionProductId.get()
        BillingManager.loadSubscriptionProduct(subscription) { product ->
            analytics.trackAddToCartEvent(PurchaseEventType.SubscriptionRenew, product)
        }
    }

    private fun onSubscriptionCancelled() {
        val subscription = prefs.subscriptionProductId.get()
        // An empty stored product id means nothing is recorded as active, so there is nothing to
        // cancel.
        if (subscription.isEmpty()) return
        // Clearing is done after the id was copied into a local, so the event below still names
        // the cancelled product.
        prefs.clearSubscription()
        BillingManager.loadSubscriptionProduct(subscription) { product ->
            analytics.trackAddToCartEvent(PurchaseEventType.SubscriptionCancellation, product)
        }
    }

    private fun handlePurchase(purchase: Purchase?) {
        if (purchase == null) return
        // Without a product id nothing is stored or reported.
        val productId = purchase.productId ?: return
        val orderId = purchase.orderId
        prefs.subscriptionProductId.set(productId)
        prefs.subscriptionOrderId.set(orderId)
        BillingManager.loadSubscriptionProduct(productId) { product ->
            analytics.trackAddToCartEvent(PurchaseEventType.SubscriptionPurchase, product)
        }
    }

    private fun handlePurchaseStatus(status: SubscriptionStatus) {
        val purchase = status.purchase ?: return
        handlePurchase(purchase)
    }

    private fun onSubscriptionUpdate(status: SubscriptionStatus) {
        Timber.d("""SubscriptionUpdateEvent: status=${status.state} | purchase=${status.purchase}""")
        // An inactive status with no stored subscription matches no branch and is ignored.
        when {
            status.isActive && !prefs.hasActiveSubscription() -> handlePurchaseStatus(status)
            status.isActive && prefs.hasActiveSubscription() -> handleOrderChange(status)
            !status.isActive && prefs.hasActiveSubscription() -> onSubscriptionCancelled()
        }
    }

    fun isPremium(): Boolean {
        // The real billing status is checked first; the force flag turns any result into true.
        return BillingManager.subscriptions.getSubscriptionStatus().isActive || tweaks.isForcePremium
    }

    fun subscriptionStatusObservable(): Observable<SubscriptionStatus> {

        // combineLatest waits until both sources have emitted once, then re-emits when either
        // changes.
        return Observables.combineLatest(
                BillingManager.subscriptions.observeSubscriptionStatus(),
                tweaks.observeForcePremium()) { subsStatus, isForcePremium ->
                    //force premium overrides the real status
                    if (isForcePremium) SubscriptionStatus(SubscriptionStatus.SubscriptionState2.ActivePaid, null) else subsStatus
                }
    }

    @SuppressLint("CheckResult")
    fun start() {

        // autoConnect is off, and the billing user id comes from the stored client id.
        BillingManager.init(app) {
            debugMode = debugEnabled
            autoConnect = false
            orderPrefix = "YOUR_ORDER_PREFIX"
            publicKey = "YOUR_PUBLIC_KEY"
            appsFlyerDevKey = "YOUR_ANALYTICS_TAG"
            userId = prefs.clientId.get()
        }


        // track successful purchases
        purchaseUpdates.subscribeBy(onNext = {
            analytics.logPurchase(it.productId)
            handlePurchase(it.purchase)
        })
        // Each status emission drives onSubscriptionUpdate against the stored record.
        BillingManager.subscriptions.observeSubscriptionStatus().subscribeBy(onNext = {
            onSubscriptionUpdate(it)
        })
    }

    fun observePremium(): Observable<Boolean> {
        // The emitted status is ignored; isPremium() re-reads billing and the flag, and only
        // true/false changes pass.
        return subscriptionStatusObservable().map { isPremium() }.distinctUntilChanged()
    }

    fun observeSubscriptionPrice(productId: String): Observable<String> {
        // Reads the price cached under this product id, as written by loadProductPrices.
        return billingPrefs.subsPrice(productId).asObservable()
    }

    @SuppressLint("CheckResult")
    fun subscribeToPurchases(action: (PurchaseResult) -> Unit) {
        // Each call adds one more subscription to the successful purchase results.
        purchaseUpdates.subscribeBy(onNext = { action(it) })
    }

    @SuppressLint("CheckResult")
    fun observeStatus(action: (SubscriptionStatus) -> Unit) {
        // Repeats are dropped by SubscriptionStatus equality, and results pass through
        // observeOnMainThread before action runs.
        subscriptionStatusObservable()
                .distinctUntilChanged()
                .observeOnMainThread()
                .subscribeBy(onNext = { action(it) })
    }

    fun loadProductPrices(products: List<String>) {
        // A null product list stores nothing; otherwise each price is saved under its product id.
        BillingManager.queryProductsWithType(products, isSubscription = true) { result ->
            result.products?.forEach { product ->
                product.price.let { price ->
                    billingPrefs.subsPrice(product.id).set(price)
                }
            }

        }
    }

    fun purchase(activity: Activity, source: PremiumSource, productId: String) {
        // Only starts the flow; the result arrives later through the purchase updates stream.
        BillingManager.subscriptions.purchase(activity, productId)
        analytics.logSubscriptionCheckout(source)
    }
}

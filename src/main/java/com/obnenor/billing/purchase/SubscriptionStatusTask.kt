/*
 * Works out the subscription state from the first purchase in subscription history and its
 * matching product. The product lookup is subscribed on the main thread, the state logic runs on
 * the serial scheduler, and the callback runs on the main thread. When a purchase and product
 * match, the order ids and token are updated in BillingPreferences and analytics events are sent.
 * Otherwise the stored state becomes its expired form.
 */
package com.obnenor.billing.purchase

import android.annotation.SuppressLint
import com.obnenor.billing.analytics.AnalyticsManager
import com.obnenor.billing.client.BillingEngine
import com.obnenor.billing.model.BillingPreferences
import com.obnenor.billing.model.Product2
import com.obnenor.billing.model.ProductType2
import com.obnenor.billing.model.Purchase2
import com.obnenor.billing.model.SubscriptionStatus
import com.obnenor.billing.model.SubscriptionStatus.SubscriptionState2
import com.obnenor.billing.model.SubscriptionStatus.SubscriptionState2.ActivePaid
import com.obnenor.billing.model.SubscriptionStatus.SubscriptionState2.ActiveTrial
import com.obnenor.billing.model.SubscriptionStatus.SubscriptionState2.ExpiredPaid
import com.obnenor.billing.model.SubscriptionStatus.SubscriptionState2.ExpiredTrial
import com.obnenor.billing.model.SubscriptionStatus.SubscriptionState2.Inactive
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import timber.log.Timber

class SubscriptionStatusTask(
    billingEngine: BillingEngine,
    private val mainPrefs: BillingPreferences,
    private val analyticsManager: AnalyticsManager,
    private val resetTrackingOnChange: Boolean,
) : BillingTask<SubscriptionStatusTask.SubscriptionTaskResult>(billingEngine) {

    /**
     * isActive returns the constructor flag, not the status, and execute sets isPostProcessed
     * after construction.
     */
    class SubscriptionTaskResult(
        private val active: Boolean,
        val status: SubscriptionStatus
    ) {
        val isActive: Boolean get() = active
        var isPostProcessed: Boolean = false
    }

    @SuppressLint("CheckResult")
    override fun execute(function: ((SubscriptionTaskResult) -> Unit)?) {
        super.execute(function)
        // switchMap drops a pending product lookup when the history emits again.
        billingEngine.queryPurchaseHistory(ProductType2.Subscription)
            .subscribeOn(AndroidSchedulers.mainThread())
            .switchMap { r ->
                val purchases = r.purchases ?: emptyList()
                val ids = purchases.map { o -> o.productId }
                // With no purchases the product query is skipped, and the empty product list leads
                // to the expired branch.
                if (ids.isEmpty()) {
                    Observable.just(Pair(purchases, emptyList<Product2>()))
                } else {
                    billingEngine.queryProducts(ids, ProductType2.Subscription)
                        .map { r -> Pair(purchases, r.products) }
                }
            }
            .observeOn(BillingSerialScheduler.scheduler)
            .map { r ->
                val oldStatus = mainPrefs.subscriptionStatus.get()
                // Only the first purchase is used; a null product list or no match by id counts as
                // no product.
                val purchase = r.first.firstOrNull()
                val product = r.second?.find { i ->
                    i.id == purchase?.productId
                }
                if (purchase != null && product != null) {
                    // Saving comes first because it may clear the tracked and trial order ids that
                    // trackPurchase compares against.
                    savePurchase(purchase, product)
                    trackPurchase(purchase, product)

                    val result = activeStatus(purchase)
                    // Done once no trial is pending or the first payment is already tracked
                    result.isPostProcessed =
                        mainPrefs.trialOrderId.get().isEmpty() || mainPrefs.isFirstPaymentTracked.get()
                    result
                } else {
                    expiredStatus(oldStatus)
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onNext = {
                function?.invoke(it)
            })
    }

    private fun expiredStatus(oldStatus: SubscriptionStatus): SubscriptionTaskResult {
        val status = SubscriptionStatus(expiredState(oldStatus.state), null)
        return SubscriptionTaskResult(true, status)
    }

    private fun activeStatus(purchase: Purchase2): SubscriptionTaskResult {
        val state = if (purchase.isTrial) ActiveTrial else ActivePaid
        val status = SubscriptionStatus(state, purchase)
        return SubscriptionTaskResult(true, status)
    }

    /**
     * Active states map to their expired form, e.g. ActiveTrial becomes ExpiredTrial; Inactive and
     * expired states stay the same.
     */
    private fun expiredState(state: SubscriptionState2): SubscriptionState2 {
        return when (state) {
            Inactive -> Inactive
            ActivePaid -> ExpiredPaid
            ActiveTrial -> ExpiredTrial
            ExpiredPaid -> ExpiredPaid
            ExpiredTrial -> ExpiredTrial
        }
    }

    private fun savePurchase(purchase: Purchase2, product: Product2) {
        try {
            // In reset mode every call clears tracking and keeps the order id only for a trial, so
            // the same order is tracked again.
            if (resetTrackingOnChange) {
                mainPrefs.trackedOrderId.set("")
                mainPrefs.isFirstPaymentTracked.set(false)
                when (purchase.isTrial) {
                    true -> mainPrefs.trialOrderId.set(purchase.orderId)
                    false -> mainPrefs.trialOrderId.set("")
                }
            } else {
                // Otherwise tracking is cleared only when the token differs from the last saved
                // one.
                if (purchase.purchaseToken != mainPrefs.lastPurchaseToken.get()) {
                    mainPrefs.trackedOrderId.set("")
                    mainPrefs.trialOrderId.set("")
                    mainPrefs.isFirstPaymentTracked.set(false)
                }
            }
            mainPrefs.lastPurchaseToken.set(purchase.purchaseToken)
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    private fun trackPurchase(purchase: Purchase2, product: Product2) {
        try {
            val trackedId = mainPrefs.trackedOrderId.get()
            // An order id that was already tracked sends no events and changes nothing.
            if (trackedId == purchase.orderId) return
            when (purchase.isTrial) {
                true -> analyticsManager.trackTrialStart()
                false -> {
                    // A paid order whose trackedId equals trialOrderId logs registration; e.g. on
                    // a new token both ids are empty, so registration and the first-payment flag
                    // come before the purchase event.
                    if (trackedId == mainPrefs.trialOrderId.get()) {
                        analyticsManager.trackRegistration()
                        mainPrefs.isFirstPaymentTracked.set(true)
                    }
                    if (trackedId != purchase.orderId) {
                        analyticsManager.trackPurchase(product)
                    }
                }
            }
            // Storing the order id makes the next call with the same order return early.
            mainPrefs.trackedOrderId.set(purchase.orderId)
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

}

/*
 * Tracks in-app purchases for BillingManager. Each engine update and each resume reloads purchases
 * through ConsumedPurchasesTask and emits any non-empty list on purchases, while purchase launches
 * the store flow and relays the first matching result on purchaseFlow. consumeToken records a
 * token in the TokenStore before the engine is queried. Both streams are PublishSubjects, so only
 * current subscribers see emissions.
 */
package com.obnenor.billing.client

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import com.obnenor.billing.analytics.AnalyticsManager
import com.obnenor.billing.model.BillingPreferences
import com.obnenor.billing.model.ProductType
import com.obnenor.billing.model.Purchase
import com.obnenor.billing.model.PurchaseResult
import com.obnenor.billing.model.TokenStore
import com.obnenor.billing.purchase.ConsumedPurchasesTask
import com.obnenor.billing.util.runOnMainThread
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

@Suppress("unused")
internal class InAppsManager(
    private val app: Application,
    @Suppress("UNUSED_PARAMETER") config: BillingConfig,
    @Suppress("UNUSED_PARAMETER") mainPrefs: BillingPreferences,
    private val analyticsManager: AnalyticsManager,
    private val billingEngine: BillingEngine
) {

    private val consumer = TokenStore(app)
    private val purchaseFlowSubject = PublishSubject.create<PurchaseResult>()
    private val purchasesSubject: Subject<List<Purchase>> = PublishSubject.create()

    val purchaseFlow: Observable<PurchaseResult>
        get() = purchaseFlowSubject
    val purchases: Observable<List<Purchase>> = purchasesSubject

    @SuppressLint("CheckResult")
    fun subscribeToUpdates() {
        // Subscribed once from BillingManager.initialize; the Disposable is kept nowhere, so
        // reloads continue for the life of the engine.
        billingEngine.updates
            .subscribeBy(onNext = { loadPurchases() })
    }

    /**
     * Called from BillingManager.stopServices and does nothing.
     */
    fun onPause() {

    }

    fun onResume() {
        loadPurchases()
    }

    fun loadPurchases() {
        runOnMainThread {
            ConsumedPurchasesTask(billingEngine, consumer).execute {
                // A null or empty result emits nothing and skips the analytics refresh.
                if (!it.isNullOrEmpty()) {
                    purchasesSubject.onNext(it)
                    analyticsManager.refresh()
                }
            }
        }
    }

    fun consumePurchase(purchase: Purchase) {
        consumeToken(purchase.purchaseToken)
    }

    fun consumeToken(purchaseToken: String) {
        // The token is recorded synchronously, before the engine query is posted to the main
        // thread; that query's result is ignored.
        consumer.markTokenUsed(purchaseToken)
        runOnMainThread {
            billingEngine.queryProduct(purchaseToken).subscribe()
        }
    }

    fun purchase(activity: Activity, productId: String, isConsumable: Boolean) {
        runOnMainThread {
            val productType = if (isConsumable) ProductType.Consumable else ProductType.NonConsumable
            billingEngine.launchPurchaseFlow(activity, productId, productType)
            // take(1) comes before filter, so only the first flow result is checked; if it belongs
            // to another product, this call emits nothing.
            val flowSelector = billingEngine.observePurchaseFlow()
                .take(1)
                .filter { it.productId == productId }
                .observeOn(AndroidSchedulers.mainThread())
            flowSelector
                .subscribeBy(onNext = {
                    if (it.isSuccess) {
                        analyticsManager.trackInAppPurchase(productId)
                        analyticsManager.refresh()
                    }
                    purchaseFlowSubject.onNext(it)
                })

        }

    }
}

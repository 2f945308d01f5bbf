/*
 * Adapts the connector-based billing tasks to the BillingEngine Rx API. Each query wraps a
 * one-shot task in Observable.create, subscribed on the main thread, and emits the task's result
 * through onNext. Purchases run through PurchaseFlow and its results are republished on
 * purchaseResults. Unclaimed purchase updates only signal updateSubject. Lifecycle calls toggle
 * the connector's keepAlive and pause or resume the history RetryScheduler.
 */
package com.obnenor.billing.google

import android.app.Activity
import android.app.Application
import com.obnenor.billing.client.BillingConfig
import com.obnenor.billing.client.BillingEngine
import com.obnenor.billing.google.extensions.isSubscription
import com.obnenor.billing.google.history.HistoryStorage
import com.obnenor.billing.google.history.RetryScheduler
import com.obnenor.billing.google.purchases.ConsumeTask
import com.obnenor.billing.google.purchases.PurchasesLoader
import com.obnenor.billing.google.purchases.QueryProductsTask
import com.obnenor.billing.model.ErrorResult
import com.obnenor.billing.model.ProductType
import com.obnenor.billing.model.ProductsResult
import com.obnenor.billing.model.PurchaseResult
import com.obnenor.billing.model.PurchasesResult
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject

internal class GooglePlayBilling(
  app: Application,
  private val config: BillingConfig
) : BillingEngine(app) {

  private val billingConnector = BillingConnector(app)
  private val purchaseResults = PublishSubject.create<PurchaseResult>()
  private val historyStorage = HistoryStorage(app)
  /**
   * Shares the same connector and storage as the loaders, so its work keeps the shared client in
   * use.
   */
  private val historySync = RetryScheduler(billingConnector, historyStorage)
  private val purchaseFlow = PurchaseFlow(config, billingConnector, historyStorage)

  init {
    // Runs once per instance, before any lifecycle callback.
    historySync.refreshIfStale()
    // Receives only updates PurchaseFlow did not claim, and signals Unit whatever the result code
    // or list.
    billingConnector.addPurchasesListener { _, _ ->
      updateSubject.onNext(Unit)
    }
  }

  /**
   * A null outcome from ConsumeTask is reported as ErrorResult(false).
   */
  override fun queryProduct(purchaseToken: String): Observable<ErrorResult> =
    Observable.create<ErrorResult> { emitter ->
      ConsumeTask(billingConnector, purchaseToken).start { success ->
        emitter.onNext(ErrorResult(success ?: false))
      }
    }.subscribeOn(AndroidSchedulers.mainThread())

  override fun queryProducts(ids: List<String>, productType: ProductType) =
    Observable.create<ProductsResult> { emitter ->
      QueryProductsTask(billingConnector).loadProducts(ids, productType.isSubscription) {
        // A null result becomes an empty result, so each subscriber still gets a ProductsResult.
        emitter.onNext(it ?: QueryProductsTask.getEmptyResult())
      }
    }.subscribeOn(AndroidSchedulers.mainThread())

  /**
   * A PublishSubject, so subscribers only see results emitted after they subscribe.
   */
  override fun observePurchaseFlow() = purchaseResults

  override fun queryPurchaseHistory(productType: ProductType): Observable<PurchasesResult> =
    Observable.create<PurchasesResult> { emitter ->
      val isSubscription = productType.isSubscription
      PurchasesLoader(billingConnector, config, historyStorage, isSubscription).start {
        // The success flag is always true here; the loaded purchases come straight from the task.
        emitter.onNext(PurchasesResult(true, it))
      }
    }.subscribeOn(AndroidSchedulers.mainThread())

  override fun onStart() {
    super.onStart()
    // Allows the idle client to be destroyed, and pauses history retries.
    billingConnector.setKeepAlive(false)
    historySync.pause()
  }

  override fun onStop() {
    super.onStop()
    // Keeps the shared client alive and lets history retries run again.
    billingConnector.setKeepAlive(true)
    historySync.resume()
  }

  override fun launchPurchaseFlow(activity: Activity, productId: String, productType: ProductType) {
    purchaseFlow.launch(activity, productId, productType == ProductType.Subscription) {
      purchaseResults.onNext(it)
    }
  }
}

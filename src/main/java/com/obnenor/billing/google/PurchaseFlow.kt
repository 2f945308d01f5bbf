/*
 * Runs one purchase at a time. launch stores the request and registers as a connection listener.
 * onConnected queries the product, registers as purchase handler and opens the billing UI.
 * onPurchaseResult verifies the signature and reports the outcome. Any error along the way reports
 * a failure, and reset unregisters both roles. The callback is cleared after its first call, so
 * each accepted launch reports at most once.
 */
package com.obnenor.billing.google

import android.app.Activity
import android.os.SystemClock
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.obnenor.billing.client.BillingConfig
import com.obnenor.billing.google.extensions.isSuccess
import com.obnenor.billing.google.extensions.launchBillingFlow
import com.obnenor.billing.google.extensions.queryProductAsync
import com.obnenor.billing.google.history.HistoryStorage
import com.obnenor.billing.google.orders.convertToExternalPurchase
import com.obnenor.billing.google.purchases.CheckPurchaseTask
import com.obnenor.billing.model.PurchaseError
import com.obnenor.billing.model.PurchaseResult
import com.obnenor.billing.util.SignatureVerifier
import java.lang.ref.WeakReference

internal class PurchaseFlow(
  private val config: BillingConfig,
  private val billingConnector: BillingConnector,
  private val historyStorage: HistoryStorage
) : BillingConnector.ConnectionCallback,
  BillingConnector.PurchaseResultHandler {

  private var skuDetails: SkuDetails? = null
  private var isSubscription = true
  private var productId: String? = null
  private var activityRef: WeakReference<Activity>? = null
  private var callback: ((PurchaseResult) -> Unit)? = null
  /**
   * elapsedRealtime of the last accepted launch, used to throttle new requests.
   */
  private var lastRequestTime = 0L

  private fun reset() {
    // Leaving the connector may schedule its idle destroy.
    billingConnector.removeConnectionListener(this)
    billingConnector.setPurchaseHandler(null)
    productId = null
    activityRef = null
    callback = null
    skuDetails = null
    isSubscription = true
  }

  /**
   * Takes an already-dereferenced activity so the check and its later use refer to the same
   * object.
   */
  private fun isActivityGone(activity: Activity? = null): Boolean {
    return (activity ?: activityRef?.get()).let {
      it == null || it.isDestroyed
    }
  }

  private fun notifyResult(purchaseError: PurchaseError, isFinal: Boolean) {
    callback?.let {
      it(PurchaseResult(false, error = purchaseError, productId = productId ?: "",
        isFinal = isFinal))
    }
    callback = null
  }

  /**
   * Only onPurchaseResult passes isFinal false; every other failure path is final.
   */
  private fun notifyBillingError(responseCode: Int, isFinal: Boolean) {
    notifyResult(
      when (responseCode) {
        1 -> PurchaseError.CanceledByUser
        2, 3 -> PurchaseError.BillingNotSupported
        7 -> PurchaseError.AlreadyPurchased
        else -> PurchaseError.Unknown
      }, isFinal
    )
  }

  fun launch(
    activity: Activity,
    productId: String,
    isSubscription: Boolean,
    callback: (PurchaseResult) -> Unit
  ) {
    val time = SystemClock.elapsedRealtime()
    // Accepted when idle, or 5000 ms after the last accepted launch even while one is pending.
    // Accepted at 10000, a call at 12000 with a flow pending is ignored and its callback never
    // runs. A call at 15000 replaces the pending product and callback, and the old callback is not
    // notified.
    if (this.productId == null || time - lastRequestTime >= 5000) {
      lastRequestTime = time
      this.productId = productId
      this.isSubscription = isSubscription
      this.callback = callback
      activityRef = WeakReference(activity)
      // If the client is already ready, onConnected runs inside this call.
      billingConnector.addConnectionListener(this)
    }
  }

  override fun onError(responseCode: Int) {
    notifyBillingError(responseCode, true)
    reset()
  }

  override fun onDisconnected() {
    notifyResult(PurchaseError.Unknown, true)
    reset()
  }

  override fun onConnected(client: BillingClient) {
    // Checked before the async query so no query starts for a destroyed screen.
    if (isActivityGone()) {
      notifyResult(PurchaseError.Unknown, true)
      reset()
      return
    }
    client.queryProductAsync(productId!!, isSubscription) { billingResult, skuDetailsList ->
      val activity = activityRef?.get()
      // Checked again because the activity may be destroyed while the query runs.
      if (activity == null || isActivityGone(activity)) {
        notifyResult(PurchaseError.Unknown, true)
        reset()
        return@queryProductAsync
      }

      if (billingResult.responseCode == BillingClient.BillingResponseCode.OK &&
        skuDetailsList != null && skuDetailsList.isNotEmpty()
      ) {
        // Only the first details entry is used; it is kept for the conversion in handlePurchase.
        skuDetails = skuDetailsList[0]
        // Registered before the UI opens so the resulting update is routed here.
        billingConnector.setPurchaseHandler(this)
        client.launchBillingFlow(activity, skuDetailsList[0])
        // The activity is released once the UI is open. The flow stays a connection listener, so a
        // disconnect during the purchase is still reported.
        activityRef = null
      } else {
        notifyBillingError(billingResult.responseCode, true)
        reset()
      }
    }
  }

  private fun handlePurchase(purchase: Purchase) {
    // skuDetails is non-null here because onConnected stores it before registering as handler.
    val externalPurchase = purchase.convertToExternalPurchase(historyStorage, skuDetails!!)
    val productId = purchase.sku
    val result = PurchaseResult(true, productId, purchase = externalPurchase)
    callback?.let {
      it(result)
    }
    callback = null
  }

  override fun onPurchaseResult(result: BillingResult, purchases: List<Purchase>?) {
    if (result.isSuccess && purchases != null && purchases.isNotEmpty()) {
      val purchase = purchases.first()
      // This state is reported as SlowCard without signature check or conversion.
      if (purchase.purchaseState == 2) {
        notifyResult(PurchaseError.SlowCard, true)
      } else if (SignatureVerifier.verifyPurchase(purchase.sku, config.orderPrefix,
          purchase.originalJson, purchase.signature, "SHA1withRSA")
      ) {
        handlePurchase(purchase)
      } else {
        notifyResult(PurchaseError.Hacked, true)
      }
      // Started with the first purchase's token in all three outcomes, including Hacked.
      CheckPurchaseTask(billingConnector, purchases.first()
        .purchaseToken)
        .start()
    } else {
      notifyBillingError(result.responseCode, false)
    }
    // Resets after every outcome, so each launch gets at most one purchase result.
    reset()
  }

  override fun isPurchaseHandled(responseCode: Int, purchases: List<Purchase>?): Boolean {
    // With no active flow, nothing is claimed and updates reach the purchase listeners. With a
    // flow active, any non-OK code is claimed. An OK update is claimed only if it contains the
    // product: with productId "b", purchases of only "a" go to the listeners.
    return if (productId == null) false else when {
      responseCode != BillingClient.BillingResponseCode.OK -> true
      purchases == null || purchases.isEmpty() -> false
      else -> purchases.any { it.sku == productId }
    }
  }
}

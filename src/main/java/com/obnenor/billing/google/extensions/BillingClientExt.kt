/*
 * Kotlin extensions over the Play Billing client. Small wrappers build the params for
 * acknowledging, launching a purchase and querying SKU details. Two blocking loaders serve worker
 * threads: they post the query to the main thread with runOnMainThread, then wait on a
 * CountDownLatch. The main-thread work stores the answer in a local variable and counts down.
 */
package com.obnenor.billing.google.extensions

import android.app.Activity
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.obnenor.billing.util.runOnMainThread
import java.util.concurrent.CountDownLatch

/**
 * The acknowledgement outcome arrives later through the listener; nothing is returned here.
 */
fun BillingClient.acknowledgePurchase(purchaseToken: String, callback: ((result: BillingResult) -> Unit)?) {
    val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build()
    // A listener is always registered; a null callback simply ignores the result.
    acknowledgePurchase(acknowledgePurchaseParams, AcknowledgePurchaseResponseListener { callback?.invoke(it) })
}

/**
 * Only OK counts as success; every other response code is treated as failure.
 */
val BillingResult.isSuccess get() = responseCode == BillingClient.BillingResponseCode.OK

/**
 * Builds params for one SKU and starts the flow. The purchase outcome reaches the client's
 * purchases listener, not this call.
 */
@MainThread
fun BillingClient.launchBillingFlow(activity: Activity, skuDetails: SkuDetails) {
    val flowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails)
            .build()
    launchBillingFlow(activity, flowParams)
}

@WorkerThread
fun BillingClient.loadProduct(skuList: List<String>, subscription: Boolean): List<SkuDetails>? {
    // Blocks the calling worker thread with no timeout until the listener fires. The response code
    // is dropped, so a failed query reads as null details.
    val latch = CountDownLatch(1)
    var skuResult: List<SkuDetails>? = null
    runOnMainThread {
        queryProductsAsync(skuList, subscription) { _: BillingResult, result: List<SkuDetails>? ->
            skuResult = result
            // The listener writes skuResult before countDown, so once await returns the worker
            // thread sees the assigned list.
            latch.countDown()
        }
    }
    latch.await()
    return skuResult
}

/**
 * Uses the same main-thread hop and wait as loadProduct, with SUBS or INAPP chosen by the flag.
 */
@WorkerThread
fun BillingClient.loadPurchases(subscription: Boolean): Purchase.PurchasesResult? {
    val latch = CountDownLatch(1)
    var purchases: Purchase.PurchasesResult? = null
    runOnMainThread {
        val skuType = if (subscription) BillingClient.SkuType.SUBS else BillingClient.SkuType.INAPP
        // queryPurchases returns synchronously here, so the latch is released right after it on
        // the main thread.
        purchases = queryPurchases(skuType)
        latch.countDown()
    }
    latch.await()
    return purchases
}

@MainThread
fun BillingClient.queryProductAsync(sku: String,
                                    subscription: Boolean,
                                    listener: (result: BillingResult, details: List<SkuDetails>?) -> Unit) {
    // Single-SKU form, sent as a one-element list.
    queryProductsAsync(listOf(sku), subscription, listener)
}

/**
 * All SKUs in the list are queried under the one type chosen by the subscription flag.
 */
@MainThread
fun BillingClient.queryProductsAsync(skuList: List<String>,
                                     subscription: Boolean,
                                     listener: (result: BillingResult, details: List<SkuDetails>?) -> Unit) {
    // Uses the same subscription-to-type mapping as loadPurchases.
    val skuType = if (subscription) BillingClient.SkuType.SUBS else BillingClient.SkuType.INAPP
    val skuDetailParams = SkuDetailsParams.newBuilder()
            .setType(skuType)
            .setSkusList(skuList)
            .build()
    // Passes the response and the details on unchanged; the details may be null.
    querySkuDetailsAsync(skuDetailParams, SkuDetailsListener { result, details ->
        listener.invoke(result, details)
    })
}

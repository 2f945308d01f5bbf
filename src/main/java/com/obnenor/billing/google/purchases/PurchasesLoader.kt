/*
 * Loads owned purchases on an IO thread, either subscriptions or in-app items as chosen by the
 * subscriptions flag, and turns them into Purchase2 values. Purchases are filtered, their SKUs are
 * looked up together in one details request, and each is converted using the history storage and
 * its matching details. The list goes to completeAndFinish on the main thread, and any exception
 * thrown while loading yields an empty list instead.
 */
package com.obnenor.billing.google.purchases

import android.annotation.SuppressLint
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.obnenor.billing.client.BillingConfig
import com.obnenor.billing.google.BillingConnector
import com.obnenor.billing.google.extensions.loadProduct
import com.obnenor.billing.google.extensions.loadPurchases
import com.obnenor.billing.google.history.HistoryStorage
import com.obnenor.billing.google.orders.convertToExternalPurchase
import com.obnenor.billing.model.Purchase2
import com.obnenor.billing.util.SignatureVerifier
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class PurchasesLoader(billingClientConnector: BillingConnector,
                      private val config: BillingConfig,
                      private val historyStorage: HistoryStorage,
                      private val subscriptions: Boolean) : BillingTask<List<Purchase2>>(billingClientConnector) {

    @SuppressLint("CheckResult")
    override fun execute(billingClient: BillingClient) {
        Observable.fromCallable {
            // A null result or a null purchases list ends the load early with an empty list, so no
            // details request is made.
            val purchases = billingClient.loadPurchases(subscriptions)
                    ?.purchasesList ?: return@fromCallable emptyList<Purchase2>()

            // Only purchased items whose signature verifies are kept
            val validPurchases = purchases.asSequence().filter { purchase ->
                purchase.purchaseState == Purchase.PurchaseState.PURCHASED
            }.filter { purchase ->
                SignatureVerifier.verifyPurchase(purchase.sku, config.orderPrefix, purchase.originalJson, purchase.signature, "SHA1withRSA")
            }.toList()

            val skuList = validPurchases.map { it.sku }

            // If details cannot be loaded, every verified purchase is dropped and an empty list is
            // returned.
            val productDetailsList = billingClient.loadProduct(skuList, subscriptions)
                    ?: return@fromCallable emptyList<Purchase2>()

            return@fromCallable validPurchases.map {
                // This is a linear search for each purchase, and a purchase with no matching
                // details gets null productDetails.
                val productDetails = productDetailsList.firstOrNull { details ->
                    details.sku == it.sku
                }
                val purchase2Action = it.convertToExternalPurchase(historyStorage, productDetails)
                return@map purchase2Action
            }
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onError = {
                    completeAndFinish(emptyList())
                }, onNext = {
                    completeAndFinish(it)
                })
    }
}

/*
 * Builds the list of purchases still owned by combining consumable and non-consumable purchase
 * history. Both queries start on the IO scheduler, and zip waits for one result from each. The
 * merge and callback run on the main thread. Consumable purchases whose token is already used are
 * left out.
 */
package com.obnenor.billing.purchase

import android.annotation.SuppressLint
import com.obnenor.billing.client.BillingEngine
import com.obnenor.billing.model.ProductType2
import com.obnenor.billing.model.Purchase2
import com.obnenor.billing.model.TokenStore
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.subscribeBy

internal class ConsumedPurchasesTask(
    billingEngine: BillingEngine,
    consumedByAppPurchases: TokenStore,
) : BillingTask<List<Purchase2>>(billingEngine) {

    private val consumedPurchases = consumedByAppPurchases

    @SuppressLint("CheckResult")
    override fun execute(function: ((List<Purchase2>) -> Unit)?) {
        super.execute(function)
        Observables.zip(
            billingEngine.queryPurchaseHistory(ProductType2.Consumable),
            billingEngine.queryPurchaseHistory(ProductType2.NonConsumable)
        )
            .subscribeOn(BillingIoScheduler.scheduler)
            .observeOn(AndroidSchedulers.mainThread())
            .map { r ->
                val historyConsumables = r.second.purchases ?: emptyList()
                val consumables = r.first.purchases ?: emptyList()
                // Non-consumables whose token also appears among consumables are dropped; e.g.
                // consumables [A, B] with B used and non-consumables [B, C] give [A] plus [C], so
                // the result is [A, C].
                val restored = historyConsumables.filter { o ->
                    consumables.find { i -> i.purchaseToken == o.purchaseToken } == null
                }
                (r.first.purchases?.mapNotNull { o ->
                    if (checkIfConsumed(o.purchaseToken)) {
                        // A consumed token is removed from the list, and a product query for it is
                        // started without waiting for its result.
                        billingEngine.queryProduct(o.purchaseToken).subscribe()
                        null
                    } else {
                        o
                    }
                } ?: emptyList()) + restored
            }
            .subscribeBy(onNext = {
                function?.invoke(it)
            })
    }

    // The static test purchase always counts as consumed
    private fun checkIfConsumed(token: String): Boolean {
        return token == "android.test.purchased" || consumedPurchases.isTokenUsed(token)
    }

}

/*
 * Queries the subscription purchase history, saves it to HistoryStorage on response code 0, and
 * reports true for that case and false otherwise.
 */
package com.obnenor.billing.google.purchases

import com.android.billingclient.api.BillingClient
import com.obnenor.billing.google.BillingConnector
import com.obnenor.billing.google.history.HistoryStorage

class QueryPurchaseHistoryTask(
    billingClientConnector: BillingConnector,
    private val historyStorage: HistoryStorage
) : BillingTask<Boolean>(billingClientConnector) {

    override fun execute(billingClient: BillingClient) {
        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS) { billingResult, history ->
            if (isDisposed()) {
                finishTask()
                return@queryPurchaseHistoryAsync
            }
            if (billingResult.responseCode == 0) {
                historyStorage.saveHistory(history)
                completeAndFinish(true)
            } else {
                completeAndFinish(false)
            }
        }
    }
}

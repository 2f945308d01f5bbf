/*
 * Consumes a purchase by token, retrying failed consume calls, and reports the final success
 * through the task callback.
 */
package com.obnenor.billing.google.purchases

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ConsumeParams
import com.obnenor.billing.google.BillingConnector
import com.obnenor.billing.google.extensions.isSuccess
import timber.log.Timber

class ConsumeTask(
    billingClientConnector: BillingConnector,
    private val purchaseToken: String
) : BillingTask<Boolean>(billingClientConnector) {

    override fun execute(billingClient: BillingClient) {
        consumeWithRetry(billingClient, 1)
    }

    private fun consumeWithRetry(billingClient: BillingClient, attempt: Int) {
        Timber.d("consume")
        val params = ConsumeParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build()
        billingClient.consumeAsync(params) { billingResult, _ ->
            val result = billingResult.isSuccess
            // At most three attempts are made: a failure on attempt 1 or 2 retries at once with no
            // delay, and the third result is final, so three failures report false.
            if (!result && attempt < 3) {
                consumeWithRetry(billingClient, attempt + 1)
            } else {
                completeAndFinish(result)
            }
        }
    }
}

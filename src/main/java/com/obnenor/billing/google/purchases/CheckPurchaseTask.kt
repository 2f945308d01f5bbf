/*
 * Once connected, acknowledges a purchase by token and reports true only when the response code is
 * 0, the Billing library's OK, then unregisters.
 */
package com.obnenor.billing.google.purchases

import com.android.billingclient.api.BillingClient
import com.obnenor.billing.google.BillingConnector
import com.obnenor.billing.google.extensions.acknowledgePurchase

class CheckPurchaseTask(billingClientConnector: BillingConnector,
                        private val purchaseToken: String) : BillingTask<Boolean>(billingClientConnector) {

    override fun execute(billingClient: BillingClient) {
        billingClient.acknowledgePurchase(purchaseToken) { billingResult -> completeAndFinish(billingResult.responseCode == 0) }
    }
}

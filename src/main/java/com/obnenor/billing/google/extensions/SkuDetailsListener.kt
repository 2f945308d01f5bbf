/*
 * Adapts a Kotlin lambda to the billing library's SkuDetailsResponseListener, passing each
 * response's result and possibly null details list straight through.
 */
package com.obnenor.billing.google.extensions

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener

internal class SkuDetailsListener(private val callback: (result: BillingResult, details: List<SkuDetails>?) -> Unit) : SkuDetailsResponseListener {
    override fun onSkuDetailsResponse(result: BillingResult, details: List<SkuDetails>?) {
        callback.invoke(result, details)
    }
}

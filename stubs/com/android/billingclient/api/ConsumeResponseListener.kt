// Stand-in for Google Play Billing's ConsumeResponseListener.
package com.android.billingclient.api

fun interface ConsumeResponseListener {
    fun onConsumeResponse(result: BillingResult, purchaseToken: String)
}

// Stand-in for Google Play Billing's PurchaseHistoryResponseListener.
package com.android.billingclient.api

fun interface PurchaseHistoryResponseListener {
    fun onPurchaseHistoryResponse(result: BillingResult, history: List<PurchaseHistoryRecord>?)
}

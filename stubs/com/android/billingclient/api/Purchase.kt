// Stand-in for Google Play Billing's Purchase: the fields are read from the purchase's originalJson
// (productId, purchaseToken, orderId, autoRenewing, purchaseState: 4 = pending).
package com.android.billingclient.api

import org.json.JSONObject

class Purchase(val originalJson: String, val signature: String) {

    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }

    class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>?)

    private val json = JSONObject(originalJson)
    val sku: String = json.optString("productId")
    val purchaseToken: String = json.optString("purchaseToken")
    val orderId: String = json.optString("orderId")
    val isAutoRenewing: Boolean = json.optBoolean("autoRenewing")
    val purchaseState: Int = if (json.optInt("purchaseState") == 4) PurchaseState.PENDING else PurchaseState.PURCHASED
}

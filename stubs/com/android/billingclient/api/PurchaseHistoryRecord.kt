// Stand-in for Google Play Billing's PurchaseHistoryRecord: read from the purchase's originalJson.
package com.android.billingclient.api

import org.json.JSONObject

class PurchaseHistoryRecord(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)
    val sku: String = json.optString("productId")
    val purchaseToken: String = json.optString("purchaseToken")
}

// Stand-in for Google Play Billing's SkuDetails: read from its JSON (productId, type, price,
// price_amount_micros, price_currency_code, freeTrialPeriod).
package com.android.billingclient.api

import org.json.JSONObject

class SkuDetails(val originalJson: String) {
    private val json = JSONObject(originalJson)
    val sku: String = json.optString("productId")
    val type: String = json.optString("type")
    val price: String = json.optString("price")
    val priceAmountMicros: Long = json.optLong("price_amount_micros")
    val priceCurrencyCode: String = json.optString("price_currency_code")
    val freeTrialPeriod: String = json.optString("freeTrialPeriod")
}

/*
 * Turns Play Billing objects into the app's models. A Play purchase becomes Purchase2 with a trial
 * flag worked out here, and SKU details become Product. The trial decision reads the SKU's trial
 * period, the token stored in HistoryStorage for that sku, and the parsed order id.
 */
package com.obnenor.billing.google.orders

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.obnenor.billing.google.history.HistoryStorage
import com.obnenor.billing.model.Product
import com.obnenor.billing.model.ProductType
import com.obnenor.billing.model.Purchase2

/**
 * Fields are copied one to one, and the Play purchase itself is kept as the original.
 */
internal fun Purchase.convertToExternalPurchase(historyStorage: HistoryStorage, details: SkuDetails?) = Purchase2(
    productId = sku,
    purchaseToken = purchaseToken,
    orderId = orderId,
    autoRenewing = isAutoRenewing,
    trial = isFreeTrialPurchase(this, historyStorage, details),
    this
)

// A trial counts only for the first order of a product that has no other token in the history.
private fun isFreeTrialPurchase(purchase: Purchase, historyStorage: HistoryStorage, details: SkuDetails?): Boolean {
    // A product without a trial period, or with no SkuDetails at all, is never treated as a trial
    // purchase.
    if (details?.freeTrialPeriod.isNullOrEmpty()) return false
    // Example: a stored token equal to this purchase's own token passes this step, so the same
    // purchase seen again can still count as a trial.
    val previousToken = historyStorage.getPurchaseToken(purchase.sku)
    // A stored token from a different purchase means the product was bought before, so this order
    // is not the first.
    if (!previousToken.isNullOrEmpty() && previousToken != purchase.purchaseToken) return false
    // An order id that is missing or fails to parse gives false rather than counting as a first
    // order.
    return purchase.parseOrderId()?.isFirstAttempt() ?: false
}

/**
 * price is the store's formatted text. priceMicros is in millionths of the currency unit, so 1.99
 * becomes 1,990,000.
 */
fun SkuDetails.asProduct() = Product(sku, type.asProductType(), price, priceAmountMicros, priceCurrencyCode)

/**
 * Every type other than SUBS, including in-app items, maps to Consumable.
 */
fun String.asProductType(): ProductType = if (this == BillingClient.SkuType.SUBS) ProductType.Subscription else ProductType.Consumable

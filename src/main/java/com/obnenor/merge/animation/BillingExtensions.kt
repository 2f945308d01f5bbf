/*
 * Looks up one store product by ID through BillingManager and gives the caller a StoreProduct with
 * ID, type name, price in units and currency. The in-app and subscription entry points differ only
 * in the flag they pass to the shared private lookup.
 */
package com.obnenor.merge.animation

import com.obnenor.billing.client.BillingManager
import com.obnenor.billing.model.Product
import com.obnenor.billing.model.ProductsResult
import com.obnenor.merge.analytics.model.StoreProduct

fun Product.priceAsDouble(): Double {
    // Converts micro-units to units, so 4_990_000 micros gives 4.99.
    return priceMicros / 1_000_000.toDouble()
}

private fun BillingManager.loadProduct(productId: String, isSubscription: Boolean, action: (StoreProduct) -> Unit) {
    // The action runs only if the query returns a non-empty list, and only for the first product.
    queryProductsWithType(listOf(productId), isSubscription) { products: ProductsResult ->
        products.products?.firstOrNull()?.let {
            action(StoreProduct(id = it.id, type = it.type.name, price = it.priceAsDouble(), currency = it.currency))
        }
    }
}

fun BillingManager.loadInAppProduct(productId: String, action: (StoreProduct) -> Unit) {
    // false asks for in-app products; the subscription variant below passes true.
    loadProduct(productId, false, action)
}

fun BillingManager.loadSubscriptionProduct(productId: String, action: (StoreProduct) -> Unit) {
    loadProduct(productId, true, action)
}

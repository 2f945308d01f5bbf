/*
 * Holds a purchased product's id, price and currency, all as strings.
 */
package com.obnenor.gandalf.analytics.model

data class ProductInfo(
    val productId: String,
    val price: String,
    val currency: String
)

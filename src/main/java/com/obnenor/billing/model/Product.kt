/*
 * A store item with its display price, amount in micro-units and currency. Product2 is just
 * another name for this class.
 */
package com.obnenor.billing.model

typealias Product2 = Product

data class Product(
        val id: String,
        val type: ProductType,
        val price: String,
        val priceMicros: Long,
        val currency: String,
) {
    /**
     * Prints under the name Product.
     */
    override fun toString(): String {
        return "Product(id=$id, type=$type, price=$price, priceMicros=$priceMicros, currency=$currency)"
    }
}

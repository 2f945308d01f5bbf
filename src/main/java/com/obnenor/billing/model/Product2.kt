package com.obnenor.billing.model

typealias ProductInfo = Product2

data class Product2(
        val id: String,
        val type: ProductType2,
        val price: String,
        val priceMicros: Long,
        val currency: String,
) {
    /**
     * Prints under the name Product, without the 2.
     */
    override fun toString(): String {
        return "Product(id=$id, type=$type, price=$price, priceMicros=$priceMicros, currency=$currency)"
    }
}

/*
 * Pairs a product with its price text, and hasPrice is false only when that text is empty.
 */
package com.obnenor.merge.store.model

data class StoreItem(val product: InAppProduct, val price: String) {
    fun hasPrice(): Boolean = price.isNotEmpty()
}

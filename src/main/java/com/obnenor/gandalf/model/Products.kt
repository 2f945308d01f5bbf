/*
 * Product types and the products that campaigns sell. An InAppProduct is built from a
 * NestedCampaign and carries its store id, its type and a free-form context that the app reads
 * through parsedContext.
 */
package com.obnenor.gandalf.model

import com.obnenor.gandalf.utils.extensions.parseJson
import com.google.gson.Gson

enum class ProductType {
    CONSUMABLE, NON_CONSUMABLE, SUBSCRIPTION;

    /**
     * Both CONSUMABLE and NON_CONSUMABLE count as in-app.
     */
    val isInapp: Boolean get() = this != SUBSCRIPTION
}

interface Product {
    val productId: String
    val productContext: Any?

    /**
     * The free-form productContext read as the caller's class; null when it doesn't parse.
     */
    fun <T> parsedContext(type: Class<T>): T? = Gson().run { parseJson(toJson(productContext), type) }
}

class InAppProduct(override val productId: String, override val productContext: Any?, val type: ProductType) : Product {
    val isConsumable: Boolean get() = type == ProductType.CONSUMABLE

    companion object {
        /**
         * Copies productId, productContext and type; the nested campaign's name is left behind.
         */
        fun createFrom(nested: NestedCampaign) = InAppProduct(nested.productId, nested.productContext, nested.type)
    }
}

/**
 * A product offered by an in-app or subscription campaign, tracked under its own name.
 */
class NestedCampaign(val productId: String, val name: String, val type: ProductType, val productContext: Any?)

data class ChildCampaign(val id: String?, val name: String)

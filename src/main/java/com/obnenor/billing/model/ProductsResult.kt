package com.obnenor.billing.model

/**
 * products and responseName stay null when a caller omits them.
 */
class ProductsResult(success: Boolean,
                     val products: List<Product>? = null,
                     exception: Exception? = null, message: String? = null,
                     val responseName: String? = null
)
    : BillingResult(success, exception, message)

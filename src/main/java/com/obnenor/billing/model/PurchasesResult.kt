/*
 * A BillingResult that also carries an optional list of purchases, which is null when the caller
 * omits it.
 */
package com.obnenor.billing.model

class PurchasesResult (success: Boolean,
                       val purchases: List<Purchase>? = null,
                       exception: Exception? = null, message: String? = null
)
    : BillingResult(success, exception, message)

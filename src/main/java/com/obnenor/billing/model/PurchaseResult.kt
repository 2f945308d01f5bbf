/*
 * Purchase outcome for one product id with an optional purchase; success, exception and message go
 * to BillingResult.
 */
package com.obnenor.billing.model

class PurchaseResult(
    success: Boolean,
    val productId: String,
    val purchase: Purchase? = null,
    error: PurchaseError = PurchaseError.Unknown,
    exception: Exception? = null,
    message: String? = null,
    trial: Boolean = false,
    isFinal: Boolean = true
) : BillingResult(success, exception, message)

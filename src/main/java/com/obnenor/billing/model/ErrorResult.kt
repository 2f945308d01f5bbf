/*
 * A BillingResult that carries a success flag, an optional exception and an optional message.
 */
package com.obnenor.billing.model

class ErrorResult(success: Boolean, exception: Exception? = null, message: String? = null)
    : BillingResult(success, exception, message)

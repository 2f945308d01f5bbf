/*
 * Outcome of a billing operation. The class is open, so specific results can subclass it and add
 * their own fields.
 */
package com.obnenor.billing.model

/**
 * Result base type. Only the success flag and message are readable from it; the exception argument
 * is accepted but not stored.
 */
open class BillingResult(
    private val success: Boolean,
    exception: Exception?,
    val message: String?
) {
    val isSuccess: Boolean get() = success
}

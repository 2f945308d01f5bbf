/*
 * Parsed order id: the full text, the base without its suffix, and the order number.
 */
package com.obnenor.billing.google.orders

internal data class OrderId(
    val full: String,
    val base: String,
    val number: Int
) {
    fun isFirstAttempt(): Boolean = number == 1
}
